// Stand-in for com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * IS23SC1604 error counter read.
 */
public class StrIs23sc1604ReadRc {
    private int mode;
    private int type;
    private int zone;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }
}
