/*
 * Queues receipt lines under this object's lock and prints them on the engine executor. The append
 * calls add PrintLine entries to a shared list, each text line taking the current typeface.
 * startPrint copies the list together with the letter spacing and gray level, clears the queue,
 * and runs print on the copy on another thread, so lines appended later go to the next job. print
 * checks the head status, measures every line to size one bitmap, draws the lines top to bottom,
 * packs the bitmap into dot rows for Ddi and feeds paper if asked.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.SdkResult;
import com.dorvovan.oaf.apiv3.executor.EngineConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Printer on the thermal print head of the terminal. The queued lines are drawn one under the
 * other into a 384-pixel wide receipt bitmap by the renderer RendererSelector picks for each line;
 * the bitmap is then turned into dot rows (a dot for each dark pixel) and printed through Ddi.
 * Loaded by name from DeviceEngineImpl.
 */
class PrinterImpl implements Printer {
    /** Dots across the paper. */
    private static final int PAPER_WIDTH = 384;
    /** Dot lines fed after a job so the receipt clears the tear bar. */
    private static final int FEED_DOT_LINES = 96;

    /**
     * Pending lines of the next job, guarded by this object's monitor. startPrint copies and
     * clears the list, so the worker thread never reads it.
     */
    private final List<PrintLine> lines = new ArrayList<>();
    /**
     * Copied into each text PrintLine when it is appended, so a later setTypeface leaves lines
     * already queued unchanged.
     */
    private Typeface typeface;
    /**
     * Read when a job starts rather than per line, so it applies to every text line of that job,
     * including lines queued before it was set.
     */
    private int letterSpacing;
    private GrayLevelEnum gray = GrayLevelEnum.LEVEL_4;

    PrinterImpl(Context context) {
    }

    @Override
    public synchronized void initPrinter() {
        // Same defaults as the field initialisers. A job already passed to the executor keeps its
        // own copy and is unaffected.
        lines.clear();
        typeface = null;
        letterSpacing = 0;
        gray = GrayLevelEnum.LEVEL_4;
    }

    @Override
    public int getStatus() {
        // Ddi status 0 to 3 map to specific codes; any other value, including negatives, becomes
        // Printer_Fault. This method is also called from the worker thread at the start of print.
        switch (Ddi.ddi_prn_get_status()) {
            case 0:
                return SdkResult.Success;
            case 1:
                return SdkResult.Printer_PaperLack;
            case 2:
                return SdkResult.Printer_TooHot;
            case 3:
                return SdkResult.Printer_Busy;
            default:
                return SdkResult.Printer_Fault;
        }
    }

    @Override
    public synchronized void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public synchronized void setLetterSpacing(int spacing) {
        this.letterSpacing = spacing;
    }

    @Override
    public synchronized void setGray(GrayLevelEnum level) {
        this.gray = level;
    }

    @Override
    public synchronized int appendPrnStr(String text, int fontSize, AlignEnum align, boolean isBold) {
        // toLineAlign turns only CENTER into 2; everything else becomes 0 (left).
        lines.add(new PrintLine(text, fontSize, toLineAlign(align), isBold, typeface));
        return SdkResult.Success;
    }

    @Override
    public synchronized int appendImage(Bitmap bitmap, AlignEnum align) {
        lines.add(new PrintLine(bitmap, toLineAlign(align)));
        return SdkResult.Success;
    }

    @Override
    public synchronized int appendQRcode(String content, int size, AlignEnum align) {
        try {
            // ZXing renders at least size by size and returns a larger matrix when the code needs
            // more room, so the bitmap takes the matrix's own width and height. The UTF-8 hint
            // makes non-ASCII content encode as UTF-8 bytes.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            Bitmap qr = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            lines.add(new PrintLine(qr, toLineAlign(align)));
            return SdkResult.Success;
        } catch (WriterException e) {
            LogUtils.error("appendQRcode {}", e);
            // On an encode failure nothing is queued and the error code is returned.
            return SdkResult.Printer_AddImg_Fail;
        }
    }

