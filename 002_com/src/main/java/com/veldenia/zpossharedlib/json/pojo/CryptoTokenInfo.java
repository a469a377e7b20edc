package com.veldenia.zpossharedlib.json.pojo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Информация о криптотокене, сессия с которым установлена
 */
public class CryptoTokenInfo extends Printable {

    /**
     * Gson maps these fields by the names in SerializedName, so renaming a Java field is safe but
     * changing the string breaks the wire format.
     */
    @SerializedName("serialNumber")
    @Expose
    private String serialNumber;        // серийный номер протокола ККМ
    /**
     * Expose matters only when Gson is built with excludeFieldsWithoutExposeAnnotation; then every
     * field meant to travel must keep it.
     */
    @SerializedName("deviceName")
    @Expose
    private String deviceName;          // модель ККМ
    @SerializedName("organisationName")
    @Expose
    private String organisationName;    // наименование организации/ПБЮЛ
    @SerializedName("UNP")
    @Expose
    private String uNP;                 // УНП организации/ПБЮЛ
    @SerializedName("certDateBegin")
    @Expose
    private String certDateBegin;       // дата и время начала действия сертификата криптотокена
    @SerializedName("certDateEnd")
    @Expose
    private String certDateEnd;         // дата и время окончания действия сертификата криптотокена
    @SerializedName("otherData")
    @Expose
    private String otherData;           // дополнительные данные (ЕНП субъекта)
    /**
     * This is the only nested object here; the rest are strings, so missing JSON keys leave them
     * null rather than empty.
     */
    @SerializedName("fiscalerInfo")
    @Expose
    private FiscalerInfo fiscalerInfo;  // информация о ликвидация ККМ
    @SerializedName("registerSN")
    @Expose
    private String registerSN;          // заводской номер ККМ
    @SerializedName("registerModel")
    @Expose
    private String registerModel;       // модель ККМ
    @SerializedName("toName")
    @Expose
    private String toName;              // наименование ТО
    @SerializedName("toTaxNumber")
    @Expose
    private String toTaxNumber;         // УНП ТО
    @SerializedName("address")
    @Expose
    private String address;             // адрес, по которому устанавлена ККМ
    @SerializedName("qrCodeURL")
    @Expose
    private String qrCodeURL;           // ссылка для формирования QR-кода
    @SerializedName("fwVersion")
    @Expose
    private String fwVersion;           // версия фискальной прошивки токена
    @SerializedName("state")
    @Expose
    private String state;               // режим работы ИФУ
    /**
     * The count is kept as a string exactly as received; callers must parse it themselves and
     * handle null or non-numeric text.
     */
    @SerializedName("countUnsentDocuments")
    @Expose
    private String countUnsentDocuments;// количество отсылаемых документов
    /**
     * The cash amount is also a string, so no rounding or numeric validation happens in this
     * class.
     */
    @SerializedName("cashInToken")
    @Expose
    private String cashInToken;         // Сумма наличных денег в кассе
    @SerializedName("operatorCode")
    @Expose
    private String operatorCode;        // Номер последнего открытого кассира

    /**
     * @return серийный номер протокола ККМ
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber серийный номер протокола ККМ
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * @return модель ККМ
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * @param deviceName модель ККМ
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * @return наименование организации/ПБЮЛ
     */
    public String getOrganisationName() {
        return organisationName;
    }

    /**
     * @param organisationName наименование организации/ПБЮЛ
     */
    public void setOrganisationName(String organisationName) {
        this.organisationName = organisationName;
    }

    /**
     * @return УНП организации/ПБЮЛ
     */
    public String getUNP() {
        return uNP;
    }

    /**
     * @param uNP УНП организации/ПБЮЛ
     */
    public void setUNP(String uNP) {
        this.uNP = uNP;
    }

    /**
     * @return дата и время начала действия сертификата криптотокена
     */
    public String getCertDateBegin() {
        return certDateBegin;
    }

