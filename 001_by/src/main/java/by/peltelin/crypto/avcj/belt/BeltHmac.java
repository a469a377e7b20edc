package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.util.Arrays;

public class BeltHmac {
    public static final int SIZE = 8;

    private int[] keyValue = new int[8];

    int blockLen;

    private int[] s = new int[4];

    private int[] r = new int[4];

    private byte[] block = new byte[16];

    /**
     * Инициализация HMAC
     *
     * @param key Ключ
     */
    public void init(BeltKey key) {
        key.copyEncoded(keyValue);
        reset();
    }

    /**
     * Сброс до начального значения
     */
    public void reset() {

        Arrays.fill(s, 0);
        Arrays.fill(r, 0);

        // r is the key's encryption of the all-zero block; doFinalBlock masks the last block with
        // it.
        BeltBlock.enc(r, keyValue);

        Arrays.fill(block, (byte) 0);
        blockLen = 0;
    }

    /**
     * Очистка памяти, хранящей ключ
     */
    public void clean() {
        Arrays.fill(keyValue, 0);
        Arrays.fill(s, 0);
        Arrays.fill(r, 0);
        Arrays.fill(block, (byte) 0);
    }

    private void doUpdate(byte[] input, int off) {
        s[0] ^= IntsBytesCvt.bytesToInt(input, off + 0);
        s[1] ^= IntsBytesCvt.bytesToInt(input, off + 4);
        s[2] ^= IntsBytesCvt.bytesToInt(input, off + 8);
        s[3] ^= IntsBytesCvt.bytesToInt(input, off + 12);
        BeltBlock.enc(s, keyValue);
    }

    private void doFinalBlock() {
        // A short last block is padded with 0x80 then zeros and masked differently from a full
        // one, so the two cannot collide.
        if (blockLen < 16) {
            block[blockLen] = (byte) 0x80;
            blockLen++;
            if (blockLen < 16) {
                Arrays.fill(block, blockLen, 16, (byte) 0x0);
            }
            s[0] ^= IntsBytesCvt.bytesToInt(block, 0);
            s[0] ^= r[0] ^ r[3];
            s[1] ^= IntsBytesCvt.bytesToInt(block, 4) ^ r[0];
            s[2] ^= IntsBytesCvt.bytesToInt(block, 8) ^ r[1];
            s[3] ^= IntsBytesCvt.bytesToInt(block, 12) ^ r[2];
        } else {
            s[0] ^= IntsBytesCvt.bytesToInt(block, 0) ^ r[1];
            s[1] ^= IntsBytesCvt.bytesToInt(block, 4) ^ r[2];
            s[2] ^= IntsBytesCvt.bytesToInt(block, 8) ^ r[3];
            s[3] ^= IntsBytesCvt.bytesToInt(block, 12) ^ r[0] ^ r[1];
        }
        BeltBlock.enc(s, keyValue);
    }

    /**
     * Обновляет информацию о хешируемом сообщении
     *
     * @param in Сообщение
     */
    public void update(byte[] in) {
        update(in, 0, in.length);
    }

    /**
     * Обновляет информацию о хешируемом сообщении
     *
     * @param in  Сообщение
     * @param off Смещение начала данных
     * @param len Длина данных
     */
    public void update(byte[] in, int off, int len) {
        int tlen = len;
        int partLen;
        int nextOff;
        int nextLen;
        int lastOff;
        int lastLen;

        // Data that fits into the free part of the buffer is only stored; equal length fills it
        // without processing.
        if (tlen <= 16 - blockLen) {
            System.arraycopy(in, off, block, blockLen, tlen);
            blockLen += tlen;
            return;
        }
        if (blockLen > 0) {
            partLen = 16 - blockLen;
            System.arraycopy(in, off, block, blockLen, partLen);
            nextOff = off + partLen;
            // Rounds down to whole 16-byte blocks; e.g. 37 bytes after a 5-byte fill leaves 32 for
            // blocks and 0 tail, then one block is held back.
            nextLen = ((tlen - partLen) >> 4) << 4;
            lastOff = nextOff + nextLen;
            lastLen = tlen - partLen - nextLen;
        } else {
            nextOff = off;
            nextLen = (tlen >> 4) << 4;
            lastOff = nextOff + nextLen;
            lastLen = tlen - nextLen;
        }
        // последний полный блок оставляется для финальной обработки
        if ((lastLen == 0) && (nextLen > 0)) {
            nextLen -= 16;
            lastOff = nextOff + nextLen;
            lastLen = 16;
        }
        if (blockLen > 0) {
            doUpdate(block, 0);
        }
        for (int i = nextOff; i < lastOff; i += 16) {
            doUpdate(in, i);
        }
        blockLen = lastLen;
        if (lastLen > 0) {
            System.arraycopy(in, lastOff, block, 0, lastLen);
        }
    }

    /**
     * Возврат вычисленного значения HMAC
     *
     * @return Значение HMAC в виде байт
     */
    public byte[] getHmac() {
        // getHmac finalizes the state and does not reset it; a second call without reset() gives a
        // different result.
        byte[] result = new byte[SIZE];
        doFinalBlock();
        IntsBytesCvt.copyIntsToBytes(s, result, SIZE);
        return result;
    }

    /**
     * Проверяет вычисленное значение HMAC с заданным
     *
     * @param hmac Значение HMAC, по которому осуществляется проверка
     */
    public boolean hmacEquals(byte[] hmac, int off) {
        byte[] mac;
        mac = getHmac();

        // Too short a buffer is a mismatch, not an exception; the compare examines every byte
        // regardless of differences.
        if (hmac.length - off < SIZE) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < SIZE; i++) {
            diff |= mac[i] ^ hmac[off + i];
        }
        return diff == 0;
    }

    /**
     * Помещает значение HMAC в заданную позицию
     *
     * @param hmac   Значение HMAC
     * @param offset Смещение до HMAC
     */
    public void hmacCopy(byte[] hmac, int offset) {
        byte[] mac = getHmac();
        System.arraycopy(mac, 0, hmac, offset, mac.length);
    }
}
