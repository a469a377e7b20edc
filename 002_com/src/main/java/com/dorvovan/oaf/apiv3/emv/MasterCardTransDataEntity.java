package com.dorvovan.oaf.apiv3.emv;

/**
 * Mastercard options of a transaction.
 */
public class MasterCardTransDataEntity {
    private boolean supportContactQPS;
    private String contactNoCvmLimit;

    public boolean isSupportContactQPS() {
        return supportContactQPS;
    }

    public void setSupportContactQPS(boolean supportContactQPS) {
        this.supportContactQPS = supportContactQPS;
    }

    public String getContactNoCvmLimit() {
        return contactNoCvmLimit;
    }

    public void setContactNoCvmLimit(String contactNoCvmLimit) {
        this.contactNoCvmLimit = contactNoCvmLimit;
    }
}
