/*
 * Hashes a byte stream in 32-byte blocks to a 32-byte digest. update buffers bytes in
 * incompleteBlock, and each full block goes through doUpdateBlock, which updates the chaining
 * words h and the running sum s and advances the bit counter length. copyDigest zero-pads any
 * partial block and processes it, then compresses length, s and h into the output and resets.
 * After that reset the object is ready for a new message.
 */
package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.util.Arrays;

public class BeltMD {
    private static final int BLOCK_SIZE = 32;

    private static final byte[] BELT_H_INIT = {(byte) 0xB1, (byte) 0x94, (byte) 0xBA, (byte) 0xC8, 0x0A, 0x08,
            (byte) 0xF5, 0x3B, 0x36, 0x6D, 0x00, (byte) 0x8E, 0x58, 0x4A, 0x5D, (byte) 0xE4, (byte) 0x85, 0x04,
            (byte) 0xFA, (byte) 0x9D, 0x1B, (byte) 0xB6, (byte) 0xC7, (byte) 0xAC, 0x25, 0x2E, 0x72, (byte) 0xC2, 0x02,
            (byte) 0xFD, (byte) 0xCE, 0x0D};

    private int incompleteBlockLen;

    private int[] h = new int[8];

    private int[] s = new int[4];

    /**
     * Holds the message length in bits as a 128-bit counter in four ints, least significant first.
     */
    private int[] length = new int[4];

    private byte[] incompleteBlock = new byte[BLOCK_SIZE];

    public BeltMD() {
        reset();
    }

    private final void add(int len) {
        // Adds with carry. For example, with length[0] = 0xFFFFFF80 and len = 256, the sum is
        // 0x1_00000080, so length[0] becomes 0x80 and length[1] increments. A carry moves to the
        // next word only when the current one wraps to 0.
        long newLSW = (len & 0xFFFFFFFFL) + (length[0] & 0xFFFFFFFFL);
        length[0] = (int) newLSW;
        if (newLSW > 0xFFFFFFFFL) {
            if (++length[1] == 0) {
                if (++length[2] == 0) {
                    length[3]++;
                }
            }
        }

    }

    private final void doUpdateBlock(byte[] xb) {
        // The 8 block words and the 8 words of h form one 16-word input. S1's 4-word result is
        // XORed into s, and S2 writes the new h from the same input.
        int[] xh = new int[16];
        int[] t = new int[4];

        IntsBytesCvt.copyBytesToInts(xb, xh, 0, 8);
        System.arraycopy(h, 0, xh, 8, 8);

        BeltSigma.S1(xh, t);
        s[0] ^= t[0];
        s[1] ^= t[1];
        s[2] ^= t[2];
        s[3] ^= t[3];
        BeltSigma.S2(xh, t, h);

        Arrays.fill(xh, 0);
        Arrays.fill(t, 0);
    }

    private final void doUpdateFinalBlock(byte y[]) {
        int xh[];
        int xl[] = new int[8];
        int t[] = new int[4];

        // A partial block is padded with zeros, and only its actual bytes are counted, as
        // incompleteBlockLen*8 bits. With no pending bytes, no extra block is processed.
        if (incompleteBlockLen > 0) {
            Arrays.fill(incompleteBlock, this.incompleteBlockLen,
                    BLOCK_SIZE, (byte) 0);
            doUpdateBlock(incompleteBlock);
            add(incompleteBlockLen << 3);
        }
        xh = new int[16];
        // The final input is length (4 words), s (4 words) and h (8 words); S1 and S2 turn it into
        // the 8 output words.
        xh[0] = length[0];
        xh[1] = length[1];
        xh[2] = length[2];
        xh[3] = length[3];
        xh[4] = s[0];
        xh[5] = s[1];
        xh[6] = s[2];
        xh[7] = s[3];
        xh[8] = h[0];
        xh[9] = h[1];
        xh[10] = h[2];
        xh[11] = h[3];
        xh[12] = h[4];
        xh[13] = h[5];
        xh[14] = h[6];
        xh[15] = h[7];

        BeltSigma.S1(xh, t);
        BeltSigma.S2(xh, t, xl);
        BeltBlock.copyIntsToBytes(xl, y);

        Arrays.fill(xh, 0);
        Arrays.fill(xl, 0);
        Arrays.fill(t, 0);
    }

    /**
     * Завершает вычисление хэш-функции и устанавливает значения в буфер
     */
    public final byte[] getDigest() {
        byte[] y = new byte[BLOCK_SIZE];
        copyDigest(y);
        return y;
    }

    /**
     * Завершает вычисление хэш-функции и устанавливает значения в буфер
     */
    public final void copyDigest(byte[] to) {
        doUpdateFinalBlock(to);
        // Because state is reset here, a second getDigest with no new updates returns the hash of
        // an empty message.
        reset();
    }

    /**
     * Сброс хэш-функции до начального состояния
     */
    public final void reset() {
        Arrays.fill(s, 0);
        Arrays.fill(length, 0);
        Arrays.fill(incompleteBlock, (byte) 0);
        incompleteBlockLen = 0;
        BeltBlock.copyBytesToInts(BELT_H_INIT, h);
    }

    /**
     * Обновляет информацию о хешируемом сообщении одним байтом
     *
     * @param in Байт данных
     */
    public final void update(byte in) {
        // Once a block fills it is processed at once and the count returns to 0, so the guard
        // always holds on entry.
        if (incompleteBlockLen < BLOCK_SIZE) {
            incompleteBlock[incompleteBlockLen++] = in;
        }
        if (incompleteBlockLen == BLOCK_SIZE) {
            doUpdateBlock(incompleteBlock);
            add(BLOCK_SIZE << 3);
            incompleteBlockLen = 0;
        }
    }

    /**
     * Обновляет информацию о хешируемом сообщении
     *
     * @param buf Сообщение
     * @param off Смещение начала данных
     * @param len Длина данных
     */
    public final void update(byte buf[], int off, int len) {
        int tlen = len;
        if (incompleteBlockLen > 0) {
            // For example, with 10 pending bytes and len = 60, 22 bytes complete the pending
            // block, one full 32-byte block follows, and the last 6 bytes stay buffered.
            if (incompleteBlockLen + tlen < BLOCK_SIZE) {
                System.arraycopy(buf, off, incompleteBlock,
                        incompleteBlockLen, tlen);
                incompleteBlockLen += tlen;
                return;
            }
            System
                    .arraycopy(buf, off, incompleteBlock,
                            incompleteBlockLen, BLOCK_SIZE
                                    - incompleteBlockLen);
            off += BLOCK_SIZE - incompleteBlockLen;
            tlen -= (BLOCK_SIZE - incompleteBlockLen);
            doUpdateBlock(incompleteBlock);
            add(BLOCK_SIZE << 3);
        }
        while (tlen >= BLOCK_SIZE) {
            // doUpdateBlock reads from the start of its array, so each full block is copied into
            // incompleteBlock first.
            System.arraycopy(buf, off, incompleteBlock, 0, BLOCK_SIZE);
            doUpdateBlock(incompleteBlock);
            add(BLOCK_SIZE << 3);
            off += BLOCK_SIZE;
            tlen -= BLOCK_SIZE;
        }
        incompleteBlockLen = tlen;
        System.arraycopy(buf, off, incompleteBlock, 0, tlen);
    }
}
