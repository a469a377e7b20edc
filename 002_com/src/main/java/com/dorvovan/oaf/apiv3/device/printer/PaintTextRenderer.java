/*
 * Lays out one print line on a canvas 384 pixels wide using the Android Paint and Canvas text
 * calls. Each public method first calls applyTextStyle to put the line's size, zoom, bold and
 * underline onto the shared Paint, so measurements always match the style later drawn. draw aligns
 * text by setting Paint.Align and choosing an anchor x, instead of computing a start from the
 * measured width. It restores left alignment before returning.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

/**
 * Paint-based text renderer -- used when {@code Ddi_BT.drawIntoBitmapDouble}
 * is not available or a custom Typeface is given.
 *
 * <p>Uses Android's {@link Paint} + {@link Canvas#drawText} to render text.</p>
 */
class PaintTextRenderer implements TextRenderer {

    /**
     * Apply all text formatting to the Paint object based on the PrintLine.
     *
     * <p>Sets textSize based on zoom, horizontal scale (textScaleX),
     * bold (FakeBold), and underline (UnderlineText) so that subsequent draw calls
     * use the correct style.</p>
     */
    private void applyTextStyle(Paint paint, PrintLine line) {
        // The scale is reset first so a stretch left over from an earlier line never carries into
        // this one.
        paint.setTextScaleX(1F);

        // 字体大小: 根据缩放调整
        if (line.isZoomX() && line.isZoomY()) {
            paint.setTextSize(line.getFontSize() * 2);
        } else if (line.isZoomY()) {
            // Vertical zoom alone doubles the size but halves the horizontal scale, so glyphs grow
            // taller while keeping roughly their normal width.
            paint.setTextSize(line.getFontSize() * 2);
            paint.setTextScaleX(0.5F);
        } else if (line.isZoomX()) {
            paint.setTextSize(line.getFontSize());
            paint.setTextScaleX(2F);
        } else {
            paint.setTextSize(line.getFontSize());
        }

        // 粗体: FakeBold
        paint.setFakeBoldText(line.isBold());

        // 下划线
        paint.setUnderlineText(line.isUnderline());
    }

    @Override
    public int measureWidth(Paint paint, PrintLine line, String text) {
        applyTextStyle(paint, line);

        int length = text.length();
        float[] widthArray = new float[length];
        int widthTotal = 0;

        // 获取每个字符宽度
        paint.getTextWidths(text, widthArray);
        for (int i = 0; i < length; i++) {
            // Each glyph width is rounded up separately, so two glyphs of 7.2 pixels total 16
            // rather than 15.
            widthTotal += (int) Math.ceil(widthArray[i]);
        }

        return widthTotal;
    }

    @Override
    public int measureHeight(Paint paint, PrintLine line) {
        // Height is descent minus ascent, where ascent is negative, rounded up to a whole pixel.
        applyTextStyle(paint, line);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // 行高: 文字高度
        float fontHeight = fontMetrics.descent - fontMetrics.ascent;

        return (int) Math.ceil(fontHeight);
    }

    @Override
    public int measureCharWidth(Paint paint, PrintLine line, char ch) {
        applyTextStyle(paint, line);

        // 字符指针
        char[] charArray = new char[1];
        // 字符宽度
        int charWidth;
        charArray[0] = ch;
        // The width is truncated by the int cast, unlike measureWidth, which rounds up.
        charWidth = (int) paint.measureText(charArray, 0, charArray.length);

        return charWidth;
    }

    @Override
    public void draw(Bitmap bitmap, Canvas canvas, Paint paint, int y, PrintLine line) {
        applyTextStyle(paint, line);

        // 行模式: 文本或图像 (1 为图像)
        if (line.getLineType() == 1) {
            int startX = 0;
            switch (line.getAlign()) {
                case 0: // 左对齐
                    startX = line.getMarginLeft();
                    break;
                case 1: // 右对齐
                    startX = Math.max(0, 384 - line.getBitmap().getWidth());
                    break;
                case 2: // 居中
                    startX = Math.max(0, 384 - line.getBitmap().getWidth()) / 2;
                    break;
            }
            canvas.drawBitmap(line.getBitmap(), startX, y, null);
        } else {
            String str = line.getText();

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            measureWidth(paint, line, str);
            // FontMetrics.top is negative, so this centers the glyph box in the line height. With
            // height 30, top -28 and bottom 7 the baseline is y + (30 - 7 + 28) / 2 = y + 25.5.
            float baseline = y + (measureHeight(paint, line) - fontMetrics.bottom - fontMetrics.top) / 2.0F;

            int startX = 0;
            switch (line.getAlign()) {
                case 0: // 左对齐
                    startX = line.getMarginLeft();
                    // 设置画笔风格
                    paint.setTextAlign(Paint.Align.LEFT);
                    break;
                case 1: // 右对齐
                    // With right alignment, drawText treats x as the text's right end, so
                    // anchoring at 384 puts the text flush against the edge.
                    startX = 384;
                    // 设置画笔风格
                    paint.setTextAlign(Paint.Align.RIGHT);
                    break;
                case 2: // 居中
                    // 真正居中
                    startX = 384 / 2;
                    // 设置画笔风格
                    paint.setTextAlign(Paint.Align.CENTER);
                    break;
            }

            canvas.drawText(str, startX, baseline, paint);

            String str2 = line.getRightText();
            if (!TextUtils.isEmpty(str2)) {
                paint.setTextAlign(Paint.Align.RIGHT);
                // 第二段文本靠右绘制
                canvas.drawText(str2, 384, baseline, paint);
            }

            // The Paint is shared with later lines and measurements, so alignment goes back to
            // LEFT so the next left-aligned draw starts at its x.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
