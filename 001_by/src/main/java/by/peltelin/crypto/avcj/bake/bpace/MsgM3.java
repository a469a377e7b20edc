package by.peltelin.crypto.avcj.bake.bpace;

/**
 * Message of side B: the point Vb (little-endian coordinates) and the confirmation Tb.
 */
public class MsgM3 {
    private byte[] vbX;
    private byte[] vbY;
    private byte[] tb;

    /**
     * All three arrays are kept as given. Tb must be T_SIZE bytes.
     */
    public MsgM3(byte[] vbX, byte[] vbY, byte[] tb) {
        this.vbX = vbX;
        this.vbY = vbY;
        this.tb = tb;
    }

    public byte[] getVbX() {
        return vbX;
    }

    public byte[] getVbY() {
        return vbY;
    }

    public byte[] getTb() {
        return tb;
    }
}