    /**
     * @param certDateBegin дата и время начала действия сертификата криптотокена
     */
    public void setCertDateBegin(String certDateBegin) {
        this.certDateBegin = certDateBegin;
    }

    /**
     * @return дата и время окончания действия сертификата криптотокена
     */
    public String getCertDateEnd() {
        return certDateEnd;
    }

    /**
     * @param certDateEnd дата и время окончания действия сертификата криптотокена
     */
    public void setCertDateEnd(String certDateEnd) {
        this.certDateEnd = certDateEnd;
    }

    /**
     * @return дополнительные данные (ЕНП субъекта)
     */
    public String getOtherData() {
        return otherData;
    }

    /**
     * @param otherData дополнительные данные (ЕНП субъекта)
     */
    public void setOtherData(String otherData) {
        this.otherData = otherData;
    }

    /**
     * @return информация о ликвидация ККМ
     */
    public FiscalerInfo getFiscalerInfo() {
        return fiscalerInfo;
    }

    /**
     * @param fiscalerInfo информация о ликвидация ККМ
     */
    public void setFiscalerInfo(FiscalerInfo fiscalerInfo) {
        this.fiscalerInfo = fiscalerInfo;
    }

    /**
     * @return заводской номер ККМ
     */
    public String getRegisterSN() {
        return registerSN;
    }

    /**
     * @param registerSN заводской номер ККМ
     */
    public void setRegisterSN(String registerSN) {
        this.registerSN = registerSN;
    }

    /**
     * @return модель ККМ
     */
    public String getRegisterModel() {
        return registerModel;
    }

    /**
     * @param registerModel модель ККМ
     */
    public void setRegisterModel(String registerModel) {
        this.registerModel = registerModel;
    }

    /**
     * @return наименование ТО
     */
    public String getToName() {
        return toName;
    }

    /**
     * @param toName наименование ТО
     */
    public void setToName(String toName) {
        this.toName = toName;
    }

    /**
     * @return УНП ТО
     */
    public String getToTaxNumber() {
        return toTaxNumber;
    }

    /**
     * @param toTaxNumber УНП ТО
     */
    public void setToTaxNumber(String toTaxNumber) {
        this.toTaxNumber = toTaxNumber;
    }

    /**
     * @return адрес, по которому устанавлена ККМ
     */
    public String getAddress() {
        return address;
    }

    /**
     * @param address адрес, по которому устанавлена ККМ
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * @return ссылка для формирования QR-кода
     */
    public String getQrCodeURL() {
        return qrCodeURL;
    }

    /**
     *
     * @param qrCodeURL ссылка для формирования QR-кода
     */
    public void setQrCodeURL(String qrCodeURL) {
        this.qrCodeURL = qrCodeURL;
    }

    /**
     * @return версия фискальной прошивки токена
     */
    public String getFwVersion() {
        return fwVersion;
    }

    /**
     * @param fwVersion версия фискальной прошивки токена
     */
    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    /**
     * @return режим работы ИФУ
     */
    public String getState() {
        return state;
    }

    /**
     *
     * @param state режим работы ИФУ
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * @return количество отсылаемых документов
     */
    public String getCountUnsentDocuments() {
        return countUnsentDocuments;
    }

    /**
     * @param countUnsentDocuments количество отсылаемых документов
     */
    public void setCountUnsentDocuments(String countUnsentDocuments) {
        this.countUnsentDocuments = countUnsentDocuments;
    }

    /**
     * @return сумма наличных денег в кассе
     */
    public String getCashInToken() {
        return cashInToken;
    }

    /**
     * @param cashInToken сумма наличных денег в кассе
     */
    public void setCashInToken(String cashInToken) {
        this.cashInToken = cashInToken;
    }

    /**
     * @return номер последнего открытого кассира
     */
    public String getOperatorCode() {
        return operatorCode;
    }

    /**
     * @param operatorCode номер последнего открытого кассира
     */
    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }
}
