/*
 * Transaction data for EmvHandler.emvProcess. The scheme options that EmvTransConfigurationEntity
 * groups into per-scheme objects sit here as flat fields: UnionPay CDCVM, qPBOC global and
 * contactless QPS and limit, plus Mastercard and Visa contact QPS flags and limits. Most fields
 * are read through getters, and three flags are public fields.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Transaction data for EmvHandler.
 */
public class EmvTransDataEntity {
    private EmvAlgorithmTypeEnum algType;
    /**
     * One of the FULL, SIMPLE or QPASS flows.
     */
    private EmvTransFlowEnum procType;
    private String traceNo;
    private String transAmt;
    private String cashbackAmt;
    private String transDate;
    private String transTime;
    private byte[] merName;
    private String merId;
    private String termId;
    private byte b9C;
    private boolean supportEC;
    /**
     * The ordinal is the kernel channel, so FROM_ICC gives 0 and FROM_PICC gives 1.
     */
    private EmvChannelTypeEnum channelType;
    private boolean forceOnline;
    private boolean defaultEC;
    private boolean supportCDCVM;
    private boolean supportQpassFreePwd;
    /**
     * isQpbocForGlobal, isSupportMasterContactQPS and isSupportVisaContactQPS have no getters, so
     * callers set and read these public fields directly.
     */
    public boolean isQpbocForGlobal;
    /**
     * Per QpassEnum each scheme maps to bit 1 << ordinal. For example, PAYWAVE (ordinal 1) gives 2
     * and PAYPASS (ordinal 2) gives 4, so together they make 6.
     */
    private QpassEnum[] qpassSupport;
    public boolean isSupportMasterContactQPS;
    public boolean isSupportVisaContactQPS;
    /**
     * The no-CVM limits are strings, like the amounts, not numbers.
     */
    private String masterContactNoCvmLimit;
    private String visaContactNoCvmLimit;
    private boolean supportUnionPayConactlessQps;
    private String unionPayConactlessQpsLimit;

    public EmvAlgorithmTypeEnum getAlgType() {
        return algType;
    }

    public EmvTransFlowEnum getProcType() {
        return procType;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getTransAmt() {
        return transAmt;
    }

    public String getCashbackAmt() {
        return cashbackAmt;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public byte[] getMerName() {
        return merName;
    }

    public String getMerId() {
        return merId;
    }

    public String getTermId() {
        return termId;
    }

    public byte getB9C() {
        return b9C;
    }

    public boolean isSupportEC() {
        return supportEC;
    }

    public EmvChannelTypeEnum getChannelType() {
        return channelType;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public boolean isDefaultEC() {
        return defaultEC;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public boolean isSupportQpassFreePwd() {
        return supportQpassFreePwd;
    }

    public QpassEnum[] getQpassSupport() {
        return qpassSupport;
    }

    public String getMasterContactNoCvmLimit() {
        return masterContactNoCvmLimit;
    }

    public String getVisaContactNoCvmLimit() {
        return visaContactNoCvmLimit;
    }

    public boolean isSupportUnionPayConactlessQps() {
        return supportUnionPayConactlessQps;
    }

    public String getUnionPayConactlessQpsLimit() {
        return unionPayConactlessQpsLimit;
    }
}
