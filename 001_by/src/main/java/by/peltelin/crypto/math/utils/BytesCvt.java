package by.peltelin.crypto.math.utils;

/**
 * Byte array helpers for the little-endian number forms.
 */
public class BytesCvt {

    /**
     * Reverses the array in place and returns the same array, so callers pass a copy when the
     * original must stay intact.
     */
    public static byte[] revBytes(byte[] b) {
        // Swaps from both ends toward the middle; an empty array and the middle byte of an odd
        // length stay as they are.
        for (int i = 0, j = b.length - 1; i < j; i++, j--) {
            byte t = b[i];
            b[i] = b[j];
            b[j] = t;
        }
        return b;
    }
}
