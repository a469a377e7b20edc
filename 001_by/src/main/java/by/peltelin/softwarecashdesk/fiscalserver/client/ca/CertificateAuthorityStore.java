package by.peltelin.softwarecashdesk.fiscalserver.client.ca;

/**
 * Хранилище центров сертификации.
 */
public interface CertificateAuthorityStore {

    /**
     * Проверка сертификата по доверенным центрам сертификации и СОС.
     *
     * @param certificate   сертификат в кодировке DER
     * @throws IllegalArgumentException     сертификат не задан
     * @throws IllegalStateException        хранилище недоступно
     * @throws CertificateVerificationException сертификат недействителен
     */
    void verifyCertificate(byte[] certificate)
        throws IllegalArgumentException, IllegalStateException, CertificateVerificationException;
}
