package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * JSON marshaller on Jackson. Property names come from the DTOs' annotations. Dates are written
 * as "yyyy-MM-dd'T'HH:mm:ss" at +03:00, the form in which an event is signed, so the server can
 * rebuild the signed text. Fields the server adds beyond the DTOs are skipped.
 */
public class JacksonObjectMarshaller implements ObjectMarshaller {

    private final ObjectMapper mapper;

    public JacksonObjectMarshaller() {
        mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Dates are written as text in the format below, not as epoch milliseconds.
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // The zone is fixed at +03:00 whatever the device's zone is; e.g. 12:00 UTC is written as
        // 15:00:00. No offset is written, so changing this changes the signed text.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+0300"));
        mapper.setDateFormat(sdf);
    }

    @Override
    public byte[] marshall(Object object) throws IOException {
        return mapper.writeValueAsBytes(object);
    }

    @Override
    public <T> T unmarshall(Class<T> type, byte[] data) throws IOException {
        return mapper.readValue(data, type);
    }
}
