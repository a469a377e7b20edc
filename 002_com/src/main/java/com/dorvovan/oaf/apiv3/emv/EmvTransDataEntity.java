package com.dorvovan.oaf.apiv3.emv;

/**
 * Transaction data for EmvHandler.
 */
public class EmvTransDataEntity {
    private EmvAlgorithmTypeEnum algType;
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
    private EmvChannelTypeEnum channelType;
    private boolean forceOnline;
    private boolean defaultEC;
    private boolean supportCDCVM;
    private boolean supportQpassFreePwd;
    public boolean isQpbocForGlobal;
    private QpassEnum[] qpassSupport;
    public boolean isSupportMasterContactQPS;
    public boolean isSupportVisaContactQPS;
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

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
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

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public byte[] getMerName() {
        return merName;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getTermId() {
        return termId;
    }

    public void setTermId(String termId) {
        this.termId = termId;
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

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isDefaultEC() {
        return defaultEC;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        this.supportCDCVM = supportCDCVM;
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
