/*
 * Runs the belt block cipher, counter mode, MAC, hash, key wrap and key repacking on slices of
 * BeltBlock.H and compares the results with fixed values. Every input is a fresh copy of a slice,
 * so operations that work in place never change the table for later steps.
 */
package by.peltelin.crypto.avcj.belt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import by.peltelin.crypto.avcj.utils.HexBytesCvt;

import org.junit.Test;

import java.util.Arrays;

/**
 * Test vectors of STB 34.101.31, appendix A. Inputs are parts of the table H.
 */
public class BeltTest {

    private static byte[] h(int from, int to) {
        return Arrays.copyOfRange(BeltBlock.H, from, to);
    }

    private static int[] key(int from) {
        // Takes 32 bytes of the table from the given offset as the key and turns them into the int
        // form the block functions take.
        return new BeltKey(h(from, from + 32)).getEncoded();
    }

    private static String hex(byte[] b) {
        return HexBytesCvt.bytes2Hex(b);
    }

    /** Tables A.1 and A.4. */
    @Test
    public void block() {
        byte[] x = h(0, 16);
        BeltBlock.enc(x, key(128));
        assertEquals("69CCA1C93557C9E3D66BC3E0FA88FA6E", hex(x));
        BeltBlock.dec(x, key(128));
        assertArrayEquals(h(0, 16), x);

        x = h(64, 80);
        BeltBlock.dec(x, key(160));
        assertEquals("0DC5300600CAB840B38448E5E993F421", hex(x));
    }

    /** Tables A.15 and A.16, the stream cut into uneven parts. */
    @Test
    public void ctr() {
        BeltCTR ctr = new BeltCTR();
        ctr.init(new BeltKey(h(128, 160)));
        ctr.reset(h(192, 208));
        byte[] x = h(0, 48);
        // The 48 bytes are processed as 15, 7 and 26 bytes, parts that cross 16-byte block
        // boundaries, so the mode must carry its keystream position between calls.
        ctr.update(x, 0, 15);
        ctr.update(x, 15, 7);
        ctr.update(x, 22, 26);
        assertEquals("52C9AF96FF50F64435FC43DEF56BD797D5B5B1FF79FB41257AB9CDF6E63E81F8"
                + "F00341473EAE409833622DE05213773A", hex(x));

        ctr.init(new BeltKey(h(160, 192)));
        // This reset takes the whole 256-byte table together with 208, unlike the 16-byte reset
        // above; the 44 bytes are then processed as 11 and 33.
        ctr.reset(h(0, 256), 208);
        x = h(64, 108);
        ctr.update(x, 0, 11);
        ctr.update(x, 11, 33);
        assertEquals("DF181ED008A20F43DCBBB93650DAD34B389CDEE5826D40E2D4BD80F49A93F5D2"
                + "12F6333166456F169043CC5F", hex(x));
    }

    /** belt-mac A.17, belt-hash A.23, belt-kwp A.21 and belt-keyrep A.28, built on the block. */
    @Test
    public void modesOnTheBlock() {
        BeltHmac mac = new BeltHmac();
        mac.init(new BeltKey(h(128, 160)));
        mac.update(h(0, 13));
        assertEquals("7260DA60138F96C9", hex(mac.getHmac()));

        BeltMD md = new BeltMD();
        md.update(h(0, 13), 0, 13);
        assertEquals("ABEF9725D4C5A83597A367D14494CC2542F20F659DDFECC961A3EC550CBA8C75",
                hex(md.getDigest()));

        BeltKeyWrap kw = new BeltKeyWrap();
        kw.init(new BeltKey(h(128, 160)), h(32, 48));
        assertEquals("49A38EE108D6C742E52B774F00A6EF98B106CBD13EA4FB0680323051BC04DF76"
                + "E487B055C69BCF541176169F1DC9F6C8", hex(kw.Wrap(h(0, 32))));

        // The level passed to key repacking is 12 bytes, the first set to 1.
        byte[] level = new byte[12];
        level[0] = 1;
        BeltKeyRep krp = new BeltKeyRep();
        krp.init(h(128, 160), level);
        assertEquals("76E166E6AB21256B6739397B672B879614B81CF05955FC3AB09343A745C48F77",
                hex(krp.getKey(h(32, 48), 32)));
    }
}
