package com.dorvovan.libpboc.callback;

/**
 * One application the kernel offers for selection (tags 9F06, 50, 9F12, 87, 5F2D, 9F11).
 */
public class CandidateAppInfo {
    private byte[] aid;
    private byte[] appLabel;
    private byte[] preferName;
    private byte priority;
    private byte[] langPrefer;
    private byte icti;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(byte[] appLabel) {
        this.appLabel = appLabel;
    }

    public byte[] getPreferName() {
        return preferName;
    }

    public void setPreferName(byte[] preferName) {
        this.preferName = preferName;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public byte[] getLangPrefer() {
        return langPrefer;
    }

    public void setLangPrefer(byte[] langPrefer) {
        this.langPrefer = langPrefer;
    }

    public byte getIcti() {
        return icti;
    }

    public void setIcti(byte icti) {
        this.icti = icti;
    }
}
