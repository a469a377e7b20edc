/*
 * Holds one cash-desk event as plain mutable data: the register it came from, when it happened, a
 * numeric code with an optional text parameter and attachment, plus a signature and token serial.
 * No constructor sets the signature or token serial, so a caller that needs them must call their
 * setters after building the event.
 */
package by.peltelin.fiscal.cheque.rest.event.request;

import by.peltelin.fiscal.cheque.rest.request.Signature;

import java.util.Date;

public class CashDeskEvent {
    private Signature signature;
    private String tokenSerial;

    private long cashRegisterId;

    private Date date;

    private long code;

    private String parameter;

    private String attachment;

    /**
     * Leaves every field at its default, zero for the two longs and null for the rest, so each
     * value has to be supplied through the setters.
     */
    public CashDeskEvent() {

    }

    /**
     * Leaves attachment null; the five-argument form is the one that fills it.
     */
    public CashDeskEvent(long cashRegisterId, Date date, long code, String parameter) {
        this.cashRegisterId = cashRegisterId;
        this.date = date;
        this.code = code;
        this.parameter = parameter;
    }

    public CashDeskEvent(long cashRegisterId, Date date, long code, String parameter, String attachment) {
        this.cashRegisterId = cashRegisterId;
        this.date = date;
        this.code = code;
        this.parameter = parameter;
        this.attachment = attachment;
    }

    public long getCashRegisterId() {
        return cashRegisterId;
    }

    public Date getDate() {
        return date;
    }

    public long getCode() {
        return code;
    }

    public String getParameter() {
        return parameter;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setCashRegisterId(long cashRegisterId) {
        this.cashRegisterId = cashRegisterId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
