/*
 * Checks X.509 chains for TLS through CertVerifyContext rather than a platform trust store. The
 * client, server and host-aware server checks all go through one private routine. That routine
 * pushes every certificate after the first as a candidate issuer, asks the context to verify the
 * first against an optional host, and on success decodes the context's own chain into certChain.
 * certChain is per-instance state cleared at each check, so getCertChain reflects only the latest
 * call.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class AvTrustManager implements X509TrustManager {

    private final Context context;
    private final boolean crlMandatory;
    /**
     * Chain as rebuilt by the verifier, not as sent by the peer; null until a check succeeds, and
     * null again after any later check fails.
     */
    private X509Certificate[] certChain;
    /**
     * When non-null, every check fails up front with this wrapped in a CertificateException.
     */
    private Exception err = null;

    public AvTrustManager(
            Context context,
            KeyStore ks,
            boolean crlMandatory) {
        this.context = context;
        this.crlMandatory = crlMandatory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain, authType, null);
    }

    /**
     * Returns the peer's chain as given, not the rebuilt one; call getCertChain afterwards for the
     * verifier's chain.
     */
    public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException {
        checkTrusted(chain, authType, host);

        return Arrays.asList(chain);
    }

    private void checkTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException  {

        // Cleared first so a rejected or failed check never leaves a previous chain visible.
        certChain = null;

        if (chain == null
                || chain.length == 0
                || authType == null
                || authType.length() == 0) {
            // This is an unchecked exception, so it is not caught or wrapped by the catch blocks
            // below.
            throw new IllegalArgumentException("null or zero-length parameter");
        }
        if (err != null) {
            throw new CertificateException(err);
        }

        try {
            CertVerifyContext cryptoService = new CertVerifyContext(context, crlMandatory);

            // Index 0 is the end-entity certificate, so starting at 1 supplies only the presented
            // intermediates; a three-element chain pushes two.
            for (int i = 1; i < chain.length; i++)
                cryptoService.pushCertificate(chain[i].getEncoded());

            Boolean res = cryptoService.verifyCert(chain[0].getEncoded(), host);
            String msg = cryptoService.getOperationResultMessage();
            int code = cryptoService.getOperationResultCode();

            // A false result carries the context's code and message into CertValidityException.
            if (!res.booleanValue()) {
                throw new CertValidityException(code, msg);
            }

            List<X509Certificate> verifiedChain = new ArrayList<X509Certificate>();
            for (int i = 0, count = cryptoService.getCertChainCount(); i < count; i++) {
                byte[] encoded = cryptoService.getCertChainElem(i);
                ByteArrayInputStream input = new ByteArrayInputStream(encoded);
                // A missing provider or bad encoding here ends up as a CertificateException
                // through the general catch.
                Certificate cert = CertificateFactory.getInstance("X509", "AvAndroidProvider").generateCertificate(input);
                verifiedChain.add((X509Certificate) cert);
            }
            certChain = verifiedChain.toArray(new X509Certificate[0]);

        } catch (CertValidityException e) {
            // Rethrown as is so its code and message survive; the general catch below would
            // otherwise wrap it.
            throw e;
        } catch (Exception ex) {
            throw new CertificateException(ex.getMessage(), ex);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Advertises no accepted issuers.
        return new X509Certificate[0];
    }

    public X509Certificate[] getCertChain() {
        return certChain;
    }

    /**
     * Maps verifier result codes from -9 to 0 to fixed messages, with 0 as the valid case; any
     * other code gets the default text.
     */
    private static String convertCodeToMessage(int code){
        switch (code){
            case -9: return "Сертификат отозван";
            case -8: return "Срок действия СОС недействителен";
            case -7: return "Отсутствует информация об отзыве сертификата";
            case -6: return "Неверные атрибуты сертификата";
            case -5: return "Невозможно разобрать сертификат";
            case -4: return "Срок действия сертификата ещё не наступил";
            case -3: return "Срок действия сертификата уже истёк";
            case -2: return "Невозможно построить удостоверяющую сертификат цепочку";
            case -1: return "Ошибка проверки сертификата";
            case 0: return "Сертификат действителен";
            default: return "Неизвестная ошибка";
        }
    }
}
