package by.peltelin.crypto.avcj.utils;

/**
 * Hex strings of byte arrays, two digits a byte in array order.
 */
public class HexBytesCvt {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case digits; an empty array gives an empty string.
     */
    public static String bytes2Hex(byte[] b) {
        char[] res = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The byte is sign-extended by the shift; the mask keeps a single digit, so 0xA7 gives
            // "A7".
            res[2 * i] = DIGITS[(b[i] >> 4) & 0x0F];
            res[2 * i + 1] = DIGITS[b[i] & 0x0F];
        }
        return new String(res);
    }

    /**
     * Accepts either case. The length must be even.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // An odd length is rejected before any work; an empty string gives an empty array.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Hex string of odd length: " + len);
        }
        byte[] res = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit returns -1 for a character that is not a hex digit, which the check
            // below catches.
            int hi = Character.digit(s.charAt(i), 16);
            int lo = Character.digit(s.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex digit at " + i);
            }
            res[i / 2] = (byte) ((hi << 4) | lo);
        }
        return res;
    }
}
