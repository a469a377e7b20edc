/*
 * Carries one command APDU toward the card (class, instruction, P1, P2, Lc with its data, Le) and
 * the card's answer back (two status bytes and response data with its length). Command fields are
 * only read through getters, and answer fields are only written through setters.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

/**
 * A command APDU to send and the answer of the card.
 */
public class APDUEntity {
    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private int lc;
    private byte[] dataIn;
    private int le;
    private byte swa;
    private byte swb;
    private byte[] dataOut;
    /**
     * dataOutLen is stored apart from dataOut.length, and nothing in this class keeps the two
     * equal.
     */
    private int dataOutLen;

    public byte getCla() {
        return cla;
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    public int getLc() {
        return lc;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    public int getLe() {
        return le;
    }

    public void setSwa(byte swa) {
        this.swa = swa;
    }

    public void setSwb(byte swb) {
        this.swb = swb;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public void setDataOutLen(int dataOutLen) {
        this.dataOutLen = dataOutLen;
    }
}
