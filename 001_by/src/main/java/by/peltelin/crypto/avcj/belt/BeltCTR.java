package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/**
 * Counter mode belt-ctr of STB 34.101.31. Encryption and decryption are the same operation,
 * done in place; the stream continues across update calls until the next reset.
 */
public class BeltCTR {
    public static final int IV_SIZE = 16;

    /**
     * This is a private copy of the key words, so the caller's BeltKey may be cleaned after init.
     */
    private int[] keyValue = new int[8];

    private int[] ctr = new int[4];

    private byte[] gamma = new byte[16];

    /**
     * Bytes of gamma not used yet; they are at its end.
     */
    private int gammaLen;

    /**
     * Keeps its own copy of the key words, so the key may be cleaned afterwards.
     */
    public void init(BeltKey key) {
        key.copyEncoded(keyValue);
        // The counter is not set here; reset must run before update.
        gammaLen = 0;
    }

    /**
     * Starts a new stream with the 16-byte synchro value at the start of iv.
     */
    public void reset(byte[] iv) {
        reset(iv, 0);
    }

    /**
     * Starts a new stream with the 16-byte synchro value iv[pos..pos+15]; the counter is its
     * encryption.
     */
    public void reset(byte[] iv, int pos) {
        // Encrypts a copy, so the caller's iv is left unchanged.
        byte[] s = Arrays.copyOfRange(iv, pos, pos + IV_SIZE);
        BeltBlock.enc(s, keyValue);
        BeltBlock.copyBytesToInts(s, ctr);
        Arrays.fill(s, (byte) 0);
        gammaLen = 0;
    }

    public void update(byte[] in) {
        update(in, 0, in.length);
    }

    /**
     * XORs the next len bytes of the stream into in[off..off+len-1].
     */
    public void update(byte[] in, int off, int len) {
        int end = off + len;
        for (int i = off; i < end; i++) {
            if (gammaLen == 0) {
                nextGamma();
            }
            in[i] ^= gamma[16 - gammaLen];
            gammaLen--;
        }
    }

    /**
     * Counter plus one modulo 2^128 (little-endian words), then its encryption is the next gamma
     * block.
     */
    private void nextGamma() {
        // The counter is incremented before each encryption, so the first gamma is the encryption
        // of s + 1, where s is the encrypted iv. A word that wraps to 0 carries into the next one.
        for (int i = 0; i < 4; i++) {
            if (++ctr[i] != 0) {
                break;
            }
        }
        // Encrypts a copy, so ctr keeps the plain counter for the next increment.
        int[] t = ctr.clone();
        BeltBlock.enc(t, keyValue);
        BeltBlock.copyIntsToBytes(t, gamma);
        Arrays.fill(t, 0);
        gammaLen = 16;
    }

    public void clean() {
        Arrays.fill(keyValue, 0);
        Arrays.fill(ctr, 0);
        Arrays.fill(gamma, (byte) 0);
        gammaLen = 0;
    }
}
