/*
 * Collects writes in a fixed buffer, 4096 bytes unless a size is given, and passes them to the
 * wrapped stream in large chunks. flush hands over the bytes held and then zeros the buffer. close
 * flushes first, then closes the wrapped stream.
 */
package by.peltelin.fiscal.asn1.util.io;

import by.peltelin.fiscal.asn1.util.Arrays;

import java.io.IOException;
import java.io.OutputStream;

public class BufferingOutputStream
    extends OutputStream
{
    private final OutputStream other;
    private final byte[] buf;

    private int bufOff;

    public BufferingOutputStream(OutputStream other) {
        this.other = other;
        this.buf = new byte[4096];
    }

    public BufferingOutputStream(OutputStream other, int bufferSize) {
        this.other = other;
        this.buf = new byte[bufferSize];
    }

    public void write(byte[] bytes, int offset, int len)
        throws IOException {
        // This branch runs when the data fills the buffer's free space or overflows it. With a
        // 4096-byte buffer, bufOff 4000 and len 10000: 96 bytes fill the buffer, which is written
        // out. Two full 4096-byte blocks then go straight to the wrapped stream, and the last 1712
        // bytes are kept.
        if (len >= buf.length - bufOff) {
            // fill the buffer
            int gap = buf.length - bufOff;
            System.arraycopy(bytes, offset, buf, bufOff, gap);
            bufOff += gap;

            // flush
            flush();

            // reset counters
            offset += gap;
            len -= gap;

            // write out full blocks, if any
            while (len >= buf.length) {
                other.write(bytes, offset, buf.length);
                offset += buf.length;
                len -= buf.length;
            }

            // copy remainder to buffer
            if (len > 0) {
                // flush has reset bufOff to 0, so the remainder starts at the front of the buffer.
                System.arraycopy(bytes, offset, buf, bufOff, len);
                bufOff += len;
            }
        } else {
            System.arraycopy(bytes, offset, buf, bufOff, len);
            bufOff += len;
        }
    }

    public void write(int b)
        throws IOException {
        buf[bufOff++] = (byte)b;

        // A full buffer is written out at once, so bufOff never rests at buf.length and the next
        // single-byte write has room.
        if (bufOff == buf.length) {
            flush();
        }
    }

    public void flush()
        throws IOException {
        // Passes the bytes on to the wrapped stream without calling flush on it. The buffer is
        // then zeroed, so written data does not stay in memory.
        other.write(buf, 0, bufOff);
        bufOff = 0;

        Arrays.fill(buf, (byte)0);
    }

    public void close()
        throws IOException {
        flush();
        other.close();
    }
}
