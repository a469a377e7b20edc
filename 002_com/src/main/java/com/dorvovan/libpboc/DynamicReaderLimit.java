package com.dorvovan.libpboc;

/**
 * PayWave dynamic reader limit of one application program ID, read field by field by the native
 * kernel: limits are 6-byte BCD amounts, paywaveRCP[0] holds the check bits.
 */
public class DynamicReaderLimit {
    public byte appProgIDlen;
    public byte[] appProgID = new byte[16];
    public byte[] paywaveRCP = new byte[2];
    public byte[] paywaveTransLimit = new byte[6];
    public byte[] paywaveCVMLimit = new byte[6];
    public byte[] paywaveFloorLimit = new byte[6];
}
