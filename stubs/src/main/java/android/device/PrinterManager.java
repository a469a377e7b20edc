// Stand-in for android.device.PrinterManager, the built-in printer class of the payment
// terminal's system image (not in the Android SDK, not served by a Maven registry): the members
// the app calls. Instead of a print head it records each printed page: printPage appends the
// page's text lines and images, in drawing order, to printed.txt and writes each image as a PNG
// beside it. The folder is the system property android.device.PrinterManager.dir, by default
// printer-manager under java.io.tmpdir. printPage answers 0 (printed), or -1 (out of paper, nothing
// printed) while the system property android.device.PrinterManager.paper is "out".

package android.device;

import android.graphics.Bitmap;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PrinterManager {

    private static int pageCount = 0;

    // Text lines as they were drawn; an image is a Bitmap element.
    private final List<Object> page = new ArrayList<>();
    private int pageWidth = 384;

    public void open() {
    }

    public void close() {
    }

    public void setupPage(int width, int height) {
        pageWidth = width;
    }

    public void clearPage() {
        page.clear();
    }

    public void setGrayLevel(int level) {
    }

    public void setSpeedLevel(int level) {
    }

    // Returns the height of the drawn line in dots.
    public int drawText(String data, int x, int y, String fontname, int fontsize, boolean bold,
                        boolean italic, int rotate) {
        page.add(data);
        Paint paint = new Paint();
        paint.setTextSize(fontsize);
        paint.setFakeBoldText(bold);
        return paint.getFontMetricsInt(null);
    }

    // Returns the height of the drawn image in dots.
    public int drawBitmap(Bitmap bmp, int xDest, int yDest) {
        page.add(bmp);
        return bmp.getHeight();
    }

    public int printPage(int rotate) {
        if ("out".equals(System.getProperty("android.device.PrinterManager.paper"))) return -1;
        int number;
        synchronized (PrinterManager.class) {
            number = ++pageCount;
        }
        File dir = new File(System.getProperty("android.device.PrinterManager.dir",
                new File(System.getProperty("java.io.tmpdir"), "printer-manager").getPath()));
        dir.mkdirs();
        try (Writer out = new OutputStreamWriter(
                new FileOutputStream(new File(dir, "printed.txt"), true), StandardCharsets.UTF_8)) {
            out.write("==== page " + number + " (" + pageWidth + " dots wide) ====\n");
            int image = 0;
            for (Object item : page) {
                if (item instanceof Bitmap) {
                    Bitmap bmp = (Bitmap) item;
                    String name = "page" + number + "-image" + (++image) + ".png";
                    try (OutputStream png = new FileOutputStream(new File(dir, name))) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
                    }
                    out.write("[image " + bmp.getWidth() + "x" + bmp.getHeight() + ": " + name + "]\n");
                } else {
                    out.write(item + "\n");
                }
            }
        } catch (IOException e) {
            return -257;
        }
        return 0;
    }

    public void paperFeed(int value) {
    }
}
