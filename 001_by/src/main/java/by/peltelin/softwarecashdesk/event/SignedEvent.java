/*
 * Pairs a device event with the token's signature over it. The constructor copies each field of
 * the given event and adds the signature, so the getters carry the event's data plus the
 * signature.
 */
package by.peltelin.softwarecashdesk.event;

/**
 * An event together with the token's signature over its JSON form.
 */
public class SignedEvent extends DeviceEvent {

    private final Signature signature;

    public SignedEvent(DeviceEvent event, Signature signature) {
        // getCode returns a long but the parent constructor takes an int, so the cast keeps only
        // the low 32 bits; a code that started as an int loses nothing.
        super(event.getTokenSerial(), event.getCashRegisterId(), event.getDate(), (int) event.getCode(),
                event.getParameter(), event.getAttachment());
        this.signature = signature;
    }

    public Signature getSignature() {
        return signature;
    }

    /**
     * Signature type name, Base64 value and Base64 signer certificate.
     */
    public static class Signature {
        private final String type;
        private final String value;
        private final String certificate;

        public Signature(String type, String value, String certificate) {
            this.type = type;
            this.value = value;
            this.certificate = certificate;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public String getCertificate() {
            return certificate;
        }
    }
}
