// Stand-in for com.xinguodu.ddiinterface.struct.StrSle4428,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * SLE4428 memory card access.
 */
public class StrSle4428 {
    private int addr;
    private int le;
    private int protect;

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public void setProtect(int protect) {
        this.protect = protect;
    }
}
