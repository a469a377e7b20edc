package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.belt.BeltECB;
import by.peltelin.crypto.math.ECurvePfPoint;

/**
 * Side A of BPACE: sends M0 (its hello), M2 and M4; reads M1 and M3. Call init and setP first;
 * subclasses supply the hello and the random bytes.
 */
public abstract class BpaceA extends Bpace {

    private byte[] helloB;

    public MsgM0 getMsgM0() {
        // getMsgM4 calls getHello again, and it must return the same bytes both times or A's keys
        // will differ from B's.
        return new MsgM0(getHello());
    }

    /**
     * Decrypts Rb from Yb, draws Ra and ua, and answers Ya and Va = ua W.
     */
    public MsgM2 getMsgM2(MsgM1 m1) throws IllegalMesssageException {
        byte[] yb = m1.getYb();
        if (yb == null || yb.length != no / 2) {
            throw new IllegalMesssageException("Error. Incorrect Yb length.");
        }
        // Drops keys from any earlier run before a new one starts.
        cleanKeys();
        helloB = m1.getHelloB();
        byte[] rb = ecb(BeltECB.DECRYPT_MODE, yb);
        byte[] ra = genR();
        byte[] ya = ecb(BeltECB.ENCRYPT_MODE, ra);
        r = new byte[no];
        // R = Ra || Rb: A's half comes first, matching the layout B builds.
        System.arraycopy(ra, 0, r, 0, no / 2);
        System.arraycopy(rb, 0, r, no / 2, no / 2);
        wipe(ra);
        wipe(rb);

        ECurvePfPoint va = swu(r);
        u = genU();
        va.multiply(u);
        // Kept for deriveKeys, which hashes Va's x as sent.
        vaX = va.getX().toLeBytes(no);
        return new MsgM2(ya, vaX.clone(), va.getY().toLeBytes(no));
    }

    /**
     * Computes K = ua Vb and the keys, checks Tb and answers Ta. Returns null when Tb does not
     * verify, that is when B used another password; the keys are then dropped.
     */
    public MsgM4 getMsgM4(MsgM3 m3) throws IllegalMesssageException {
        if (u == null) {
            throw new IllegalStateException("BPACE: M2 was not made.");
        }
        // Vb is checked to lie on the curve before it is used.
        ECurvePfPoint k = toPoint(m3.getVbX(), m3.getVbY());
        k.multiply(u);
        // u is wiped once K is known, so a second call throws IllegalStateException.
        u.clean();
        u = null;
        byte[] kX = k.getX().toLeBytes(no);
        k.clean();
        deriveKeys(kX, m3.getVbX(), getHello(), helloB);
        wipe(kX);
        // Keys are derived before Tb can be checked. On a mismatch they are dropped and null is
        // returned rather than an exception, unlike checkM4.
        if (!confirmationEquals((byte) 0xFF, m3.getTb())) {
            cleanKeys();
            return null;
        }
        return new MsgM4(confirmation((byte) 0x00));
    }
}
