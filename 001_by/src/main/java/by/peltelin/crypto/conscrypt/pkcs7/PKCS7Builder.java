/*
 * Collects the parts of a PKCS#7 message through chained calls and hands them to the PKCS7
 * constructor in build(). The forData methods read the input fully and store it as a data-type
 * ContentInfo with the detached flag. The withCertificates and withRevocationLists methods add to
 * sets, and signedBy records signer builders and switches the type to signed data. build() runs
 * each signer builder, adds each signer's issuer certificate, and passes everything to PKCS7 as
 * arrays.
 */
package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PKCS7Builder {

    /**
     * Sets hold each certificate and CRL once, judged by equals, however often it is added.
     */
    private Set<X509Certificate> certificates = new HashSet<X509Certificate>();

    private Set<X509CRL> crls = new HashSet<X509CRL>();

    private boolean isDetached;

    private PKCS7ContentType type;

    private ContentInfo contentInfo;

    /**
     * Iteration order of this set decides the order of signer infos in the built PKCS7, not the
     * order of signedBy calls.
     */
    private Set<SignerInfoBuilder> signerInfoBuilders = new HashSet<SignerInfoBuilder>();

    /**
     * Instances come only from newBuilder().
     */
    private PKCS7Builder() {
    }

    public static PKCS7Builder newBuilder() {
        return new PKCS7Builder();
    }

    /**
     * A later call to any forContent or forData method replaces the earlier content and detached
     * flag.
     */
    public PKCS7Builder forContent(ContentInfo contentInfo, boolean isDetached) {
        this.contentInfo = contentInfo;
        this.isDetached = isDetached;
        return this;
    }

    public PKCS7Builder forDetachedData(InputStream is) throws IOException {
        return forData(is, true);
    }

    public PKCS7Builder forDetachedData(byte[] data) throws IOException {
        return forData(new ByteArrayInputStream(data), true);
    }

    public PKCS7Builder forAttachedData(byte[] data) throws IOException {
        return forData(new ByteArrayInputStream(data), false);
    }

    public PKCS7Builder forData(byte[] data, boolean isDetached) throws IOException {
        return forData(new ByteArrayInputStream(data), isDetached);
    }

    public PKCS7Builder forData(InputStream is, boolean isDetached) throws IOException {
        // Reads the stream to its end.
        // A null stream throws NullPointerException here.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks. A 10000-byte stream arrives as 4096, 4096 and 1808 bytes.
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        byte[] content = bos.toByteArray();

        return forContent(new ContentInfo(PKCS7ContentType.PKCS7_DATA, content), isDetached);
    }

    public PKCS7Builder withCertificates(X509Certificate... certificates) {
        if (certificates != null) {
            for (X509Certificate certificate : certificates) {
                this.certificates.add(certificate);
            }
        }
        return this;
    }

    public PKCS7Builder withCertificates(Certificate... certificates) {
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                // A certificate that is not an X509Certificate throws ClassCastException here, and
                // the certificates before it stay added.
                this.certificates.add((X509Certificate) certificate);
            }
        }
        return this;
    }

    public PKCS7Builder withCertificates(Collection<? extends Certificate> certificates) {
        if (certificates != null) {
            for (Certificate certificate : certificates) {
                this.certificates.add((X509Certificate) certificate);
            }
        }
        return this;
    }

    public PKCS7Builder withRevocationLists(X509CRL... crls) {
        if (crls != null) {
            for (X509CRL crl : crls) {
                this.crls.add(crl);
            }
        }
        return this;
    }

    public PKCS7Builder withRevocationLists(CRL... crls) {
        if (crls != null) {
            for (CRL crl : crls) {
                this.crls.add((X509CRL) crl);
            }
        }
        return this;
    }

    public PKCS7Builder withRevocationLists(Collection<? extends CRL> crls) {
        if (crls != null) {
            for (CRL crl : crls) {
                this.crls.add((X509CRL) crl);
            }
        }
        return this;
    }

    public PKCS7Builder hashedWith(AlgorithmId... algorithms) {
        return this;
    }

    public PKCS7Builder hashedWith(Collection<AlgorithmId> algorithms) {
        return this;
    }

    public PKCS7Builder hashedWith(String... algorithms) {
        return this;
    }


    public PKCS7Builder signedBy(SignerInfoBuilder signerInfoBuilder) {
        // Sets the type to signed data even when the builder passed is null.
        type = PKCS7ContentType.PKCS7_SIGNED_DATA;
        if (signerInfoBuilder != null) {
            signerInfoBuilders.add(signerInfoBuilder);
        }
        return this;
    }

    public PKCS7 build() throws GeneralSecurityException, BuilderException, IOException {

        if (contentInfo == null) {
            forDetachedData((InputStream) null);
        }

        if (type == null) {
            // With no signedBy call, the message is plain data.
            type = PKCS7ContentType.PKCS7_DATA;
        }

        List<SignerInfo> signerInfos = new ArrayList<SignerInfo>();

        for (SignerInfoBuilder b : signerInfoBuilders) {
            SignerInfo si = b.build();
            signerInfos.add(si);
            // Each signer's issuer certificate goes into the certificate set, so the message
            // carries it. If it was already added with withCertificates, the set keeps one copy.
            certificates.add(si.getIssuerCert());
        }
        // The constructor applies type, signers, certificates, CRLs, content and detached flag in
        // that order, then any prehashed signer digests.
        return new PKCS7(
                type,
                contentInfo,
                isDetached,
                certificates.toArray(new X509Certificate[]{}),
                crls.toArray(new X509CRL[]{}),
                signerInfos.toArray(new SignerInfo[]{}));
    }
}
