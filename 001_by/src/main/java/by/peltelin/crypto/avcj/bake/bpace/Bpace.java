package by.peltelin.crypto.avcj.bake.bpace;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.belt.BeltECB;
import by.peltelin.crypto.avcj.belt.BeltHmac;
import by.peltelin.crypto.avcj.belt.BeltKey;
import by.peltelin.crypto.avcj.belt.BeltKeyRep;
import by.peltelin.crypto.avcj.belt.BeltKeyWrap;
import by.peltelin.crypto.avcj.belt.BeltMD;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;
import by.peltelin.crypto.math.PrimeFieldElem;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * What the two sides of BPACE (STB 34.101.66, both confirmations on) share: the curve, the
 * password key K2 = belt-hash(P), the point W = bake-swu(Ra || Rb), and the keys K0, K1.
 */
abstract class Bpace {
    /**
     * Level 1^96 of belt-keyrep.
     */
    private static final byte[] LEVEL = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * A received Ta or Tb must be exactly this long, and only this many leading bytes of the
     * expected MAC are compared.
     */
    static final int T_SIZE = 8;

    private ECurvePf curve;
    /**
     * The exclusive upper bound for the one-time keys that genU draws.
     */
    private AvmBig q;

    /**
     * Bytes of a field element (2l bits); Ra, Rb, Ya and Yb have half of it.
     */
    int no;

    /**
     * Holds the 32-byte belt-hash of the password, not the password itself. ecb needs it, so setP
     * must run before any message.
     */
    private byte[] k2;
    /**
     * K0 and K1 are null until deriveKeys runs. They become null again after cleanKeys or a failed
     * confirmation.
     */
    private byte[] k0;
    private byte[] k1;

    /**
     * Ra || Rb.
     */
    byte[] r;

    /**
     * The own one-time key, ua or ub.
     */
    AvmBig u;

    /**
     * x of Va, as sent.
     */
    byte[] vaX;

    /**
     * @param pf Field of p
     * @param a  Curve coefficient a, little-endian
     * @param b  Curve coefficient b, little-endian
     * @param q  Order of the group of points, little-endian
     */
    public void init(PrimeField pf, byte[] a, byte[] b, byte[] q) {
        curve = new ECurvePf(pf, a, b);
        this.q = new AvmBig(q);
        // Ra, Rb, Ya and Yb take no / 2 bytes each; for example, no = 32 gives 16-byte halves.
        no = pf.getElemBytes();
    }

    /**
     * Sets the password P.
     */
    public void setP(byte[] p) {
        BeltMD md = new BeltMD();
        md.update(p, 0, p.length);
        k2 = md.getDigest();
    }

    /**
     * The own hello message: helloa for side A, hellob for side B. It goes into K0 and K1.
     */
    public abstract byte[] getHello();

    /**
     * Fills the array with random bytes: Ra or Rb first, then the bytes of ua or ub.
     */
    public abstract void genRandTo(byte[] to);

    /**
     * Session key K0, 32 bytes.
     */
    public byte[] getK0() {
        // Returns a copy, so wiping the result leaves the kept key intact and cleanKeys leaves the
        // caller's copy intact.
        if (k0 == null) {
            throw new IllegalStateException("BPACE keys are not ready.");
        }
        return k0.clone();
    }

    /**
     * Confirmation key K1, 32 bytes.
     */
    public byte[] getK1() {
        if (k1 == null) {
            throw new IllegalStateException("BPACE keys are not ready.");
        }
        return k1.clone();
    }

    /**
     * Wipes the password key, the one-time values and the keys; the curve stays.
     */
    public void clean() {
        // The curve and q are kept, so init need not run again, but setP must.
        wipe(k2);
        k2 = null;
        cleanKeys();
        wipe(r);
        r = null;
        if (u != null) {
            u.clean();
            u = null;
        }
        vaX = null;
    }

    /**
     * Each side calls this at the start of a run, so getK0 and getK1 never hand out keys from an
     * earlier exchange.
     */
    void cleanKeys() {
        wipe(k0);
        wipe(k1);
        k0 = null;
        k1 = null;
    }

