package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.belt.BeltECB;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Side B of BPACE: reads M0 (A's hello), M2 and M4; sends M1 and M3. Call init and setP first;
 * subclasses supply the hello and the random bytes.
 */
public abstract class BpaceB extends Bpace {

    private byte[] helloA;

    /**
     * Draws Rb and answers its hello and Yb.
     */
    public MsgM1 getMsgM1(MsgM0 m0) {
        // Drops keys from any earlier run before a new one starts.
        cleanKeys();
        helloA = m0.getHelloA();
        byte[] rb = genR();
        r = new byte[no];
        // Rb fills the second half; getMsgM3 fills the first half from Ya.
        System.arraycopy(rb, 0, r, no / 2, no / 2);
        byte[] yb = ecb(BeltECB.ENCRYPT_MODE, rb);
        wipe(rb);
        return new MsgM1(getHello(), yb);
    }

    /**
     * Decrypts Ra from Ya, draws ub, computes K = ub Va and the keys, and answers Vb = ub W and
     * Tb.
     */
    public MsgM3 getMsgM3(MsgM2 m2) throws IllegalMesssageException {
        if (r == null) {
            throw new IllegalStateException("BPACE: M1 was not made.");
        }
        byte[] ya = m2.getYa();
        if (ya == null || ya.length != no / 2) {
            throw new IllegalMesssageException("Error. Incorrect Ya length.");
        }
        // Va is checked before Ya is decrypted and before ub is drawn, so a bad point consumes no
        // random bytes.
        ECurvePfPoint k = toPoint(m2.getVaX(), m2.getVaY());
        byte[] ra = ecb(BeltECB.DECRYPT_MODE, ya);
        System.arraycopy(ra, 0, r, 0, no / 2);
        wipe(ra);

        ECurvePfPoint vb = swu(r);
        u = genU();
        vb.multiply(u);
        // The same ub gives both Vb = ub W and K = ub Va.
        k.multiply(u);
        u.clean();
        u = null;
        // The copy must match the bytes A hashed; toPoint has already confirmed its length is no.
        vaX = m2.getVaX().clone();
        byte[] vbX = vb.getX().toLeBytes(no);
        byte[] kX = k.getX().toLeBytes(no);
        k.clean();
        // A's hello goes first and B's second, the same order as in A's call.
        deriveKeys(kX, vbX, helloA, getHello());
        wipe(kX);
        return new MsgM3(vbX, vb.getY().toLeBytes(no), confirmation((byte) 0xFF));
    }

    /**
     * Checks Ta. A mismatch means A used another password: the keys are dropped and
     * IncorrectPinException is thrown.
     */
    public void checkM4(MsgM4 m4) throws IncorrectPinException, IllegalMesssageException {
        byte[] ta = m4.getTa();
        // A wrong length is reported as a malformed message here; confirmationEquals would only
        // return false.
        if (ta == null || ta.length != T_SIZE) {
            throw new IllegalMesssageException("Error. Incorrect M4 Length. Excpected:" + T_SIZE
                    + " real:" + (ta == null ? 0 : ta.length) + ".");
        }
        if (!confirmationEquals((byte) 0x00, ta)) {
            cleanKeys();
            throw new IncorrectPinException("Error. Incorrect pin.");
        }
    }
}
