package com.dorvovan.libpboc;

/**
 * ExpressPay dynamic reader limit of one application program ID, read field by field by the
 * native kernel: flags are 0 or 1, limits are 6-byte BCD amounts with their lengths.
 */
public class DynamicReaderLimitForExpressPay {
    public byte enable;
    public byte supportRCTLCheck;
    public byte supportCVMLimitCheck;
    public byte supportFloorLimitCheck;
    public byte[] appProgID = new byte[16];
    public byte transLimitlen;
    public byte[] transLimit = new byte[6];
    public byte CVMLimitlen;
    public byte[] CVMLimit = new byte[6];
    public byte FloorLimitlen;
    public byte[] FloorLimit = new byte[6];
}
