/*
 * Lays out one print line on a canvas 384 pixels wide, measuring text in whole font-size cells and
 * drawing it through the native Ddi_BT.drawIntoBitmapDouble call, with image lines drawn straight
 * onto the canvas. draw places the text with measureWidth and measureHeight. Those two sum and
 * scale the per-character cells from measureCharWidth, so they ignore the Paint argument.
 * Underlines are the only strokes drawn with the Paint.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.xinguodu.ddiinterface2.Ddi_BT;

import java.io.UnsupportedEncodingException;

/**
 * DDI bitmap text renderer.
 *
 * <p>Wraps {@link Ddi_BT#drawIntoBitmapDouble} which renders text directly into
 * a {@link Bitmap}.  This renderer is used by
 * {@link RendererSelector#selectRenderer} when
 * {@code Ddi_BT.drawIntoBitmapDouble} is available and no custom Typeface is given.</p>
 */
class DdiBitmapTextRenderer implements TextRenderer {

    /**
     * One native helper is held per renderer instance and reused for every draw call.
     */
    private Ddi_BT ddiBt = new Ddi_BT();

    @Override
    public int measureWidth(Paint paint, PrintLine line, String string) {
        // Width is the sum of cell widths, so with font size 24 and no zoom "AB中" measures 12 + 12
        // + 24 = 48.
        char[] chars = string.toCharArray();
        int result = 0;
        for (char a : chars) {
            result += measureCharWidth(paint, line, a);
        }
        return result;
    }

    @Override
    public int measureHeight(Paint paint, PrintLine line) {
        // Height is the font size, doubled when the line is zoomed vertically, with no extra
        // leading.
        return line.getFontSize() * (line.isZoomY() ? 2 : 1);
    }

    @Override
    public int measureCharWidth(Paint paint, PrintLine line, char ch) {
        int xscale = line.isZoomX() ? 2 : 1;
        int result = line.getFontSize() * xscale;
        // single-byte characters take half the width
        if ((char) (byte) ch == ch) {
            result = result / 2;
        }
        return result;
    }

    @Override
    public void draw(Bitmap bitmap, Canvas canvas, Paint paint, int y, PrintLine line) {
        // line type 1: image line
        if (line.getLineType() == 1) {
            int startX = 0;
            switch (line.getAlign()) {
                case 0: // left
                    startX = line.getMarginLeft();
                    break;
                case 1: // right
                    // The image is right-aligned against the 384-pixel width and clamped to 0, so
                    // an image wider than the line starts at the left edge.
                    startX = Math.max(0, 384 - line.getBitmap().getWidth());
                    break;
                case 2: // center
                    startX = Math.max(0, 384 - line.getBitmap().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(line.getBitmap(), startX, y, null);
        } else {
            int xscale = line.isZoomX() ? 2 : 1,
                    yscale = line.isZoomY() ? 2 : 1,
                    light = line.isBold() ? 1 : 0;

            final String string = line.getText();
            int n1 = measureWidth(paint, line, string);
            int n2 = measureHeight(paint, line);
            int startX = 0;
            switch (line.getAlign()) {
                case 0: // left
                    startX = line.getMarginLeft();
                    break;
                case 1: // right
                    // Text alignment is not clamped, so text wider than 384 gives a negative
                    // start. Centering "AB中" at width 48 gives (384 - 48) / 2 = 168.
                    startX = 384 - n1;
                    break;
                case 2: // center
                    startX = (384 - n1) / 2;
                    break;
            }
            try {
                // The native call is given the line top plus the line height as its y, and the
                // underline below is drawn at that same y.
                ddiBt.drawIntoBitmapDouble(bitmap, string.getBytes("utf-8"),
                        line.getFontSize(), startX, y + n2, xscale, yscale, light);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (line.isUnderline()) {
                canvas.drawLine(startX, y + n2, startX + n1, y + n2, paint);
            }

            String str2 = line.getRightText();
            if (!TextUtils.isEmpty(str2)) {
                int n21 = measureWidth(paint, line, str2);
                // The right-hand text is always flush against 384, whatever alignment the main
                // text uses. It shares the main text's zoom, bold and underline settings.
                int startX1 = 384 - n21;
                try {
                    ddiBt.drawIntoBitmapDouble(bitmap, str2.getBytes("utf-8"),
                            line.getFontSize(), startX1, y + n2, xscale, yscale, light);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (line.isUnderline()) {
                    canvas.drawLine(startX1, y + n2, startX1 + n21, y + n2, paint);
                }
            }
        }
    }
}
