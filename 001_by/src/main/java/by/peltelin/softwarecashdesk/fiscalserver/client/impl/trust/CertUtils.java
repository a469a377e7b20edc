/*
 * Compares certificates by serial number plus subject key identifier and collects them into a list
 * without such duplicates; addCertUniquely relies on isTheSameCert, which relies on
 * parseSubjectKeyId.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.Hex;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

final class CertUtils {

    private static final int OCTET_STRING_TAG = 0x04;
    public static final String SUBJECT_KEY_ID = "2.5.29.14";

    /**
     * Проверка идентичности двух сертификатов по серийному номеру и идентификатору ключа субъекта.
     *
     * @param c1 первый сертификат
     * @param c2 второй сертификат
     *
     * @return true, если сертификаты идентичны, иначе false
     */
    static boolean isTheSameCert(X509Certificate c1, X509Certificate c2) {
        // The serial is compared first, and the key ids are parsed only when the serials match.
        if(c1.getSerialNumber().equals(c2.getSerialNumber())) {
            String c1Id = Hex.bytesToHexString(parseSubjectKeyId(c1.getExtensionValue(SUBJECT_KEY_ID)));
            String c2Id = Hex.bytesToHexString(parseSubjectKeyId(c2.getExtensionValue(SUBJECT_KEY_ID)));
            // Two certificates with equal serials that both lack the extension both parse to empty
            // bytes and so match.
            if(c1Id.equalsIgnoreCase(c2Id)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] parseSubjectKeyId(byte[] subject) {
        if(subject == null) {
            return new byte[0];
        }
        // The outer OCTET STRING wraps the inner one, so the outer length equals the inner length
        // plus its two header bytes. For a 20-byte id the bytes start 04 16 04 14, 0x16 equals
        // 0x14 plus 2, and the 22 bytes from index 2 on are returned.
        if(subject[1] == (subject[3] + 2)) {
            return Arrays.copyOfRange(subject, 2, subject.length);
        }
        return new byte[0];
    }

    public static byte[] extractSubject(X509Certificate certificate) {
        return certificate.getSubjectX500Principal().getEncoded();
    }

    /**
     * Linear scan; returns false and leaves the list unchanged when a matching certificate is
     * already present.
     */
    public static boolean addCertUniquely(List<X509Certificate> certificates, X509Certificate x509Certificate) {
        for (X509Certificate certificate : certificates) {
            if (isTheSameCert(certificate, x509Certificate)) return false;
        }
        certificates.add(x509Certificate);
        return true;
    }
}
