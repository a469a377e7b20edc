// Stand-in for com.xinguodu.ddiinterface.struct.StrMfAuth,
// a parameter structure of the terminal hardware driver (the native "DDI" library behind
// com.xinguodu.ddiinterface.Ddi), which is not available here. It only carries the values the
// device SDK sets and reads.

package com.xinguodu.ddiinterface.struct;

/**
 * Mifare Classic authentication: mode (0x60 key A, 0x61 key B), block, key, UID.
 */
public class StrMfAuth {
    private byte authmode;
    private byte block;
    private byte[] key;
    private byte[] uid;

    public void setAuthmode(byte authmode) {
        this.authmode = authmode;
    }

    public void setBlock(byte block) {
        this.block = block;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setUid(byte[] uid) {
        this.uid = uid;
    }
}
