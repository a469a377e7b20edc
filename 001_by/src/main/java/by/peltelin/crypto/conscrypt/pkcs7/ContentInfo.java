/*
 * Mutable holder pairing a PKCS#7 content type with its content bytes, filled through either
 * constructor or the setters.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

/**
 * ContentInfo ::= SEQUENCE { contentType, content }, with the content as bytes.
 */
public class ContentInfo {

    private PKCS7ContentType contentType;
    private byte[] content;

    public ContentInfo() {
    }

    public ContentInfo(PKCS7ContentType contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public PKCS7ContentType getContentType() {
        return contentType;
    }

    public void setContentType(PKCS7ContentType contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made through it show in this object.
     */
    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }
}
