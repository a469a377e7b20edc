// Stand-in for com.xinguodu.ddiinterface.struct.StrHkey,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * Data block for a cipher operation with a stored key (up to 512 bytes).
 */
public class StrHkey {
    private byte[] indata;
    private int len;
    private int half;
    private int area;
    private int index;
    private byte[] outdata = new byte[512];

    public void setIndata(byte[] indata) {
        this.indata = indata;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setHalf(int half) {
        this.half = half;
    }

    public void setArea(int area) {
        this.area = area;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] getOutdata() {
        return outdata;
    }
}
