package by.peltelin.crypto.conscrypt.util;

/**
 * Hex text of byte arrays, as parameter sets are written for the native library.
 */
public final class Hex {

    private Hex() {
    }

    /**
     * Lower case, two characters per byte.
     */
    public static String encodeHexString(byte[] data) {
        // Delegates to the Hex class of the conscrypt package.
        return by.peltelin.crypto.conscrypt.Hex.bytesToHexString(data);
    }
}
