/*
 * Checks Base64 encoding and decoding in both directions against fixed RFC 4648 pairs, from the
 * empty input up to six characters. It also round-trips bytes that have the top bit set.
 */
package by.peltelin.softwarecashdesk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Test vectors of RFC 4648, section 10.
 */
public class Base64Test {

    private static final String[][] VECTORS = {
            {"", ""},
            {"f", "Zg=="},
            {"fo", "Zm8="},
            {"foo", "Zm9v"},
            {"foob", "Zm9vYg=="},
            {"fooba", "Zm9vYmE="},
            {"foobar", "Zm9vYmFy"},
    };

    @Test
    public void encodesAndDecodesRfc4648Vectors() {
        for (String[] v : VECTORS) {
            byte[] data = v[0].getBytes(StandardCharsets.US_ASCII);
            assertEquals(v[1], Base64.encodeBase64ToString(data));
            assertArrayEquals(data, Base64.decodeBase64(v[1]));
        }
    }

    @Test
    public void keepsHighBytes() {
        // 0xFF, 0xFE and 0x80 are negative as Java bytes; the five bytes give 40 bits, which
        // encode to seven characters plus one "=" pad.
        byte[] data = {(byte) 0xFF, (byte) 0xFE, (byte) 0x80, 0x00, 0x7F};
        assertEquals("//6AAH8=", Base64.encodeBase64ToString(data));
        assertArrayEquals(data, Base64.decodeBase64("//6AAH8="));
    }
}
