/*
 * Carries a TimeSyncRequest as a TimeSync, returning the same object from getPayload; a null
 * payload is not rejected.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.time.TimeSyncRequest;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;

/**
 * The token's time synchronization request, ready for the server.
 */
public class TokenTimeSyncFacade implements TimeSync {

    private final TimeSyncRequest payload;

    public TokenTimeSyncFacade(TimeSyncRequest payload) {
        this.payload = payload;
    }

    public TimeSyncRequest getPayload() {
        return payload;
    }
}
