package com.dorvovan.oaf.apiv3.emv;

/**
 * UnionPay options of a transaction.
 */
public class UnionPayTransDataEntity {
    private boolean forceOnline;
    private boolean supportCDCVM;
    private boolean qpbocForGlobal;
    private boolean supportContactlessQps;
    private String contactlessQpsLimit;

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public boolean isSupportCDCVM() {
        return supportCDCVM;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        this.supportCDCVM = supportCDCVM;
    }

    public boolean isQpbocForGlobal() {
        return qpbocForGlobal;
    }

    public void setQpbocForGlobal(boolean qpbocForGlobal) {
        this.qpbocForGlobal = qpbocForGlobal;
    }

    public boolean isSupportContactlessQps() {
        return supportContactlessQps;
    }

    public void setSupportContactlessQps(boolean supportContactlessQps) {
        this.supportContactlessQps = supportContactlessQps;
    }

    public String getContactlessQpsLimit() {
        return contactlessQpsLimit;
    }

    public void setContactlessQpsLimit(String contactlessQpsLimit) {
        this.contactlessQpsLimit = contactlessQpsLimit;
    }
}
