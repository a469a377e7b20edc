/*
 * Carries the outcome of one certificate check: an integer result code, the check date, an
 * optional certificate path and trust anchor, and a list of Throwables gathered during the check.
 * Constructors chain from short to long forms, so each longer form first sets code, date and
 * errors and then adds the path and anchor. getResultMsg turns the code into Russian message text,
 * asking the native library about codes it has no case for. getIssuerCert takes the issuer from
 * the path, or else from the anchor.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertVerifyResult {

    /**
     * Read by getIssuerCert only when the path holds fewer than two certificates.
     */
    private TrustAnchor trustAnchor;

    private CertPath certPath = null;

    /**
     * Zero means valid; isCertValid and getResultMsg both read it, and nothing here changes it
     * after construction.
     */
    private int resultCode;

    /**
     * Left null by the two boolean constructors.
     */
    private Date date;

    /**
     * Raw list of Throwables; each constructor creates a new one, and the forms taking ex add
     * exactly that one entry.
     */
    private List errors;

    public static final int AVCVR_CERT_PATH_NOT_BUILT = 2;

    public static final int AVCVR_REVOCATION_UNAVAILABLE = 3;

    public static final int AVCVR_CERT_EXPIRED = 10;

    public static final int AVCVR_CERT_REVOKED = 23;

    private static final int AVCVR_BASE = 0;
    /**
     * The value 1 that CertVerify stores when the native check fails without naming a cause.
     */
    public static final int AVCVR_CERT_STATUS_UNKNOW = AVCVR_BASE + 1;
    /**
     * Has a message string below but no case in getResultMsg, so code 7, like codes 1 and 6, is
     * reported through the default branch.
     */
    public static final int AVCVR_CA_CERT_REVOKED = AVCVR_BASE + 7;
    private static final String AVCVR_CERT_PATH_INVALID_STR = "Удостоверяющая сертификат цепочка не действительна";
    private static final String AVCVR_CRL_EXPIRED_STR = "Срок действия CRL истёк";
    private static final String AVCVR_CA_CERT_REVOKED_STR = "Удостоверяющая сертификат цепочка не действительна, поскольку отозван один из сертификатов УЦ";
    private static final String AVCVR_CERT_VALID_STR = "Сертификат действителен";
    private static final String AVCVR_CERT_PATH_NOT_BUILT_STR = "Невозможно построить удостоверяющую сертификат цепочку";
    private static final String AVCVR_REVOCATION_UNAVAILABLE_STR = "Отсутствует информация об отзыве сертификата";
    private static final String AVCVR_CERT_EXPIRED_STR = "Срок действия сертификата уже истёк";
    private static final String AVCVR_CERT_REVOKED_STR = "Сертификат отозван";
   private static final String AVCVR_CERT_NOT_YET_VALID_STR = "Срок действия сертификата ещё не наступил";
    private static final String AVCVR_CRL_NOT_YET_VALID_STR = "Срок действия CRL ещё не наступил";
    private static final String AVCVR_UNKNOWN_CODE_STR = "Код неизвестен";
    /**
     * isCertValid checks for this value; the boolean constructors write the literal 0, which
     * equals it.
     */
    public static final int AVCVR_CERT_VALID = AVCVR_BASE + 0;
    public static final int AVCVR_CERT_PATH_INVALID = AVCVR_BASE + 6;
    public static final int AVCVR_CERT_NOT_YET_VALID = AVCVR_BASE + 9;
    public static final int AVCVR_CRL_NOT_YET_VALID = AVCVR_BASE + 11;


    public CertVerifyResult(int code, Date date) {
        this.resultCode = code;
        this.date = date;
        errors = new ArrayList();
    }

    public CertVerifyResult(int code, Date date, Throwable ex) {
        this.resultCode = code;
        this.date = date;
        errors = new ArrayList();
        errors.add(ex);
    }

    /**
     * Maps true to 0 and false to AVCVR_CERT_REVOKED (23), whatever the real cause; date, path and
     * anchor stay null.
     */
    public CertVerifyResult(boolean isCertValid) {
        this.resultCode = (isCertValid ? 0 : AVCVR_CERT_REVOKED);
        errors = new ArrayList();
    }

    public CertVerifyResult(boolean isCertValid, Throwable ex) {
        this.resultCode = (isCertValid ? 0 : AVCVR_CERT_REVOKED);
        errors = new ArrayList();
        errors.add(ex);
    }

    public CertVerifyResult(int code, CertPath certPath, Date date) {
        this(code, date);
        this.certPath = certPath;
    }

    public CertVerifyResult(int code, CertPath certPath, Date date, Throwable ex) {
        this(code, date, ex);
        this.certPath = certPath;
    }

    public CertVerifyResult(int code, CertPath certPath, TrustAnchor trustAnchor, Date date) {
        this(code, certPath, date);
        this.trustAnchor = trustAnchor;
    }

    public CertVerifyResult(int code, CertPath certPath, TrustAnchor trustAnchor, Date date, Throwable ex) {
        this(code, certPath, date, ex);
        this.trustAnchor = trustAnchor;
    }

    public TrustAnchor getTrustAnchor() {
        return trustAnchor;
    }

    /**
     * Package-private, so only classes in this package can attach an anchor after construction.
     */
    void setTrustAnchor(TrustAnchor trustAnchor) {
        this.trustAnchor = trustAnchor;
    }

    public CertPath getCertPath() {
        return certPath;
    }

    void setCertPath(CertPath certPath) {
        this.certPath = certPath;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Example: code 6 has no case, so the default branch returns the unknown-code text, then ": ",
     * then 6, with the native error string for 6 appended directly after the number.
     */
    public String getResultMsg() {
        switch (getResultCode()) {
            case AVCVR_CERT_VALID:
                return AVCVR_CERT_VALID_STR;
            case AVCVR_CERT_PATH_NOT_BUILT:
                return AVCVR_CERT_PATH_NOT_BUILT_STR;
            case AVCVR_REVOCATION_UNAVAILABLE:
                return AVCVR_REVOCATION_UNAVAILABLE_STR;
            case AVCVR_CERT_NOT_YET_VALID:
                return AVCVR_CERT_NOT_YET_VALID_STR;
            case AVCVR_CERT_EXPIRED:
                return AVCVR_CERT_EXPIRED_STR;
            case AVCVR_CRL_NOT_YET_VALID:
                return AVCVR_CRL_NOT_YET_VALID_STR;
            case AVCVR_CERT_REVOKED:
                return AVCVR_CERT_REVOKED_STR;
            default:
                return AVCVR_UNKNOWN_CODE_STR +
                        ": " +
                        getResultCode() + NativeCrypto.X509_verify_cert_error_string(getResultCode());
        }
    }

    /**
     * Returns the stored list itself rather than a copy, so changes a caller makes show up in
     * later calls.
     */
    public List getErrors() {
        return errors;
    }

    public boolean isCertValid() {
        return getResultCode() == AVCVR_CERT_VALID;
    }

    /**
     * Example: for a path of leaf, intermediate and root, the list has three entries, so the
     * intermediate at index 1 is returned. A one-certificate path falls through to the anchor's
     * trusted certificate, or to null if there is no anchor.
     */
    public X509Certificate getIssuerCert() {
        if (certPath == null) {
            return null;
        }
        List list = certPath.getCertificates();
        if (list == null) {
            return null;
        }

        // Построена цепочка
        if (containsIssuerCertificate(list)) {
            return getIssuerCert(list);
        }
        // Цепочка не построена, доверенный сертификат
        if (trustAnchor != null && trustAnchor.getTrustedCert() != null) {
            return trustAnchor.getTrustedCert();
        }
        // Цепочка не построена, недоверенный сертификат
        return null;
    }

    private boolean containsIssuerCertificate(List certPath) {
        return certPath.size() >= 2;
    }

    /**
     * Relies on index 0 being the checked certificate and index 1 its issuer; callers must first
     * confirm the size is at least two.
     */
    private X509Certificate getIssuerCert(List certPath) {
        return (X509Certificate) certPath.get(1);
    }
}
