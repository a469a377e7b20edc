/*
 * Names a Mifare Classic block for M1CardHandler and carries its data or its value. operType holds
 * INCREMENT or DECREMENT for value operations; blkNo, desBlkNo and operType are public fields,
 * while data and value go through accessors.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

/**
 * A Mifare Classic block and its data or value.
 */
public class BlockEntity {
    public int blkNo;
    public int desBlkNo;
    public M1CardOperTypeEnum operType;
    private byte[] blkData;
    private int blkValue;

    public byte[] getBlkData() {
        return blkData;
    }

    public void setBlkData(byte[] blkData) {
        this.blkData = blkData;
    }

    public int getBlkValue() {
        return blkValue;
    }

    public void setBlkValue(int blkValue) {
        this.blkValue = blkValue;
    }
}
