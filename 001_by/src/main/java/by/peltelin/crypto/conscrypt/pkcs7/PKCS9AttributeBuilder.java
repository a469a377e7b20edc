/*
 * Wraps native ASN.1 values for a date or a content type in PKCS9Attributes with the matching
 * PKCS#9 OID and ASN.1 type tag.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import java.util.Date;

/**
 * Builds the signed attributes a signer adds by default.
 */
final class PKCS9AttributeBuilder {

    private static final int V_ASN1_OBJECT = 6;
    private static final int V_ASN1_UTCTIME = 23;

    private PKCS9AttributeBuilder() {
    }

    static PKCS9Attribute buildSigningTime(Date time) {
        // Milliseconds are divided down to whole seconds, so sub-second precision is dropped, e.g.
        // 1500 ms becomes 1 s.
        long utcTime = NativeCrypto.ASN1_UTCTIME_set(0, time.getTime() / 1000);
        return new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, V_ASN1_UTCTIME, utcTime);
    }

    static PKCS9Attribute buildContentType(PKCS7ContentType contentType) {
        long obj = NativeCrypto.OBJ_nid2obj(contentType.getOid().getNid());
        return new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, V_ASN1_OBJECT, obj);
    }
}
