package by.peltelin.fiscal.cheque.rest.request.time;

import by.peltelin.fiscal.cheque.rest.request.Signature;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The server's answer to a time synchronization request: status 0x9000 means accepted; the
 * Base64 body and the server's signature go to the token.
 */
public class TimeSyncResponse {

    /**
     * Compare against 0x9000 (36864). This is not the token's 2-byte status, where 0 means done.
     */
    @JsonProperty(value = "status_code", required = true)
    private int statusCode;

    @JsonProperty("body")
    private String body;

    @JsonProperty("sign")
    private Signature signature;

    public TimeSyncResponse() {
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Signature getSignature() {
        return signature;
    }
}
