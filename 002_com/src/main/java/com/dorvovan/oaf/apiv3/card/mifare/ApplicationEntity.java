/*
 * Plain mutable holder for one application's identifiers (three byte arrays) and key settings (a
 * master key setting byte, a key count, a key type and two support flags); each setter stores the
 * given array reference as is, and each getter returns it without copying.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class ApplicationEntity {

    private byte[] aid;
    private byte[] isoFid;
    private byte[] dfName;

    private byte masterKeySetting;
    private byte numberOfKey;	//key number
    private KeyTypeEnum keyType;
    /**
     * Accessed through isSupFid() and setSupFid(), so the getter has the same name as the field.
     */
    private boolean isSupFid;
    /**
     * Accessed through isSupIsoFid() and setSupIsoFid(); like isSupFid, it defaults to false until
     * set.
     */
    private boolean isSupIsoFid;

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getIsoFid() {
        return isoFid;
    }

    public void setIsoFid(byte[] isoFid) {
        this.isoFid = isoFid;
    }

    public byte[] getDfName() {
        return dfName;
    }

    public void setDfName(byte[] dfName) {
        this.dfName = dfName;
    }

    public byte getMasterKeySetting() {
        return masterKeySetting;
    }

    public void setMasterKeySetting(byte masterKeySetting) {
        this.masterKeySetting = masterKeySetting;
    }

    public byte getNumberOfKey() {
        return numberOfKey;
    }

    public void setNumberOfKey(byte numberOfKey) {
        this.numberOfKey = numberOfKey;
    }

    public KeyTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyTypeEnum keyType) {
        this.keyType = keyType;
    }

    public boolean isSupFid() {
        return isSupFid;
    }

    public void setSupFid(boolean supFid) {
        isSupFid = supFid;
    }

    public boolean isSupIsoFid() {
        return isSupIsoFid;
    }

    public void setSupIsoFid(boolean supIsoFid) {
        isSupIsoFid = supIsoFid;
    }
}