    @Override
    public int startPrint(final boolean rollPaperEnd, final OnPrintListener listener) {
        final List<PrintLine> job;
        final int spacing;
        final GrayLevelEnum level;
        // Queue, spacing and gray are read in one locked step and the queue is cleared there.
        // After this the worker thread touches no shared field.
        synchronized (this) {
            job = new ArrayList<>(lines);
            lines.clear();
            spacing = letterSpacing;
            level = gray;
        }
        // startPrint returns Success once the job is scheduled. Every real outcome, including a
        // head status error, reaches the listener only, and it is called on the executor thread.
        EngineConfig.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int ret = print(job, spacing, level, rollPaperEnd);
                LogUtils.debug("startPrint result {}", ret);
                listener.onPrintResult(ret);
            }
        });
        return SdkResult.Success;
    }

    private int print(List<PrintLine> job, int spacing, GrayLevelEnum level, boolean rollPaperEnd) {
        // If the head is not ready, its status code is returned before anything is drawn. The job
        // is lost, because the queue was already cleared.
        int status = getStatus();
        if (status != SdkResult.Success) {
            return status;
        }
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        int height = 0;
        // First pass: store each line's height so the drawing pass advances y by exactly the
        // measured amounts. Image lines use the bitmap height; text lines ask their renderer.
        int[] heights = new int[job.size()];
        for (int i = 0; i < job.size(); i++) {
            PrintLine line = job.get(i);
            // Set before measuring, because text measurements depend on the typeface and letter
            // spacing on the shared Paint.
            preparePaint(paint, line, spacing);
            heights[i] = line.getLineType() == 1 ? line.getBitmap().getHeight()
                    : RendererSelector.selectRenderer(line, line.getTypeface()).measureHeight(paint, line);
            height += heights[i];
        }
        // An empty job, or one whose lines are all zero high, draws nothing and feeds no paper
        // even when rollPaperEnd is set, yet still reports Success.
        if (height == 0) {
            return SdkResult.Success;
        }
        // For example, lines of 24, 24 and 200 pixels give a 384 by 248 receipt.
        Bitmap receipt = Bitmap.createBitmap(PAPER_WIDTH, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        // A white background leaves every undrawn pixel without a dot.
        canvas.drawColor(Color.WHITE);
        int y = 0;
        for (int i = 0; i < job.size(); i++) {
            PrintLine line = job.get(i);
            // Paint is reset per line because one instance serves all lines. The renderer is
            // chosen again with the same arguments as in the first pass, so heights match.
            preparePaint(paint, line, spacing);
            RendererSelector.selectRenderer(line, line.getTypeface()).draw(receipt, canvas, paint, y, line);
            y += heights[i];
        }
        // Density is set before the dots are sent so that it applies to this job.
        Ddi.ddi_prn_set_gray(level.getLevel());
        // Any non-zero return from the head gives Printer_Print_Fail, and the paper is not fed.
        if (Ddi.ddi_prn_print_dots(toDots(receipt), PAPER_WIDTH, height) != 0) {
            return SdkResult.Printer_Print_Fail;
        }
        if (rollPaperEnd) {
            Ddi.ddi_prn_feed(FEED_DOT_LINES);
        }
        return SdkResult.Success;
    }

    private static void preparePaint(Paint paint, PrintLine line, int spacing) {
        // Typeface and spacing are set for each line. For example, spacing 4 at font size 24 gives
        // 4/24, about 0.167 em. A size of 0, as on image lines, gives 0 instead of dividing by
        // zero.
        paint.setTypeface(line.getTypeface());
        // Paint counts letter spacing in ems of the text size
        paint.setLetterSpacing(line.getFontSize() > 0 ? (float) spacing / line.getFontSize() : 0F);
    }

    /** Dot rows of the head: one bit a dot, first dot in the high bit, 1 = dark pixel. */
    private static byte[] toDots(Bitmap receipt) {
        int width = receipt.getWidth();
        int height = receipt.getHeight();
        // Rows are padded to whole bytes: a width of 384 gives 48 bytes a row, and a width of 385
        // would give 49.
        int rowBytes = (width + 7) / 8;
        byte[] dots = new byte[rowBytes * height];
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Only one row of pixels is fetched at a time, so the buffer holds just width ints.
            receipt.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                // Weighted integer luminance from 0 to 255. Pure red (255,0,0) gives 76 and prints
                // as a dot; mid gray (128,128,128) gives 128 and does not.
                int luminance = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                // Pixels under half opacity count as blank paper, whatever their colour.
                if (Color.alpha(c) >= 128 && luminance < 128) {
                    // For example, x = 10 sets 0x80 >> 2 = 0x20 in byte 1 of its row.
                    dots[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return dots;
    }

    /**
     * AlignEnum has only LEFT and CENTER, so this method never yields 1 (right).
     */
    private static int toLineAlign(AlignEnum align) {
        return align == AlignEnum.CENTER ? 2 : 0;
    }
}
