package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Получатель событий сервиса отзывов сертификатов.
 */
public interface RevocationSubscriber {

    /**
     * Check the event's subclass to tell start, success and error apart.
     */
    void onRevocationServiceEvent(RevocationEvent event);
}
