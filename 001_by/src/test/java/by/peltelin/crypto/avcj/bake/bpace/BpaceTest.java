/*
 * Checks the curve constants from AuthCtxParams and runs the BPACE exchange between two sides
 * whose random numbers come from fixed hex strings, comparing the results with known values. Each
 * test rebuilds the field from the same little-endian constants. SideA and SideB change only where
 * their randomness and hello come from. Because each side reads its random string from the front
 * in call order, the values reached depend on the exact sequence of protocol calls.
 */
package by.peltelin.crypto.avcj.bake.bpace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;
import by.peltelin.crypto.math.AvmBig;
import by.peltelin.crypto.math.ECurvePf;
import by.peltelin.crypto.math.ECurvePfPoint;
import by.peltelin.crypto.math.PrimeField;
import by.peltelin.crypto.math.PrimeFieldElem;
import by.peltelin.fiscaltoken.crypto.AuthCtxParams;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * The level-128 curve of STB 34.101.45 and BPACE of STB 34.101.66 (test B.4 of its appendix).
 */
public class BpaceTest {

    /**
     * Each string is 96 hex characters, or 48 bytes, per side; the swu test also takes the first
     * 16 bytes of each.
     */
    private static final String RAND_A = "AD1362A8F9A3D42FBE1B8E6F1C88AAD5"
            + "0A4E8298BE0839E46F19409F637F4415572251DD0D39284F0F0390D93BBCE9EC";
    private static final String RAND_B = "0F51D91347617C20BD4AB07AEF4F26A1"
            + "F81B29D571F6452FF8B2B97F57E18A58BC946FEE45EAB32B06FCAC23A33F422B";

    private static byte[] hex(String s) {
        return HexBytesCvt.hexStringToByteArray(s);
    }

    private static PrimeField field() {
        return new PrimeField(AuthCtxParams.curve_p_lebytes);
    }

    /** Random bytes read in turn from a fixed string, as the standard's example prescribes. */
    private static class SideA extends BpaceA {
        private final byte[] rand;
        private int pos;

        SideA(String pwd, String rand) {
            init(field(), AuthCtxParams.curve_a_lebytes, AuthCtxParams.curve_b_lebytes,
                    AuthCtxParams.curve_q_lebytes);
            setP(pwd.getBytes(StandardCharsets.US_ASCII));
            this.rand = hex(rand);
        }

        @Override
        public byte[] getHello() {
            return new byte[0];
        }

        /**
         * Each request takes the next to.length bytes and moves the position on, so a draw beyond
         * the end of the string throws IndexOutOfBoundsException from System.arraycopy.
         */
        @Override
        public void genRandTo(byte[] to) {
            System.arraycopy(rand, pos, to, 0, to.length);
            pos += to.length;
        }
    }

    private static class SideB extends BpaceB {
        private final byte[] rand;
        private int pos;

        SideB(String pwd, String rand) {
            init(field(), AuthCtxParams.curve_a_lebytes, AuthCtxParams.curve_b_lebytes,
                    AuthCtxParams.curve_q_lebytes);
            setP(pwd.getBytes(StandardCharsets.US_ASCII));
            this.rand = hex(rand);
        }

        @Override
        public byte[] getHello() {
            return new byte[0];
        }

        @Override
        public void genRandTo(byte[] to) {
            System.arraycopy(rand, pos, to, 0, to.length);
            pos += to.length;
        }
    }

    /** G = (0, b^((p + 1) / 4)) is the standard's base point; it has prime order q. */
    @Test
    public void curveParams() {
        PrimeField pf = field();
        ECurvePf curve = new ECurvePf(pf, AuthCtxParams.curve_a_lebytes,
                AuthCtxParams.curve_b_lebytes);
        AvmBig q = new AvmBig(AuthCtxParams.curve_q_lebytes);
        BigInteger p = pf.getP();
        assertEquals(BigInteger.ONE.shiftLeft(256).subtract(BigInteger.valueOf(189)), p);
        // AuthCtxParams holds q little-endian while BigInteger reads big-endian, hence the
        // reversal before the primality check.
        assertTrue(new BigInteger(1, reverse(AuthCtxParams.curve_q_lebytes)).isProbablePrime(80));

        // Since p = 2^256 − 189 leaves 3 modulo 4, raising b to (p + 1) / 4 gives a square root of
        // b when one exists. At x = 0 the curve equation reduces to y² = b, and isOnCurve below
        // confirms the point.
        PrimeFieldElem y = curve.getB()
                .pow(new AvmBig().assign(p.add(BigInteger.ONE).shiftRight(2)));
        assertEquals("936A510418CF291E52F608C4663991785D83D651A3C9E45C9FD616FB3CFCF76B",
                HexBytesCvt.bytes2Hex(y.toLeBytes(32)));
        ECurvePfPoint g = curve.newPoint().set(pf.newElem(new byte[0]), y);
        assertTrue(g.isOnCurve());
        // With q prime, qG being zero while (q − 1)G, which is −G, is not zero shows that G has
        // order exactly q.
        assertTrue(curve.newPoint().assign(g).multiply(q).isZero());
        assertFalse(curve.newPoint().assign(g).multiply(new AvmBig(q).sub(AvmBig.ONE)).isZero());
    }

    /** bake-swu of Ra || Rb of test B.4. */
    @Test
    public void swu() {
        SideA a = new SideA("8086", RAND_A);
        // Thirty-two hex characters are 16 bytes, so the input is 16 bytes of RAND_A followed by
        // 16 bytes of RAND_B.
        ECurvePfPoint w = a.swu(hex(RAND_A.substring(0, 32) + RAND_B.substring(0, 32)));
        assertTrue(w.isOnCurve());
        assertEquals("014417D3355557317D2E2AB6D08754878D19E8D97B71FDC95DBB2A9B894D16D7",
                HexBytesCvt.bytes2Hex(w.getX().toLeBytes(32)));
        assertEquals("7704A0B5CAA9CDA10791E4760671E1050DDEAB7083A7458447866ADB01473810",
                HexBytesCvt.bytes2Hex(w.getY().toLeBytes(32)));
    }

    /** Test B.4: password "8086"; both sides reach the standard's K0 and K1. */
    @Test
    public void sidesAgree() throws Exception {
        SideA a = new SideA("8086", RAND_A);
        SideB b = new SideB("8086", RAND_B);
        // Messages alternate between the sides: A makes M0, B makes M1, A makes M2, B makes M3,
        // and A makes M4, which B then checks. Any exception from a step fails the test.
        MsgM3 m3 = b.getMsgM3(a.getMsgM2(b.getMsgM1(a.getMsgM0())));
        MsgM4 m4 = a.getMsgM4(m3);
        b.checkM4(m4);
        assertEquals("DAC4D8F411F9C523D28BBAAB32A5270E4DFA1F0F757EF8E0F30AF08FBDE1E7F4",
                HexBytesCvt.bytes2Hex(a.getK0()));
        assertEquals("54AC058284D679CF4C47D3D72651F3E4EF0D61D1D0ED5BAF8FF30B8924E599D8",
                HexBytesCvt.bytes2Hex(a.getK1()));
        assertArrayEquals(a.getK0(), b.getK0());
        assertArrayEquals(a.getK1(), b.getK1());
    }

    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
