/*
 * Represents an element of a PrimeField as a BigInteger held in [0, p). fromLeBytes reduces its
 * input mod p, and add, sub and neg correct their results back into that range. Arithmetic changes
 * this element and returns it, so a caller that needs to keep an operand must first copy it with
 * newElem(a). pow raises the element to an AvmBig exponent by square-and-multiply, starting from
 * the field's ONE.
 */
package by.peltelin.crypto.math;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.utils.BytesCvt;

import java.math.BigInteger;
import java.util.Arrays;

public class PrimeFieldElem {
    private PrimeField field;
    private BigInteger val;

    public PrimeFieldElem(PrimeField f) {
        this.field = f;
        this.val = new BigInteger("0");
    }

    public PrimeFieldElem assign(PrimeFieldElem b) {
        this.val = b.val;
        return this;
    }

    public boolean isOne() {
        return this.val.equals(BigInteger.ONE);
    }

    public boolean isZero() {
        return this.val.signum() == 0;
    }

    public boolean isEqual(PrimeFieldElem b) {
        return this.val.compareTo(b.val) == 0;
    }

    /**
     * Both operands are below p, so the sum is below 2p and a single subtraction is enough. With
     * p=7, 5+4=9 becomes 2.
     */
    public PrimeFieldElem add(PrimeFieldElem b) {
        this.val = this.val.add(b.val);
        if (this.val.compareTo(this.field.getP()) >= 0) {
            this.val = this.val.subtract(this.field.getP());
        }
        return this;
    }

    public PrimeFieldElem sub(PrimeFieldElem b) {
        // p is added first when this is smaller than b, so the result never goes negative. With
        // p=7, 2-5 is 2+7-5=4.
        if (this.val.compareTo(b.val) == -1) {
            this.val = this.val.add(this.field.getP());
        }
        this.val = this.val.subtract(b.val);
        return this;
    }

    public PrimeFieldElem neg() {
        // Zero stays zero instead of becoming p, which keeps the value below p.
        if (this.val.signum() != 0) {
            this.val = this.field.getP().subtract(this.val);
        }
        return this;
    }

    public PrimeFieldElem mul(PrimeFieldElem b) {
        this.val = this.val.multiply(b.val).mod(this.field.getP());
        return this;
    }

    public PrimeFieldElem sqr() {
        return this.mul(this);
    }

    public PrimeFieldElem inv() {
        // BigInteger.modInverse throws ArithmeticException when no inverse exists, which is the
        // case for zero.
        this.val = this.val.modInverse(this.field.getP());
        return this;
    }

    public byte[] toLeBytes() {
        return BytesCvt.revBytes(PrimeField.toUByteArray(this.val));
    }

    public byte[] toLeBytes(int len) {
        int elemBytes = this.field.getElemBytes();
        // len must be at least the field's byte size so that any reduced value fits. Higher bytes
        // stay zero: in a 32-byte field, 1 gives {1,0,…,0}.
        if (len < elemBytes) {
            throw new IllegalArgumentException("Error. Expected length >= " + elemBytes + ", real:" + len);
        }

        byte[] res = new byte[len];
        this.copyLeBytes(res, 0);
        return res;
    }

    public void copyLeBytes(byte[] to, int pos) {
        // Only the significant bytes are written (none for zero), so bytes of `to` beyond them
        // keep whatever they held. The temporary copy is zeroed afterwards.
        byte[] res = this.toLeBytes();
        System.arraycopy(res, 0, to, pos, res.length);
        Arrays.fill(res, (byte) 0);
    }

    public PrimeFieldElem fromLeBytes(byte[] b) {
        // Empty input is turned into zero here because fromUByteArray reads b[0]. Longer input
        // that is p or more is reduced mod p.
        if (b.length == 0) {
            this.val = new BigInteger("0");
            return this;
        }
        this.val = PrimeField.fromUByteArray(BytesCvt.revBytes(b.clone())).mod(this.field.getP());
        return this;
    }

    public String toLeString() {
        String res = HexBytesCvt.bytes2Hex(this.toLeBytes());
        if (res.length() == 0) {
            return "0";
        }
        if (res.length() == 2 && res.subSequence(0, 1).equals("0")) {
            return res.substring(1);
        }
        return res;
    }

    public PrimeFieldElem fromLeString(String s) {
        String extS;
        if (s.length() == 1) {
            extS = "0" + s;
        } else {
            extS = s;
        }

        byte[] b = HexBytesCvt.hexStringToByteArray(extS);
        return this.fromLeBytes(b);
    }

    public PrimeFieldElem div2() {
        // Multiplies by the inverse of 2. With p=7 that inverse is 4, so 6 becomes 24 mod 7 = 3.
        return this.mul(this.field.newElem("2").inv());
    }

    public PrimeFieldElem pow(AvmBig exp) {
        // Bits are scanned from the most significant down. res is kept apart from this, which
        // stays the base throughout. For exp=5 (binary 101): 1 → 1·a = a → a² → a⁴·a = a⁵. An
        // exponent of zero gives ONE.
        int bl = exp.bitLength();
        PrimeFieldElem res = this.field.newElem();
        res.assign(this.field.ONE);
        for (int i = bl; i > 0; i--) {
            res.sqr();
            if (exp.testBit(i - 1)) {
                res.mul(this);
            }
        }
        this.assign(res);
        return this;
    }
}
