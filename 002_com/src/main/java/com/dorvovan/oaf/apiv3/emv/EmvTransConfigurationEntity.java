package com.dorvovan.oaf.apiv3.emv;

/**
 * Transaction data for EmvHandler2.
 */
public class EmvTransConfigurationEntity {
    private EmvProcessFlowEnum emvProcessFlowEnum;
    private String traceNo;
    private String transAmount;
    private String cashbackAmount;
    private String transDate;
    private String transTime;
    private byte[] merName;
    private String merId;
    private String termId;
    private byte emvTransType;
    private EmvEntryModeEnum emvEntryModeEnum;
    private boolean contactForceOnline;
    private String countryCode;
    private String currencyCode;
    private UnionPayTransDataEntity unionPayTransDataEntity;
    private MasterCardTransDataEntity masterCardTransDataEntity;
    private VisaTransDataEntity visaTransDataEntity;
    private AmexTransDataEntity amexTransDataEntity;
    private boolean contactlessSupportSelectApp;

    public EmvProcessFlowEnum getEmvProcessFlowEnum() {
        return emvProcessFlowEnum;
    }

    public void setEmvProcessFlowEnum(EmvProcessFlowEnum emvProcessFlowEnum) {
        this.emvProcessFlowEnum = emvProcessFlowEnum;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public void setTransAmount(String transAmount) {
        this.transAmount = transAmount;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
    }

    public void setCashbackAmount(String cashbackAmount) {
        this.cashbackAmount = cashbackAmount;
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

    public byte getEmvTransType() {
        return emvTransType;
    }

    public void setEmvTransType(byte emvTransType) {
        this.emvTransType = emvTransType;
    }

    public EmvEntryModeEnum getEmvEntryModeEnum() {
        return emvEntryModeEnum;
    }

    public void setEmvEntryModeEnum(EmvEntryModeEnum emvEntryModeEnum) {
        this.emvEntryModeEnum = emvEntryModeEnum;
    }

    public boolean isContactForceOnline() {
        return contactForceOnline;
    }

    public void setContactForceOnline(boolean contactForceOnline) {
        this.contactForceOnline = contactForceOnline;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return unionPayTransDataEntity;
    }

    public void setUnionPayTransDataEntity(UnionPayTransDataEntity unionPayTransDataEntity) {
        this.unionPayTransDataEntity = unionPayTransDataEntity;
    }

    public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return masterCardTransDataEntity;
    }

    public void setMasterCardTransDataEntity(MasterCardTransDataEntity masterCardTransDataEntity) {
        this.masterCardTransDataEntity = masterCardTransDataEntity;
    }

    public VisaTransDataEntity getVisaTransDataEntity() {
        return visaTransDataEntity;
    }

    public void setVisaTransDataEntity(VisaTransDataEntity visaTransDataEntity) {
        this.visaTransDataEntity = visaTransDataEntity;
    }

    public AmexTransDataEntity getAmexTransDataEntity() {
        return amexTransDataEntity;
    }

    public void setAmexTransDataEntity(AmexTransDataEntity amexTransDataEntity) {
        this.amexTransDataEntity = amexTransDataEntity;
    }

    public boolean isContactlessSupportSelectApp() {
        return contactlessSupportSelectApp;
    }

    public void setContactlessSupportSelectApp(boolean contactlessSupportSelectApp) {
        this.contactlessSupportSelectApp = contactlessSupportSelectApp;
    }
}
