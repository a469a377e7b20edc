package by.peltelin.softwarecashdesk.fiscaltoken.time;

/**
 * Result of a time synchronization request.
 */
public interface TimeSyncTicket {

    /**
     * @return true, если тикет принят, иначе false
     */
    boolean isAccepted();
}
