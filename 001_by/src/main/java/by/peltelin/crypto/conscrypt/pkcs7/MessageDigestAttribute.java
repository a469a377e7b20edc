/*
 * Reads the messageDigest attribute's value out of a PKCS#9 attribute and keeps only the raw
 * digest bytes. The constructor checks the attribute's OID, gets the native ASN.1 OCTET STRING,
 * DER-encodes it and strips the two-byte tag and length header. Any failed step throws
 * PKCS7Exception, so a built object always holds a digest.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;

/**
 * Message Digest attribute
 *
 */
public class MessageDigestAttribute {

    byte[] dgst = null;

    public MessageDigestAttribute(PKCS9Attribute attr) throws PKCS7Exception {

        if (attr == null) {
            throw new PKCS7Exception("Error get PKCS9 Message digest attribute, attr is null");
        }

        if (attr.getOid().equals(PKCS9Attribute.MESSAGE_DIGEST_OID)) {
            long ptr = attr.getDataRef();
            if (ptr == 0L) {
                throw new PKCS7Exception("Error get PKCS9 Message digest attribute ptr is null");
            }
            long octetString = NativeCrypto.ASN1_TYPE_get_ASN1_OCTET_STRING(ptr);
            if (octetString == 0L) {
                throw new PKCS7Exception("Error get PKCS9 Message digest octet string is NULL");
            }
            byte[] octetDgst = NativeCrypto.i2d_ASN1_OCTET_STRING(octetString);
            // Only the short DER length form passes. A 32-byte digest encodes as 0x04 0x20 plus 32
            // bytes, so 0x20 + 2 = 34 matches the length. Content over 127 bytes uses the long
            // form (second byte 0x81 or higher, negative as a Java byte), so it is rejected.
            if (octetDgst == null || octetDgst.length < 2 || octetDgst[0] != 0x04 || octetDgst[1] + 2 != octetDgst.length) {
                throw new PKCS7Exception("Error get PKCS9 Message digest OCTET STRING format error");
            }
            this.dgst = new byte[octetDgst.length - 2];
            System.arraycopy(octetDgst, 2, this.dgst, 0, this.dgst.length);
        } else {
            throw new PKCS7Exception("Error get PKCS9 Message digest attribute");
        }
    }

    public byte[] getDigest() {
        // Returns a copy, so callers cannot change the stored digest.
        return this.dgst.clone();
    }

}
