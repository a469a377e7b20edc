/*
 * Verifies X.509 certificates and attribute certificates against a native OpenSSL store held by
 * each instance. Each constructor fills three native objects from its inputs. Trusted certificates
 * and CRLs go into the store, untrusted certificates go onto a stack, and a VerifyParams is bound
 * to the store. verify builds a fresh per-call stack from the untrusted certificates plus any
 * PKCS7 certificates and runs the native chain check through one shared store context. fillResult
 * then turns the built chain into a CertPath and a TrustAnchor. Attribute certificates are checked
 * by finding their owner and issuer among the untrusted certificates, verifying both as ordinary
 * certificates, then checking revocation and the signature.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLCRLHolder;
import by.peltelin.crypto.conscrypt.OpenSSLCertStack;
import by.peltelin.crypto.conscrypt.OpenSSLCertStore;
import by.peltelin.crypto.conscrypt.OpenSSLCertStoreContext;
import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CertVerify {
    /**
     * Native store holding the trusted certificates, CRLs, directory lookup locations and the
     * bound verify parameters; every verify call checks against it.
     */
    private OpenSSLCertStore certStore = new OpenSSLCertStore();
    /**
     * One store context reused by every verify call on this instance; verify initializes it per
     * call and cleans it up in its finally block.
     */
    private OpenSSLCertStoreContext storeCtx = new OpenSSLCertStoreContext();
    /**
     * Untrusted certificates given at construction; verify copies their references into a per-call
     * stack, and attribute verification searches it for the owner and the issuer.
     */
    private OpenSSLCertStack certStack = new OpenSSLCertStack();
    /**
     * CRLs passed in already as OpenSSLX509CRL are kept here, apart from crls, so dummyTouch can
     * reach them after each verification.
     */
    private List<OpenSSLX509CRL> opensslCrls;
    private Set<OpenSSLCRLHolder> crls;
    private Set<OpenSSLX509CertificateHolder> certificates;
    private Set<OpenSSLX509CertificateHolder> trustedCertificates;
    private DirectoryCertPathParameters dirParameters;
    private PKIXBuilderParameters certPathBuildParams;
    /**
     * Set only by the boolean constructor or setRevocationEnabled; it gates the
     * attribute-certificate revocation check, while ordinary certificate checks follow the flags
     * in verifyParams.
     */
    private boolean revocationEnabled;
    private VerifyParams verifyParams;


    /**
     * Registers each configured directory with the native store as a lookup location; no
     * certificates or CRLs are given, so those fields stay null.
     */
    public CertVerify(DirectoryCertPathParameters directoryParameters, VerifyParams verifyParams) {
        if (directoryParameters == null) throw new IllegalArgumentException("DirectoryCertPathParameters cannot be null");
        this.setDirectoryCertPathParameters(directoryParameters);
        this.setVerifyParams(verifyParams);
    }

    /**
     * Copies the builder parameters, then gathers every certificate and CRL from each CertStore (a
     * null selector matches all) and the certificate of each trust anchor. The caller's
     * VerifyParams are used as given, so the revocation, policy, depth and date settings in the
     * builder parameters are not translated here.
     */
    public CertVerify(PKIXBuilderParameters certPathBuildParams, VerifyParams verifyParams) throws CertStoreException {
        if (certPathBuildParams == null)
            throw new IllegalArgumentException("PKIXBuilderParameters certificate path build parameters cannot be null.");

        this.certPathBuildParams = (PKIXBuilderParameters) certPathBuildParams.clone();

        Collection<Certificate> certs = new HashSet<Certificate>();
        Collection<Certificate> trustCerts = new HashSet<Certificate>();
        Collection<CRL> crls = new HashSet<CRL>();


        for (CertStore cs : this.certPathBuildParams.getCertStores()) {
            certs.addAll(cs.getCertificates(null));
            crls.addAll(cs.getCRLs(null));

        }

        for (TrustAnchor ta : certPathBuildParams.getTrustAnchors())
            trustCerts.add(ta.getTrustedCert());

        setTrustedCertificates(trustCerts);
        setCertificates(certs);
        setCRLs(crls);
        this.setVerifyParams(verifyParams);
    }

    /**
     * Gathers certificates, CRLs and anchors as the other PKIXBuilderParameters constructor does,
     * but builds its own VerifyParams from the builder parameters: revocation, policy switches,
     * max path length, initial policies and date become native flags and settings.
     */
    public CertVerify(PKIXBuilderParameters certPathBuildParams, boolean isRevocationEnabled) throws CertStoreException {
        if (certPathBuildParams == null)
            throw new NullPointerException("PKIXBuilderParameters certificate path build parameters cannot be null.");

        this.certPathBuildParams = (PKIXBuilderParameters) certPathBuildParams.clone();

        Collection<Certificate> certs = new HashSet<Certificate>();
        Collection<Certificate> trustedCerts = new HashSet<Certificate>();
        Collection<CRL> crls = new HashSet<CRL>();


        for (CertStore cs : this.certPathBuildParams.getCertStores()) {
            certs.addAll(cs.getCertificates(null));
            crls.addAll(cs.getCRLs(null));

        }

        for (TrustAnchor ta : certPathBuildParams.getTrustAnchors())
            trustedCerts.add(ta.getTrustedCert());

        setTrustedCertificates(trustedCerts);
        setCertificates(certs);
        setCRLs(crls);

        VerifyParams params = new VerifyParams();
        long flags = 0;
        // Either the argument or the parameters' own revocation switch turns on CRL checking and
        // also records it in revocationEnabled for attribute verification.
        if (isRevocationEnabled || this.certPathBuildParams.isRevocationEnabled()) {
            // CRL checking flags for the native verifier
            flags |= 0x100cL;
            this.revocationEnabled = true;
        }
        // In PKIX parameters a negative max path length means no limit, so a native depth is set
        // only for zero or more; e.g. 2 sets depth 2, while -1 leaves the default.
        int depth = this.certPathBuildParams.getMaxPathLength();
        if (depth >= 0) {
            params.setDepth(depth);
        }

        if (this.certPathBuildParams.isAnyPolicyInhibited()) {
            // inhibit any-policy
            flags |= 0x200L;
        }
        if (this.certPathBuildParams.isExplicitPolicyRequired()) {
            // explicit policy required
            flags |= 0x100L;
        }

        if (this.certPathBuildParams.isPolicyMappingInhibited()) {
            // inhibit policy mapping
            flags |= 0x400L;
        }

        // Each initial policy OID string is added; an empty set adds none.
        for (String policy : this.certPathBuildParams.getInitialPolicies()) {
            params.addPolicy(policy);
        }

        // With no date in the parameters, the check time is fixed at construction, not at each
        // later verify call.
        Date date = this.certPathBuildParams.getDate();
        if (date == null)
            params.setDate(new Date());
        else
            params.setDate(date);

        // Flags are applied once, after all bits are ORed; e.g. revocation plus explicit policy
        // gives 0x100cL | 0x100L = 0x110cL.
        params.setFlags(flags);
        this.setVerifyParams(params);
    }

    /**
     * The given certificate goes into both the trusted set and the untrusted stack, and default
     * VerifyParams are set.
     */
    public CertVerify(X509Certificate trustedAuthority) {
        if (trustedAuthority == null)
            throw new IllegalArgumentException("X509Certificate authority certificate cannot be null.");
        this.setTrustedCertificates(Arrays.asList(trustedAuthority));
        this.setCertificates(Arrays.asList(trustedAuthority));
        this.setVerifyParams(new VerifyParams());

    }

    /**
     * With null certs the untrusted stack stays empty, and with null crls no CRLs are added; this
     * constructor adds no trusted certificates to the store.
     */
    public CertVerify(Collection<? extends X509Certificate> certs, Collection<? extends X509CRL> crls, VerifyParams verifyParams) {
        if (certs != null) {
            this.setCertificates(certs);
        }
        if (crls != null) {
            this.setCRLs(crls);
        }
        this.setVerifyParams(verifyParams);
    }

    /**
     * Array form of the collection constructor; each null array is skipped.
     */
    public CertVerify(X509Certificate[] certs, X509CRL[] crls, VerifyParams verifyParams) {
        if (certs != null) this.setCertificates(Arrays.asList(certs));
        if (crls != null) this.setCRLs(Arrays.asList(crls));
        this.setVerifyParams(verifyParams);
    }

    /**
     * Adds untrusted certificates, then trusted ones, then CRLs; each null array is skipped.
     */
    public CertVerify(X509Certificate[] certs, X509CRL[] crls, X509Certificate[] trusted, VerifyParams verifyParams) {
        if (certs != null) this.setCertificates(Arrays.asList(certs));
        if (trusted != null) this.setTrustedCertificates(Arrays.asList(trusted));
        if (crls != null) this.setCRLs(Arrays.asList(crls));
        this.setVerifyParams(verifyParams);
    }


    public boolean isRevocationEnabled() {
        return this.revocationEnabled;
    }

    public void setRevocationEnabled(boolean revocationEnabled) {
        this.revocationEnabled = revocationEnabled;
    }

    /**
     * Rejects null, keeps the Java object for getVerifyParams and binds its native context to the
     * store, so later native checks use these parameters.
     */
    private void setVerifyParams(VerifyParams verifyParams) {
        if (verifyParams == null)
            throw new IllegalArgumentException("VerifyParams == null");
        this.verifyParams = verifyParams;
        NativeCrypto.X509_STORE_set1_param(this.certStore.getNativeRef(), verifyParams.ctx);
    }

    /**
     * Keeps a clone of the parameters and registers each listed directory as a native lookup
     * location, with no single file given.
     */
    private void setDirectoryCertPathParameters(DirectoryCertPathParameters dirParams) {
        dirParameters = dirParams.clone();
        if (dirParameters != null && dirParameters.getDirectories() != null)
            for (String dir : dirParameters.getDirectories()) {
                NativeCrypto.X509_STORE_load_locations(this.certStore.getNativeRef(), null, dir);
            }
    }

    /**
     * Each certificate must be an X509Certificate, or the cast fails. It is wrapped in a holder,
     * kept in the trusted set and added to the native store as trusted. An encoding failure throws
     * IllegalArgumentException, and certificates processed before it stay in the store.
     */
    private void setTrustedCertificates(Collection<? extends Certificate> certificates) {
        if (certificates != null) {
            this.trustedCertificates = new HashSet<OpenSSLX509CertificateHolder>(certificates.size());

            for (Certificate cert : certificates) {
                try {

                    OpenSSLX509CertificateHolder h = OpenSSLX509CertificateHolder.getCertificateHolder((X509Certificate) cert);
                    this.trustedCertificates.add(h);
                    NativeCrypto.X509_STORE_add_cert(this.certStore.getNativeRef(), h.getContext());
                    h.dummyTouch();
                } catch (CertificateEncodingException e) {
                    throw new IllegalArgumentException("Can not parse certificate", e);
                }
            }
        }

    }

    /**
     * Same conversion as setTrustedCertificates, but the native certificate goes onto the
     * untrusted stack, so it can serve as an intermediate but not as a trust root.
     */
    private void setCertificates(Collection<? extends Certificate> certificates) {
        if (certificates != null) {
            this.certificates = new HashSet<OpenSSLX509CertificateHolder>(certificates.size());
            for (Certificate cert : certificates) {
                try {
                    OpenSSLX509CertificateHolder h = OpenSSLX509CertificateHolder.getCertificateHolder((X509Certificate) cert);
                    NativeCrypto.sk_X509_push(this.certStack.getNativeRef(), h.getContext());
                    this.certificates.add(h);
                    h.dummyTouch();
                } catch (CertificateEncodingException e) {
                    throw new IllegalArgumentException("Can not parse certificate", e);
                }

            }
        }

    }

    /**
     * CRLs that are already OpenSSLX509CRL are added with their own context; any other CRL must be
     * an X509CRL and is wrapped in a holder first. Both kinds go into the native store for
     * revocation checks.
     */
    private void setCRLs(Collection<? extends CRL> crls) {
        if (crls != null) {
            this.crls = new HashSet<OpenSSLCRLHolder>(crls.size());
            this.opensslCrls = new LinkedList<OpenSSLX509CRL>();

            for (CRL crl : crls) {
                if (crl instanceof OpenSSLX509CRL) {
                    this.opensslCrls.add((OpenSSLX509CRL) crl);
                    NativeCrypto.X509_STORE_add_crl(this.certStore.getNativeRef(), ((OpenSSLX509CRL) crl).getContext());
                } else {
                    OpenSSLCRLHolder h = OpenSSLCRLHolder.getCRLHolder((X509CRL) crl);
                    this.crls.add(h);
                    NativeCrypto.X509_STORE_add_crl(this.certStore.getNativeRef(), h.getContext());
                }
            }
        }
    }


    public VerifyParams getVerifyParams() {
        return this.verifyParams;
    }

    /**
     * Read-only view of the trusted holders, or null when no trusted certificates were given.
     */
    public Collection<? extends X509Certificate> getTrustedCertificates() {
        return this.trustedCertificates == null ? null : Collections.unmodifiableCollection(this.trustedCertificates);
    }


    /**
     * Read-only view of the wrapped CRLs only; CRLs passed in as OpenSSLX509CRL are held in
     * opensslCrls and do not appear here.
     */
    public Collection<? extends X509CRL> getCRLs() {
        return this.crls == null ? null : Collections.unmodifiableCollection(this.crls);
    }

    public DirectoryCertPathParameters getDirectoryCertPathParameters() {
        return this.dirParameters == null ? null : this.dirParameters.clone();
    }


    /**
     * Returns a clone, or null when the instance was not built from builder parameters.
     */
    public PKIXBuilderParameters getCertPathBuildParams() {
        return this.certPathBuildParams == null ? null : (PKIXBuilderParameters) this.certPathBuildParams.clone();
    }


    /**
     * Initializes the shared store context with the target certificate and a per-call untrusted
     * stack, runs the native chain check and turns the outcome into a CertVerifyResult.
     * Certificates carried in pkcs7 extend the untrusted set for this call only.
     */
    public CertVerifyResult verify(X509Certificate cert, PKCS7 pkcs7) throws InvalidAlgorithmParameterException {
        CertVerifyResult cvr = null;
        if (cert == null)
            throw new IllegalArgumentException("X509Certificate certificate cannot be null.");
        // A fresh stack per call keeps PKCS7 certificates out of the instance's certStack; it is
        // freed in finally.
        long x509Stack = NativeCrypto.sk_X509_new();

        try {
            OpenSSLX509CertificateHolder certHolder = OpenSSLX509CertificateHolder.getCertificateHolder(cert);
            // Pushes references from certStack, not duplicates; sk_X509_free later releases only
            // the stack, not the certificates.
            int n = NativeCrypto.sk_X509_num(this.certStack.getNativeRef());
            for (int i = 0; i < n; i++)
                NativeCrypto.sk_X509_push(x509Stack, NativeCrypto.sk_X509_value(this.certStack.getNativeRef(), i));
            if (pkcs7 != null) {
                long pkcs7CertStack = NativeCrypto.PKCS7_get_certificates(pkcs7.getPKCS7Context());
                int m = NativeCrypto.sk_X509_num(pkcs7CertStack);
                for (int i = 0; i < m; i++)
                    NativeCrypto.sk_X509_push(x509Stack, NativeCrypto.sk_X509_value(pkcs7CertStack, i));

            }
            int errCode = NativeCrypto.X509_STORE_CTX_init(this.storeCtx.getNativeRef(), this.certStore.getNativeRef(), certHolder.getContext(), x509Stack);
            // A negative init result is passed back as the result code and zero as an unspecified
            // error (1); no chain is read.
            if (errCode > 0) {
                // On failure the native error code becomes the result code, and fillResult reads
                // the context's chain as it stands after the failed check.
                if (NativeCrypto.X509_verify_cert(this.storeCtx.getNativeRef()) <= 0) {
                    errCode = NativeCrypto.X509_STORE_CTX_get_error(this.storeCtx.getNativeRef());
                    NativeCrypto.X509_verify_cert_error_string(errCode);
                    cvr = this.fillResult(new CertVerifyResult(errCode, new Date()));
                } else {
                    if (pkcs7 != null) {
                        pkcs7.getPKCS7Context().dummyTouch();
                    }
                    certHolder.dummyTouch();
                    if (certHolder.getVersion() == 999) {
                        cvr = new CertVerifyResult(999, new Date());
                    } else {
                        // Success is result code 0; fillResult adds the built path and anchor.
                        cvr = new CertVerifyResult(0, new Date());
                        cvr = this.fillResult(cvr);
                        this.verifyParams.dummyTouch();
                    }
                }
            } else
                cvr = new CertVerifyResult(errCode == 0 ? 1 : errCode, new Date());

        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Can not parse certificate", e);
        } catch (CertificateException e) {
            throw new IllegalArgumentException("Can not prepare certification path", e);
        } catch (NoSuchProviderException e) {
            throw new IllegalArgumentException("Can not find registered AvProvider", e);
        } finally {
            // Cleanup runs on every path, including exceptions, so the shared context is reset
            // before the next verify call; the per-call stack is then freed.
            NativeCrypto.X509_STORE_CTX_cleanup(this.storeCtx.getNativeRef());
            this.dummyTouch();
            NativeCrypto.sk_X509_free(x509Stack);

        }
        return cvr;

    }

    /**
     * Duplicates each native certificate in the verified chain so the result does not depend on
     * the context after cleanup. All but the last element form the CertPath, and the last becomes
     * the TrustAnchor; e.g. a chain of three gives a two-certificate path with index 2 as the
     * anchor. An empty chain yields an empty path and a null anchor.
     */
    private CertVerifyResult fillResult(CertVerifyResult cvr) throws CertificateException, NoSuchProviderException {
        TrustAnchor trustAnchor = null;
        ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        long chainCtx = NativeCrypto.X509_STORE_CTX_get_chain(this.storeCtx.getNativeRef());
        int num = NativeCrypto.sk_X509_num(chainCtx);
        if (num > 0) {
            for (int i = 0; i < (num - 1); i++) {
                long certRef = NativeCrypto.sk_X509_value(chainCtx, i);
                OpenSSLX509Certificate copy = new OpenSSLX509Certificate(NativeCrypto.X509_dup(certRef));
                copy.dummyTouch();
                certificates.add(copy);
            }
            long trustRef = NativeCrypto.sk_X509_value(chainCtx, (num - 1));
            OpenSSLX509Certificate trustCopy = new OpenSSLX509Certificate(NativeCrypto.X509_dup(trustRef));
            trustCopy.dummyTouch();
            trustAnchor = new TrustAnchor(trustCopy, null);
        }
        // The path is built through the named provider's X.509 factory; a missing provider raises
        // NoSuchProviderException, which verify rethrows as IllegalArgumentException.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "AvAndroidProvider");
        CertPath certPath = cf.generateCertPath(certificates);
        cvr.setCertPath(certPath);
        cvr.setTrustAnchor(trustAnchor);


        return cvr;
    }

    /**
     * Calls dummyTouch on each held CRL, each certificate holder and each native wrapper; verify
     * calls it in its finally block after the native work.
     */
    private void dummyTouch() {
        if (this.opensslCrls != null)
            for (OpenSSLX509CRL crl : this.opensslCrls)
                crl.dummyTouch();
        if (this.certificates != null)
            for (OpenSSLX509CertificateHolder holder : this.certificates) {
                holder.dummyTouch();
            }
        if (this.trustedCertificates != null)
            for (OpenSSLX509CertificateHolder holder : this.trustedCertificates) {
                holder.dummyTouch();
            }


        this.certStack.dummyTouch();
        this.certStore.dummyTouch();
        this.storeCtx.dummyTouch();

    }


    /**
     * Verifies against the stored untrusted certificates only, with no PKCS7 certificates added.
     */
    public CertVerifyResult verify(X509Certificate cert) throws InvalidAlgorithmParameterException {
        return this.verify(cert, null);
    }

    /**
     * Checks validity at date first, then needs both the owner certificate and the attribute
     * certificate's issuer among the stored untrusted certificates; if either is missing, it
     * returns code 2.
     */
    private CertVerifyResult verifyAttrCertPath(X509AttributeCertificate cert, Date date) throws InvalidAlgorithmParameterException {

        try {
            cert.checkValidity(date);
        } catch (CertificateNotYetValidException e) {
            // Not yet valid gives code 9 and expired gives code 10, each carrying the exception;
            // no certificate lookup happens in these cases.
            return new CertVerifyResult(9, date, e);
        } catch (CertificateExpiredException e) {
            return new CertVerifyResult(10, date, e);
        }
        OpenSSLX509Certificate attrIssuerCert = null;
        OpenSSLX509Certificate ownerCert = null;

        // Linear scan that keeps only the first match for each role, and one certificate may fill
        // both roles; every entry is duplicated into a new wrapper, whether it matches or not.
        int n = NativeCrypto.sk_X509_num(this.certStack.getNativeRef());
        OpenSSLX509Certificate sh;
        X509CertSelector attrSelector = new X509CertSelector();
        attrSelector.setAttributeCertificate(cert);
        for (int i = 0; i < n; i++) {
            long curCertH = NativeCrypto.sk_X509_value(this.certStack.getNativeRef(), i);
            sh = new OpenSSLX509Certificate(NativeCrypto.X509_dup(curCertH));

            if (ownerCert == null && attrSelector.matchAttributeCertificate(sh)) {
                ownerCert = sh;
            }
            if (attrIssuerCert == null && attrSelector.matchAttributeCertificateIssuer(sh)) {

                attrIssuerCert = sh;
            }
        }

        if (ownerCert != null && attrIssuerCert != null) {
            // Owner and issuer must both pass full chain verification, and the first failing
            // result is returned unchanged; these checks use the store's parameters, not the date
            // argument.
            CertVerifyResult res1 = this.verify(ownerCert);
            if (!res1.isCertValid()) return res1;

            CertVerifyResult res2 = this.verify(attrIssuerCert);
            if (!res2.isCertValid()) return res2;

            // The attribute certificate's revocation is checked only when revocationEnabled is
            // set; a native result of -n returns code n, and 0 returns 1.
            if (this.isRevocationEnabled()) {
                // A result below zero is a negated error code, flipped back to positive for the
                // result; zero is reported as an unspecified error (X509_V_ERR_UNSPECIFIED).
                int errorCode = NativeCrypto.X509AT_isNotRevoked(this.certStore.getNativeRef(), attrIssuerCert.getContext(), cert.getContext());
                if (errorCode <= 0) {
                    NativeCrypto.X509_verify_cert_error_string(-errorCode);
                    return new CertVerifyResult(errorCode == 0 ? 1 : -errorCode, date);
                }
            }
            try {
                // The signature is checked last, with the issuer's public key; any exception
                // becomes code 7 with the cause attached.
                cert.verify(attrIssuerCert.getPublicKey());

            } catch (Exception e) {
                // X509_V_ERR_CERT_SIGNATURE_FAILURE
                return new CertVerifyResult(7, date, e);
            }
            attrIssuerCert.dummyTouch();
            this.dummyTouch();
            this.verifyParams.dummyTouch();
            // Success carries the current time, while the earlier failure results carry the date
            // argument.
            return new CertVerifyResult(0, new Date());
        }

        return new CertVerifyResult(2, date);

    }

    /**
     * Checks at the current time; a null certificate throws NullPointerException before any work
     * is done.
     */
    public CertVerifyResult verify(X509AttributeCertificate attrCert) throws InvalidAlgorithmParameterException {
        if (attrCert == null)
            throw new NullPointerException("X509Certificate certificate cannot be null.");
        return this.verifyAttrCertPath(attrCert, new Date());
    }


    /**
     * Same as the one-argument form, but validity is checked at a date the caller chooses.
     */
    public CertVerifyResult verify(X509AttributeCertificate attrCert, Date date) throws InvalidAlgorithmParameterException {
        if (attrCert == null)
            throw new NullPointerException("X509Certificate certificate cannot be null.");
        return this.verifyAttrCertPath(attrCert, date);
    }
}
