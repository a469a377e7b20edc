/*
 * Keeps a 128-bit accumulator as two longs, low word first, and multiplies it by 16-byte blocks in
 * GF(2^128) modulo x^128+x^7+x^2+x+1. star builds the 256-bit carry-less product with pmul128x128,
 * which makes three pmul64x64 calls, and reduce_128_7_2_1 folds that product back into acc.
 * Between multiplications, the xor methods add data into acc and copyTo reads it out. init
 * restores the same starting value the field initializer sets.
 */
package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.HexIntsCvt;
import by.peltelin.crypto.avcj.utils.LongBytesCvt;

import java.util.Arrays;

public class BeltGf {
    protected long[] acc = new long[]{4320368259942225073L,
            -1991353716027921098L};

    /**
     * Производит сброс накопителя до начального значения.
     */
    public void init() {
        acc[0] = 4320368259942225073L;
        acc[1] = -1991353716027921098L;
    }

    /**
     * Умножение 64-битных многочленов над GF(2), результат - 128 бит
     * (младшее слово в dst[dstOff], старшее - в dst[dstOff + 1]).
     */
    private static final void pmul64x64(long a, long b, long[] dst, int dstOff) {
        // tbl[k] holds the carry-less product a*k for k = 0..7, so each 3-bit slice of b selects a
        // precomputed multiple; tbl[6] is tbl[3] shifted, that is (a*3)*2.
        long[] tbl = new long[8]; // tmp
        long lo;
        long hi;
        long tmp;

        // table precomputing
        tbl[0] = 0L;
        tbl[1] = a;
        tbl[2] = tbl[1] << 1;
        tbl[3] = tbl[2] ^ a;
        tbl[4] = tbl[2] << 1;
        tbl[5] = tbl[4] ^ a;
        tbl[6] = tbl[3] << 1;
        tbl[7] = tbl[6] ^ a;

        // b is consumed from the top, first bit 63 and then bits 60..62, followed by ten steps of
        // 6 bits each (4 + 60 = 64). Each step shifts lo left by 6 and pushes the bits shifted out
        // into hi, so lo and hi accumulate the 128-bit product.
        lo = tbl[(int) (b >>> 63)] << 3;
        lo = tbl[(int) (b >>> 60) & 7] ^ lo;
        hi = lo >>> 58;
        lo = (lo << 6) ^ (tbl[(int) (b >>> 57) & 7] << 3) ^ tbl[(int) (b >>> 54) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 51) & 7] << 3) ^ tbl[(int) (b >>> 48) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 45) & 7] << 3) ^ tbl[(int) (b >>> 42) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 39) & 7] << 3) ^ tbl[(int) (b >>> 36) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 33) & 7] << 3) ^ tbl[(int) (b >>> 30) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 27) & 7] << 3) ^ tbl[(int) (b >>> 24) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 21) & 7] << 3) ^ tbl[(int) (b >>> 18) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 15) & 7] << 3) ^ tbl[(int) (b >>> 12) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 9) & 7] << 3) ^ tbl[(int) (b >>> 6) & 7];
        hi = (hi << 6) | (lo >>> 58);
        lo = (lo << 6) ^ (tbl[(int) (b >>> 3) & 7] << 3) ^ tbl[(int) b & 7];

        // correction for the top bits of a lost in the table
        tmp = -((a >>> 63) & 1L);
        tmp &= (0xefbefbefbefbefbeL & b) >>> 1;
        hi ^= tmp;

        tmp = -((a >>> 62) & 1L);
        tmp &= (0xcf3cf3cf3cf3cf3cL & b) >>> 2;
        hi ^= tmp;

        tmp = -((a >>> 61) & 1L);
        tmp &= (0x8e38e38e38e38e38L & b) >>> 3;
        hi ^= tmp;

        tmp = -((a >>> 60) & 1L);
        tmp &= (0x0c30c30c30c30c30L & b) >>> 4;
        hi ^= tmp;

        tmp = -((a >>> 59) & 1L);
        tmp &= (0x0820820820820820L & b) >>> 5;
        hi ^= tmp;

        dst[dstOff] = lo;
        dst[dstOff + 1] = hi;

        Arrays.fill(tbl, 0L); // tmp clear
    }

    /**
     * Умножение 128-битных элементов поля GF(2^128), со сборкой для 64-битной
     * архитектуры
     */
    private static final void pmul128x128(long[] a, long[] b, long[] dst,
                                          int dstOff) {
        // Uses Karatsuba, three 64x64 products instead of four. With L = a0*b0, H = a1*b1 and M =
        // (a0^a1)*(b0^b1), the middle term is M^L^H, added at word offset 1.
        long[] u = new long[2];
        long v;

        pmul64x64(a[0], b[0], dst, dstOff);
        pmul64x64(a[1], b[1], dst, dstOff + 2);
        // v = L1^H0 must be taken before words 1 and 2 of dst are overwritten; word 1 then becomes
        // L0^L1^H0^u0, and word 2 becomes H0^H1^L1^u1.
        v = dst[dstOff + 1] ^ dst[dstOff + 2];

        pmul64x64(a[0] ^ a[1], b[0] ^ b[1], u, 0);
        dst[dstOff + 1] = dst[dstOff + 0] ^ u[0] ^ v;
        dst[dstOff + 2] = dst[dstOff + 3] ^ u[1] ^ v;

        // tmp clear
        u[1] = 0L;
        u[0] = 0L;
    }

    /**
     * редукция по модулю x^128+x^7+x^2+x+1
     */
    private static final void reduce_128_7_2_1(long[] x, long[] dst,
                                               int dstOff) {
        long r2;
        // Because x^128 = x^7+x^2+x+1, each high word is multiplied by that polynomial and XORed
        // one word lower. r2 collects the bits of x[3] shifted past bit 127, at most 7 of them,
        // which are folded once more into the low word.
        r2 = (x[3] >>> 63) ^ (x[3] >>> 62) ^ (x[3] >>> 57);

        dst[dstOff + 0] = x[0] ^ x[2] ^ (x[2] << 1) ^ (x[2] << 2) ^ (x[2] << 7);
        dst[dstOff + 1] = x[1] ^ (x[2] >>> 63) ^ (x[2] >>> 62) ^ (x[2] >>> 57);

        dst[dstOff + 1] = dst[dstOff + 1] ^ x[3] ^ (x[3] << 1) ^ (x[3] << 2)
                ^ (x[3] << 7);
        dst[dstOff + 0] = (dst[dstOff + 0] ^ r2 ^ (r2 << 1)) ^ (r2 << 2)
                ^ (r2 << 7);
        dst[dstOff + 1] = dst[dstOff + 1] ^ (r2 >>> 63) ^ (r2 >>> 62)
                ^ (r2 >>> 57);
    }

    /**
     * Обновление накопителя
     */
    public void star(byte[] r) {
        long[] pa = new long[2];
        long[] paxs = new long[4];

        // r must hold at least 16 bytes; bytes 0..7 form the low word and bytes 8..15 the high
        // word.
        pa[0] = LongBytesCvt.bytesToLong(r, 0);
        pa[1] = LongBytesCvt.bytesToLong(r, 8);

        pmul128x128(acc, pa, paxs, 0);
        reduce_128_7_2_1(paxs, acc, 0);

        // tmp clear
        Arrays.fill(pa, 0L);
        Arrays.fill(paxs, 0L);
    }

    /**
     * XOR байта в накопитель
     *
     * @param i  Позиция байта в блоке
     * @param aa Байт
     */
    public void xor(int i, byte aa) {
        // Byte i goes to bits 8*(i%8) of word i/8; for example, i = 9 lands in acc[1] bits 8..15.
        // Valid positions are 0..15.
        acc[i / 8] ^= (aa & 0xffL) << (((i % 8)) * 8);
    }

    /**
     * XOR 128-битного блока в накопитель
     *
     * @param i1 Младшее слово блока
     * @param i2 Старшее слово блока
     */
    public void xor(long i1, long i2) {
        acc[0] ^= i1;
        acc[1] ^= i2;
    }

    public final void copyTo(byte y[], int dstOff) {
        LongBytesCvt.copyLongToBytes(acc[0], y, dstOff);
        LongBytesCvt.copyLongToBytes(acc[1], y, dstOff + 8);
    }

    /**
     * Gives the hex of the four 32-bit halves, with the low half of each word first.
     */
    protected final String debugGetAcc() {
        String res = "";
        res += HexIntsCvt.int2Hex((int) acc[0]);
        res += HexIntsCvt.int2Hex((int) (acc[0] >>> 32));
        res += HexIntsCvt.int2Hex((int) acc[1]);
        res += HexIntsCvt.int2Hex((int) (acc[1] >>> 32));
        return res;
    }
}
