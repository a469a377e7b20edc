/*
 * Describes a read from a memory card: card type, start address, length and zone, for
 * MemoryCardHandler.read, which returns the data as a byte array.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * Read from a memory card.
 */
public class ReadEntity {
    private CardTypeEnum cardType;
    private int address;
    private int readLen;
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getAddress() {
        return address;
    }

    public int getReadLen() {
        return readLen;
    }

    public int getZone() {
        return zone;
    }
}
