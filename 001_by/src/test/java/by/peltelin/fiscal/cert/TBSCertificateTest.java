/*
 * Builds DER certificate bodies by hand with tlv and checks two things. TBSCertificate must parse
 * the subject's CN and O both with and without the optional version. An extension value holding a
 * string inside an OCTET STRING must read back. name builds a subject, tbs assembles a whole body,
 * and subject parses one and pulls out the first value for an attribute OID.
 */
package by.peltelin.fiscal.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.peltelin.fiscal.asn1.ASN1InputStream;
import by.peltelin.fiscal.asn1.ASN1ObjectIdentifier;
import by.peltelin.fiscal.asn1.ASN1Primitive;
import by.peltelin.fiscal.asn1.ASN1Sequence;
import by.peltelin.fiscal.asn1.ASN1String;
import by.peltelin.fiscal.asn1.DEROctetString;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The token's registration data come from the subject CN and O of its certificate (RFC 5280
 * layout, with or without the optional version) and from extensions holding a string.
 */
public class TBSCertificateTest {

    /**
     * Complete OBJECT IDENTIFIER elements (tag 0x06, length 3), placed before the value in each
     * name attribute.
     */
    private static final byte[] OID_CN = {0x06, 0x03, 0x55, 0x04, 0x03};
    private static final byte[] OID_O = {0x06, 0x03, 0x55, 0x04, 0x0A};

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.size();
        // The short length form is used below 128; otherwise 0x82 and two length bytes follow,
        // allowing contents up to 65535 bytes. A 300-byte O value gives 0x82, 0x01, 0x2C, and
        // every structure enclosing it takes the long form too.
        if (len < 0x80) {
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(content.toByteArray(), 0, len);
        return out.toByteArray();
    }

    private static byte[] name(String cn, String o) {
        return tlv(0x30,
                tlv(0x31, tlv(0x30, OID_CN, tlv(0x0C, cn.getBytes(StandardCharsets.UTF_8)))),
                tlv(0x31, tlv(0x30, OID_O, tlv(0x13, o.getBytes(StandardCharsets.US_ASCII)))));
    }

    private static byte[] tbs(boolean withVersion, String org) {
        // The version is an explicit [0] INTEGER 2, left out entirely when withVersion is false,
        // so the parser must find the serial in either position.
        byte[] version = withVersion ? tlv(0xA0, tlv(0x02, new byte[] {2})) : new byte[0];
        byte[] time = tlv(0x17, "240101000000Z".getBytes(StandardCharsets.US_ASCII));
        // The public key info is an algorithm SEQUENCE and a BIT STRING whose first content byte
        // is the count of unused bits.
        return tlv(0x30, version, tlv(0x02, new byte[] {1}), tlv(0x30, tlv(0x06, new byte[] {0x2A, 0x03})),
                name("Issuer CA", "Issuer Org"), tlv(0x30, time, time), name("Касса 7", org),
                tlv(0x30, tlv(0x30, tlv(0x06, new byte[] {0x2A, 0x03})), tlv(0x03, new byte[] {0, 1})));
    }

    private static String subject(byte[] tbs, String oid) {
        TBSCertificate cert = TBSCertificate.getInstance(ASN1Sequence.getInstance(tbs));
        return cert.getSubject().getRDNs(new ASN1ObjectIdentifier(oid).intern())[0].getFirst().getValue().toString();
    }

    @Test
    public void subjectIsReadWithAndWithoutVersion() {
        char[] longOrg = new char[300];
        Arrays.fill(longOrg, 'A');
        for (boolean withVersion : new boolean[] {true, false}) {
            byte[] tbs = tbs(withVersion, new String(longOrg));
            assertEquals("Касса 7", subject(tbs, "2.5.4.3"));
            assertEquals(new String(longOrg), subject(tbs, "2.5.4.10"));
        }
    }

    @Test
    public void extensionValueIsStringInOctetString() throws Exception {
        byte[] extnValue = tlv(0x04, tlv(0x13, "190000001".getBytes(StandardCharsets.US_ASCII)));
        ASN1Primitive outer = new ASN1InputStream(new ByteArrayInputStream(extnValue)).readObject();
        assertTrue(outer instanceof DEROctetString);
        ASN1Primitive inner = new ASN1InputStream(new ByteArrayInputStream(((DEROctetString) outer).getOctets())).readObject();
        assertEquals("190000001", ((ASN1String) inner).getString());
    }
}
