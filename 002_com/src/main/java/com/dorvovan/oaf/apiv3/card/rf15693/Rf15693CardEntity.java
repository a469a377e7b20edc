/*
 * Collects ISO 15693 system information returned by Rf15693CardHandler.getCardInfo: info flag,
 * UID, DSFID, AFI, block count, block size and IC reference. In the ISO 15693 Get System
 * Information answer, the info flag marks which optional fields the card reported, so the fields
 * it leaves unmarked keep their defaults here.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

/**
 * ISO 15693 card system information.
 */
public class Rf15693CardEntity {
    private byte infoFlag;
    private byte[] cardUid;
    private byte dsfid;
    private byte afi;
    private int totalBlockNum;
    private int singleBlockSize;
    private byte icReference;

    public void setInfoFlag(byte infoFlag) {
        this.infoFlag = infoFlag;
    }

    public void setCardUid(byte[] cardUid) {
        this.cardUid = cardUid;
    }

    public void setDsfid(byte dsfid) {
        this.dsfid = dsfid;
    }

    public void setAfi(byte afi) {
        this.afi = afi;
    }

    public void setTotalBlockNum(int totalBlockNum) {
        this.totalBlockNum = totalBlockNum;
    }

    public void setSingleBlockSize(int singleBlockSize) {
        this.singleBlockSize = singleBlockSize;
    }

    public void setIcReference(byte icReference) {
        this.icReference = icReference;
    }
}
