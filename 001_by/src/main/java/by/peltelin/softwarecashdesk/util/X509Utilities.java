/*
 * Copies the update dates and the CRL number of an X509CRL into a CRLInfo, decoding the CRL number
 * extension with a small DER reader that handles only short-form lengths.
 */
package by.peltelin.softwarecashdesk.util;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;

public class X509Utilities {
    private X509Utilities() {
    }

    public static class CRLInfo {
        public Date thisUpdate;
        public Date nextUpdate;
        public BigInteger crlNumber;

        /**
         * Returns 0 when no number was read; a larger value keeps only its low 64 bits.
         */
        public long getCrlNumberLong() {
            return (crlNumber != null) ? crlNumber.longValue() : 0L;
        }
    }

    private final static String OID_CRL_NUMBER = "2.5.29.20";

    public static CRLInfo readCrlProperties(X509CRL crl) {
        CRLInfo info = new CRLInfo();
        info.thisUpdate = crl.getThisUpdate();
        info.nextUpdate = crl.getNextUpdate();

        // The value comes as DER bytes, either a bare INTEGER or one wrapped in an OCTET STRING. A
        // missing or too-short value leaves crlNumber null, and a malformed one sets it to zero.
        byte[] ext = crl.getExtensionValue(OID_CRL_NUMBER);
        if (ext != null && ext.length > 2) {
            try {
                info.crlNumber = parseInteger(ext);
            } catch (IllegalArgumentException e) {
                info.crlNumber = BigInteger.ZERO;
            }
        }

        return info;
    }

    private static final int TAG_INTEGER = 2;
    private static final int TAG_OCTET_STRING = 4;

    private static BigInteger parseInteger(byte[] ext) {
        int pos = 0;

        // The wrapper is optional, and its length byte must cover exactly the rest. Example: 04 03
        // 02 01 05 passes here and moves pos to 2, then the INTEGER of length 1 gives 5.
        if (ext[pos] == TAG_OCTET_STRING) {
            if (ext[pos + 1] > 0x7F) {
                throw new IllegalArgumentException("OCTET STRING Too big");
            }

            if (ext[pos + 1] != ext.length - 2) {
                throw new IllegalArgumentException("OCTET STRING wrong length");
            }

            pos += 2;
        }

        if (ext[pos] != TAG_INTEGER) {
            throw new IllegalArgumentException("Not an INTEGER");
        }

        if (ext[pos + 1] > 0x7F) {
            throw new IllegalArgumentException("INTEGER Too big");
        }

        if (ext[pos + 1] != ext.length - pos - 2) {
            throw new IllegalArgumentException("INTEGER wrong length");
        }

        pos += 2;

        byte[] integerBytes = Arrays.copyOfRange(ext, pos, ext.length);

        // BigInteger reads the bytes as signed two's complement, so a leading 00 keeps a first
        // byte of 0x80 or more positive.
        return new BigInteger(integerBytes);
    }

}
