/*
 * Sends a time-sync request through the shared HttpRepository and wraps the result in a
 * ClientTimeSyncTicketFacade whose flag tells if sync succeeded. HTTP 401 is not an error here: it
 * gives an unaccepted ticket with no payload, while any code other than 200 or 401 throws
 * IOException. On 200 the body is parsed and the ticket is accepted only when the payload status
 * equals SUCCESS.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.fiscal.cheque.rest.request.time.TimeSyncRequest;
import by.peltelin.fiscal.cheque.rest.request.time.TimeSyncResponse;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ClientTimeSyncTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenTimeSyncFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.net.HttpURLConnection;

class HttpTimeClient {
    private static final int REJECTED_BY_HTTP_CODE = 401;
    private static final int SUCCESS = 0x9000;

    private final HttpRepository repository;
    private final ObjectMarshaller marshaller;

    /**
     * @param repository to exchange data with http
     * @param marshaller to marshal and unmarshal POJO
     */
    public HttpTimeClient(final HttpRepository repository, final ObjectMarshaller marshaller) {
        this.repository = repository;
        this.marshaller = marshaller;
    }

    public TimeSyncTicket execute(TimeSync timeSync) throws IOException {
        // Only TokenTimeSyncFacade is accepted; other TimeSync implementations fail with
        // ClassCastException.
        return execute(((TokenTimeSyncFacade) timeSync).getPayload());
    }

    private TimeSyncTicket execute(TimeSyncRequest timeSyncRequest) throws IOException {
        final HttpResponse response = repository.synchronizeTime(marshaller.marshall(timeSyncRequest));

        // This check must come before checkSucceeded, which would otherwise throw on 401.
        if (response.getCode() == REJECTED_BY_HTTP_CODE) {
            return new ClientTimeSyncTicketFacade(false, null);
        }

        checkSucceeded(response);
        TimeSyncResponse payload  = parseResponse(response.getBody());
        return new ClientTimeSyncTicketFacade(payload.getStatusCode() == SUCCESS, payload);
    }

    private void checkSucceeded(final HttpResponse response) throws IOException {
        int code = response.getCode();
        // Stricter than HttpFiscalClient: 201 is treated as an error here.
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("Unexpected response [" + code + "]"
                    + ( response.getMessage() != null ? " " + response.getMessage() : ""));
        }
    }

    private TimeSyncResponse parseResponse(byte[] body) throws IOException {
        try {
            return marshaller.unmarshall(TimeSyncResponse.class, body);
        } catch (IOException e) {
            throw new IOException("Can't parse received ticket", e);
        }
    }

}
