package com.veldenia.zposlogerapi;

/**
 * Hex dump of a byte array for the log: lines of 16 bytes, each line starts with the 8-digit
 * offset, then the bytes in hex and their printable characters ('.' for the others).
 */
public class HexDump {

    public static final String EOL = System.getProperty("line.separator");

    private static final char[] HEX_CODES = "0123456789ABCDEF".toCharArray();

    /**
     * @param data   bytes to dump
     * @param offset offset shown for the first dumped byte
     * @param index  index of the first byte to dump
     * @return the dump, every line ending with EOL
     */
    public static String dump(byte[] data, long offset, int index) {
        StringBuilder buffer = new StringBuilder();
        long displayOffset = offset;
        // An index at or past data.length yields an empty string; e.g. 20 bytes from index 0 give
        // two lines, the second with 4 bytes at offset 00000010.
        for (int j = index; j < data.length; j += 16) {
            int charsRead = Math.min(16, data.length - j);
            // Eight hex digits from the top nibble down, so only the low 32 bits of the offset
            // show.
            for (int shift = 28; shift >= 0; shift -= 4) {
                buffer.append(HEX_CODES[(int) (displayOffset >> shift) & 0x0F]);
            }
            buffer.append(' ');
            for (int k = 0; k < 16; k++) {
                if (k < charsRead) {
                    buffer.append(HEX_CODES[(data[j + k] >> 4) & 0x0F]);
                    buffer.append(HEX_CODES[data[j + k] & 0x0F]);
                    buffer.append(' ');
                } else {
                    // Pads missing bytes of the last line so the character column lines up.
                    buffer.append("   ");
                }
            }
            for (int k = 0; k < charsRead; k++) {
                byte b = data[j + k];
                // Only 0x20 to 0x7E print as themselves; bytes 0x80 and above are negative in Java
                // and so become '.'.
                buffer.append(b >= ' ' && b < 127 ? (char) b : '.');
            }
            buffer.append(EOL);
            displayOffset += charsRead;
        }
        return buffer.toString();
    }
}
