/*
 * Sends fiscal documents, device events and time-sync requests to the fiscal server through an
 * HttpRepository, turning payloads to bytes and back with an ObjectMarshaller. A submitted
 * document gets its ticket either straight from the response body or by polling the URL in the
 * Location header. Polling sleeps getTicketTimeout ms before each try and stops at the first final
 * status or after attemptsToGetTicket tries. Time sync goes to a fresh HttpTimeClient that shares
 * the same repository and marshaller. Every response must pass the HTTP status check before its
 * body is read.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.fiscal.cheque.rest.event.request.CashDeskEvent;
import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.Signature;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ClientTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Fields are set once in the constructor and never changed, so polling settings hold for the life
 * of the client.
 */
class HttpFiscalClient implements FiscalClient {
    private static final int ATTEMPTS_TO_GET_TICKET = 5;
    private static final int GET_TICKET_TIMEOUT_MILLIS = 2000;

    private final HttpRepository repository;
    private final ObjectMarshaller marshaller;
    private long getTicketTimeout;
    private int attemptsToGetTicket;

    /**
     * @param repository to exchange data with http
     * @param marshaller to marshal and unmarshal POJO
     */
    public HttpFiscalClient(final HttpRepository repository, final ObjectMarshaller marshaller) {
        // Defaults allow up to 5 polls, each after a 2000 ms sleep, so a pending ticket can take
        // about 10 seconds before the last ticket is returned.
        this(repository, marshaller, GET_TICKET_TIMEOUT_MILLIS, ATTEMPTS_TO_GET_TICKET);
    }

    /**
     * @param repository            to exchange data with http
     * @param marshaller            to marshal and unmarshal POJO
     * @param getTicketTimeout      delay between tickets status check
     * @param attemptsToGetTicket   number of attempts to get the ticket with final status
     */
    public HttpFiscalClient(final HttpRepository repository, final ObjectMarshaller marshaller,
                            long getTicketTimeout, int attemptsToGetTicket) {
        this.repository = repository;
        this.marshaller = marshaller;
        this.getTicketTimeout = getTicketTimeout;
        this.attemptsToGetTicket = attemptsToGetTicket;
    }

    @Override
    public FiscalDocumentTicket submitDocument(final FiscalDocument document) throws IOException {
        // Only TokenDocumentFacade is accepted; any other FiscalDocument implementation fails here
        // with ClassCastException.
        final TokenDocumentFacade doc = (TokenDocumentFacade) document;
        final Ticket ticket = submitDocument(doc.getCashDoc());
        // The facade is marked accepted only for status 0x9000; other final or non-final statuses
        // still return a ticket, flagged as not accepted.
        return new ClientTicketFacade(accepted(ticket), ticket);
    }

    @Override
    public TimeSyncTicket synchronizeTime(TimeSync timeSync) throws IOException {
        return new HttpTimeClient(repository, marshaller).execute(timeSync);
    }

    @Override
    public void sendEvent(final DeviceEvent event) throws IOException {
        // Null is rejected before any field is read, with an unchecked exception rather than
        // IOException.
        if (event == null) {
            throw new IllegalArgumentException("event == null");
        }

        final CashDeskEvent cashDeskEvent = new CashDeskEvent();
        cashDeskEvent.setAttachment(event.getAttachment());
        cashDeskEvent.setCashRegisterId(event.getCashRegisterId());
        cashDeskEvent.setCode(event.getCode());
        cashDeskEvent.setDate(event.getDate());
        cashDeskEvent.setParameter(event.getParameter());
        cashDeskEvent.setTokenSerial(event.getTokenSerial());

        // Only SignedEvent carries a signature; for other events the signature field is left
        // unset. The type is mapped through SignatureType.forValue, so an unknown type value is
        // handled by that enum.
        if (event instanceof SignedEvent) {
            final SignedEvent.Signature from = ((SignedEvent) event).getSignature();
            final Signature to = new Signature();
            to.setType(SignatureType.forValue(from.getType()));
            to.setValue(from.getValue());
            to.setCertificate(from.getCertificate());
            cashDeskEvent.setSignature(to);
        }

        final HttpResponse response = repository.sendEvent(marshaller.marshall(cashDeskEvent));
        // The response body is ignored; only the HTTP status decides whether the event counts as
        // sent.
        checkSucceeded(response);
    }