    /**
     * belt-ecb under K2 of one half-element value.
     */
    byte[] ecb(int mode, byte[] in) {
        if (k2 == null) {
            throw new IllegalStateException("BPACE password is not set.");
        }
        // Encrypts a copy in place, so the caller's array, such as Yb from a message, stays
        // unchanged.
        byte[] res = in.clone();
        BeltKey key = new BeltKey(k2);
        BeltECB ecb = new BeltECB();
        ecb.init(mode, key);
        key.clean();
        ecb.update(res);
        return res;
    }

    byte[] genR() {
        // One half of R: no / 2 bytes.
        byte[] res = new byte[no / 2];
        genRandTo(res);
        return res;
    }

    /**
     * One-time key u, 0 < u < q, drawn again until it falls in range.
     */
    AvmBig genU() {
        int bits = q.bitLength();
        byte[] rnd = new byte[(bits + 7) / 8];
        AvmBig res = new AvmBig();
        do {
            genRandTo(rnd);
            // Little-endian order makes the last byte the most significant one. The mask clears
            // the bits above q's length: a 255-bit q gives 32 bytes and mask 0x7F.
            rnd[rnd.length - 1] &= (byte) (0xFF >>> (8 * rnd.length - bits));
            // Since q is at least 2^(bits-1), each draw lies in range with probability about one
            // half or more. Redrawing avoids the bias that reducing modulo q would bring.
            res.fromLeBytes(rnd);
        } while (res.isZero() || res.compareTo(q) >= 0);
        wipe(rnd);
        return res;
    }

    /**
     * The point of little-endian coordinates; it must lie on the curve, with both coordinates
     * below p.
     */
    ECurvePfPoint toPoint(byte[] x, byte[] y) throws IllegalMesssageException {
        // The lengths are checked before parsing, so the comparisons below see arrays of exactly
        // no bytes.
        if (x == null || y == null || x.length != no || y.length != no) {
            throw new IllegalMesssageException("Error. Incorrect point length.");
        }
        ECurvePfPoint pt = curve.newPoint().fromLeBytes(x, y);
        // Re-encoding each coordinate and comparing it with the input is what enforces the below-p
        // rule, so each point has only one accepted encoding.
        if (!pt.isOnCurve() || !Arrays.equals(pt.getX().toLeBytes(no), x)
                || !Arrays.equals(pt.getY().toLeBytes(no), y)) {
            throw new IllegalMesssageException("Error. The point is not on the curve.");
        }
        return pt;
    }

