package by.peltelin.crypto.conscrypt.pkcs7;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLBIOInputStream;
import by.peltelin.crypto.conscrypt.OpenSSLCRLHolder;
import by.peltelin.crypto.conscrypt.OpenSSLPKCS7Context;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;
import by.peltelin.crypto.conscrypt.util.ASN1FormatException;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implementation for PKCS#7
 */
public class PKCS7 {

    private OpenSSLPKCS7Context pkcs7Ctx;

    private ContentInfo contentInfo;

    private HashMap<SignerInfo, Long> currentSignerInfo;

    private boolean isDetached;

    private PKCS7ContentType type;

    private SignerInfo[] signerInfos;

    private Set<OpenSSLX509CertificateHolder> certificates;

    private Set<X509AttributeCertificate> atCertificates;

    private Set<OpenSSLCRLHolder> crls;

    private void initCtx() {
        this.pkcs7Ctx = new OpenSSLPKCS7Context();
    }


    /**
     * Load from input stream a PKCS#7
     *
     * @param in input stream
     * @throws ASN1FormatException In case BIO stream or PKCS#7 has wrong format
     * @throws PKCS7Exception      In case wrong PKCS#7
     * @throws IOException
     */
    public PKCS7(InputStream in) throws ASN1FormatException, PKCS7Exception, IOException {
        // bioIS is still null here if the OpenSSLBIOInputStream constructor throws, so the finally
        // block needs it to be created first.
        OpenSSLBIOInputStream bioIS = null;
        try {
            bioIS = new OpenSSLBIOInputStream(in, true);

            // All later parse steps read from this native context, so it must be set before any of
            // them run.
            this.pkcs7Ctx = new OpenSSLPKCS7Context(NativeCrypto.d2i_PKCS7_bio_bel(bioIS.getBioContext()));

            // parsetype fills the type field from the outer structure; parseContentInfo reads the
            // inner content and detached flag.
            parsetype();
            parseContentInfo();
            parseSignerInfos();
            parseCertificates();
            parseAttributeCertificates();
            parseCrls();
            // Keeps the context reachable until the native calls above are done.
            pkcs7Ctx.dummyTouch();
        } finally {
            bioIS.release();
            bioIS.close();
        }

    }

    /**
     * Load a PKCS#7 from a byte array
     *
     * @param bytes the encoded PKCS#7
     * @throws ASN1FormatException  In case BIO stream or PKCS#7 has wrong format
     * @throws PKCS7Exception       In case wrong PKCS#7
     * @throws IOException
     */
    public PKCS7(byte[] bytes) throws ASN1FormatException, PKCS7Exception, IOException {
        this(new ByteArrayInputStream(bytes));
    }

    /**
     * Create empty PKCS7
     */
    public PKCS7() {
        this.pkcs7Ctx = new OpenSSLPKCS7Context(NativeCrypto.PKCS7_new());
    }

    /**
     * Create PKCS7 with parameters
     *
     * @param type
     * @param contentInfo
     * @param isDetached
     * @param certificates
     * @param crls
     * @param signerInfos
     */
    public PKCS7(PKCS7ContentType type, ContentInfo contentInfo, boolean isDetached,
                 X509Certificate[] certificates, X509CRL[] crls, SignerInfo[] signerInfos) throws PKCS7Exception {
        // The context must exist before any setter, since each setter writes into it.
        initCtx();
        setType(type);
        // Signer infos are added before the content is set, and setSignerInfoDigests runs last
        // because it looks up the duplicated signer contexts that setSignerInfos records in
        // currentSignerInfo.
        setSignerInfos(signerInfos);
        setCertificates(certificates);
        setCrls(crls);
        setContentInfo(contentInfo);
        setDetached(isDetached);
        setSignerInfoDigests(signerInfos);
    }