    @Override
    public HttpResponse execute(final HttpRequest request) throws IOException {
        return repository.execute(request);
    }

    private Ticket submitDocument(final CashDoc cashDoc) throws IOException {
        final HttpResponse response = repository.submitDocument(marshaller.marshall(cashDoc));
        ResponseResult result = getResult(response);
        Ticket ticket = result.ticket;

        // A body without a ticket is allowed only if a Location header can be polled instead.
        if (ticket == null && !result.hasLocation()) {
            throw new IOException("Response does not contains ticket or location");
        }

        // A ticket that is present but not final, with no Location, falls to the last branch and
        // fails, because there is nowhere to poll.
        if (ticket != null && isFinalStatus(ticket.getStatusCode())) {
            return ticket;
        } else if (result.hasLocation()) {
            return tryToGetAcceptedTicket(result.location);
        } else {
            throw new IOException("Response does not contains location");
        }
    }

    private void checkSucceeded(final HttpResponse response) throws IOException {
        int code = response.getCode();
        // Both 200 and 201 are accepted; any other code throws. For example, 404 with message "Not
        // Found" gives "Unexpected response [404] Not Found", and a null message adds nothing
        // after the brackets.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED) {
            throw new IOException("Unexpected response [" + code + "]"
                    + ( response.getMessage() != null ? " " + response.getMessage() : ""));
        }
    }

    private ResponseResult getResult(final HttpResponse response) throws IOException {
        checkSucceeded(response);

        Ticket ticket = null;

        final byte[] body = response.getBody();
        // Location may be null here; ResponseResult.hasLocation treats null and empty the same.
        final String location = response.getHeaders().get("Location");

        // An empty or missing body yields a null ticket instead of a parse error.
        if (body != null && body.length > 0) {
            ticket = readTicket(body);
        }

        return new ResponseResult(ticket, location);
    }

    private Ticket tryToGetAcceptedTicket(final String location) throws IOException {
        Ticket ticket;
        int attempts = 0;
        // The do-while runs at least once, so even attemptsToGetTicket of 0 or less gives one
        // poll. This also guarantees ticket is assigned before the final return.
        do {
            try {
                delay();
                // An IOException from a poll, including an empty ticket, is not retried; it ends
                // the loop and reaches the caller.
                ticket = getTicketByLocation(location);
                if (isFinalStatus(ticket.getStatusCode())) {
                    return ticket;
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep is rethrown as IOException, with the
                // InterruptedException kept as its cause.
                throw new IOException("Interrupted", e);
            }
        } while (++attempts < attemptsToGetTicket);

        // After all attempts the last ticket is returned even if its status is not final; the
        // caller only sees it through the accepted flag.
        return ticket;
    }

    /**
     * Package-private, not private; it sleeps for getTicketTimeout ms, and the caller turns an
     * interrupt into IOException.
     */
    void delay() throws InterruptedException {
        Thread.sleep(getTicketTimeout);
    }

    private Ticket getTicketByLocation(final String location) throws IOException {
        final HttpResponse response = repository.getTicket(location);
        final ResponseResult result = getResult(response);
        if (result.ticket == null) {
            throw new IOException("Can't get a ticket by location, ticket is empty");
        }

        return result.ticket;
    }

    private Ticket readTicket(byte[] body) throws IOException {
        try {
            return marshaller.unmarshall(Ticket.class, body);
        } catch (IOException e) {
            throw new IOException("Can't parse received ticket", e);
        }
    }

    /**
     * Statuses 0x9000 and 0x9002 to 0x9007 stop polling; 0x9001 and any other value mean the
     * ticket is still pending.
     */
    private boolean isFinalStatus(final int status) {
        switch (status) {
            case 0x9000:
            case 0x9002:
            case 0x9003:
            case 0x9004:
            case 0x9005:
            case 0x9006:
            case 0x9007:
                return true;
            default:
                return false;
        }
    }

    private boolean accepted(final Ticket ticket) {
        return ticket.getStatusCode() == 0x9000;
    }

    /**
     * Pairs the parsed ticket, or null, with the raw Location header so callers can choose between
     * using the ticket and polling.
     */
    private class ResponseResult {
        final Ticket ticket;
        final String location;

        public ResponseResult(Ticket ticket, String location) {
            this.ticket = ticket;
            this.location = location;
        }

        boolean hasLocation() {
            return location != null && !location.isEmpty();
        }
    }
}
