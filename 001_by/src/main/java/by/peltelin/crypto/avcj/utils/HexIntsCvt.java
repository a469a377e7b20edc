package by.peltelin.crypto.avcj.utils;

/**
 * Hex strings of 32-bit words.
 */
public class HexIntsCvt {

    /**
     * The word's four bytes in little-endian order, as they lie in memory: 0x04030201 gives
     * "01020304".
     */
    public static String int2Hex(int v) {
        byte[] b = new byte[4];
        // The low byte is written first, which is why the digits look reversed against the word's
        // value.
        IntsBytesCvt.copyIntToBytes(v, b, 0);
        return HexBytesCvt.bytes2Hex(b);
    }
}
