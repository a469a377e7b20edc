// Stands in for the public key infrastructure behind the fiscal server (the root certification
// authority, its subordinate CA "ПУЦ" and their revocation lists), made at run time for a test.
//
// A root CA signs the subordinate CA; the subordinate CA signs the fiscal server's TLS and ticket
// certificate and the tokens' certificates. Each CA issues its CRL; a CRL is issued anew with the
// next CRL number whenever a certificate is revoked. Keys are EC P-256, signatures ECDSA with
// SHA-256 (standing in for bign): certificates and CRLs are built with Bouncy Castle's ASN.1
// classes (org.bouncycastle:bcprov-jdk18on, on the test class path with Robolectric) and signed
// with java.security.

package stubs.fiscalserver;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class TestPki {

    static final long DAY = 24L * 60 * 60 * 1000;
    private static final AlgorithmIdentifier ECDSA_SHA256 = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);

    private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
    public final Ca root;
    public final Ca put;

    public TestPki() throws GeneralSecurityException {
        root = new Ca("CN=Тестовый корневой УЦ, O=Test PKI, C=BY", null);
        put = new Ca("CN=Тестовый ПУЦ АИС ККО, O=Test PKI, C=BY", root);
    }

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** A certificate signed by the subordinate CA; extensions are OID -> DER value, added as non-critical. */
    public X509Certificate issue(String subject, PublicKey key, Date notBefore, Date notAfter,
                                 Map<String, ASN1Encodable> extensions) throws GeneralSecurityException {
        return put.sign(subject, key, notBefore, notAfter, false, extensions);
    }

    /** The TLS (and ticket signing) certificate of a server at 127.0.0.1 / localhost. */
    X509Certificate issueServer(PublicKey key) throws GeneralSecurityException {
        Map<String, ASN1Encodable> ext = new LinkedHashMap<>();
        ext.put(Extension.subjectAlternativeName.getId(), new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
        ext.put(Extension.extendedKeyUsage.getId(), new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
        Date now = new Date();
        return issue("CN=Тестовый фискальный сервер, O=Test PKI, C=BY", key,
                new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), ext);
    }

    public static X509Certificate parse(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    /** A certification authority: its key, its certificate, the serials it revoked and its current CRL. */
    public final class Ca {
        public final X509Certificate certificate;
        private final KeyPair keys;
        private final X500Name name;
        private final Map<BigInteger, Date> revoked = new LinkedHashMap<>();
        private long crlNumber;
        private X509CRL crl;

        Ca(String subject, Ca issuer) throws GeneralSecurityException {
            keys = newKeyPair();
            name = new X500Name(subject);
            Date now = new Date();
            Date from = new Date(now.getTime() - 30 * DAY);
            // Each CA certificate has a fixed validity window: from 30 days before the CA is made
            // until 3650 days after.
            Date to = new Date(now.getTime() + 3650 * DAY);
            certificate = issuer == null
                    ? TestPki.this.sign(subject, keys.getPublic(), from, to, true, null, keys.getPrivate(), name)
                    : issuer.sign(subject, keys.getPublic(), from, to, true, null);
            reissueCrl();
        }

        X509Certificate sign(String subject, PublicKey key, Date notBefore, Date notAfter, boolean ca,
                             Map<String, ASN1Encodable> extensions) throws GeneralSecurityException {
            return TestPki.this.sign(subject, key, notBefore, notAfter, ca, extensions, keys.getPrivate(), name);
        }

        /** Its signing key, for a stand-in that is issued its certificate by this CA (the token's). */
        public PrivateKey privateKey() {
            return keys.getPrivate();
        }

        public synchronized void revoke(X509Certificate certificate) throws GeneralSecurityException {
            revoked.put(certificate.getSerialNumber(), new Date());
            reissueCrl();
        }

        public synchronized X509CRL crl() {
            return crl;
        }

        public synchronized long crlNumber() {
            return crlNumber;
        }

        private void reissueCrl() throws GeneralSecurityException {
            try {
                crlNumber++;
                Date now = new Date();
                V2TBSCertListGenerator gen = new V2TBSCertListGenerator();
                gen.setIssuer(name);
                gen.setSignature(ECDSA_SHA256);
                // The CRL dates are fixed: thisUpdate is always one minute before issue and
                // nextUpdate a week after. No new CRL is issued when nextUpdate passes; after
                // construction, only revoke() issues one.
                gen.setThisUpdate(new Time(new Date(now.getTime() - 60_000)));
                gen.setNextUpdate(new Time(new Date(now.getTime() + 7 * DAY)));
                for (Map.Entry<BigInteger, Date> e : revoked.entrySet()) {
                    // Every entry gets the fixed reason keyCompromise and the moment revoke() ran.
                    // Revoking the same serial again keeps its place in the map but takes the new
                    // moment, and it still raises the CRL number.
                    gen.addCRLEntry(new ASN1Integer(e.getKey()), new Time(e.getValue()), CRLReason.keyCompromise);
                }
                ExtensionsGenerator ext = new ExtensionsGenerator();
                ext.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber)));
                gen.setExtensions(ext.generate());
                TBSCertList tbs = gen.generateTBSCertList();
                byte[] der = new DERSequence(new ASN1Encodable[] {tbs, ECDSA_SHA256,
                        new DERBitString(TestPki.sign(keys.getPrivate(), tbs.getEncoded()))}).getEncoded();
                crl = (X509CRL) CertificateFactory.getInstance("X.509", "SUN").generateCRL(new ByteArrayInputStream(der));
            } catch (java.io.IOException e) {
                throw new GeneralSecurityException(e);
            }
        }
    }

    private X509Certificate sign(String subject, PublicKey key, Date notBefore, Date notAfter, boolean ca,
                                 Map<String, ASN1Encodable> extensions, PrivateKey issuerKey, X500Name issuer)
            throws GeneralSecurityException {
        try {
            V3TBSCertificateGenerator gen = new V3TBSCertificateGenerator();
            gen.setSerialNumber(new ASN1Integer(serials.incrementAndGet()));
            gen.setIssuer(issuer);
            gen.setSubject(new X500Name(subject));
            gen.setStartDate(new Time(notBefore));
            gen.setEndDate(new Time(notAfter));
            gen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
            gen.setSignature(ECDSA_SHA256);
            ExtensionsGenerator ext = new ExtensionsGenerator();
            // Basic constraints and key usage are always critical and depend only on the ca flag.
            // A CA gets keyCertSign and cRLSign with no path length limit; any other certificate
            // gets digitalSignature and keyAgreement, whatever it is for.
            ext.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            ext.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                    ? KeyUsage.keyCertSign | KeyUsage.cRLSign
                    : KeyUsage.digitalSignature | KeyUsage.keyAgreement));
            if (extensions != null) {
                for (Map.Entry<String, ASN1Encodable> e : extensions.entrySet()) {
                    ext.addExtension(new ASN1ObjectIdentifier(e.getKey()), false, e.getValue());
                }
            }
            gen.setExtensions(ext.generate());
            TBSCertificate tbs = gen.generateTBSCertificate();
            byte[] der = new DERSequence(new ASN1Encodable[] {tbs, ECDSA_SHA256,
                    new DERBitString(sign(issuerKey, tbs.getEncoded()))}).getEncoded();
            return parse(der);
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException(e);
        }
    }
}
