package by.peltelin.crypto.math;

/**
 * Elliptic curve y^2 = x^3 + ax + b over a prime field, with a and b given as little-endian
 * bytes.
 */
public class ECurvePf {
    /**
     * Kept private; getA and getB return copies, so the curve cannot be changed through them.
     */
    private PrimeField pf;
    private PrimeFieldElem a;
    private PrimeFieldElem b;

    public ECurvePf(PrimeField pf, byte[] a, byte[] b) {
        this.pf = pf;
        this.a = pf.newElem(a);
        this.b = pf.newElem(b);
    }

    public PrimeField getPf() {
        return pf;
    }

    /**
     * A copy, so callers may change it.
     */
    public PrimeFieldElem getA() {
        return pf.newElem(a);
    }

    /**
     * A copy, so callers may change it.
     */
    public PrimeFieldElem getB() {
        return pf.newElem(b);
    }

    /**
     * A new point, set to the point at infinity.
     */
    public ECurvePfPoint newPoint() {
        // Every point keeps a reference to this curve for its arithmetic.
        return new ECurvePfPoint(this);
    }
}
