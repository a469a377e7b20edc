/*
 * Describes a write to a memory card: card type, start address, the data with its length, and
 * zone, for MemoryCardHandler.write.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * Write to a memory card.
 */
public class WriteEntity {
    private CardTypeEnum cardType;
    private int address;
    private byte[] writeData;
    /**
     * writeLen is kept apart from writeData.length, and nothing in this class checks that they
     * agree.
     */
    private int writeLen;
    private int zone;

    public CardTypeEnum getCardType() {
        return cardType;
    }

    public int getAddress() {
        return address;
    }

    public byte[] getWriteData() {
        return writeData;
    }

    public int getWriteLen() {
        return writeLen;
    }

    public int getZone() {
        return zone;
    }
}