    public PKCS7(ContentInfo contentInfo, X509Certificate[] certificates, SignerInfo[] signerInfos) throws PKCS7Exception {
        initCtx();
        setContentInfo(contentInfo);
        setCertificates(certificates);
        setSignerInfos(signerInfos);
    }

    public PKCS7(X509Certificate[] certificates, X509CRL[] crls) throws PKCS7Exception {
        initCtx();
        setCertificates(certificates);
        setCrls(crls);
    }

    /**
     * @return the pkcs7Ctx
     */
    public OpenSSLPKCS7Context getPKCS7Context() {
        return pkcs7Ctx;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(ContentInfo contentInfo) throws PKCS7Exception {
        this.contentInfo = contentInfo;

        // Creates the inner content of the given type before PKCS7_dataInit opens a BIO onto it.
        NativeCrypto.PKCS7_content_new(pkcs7Ctx, contentInfo.getContentType().getOid().getNid());
        long bioRef = 0;
        try {
            bioRef = NativeCrypto.PKCS7_dataInit(pkcs7Ctx, 0);
            NativeCrypto.BIO_write(bioRef, contentInfo.getContent(), 0, contentInfo.getContent().length);
            // dataFinal writes what was streamed into the BIO back into the structure; the BIO is
            // freed afterwards in finally, on success and on failure.
            NativeCrypto.PKCS7_dataFinal(pkcs7Ctx, bioRef);
            pkcs7Ctx.dummyTouch();
        } catch (IOException e) {
            // IOException from the native write is rethrown unchecked, so callers see no checked
            // exception here.
            throw new RuntimeException(e);
        } finally {
            if (bioRef != 0) {
                NativeCrypto.BIO_free_all(bioRef);
            }
        }
    }

    public boolean isDetached() {
        return isDetached;
    }

    public void setDetached(boolean isDetached) {
        this.isDetached = isDetached;
        NativeCrypto.PKCS7_set_detached(pkcs7Ctx, isDetached ? 1 : 0);
        pkcs7Ctx.dummyTouch();
    }

    public PKCS7ContentType getType() {
        return type;
    }

    public void setType(PKCS7ContentType type) {
        this.type = type;
        NativeCrypto.PKCS7_set_type(pkcs7Ctx, type.getOid().getNid());
        pkcs7Ctx.dummyTouch();
    }

    public X509AttributeCertificate[] getAttributeCertificates() {
        if (atCertificates != null && atCertificates.size() > 0) {
            return atCertificates.toArray(new X509AttributeCertificate[]{});
        }
        return new X509AttributeCertificate[]{};
    }

    public void setAttributeCertificates(X509AttributeCertificate... certificates) {
        this.atCertificates = new HashSet<X509AttributeCertificate>();

        for (X509AttributeCertificate cert : certificates) {
            try {
                // The certificate is re-parsed from its encoding so the native structure added to
                // the PKCS#7 is separate from the caller's object.
                X509AttributeCertificate attrCertCopy = new X509AttributeCertificate(NativeCrypto.d2i_X509AT(cert.getEncoded()), false);
                this.atCertificates.add(attrCertCopy);
                NativeCrypto.PKCS7_add_attribute_certificate(pkcs7Ctx, attrCertCopy.getContext());
            } catch (Exception e) {
                // Any failure for one certificate stops the loop; certificates added before it
                // stay in the set and in the native structure.
                throw new IllegalArgumentException("Can not parse certificate", e);
            }
        }

        pkcs7Ctx.dummyTouch();
    }

    /**
     * Get certificates from PKCS#7
     *
     * @return array with certificates. Empty array if there are not certificates
     */
    public X509Certificate[] getCertificates() {
        if (certificates != null && certificates.size() > 0) {
            return certificates.toArray(new X509Certificate[]{});
        }
        return new X509Certificate[]{};
    }

    /**
     * Set certificate
     *
     * @param certificates array with certificates
     */
    public void setCertificates(X509Certificate... certificates) {
        // Replaces the Java-side set, while PKCS7_add_certificate only appends, so calling this
        // twice leaves earlier certificates in the native structure.
        this.certificates = new HashSet<>();
        for (X509Certificate cert : certificates) {
            try {
                // A fresh native X509 is decoded from each certificate's DER encoding.
                OpenSSLX509CertificateHolder h = new OpenSSLX509CertificateHolder(NativeCrypto.d2i_X509(cert.getEncoded()), false);
                this.certificates.add(h);
                NativeCrypto.PKCS7_add_certificate(pkcs7Ctx, h.getContext());
                h.dummyTouch();
            } catch (CertificateEncodingException e) {
                throw new IllegalArgumentException("Can not parse certificate", e);
            }
        }

        pkcs7Ctx.dummyTouch();
    }

    /**
     * Converts CMS content to PKCS7
     *
     */
    public void convertFromCMS() throws CertificateEncodingException {
        // Each signer is matched to its issuer certificate from this PKCS#7; the result is null
        // when no certificate matches.
        for (SignerInfo si : getSignerInfos()) {
            si.setIssuerCert(getCertificate(si));
        }
        NativeCrypto.PKCS7_set_default_version(pkcs7Ctx);
        pkcs7Ctx.dummyTouch();
    }

    /**
     * Get crl from PKCS#7
     *
     * @return array with crls. Empty array if there are not crls
     */
    public X509CRL[] getCrls() {
        if (crls != null && crls.size() > 0) {
            return crls.toArray(new X509CRL[]{});
        }
        return new X509CRL[]{};
    }

    /**
     * Set crl
     *
     * @param crls array with crls
     */
    public void setCrls(X509CRL... crls) {
        // Same rule as setCertificates: the Java-side set is replaced, while native CRLs are only
        // appended.
        this.crls = new HashSet<>();
        for (X509CRL crl : crls) {
            try {
                OpenSSLCRLHolder h = new OpenSSLCRLHolder(NativeCrypto.d2i_X509_CRL(crl.getEncoded()), true);
                this.crls.add(h);
                NativeCrypto.PKCS7_add_crl(pkcs7Ctx, h.getContext());
            } catch (CRLException e) {
                throw new IllegalArgumentException("Can not parse CRL", e);
            }
        }
        pkcs7Ctx.dummyTouch();
    }

    public SignerInfo[] getSignerInfos() {
        return signerInfos;
    }

    private void setSignerInfoDigests(SignerInfo[] signerInfos) throws PKCS7Exception {
        // Only signers that carry a precomputed digest are touched; signers without one are left
        // unsigned here.
        for (SignerInfo si : signerInfos) {
            if (si.getDigest() != null) {
                //If user set prehashed digest need set this digest
                if (currentSignerInfo.get(si) == null) {
                    // A signer not passed to setSignerInfos has no duplicated context and cannot
                    // receive the digest.
                    throw new PKCS7Exception("Error set prehashed digest");
                }
                long curCtx = currentSignerInfo.get(si);
                // The digest goes into the duplicate held by this PKCS#7, not into the caller's
                // SignerInfo context, and signing follows so the signature covers the new
                // attribute.
                NativeCrypto.PKCS7_add1_attrib_digest(curCtx, si.getDigest());
                NativeCrypto.PKCS7_SIGNER_INFO_sign(curCtx);
            }

        }
    }

    /**
     * Set signer info
     *
     * @param signerInfos array with signer info
     */
    public void setSignerInfos(SignerInfo[] signerInfos) {

        this.signerInfos = signerInfos;

        // The map is kept across calls, so signers from earlier calls stay registered.
        if (currentSignerInfo == null) {
            currentSignerInfo = new HashMap<>();
        }

        for (SignerInfo si : signerInfos) {
            // The signer is duplicated so the PKCS#7 owns its own copy; the map links the caller's
            // object to that copy.
            long signerCtx = NativeCrypto.PKCS7_SIGNER_INFO_dup(si.getContext());
            NativeCrypto.PKCS7_add_signer(pkcs7Ctx, signerCtx);
            currentSignerInfo.put(si, signerCtx);
        }
        pkcs7Ctx.dummyTouch();
    }

    /**
     * Get certificate from signerInfo if exist
     *
     * @param si
     * @return
     */
    public X509Certificate getCertificate(SignerInfo si) {
        long certCtx = NativeCrypto.PKCS7_cert_from_signer_info(pkcs7Ctx, si.getContext());
        si.dummyTouch();
        pkcs7Ctx.dummyTouch();

        // A zero reference means no certificate in this PKCS#7 matches the signer.
        if (certCtx != 0) {
            // The holder does not own the reference, because the certificate belongs to the
            // PKCS#7.
            OpenSSLX509CertificateHolder temp = new OpenSSLX509CertificateHolder(certCtx, false);

            try {
                return OpenSSLX509Certificate.fromX509Der(temp.getEncoded());
            } catch (CertificateEncodingException e) {
                // An encoding failure is reported as no certificate rather than thrown.
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Verify PKCS#7 signer info
     *
     * @param info signer info
     * @return signer info which was verified
     * @throws PKCS7Exception      In case wrong PKCS7
     * @throws SignatureException  Signature doesn't verify
     */
    public SignerInfo verify(SignerInfo info, byte[] bytes) throws PKCS7Exception, SignatureException {
        return info.verify(this, bytes);
    }

    /**
     * Verify detached PKCS#7 signer info. Do not take into account match
     * between calculated message digest and it's value from signer info
     * because value not present
     *
     * @param info signer info
     * @return signer info which was verified
     * @throws PKCS7Exception      In case wrong PKCS7
     */
    public SignerInfo verifyDetached(SignerInfo info) throws PKCS7Exception {
        return info.verifyWithoutHashComparing(this);
    }

    /**
     * Verify PKCS#7 signer infos of all signers
     *
     * @return array with signer infos which have been verified
     * @throws PKCS7Exception      In case wrong PKCS7
     * @throws SignatureException Signature don't verify
     */
    public SignerInfo[] verify(byte[] bytes) throws PKCS7Exception, SignatureException {
        List<SignerInfo> res = new ArrayList<SignerInfo>();

        // Throws NullPointerException if signerInfos was never set, as with the
        // certificate-and-CRL constructor.
        for (SignerInfo si : signerInfos) {
            SignerInfo signerInfo = verify(si, bytes);
            if (signerInfo != null) {
                res.add(signerInfo);
            }
        }

        // Returns null, not an empty array, when no signer verified.
        return (res.size() == 0) ? null : res.toArray(new SignerInfo[]{});
    }

    /**
     * Verify detached PKCS#7 signer infos of all signers
     *
     * @return array with signer infos which have been verified
     * @throws PKCS7Exception      In case wrong PKCS7
     * @throws SignatureException  Signature doesn't verify
     */
    public SignerInfo[] verify() throws PKCS7Exception, SignatureException {
        // A null data argument is passed on to each SignerInfo.verify call.
        return verify(null);
    }

    public byte[] getEncoded() {
        byte[] value = NativeCrypto.i2d_PKCS7_ctx(pkcs7Ctx);
        pkcs7Ctx.dummyTouch();
        return value;
    }


    /**
     * Parse PKCS7 type
     */
    private void parsetype() {
        this.type = PKCS7ContentType.getByNid(NativeCrypto.PKCS7_get_type_nid(pkcs7Ctx));
    }

    /**
     * Parse content info
     * @throws PKCS7Exception In case unknow PKCS7 type
     */

    private void parseContentInfo() throws PKCS7Exception {
        // The detached flag is read first because it decides below whether embedded content is
        // read.
        isDetached = (NativeCrypto.PKCS7_get_detached(pkcs7Ctx) == 1);

        long pkcs7ContentRef = NativeCrypto.PKCS7_get_content(pkcs7Ctx);
        // contentInfo is always non-null after parsing, even with no inner content; its type stays
        // unset then.
        contentInfo = new ContentInfo();

        if (pkcs7ContentRef != 0) {
            // The holder does not own the inner content, which is freed with the outer PKCS#7.
            OpenSSLPKCS7Context pkcs7ontent = new OpenSSLPKCS7Context(pkcs7ContentRef, false);
            PKCS7ContentType type = PKCS7ContentType.getByNid(NativeCrypto.PKCS7_get_type_nid(pkcs7ontent));

            if (type == null) {
                throw new PKCS7Exception("Unknow PKCS7 type: " + NativeCrypto.PKCS7_get_type_nid(pkcs7ontent));
            }
            contentInfo.setContentType(type);
        }

        if (!isDetached) {
            byte[] content;
            // Reads the data up to 100 times and stops at the first non-empty result; if all reads
            // are empty or null, the last result is kept.
            for (int i = 0; i < 100; i++) {
                content = NativeCrypto.PKCS7_get_data(pkcs7Ctx);
                contentInfo.setContent(content);
                if (content != null && content.length > 0) {
                    break;
                }
            }
        }

    }

    /**
     * Parse signer infos
     */
    private void parseSignerInfos() {
        long signersStack = NativeCrypto.PKCS7_get_signer_info(pkcs7Ctx);
        // The count sizes the array, so every index from 0 to signersNum - 1 is filled.
        int signersNum = NativeCrypto.sk_PKCS7_SIGNER_INFO_num(signersStack);

        signerInfos = new SignerInfo[signersNum];
        for (int i = 0; i < signersNum; i++) {
            long signer = NativeCrypto.sk_PKCS7_SIGNER_INFO_value(signersStack, i);
            signerInfos[i] = new SignerInfo(signer);
        }
    }

    /**
     * Parse attribute certificates
     */
    private void parseAttributeCertificates() {
        long stackOfCertificates = NativeCrypto.PKCS7_get_attribute_certificates(pkcs7Ctx);
        // With no native stack the field stays null, and the getter then returns an empty array.
        if (stackOfCertificates != 0) {
            atCertificates = new HashSet<>();
            int certsNum = NativeCrypto.sk_X509AT_num(stackOfCertificates);
            for (int i = 0; i < certsNum; i++) {
                long certRef = NativeCrypto.sk_X509AT_value(stackOfCertificates, i);
                //Not copy, 'cause it will be free during PKCS7 free
                atCertificates.add(new X509AttributeCertificate(certRef, false));
            }
        }
    }

    /**
     * Parse certificate
     */
    private void parseCertificates() {
        long stackOfCertificates = NativeCrypto.PKCS7_get_certificates(pkcs7Ctx);
        if (stackOfCertificates != 0) {
            certificates = new HashSet<>();
            int certsNum = NativeCrypto.sk_X509_num(stackOfCertificates);
            for (int i = 0; i < certsNum; i++) {
                long certRef = NativeCrypto.sk_X509_value(stackOfCertificates, i);
                //Not copy, 'cause it will be free during PKCS7 free
                certificates.add(new OpenSSLX509CertificateHolder(certRef, false));
            }

        }
    }

    /**
     * Parse crl
     */
    private void parseCrls() {
        long stackOfCrls = NativeCrypto.PKCS7_get_crls(pkcs7Ctx);
        if (stackOfCrls != 0) {
            crls = new HashSet<>();
            int crlsNum = NativeCrypto.sk_X509_CRL_num(stackOfCrls);
            for (int i = 0; i < crlsNum; i++) {
                long crlRef = NativeCrypto.sk_X509_CRL_value(stackOfCrls, i);
                //Not copy, 'cause it will be free during PKCS7 free
                crls.add(new OpenSSLCRLHolder(crlRef, false));
            }
        }
    }
}