    /**
     * W = bake-swu(Ra || Rb): s = belt-keywrap(X, 0^128) under the zero key, read as a
     * little-endian number modulo p, mapped to the curve by the SWU method (p = 3 mod 4).
     */
    ECurvePfPoint swu(byte[] x) {
        BeltKey zeroKey = new BeltKey(new byte[32]);
        BeltKeyWrap kw = new BeltKeyWrap();
        kw.init(zeroKey, new byte[BeltKeyWrap.IV_SIZE]);
        byte[] h = kw.Wrap(x);
        kw.clean();

        PrimeField pf = curve.getPf();
        BigInteger p = pf.getP();
        PrimeFieldElem s = pf.newElem(h);
        // Once s holds the value, the wrapped bytes are no longer needed.
        wipe(h);
        PrimeFieldElem a = curve.getA();
        PrimeFieldElem b = curve.getB();

        // t = -s^2
        PrimeFieldElem t = pf.newElem(pf.ZERO).sub(pf.newElem(s).sqr());
        // x1 = -b(1 + t + t^2) (a(t + t^2))^(p - 2)
        PrimeFieldElem tt = pf.newElem(t).sqr().add(t);
        // Raising to p - 2 inverts a nonzero element, since p is prime. Zero maps to zero, so
        // there is no division by zero.
        PrimeFieldElem x1 = pf.newElem(tt).mul(a)
                .pow(new AvmBig().assign(p.subtract(BigInteger.valueOf(2))));
        x1.mul(pf.newElem(tt).add(pf.ONE)).mul(b);
        x1 = pf.newElem(pf.ZERO).sub(x1);
        // y = x1^3 + a x1 + b
        PrimeFieldElem y = pf.newElem(x1).sqr().add(a).mul(x1).add(b);
        // x2 = x1 t
        PrimeFieldElem x2 = pf.newElem(x1).mul(t);
        // e = y^((p - 1) - (p + 1) / 4)
        BigInteger exp = p.subtract(BigInteger.ONE).subtract(p.add(BigInteger.ONE).shiftRight(2));
        // e^2 y = y^(-(p-1)/2), which is 1 for a nonzero square y. Then e y is a square root of y.
        // With p = 7 the exponent is 6 - 2 = 4; for y = 2 this gives e = 2, e^2 y = 1, and e y =
        // 4, where 4^2 = 2.
        PrimeFieldElem e = pf.newElem(y).pow(new AvmBig().assign(exp));
        // s = s^3 y
        s.assign(pf.newElem(s).sqr().mul(s).mul(y));

        ECurvePfPoint w = curve.newPoint();
        // The point takes x1 when y is a nonzero square and x2 otherwise; y = 0 also takes the x2
        // branch.
        if (pf.newElem(e).sqr().mul(y).isOne()) {
            w.set(x1, e.mul(y));
        } else {
            w.set(x2, e.mul(s));
        }
        return w;
    }

    /**
     * Y = belt-hash(<K> || <Va> || <Vb> || helloa || hellob), K0 = belt-keyrep(Y, 1^96, 0),
     * K1 = belt-keyrep(Y, 1^96, 1).
     */
    void deriveKeys(byte[] kX, byte[] vbX, byte[] helloA, byte[] helloB) {
        BeltMD md = new BeltMD();
        // Each coordinate enters as exactly no bytes. Both sides hash Va before Vb and helloa
        // before hellob, so both get the same Y.
        md.update(kX, 0, no);
        md.update(vaX, 0, no);
        md.update(vbX, 0, no);
        // A null hello is skipped, just as an empty one would be.
        if (helloA != null) {
            md.update(helloA, 0, helloA.length);
        }
        if (helloB != null) {
            md.update(helloB, 0, helloB.length);
        }
        byte[] y = md.getDigest();

        BeltKeyRep krp = new BeltKeyRep();
        krp.init(y, LEVEL);
        byte[] header = new byte[16];
        k0 = krp.getKey(header, 32);
        // The header becomes 1 || 0^120, so K1 differs from K0 only through I.
        header[0] = 1;
        k1 = krp.getKey(header, 32);
        krp.clean();
        wipe(y);
    }

    /**
     * belt-mac under K1 of 16 bytes of the given value: 0xFF gives Tb, 0x00 gives Ta.
     */
    byte[] confirmation(byte fill) {
        if (k1 == null) {
            throw new IllegalStateException("BPACE keys are not ready.");
        }
        byte[] block = new byte[16];
        Arrays.fill(block, fill);
        BeltKey key = new BeltKey(k1);
        BeltHmac mac = new BeltHmac();
        mac.init(key);
        key.clean();
        mac.update(block);
        byte[] res = mac.getHmac();
        mac.clean();
        return res;
    }

    /**
     * Compares a received confirmation with the expected one in time independent of the data.
     */
    boolean confirmationEquals(byte fill, byte[] t) {
        if (t == null || t.length != T_SIZE) {
            return false;
        }
        byte[] expected = confirmation(fill);
        // ORing the XORs visits all T_SIZE bytes whatever the first mismatch; only the length
        // check can return early.
        int diff = 0;
        for (int i = 0; i < T_SIZE; i++) {
            diff |= expected[i] ^ t[i];
        }
        return diff == 0;
    }

    static void wipe(byte[] b) {
        // Null is skipped, so clean works in any state.
        if (b != null) {
            Arrays.fill(b, (byte) 0);
        }
    }
}
