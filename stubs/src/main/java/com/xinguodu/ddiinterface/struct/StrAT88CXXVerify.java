// Stand-in for com.xinguodu.ddiinterface.struct.StrAT88CXXVerify,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * AT88SCxx password check.
 */
public class StrAT88CXXVerify {
    private byte index;
    private byte[] key;
    private int mode;
    private int type;

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(int type) {
        this.type = type;
    }
}
