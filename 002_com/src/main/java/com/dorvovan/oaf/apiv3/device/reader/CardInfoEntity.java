package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡片信息载体，承载 {@link CardReader#searchCard} 操作后探测到的卡信息。
 *
 * <p>根据探测到的卡类型，有选择地填充下列字段：</p>
 * <ul>
 *   <li><b>非接卡</b> —— {@link #cardExistslot} 为 RF，{@link #rfCardType} 为非接卡类型。</li>
 *   <li><b>磁条卡</b> —— {@link #tk1}/{@link #tk2}/{@link #tk3} 为读取到的轨道数据，
 *       {@link #tk1ErrInfo}/{@link #tk2ErrInfo}/{@link #tk3ErrInfo} 给出每轨道的校验状态。</li>
 *   <li><b>IC 卡</b> —— {@link #cardExistslot} 为 ICC1，{@link #isICC} 为 {@code true}。</li>
 * </ul>
 */
public class CardInfoEntity {

    /**
     * The monitors in this package write these protected fields directly, bypassing the setters.
     */
    protected String cardNo;
    protected CardSlotTypeEnum cardExistslot;
    protected RfCardTypeEnum rfCardType;

    /** 是否为 IC 卡。 */
    protected boolean isICC;

    /** 卡片唯一 ID（非接）。 */
    protected String csn;

    /** 磁条轨道数据（ASCII）。 */
    protected String tk1;
    /**
     * Each track is set only when its buffer held at least one byte before the first zero byte, so
     * an empty track stays null.
     */
    protected String tk2;
    protected String tk3;

    /**
     * Only set from track 2 when raw mode is off; otherwise it stays null.
     */
    protected String expiredDate;
    protected String serviceCode;

    /** 每轨道校验状态；{@code null} 表示正常。 */
    protected TrackErrorEnum tk1ErrInfo;
    /**
     * In raw mode no error is ever recorded, so all three stay null even when the read failed.
     */
    protected TrackErrorEnum tk2ErrInfo;
    protected TrackErrorEnum tk3ErrInfo;

    /** 获取卡号（磁条卡来自 TK2）。 */
    public String getCardNo() {
        // Null unless track 2 is longer than 13 characters and has a '=' or 'D' after its first
        // character.
        return cardNo;
    }

    /** 获取卡片所在槽位。 */
    public CardSlotTypeEnum getCardExistslot() {
        return cardExistslot;
    }

    /** 获取 RF 卡类型（仅非接卡有效）。 */
    public RfCardTypeEnum getRfCardType() {
        return rfCardType;
    }

    /** @return 是否为 IC 卡。 */
    public boolean isICC() {
        return isICC;
    }

    /** 获取卡片唯一 ID。 */
    public String getCsn() {
        return csn;
    }

    /** @return 轨 1 ASCII 数据。 */
    public String getTk1() {
        return tk1;
    }
    /** @return 轨 2 ASCII 数据。 */
    public String getTk2() {
        return tk2;
    }
    /** @return 轨 3 ASCII 数据。 */
    public String getTk3() {
        return tk3;
    }

    /** @return 磁条有效期。 */
    public String getExpiredDate() {
        return expiredDate;
    }
    /** @return 磁条服务码。 */
    public String getServiceCode() {
        return serviceCode;
    }

    /** @return 轨 1 校验状态，正常为 {@code null}。 */
    public TrackErrorEnum getTk1ErrInfo() {
        return tk1ErrInfo;
    }
    /** @return 轨 2 校验状态，正常为 {@code null}。 */
    public TrackErrorEnum getTk2ErrInfo() {
        return tk2ErrInfo;
    }
    /** @return 轨 3 校验状态，正常为 {@code null}。 */
    public TrackErrorEnum getTk3ErrInfo() {
        return tk3ErrInfo;
    }

    // ---- setters ----

    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public void setCardExistslot(CardSlotTypeEnum cardExistslot) { this.cardExistslot = cardExistslot; }
    public void setRfCardType(RfCardTypeEnum rfCardType) { this.rfCardType = rfCardType; }
    public void setICC(boolean ICC) { isICC = ICC; }
    public void setCsn(String csn) { this.csn = csn; }
    public void setTk1(String tk1) { this.tk1 = tk1; }
    public void setTk2(String tk2) { this.tk2 = tk2; }
    public void setTk3(String tk3) { this.tk3 = tk3; }
    public void setExpiredDate(String expiredDate) { this.expiredDate = expiredDate; }
    public void setServiceCode(String serviceCode) { this.serviceCode = serviceCode; }
    public void setTk1ErrInfo(TrackErrorEnum tk1ErrInfo) { this.tk1ErrInfo = tk1ErrInfo; }
    public void setTk2ErrInfo(TrackErrorEnum tk2ErrInfo) { this.tk2ErrInfo = tk2ErrInfo; }
    public void setTk3ErrInfo(TrackErrorEnum tk3ErrInfo) { this.tk3ErrInfo = tk3ErrInfo; }

    /**
     * 判断轨 1 校验是否通过。
     * @return 轨 1 无错误信息时返回 {@code true}
     */
    public boolean isTk1Valid() {
        // Also true when the monitor ran in raw mode, because it then leaves the error fields
        // unset.
        return tk1ErrInfo == null;
    }
    /**
     * 判断轨 2 校验是否通过。
     * @return 轨 2 无错误信息时返回 {@code true}
     */
    public boolean isTk2Valid() {
        return tk2ErrInfo == null;
    }
    /**
     * 判断轨 3 校验是否通过。
     * @return 轨 3 无错误信息时返回 {@code true}
     */
    public boolean isTk3Valid() {
        return tk3ErrInfo == null;
    }
}
