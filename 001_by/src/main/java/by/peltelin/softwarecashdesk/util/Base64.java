/*
 * Encodes bytes to Base64 text and back, using a 64-character table and its reverse lookup, which
 * the static block builds once.
 */
package by.peltelin.softwarecashdesk.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 with the standard alphabet and padding (RFC 4648), on every API level.
 */
public final class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Indexed by character code below 128; -1 marks a character outside the alphabet, so the
     * decoder rejects it with one lookup.
     */
    private static final int[] VALUES = new int[128];

    static {
        java.util.Arrays.fill(VALUES, -1);
        for (int i = 0; i < ALPHABET.length; i++) {
            VALUES[ALPHABET[i]] = i;
        }
    }

    private Base64() {
    }

    public static String encodeBase64ToString(byte[] data) {
        // Every three input bytes, or a final one or two, give four characters, so this capacity
        // is exact.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xFF;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xFF : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xFF : 0;
            sb.append(ALPHABET[b0 >>> 2]);
            sb.append(ALPHABET[(b0 << 4 | b1 >>> 4) & 0x3F]);
            // Missing input bytes count as zero and their characters become '='. For the single
            // byte 0x4D, the output is T and Q followed by two '=' characters.
            sb.append(i + 1 < data.length ? ALPHABET[(b1 << 2 | b2 >>> 6) & 0x3F] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[b2 & 0x3F] : '=');
        }
        return sb.toString();
    }

    /**
     * Whitespace is skipped and decoding stops at the first '='; any other character outside the
     * alphabet throws IllegalArgumentException.
     */
    public static byte[] decodeBase64(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            int v = c < 128 ? VALUES[c] : -1;
            if (v < 0) {
                throw new IllegalArgumentException("Illegal Base64 character '" + c + "'");
            }
            // Each character adds six bits, and a byte is written once eight are held, with the
            // rest kept. For T then Q, 19 and 16 give 1232 in 12 bits, so 1232 >>> 4 = 77 is
            // written and 4 zero bits remain. Bits left over at the end are dropped.
            buffer = buffer << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >>> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }
}
