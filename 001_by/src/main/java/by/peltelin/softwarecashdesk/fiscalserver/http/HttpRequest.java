package by.peltelin.softwarecashdesk.fiscalserver.http;

/**
 * An HTTP request to the fiscal server. The url is a path that the repository resolves against
 * the server's base address.
 */
public class HttpRequest {
    private final String url;
    private final String method;
    private final HttpHeaders headers;
    private final HttpRequestBody body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // Headers are frozen here, so each request built from one Builder keeps its own copy.
        this.headers = builder.headers.build();
        this.body = builder.body;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public HttpHeaders headers() {
        return headers;
    }

    /**
     * Null for a request without a body (GET).
     */
    public HttpRequestBody body() {
        return body;
    }

    public static class Builder {
        private String url;
        /**
         * Defaults to GET with no body; post() is the only way to change the method.
         */
        private String method = "GET";
        private final HttpHeaders.Builder headers = new HttpHeaders.Builder();
        private HttpRequestBody body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Method and body are set together, so a POST carries exactly the given body; null is not
         * rejected.
         */
        public Builder post(HttpRequestBody body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
