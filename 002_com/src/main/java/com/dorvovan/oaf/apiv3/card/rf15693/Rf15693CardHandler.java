/*
 * Declares ISO 15693 vicinity card commands: reader open and close, a presence check, system and
 * security information, single and multiple block read and write, the state commands selectTag,
 * keepCalm and resetReady, and writes and locks of blocks, AFI and DSFID.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * ISO 15693 vicinity card access.
 */
public interface Rf15693CardHandler {
    boolean open();
    void close();
    boolean isCardExist();
    Rf15693CardEntity getCardInfo();
    byte[] getCardSecInfo(byte reqFlags, byte uidAddr);
    int writeSingleBlock(byte reqFlags, byte blockAddr, byte[] value);
    byte[] readSingleBlock(byte reqFlags, byte blockAddr);
    int writeMultiBlock(byte reqFlags, byte blockAddr, byte blockCount, byte[] pData);
    byte[] readMultiBlock(byte reqFlags, byte blockAddr, byte blockCount);
    int selectTag();
    int keepCalm();
    int resetReady();
    int lockBlock(byte blockAddr);
    int writeAfi(byte afi);
    int lockAfi();
    int writeDsfid(byte dsfid);
    int lockDsfid();
}
