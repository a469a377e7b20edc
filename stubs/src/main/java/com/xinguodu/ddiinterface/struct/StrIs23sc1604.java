// Stand-in for com.xinguodu.ddiinterface.struct.StrIs23sc1604,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * IS23SC1604 memory card access.
 */
public class StrIs23sc1604 {
    private int addr;
    private int le;
    private int type;
    private int zoneId;

    public void setAddr(int addr) {
        this.addr = addr;
    }

    public void setLe(int le) {
        this.le = le;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }
}
