package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A DESFire value file to create.
 */
public class ValueFileEntity {
    private byte commSettings;
    private byte readAccessRightKeyNum;
    private byte writeAccessRightKeyNum;
    private byte readAndWriteAccessRightKeyNum;
    private byte changeAccessRightKeyNum;
    /**
     * Nothing here checks lowerLimit <= initValue <= upperLimit. All three are signed ints, so
     * negative values pass as they stand.
     */
    private int lowerLimit;
    private int upperLimit;
    private int initValue;
    /**
     * A plain flag; no limited credit amount is held in this entity.
     */
    private boolean limitedCreditEnabled;

    public byte getCommSettings() {
        return commSettings;
    }

    public byte getReadAccessRightKeyNum() {
        return readAccessRightKeyNum;
    }

    public byte getWriteAccessRightKeyNum() {
        return writeAccessRightKeyNum;
    }

    public byte getReadAndWriteAccessRightKeyNum() {
        return readAndWriteAccessRightKeyNum;
    }

    public byte getChangeAccessRightKeyNum() {
        return changeAccessRightKeyNum;
    }

    public int getLowerLimit() {
        return lowerLimit;
    }

    public int getUpperLimit() {
        return upperLimit;
    }

    public int getInitValue() {
        return initValue;
    }

    public boolean isLimitedCreditEnabled() {
        return limitedCreditEnabled;
    }
}
