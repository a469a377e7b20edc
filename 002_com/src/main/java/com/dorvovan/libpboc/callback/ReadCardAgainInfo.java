package com.dorvovan.libpboc.callback;

/**
 * Read-again request of the kernel.
 */
public class ReadCardAgainInfo {
    private byte mode;

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
