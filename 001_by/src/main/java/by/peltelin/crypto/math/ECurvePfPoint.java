package by.peltelin.crypto.math;

/**
 * Point of an ECurvePf in affine coordinates, or the point at infinity. Operations change this
 * point and return it, so calls can be chained.
 */
public class ECurvePfPoint {
    private ECurvePf curve;
    private PrimeFieldElem x;
    private PrimeFieldElem y;
    /**
     * True for the point at infinity; x and y are then ignored.
     */
    private boolean zero;

    ECurvePfPoint(ECurvePf curve) {
        this.curve = curve;
        this.x = new PrimeFieldElem(curve.getPf());
        this.y = new PrimeFieldElem(curve.getPf());
        this.zero = true;
    }

    public ECurvePfPoint assign(ECurvePfPoint p) {
        x.assign(p.x);
        y.assign(p.y);
        zero = p.zero;
        return this;
    }

    public ECurvePfPoint set(PrimeFieldElem px, PrimeFieldElem py) {
        x.assign(px);
        y.assign(py);
        // Marks the point affine; the coordinates are not checked against the curve.
        zero = false;
        return this;
    }

    /**
     * Sets the affine point from little-endian coordinates; values are reduced modulo p, and the
     * equation is not checked (see isOnCurve).
     */
    public ECurvePfPoint fromLeBytes(byte[] px, byte[] py) {
        x.fromLeBytes(px);
        y.fromLeBytes(py);
        zero = false;
        return this;
    }

    public boolean isZero() {
        return zero;
    }

    /**
     * True for an affine point satisfying the curve equation; false for the point at infinity.
     */
    public boolean isOnCurve() {
        if (zero) {
            return false;
        }
        PrimeField pf = curve.getPf();
        // Computes x^3 + ax + b as (x^2 + a)x + b, working on copies so x and y stay unchanged.
        PrimeFieldElem right = pf.newElem(x).sqr().add(curve.getA()).mul(x).add(curve.getB());
        return pf.newElem(y).sqr().isEqual(right);
    }

    /**
     * A copy of the x coordinate. Meaningless for the point at infinity.
     */
    public PrimeFieldElem getX() {
        return curve.getPf().newElem(x);
    }

    /**
     * A copy of the y coordinate. Meaningless for the point at infinity.
     */
    public PrimeFieldElem getY() {
        return curve.getPf().newElem(y);
    }

    /**
     * this = k * this, by doubling and adding from the top bit of k.
     */
    public ECurvePfPoint multiply(AvmBig k) {
        // Keeps the starting point, because the loop overwrites this one.
        ECurvePfPoint base = curve.newPoint().assign(this);
        // Starts from infinity; the first set bit of k adds base.
        zero = true;
        // Double, then add when the bit is set. For k = 5 (101): P, 2P, 4P, 5P.
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            dbl();
            if (k.testBit(i)) {
                add(base);
            }
        }
        // Wipes the copy of the input point before it is dropped.
        base.clean();
        return this;
    }

    public void clean() {
        // Overwrites the coordinates as well as marking infinity, so no old value remains.
        x.assign(curve.getPf().ZERO);
        y.assign(curve.getPf().ZERO);
        zero = true;
    }

    private void dbl() {
        if (zero) {
            return;
        }
        // A point with y = 0 is its own negative, so its double is infinity; this also avoids
        // inverting 2y = 0.
        if (y.isZero()) {
            zero = true;
            return;
        }
        PrimeField pf = curve.getPf();
        // l = (3x^2 + a) / 2y
        PrimeFieldElem x2 = pf.newElem(x).sqr();
        // Forms 3x^2 by adding x^2 three times.
        PrimeFieldElem l = pf.newElem(x2).add(x2).add(x2).add(curve.getA())
                .mul(pf.newElem(y).add(y).inv());
        setFromSlope(l, x);
    }

    private void add(ECurvePfPoint p) {
        if (p.zero) {
            return;
        }
        if (zero) {
            // Infinity plus p is p.
            assign(p);
            return;
        }
        // Same x means either the same point, which needs the doubling slope, or its negative,
        // which sums to infinity. The chord slope would divide by zero in both cases.
        if (x.isEqual(p.x)) {
            if (y.isEqual(p.y)) {
                dbl();
            } else {
                zero = true;
            }
            return;
        }
        PrimeField pf = curve.getPf();
        // l = (y2 - y1) / (x2 - x1)
        PrimeFieldElem l = pf.newElem(p.y).sub(y).mul(pf.newElem(p.x).sub(x).inv());
        setFromSlope(l, p.x);
    }

    /**
     * x3 = l^2 - x1 - x2, y3 = l(x1 - x3) - y1, with x1, y1 this point.
     */
    private void setFromSlope(PrimeFieldElem l, PrimeFieldElem x2) {
        PrimeField pf = curve.getPf();
        // Both results are computed before anything is assigned, since y3 needs the old x and y.
        PrimeFieldElem x3 = pf.newElem(l).sqr().sub(x).sub(x2);
        PrimeFieldElem y3 = pf.newElem(x).sub(x3).mul(l).sub(y);
        x.assign(x3);
        y.assign(y3);
    }
}
