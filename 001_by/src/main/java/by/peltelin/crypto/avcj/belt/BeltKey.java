package by.peltelin.crypto.avcj.belt;

import by.peltelin.crypto.avcj.utils.IntsBytesCvt;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class BeltKey {
    /**
     * 8 words of 32 bits, so 32 bytes.
     */
    public static final int SIZE = 8 * Integer.SIZE / Byte.SIZE;

    private int[] val = new int[8];

    /**
     * Создание ключа. Допустимая длина ключа - 128/192/256 бит, остальные
     * варианты отсеиваются.
     *
     * @param keyValue Данные ключа.
     */
    public BeltKey(byte[] keyValue) {
        switch (keyValue.length) {
            case 16:
                //Ключ состоит из 4 частей, части 0 и 4,1 и 5,2 и 6, 3 и 7 - одинаковые
                IntsBytesCvt.copyBytesToInts(Arrays.copyOf(keyValue, SIZE), val);
                val[4] = val[0];
                val[5] = val[1];
                val[6] = val[2];
                val[7] = val[3];
                return;
            case 24:
                //Ключ состоит из 6 частей, части 6 и 7 получаются сложением
                // остальных
                IntsBytesCvt.copyBytesToInts(Arrays.copyOf(keyValue, SIZE), val);
                // For 24 bytes the last two words are XORs of the first three and the next three
                // words.
                val[6] = val[0] ^ val[1] ^ val[2];
                val[7] = val[3] ^ val[4] ^ val[5];
                return;
            case 32:
                IntsBytesCvt.copyBytesToInts(keyValue, val);
                return;
            default:
                throw new InvalidParameterException("Invalid key length");
        }
    }

    /**
     * Возвращает копию массива слов, из которых состоит ключ
     */
    public int[] getEncoded() {
        // A copy is returned, so callers changing it do not alter the key.
        return val.clone();
    }

    public void copyEncoded(int[] buf) {
        System.arraycopy(val, 0, buf, 0, val.length);
    }

    /**
     * Стирание данных ключа
     */
    public void clean() {
        Arrays.fill(val, 0);
    }
}
