package by.peltelin.crypto.conscrypt.util;

public class ByteArrayUtil {

    protected ByteArrayUtil() {
    }

    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Returns the String representation of the specified <tt>byte</tt>
     * array. Each byte is presented by exactly two characters (leading
     * zero presented).
     */
    public static String toHexString(byte b[]) {
        // Capacity is only a hint; the result holds two characters per byte, e.g. {0x0A, -1} gives
        // "0AFF".
        final StringBuffer sb = new StringBuffer(b.length);
        int bTmp;

        for (byte value : b) {
            bTmp = value;
            // Maps signed bytes to 0..255, e.g. -1 becomes 255.
            if (bTmp < 0) {
                bTmp += 256;
            }
            // Pads values below 16 so each byte takes exactly two characters.
            if (bTmp < 16) {
                sb.append('0');
            }
            sb.append(Integer.toString(bTmp, 16).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Returns array of <tt>byte</tt> represented by <code>hexString</code> parameter.
     * Each two characters of <code>hexString</code> will be parsed successively
     * into 1 byte in one-to-one fashion.
     *
     * @throws NumberFormatException if the string does not contain a parsable integer.
     *                               See {@link Integer#parseInt(String)}
     */
    public static byte[] valueOfHex(final String hexNum) throws NumberFormatException {
        int currentPosition = 0, nextPosition = 0;
        // An odd length gives charAt an index past the end on the last pair, throwing
        // StringIndexOutOfBoundsException rather than NumberFormatException.
        byte[] result = new byte[hexNum.length() / 2];
        final StringBuffer tmp = new StringBuffer("01");

        for (int i = 0; i < hexNum.length();) {
            tmp.setCharAt(0, hexNum.charAt(i++));
            tmp.setCharAt(1, hexNum.charAt(i++));
            nextPosition = currentPosition + 1;
            // Both cases of hex digits parse; "FF" gives 255, cast to -1.
            result[currentPosition] = (byte) Integer.parseInt(tmp.toString(), 16);
            currentPosition = nextPosition;
        }

        return result;
    }
}
