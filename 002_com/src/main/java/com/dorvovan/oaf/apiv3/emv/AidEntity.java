/*
 * Holds one AID parameter record as plain fields, each with a getter and a setter. No method
 * checks, converts or limits a value: setters store exactly what they get, including null strings
 * and negative numbers. Most codes and data objects are Strings, counts and percentages are ints,
 * the limits are split between int and long, and the entry mode is an enum that stays null until
 * set.
 */
package com.dorvovan.oaf.apiv3.emv;

/**
 * One AID parameter record of the terminal (tags 9F06, DF01, 9F09, DF11-DF13, 9F1B, DF15-DF18, 9F7B, DF19-DF23).
 */
public class AidEntity {
    /**
     * The AID is stored as given, with no length or format check.
     */
    private String aid;
    private int asi;
    private String appVerNum;
    /**
     * The three TACs are separate strings, and each can be null on its own.
     */
    private String tacDefault;
    private String tacOnline;
    private String tacDenial;
    /**
     * The floor limit is an int, capped at 2,147,483,647. transLimit and the three contactless
     * limits are longs and can hold larger amounts.
     */
    private int floorLimit;
    private int threshold;
    /**
     * Neither percentage is range-checked, so nothing enforces the target percentage staying at or
     * below the maximum.
     */
    private int maxTargetPercent;
    private int targetPercent;
    /**
     * The field name is all capitals, so the accessors are getDDOL and setDDOL.
     */
    private String DDOL;
    private int onlinePinCap;
    /**
     * The four long limits start at 0 on a new instance until they are set.
     */
    private long transLimit;
    private long contactlessCvmLimit;
    private long contactlessTransLimit;
    private long contactlessFloorLimit;
    private String transType;
    /**
     * This is null on a new instance, so callers must set it before reading it without a null
     * check.
     */
    private AidEntryModeEnum aidEntryModeEnum;

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public int getAsi() {
        return asi;
    }

    public void setAsi(int asi) {
        this.asi = asi;
    }

    public String getAppVerNum() {
        return appVerNum;
    }

    public void setAppVerNum(String appVerNum) {
        this.appVerNum = appVerNum;
    }

    public String getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(String tacDefault) {
        this.tacDefault = tacDefault;
    }

    public String getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(String tacOnline) {
        this.tacOnline = tacOnline;
    }

    public String getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(String tacDenial) {
        this.tacDenial = tacDenial;
    }

    public int getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(int floorLimit) {
        this.floorLimit = floorLimit;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getMaxTargetPercent() {
        return maxTargetPercent;
    }

    public void setMaxTargetPercent(int maxTargetPercent) {
        this.maxTargetPercent = maxTargetPercent;
    }

    public int getTargetPercent() {
        return targetPercent;
    }

    public void setTargetPercent(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public String getDDOL() {
        return DDOL;
    }

    public void setDDOL(String DDOL) {
        this.DDOL = DDOL;
    }

    public int getOnlinePinCap() {
        return onlinePinCap;
    }

    public void setOnlinePinCap(int onlinePinCap) {
        this.onlinePinCap = onlinePinCap;
    }

    public long getTransLimit() {
        return transLimit;
    }

    public void setTransLimit(long transLimit) {
        this.transLimit = transLimit;
    }

    public long getContactlessCvmLimit() {
        return contactlessCvmLimit;
    }

    public void setContactlessCvmLimit(long contactlessCvmLimit) {
        this.contactlessCvmLimit = contactlessCvmLimit;
    }

    public long getContactlessTransLimit() {
        return contactlessTransLimit;
    }

    public void setContactlessTransLimit(long contactlessTransLimit) {
        this.contactlessTransLimit = contactlessTransLimit;
    }

    public long getContactlessFloorLimit() {
        return contactlessFloorLimit;
    }

    public void setContactlessFloorLimit(long contactlessFloorLimit) {
        this.contactlessFloorLimit = contactlessFloorLimit;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public AidEntryModeEnum getAidEntryModeEnum() {
        return aidEntryModeEnum;
    }

    public void setAidEntryModeEnum(AidEntryModeEnum aidEntryModeEnum) {
        this.aidEntryModeEnum = aidEntryModeEnum;
    }
}
