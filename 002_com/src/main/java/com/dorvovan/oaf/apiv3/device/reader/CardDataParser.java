package com.dorvovan.oaf.apiv3.device.reader;

/**
 * Reads card data out of magnetic track 2 text: PAN, separator ('=' or 'D'), expiry YYMM,
 * service code (3 digits), discretionary data. A missing track or field gives null.
 */
public class CardDataParser {

    public static String getCardNo(String track) {
        int sep = separator(track);
        // A null track or one with no separator gives null rather than the whole track.
        return sep < 0 ? null : track.substring(0, sep);
    }

    public static String getExpiredDate(String track) {
        // Example: "1234567890123456=25121015432" gives expiry "2512" and service code "101".
        return field(track, 1, 4);
    }

    public static String getServiceCode(String track) {
        return field(track, 5, 3);
    }

    /** A service code starting with 2 or 6 marks a card with a chip. */
    public static boolean parseIcc(String track) {
        String serviceCode = getServiceCode(track);
        // field returns exactly 3 characters or null, so charAt(0) is always in range.
        return serviceCode != null && (serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6');
    }

    private static String field(String track, int offset, int len) {
        int sep = separator(track);
        if (sep < 0 || sep + offset + len > track.length()) {
            return null;
        }
        return track.substring(sep + offset, sep + offset + len);
    }

    private static int separator(String track) {
        if (track == null) {
            return -1;
        }
        // Upper-casing also finds a 'd' separator; '=' is taken when both appear.
        String upper = track.toUpperCase();
        int sep = upper.indexOf('=');
        return sep >= 0 ? sep : upper.indexOf('D');
    }
}
