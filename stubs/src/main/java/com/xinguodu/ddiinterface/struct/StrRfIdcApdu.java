// Stand-in for com.xinguodu.ddiinterface.struct.StrRfIdcApdu,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * An APDU and its length for the identity card exchange.
 */
public class StrRfIdcApdu {
    private int len;
    private byte[] apdu;

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public byte[] getApdu() {
        return apdu;
    }

    public void setApdu(byte[] apdu) {
        this.apdu = apdu;
    }
}
