// Stand-in for com.xinguodu.ddiinterface2.Ddi_BT, the text-to-bitmap call of the terminal
// hardware driver (a native library), which is not available here. It draws the text with
// Android's Canvas, as the print head's font engine would.

package com.xinguodu.ddiinterface2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;

public class Ddi_BT {

    /**
     * Draws UTF-8 text into bitmap: fontSize pixels high, starting at x, with the bottom of the
     * line at y, stretched xscale times across and yscale times up, bold when light is 1. A null
     * bitmap draws nothing.
     */
    public void drawIntoBitmapDouble(Bitmap bitmap, byte[] text, int fontSize, int x, int y, int xscale, int yscale, int light) {
        if (bitmap == null || text.length == 0) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize * yscale);
        paint.setTextScaleX((float) xscale / yscale);
        paint.setFakeBoldText(light == 1);
        new Canvas(bitmap).drawText(new String(text, StandardCharsets.UTF_8), x, y - paint.descent(), paint);
    }
}
