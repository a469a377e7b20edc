package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Key transformation belt-keyrep of STB 34.101.31: a new key from a key, a 12-byte level D and
 * a 16-byte header I.
 */
public class BeltKeyRep {
    private int[] keyValue = new int[8];

    private int keyLen;

    private byte[] level = new byte[12];

    /**
     * @param key   Key of 16, 24 or 32 bytes
     * @param level Level D, 12 bytes
     */
    public void init(byte[] key, byte[] level) {
        new BeltKey(key).copyEncoded(keyValue);
        keyLen = key.length;
        // Only the first 12 bytes of level are read.
        System.arraycopy(level, 0, this.level, 0, 12);
    }

    /**
     * @param header Header I, 16 bytes
     * @param len    Length of the new key: 16, 24 or 32 bytes, at most the length of the key
     */
    public byte[] getKey(byte[] header, int len) {
        // The new key can never be longer than the key it comes from.
        if ((len != 16 && len != 24 && len != 32) || len > keyLen) {
            throw new InvalidParameterException("Invalid key length");
        }
        // Input of belt-compress: r || D || I || key, where r is 4 bytes of H chosen by the two
        // lengths.
        int[] x = new int[16];
        // The byte offset into H is 4(n - 16) + 2(m - 16) for key length n and new length m: n = m
        // = 32 gives 96, and n = m = 16 gives 0.
        x[0] = IntsBytesCvt.bytesToInt(BeltBlock.H, 4 * (keyLen - 16) + 2 * (len - 16));
        x[1] = IntsBytesCvt.bytesToInt(level, 0);
        x[2] = IntsBytesCvt.bytesToInt(level, 4);
        x[3] = IntsBytesCvt.bytesToInt(level, 8);
        x[4] = IntsBytesCvt.bytesToInt(header, 0);
        x[5] = IntsBytesCvt.bytesToInt(header, 4);
        x[6] = IntsBytesCvt.bytesToInt(header, 8);
        x[7] = IntsBytesCvt.bytesToInt(header, 12);
        System.arraycopy(keyValue, 0, x, 8, 8);

        int[] s1 = new int[4];
        int[] y = new int[8];
        // belt-compress yields S1 and S2; only S2, the 8 words of y, becomes the new key.
        BeltSigma.S1(x, s1);
        BeltSigma.S2(x, s1, y);

        byte[] res = new byte[len];
        // Keeps the first len bytes of the 32-byte result.
        IntsBytesCvt.copyIntsToBytes(y, res, len);
        Arrays.fill(x, 0);
        Arrays.fill(s1, 0);
        Arrays.fill(y, 0);
        return res;
    }

    public void clean() {
        Arrays.fill(keyValue, 0);
        keyLen = 0;
    }
}
