package com.dorvovan.oaf.apiv3;

/**
 * Reads Android system properties (android.os.SystemProperties, hidden from the public API).
 * Missing properties read as "", 0 and false.
 */
public class SystemProperties {

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static int getInt(String key) {
        // A value that is not a number also reads as 0, just like a missing key.
        return android.os.SystemProperties.getInt(key, 0);
    }

    public static boolean getBoolean(String key) {
        return android.os.SystemProperties.getBoolean(key, false);
    }
}
