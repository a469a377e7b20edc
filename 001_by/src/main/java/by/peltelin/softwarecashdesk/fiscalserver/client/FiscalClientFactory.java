package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

/**
 * Фабрика фискального клиента.
 */
public interface FiscalClientFactory {

    /**
     * Название алгоритма хэширования Belt.
     */
    String BELT_MD = "Belt";

    /**
     * Получение фискального клиента.
     *
     * @return                      возвращает фискального клиента
     * @throws IllegalStateException    исключение возникает в том случае, если
     *                                  невозможно создать фискального клиента
     * @see FiscalClient
     */
    FiscalClient createClient()
        throws IllegalStateException;

    /**
     * Получение хранилища центров сертификации.
     *
     * @return                      возвращает хранилище центров
     *                              сертификации
     * @throws IllegalStateException    исключение возникает в том случае, если
     *                                  невозможно создать хранилище центров
     *                                  сертификации
     * @see CertificateAuthorityStore
     */
    CertificateAuthorityStore createCertificateAuthorityStore()
        throws IllegalStateException;

    /**
     * Получение алгоритма хэширования.
     *
     * @param algorithm             название алгоритма хэширования
     * @return                      возвращает алгоритм хэширования
     *                              {@code algorithm}
     * @throws IllegalStateException  исключение возникает в том случае, когда
     *                                не получилось создать алгоритм
     *                                хэширования
     * @see MessageDigest
     */
    MessageDigest createMessageDigest(String algorithm)
        throws IllegalStateException;

    /**
     * Возвращает сервис отзывов сертификатов (СОС).
     *
     * @return                      возвращает сервис отзывов сертификатов
     *                              (СОС)
     * @throws IllegalStateException  исключение возникает в том случае, когда
     *                                невозможно создать экземпляр сервиса
     * @see RevocationService
     */
    RevocationService createRevocationService()
        throws IllegalStateException;
}
