package by.peltelin.crypto.conscrypt;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack traces as text, for debug output about native resources.
 */
public final class TraceUtil {

    private TraceUtil() {
    }

    public static String getStackTraceString() {
        StringWriter sw = new StringWriter();
        // The Throwable is never thrown; it only captures the caller's stack, with this frame on
        // top.
        new Throwable("stack trace").printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
