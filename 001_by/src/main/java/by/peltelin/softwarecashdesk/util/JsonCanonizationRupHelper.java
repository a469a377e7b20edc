/*
 * Serializes objects to canonical JSON and parses JSON back, both through one shared ObjectMapper
 * that is built on first use. getMapper sets sorted property and map-key order, escaping of
 * non-ASCII characters, a fixed +03:00 date format and the extra ASCII escapes of
 * CustomJsonEscapes. createJson then lowercases the hex digits of the backslash-u escapes that
 * Jackson writes.
 */
package by.peltelin.softwarecashdesk.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonCanonizationRupHelper {

    /**
     * Volatile, so a thread that sees a non-null mapper also sees its finished configuration.
     */
    private static volatile ObjectMapper mapper = null;

    public static ObjectMapper getMapper() {
        // Double-checked locking: the field is read once without the lock, then again inside it,
        // so two racing threads don't both build a mapper.
        ObjectMapper tmpMapper = mapper;

        if (tmpMapper == null) {
            synchronized (JsonCanonizationRupHelper.class) {
                tmpMapper = mapper;

                if (tmpMapper == null) {
                    tmpMapper = new ObjectMapper();
                    tmpMapper.getFactory().setCharacterEscapes(new CustomJsonEscapes());
                    tmpMapper.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
                    tmpMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
                    tmpMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
                    tmpMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    // Fixed offset with no daylight rules, so a given Date always gives the same
                    // text; createObject parses dates with this format too.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0300"));
                    tmpMapper.setDateFormat(sdf);

                    // Published only after all configuration above, so no caller gets a
                    // half-configured mapper.
                    mapper = tmpMapper;
                }
            }
        }

        return mapper;
    }

    public static <T> T createObject(String json, Class<T> cl) throws IOException {
        return getMapper().readValue(json, cl);
    }

    public static String createJson(Object obj) throws JsonProcessingException {
        ObjectWriter ow = getMapper().writer();

        String jsonOut = ow.writeValueAsString(obj);

        return convertUnicodeEscapesToLowerCase(jsonOut);
    }

    private static String convertUnicodeEscapesToLowerCase(String json) {
        // Matches a backslash, 'u' and four uppercase hex digits. A backslash from the data is
        // itself escaped as 005C, so data text like backslash-u00E9 is written as backslash-u005C
        // followed by u00E9, and only the real escape is changed.
        Pattern pattern = Pattern.compile("\\\\u[A-F0-9]{4}");
        Matcher matcher = pattern.matcher(json);

        StringBuilder sb = new StringBuilder();
        int last = 0;

        while (matcher.find()) {
            sb.append(json, last, matcher.start());
            sb.append(matcher.group(0).toLowerCase());
            last = matcher.end();
        }

        // Appends the text after the last match; with no matches the input is returned unchanged.
        sb.append(json.substring(last));

        return sb.toString();
    }

    public static class CustomJsonEscapes extends CharacterEscapes {
        private final int[] asciiEscapes;

        public CustomJsonEscapes() {
            int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();
            // Always escape these characters with standard JSON escapes
            esc['.'] = CharacterEscapes.ESCAPE_STANDARD;
            esc['['] = CharacterEscapes.ESCAPE_STANDARD;
            esc[']'] = CharacterEscapes.ESCAPE_STANDARD;
            esc['{'] = CharacterEscapes.ESCAPE_STANDARD;
            esc['}'] = CharacterEscapes.ESCAPE_STANDARD;
            // Using ESCAPE_STANDARD instead of the short escapes of the standard table makes quote
            // and backslash come out in backslash-u form too.
            esc['\"'] = CharacterEscapes.ESCAPE_STANDARD;
            esc['\\'] = CharacterEscapes.ESCAPE_STANDARD;
            asciiEscapes = esc;
        }

        @Override
        public int[] getEscapeCodesForAscii() {
            return asciiEscapes;
        }

        @Override
        public SerializableString getEscapeSequence(int ch) {
            // No custom escape sequences
            return null;
        }
    }
}
