package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Сервис отзывов сертификатов (СОС): периодически загружает конфигурацию и списки отозванных
 * сертификатов и сообщает подписчикам о ходе загрузки.
 */
public interface RevocationService {

    void start();

    void stop();

    /**
     * Subscribers receive RevocationEvent subclasses: start, success for the configuration or a
     * CRL, and error.
     */
    void subscribe(RevocationSubscriber subscriber);

    void unsubscribe(RevocationSubscriber subscriber);
}
