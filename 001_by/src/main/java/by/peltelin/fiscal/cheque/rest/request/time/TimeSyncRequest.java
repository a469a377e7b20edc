/*
 * Holds the JSON body of a time synchronization request: the token serial plus a nested Content
 * with type, body and signature. Jackson binds each field through its JsonProperty key; there are
 * no setters, so values come only from the constructors or from Jackson.
 */
package by.peltelin.fiscal.cheque.rest.request.time;

import by.peltelin.fiscal.cheque.rest.request.Signature;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token's signed time synchronization request.
 */
public class TimeSyncRequest {

    @JsonProperty("token_serial")
    private String tokenSerial;

    @JsonProperty("content")
    private Content content;

    /**
     * Jackson needs this no-argument constructor to create an instance before filling the
     * annotated fields when reading JSON.
     */
    public TimeSyncRequest() {
    }

    public TimeSyncRequest(String tokenSerial, Content content) {
        this.tokenSerial = tokenSerial;
        this.content = content;
    }

    public String getTokenSerial() {
        return tokenSerial;
    }

    public Content getContent() {
        return content;
    }

    /**
     * Type ("sync"), the Base64 body made by the token, and its signature.
     */
    public static class Content {

        @JsonProperty("type")
        private String type;

        @JsonProperty("body")
        private String body;

        /**
         * The JSON key is "sign" although the field is named signature.
         */
        @JsonProperty("sign")
        private Signature signature;

        /**
         * As in the outer class, this lets Jackson build Content before setting its fields.
         */
        public Content() {
        }

        public Content(String type, String body, Signature signature) {
            this.type = type;
            this.body = body;
            this.signature = signature;
        }

        public String getType() {
            return type;
        }

        public String getBody() {
            return body;
        }

        public Signature getSignature() {
            return signature;
        }
    }
}
