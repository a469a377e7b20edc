/*
 * Holds an arbitrary-size integer in a BigInteger and converts it to and from little-endian
 * unsigned bytes and hex strings. Methods that change the value replace the BigInteger and return
 * this, so calls can be chained. PrimeFieldElem.pow reads such a value as an exponent, one bit at
 * a time, through bitLength and testBit.
 */
package by.peltelin.crypto.math;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.utils.BytesCvt;

import java.math.BigInteger;

public class AvmBig {
    private BigInteger val;

    /**
     * One-byte little-endian images that the shared ZERO, ONE and TWO instances are built from.
     */
    private static final byte[] zero_bytes = {0};
    public static final AvmBig ZERO = new AvmBig(AvmBig.zero_bytes);

    private static final byte[] one_bytes = {1};
    public static final AvmBig ONE = new AvmBig(AvmBig.one_bytes);

    private static final byte[] two_bytes = {2};
    public static final AvmBig TWO = new AvmBig(AvmBig.two_bytes);

    public AvmBig() {
        this.val = new BigInteger("0");
    }

    public AvmBig(AvmBig v) {
        this();
        this.assign(v);
    }

    public AvmBig(byte[] v) {
        this.fromLeBytes(v);
    }

    public void clean() {
        this.val = new BigInteger("0");
    }

    public boolean isZero() {
        return this.val.signum() == 0;
    }

    /**
     * revBytes is given a clone of v, so the caller's array is never passed to it. The bytes are
     * reversed to big-endian and read as unsigned, so {0x80} gives 128 and not -128.
     */
    public AvmBig fromLeBytes(byte[] v) {
        this.val = PrimeField.fromUByteArray(BytesCvt.revBytes(v.clone()));
        return this;
    }

    /**
     * Zero gives an empty array, because toUByteArray drops the lone 0x00 sign byte. 255 gives
     * {0xFF}.
     */
    public byte[] toLeBytes() {
        return BytesCvt.revBytes(PrimeField.toUByteArray(this.val));
    }

    public AvmBig fromLeString(String s) {
        String extS;
        // A single hex digit gets a leading "0" so the parser receives a whole byte: "5" becomes
        // "05", which is {5}.
        if (s.length() == 1) {
            extS = "0" + s;
        } else {
            extS = s;
        }

        byte[] b = HexBytesCvt.hexStringToByteArray(extS);
        return this.fromLeBytes(b);
    }

    public String toLeString() {
        String res = HexBytesCvt.bytes2Hex(this.toLeBytes());
        // This undoes the padding above: zero's empty array prints as "0", and a lone byte "05"
        // prints as "5".
        if (res.length() == 0) {
            return "0";
        }
        if (res.length() == 2 && res.subSequence(0, 1).equals("0")) {
            return res.substring(1);
        }
        return res;
    }

    public AvmBig assign(AvmBig v) {
        this.val = new BigInteger(v.val.toString());
        return this;
    }

    public AvmBig assign(BigInteger v) {
        this.val = new BigInteger(v.toString());
        return this;
    }

    public int bitLength() {
        return this.val.bitLength();
    }

    public boolean testBit(int i) {
        return this.val.testBit(i);
    }

    /**
     * Shifts in place, so 13 shr 2 leaves 3.
     */
    public AvmBig shr(int bits) {
        this.val = this.val.shiftRight(bits);
        return this;
    }

    public int compareTo(AvmBig b) {
        return this.val.compareTo(b.val);
    }

    /**
     * Refuses any result below zero. For example, 5 - 3 leaves 2, but 3 - 5 throws and leaves the
     * value unchanged.
     */
    public AvmBig sub(AvmBig b) {
        if (this.val.compareTo(b.val) < 0) {
            throw new IllegalArgumentException("AvmBig Error. \u0412ifference less than zero");
        }

        this.val = this.val.subtract(b.val);
        return this;
    }
}
