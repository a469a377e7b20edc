/*
 * Holds the fields of one protocol frame and computes its one-byte additive checksum. Callers fill
 * the fields through the setters and then call getSum. Fields are read at call time, so the sum
 * must be taken after the last change.
 */
package com.dorvovan.external;

class ExternalFrameData {
    private byte soh;
    private byte eot;
    private byte etx;
    private byte frameId;
    private byte cmd;
    private byte extCmd;
    private byte data[];

    ExternalFrameData() {
    }

    public byte getEtx() {
        return etx;
    }

    public void setEtx(byte etx) {
        this.etx = etx;
    }

    public byte getEot() {
        return eot;
    }

    public void setEot(byte eot) {
        this.eot = eot;
    }

    public byte getSoh() {
        return soh;
    }

    public void setSoh(byte soh) {
        this.soh = soh;
    }

    public byte getFrameId() {
        return frameId;
    }

    public void setFrameId(byte frameId) {
        this.frameId = frameId;
    }

    public byte getCmd() {
        return cmd;
    }

    public void setCmd(byte cmd) {
        this.cmd = cmd;
    }

    public byte getExtCmd() {
        return extCmd;
    }

    public void setExtCmd(byte extCmd) {
        this.extCmd = extCmd;
    }

    public byte[]getData() {
        return data;
    }

    public void setData( byte[]data) {
        this.data = data;
    }

    /**
     * Every addition lands in a byte, so the sum wraps modulo 256. The eot field is never
     * included.
     */
    public byte getSum() {
        byte sum = 0;
        sum += soh;
        sum += frameId;
        sum += cmd;
        // DD frames also add extCmd and a fixed 0x01.
        if (cmd == ExternalConstant.CMD_EXTEND_DD) {
            sum += extCmd;
            sum += 0x01;
        }
        // Length enters as high byte then low byte, so 300 bytes adds 1 and 44. Null data adds
        // nothing, the same as an empty array.
        if (data != null) {
            sum += (byte) (data.length / 256);
            sum += (byte) (data.length & 0x00ff);
            for (byte b: data){
                sum += b;
            }
        }
        // KEY_ORDER frames leave ETX out of the sum.
        if (frameId != ExternalConstant.FRAMEID_KEY_ORDER) {
            sum += etx;
        }
        return sum;
    }
}
