/*
 * Declares CPU card access on one slot: reader setup, UID read, power on with an ATR output
 * buffer, power off, APDU exchange by entity or by raw bytes, and the active and remove checks.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;

/**
 * CPU (ISO 7816 / ISO 14443-4) card access on one card slot.
 */
public interface CPUCardHandler {
    void initCardReader(ReaderTypeEnum readType);
    String readUid();
    boolean powerOn(byte[] atrOut);
    void powerOff();
    int exchangeAPDUCmd(APDUEntity apduEntity);
    byte[] exchangeAPDUCmd(byte[] apdu);
    byte[] exchangeAPDUCmdForIdentityCard(byte[] apdu);
    boolean active();
    boolean remove();
}
