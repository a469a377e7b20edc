/*
 * Envelope around one cash document: its identifier under "id", the UNP and token serial as text,
 * and the payload under "content", which BasicCashDoc's type mapping resolves to a concrete
 * subclass. The no-argument constructor with the setters fills it field by field, while the
 * four-argument constructor sets all four at once.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Документ
 */
public class CashDoc  {
    /**
     * The only property here marked required; the others may be absent from the JSON and then stay
     * null.
     */
    @JsonProperty(value = "id", required = true)
    private
    DocId docId;

    @JsonProperty("UNP")
    private
    String unp;

    @JsonProperty("token_serial")
    private String tokenSerial;

    @JsonProperty("content")
    private
    BasicCashDoc document;

    public CashDoc() {
    }

    public CashDoc(DocId docId, String unp, String tokenSerial, BasicCashDoc document) {
        this.docId = docId;
        this.unp = unp;
        this.tokenSerial = tokenSerial;
        this.document = document;
    }

    public BasicCashDoc getDocument() {
        return document;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public void setDocument(BasicCashDoc document) {
        this.document = document;
    }

    public DocId getDocId() {
        return docId;
    }

    public String getUnp() {
        return unp;
    }

    public void setDocId(DocId docId) {
        this.docId = docId;
    }

    public void setUnp(String unp) {
        this.unp = unp;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }
}
