package by.peltelin.crypto.avcj.bake.bpace;

/**
 * First message, from side A: its hello.
 */
public class MsgM0 {
    private byte[] helloA;

    /**
     * Keeps the array as given, without a copy. A null hello is allowed and is skipped in the key
     * hash.
     */
    public MsgM0(byte[] helloA) {
        this.helloA = helloA;
    }

    public byte[] getHelloA() {
        return helloA;
    }
}
