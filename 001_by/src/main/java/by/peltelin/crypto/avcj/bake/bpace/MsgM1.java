package by.peltelin.crypto.avcj.bake.bpace;

/**
 * Message of side B: its hello and Yb, its random value encrypted under the password key.
 */
public class MsgM1 {
    private byte[] helloB;
    private byte[] yb;

    /**
     * Both arrays are kept as given, without copies.
     */
    public MsgM1(byte[] helloB, byte[] yb) {
        this.helloB = helloB;
        this.yb = yb;
    }

    public byte[] getHelloB() {
        return helloB;
    }

    public byte[] getYb() {
        return yb;
    }
}
