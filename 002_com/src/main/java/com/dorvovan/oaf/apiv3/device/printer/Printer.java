package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * The built-in thermal printer. Text, images and QR codes are queued line by line and composed
 * into one receipt image, which startPrint hands to the print head. Results are SdkResult codes.
 */
public interface Printer {
    /** Clears the queue and resets typeface, letter spacing and gray level. */
    void initPrinter();

    /** Printer state: 0 ready, otherwise an SdkResult.Printer_* code. */
    int getStatus();

    /** Typeface of the text appended after this call; null is the built-in font. */
    void setTypeface(Typeface typeface);

    /** Extra space in pixels between characters, for every text line of the next print job. */
    void setLetterSpacing(int spacing);

    /** Print density of the next print job. */
    void setGray(GrayLevelEnum level);

    /** Queues a line of text of the given font size in pixels. */
    int appendPrnStr(String text, int fontSize, AlignEnum align, boolean isBold);

    /** Queues an image; wider images are clipped at the paper width. */
    int appendImage(Bitmap bitmap, AlignEnum align);

    /** Queues a QR code of size by size pixels. */
    int appendQRcode(String content, int size, AlignEnum align);

    /**
     * Prints the queue and empties it; the result comes through the listener. With rollPaperEnd
     * the paper is fed past the tear bar afterwards.
     */
    int startPrint(boolean rollPaperEnd, OnPrintListener listener);
}
