/*
 * Holds DESFire file settings as returned by DesfireHandler.getFileSettings. Which fields apply
 * follows fileType: the size for data files, limits and limited credit for value files, and record
 * size and counts for record files.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * DESFire file settings.
 */
public class FileSettingsEntity {
    public byte fileType;
    public byte commSettings;
    public byte readAccessRightKeyNum;
    public byte writeAccessRightKeyNum;
    public byte readAndWriteAccessRightKeyNum;
    public byte changeAccessRightKeyNum;
    public int fileSize;
    public int lowerLimit;
    public int upperLimit;
    public int limitedCreditValue;
    public boolean limitedCreditEnabled;
    public int recordSize;
    public int maxNumberOfRecords;
    public int currentNumberOfRecords;
}
