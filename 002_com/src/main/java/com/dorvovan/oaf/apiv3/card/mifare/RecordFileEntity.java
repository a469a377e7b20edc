/*
 * Holds the settings of a DESFire linear or cyclic record file, passed with a file number to
 * DesfireHandler.createLinearRecordFile or createCyclicRecordFile. Like DataFileEntity it has an
 * optional ISO file ID, communication settings and four access-right key numbers. In place of a
 * file size it carries the record size and the maximum number of records.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A DESFire linear or cyclic record file to create.
 */
public class RecordFileEntity {
    private boolean isoFidEnable;
    private byte[] isoFid;
    private byte commSettings;
    private byte readAccessRightKeyNum;
    private byte writeAccessRightKeyNum;
    private byte readAndWriteAccessRightKeyNum;
    private byte changeAccessRightKeyNum;
    private int recordSize;
    private int maxNumberOfRecords;
    /**
     * specifiesRandomWriteAccessOption and allowedRandomWriteAccess are two separate values, and
     * nothing in this class ties one to the other.
     */
    private byte specifiesRandomWriteAccessOption;
    private boolean allowedRandomWriteAccess;

    public boolean isIsoFidEnable() {
        return isoFidEnable;
    }

    public byte[] getIsoFid() {
        return isoFid;
    }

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

    public int getRecordSize() {
        return recordSize;
    }

    public int getMaxNumberOfRecords() {
        return maxNumberOfRecords;
    }

    public byte getSpecifiesRandomWriteAccessOption() {
        return specifiesRandomWriteAccessOption;
    }

    public boolean isAllowedRandomWriteAccess() {
        return allowedRandomWriteAccess;
    }
}
