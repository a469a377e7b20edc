/*
 * Implements the belt block cipher on four 32-bit words. The byte-array entry points turn the
 * 16-byte block into little-endian words, run the word-level routine, write the result back and
 * zero their temporary. Encryption runs rounds 1 to 8 with round keys 7i-6 to 7i, and decryption
 * runs rounds 8 down to 1 with those keys in reverse order and a mirrored word exchange, so dec
 * undoes enc under the same key. Both share g and k, and H is also read by BeltKeyRep and as the
 * belt-hash start value.
 */
package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

/**
 * Block encryption belt-block of STB 34.101.31: 128-bit blocks, a 256-bit key given as 8
 * little-endian words (see BeltKey), 8 rounds.
 */
public class BeltBlock {

    /**
     * Substitution H of the standard (table 1). Its first 32 bytes are also the belt-hash start
     * value.
     */
    static final byte[] H = {
            (byte) 0xB1, (byte) 0x94, (byte) 0xBA, (byte) 0xC8, 0x0A, 0x08, (byte) 0xF5, 0x3B,
            0x36, 0x6D, 0x00, (byte) 0x8E, 0x58, 0x4A, 0x5D, (byte) 0xE4,
            (byte) 0x85, 0x04, (byte) 0xFA, (byte) 0x9D, 0x1B, (byte) 0xB6, (byte) 0xC7, (byte) 0xAC,
            0x25, 0x2E, 0x72, (byte) 0xC2, 0x02, (byte) 0xFD, (byte) 0xCE, 0x0D,
            0x5B, (byte) 0xE3, (byte) 0xD6, 0x12, 0x17, (byte) 0xB9, 0x61, (byte) 0x81,
            (byte) 0xFE, 0x67, (byte) 0x86, (byte) 0xAD, 0x71, 0x6B, (byte) 0x89, 0x0B,
            0x5C, (byte) 0xB0, (byte) 0xC0, (byte) 0xFF, 0x33, (byte) 0xC3, 0x56, (byte) 0xB8,
            0x35, (byte) 0xC4, 0x05, (byte) 0xAE, (byte) 0xD8, (byte) 0xE0, 0x7F, (byte) 0x99,
            (byte) 0xE1, 0x2B, (byte) 0xDC, 0x1A, (byte) 0xE2, (byte) 0x82, 0x57, (byte) 0xEC,
            0x70, 0x3F, (byte) 0xCC, (byte) 0xF0, (byte) 0x95, (byte) 0xEE, (byte) 0x8D, (byte) 0xF1,
            (byte) 0xC1, (byte) 0xAB, 0x76, 0x38, (byte) 0x9F, (byte) 0xE6, 0x78, (byte) 0xCA,
            (byte) 0xF7, (byte) 0xC6, (byte) 0xF8, 0x60, (byte) 0xD5, (byte) 0xBB, (byte) 0x9C, 0x4F,
            (byte) 0xF3, 0x3C, 0x65, 0x7B, 0x63, 0x7C, 0x30, 0x6A,
            (byte) 0xDD, 0x4E, (byte) 0xA7, 0x79, (byte) 0x9E, (byte) 0xB2, 0x3D, 0x31,
            0x3E, (byte) 0x98, (byte) 0xB5, 0x6E, 0x27, (byte) 0xD3, (byte) 0xBC, (byte) 0xCF,
            0x59, 0x1E, 0x18, 0x1F, 0x4C, 0x5A, (byte) 0xB7, (byte) 0x93,
            (byte) 0xE9, (byte) 0xDE, (byte) 0xE7, 0x2C, (byte) 0x8F, 0x0C, 0x0F, (byte) 0xA6,
            0x2D, (byte) 0xDB, 0x49, (byte) 0xF4, 0x6F, 0x73, (byte) 0x96, 0x47,
            0x06, 0x07, 0x53, 0x16, (byte) 0xED, 0x24, 0x7A, 0x37,
            0x39, (byte) 0xCB, (byte) 0xA3, (byte) 0x83, 0x03, (byte) 0xA9, (byte) 0x8B, (byte) 0xF6,
            (byte) 0x92, (byte) 0xBD, (byte) 0x9B, 0x1C, (byte) 0xE5, (byte) 0xD1, 0x41, 0x01,
            0x54, 0x45, (byte) 0xFB, (byte) 0xC9, 0x5E, 0x4D, 0x0E, (byte) 0xF2,
            0x68, 0x20, (byte) 0x80, (byte) 0xAA, 0x22, 0x7D, 0x64, 0x2F,
            0x26, (byte) 0x87, (byte) 0xF9, 0x34, (byte) 0x90, 0x40, 0x55, 0x11,
            (byte) 0xBE, 0x32, (byte) 0x97, 0x13, 0x43, (byte) 0xFC, (byte) 0x9A, 0x48,
            (byte) 0xA0, 0x2A, (byte) 0x88, 0x5F, 0x19, 0x4B, 0x09, (byte) 0xA1,
            0x7E, (byte) 0xCD, (byte) 0xA4, (byte) 0xD0, 0x15, 0x44, (byte) 0xAF, (byte) 0x8C,
            (byte) 0xA5, (byte) 0x84, 0x50, (byte) 0xBF, 0x66, (byte) 0xD2, (byte) 0xE8, (byte) 0x8A,
            (byte) 0xA2, (byte) 0xD7, 0x46, 0x52, 0x42, (byte) 0xA8, (byte) 0xDF, (byte) 0xB3,
            0x69, 0x74, (byte) 0xC5, 0x51, (byte) 0xEB, 0x23, 0x29, 0x21,
            (byte) 0xD4, (byte) 0xEF, (byte) 0xD9, (byte) 0xB4, 0x3A, 0x62, 0x28, 0x75,
            (byte) 0x91, 0x14, 0x10, (byte) 0xEA, 0x77, 0x6C, (byte) 0xDA, 0x1D};

