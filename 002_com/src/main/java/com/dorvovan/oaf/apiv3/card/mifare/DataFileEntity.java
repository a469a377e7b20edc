/*
 * Holds the settings of a DESFire standard or backup data file, passed with a file number to
 * DesfireHandler.createStdDataFile or createBackupDatafile. It mirrors the DESFire create-file
 * parameters: an optional ISO file ID with its enable flag, the communication settings and the
 * file size.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A DESFire standard or backup data file to create.
 */
public class DataFileEntity {
    private boolean isoFidEnable;
    private byte[] isoFid;
    private byte commSettings;
    /**
     * The four access rights (read, write, read-and-write, change) are each one key number held in
     * a byte.
     */
    private byte readAccessRightKeyNum;
    private byte writeAccessRightKeyNum;
    private byte readAndWriteAccessRightKeyNum;
    private byte changeAccessRightKeyNum;
    private int fileSize;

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

    public int getFileSize() {
        return fileSize;
    }
}
