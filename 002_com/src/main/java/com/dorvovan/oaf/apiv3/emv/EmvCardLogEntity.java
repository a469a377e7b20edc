package com.dorvovan.oaf.apiv3.emv;

/**
 * One transaction log record of the card.
 */
public class EmvCardLogEntity {
    /**
     * Public fields with no accessors; amounts and dates stay as strings.
     */
    public String transDate;
    public String transTime;
    public String amt;
    public String otherAmt;
    public String cntCode;
    public String curCode;
    public byte[] merName;
    public String serveType;
    public String atc;
}
