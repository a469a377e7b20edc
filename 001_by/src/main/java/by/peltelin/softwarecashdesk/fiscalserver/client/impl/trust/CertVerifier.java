/*
 * Checks a server certificate chain given as DER byte arrays and returns an
 * AndroidCertVerifyResult whose status is 0 on success or a negative code. It parses the
 * certificates, checks the leaf's validity dates, then passes the chain's intermediates, all
 * stored CRLs and the system CA store's certificates to CertVerify, along with flags, the current
 * date and either an IP or a hostname. Engine codes are mapped to the negative codes that
 * convertVerifyStatusToString turns into messages. Trust anchors are loaded lazily by
 * ensureInitialized, which also registers a broadcast receiver that rebuilds them when the system
 * trust storage changes. The key store and the receiver are static and shared by every instance,
 * while the anchor list and the trust manager belong to each instance.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerify;
import by.peltelin.crypto.conscrypt.cert.verify.CertVerifyResult;
import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertVerifier {
    /**
     * Shared by all instances; it is reloaded whenever it is null or the calling instance has no
     * trust manager.
     */
    private static KeyStore sSystemKeyStore = null;
    /**
     * Created once per process, by the first instance that initializes with a non-null context.
     * Because it is an inner class, it reloads only that instance.
     */
    private static TrustStorageListener sTrustStorageListener = null;
    /**
     * Always true, so prepareFlags always sets the 16384 bit.
     */
    private static final boolean VERIFY_CERT_CHECK_TIME = true;
    private static final String OID_TLS_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String OID_ANY_EKU = "2.5.29.37.0";
    private static final String OID_SERVER_GATED_NETSCAPE = "2.16.840.1.113730.4.1";
    private static final String OID_SERVER_GATED_MICROSOFT = "1.3.6.1.4.1.311.10.3.3";
    /**
     * Per instance despite its prefix; null means ensureInitialized must rebuild it.
     */
    private X509TrustManagerImplementation sDefaultTrustManager = null;
    private final boolean needCrl;
    /**
     * Certificates read from the system store and passed to CertVerify as trust anchors; null
     * until the first successful load.
     */
    private List<X509Certificate> trustedCertificates;

    /**
     * The context may be null; no receiver is then registered, and CrlStorage receives null.
     */
    public CertVerifier(Context applicationContext, boolean needCrl) {
        this.applicationContext = applicationContext;
        this.needCrl = needCrl;
    }
    private Context applicationContext;

    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    /**
     * Collects the certificate stored under each alias and skips aliases that hold no certificate.
     * The cast requires every entry to be an X509Certificate.
     */
    private List<X509Certificate> initTrustedAnchors(KeyStore ks) throws KeyStoreException {
        List<X509Certificate> trusted = new ArrayList<>();
        Enumeration<String> en = ks.aliases();
        while (en.hasMoreElements()) {
            String alias = en.nextElement();
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            if (cert != null) {
                trusted.add(cert);
            }
        }
        return trusted;
    }

    /**
     * A null instance trust manager also forces a reload of the shared store and the anchors. An
     * IOException or KeyStoreException during the load is swallowed, which can leave
     * trustedCertificates null; verifyCertificate then returns -2.
     */
    private synchronized void ensureInitialized() throws CertificateException, KeyStoreException, NoSuchAlgorithmException {
        if (sSystemKeyStore == null || this.sDefaultTrustManager == null) {
            try {
                sSystemKeyStore = KeyStore.getInstance("AndroidCAStore");
                sSystemKeyStore.load(null);
                this.trustedCertificates = initTrustedAnchors(sSystemKeyStore);
                // Clearing the manager forces the next block to rebuild it against the store that
                // was just loaded.
                this.sDefaultTrustManager = null;
            } catch (IOException e) {
            } catch (KeyStoreException e2) {
            }
        }
        if (this.sDefaultTrustManager == null) {
            this.sDefaultTrustManager = createTrustManager(sSystemKeyStore);
        }
        if (this.applicationContext != null && sTrustStorageListener == null) {
            sTrustStorageListener = new TrustStorageListener();
            IntentFilter filter = new IntentFilter();
            // API 26 and later use three separate trust-related actions; older releases send a
            // single storage action.
            if (Build.VERSION.SDK_INT >= 26) {
                filter.addAction("android.security.action.KEYCHAIN_CHANGED");
                filter.addAction("android.security.action.KEY_ACCESS_CHANGED");
                filter.addAction("android.security.action.TRUST_STORE_CHANGED");
            } else {
                filter.addAction("android.security.STORAGE_CHANGED");
            }
            // Registers on the application context, so the receiver is not tied to the lifetime of
            // a shorter-lived context.
            this.applicationContext.getApplicationContext().registerReceiver(sTrustStorageListener, filter);
        }
    }

    /**
     * Initializes the platform's default TrustManagerFactory with the given store and wraps the
     * first X509TrustManager it can. On API 17 and later the wrapper passes the host through; on
     * older releases the host is dropped. An IllegalArgumentException moves the loop on to the
     * next manager, and null is returned if none can be wrapped.
     */
    private static X509TrustManagerImplementation createTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
        tmf.init(keyStore);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                try {
                    if (Build.VERSION.SDK_INT >= 17) {
                        return new X509TrustManagerJellyBean((X509TrustManager) tm);
                    }
                    return new X509TrustManagerIceCreamSandwich((X509TrustManager) tm);
                } catch (IllegalArgumentException e) {
                    if (tm != null) {
                        tm.getClass().getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clearing the manager makes ensureInitialized reread the store and the anchor list as well.
     */
    private synchronized void reloadDefaultTrustManager() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.sDefaultTrustManager = null;
        ensureInitialized();
    }

    /**
     * Throws IllegalArgumentException if the chain is null, empty or starts with null. It returns
     * -5 if the leaf cannot be parsed, -3 or -4 if the leaf is expired or not yet valid, -2 if
     * initialization or path building fails, and the converted engine code when CertVerify rejects
     * the chain. On success it returns 0 with the verified chain.
     */
    public synchronized AndroidCertVerifyResult verifyCertificate(byte[][] certChain, String host) throws KeyStoreException, NoSuchAlgorithmException {
        X509Certificate[] serverCertificates;
        if (certChain == null || certChain.length == 0 || certChain[0] == null) {
            throw new IllegalArgumentException("Expected non-null and non-empty certificate chain passed as |certChain|. |certChain|=" + Arrays.deepToString(certChain));
        }
        try {
            ensureInitialized();
        } catch (CertificateException e) {
            return new AndroidCertVerifyResult(-2);
        }
        List<X509Certificate> serverCertificatesList = new ArrayList<>();
        try {
            serverCertificatesList.add(createCertificateFromBytes(certChain[0]));
        } catch (CertificateException e2) {
            return new AndroidCertVerifyResult(-5);
        }
        // An intermediate that cannot be parsed is dropped, and verification continues with the
        // remaining certificates.
        for (int i = 1; i < certChain.length; i++) {
            try {
                serverCertificatesList.add(createCertificateFromBytes(certChain[i]));
            } catch (CertificateException e3) {
            }
        }
        serverCertificates = serverCertificatesList.toArray(new X509Certificate[0]);
        try {
            // Only the leaf's dates are checked here, against the current time.
            serverCertificates[0].checkValidity();
        } catch (CertificateExpiredException e4) {
            return new AndroidCertVerifyResult(-3);
        } catch (CertificateNotYetValidException e5) {
            return new AndroidCertVerifyResult(-4);
        }
        // Both values are set by ensureInitialized; if the store failed to load, they stay null
        // and the result is -2.
        if (this.sDefaultTrustManager == null || this.trustedCertificates == null) {
            return new AndroidCertVerifyResult(-2);
        }
        List<X509Certificate> verifiedChain = null;
        try {
            verifiedChain = avcCheckServerTrusted(serverCertificates, "AUTH", host, this.needCrl);
        } catch (CertValidityException e6) {
            return new AndroidCertVerifyResult(convertErrorCode(e6.getCode()));
        } catch (CertificateException e7) {
            return new AndroidCertVerifyResult(-2);
        }
        boolean isIssuedByKnownRoot = true;
        return new AndroidCertVerifyResult(0, isIssuedByKnownRoot, verifiedChain);
    }

    /**
     * Maps CertVerify result codes to this class's status codes. For example, engine code 10
     * becomes -3, which convertVerifyStatusToString reports as expired, and 23 becomes -9. Code 2
     * and every unlisted code become -2.
     */
    private int convertErrorCode(int code) {
        switch (code) {
            case 0:
                return 0;
            case 2:
            default:
                return -2;
            case 3:
                return -7;
            case 9:
                return -4;
            case 10:
                return -3;
            case 11:
            case 12:
                return -8;
            case 23:
                return -9;
        }
    }

    /**
     * Throws CertValidityException carrying the engine's code and message when the result is
     * invalid. On success it returns the engine's path followed by the trust anchor's certificate,
     * or an empty list if no path is returned. An InvalidAlgorithmParameterException is rewrapped
     * as a CertificateException, which the caller maps to -2.
     */
    private List<X509Certificate> avcCheckServerTrusted(X509Certificate[] chain, String authType, String host, boolean needCrl) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException("null or zero-length parameter");
        }
        List<X509Certificate> verifiedChain = new ArrayList<>();
        String subjectName = chain[0].getSubjectX500Principal().toString();
        X509Certificate cert = chain[0];
        List<X509Certificate> chainCerts = prepareCertificates(chain);
        CrlStorage crlStorage = new CrlStorage(this.applicationContext);
        List<OpenSSLX509CRL> openSSLX509CRLS = crlStorage.getAll();
        // A null result from CRL storage is treated as having no CRLs, so verification still runs.
        if (openSSLX509CRLS == null) {
            openSSLX509CRLS = new ArrayList<>();
        }
        List<OpenSSLX509Certificate> intermidiateCA = new ArrayList<>();
        PKCS7 pkcs7 = null;
        VerifyParams params = new VerifyParams();
        prepareFlags(params, needCrl);
        Date date = new Date();
        params.setDate(date);
        // With a null host, neither an IP nor a hostname is set.
        if (host != null) {
            if (isIP(host)) {
                String ip = extractIP(host);
                params.setIP(ip);
            } else {
                params.setHostname(host);
            }
        }
        try {
            X509Certificate[] certs = prepareInterCertificates(chainCerts, intermidiateCA);
            X509CRL[] crls = openSSLX509CRLS.toArray(new X509CRL[0]);
            X509Certificate[] trusted = this.trustedCertificates.toArray(new X509Certificate[0]);
            CertVerify certVerify = new CertVerify(certs, crls, trusted, params);
            // The leaf is verified alone; every other certificate is offered only as an
            // intermediate. The PKCS7 argument is null.
            CertVerifyResult verifyResult = certVerify.verify(cert, pkcs7);
            if (!verifyResult.isCertValid()) {
                throw new CertValidityException(verifyResult.getResultCode(), verifyResult.getResultMsg());
            }
            CertPath cPath = verifyResult.getCertPath();
            if (cPath != null) {
                for (Certificate cert0 : cPath.getCertificates()) {
                    verifiedChain.add((X509Certificate) cert0);
                }
                TrustAnchor anchor = verifyResult.getTrustAnchor();
                verifiedChain.add(anchor.getTrustedCert());
            }
            return verifiedChain;
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CertificateException(ex);
        }
    }

    /**
     * The base value is 16384 | 2 = 16386. When needCrl is true it becomes 16386 | 4096 | 8 | 4 =
     * 20494.
     */
    private void prepareFlags(VerifyParams params, boolean needCrl) {
        long f = VERIFY_CERT_CHECK_TIME ? 16384L : 0L;
        long f2 = f | 2;
        if (needCrl) {
            f2 = f2 | 4096 | 8 | 4;
        }
        params.setFlags(f2);
    }

    /**
     * Puts the chain's certificates first, followed by any extra CA certificates, keeping the
     * order of each list.
     */
    private X509Certificate[] prepareInterCertificates(List<X509Certificate> chainCerts, List<OpenSSLX509Certificate> intermediateCA) {
        List<X509Certificate> ca = new ArrayList<>();
        ca.addAll(chainCerts);
        ca.addAll(intermediateCA);
        return ca.toArray(new X509Certificate[0]);
    }

    /**
     * Skips index 0, the leaf, and adds chain[1] onward through CertUtils.addCertUniquely. A
     * one-element chain yields an empty list.
     */
    private List<X509Certificate> prepareCertificates(X509Certificate[] chain) {
        List<X509Certificate> certificates = new ArrayList<>();
        int i = 1;
        while (i < chain.length) {
            CertUtils.addCertUniquely(certificates, chain[i]);
            i++;
        }
        return certificates;
    }

    /**
     * ensureInitialized has normally run already in verifyCertificate, so the call here usually
     * does nothing.
     */
    private X509Certificate createCertificateFromBytes(byte[] derBytes) throws CertificateException, KeyStoreException, NoSuchAlgorithmException {
        ensureInitialized();
        X509Certificate fromX509Der = OpenSSLX509Certificate.fromX509Der(derBytes);
        return fromX509Der;
    }

    /**
     * Returns true when the certificate has no extended key usage, and false if reading it throws
     * NullPointerException. Otherwise it returns true only if an OID equals one of the values in
     * OID_TLS_SERVER_AUTH, OID_ANY_EKU, OID_SERVER_GATED_NETSCAPE or OID_SERVER_GATED_MICROSOFT.
     */
    private boolean verifyKeyUsage(X509Certificate certificate) throws CertificateException {
        List<String> ekuOids;
        try {
            ekuOids = certificate.getExtendedKeyUsage();
        } catch (NullPointerException e) {
            return false;
        }
        if (ekuOids == null) {
            return true;
        }
        for (String ekuOid : ekuOids) {
            if (ekuOid.equals("1.3.6.1.5.5.7.3.1") || ekuOid.equals("2.5.29.37.0") || ekuOid.equals("2.16.840.1.113730.4.1") || ekuOid.equals("1.3.6.1.4.1.311.10.3.3")) {
                return true;
            }
        }
        return false;
    }

    /**
     * On API 26 and later, a keychain or trust-store change always triggers a reload. A key-access
     * change triggers one only when KEY_ACCESSIBLE is false, and a missing extra defaults to
     * false. Reload failures are swallowed, so onReceive never throws them.
     */
    private final class TrustStorageListener extends BroadcastReceiver {
        private TrustStorageListener() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldReloadTrustManager = false;
            if (Build.VERSION.SDK_INT >= 26) {
                if ("android.security.action.KEYCHAIN_CHANGED".equals(intent.getAction()) || "android.security.action.TRUST_STORE_CHANGED".equals(intent.getAction())) {
                    shouldReloadTrustManager = true;
                } else if ("android.security.action.KEY_ACCESS_CHANGED".equals(intent.getAction())) {
                    shouldReloadTrustManager = !intent.getBooleanExtra("android.security.extra.KEY_ACCESSIBLE", false);
                }
            } else {
                shouldReloadTrustManager = "android.security.STORAGE_CHANGED".equals(intent.getAction());
            }
            if (shouldReloadTrustManager) {
                try {
                    CertVerifier.this.reloadDefaultTrustManager();
                } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
                }
            }
        }
    }

    /**
     * Passes the host to X509TrustManagerExtensions, which returns the chain it verified.
     */
    private static final class X509TrustManagerJellyBean implements X509TrustManagerImplementation {
        private final X509TrustManagerExtensions mTrustManagerExtensions;

        public X509TrustManagerJellyBean(X509TrustManager trustManager) {
            this.mTrustManagerExtensions = new X509TrustManagerExtensions(trustManager);
        }

        @Override
        public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException {
            return this.mTrustManagerExtensions.checkServerTrusted(chain, authType, host);
        }
    }

    /**
     * Gives both wrappers the same host-aware signature and list result regardless of API level.
     */
    private interface X509TrustManagerImplementation {
        List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException;
    }

    /**
     * A plain X509TrustManager takes no host and returns no chain, so the host is ignored and
     * success yields an empty list.
     */
    private static final class X509TrustManagerIceCreamSandwich implements X509TrustManagerImplementation {
        private final X509TrustManager mTrustManager;

        public X509TrustManagerIceCreamSandwich(X509TrustManager trustManager) {
            this.mTrustManager = trustManager;
        }

        @Override
        public List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException {
            this.mTrustManager.checkServerTrusted(chain, authType);
            return Collections.emptyList();
        }
    }

    private String extractIP(String host) {
        int schemeEnd = host.indexOf("://");
        if (schemeEnd > 0) {
            host = host.substring(schemeEnd + 3);
        }
        int pathStart = host.indexOf("/");
        return pathStart > 0 ? host.substring(0, pathStart) : host;
    }

    private boolean isIP(String host) {
        int schemeEnd = host.indexOf("://");
        if (schemeEnd > 0) {
            host = host.substring(schemeEnd + 3);
        }
        int pathStart = host.indexOf("/");
        if (pathStart > 0) {
            host = host.substring(0, pathStart);
        }
        Pattern p = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
        Matcher m = p.matcher(host);
        return m.find();
    }

    /**
     * Returns a Russian message for each status from -9 to -1, an empty string for 0 and a generic
     * message for anything else. verifyCertificate never produces -6 or -1.
     */
    static String convertVerifyStatusToString(int status) {
        switch (status) {
            case -9:
                return "Сертификат отозван";
            case -8:
                return "Срок действия СОС недействителен";
            case -7:
                return "Отсутствует информация об отзыве сертификата";
            case -6:
                return "Неверные атрибуты сертификата";
            case -5:
                return "Невозможно разобрать сертификат";
            case -4:
                return "Срок действия сертификата ещё не наступил";
            case -3:
                return "Срок действия сертификата уже истёк";
            case -2:
                return "Невозможно построить удостоверяющую сертификат цепочку";
            case -1:
                return "Фатальная ошибка проверки сертификата";
            case 0:
                return "";
            default:
                return "Неизвестная ошибка";
        }
    }
}
