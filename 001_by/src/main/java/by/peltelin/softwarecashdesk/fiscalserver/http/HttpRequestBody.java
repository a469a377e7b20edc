package by.peltelin.softwarecashdesk.fiscalserver.http;

/**
 * Body of an HTTP request: its media type and its bytes.
 */
public class HttpRequestBody {
    private final String contentType;
    private final byte[] content;

    public HttpRequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        // The content array is kept as given, not copied, so the caller shares it.
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
