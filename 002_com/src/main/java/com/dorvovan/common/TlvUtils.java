package com.dorvovan.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV as used by the EMV kernels: tags of one or more bytes (a low 5-bit value of 0x1F in the
 * first byte means more tag bytes follow, each with bit 8 set but the last), lengths in short form
 * (below 0x80) or long form (0x81 / 0x82 followed by one or two length bytes).
 */
public class TlvUtils {

    /**
     * Values of every occurrence of tag in a flat TLV list given as hex. Tags compare without
     * regard to case; values come back as upper-case hex. Parsing stops at the first malformed
     * element.
     */
    public static List<String> decodingTLV(String hexData, String tag) {
        List<String> values = new ArrayList<>();
        byte[] data = ByteUtils.hexString2ByteArray(hexData);
        int pos = 0;
        while (data != null && pos < data.length) {
            int tagStart = pos;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while (pos < data.length && (data[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            if (pos >= data.length) {
                break;
            }
            String elementTag = ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, tagStart, pos));
            int len = data[pos++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n && pos < data.length; i++) {
                    len = (len << 8) | (data[pos++] & 0xFF);
                }
            }
            if (pos + len > data.length) {
                break;
            }
            if (elementTag.equalsIgnoreCase(tag)) {
                values.add(ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, pos, pos + len)));
            }
            pos += len;
        }
        return values;
    }

    /** One TLV element: the tag (hex), the length and the value; a null value counts as empty. */
    public static byte[] getTLVData(String tag, byte[] value) {
        byte[] v = value == null ? new byte[0] : value;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = ByteUtils.hexString2ByteArray(tag);
        out.write(t, 0, t.length);
        if (v.length < 0x80) {
            out.write(v.length);
        } else if (v.length <= 0xFF) {
            out.write(0x81);
            out.write(v.length);
        } else {
            out.write(0x82);
            out.write(v.length >> 8);
            out.write(v.length);
        }
        out.write(v, 0, v.length);
        return out.toByteArray();
    }
}
