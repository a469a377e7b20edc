/*
 * A mutable holder for one certification authority public key, filled and read field by field
 * through its getters and setters. EmvHandler and EmvHandler2 return lists of it from getCapkList,
 * and EmvHandler also from newGetCapkList. The key material and the date are held as strings and
 * the indexes as ints. The class does no checking or conversion of its own, so any format rule
 * rests with the code that fills or reads it.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * One certification authority public key (tags 9F06, 9F22, DF05-DF07, DF02-DF04).
 */
public class CapkEntity {
    private String rid;
    /**
     * Together with rid this index names one key: delOneCapk and newDelOneCapk take exactly this
     * pair, a RID plus an int index.
     */
    private int capkIdx;
    private String expireDate;
    private int hashInd;
    private int arithInd;
    private String modulus;
    private String exponent;
    private String checkSum;

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
    }

    public int getCapkIdx() {
        return capkIdx;
    }

    public void setCapkIdx(int capkIdx) {
        this.capkIdx = capkIdx;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public int getHashInd() {
        return hashInd;
    }

    public void setHashInd(int hashInd) {
        this.hashInd = hashInd;
    }

    public int getArithInd() {
        return arithInd;
    }

    public void setArithInd(int arithInd) {
        this.arithInd = arithInd;
    }

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
