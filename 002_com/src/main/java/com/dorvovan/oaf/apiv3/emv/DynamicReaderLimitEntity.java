/*
 * One set of reader limits for the application program ID in appProgID, read through getters only.
 * EmvHandler takes lists of these in setDynamicReaderLimitList and
 * setDynamicReaderLimitListForExpressPay. EmvHandler2 takes lists in its PayWave and ExpressPay
 * setters, and one ExpressPay overload takes a single entity beside a list.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Dynamic reader limits of one application program ID (PayWave, ExpressPay).
 */
public class DynamicReaderLimitEntity {
    private byte[] appProgID;
    private boolean statusCheck;
    private boolean authOfZeroCheck;
    /**
     * An int option kept next to the authOfZeroCheck flag rather than folded into it.
     */
    private int authOfZeroCheckOption;
    /**
     * Each of the three limit arrays below sits beside a boolean of the same name plus Check. The
     * limits are kept as raw bytes rather than numbers, so their encoding is left to the kernel
     * side.
     */
    private boolean readerContactlessTransLimitCheck;
    private boolean readerCVMReqLimitCheck;
    private boolean readerContactlessFloorLimitCheck;
    private byte[] readerContactlessTransLimit;
    private byte[] readerCVMReqLimit;
    private byte[] readerContactlessFloorLimit;
    private boolean drlSupport;

    public byte[] getAppProgID() {
        return appProgID;
    }

    public boolean isStatusCheck() {
        return statusCheck;
    }

    public boolean isAuthOfZeroCheck() {
        return authOfZeroCheck;
    }

    public int getAuthOfZeroCheckOption() {
        return authOfZeroCheckOption;
    }

    public boolean isReaderContactlessTransLimitCheck() {
        return readerContactlessTransLimitCheck;
    }

    public boolean isReaderCVMReqLimitCheck() {
        return readerCVMReqLimitCheck;
    }

    public boolean isReaderContactlessFloorLimitCheck() {
        return readerContactlessFloorLimitCheck;
    }

    public byte[] getReaderContactlessTransLimit() {
        return readerContactlessTransLimit;
    }

    public byte[] getReaderCVMReqLimit() {
        return readerCVMReqLimit;
    }

    public byte[] getReaderContactlessFloorLimit() {
        return readerContactlessFloorLimit;
    }

    public boolean isDrlSupport() {
        return drlSupport;
    }
}
