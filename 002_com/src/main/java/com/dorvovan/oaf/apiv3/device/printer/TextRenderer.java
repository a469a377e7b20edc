package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Measures and draws one PrintLine into the receipt bitmap (384 pixels wide).
 */
interface TextRenderer {
    int measureWidth(Paint paint, PrintLine line, String text);

    /**
     * PrinterImpl sizes the receipt from the sum of these heights, so draw must stay within the
     * height reported.
     */
    int measureHeight(Paint paint, PrintLine line);

    int measureCharWidth(Paint paint, PrintLine line, char ch);

    /** Draws line with its top at y. */
    void draw(Bitmap bitmap, Canvas canvas, Paint paint, int y, PrintLine line);
}
