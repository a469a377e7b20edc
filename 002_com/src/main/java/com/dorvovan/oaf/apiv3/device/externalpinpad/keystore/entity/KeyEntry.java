package com.dorvovan.oaf.apiv3.device.externalpinpad.keystore.entity;

/**
 * A master key the app knows by its index, with the key store slot it lives in (realIndex), its
 * type (1 when it was stored as a clear key) and the slots of its work keys.
 */
public class KeyEntry {
    private final int index;
    private final int realIndex;
    private final int keyType;
    /**
     * Work key slots stay 0 until a setter runs, so 0 cannot tell an unset slot from slot 0.
     */
    private int macKeyIndex;
    private int pinKeyIndex;
    private int tdKeyIndex;
    private int encKeyIndex;

    /**
     * index is the number callers use and realIndex the store slot. Both are fixed here, while the
     * work key slots change through setters.
     */
    public KeyEntry(int index, int realIndex, int keyType) {
        this.index = index;
        this.realIndex = realIndex;
        this.keyType = keyType;
    }

    public int getIndex() {
        return index;
    }

    public int getRealIndex() {
        return realIndex;
    }

    public int getKeyType() {
        return keyType;
    }

    public int getMacKeyIndex() {
        return macKeyIndex;
    }

    public void setMacKeyIndex(int macKeyIndex) {
        this.macKeyIndex = macKeyIndex;
    }

    public int getPinKeyIndex() {
        return pinKeyIndex;
    }

    public void setPinKeyIndex(int pinKeyIndex) {
        this.pinKeyIndex = pinKeyIndex;
    }

    public int getTdKeyIndex() {
        return tdKeyIndex;
    }

    public void setTdKeyIndex(int tdKeyIndex) {
        this.tdKeyIndex = tdKeyIndex;
    }

    public int getEncKeyIndex() {
        return encKeyIndex;
    }

    public void setEncKeyIndex(int encKeyIndex) {
        this.encKeyIndex = encKeyIndex;
    }
}
