/*
 * Gathers what EmvHandler2.emvProcess needs for one transaction: the flow, the trace number,
 * amounts, date and time, merchant and terminal IDs, the transaction type, the entry mode, and
 * country and currency codes. It also holds one options object per scheme. Fields are read through
 * getters only. Amounts, dates and codes are strings, the transaction type is a single byte and
 * the merchant name is raw bytes.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * Transaction data for EmvHandler2.
 */
public class EmvTransConfigurationEntity {
    /**
     * One of the two flows of EmvProcessFlowEnum, the standard one or READ_APPDATA.
     */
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
    /**
     * Chooses contact or contactless. The ordinal of EmvEntryModeEnum is the kernel channel, so
     * contact is 0 and contactless is 1.
     */
    private EmvEntryModeEnum emvEntryModeEnum;
    /**
     * Only the contact interface has its own force-online flag at this level; the UnionPay flag
     * lives in UnionPayTransDataEntity.
     */
    private boolean contactForceOnline;
    private String countryCode;
    private String currencyCode;
    /**
     * The four scheme objects are separate fields, and each getter returns its object as stored,
     * or null if none was set.
     */
    private UnionPayTransDataEntity unionPayTransDataEntity;
    private MasterCardTransDataEntity masterCardTransDataEntity;
    private VisaTransDataEntity visaTransDataEntity;
    private AmexTransDataEntity amexTransDataEntity;
    private boolean contactlessSupportSelectApp;

    public EmvProcessFlowEnum getEmvProcessFlowEnum() {
        return emvProcessFlowEnum;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public String getTransAmount() {
        return transAmount;
    }

    public String getCashbackAmount() {
        return cashbackAmount;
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

    public byte getEmvTransType() {
        return emvTransType;
    }

    public EmvEntryModeEnum getEmvEntryModeEnum() {
        return emvEntryModeEnum;
    }

    public boolean isContactForceOnline() {
        return contactForceOnline;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return unionPayTransDataEntity;
    }

    public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return masterCardTransDataEntity;
    }

    public VisaTransDataEntity getVisaTransDataEntity() {
        return visaTransDataEntity;
    }

    public AmexTransDataEntity getAmexTransDataEntity() {
        return amexTransDataEntity;
    }

    public boolean isContactlessSupportSelectApp() {
        return contactlessSupportSelectApp;
    }
}
