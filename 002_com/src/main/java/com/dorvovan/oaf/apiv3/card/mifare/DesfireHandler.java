/*
 * Declares Mifare DESFire commands at card, application and file level. Most commands return an
 * int result, while queries return entities, byte arrays or lists. Authentication comes in DES,
 * ISO and AES forms. Each form exists twice: once with the key passed directly, and once with a
 * DesfireAuthenticationListener that computes the host side of the RndA/RndB exchange instead.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import java.util.List;

/**
 * Mifare DESFire card access.
 */
public interface DesfireHandler {
    int authenticate(byte keyNo, byte[] key);
    int authenticateIso(byte keyNo, byte[] key);
    int authenticateAes(byte keyNo, byte[] key);
    int changeKeySettings(byte keySetting);
    KeySettingsEntity getKeySettings();
    int changePiccMasterkey(KeyTypeEnum keyType, byte[] key, byte keyVersion);
    int changeAppKey(KeyTypeEnum keyType, byte keyNo, byte[] oldKey, byte[] newKey, byte keyVersion);
    byte getKeyVersion(byte keyNo);
    int createApplication(ApplicationEntity app);
    int deleteApplication(byte[] aid);
    List<byte[]> getAids();
    List<DfNameEntity> getDfNames();
    /**
     * Under DESFire rules, file numbers only have meaning inside the selected application, so
     * later file commands such as readData and writeData act on whichever application was selected
     * last.
     */
    int selectApplication(byte[] aid);
    int formatPicc();
    VersionEntity getVersion();
    int getFreeMemory();
    int setConfiguration(byte option, byte[] data);
    byte[] getCardUid();
    List<byte[]> getFids();
    List<byte[]> getIsoFids();
    FileSettingsEntity getFileSettings(byte fileNo);
    int changeFileSettings(byte fileNo, byte commSetting, byte readAccessRightKeyNo, byte writeAccessRightsKeyNo, byte readAndWriteAccessRightKeyNo, byte changeAccessRightKeyNo);
    int createStdDataFile(byte fileNo, DataFileEntity dataFileEntity);
    int createBackupDatafile(byte fileNo, DataFileEntity dataFileEntity);
    int createValueFile(byte fileNo, ValueFileEntity valueFileEntity);
    int createLinearRecordFile(byte fileNo, RecordFileEntity recordFileEntity);
    int createCyclicRecordFile(byte fileNo, RecordFileEntity recordFileEntity);
    int deleteFile(byte fileNo);
    byte[] readData(byte fileNo, byte commMode, int offset, int length);
    int writeData(byte fileNo, byte fileFunctionType, int offset, byte[] data);
    int getValue(byte fileNo, byte commMode);
    int credit(byte fileNo, byte commMode, int value);
    int debit(byte fileNo, byte commMode, int value);
    int limitedCredit(byte fileNo, byte commMode, int value);
    int writeRecord(byte fileNo, byte commMode, int offset, int lenTobeWritten, byte[] dataToBeWritten);
    byte[] readRecords(byte fileNo, byte commMode, int offset, int recordCount, int length);
    int clearRecordFile(byte fileNo);
    /**
     * Under DESFire rules, changes to backup, value and record files take effect on
     * commitTransaction and are dropped on abortTransaction.
     */
    int commitTransaction();
    int abortTransaction();
    /**
     * These overloads take the host's answers to the card's challenges from the listener, so no
     * key array passes through this interface.
     */
    int authenticate(byte keyNo, DesfireAuthenticationListener listener);
    int authenticateIso(byte keyNo, DesfireAuthenticationListener listener);
    int authenticateAes(byte keyNo, DesfireAuthenticationListener listener);
}