    /**
     * G_r: H applied to each byte of the word, then a left rotation by r bits.
     */
    private static int g(int u, int r) {
        // Each byte of u is replaced by H of that byte and kept in its own byte position; the top
        // byte needs no mask because >>> 24 already gives 0..255. For example, u = 0x00000001 puts
        // H[1] in the low byte and H[0] in the other three.
        int v = (H[u & 0xFF] & 0xFF)
                | (H[(u >>> 8) & 0xFF] & 0xFF) << 8
                | (H[(u >>> 16) & 0xFF] & 0xFF) << 16
                | (H[u >>> 24] & 0xFF) << 24;
        // The rounds only use rotations of 5, 13 and 21 bits.
        return Integer.rotateLeft(v, r);
    }

    /**
     * Round key j (1..56) is key word (j - 1) mod 8.
     */
    private static int k(int[] key, int j) {
        // For j from 1 up, (j - 1) & 7 equals (j - 1) mod 8, so the 56 round keys cycle through
        // the 8 key words seven times: j = 9 gives key[0] and j = 56 gives key[7].
        return key[(j - 1) & 7];
    }

    /**
     * Encrypts the 16-byte block in place.
     */
    public static void enc(byte[] block, int[] key) {
        // The byte block is copied into words and run through the word routine, and the words are
        // written back into the same array.
        int[] t = new int[4];
        IntsBytesCvt.copyBytesToInts(block, t);
        enc(t, key);
        IntsBytesCvt.copyIntsToBytes(t, block);
        t[0] = t[1] = t[2] = t[3] = 0;
    }

    /**
     * Encrypts words block[0..3] in place; further words of block are not touched, and only
     * key[0..7] is read.
     */
    public static void enc(int[] block, int[] key) {
        int a = block[0];
        int b = block[1];
        int c = block[2];
        int d = block[3];
        int e;
        // Round i reads round keys 7i-6 to 7i: round 1 uses key words 0..6, and round 2 uses word
        // 7 and then words 0..5. The int additions and subtractions wrap modulo 2^32, which is the
        // arithmetic the round needs.
        for (int i = 1; i <= 8; i++) {
            b ^= g(a + k(key, 7 * i - 6), 5);
            c ^= g(d + k(key, 7 * i - 5), 21);
            a -= g(b + k(key, 7 * i - 4), 13);
            // The round number i is XORed into the low bits of this value, so otherwise equal
            // rounds differ.
            e = g(b + c + k(key, 7 * i - 3), 21) ^ i;
            b += e;
            c -= e;
            d += g(c + k(key, 7 * i - 2), 13);
            b ^= g(a + k(key, 7 * i - 1), 21);
            c ^= g(d + k(key, 7 * i), 5);
            // a <-> b, c <-> d, b <-> c
            e = a;
            a = b;
            b = e;
            e = c;
            c = d;
            d = e;
            e = b;
            b = c;
            c = e;
        }
        // The output order b, d, a, c is the last step of encryption, and dec reads its input in
        // the matching order.
        block[0] = b;
        block[1] = d;
        block[2] = a;
        block[3] = c;
    }

    /**
     * Decrypts the 16-byte block in place.
     */
    public static void dec(byte[] block, int[] key) {
        int[] t = new int[4];
        IntsBytesCvt.copyBytesToInts(block, t);
        dec(t, key);
        IntsBytesCvt.copyIntsToBytes(t, block);
        t[0] = t[1] = t[2] = t[3] = 0;
    }

    /**
     * Only the byte-array form of decryption is public.
     */
    private static void dec(int[] block, int[] key) {
        int a = block[0];
        int b = block[1];
        int c = block[2];
        int d = block[3];
        int e;
        // Rounds run from 8 down to 1, and each round reads its keys from 7i down to 7i-6, which
        // is the reverse of enc.
        for (int i = 8; i >= 1; i--) {
            b ^= g(a + k(key, 7 * i), 5);
            c ^= g(d + k(key, 7 * i - 1), 21);
            a -= g(b + k(key, 7 * i - 2), 13);
            e = g(b + c + k(key, 7 * i - 3), 21) ^ i;
            b += e;
            c -= e;
            d += g(c + k(key, 7 * i - 4), 13);
            b ^= g(a + k(key, 7 * i - 5), 21);
            // The order of these steps is the same as in enc, so only the key indices and the
            // final word exchange differ.
            c ^= g(d + k(key, 7 * i - 6), 5);
            // a <-> b, c <-> d, a <-> d
            e = a;
            a = b;
            b = e;
            e = c;
            c = d;
            d = e;
            e = a;
            a = d;
            d = e;
        }
        // The output order c, a, d, b reverses the last permutation that enc applied to its input.
        block[0] = c;
        block[1] = a;
        block[2] = d;
        block[3] = b;
    }

    /**
     * Words to bytes, little-endian; dst holds at least 4 * src.length bytes.
     */
    public static void copyIntsToBytes(int[] src, byte[] dst) {
        IntsBytesCvt.copyIntsToBytes(src, dst);
    }

    /**
     * Bytes to words, little-endian; fills all of dst.
     */
    public static void copyBytesToInts(byte[] src, int[] dst) {
        IntsBytesCvt.copyBytesToInts(src, dst);
    }
}
