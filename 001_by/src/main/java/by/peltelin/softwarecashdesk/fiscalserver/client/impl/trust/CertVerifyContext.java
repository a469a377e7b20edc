/*
 * Collects intermediate certificates pushed one at a time, then verifies a leaf against them
 * through a CertVerifier built from the constructor's arguments. verifyCert builds the chain as
 * the leaf followed by the pushed certificates, clears the pushed list, and refills the same list
 * with the verified chain, which can then be read through getCertChainCount and getCertChainElem.
 * Most public methods first reset the code and message; getOperationResultCode and
 * getOperationResultMessage report the outcome of the last call. There is no synchronization, so
 * one instance expects one caller at a time.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import android.content.Context;
import android.text.TextUtils;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertVerifyContext {
    private static final int NO_ERROR = 0;
    private static final int OTHER_ERROR = -111;
    private static final int PKCS7_PARSE_ERROR = -131;
    private static final int CERT_CHAIN_INDEX_ERROR = -134;
    /**
     * Holds the pushed intermediates before verifyCert and the verified chain after it; it is
     * created lazily.
     */
    private ArrayList<CertData> certChain;
    private CertVerifier verifier;
    private String message = null;
    private int code = 0;

    private static class CertData {
        byte[] data;

        public CertData(byte[] certificate) {
            this.data = certificate;
        }
    }

    public CertVerifyContext(Context applicationContext, boolean needCRL) {
        this.verifier = new CertVerifier(applicationContext, needCRL);
    }

    private void tryToInitCertChain() {
        if (this.certChain == null) {
            this.certChain = new ArrayList<>();
        }
    }

    /**
     * Certificates are appended in push order, which becomes their order after the leaf in the
     * verified chain.
     */
    public boolean pushCertificate(byte[] certificate) {
        clearError("pushCertificate");
        tryToInitCertChain();
        boolean res = this.certChain.add(new CertData(certificate));
        if (!res) {
            setError(-111, "Неизвестная ошибка");
        }
        return res;
    }

    public int getCertChainCount() {
        clearError("getCertChainCount");
        tryToInitCertChain();
        int size = this.certChain.size();
        return size;
    }

    /**
     * An index out of range returns null and sets code -134.
     */
    public byte[] getCertChainElem(int index) {
        clearError("getCertChainElem");
        tryToInitCertChain();
        if (this.certChain.size() > index && index >= 0) {
            byte[] certData = this.certChain.get(index).data;
            return certData;
        }
        setError(-134, "Не инициализирован");
        return null;
    }

    public String getOperationResultMessage() {
        return this.message;
    }

    public int getOperationResultCode() {
        return this.code;
    }

    /**
     * With two certificates pushed, the chain has length 3: the leaf, then the two in push order.
     * A null leaf makes the verifier throw IllegalArgumentException, which this method does not
     * catch. Returns true only for status 0; any other status also sets the code and message.
     */
    public boolean verifyCert(byte[] certificate, String host) {
        try {
            clearError("verifyCert");
            AndroidCertVerifyResult androidCertVerifyResult = null;
            tryToInitCertChain();
            try {
                CertVerifier verifier = getVerifier();
                int number = this.certChain.size() + 1;
                X509Certificate[] pkcs7Certificates = null;
                boolean pkcs7Flag = false;
                byte[][] chain = new byte[number][];
                int pos = 0 + 1;
                chain[0] = certificate;
                int certIndex = 0;
                while (certIndex < this.certChain.size()) {
                    int nextPos = pos + 1;
                    chain[pos] = this.certChain.get(certIndex).data;
                    certIndex++;
                    pos = nextPos;
                }
                if (pkcs7Flag) {
                    for (int i = 0; i < pkcs7Certificates.length; i++) {
                        pkcs7Certificates[i].getEncoded();
                    }
                }
                androidCertVerifyResult = verifier.verifyCertificate(chain, host);
            } finally {
                // Runs even if verification throws, so pushed certificates never carry over into
                // the next call.
                this.certChain.clear();
            }
            if (androidCertVerifyResult != null) {
                this.code = androidCertVerifyResult.getStatus();
                this.message = CertVerifier.convertVerifyStatusToString(androidCertVerifyResult.getStatus());
                // Replaces the list with the verified chain; a null chain leaves it empty.
                saveVerifiedChain(androidCertVerifyResult.getCertificateChainEncoded());
                if (androidCertVerifyResult.getStatus() == 0) {
                    return true;
                }
                return false;
            }
            return false;
        } catch (NoSuchAlgorithmException | CertificateEncodingException | KeyStoreException ex) {
            GeneralSecurityException e1 = ex;
            setError(PKCS7_PARSE_ERROR, e1);
            return false;
        }
    }

    private CertVerifier getVerifier() {
        return this.verifier;
    }

    private void saveVerifiedChain(byte[][] certificateChainEncoded) {
        tryToInitCertChain();
        this.certChain.clear();
        if (certificateChainEncoded != null) {
            for (byte[] enc : certificateChainEncoded) {
                this.certChain.add(new CertData(enc));
            }
        }
    }

    void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Builds the message as "ClassName: detail". A class with no canonical name gives the string
     * "null error", because appending to a null String produces "null".
     */
    void setError(int code, Exception ex) {
        this.code = code;
        this.message = ex.getClass().getCanonicalName();
        if (!TextUtils.isEmpty(this.message)) {
            this.message += ": " + ex.getMessage();
        } else {
            this.message += " error";
        }
    }

    private void clearError(String method) {
        this.code = 0;
        this.message = null;
    }
}
