// Stand-in for com.xinguodu.ddiinterface.struct.StrComAttr,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * Serial port settings: baud rate, parity (0 none, 1 odd, 2 even), data bits, stop bits.
 */
public class StrComAttr {
    private int baud;
    private int parity;
    private int databits;
    private int stopbits;

    public void setBaud(int baud) {
        this.baud = baud;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public void setDatabits(int databits) {
        this.databits = databits;
    }

    public void setStopbits(int stopbits) {
        this.stopbits = stopbits;
    }
}
