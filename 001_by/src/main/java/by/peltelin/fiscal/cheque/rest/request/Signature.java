/*
 * Carries one signature as JSON: the signed value and an optional certificate as text, with its
 * kind given by SignatureType, which reads and writes the "type" key through its own string names.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Signature {
    @JsonProperty("certificate")
    private String certificate;

    @JsonProperty("type")
    private SignatureType type;

    @JsonProperty("value")
    private String value;

    public Signature() {
    }

    /**
     * Leaves certificate null; set it afterwards when the signature must carry one.
     */
    public Signature(SignatureType type, String value) {
        this.type = type;
        this.value = value;
    }


    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public SignatureType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setType(SignatureType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
