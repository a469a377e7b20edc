package by.peltelin.crypto.conscrypt;

/**
 * Lower-case hex text of byte arrays.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {
    }

    /**
     * Two characters per byte, e.g. {0x0A, -1} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] buf = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf drops the sign bits that shifting a negative byte brings in: -1 >>
            // 4 is -1, masked gives 15.
            buf[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            buf[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(buf);
    }
}
