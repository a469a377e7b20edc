package by.peltelin.softwarecashdesk.event;

import java.util.Date;

/**
 * An event of the cash desk for the fiscal server. Its getters are its JSON form, which is what
 * the token signs.
 */
public class DeviceEvent {

    private final String tokenSerial;
    private final long cashRegisterId;
    private final Date date;
    private final long code;
    private final String parameter;
    private final String attachment;

    /**
     * The getters make up the signed JSON, so renaming or adding a getter changes what the token
     * signs.
     */
    public DeviceEvent(String tokenSerial, long cashRegisterId, Date date, int code, String parameter, String attachment) {
        this.tokenSerial = tokenSerial;
        this.cashRegisterId = cashRegisterId;
        this.date = date;
        // code arrives as an int but is stored and returned as a long; the JSON number is the
        // same.
        this.code = code;
        this.parameter = parameter;
        this.attachment = attachment;
    }

    public String getTokenSerial() {
        return tokenSerial;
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
}
