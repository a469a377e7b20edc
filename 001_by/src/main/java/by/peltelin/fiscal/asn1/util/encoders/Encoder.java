/*
 * Declares byte encoding and decoding onto an OutputStream. Each method returns an int, and
 * decoding accepts either a byte range or a String.
 */
package by.peltelin.fiscal.asn1.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

public interface Encoder
{
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
