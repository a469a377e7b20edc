/*
 * Wraps m1, optionally followed by m2, under a key and a 16-byte IV; init must come first. The IV
 * is appended as a trailing block, so the output is the input length plus 16. Each of 2n rounds
 * encrypts the XOR of the n-1 leading blocks and mixes it, with the round number, into the last 16
 * bytes. The buffer then rotates left by one block.
 */
package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

public class BeltKeyWrap {
    public static final int IV_SIZE = 16;

    private int[] keyValue = new int[8];

    private byte[] ivValue = new byte[16];

    public void init(BeltKey key, byte[] iv) {
        key.copyEncoded(keyValue);
        System.arraycopy(iv, 0, ivValue, 0, IV_SIZE);
    }

    public byte[] Wrap(byte[] m) {
        return Wrap(m, null);
    }

    public void clean() {
        Arrays.fill(keyValue, 0);
    }

    public byte[] Wrap(byte[] m1, byte[] m2) {
        byte[] s, t;
        int i, j, k, l, p;
        int mLen = (m2 == null) ? m1.length : m1.length + m2.length;
        byte[] m = new byte[mLen + 16];
        // n = ceil(mLen/16) + 1; for mLen = 32, n = 3, which gives 6 rounds, with the blocks at
        // offsets 0 and 16 XORed each round.
        int n = ((mLen + 16 - 1) / 16) + 1;

        System.arraycopy(m1, 0, m, 0, m1.length);
        if (m2 != null) {
            System.arraycopy(m2, 0, m, m1.length, m2.length);
        }
        System.arraycopy(ivValue, 0, m, mLen, 16);

        s = new byte[16];
        t = new byte[16];
        for (i = 1; i <= 2 * n; ++i) {
            Arrays.fill(s, (byte) 0);
            for (j = 0; j < n - 1; ++j) {
                l = j * 16;
                for (k = 0; k < 16; ++k, ++l) {
                    s[k] ^= m[l];
                }
            }
            System.arraycopy(s, 0, t, 0, 16);
            BeltBlock.enc(s, keyValue);

            l = 0;
            p = mLen;
            for (; l < 16; ++l, ++p) {
                m[p] = (byte) (m[p] ^ s[l]);
            }
            p = mLen;
            // Round number i is XORed into the first four tail bytes, lowest byte first.
            m[p++] ^= (byte) i;
            m[p++] ^= (byte) (i >>> 8);
            m[p++] ^= (byte) (i >>> 16);
            m[p++] ^= (byte) (i >>> 24);

            // The shift drops the first block, and the unencrypted sum t becomes the new last
            // block.
            System.arraycopy(m, 16, m, 0, mLen);
            System.arraycopy(t, 0, m, mLen, 16);
        }
        return m;
    }

}
