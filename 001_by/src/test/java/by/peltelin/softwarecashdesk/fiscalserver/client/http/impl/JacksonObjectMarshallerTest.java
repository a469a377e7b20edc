/*
 * Checks JacksonObjectMarshaller in both directions. An outgoing event must keep the date text
 * that signing produced, and an incoming ticket with snake_case names and an unknown field must be
 * read.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import static org.junit.Assert.assertEquals;

import by.peltelin.fiscal.cheque.rest.event.request.CashDeskEvent;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.util.JsonCanonizationRupHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Date;

public class JacksonObjectMarshallerTest {

    private final JacksonObjectMarshaller marshaller = new JacksonObjectMarshaller();

    /** The event is signed over its canonical JSON; the date sent must be the date that was signed. */
    @Test
    public void eventDateIsSentAsSigned() throws Exception {
        Date date = new Date(1700000000000L);
        CashDeskEvent event = new CashDeskEvent(5L, date, 26L, "p");

        JsonNode sent = new ObjectMapper().readTree(marshaller.marshall(event));

        // createJson gives the date as a quoted JSON string, so the sent text is wrapped in quotes
        // before comparing; any change to the marshaller's date format makes these differ.
        assertEquals(JsonCanonizationRupHelper.createJson(date), "\"" + sent.get("date").asText() + "\"");
        // The exact text has date and time to the second, with no zone or fraction.
        assertEquals("2023-11-15T01:13:20", sent.get("date").asText());
    }

    /** A ticket as the server answers it, with a field the DTO does not know. */
    @Test
    public void ticketIsRead() throws Exception {
        String json = "{\"id\":{\"unique_id\":\"u1\",\"counter\":7},\"status_code\":36864,"
                + "\"status_string\":\"OK\",\"token_serial\":\"S1\",\"body\":\"Ym9keQ==\","
                + "\"sign\":{\"type\":\"dummy\",\"value\":\"v\"},\"received\":\"later\"}";

        // The extra received field must be ignored rather than fail, and the lowercase signature
        // type must map to SignatureType.Dummy.
        Ticket ticket = marshaller.unmarshall(Ticket.class, json.getBytes(StandardCharsets.UTF_8));

        assertEquals(Ticket.CODE_REPO_ACCEPTED, ticket.getStatusCode());
        assertEquals(7L, ticket.getDocId().getCounter());
        assertEquals("u1", ticket.getDocId().getUniqueId());
        assertEquals(SignatureType.Dummy, ticket.getSignature().getType());
    }
}
