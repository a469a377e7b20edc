// Stands in for the printer service of the Sunmi terminal (woyou.aidlservice.jiuiv5, bound with the
// action woyou.aidlservice.jiuiv5.IWoyouService): the service side of IWoyouService, recording what
// it is told to print. lines holds the printed text, one entry per line ("[QR <data>]" for a QR code,
// "" for each fed line); a line is printed when its text ends with a newline. install() registers it
// in a Robolectric run, so the app's bindService reaches it.

package stubs.sunmi;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Shadows;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public final class SunmiPrinterService extends IWoyouService.Stub {

    public static final String PACKAGE = "woyou.aidlservice.jiuiv5";

    public final List<String> lines = new CopyOnWriteArrayList<>();
    /** Alignment of the text that follows: 0 left, 1 centre, 2 right. */
    public volatile int alignment;
    private final StringBuilder current = new StringBuilder();

    public static SunmiPrinterService install(Application app) {
        SunmiPrinterService service = new SunmiPrinterService();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(PACKAGE + ".IWoyouService").setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".PrinterService"), service);
        return service;
    }

    @Override
    public void printerInit(ICallback callback) {
        alignment = 0;
        done(callback);
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) {
        this.alignment = alignment;
        done(callback);
    }

    @Override
    public void sendRAWData(byte[] data, ICallback callback) {
        // Raw bytes are dropped here; the Sunmi service sends them to the printer.
        done(callback);
    }

    @Override
    public synchronized void printTextWithFont(String text, String typeface, float fontsize, ICallback callback) {
        // Typeface and font size are ignored here; the Sunmi service prints with them.
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                lines.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        done(callback);
    }

    @Override
    public void lineWrap(int n, ICallback callback) {
        for (int i = 0; i < n; i++) lines.add("");
        done(callback);
    }

    @Override
    public void printQRCode(String data, int modulesize, int errorlevel, ICallback callback) {
        lines.add("[QR " + data + "]");
        done(callback);
    }

    private static void done(ICallback callback) {
        try {
            if (callback != null) callback.onRunResult(true);
        } catch (android.os.RemoteException ignored) {
        }
    }
}
