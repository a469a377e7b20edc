/*
 * Defines a prime field by its modulus p, which is checked for primality when the field is built.
 * It supplies ZERO and ONE elements and newElem factories that bind each PrimeFieldElem to this
 * field. Its static helpers convert between BigInteger and unsigned big-endian bytes, and AvmBig
 * and PrimeFieldElem both use them.
 */
package by.peltelin.crypto.math;

import by.peltelin.crypto.math.utils.BytesCvt;

import java.math.BigInteger;
import java.util.Arrays;

public class PrimeField {
    private BigInteger p;

    public PrimeFieldElem ZERO;
    public PrimeFieldElem ONE;

    private final static byte[] oneb = {1};

    /**
     * BigInteger.toByteArray adds a 0x00 sign byte when the top bit is set, and this helper drops
     * it: 128 is {0x00,0x80} and becomes {0x80}. Zero becomes an empty array.
     */
    public static final byte[] toUByteArray(BigInteger val) {
        byte[] res = val.toByteArray();
        if (res[0] == 0)
            return Arrays.copyOfRange(res, 1, res.length);

        return res;
    }

    public static final BigInteger fromUByteArray(final byte[] b) {
        // A leading byte with its high bit set would read as negative, so a zero byte is put in
        // front of it.
        if (b[0] < 0) {
            byte[] tmp = new byte[b.length + 1];
            tmp[0] = 0;
            System.arraycopy(b, 0, tmp, 1, b.length);
            return new BigInteger(tmp);
        }
        return new BigInteger(b);
    }

    public PrimeField(BigInteger prime) {
        this.p = prime;

        if (!prime.isProbablePrime(80))
            throw new IllegalArgumentException("Error. " + this.p.toString(16) + " is not prime");

        // ZERO and ONE are created only after p is set, because fromLeBytes reduces by
        // field.getP(). ZERO relies on a new element starting at 0.
        this.ZERO = new PrimeFieldElem(this);
        this.ONE = new PrimeFieldElem(this);
        this.ONE.fromLeBytes(oneb);
    }

    /**
     * The modulus comes in little-endian order. Primality is tested with certainty 100 here,
     * against 80 in the BigInteger constructor.
     */
    public PrimeField(byte[] primeBytes) {
        this.p = PrimeField.fromUByteArray(BytesCvt.revBytes(primeBytes.clone()));

        if (!this.p.isProbablePrime(100))
            throw new IllegalArgumentException("Error." + this.p.toString(16) + " is not frime");

        this.ZERO = new PrimeFieldElem(this);
        this.ONE = new PrimeFieldElem(this);
        this.ONE.fromLeBytes(oneb);
    }

    public BigInteger getP() {
        return this.p;
    }

    public int getElemBytes() {
        // Rounds the bit length up to whole bytes: a 255-bit p gives (255+7)/8 = 32.
        return (this.p.bitLength() + 7) / 8;
    }

    PrimeFieldElem newElem() {
        return new PrimeFieldElem(this);
    }

    public PrimeFieldElem newElem(byte[] b) {
        return newElem().fromLeBytes(b);
    }

    public PrimeFieldElem newElem(String s) {
        return newElem().fromLeString(s);
    }

    public PrimeFieldElem newElem(PrimeFieldElem a) {
        return newElem().assign(a);
    }

}
