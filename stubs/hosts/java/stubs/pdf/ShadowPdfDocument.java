// Stands in for the native PDF writer behind android.graphics.pdf.PdfDocument (Skia's PDF backend),
// which Robolectric does not have: a shadow whose pages are canvases on bitmaps of the page size
// (white paper) and whose writeTo writes a PDF 1.4 file with each page as a grey-scale image.
// written keeps the pages of every file written in the run, so a run can look at what was drawn.
// A test class takes it with @Config(shadows = ShadowPdfDocument.class); text is drawn only under
// native graphics.

package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Keeps each started page as a white ARGB bitmap with a canvas over it and moves it to pages on
 * finishPage. writeTo then builds the file through Pdf, whose object numbers follow from the page
 * index: catalog 1, page tree 2, then for page i its page, content stream and image at 3+3i, 4+3i
 * and 5+3i, so page 0 uses 3, 4 and 5.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    public static final List<Bitmap> written = new CopyOnWriteArrayList<>();
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();
    private Bitmap current;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("current page not finished!");
        current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.WHITE);
        infos.add(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(current)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Unlike the framework's finishPage, which rejects a null page, a page other than the current
     * one and a closed document, this stub ignores its argument and checks only that a page was
     * started.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (current == null) throw new IllegalStateException("no page started");
        pages.add(current);
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return new ArrayList<>(infos);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        Pdf pdf = new Pdf();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) kids.append(3 + 3 * i).append(" 0 R ");
        pdf.object("<< /Type /Catalog /Pages 2 0 R >>", null);
        pdf.object("<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", null);
        for (int i = 0; i < n; i++) {
            Bitmap page = pages.get(i);
            int w = page.getWidth(), h = page.getHeight(), first = 3 + 3 * i;
            pdf.object("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>", null);
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            pdf.object("<< /Length " + draw.length + " >>", draw);
            ByteArrayOutputStream gray = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(gray)) {
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int c = page.getPixel(x, y);
                        z.write((Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100);
                    }
            }
            pdf.object("<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceGray /BitsPerComponent 8 /Filter /FlateDecode /Length " + gray.size() + " >>",
                    gray.toByteArray());
        }
        out.write(pdf.finish());
        written.addAll(pages);
    }

    /** A PDF file put together object by object, with its cross-reference table. */
    private static final class Pdf {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final List<Integer> offsets = new ArrayList<>();

        Pdf() {
            text("%PDF-1.4\n");
        }

        private void text(String s) {
            bytes.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        }

        void object(String dictionary, byte[] stream) {
            offsets.add(bytes.size());
            text(offsets.size() + " 0 obj\n" + dictionary + "\n");
            if (stream != null) {
                text("stream\n");
                bytes.writeBytes(stream);
                text("\nendstream\n");
            }
            text("endobj\n");
        }

        byte[] finish() {
            int xref = bytes.size();
            text("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) text(String.format("%010d 00000 n \n", offset));
            text("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            return bytes.toByteArray();
        }
    }
}
