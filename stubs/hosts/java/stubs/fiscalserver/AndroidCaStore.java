// Stands in for Android's CA store, the KeyStore type "AndroidCAStore" that CertVerifier loads its
// trust anchors from. On a device it lists the system CAs and the CAs the user installed (the Kassa's
// "Установить сертификаты"); under Robolectric there is no such KeyStore. This provider offers it,
// read-only, holding the certificates installed by install(): a run installs the test PKI's root
// and subordinate CA, as a user would install the fiscal system's certificates.

package stubs.fiscalserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidCaStore extends Provider {

    public static final String NAME = "AndroidCAStoreStandIn";

    private final Map<String, X509Certificate> certificates = new LinkedHashMap<>();

    private AndroidCaStore(List<X509Certificate> certs) {
        super(NAME, 1.0, "KeyStore AndroidCAStore with the user-installed test CAs");
        for (X509Certificate c : certs) {
            // Android names user CAs "user:" + hash of the subject + "." + index
            certificates.put("user:" + Integer.toHexString(c.getSubjectX500Principal().hashCode()) + ".0", c);
        }
        putService(new Service(this, "KeyStore", "AndroidCAStore", Spi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Spi(certificates);
            }
        });
    }

    /** Makes these certificates the user-installed CAs (replacing an earlier install). */
    public static synchronized void install(X509Certificate... certs) {
        Security.removeProvider(NAME);
        List<X509Certificate> list = new ArrayList<>();
        Collections.addAll(list, certs);
        Security.addProvider(new AndroidCaStore(list));
    }

    public static synchronized void uninstall() {
        Security.removeProvider(NAME);
    }

    private static final class Spi extends KeyStoreSpi {
        private final Map<String, X509Certificate> entries;

        Spi(Map<String, X509Certificate> entries) {
            this.entries = entries;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return entries.get(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return entries.containsKey(alias) ? entries.get(alias).getNotBefore() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, X509Certificate> e : entries.entrySet()) {
                if (e.getValue().equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // the store is loaded from the installed CAs, as Android's is from its directories
        }
    }
}
