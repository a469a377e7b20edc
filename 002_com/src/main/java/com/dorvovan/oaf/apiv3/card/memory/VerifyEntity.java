/*
 * Carries a password check on a memory card (card type, mode, password bytes and zone) for
 * MemoryCardHandler.verify. getPwd hands out the stored array itself rather than a copy.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * Password check on a memory card.
 */
public class VerifyEntity {
    private CardTypeEnum cardType;
    private int mode;
    private byte[] pwd;
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getMode() {
        return mode;
    }

    public byte[] getPwd() {
        return pwd;
    }

    public int getZone() {
        return zone;
    }
}
