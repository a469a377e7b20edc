package by.peltelin.crypto.avcj.bake.bpace;

/**
 * Message of side A: Ya, its random value encrypted under the password key, and the point Va
 * (little-endian coordinates).
 */
public class MsgM2 {
    private byte[] ya;
    private byte[] vaX;
    private byte[] vaY;

    /**
     * All three arrays are kept as given. The coordinates must be no bytes each.
     */
    public MsgM2(byte[] ya, byte[] vaX, byte[] vaY) {
        this.ya = ya;
        this.vaX = vaX;
        this.vaY = vaY;
    }

    public byte[] getYa() {
        return ya;
    }

    public byte[] getVaX() {
        return vaX;
    }

    public byte[] getVaY() {
        return vaY;
    }
}
