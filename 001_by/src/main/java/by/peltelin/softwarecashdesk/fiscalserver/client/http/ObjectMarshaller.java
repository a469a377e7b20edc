package by.peltelin.softwarecashdesk.fiscalserver.client.http;

import java.io.IOException;

/**
 * Converts request objects to the wire format and responses back to objects.
 */
public interface ObjectMarshaller {

    /**
     * The returned bytes become a request body; the wire format depends on the implementation.
     */
    byte[] marshall(Object object) throws IOException;

    <T> T unmarshall(Class<T> type, byte[] data) throws IOException;
}
