/*
 * Static guard checks that throw IllegalStateException for unset or already set values, plus hex
 * encoding and parsing of unsigned 32-bit numbers held in a long.
 */
package by.peltelin.softwarecashdesk.util;

import java.util.List;

public class TokenUtil {

    private static final long INT_MASK = 0xffffffffL;

    private TokenUtil() {
    }

    /**
     * Throws when o is already non-null, so a value can be set only once.
     */
    public static void checkAlreadySet(Object o, String name) {
        if (o != null) {
            throw new IllegalStateException(name + " has been already set");
        }
    }

    public static void checkNotNull(Object o, String name) {
        if (o == null) {
            throw new IllegalStateException(name + " should be already set");
        }
    }

    /**
     * Null and an empty list are both rejected.
     */
    public static void checkNotEmpty(List o, String name) {
        if (o == null || o.isEmpty()) {
            throw new IllegalStateException(name + " should be already set");
        }
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Gives two uppercase hex chars per byte; & 0xFF stops sign extension, so byte -1 becomes 255
     * and gives "FF". An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Parse a string representing an <em>unsigned</em> integer value.
     */
    public static long stringToUnsignedInt(String value, String name) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(name + " can't be empty");
        }
        try {
            // Negative and too-large numbers parse here and are rejected by checkUnsignedInt; that
            // exception is not a NumberFormatException, so it passes the catch unchanged.
            long longValue = Long.parseLong(value);
            checkUnsignedInt(longValue, name);
            return longValue;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " value \"" + value + "\" should be a number");
        }
    }

    /**
     * Checks and throw an IllegalArgumentException if the integer value is outside the range of values representable
     * as an <em>unsigned</em> integer.
     */
    public static void checkUnsignedInt(long value, String name) {
        // The mask keeps the low 32 bits, so the test holds only for 0 to 4294967295. For example,
        // -1 masks to 4294967295 and 4294967296 masks to 0, and both fail.
        if ((INT_MASK & value) != value) {
            throw new IllegalArgumentException(String.format("%s value (%s) is outside for an unsigned integer value", name, value));
        }
    }
}
