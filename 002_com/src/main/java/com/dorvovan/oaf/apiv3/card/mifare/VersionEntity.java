/*
 * Holds the DESFire version answer returned by DesfireHandler.getVersion. Hardware and software
 * each give vendor, type, subtype, version, storage size and protocol, followed by UID, batch
 * number, and production week and year.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * DESFire card version.
 */
public class VersionEntity {
    public byte hwVendorId;
    public byte hwType;
    public byte hwSubType;
    public byte hwMajorVer;
    public byte hwMinorVer;
    public byte hwSize;
    public byte hwProtocol;
    public byte swVendorId;
    public byte swType;
    public byte swSubType;
    public byte swMajorVer;
    public byte swMinorVer;
    public byte swSize;
    public byte swProtocol;
    public byte[] uid;
    public byte[] batchNo;
    public byte weekOfProduction;
    public byte yearOfProduction;
}
