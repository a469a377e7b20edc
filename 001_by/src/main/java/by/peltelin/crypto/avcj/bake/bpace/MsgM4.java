package by.peltelin.crypto.avcj.bake.bpace;

/**
 * Last message, from side A: the confirmation Ta.
 */
public class MsgM4 {
    private byte[] ta;

    /**
     * Kept as given. It must be T_SIZE bytes, or checkM4 rejects it.
     */
    public MsgM4(byte[] ta) {
        this.ta = ta;
    }

    public byte[] getTa() {
        return ta;
    }
}
