package stubs.token;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the certificate a fiscal token carries (its ТСОК certificate) and for the signatures
 * the token makes. The certificate is X.509 v3 DER, made at run time with the JDK: EC P-256 keys,
 * ecdsa-with-SHA256 (a real token uses bign). Its subject carries what HidFiscalTokenInfo reads:
 * O = organisation, CN = cash register id; the extensions 1.3.6.1.4.1.12656.106.201.4 (serial
 * number) and 1.3.6.1.4.1.12656.106.201.8 (UNP) hold a UTF8String. The issuer signs with
 * ecdsa-with-SHA256, or sha256WithRSAEncryption when its key is RSA. It is issued by a test CA made
 * here too, unless the profile hands in another issuer (e.g. a CA of the server stand-ins' PKI).
 */
public final class TokenCertificate {

    static final String OID_SERIAL = "1.3.6.1.4.1.12656.106.201.4";
    static final String OID_UNP = "1.3.6.1.4.1.12656.106.201.8";
    private static final String OID_ECDSA_SHA256 = "1.2.840.10045.4.3.2";
    private static final String OID_RSA_SHA256 = "1.2.840.113549.1.1.11";
    private static final String OID_O = "2.5.4.10";
    private static final String OID_CN = "2.5.4.3";
    private static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";

    /** The issuer: its name (DER) and signing key, and its certificate. */
    public static final class Issuer {
        final byte[] name;
        final PrivateKey key;
        final byte[] certificate;

        /** A self-signed CA with a new key pair. */
        public Issuer(String organization, String commonName) {
            KeyPair keys = newKeyPair();
            name = name(organization, commonName);
            key = keys.getPrivate();
            long now = System.currentTimeMillis();
            certificate = build(BigInteger.ONE, name, name, new Date(now - 86_400_000L), new Date(now + 3650L * 86_400_000L),
                    keys.getPublic(), Der.seq(ext(OID_BASIC_CONSTRAINTS, Der.seq(Der.bool(true)))), key);
        }

        /** An existing CA (e.g. of the server stand-ins' test PKI) and its private key. */
        public Issuer(X509Certificate ca, PrivateKey key) throws CertificateEncodingException {
            this.name = ca.getSubjectX500Principal().getEncoded();
            this.key = key;
            this.certificate = ca.getEncoded();
        }

        public byte[] getCertificate() {
            return certificate.clone();
        }
    }

    final KeyPair keys;
    final byte[] der;

    /**
     * A token certificate valid from yesterday for five years.
     */
    TokenCertificate(String organization, String cashRegisterId, String serialNumber, String unp, Issuer issuer) {
        keys = newKeyPair();
        long now = System.currentTimeMillis();
        byte[] extensions = Der.seq(
                ext(OID_SERIAL, Der.utf8(serialNumber)),
                ext(OID_UNP, Der.utf8(unp)));
        der = build(BigInteger.valueOf(now), issuer.name, name(organization, cashRegisterId),
                new Date(now - 86_400_000L), new Date(now + 5L * 365 * 86_400_000L), keys.getPublic(), extensions,
                issuer.key);
    }

    /** ecdsa-with-SHA256 over the data with the token's key, DER (r, s). */
    byte[] sign(byte[] data) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initSign(keys.getPrivate());
            s.update(data);
            return s.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] build(BigInteger serial, byte[] issuer, byte[] subject, Date notBefore, Date notAfter,
                                PublicKey key, byte[] extensions, PrivateKey signer) {
        boolean rsa = "RSA".equals(signer.getAlgorithm());
        byte[] algorithm = rsa ? Der.seq(Der.oid(OID_RSA_SHA256), Der.tlv(0x05)) : Der.seq(Der.oid(OID_ECDSA_SHA256));
        byte[] tbs = Der.seq(
                Der.tagged(0, Der.integer(BigInteger.valueOf(2))),
                Der.integer(serial),
                algorithm,
                issuer,
                Der.seq(Der.time(notBefore), Der.time(notAfter)),
                subject,
                key.getEncoded(),
                Der.tagged(3, extensions));
        try {
            Signature s = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
            s.initSign(signer);
            s.update(tbs);
            return Der.seq(tbs, algorithm, Der.bits(s.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] name(String organization, String commonName) {
        return Der.seq(
                Der.set(Der.seq(Der.oid(OID_O), Der.utf8(organization))),
                Der.set(Der.seq(Der.oid(OID_CN), Der.utf8(commonName))));
    }

    private static byte[] ext(String oid, byte[] value) {
        return Der.seq(Der.oid(oid), Der.octets(value));
    }

    /** DER encoding of the few ASN.1 types a certificate needs. */
    static final class Der {

        static byte[] tlv(int tag, byte[]... parts) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (byte[] p : parts) {
                content.write(p, 0, p.length);
            }
            int len = content.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            if (len < 0x80) {
                out.write(len);
            } else {
                int n = len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
                out.write(0x80 | n);
                for (int i = n - 1; i >= 0; i--) {
                    out.write(len >>> (8 * i));
                }
            }
            byte[] c = content.toByteArray();
            out.write(c, 0, c.length);
            return out.toByteArray();
        }

        static byte[] seq(byte[]... parts) {
            return tlv(0x30, parts);
        }

        static byte[] set(byte[]... parts) {
            return tlv(0x31, parts);
        }

        static byte[] tagged(int n, byte[] inner) {
            return tlv(0xA0 | n, inner);
        }

        static byte[] bool(boolean v) {
            return tlv(0x01, new byte[]{(byte) (v ? 0xFF : 0)});
        }

        static byte[] integer(BigInteger v) {
            return tlv(0x02, v.toByteArray());
        }

        static byte[] utf8(String s) {
            return tlv(0x0C, s.getBytes(StandardCharsets.UTF_8));
        }

        static byte[] octets(byte[] b) {
            return tlv(0x04, b);
        }

        static byte[] bits(byte[] b) {
            return tlv(0x03, new byte[]{0}, b);
        }

        static byte[] time(Date date) {
            SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return tlv(0x17, f.format(date).getBytes(StandardCharsets.US_ASCII));
        }

        static byte[] oid(String dotted) {
            String[] arcs = dotted.split("\\.");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
            for (int i = 2; i < arcs.length; i++) {
                long v = Long.parseLong(arcs[i]);
                int groups = 1;
                while ((v >>> (7 * groups)) != 0) {
                    groups++;
                }
                for (int g = groups - 1; g >= 0; g--) {
                    out.write((int) ((v >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
                }
            }
            return tlv(0x06, out.toByteArray());
        }
    }
}
