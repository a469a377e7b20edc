package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * One queued line of a receipt: text (line type 0) or an image (line type 1). Align is 0 left,
 * 1 right, 2 centre.
 */
class PrintLine {
    /**
     * PrinterImpl takes the height of a type 1 line from its bitmap and of any other line from a
     * renderer.
     */
    private final int lineType;
    private final String text;
    private final Bitmap bitmap;
    private final int fontSize;
    private final int align;
    private final boolean bold;
    /**
     * Captured when the line is queued, so a later setTypeface leaves queued lines unchanged.
     */
    private final Typeface typeface;

    PrintLine(String text, int fontSize, int align, boolean bold, Typeface typeface) {
        this(0, text, null, fontSize, align, bold, typeface);
    }

    PrintLine(Bitmap bitmap, int align) {
        // Image lines get font size 0, so preparePaint sets letter spacing 0 instead of dividing
        // by zero.
        this(1, null, bitmap, 0, align, false, null);
    }

    private PrintLine(int lineType, String text, Bitmap bitmap, int fontSize, int align, boolean bold, Typeface typeface) {
        this.lineType = lineType;
        this.text = text;
        this.bitmap = bitmap;
        this.fontSize = fontSize;
        this.align = align;
        this.bold = bold;
        this.typeface = typeface;
    }

    int getLineType() {
        return lineType;
    }

    String getText() {
        return text;
    }

    /** Second text drawn flush right on the same line; the append calls of Printer set none. */
    String getRightText() {
        return null;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    int getFontSize() {
        return fontSize;
    }

    int getAlign() {
        return align;
    }

    /**
     * Constant: lines queued through Printer carry no left margin, underline or zoom.
     */
    int getMarginLeft() {
        return 0;
    }

    boolean isBold() {
        return bold;
    }

    boolean isUnderline() {
        return false;
    }

    boolean isZoomX() {
        return false;
    }

    boolean isZoomY() {
        return false;
    }

    /** Dot-matrix font of the line; the append calls of Printer set none. */
    FontEntity getFontEntity() {
        return null;
    }

    /** Typeface the line is drawn with; null is the built-in font. */
    Typeface getTypeface() {
        return typeface;
    }
}
