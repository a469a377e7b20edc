// Stand-in for com.xinguodu.ddiinterface.struct.StrPiccBInfo,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * Type B card data: ATQB and ATTRIB response.
 */
public class StrPiccBInfo {
    private byte[] atqb = new byte[16];
    private int atqb_len;
    private byte[] attr_rsp = new byte[64];
    private int attr_rsp_len;

    public byte[] getAtqb() {
        return atqb;
    }

    public int getAtqb_len() {
        return atqb_len;
    }

    public byte[] getAttr_rsp() {
        return attr_rsp;
    }

    public int getAttr_rsp_len() {
        return attr_rsp_len;
    }
}
