package com.veldenia.zpossharedlib.urc;

/**
 * Pinpad codes, at 0x70000 plus an offset. Offsets are not assigned in the order they appear.
 */
public class UrcMappPinpad {
    private static final int MAPP_PINPAD_BASE = Umc.MAPP_PINPAD;

    public static final int LOAD_KEYS_FAILURE = (MAPP_PINPAD_BASE + 0x1);
    public static final int EMV_APP_NOT_SELECTED = (MAPP_PINPAD_BASE + 0x2);
    public static final int PINPAD_IS_UNAVAILABE = (MAPP_PINPAD_BASE + 0x3);
    public static final int ENTER_PIN_CANCELED = (MAPP_PINPAD_BASE + 0x4);
    public static final int PINPAD_ERROR = (MAPP_PINPAD_BASE + 0x5);
    public static final int PINPAD_TAG_IS_NOT_FOUND = (MAPP_PINPAD_BASE + 0x6);
    public static final int INVALID_RESPONSE = (MAPP_PINPAD_BASE + 0x7);

    public static final int ENCKEY_EXCHANGE_INTERRUPTED = (MAPP_PINPAD_BASE + 0x8);

    /**
     * This has the same value, 0x70007, as INVALID_RESPONSE, so a switch cannot list both and a
     * result of that value cannot tell them apart.
     */
    public static final int PINKEY_EXCHANGE_INTERRUPTED = (MAPP_PINPAD_BASE + 0x7);
    public static final int IMPORT_CA_KEY_FAILED = (MAPP_PINPAD_BASE + 0x9);
    public static final int IMPORT_CA_KEY_INTERRUPTED = (MAPP_PINPAD_BASE + 0xA);
    public static final int WRITE_CA_KEYS_FAILED = (MAPP_PINPAD_BASE + 0xB);
    public static final int WRITE_CA_KEYS_INTERRUPTED = (MAPP_PINPAD_BASE + 0xC);
    public static final int WRITE_CRYPTO_KEYS_INTERRUPTED = (MAPP_PINPAD_BASE + 0xD);
    public static final int PURCHASE_PROCESS_STORED_REVERS_FAILED = (MAPP_PINPAD_BASE + 0xE);
    public static final int RETURN_PROCESS_STORED_REVERS_FAILED = (MAPP_PINPAD_BASE + 0xF);
    public static final int REVERSAL_NOT_APPROVED = (MAPP_PINPAD_BASE + 0x10);
    public static final int INVALID_MAGNETIC_CARD = (MAPP_PINPAD_BASE + 0x11);
    public static final int INVALID_ICC_CARD = (MAPP_PINPAD_BASE + 0x12);
    // Флаг Magnetic has ICC сказал нам, что карта содержит чип, но контакт не был инициализирован, операция не успешна
    public static final int MAGNETIC_HAS_ICC = (MAPP_PINPAD_BASE + 0x13);
    // Пришедшее событие "Карта потеряна" и мы не можем выполнить ее инициализацию. По этому событию всегда необходимо выбрасывать исключение во время операции. complete не нужен.
    public static final int ICC_CARD_LOST_ON_PURCHASE = (MAPP_PINPAD_BASE + 0x15);

    /**
     * 0x70014 sits between the card-lost codes 0x70015 and 0x70016 despite being declared after
     * them.
     */
    public static final int CONNECTION_FAILED = (MAPP_PINPAD_BASE + 0x14);

    // Приход события CardLost на complete это значит реально потеря карты, только если сама карта уже была распознана
    public static final int ICC_CARD_LOST_ON_COMPLETE = (MAPP_PINPAD_BASE + 0x16);

    // Сюда попадаем только если карта потеряна на выполнении ReturnOperation. Создаем для линии так как если на этом этапе прервалась операция нам нужно напечатать слип. complete не нужен.
    public static final int ICC_CARD_LOST_ON_RETURN = (MAPP_PINPAD_BASE + 0x17);

    // Карты разные
    public static final int CARD_E_NUMB_IS_DIFFERENT = (MAPP_PINPAD_BASE + 0x18);

    // Событие таймаута ввода пин кода приходит когда у нас идет обработка следующего полученного события и мы не успеваем освободить поток
    public static final int ENTER_PIN_TIMEOUT = (MAPP_PINPAD_BASE + 0x1A);

    // Был вызван AbortPurchase, когда происходило чтение
    public static final int READ_CARD_CANCELED = (MAPP_PINPAD_BASE + 0x19);

    //Событие таймаута считывания карты
    public static final int NO_RESPONSE = (MAPP_PINPAD_BASE + 0x1B);
}
