/*
 * Declares memory card operations. reset takes the card type, and read, write, erase, password
 * verify, error counter read and password update each take a request entity; powerOff takes
 * nothing.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;

/**
 * Contact memory card access (AT24Cxx, AT88SCxx, IS23SC1604, SLE4428, SLE4442).
 */
public interface MemoryCardHandler {
    int reset(CardTypeEnum cardTypeEnum);
    void powerOff();
    byte[] read(ReadEntity readEntity);
    int write(WriteEntity writeEntity);
    int earse(EraseEntity earseEntity);
    int verify(VerifyEntity verifyEntity);
    int readEC(ReadECEntity readECEntity);
    int updateEC(UpdateECEntity updateECEntity);
}
