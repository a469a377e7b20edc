// Stand-in for com.xinguodu.ddiinterface.struct.StrAT88CXX,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * AT88SCxx memory card access.
 */
public class StrAT88CXX {
    private int addr;
    private int le;
    private int type;
    private int zone;

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
