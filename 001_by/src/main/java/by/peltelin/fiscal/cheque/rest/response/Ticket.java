/*
 * Response record for one document: it echoes the document id and token serial, reports the
 * outcome as a numeric status code and a status string, and carries a body plus an optional
 * signature. The status codes defined here fill the range 0x9000 to 0x9008, with the four REPO
 * codes at 0x9000 to 0x9003 and the error, format, signature and certificate codes at 0x9004 to
 * 0x9008.
 */
package by.peltelin.fiscal.cheque.rest.response;

import by.peltelin.fiscal.cheque.rest.request.DocId;
import by.peltelin.fiscal.cheque.rest.request.Signature;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Тикет
 */
public class Ticket {
    /**
     * Nothing here ties these constants to statusCode; the field accepts any int, so a reader must
     * match the value against them itself.
     */
    public static final int CODE_BAD_SIGNATURE = 0x9006;
    public static final int CODE_INVALID_CERTIFICATE = 0x9007;
    public static final int CODE_CERTIFICATE_REQUIRED = 0x9008;
    public final static int CODE_ERROR = 0x9004;
    public final static int CODE_BAD_FORMAT = 0x9005;

    public final static int CODE_REPO_ACCEPTED = 0x9000;
    public final static int CODE_REPO_PENDING = 0x9001;
    public final static int CODE_REPO_DECLINED = 0x9002;
    public final static int CODE_REPO_ERROR = 0x9003;

    /**
     * "sign" is the only property not marked required, so a ticket may arrive without a signature.
     */
    @JsonProperty(value = "sign")
    private Signature signature;

    @JsonProperty(value = "id", required = true)
    private DocId docId;

    @JsonProperty(value = "status_code", required = true)
    private int statusCode;


    @JsonProperty(value = "status_string", required = true)
    private String status;

    @JsonProperty(value = "token_serial", required = true)
    private String tokenSerial;

    @JsonProperty(value = "body", required = true)
    private String body;

    /**
     * Leaves statusCode at 0, which matches none of the codes above, and every reference field
     * null.
     */
    public Ticket() {

    }

    /**
     * Sets every field except the signature, which setSignature adds afterwards.
     */
    public Ticket(DocId docId, int statusCode, String status, String tokenSerial, String body) {
        this.docId = docId;
        this.statusCode = statusCode;
        this.status = status;
        this.tokenSerial = tokenSerial;
        this.body = body;
    }

    public DocId getDocId() {
        return docId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public String getBody() {
        return body;
    }

    public void setDocId(DocId docId) {
        this.docId = docId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTokenSerial(String tokenSerial) {
        this.tokenSerial = tokenSerial;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
