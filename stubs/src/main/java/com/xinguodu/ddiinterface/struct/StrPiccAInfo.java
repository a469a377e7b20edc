// Stand-in for com.xinguodu.ddiinterface.struct.StrPiccAInfo,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * Type A card data: UID, SAK, ATQA and ATS.
 */
public class StrPiccAInfo {
    private byte[] uid = new byte[10];
    private int uid_len;
    private byte sak;
    private byte[] atqa = new byte[2];
    private byte[] ats = new byte[64];
    private int ats_len;

    public byte[] getUid() {
        return uid;
    }

    public int getUid_len() {
        return uid_len;
    }

    public byte getSak() {
        return sak;
    }

    public byte[] getAtqa() {
        return atqa;
    }

    public byte[] getAts() {
        return ats;
    }

    public int getAts_len() {
        return ats_len;
    }
}
