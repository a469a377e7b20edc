/*
 * Gives native code a BIO backed by a Java InputStream, created when the stream is constructed and
 * passed to native calls through getBioContext. The caller must call release() to free the BIO.
 * The class also reads lines that end in a newline into a byte buffer.
 */
package by.peltelin.crypto.conscrypt;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is a convenience class for using BIO wrapping for an InputStream.
 *
 */
public class OpenSSLBIOInputStream extends FilterInputStream {

    private long ctx;

    public OpenSSLBIOInputStream(InputStream is, boolean isFinite) {
        super(is);
        this.ctx = NativeCrypto.create_BIO_InputStream(this, isFinite);
    }

    public long getBioContext() {
        return ctx;
    }

    public void release() {
        NativeCrypto.BIO_free_all(ctx);
    }

    /**
     * Reads one line into buffer and returns how many bytes were stored. Example: for input
     * "\n\nab\ncd" the newlines at the start are skipped, "ab" is stored, and 2 is returned; the
     * next call returns 2 for "cd". The newline is not stored, '\r' is kept, and a full buffer
     * stops the read in mid-line. It returns 0 at end of stream or for a null or empty buffer.
     */
    public int gets(byte[] buffer) throws IOException {
        if ((buffer == null) || (buffer.length == 0)) return 0;
        int offset = 0;
        while(offset < buffer.length) {
            int b = read();
            if (b == -1) break; // EOF
            if (b == '\n') {
                if (offset == 0)
                    continue;
                else break;
            }
            buffer[offset++] = (byte) b;
        }
        return offset;
    }

}
