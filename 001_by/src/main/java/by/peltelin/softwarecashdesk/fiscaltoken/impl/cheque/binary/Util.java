/*
 * Converts between integers and big-endian byte arrays for BinaryReader and Convert, most
 * significant byte first.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary;

final class Util {
    /**
     * Keeps only the low len*8 bits: 300 with len 2 gives 01 2C.
     */
    static byte[] longToBytes(long x, int len) {
        byte[] out = new byte[len];

        for(int i = len - 1; i >= 0; --i) {
            out[i] = (byte) (0xFF & x);
            x >>= 8;
        }

        return out;
    }

    static long bytesToLong(byte[] bytes, int len) {
        long x = 0;
        for(int i = 0; i < len; ++i) {
            x <<= 8;
            // Masking treats each byte as unsigned before it is merged in.
            x |= (bytes[i] & 0xFF);
        }
        return x;
    }

    static int bytesToInt(byte[] bytes, int length) {
        int val = 0;
        if (length > 4) throw new RuntimeException("Too big to fit in int");
        for (int i = 0; i < length; i++) {
            val <<= 8;
            val |= bytes[i] & 0xff;
        }
        return val;
    }
}
