/*
 * Encrypts or decrypts a byte array in place, transforming each 16-byte block on its own with
 * BeltBlock. init stores a copy of the key words and the mode, and must be called before update.
 * Any mode other than ENCRYPT_MODE takes the decryption branch. A trailing partial block is
 * handled by ciphertext stealing, so the output is exactly as long as the input.
 */
package by.peltelin.crypto.avcj.belt;

/**
 * ECB режим шифрования
 * <p/>
 * В качестве режима дополнения может рассматриваться ciphertext stealing (CTS)
 */
public class BeltECB {
    public static final int ENCRYPT_MODE = 1;
    public static final int DECRYPT_MODE = 2;

    private int[] keyValue;

    private int opmode;

    /**
     * Инициализация шифра
     *
     * @param mode Режим
     * @param key  Ключ
     */
    public void init(int mode, BeltKey key) {
        this.keyValue = key.getEncoded();
        this.opmode = mode;
    }

    /**
     * Зашифрование/расшифрование блоков текста
     *
     * @param in Текст
     */
    public void update(byte[] in) {
        int off = 0;
        int inLen = in.length;
        if (inLen == 0) {
            return;
        }
        byte[] lastBlock;

        // Only lengths 1..15 are rejected; a length of 16 or more with a remainder is handled by
        // the stealing step below.
        if ((inLen % 16 != 0) && (inLen < 16)) {
            throw new IllegalArgumentException("Illegal input length");
        }

        lastBlock = new byte[16];
        if (opmode == ENCRYPT_MODE) {
            while (inLen >= 16) {
                System.arraycopy(in, off, lastBlock, 0, 16);
                BeltBlock.enc(lastBlock, keyValue);
                System.arraycopy(lastBlock, 0, in, off, 16);
                inLen -= 16;
                off += 16;
            }
            // The tail of inLen bytes is swapped with the first inLen bytes of the last processed
            // block, and the block at off-16 is transformed again. For 20 bytes, block 0 is
            // encrypted and its first 4 bytes move to positions 16..19. Bytes 0..15, now the 4
            // plaintext tail bytes plus 12 ciphertext bytes, are then encrypted once more.
            if (inLen > 0) {   // неполный последний блок: ciphertext stealing
                System.arraycopy(in, off - 16, lastBlock, 0, inLen);
                System.arraycopy(in, off, in, off - 16, inLen);
                System.arraycopy(lastBlock, 0, in, off, inLen);

                System.arraycopy(in, off - 16, lastBlock, 0, 16);
                BeltBlock.enc(lastBlock, keyValue);
                System.arraycopy(lastBlock, 0, in, off - 16, 16);
            }
        } else {
            while (inLen >= 16) {
                System.arraycopy(in, off, lastBlock, 0, 16);
                BeltBlock.dec(lastBlock, keyValue);
                System.arraycopy(lastBlock, 0, in, off, 16);
                inLen -= 16;
                off += 16;
            }
            // Repeats the encryption branch's swap-then-transform steps, using BeltBlock.dec.
            if (inLen > 0) {
                System.arraycopy(in, off - 16, lastBlock, 0, inLen);
                System.arraycopy(in, off, in, off - 16, inLen);
                System.arraycopy(lastBlock, 0, in, off, inLen);

                System.arraycopy(in, off - 16, lastBlock, 0, 16);
                BeltBlock.dec(lastBlock, keyValue);
                System.arraycopy(lastBlock, 0, in, off - 16, 16);
            }
        }
    }
}
