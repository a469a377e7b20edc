/*
 * Registers a JCA provider with three services: an X.509 certificate factory that also answers to
 * the alias X509, the belt message digest, and a TLS SSLContext. Each service makes its object
 * through a factory reference in AvService, not by loading a class by name. A native engine is
 * also loaded lazily and shared by the whole process under the class lock.
 */
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.avcj.belt.BeltMD;

import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The JCA provider "AvAndroidProvider": X.509 certificates and CRLs with native contexts, the belt
 * hash (STB 34.101.31) and the native library's TLS context (StbTlsContext).
 */
public final class AvProvider extends Provider {

    private static final long serialVersionUID = -3484286384418734573L;

    static final String PROVIDER_NAME = "AvAndroidProvider";

    private static final String PKCS11_ENGINE_ID = "stb";

    private static OpenSSLEngine pkcs11Engine;

    /**
     * The Provider(String, double, String) constructor is deprecated in newer JDKs, and this
     * suppresses that warning.
     */
    @SuppressWarnings("deprecation")
    public AvProvider() {
        super(PROVIDER_NAME, 1.0, "X.509, belt hash and TLS over the native crypto library");
        putService(new AvService(this, "CertificateFactory", "X.509", Collections.singletonList("X509"),
                OpenSSLX509CertificateFactory::new));
        putService(new AvService(this, "MessageDigest", "Belt", Collections.<String>emptyList(), BeltDigest::new));
        putService(new AvService(this, "SSLContext", "TLS", Collections.<String>emptyList(),
                StbTlsContext::new));
    }

    /**
     * The native PKCS#11 engine, loaded on first use and kept for the life of the process.
     */
    public static synchronized OpenSSLEngine getPKCS11Engine() {
        // The method is synchronized, so only one thread can create the engine. If loading fails,
        // the field stays null and the next call tries again.
        if (pkcs11Engine == null) {
            long engine = NativeCrypto.ENGINE_by_id(PKCS11_ENGINE_ID);
            // An id of 0 means the engine was not found, and ENGINE_init reports success only with
            // 1.
            if (engine == 0 || NativeCrypto.ENGINE_init(engine) != 1) {
                throw new IllegalStateException("Native engine " + PKCS11_ENGINE_ID + " is not available");
            }
            pkcs11Engine = new OpenSSLEngine(engine);
        }
        return pkcs11Engine;
    }

    /**
     * Creates its implementation directly, without reflection on a class name.
     */
    private static final class AvService extends Service {
        private final Callable<Object> factory;

        AvService(Provider provider, String type, String algorithm, List<String> aliases, Callable<Object> factory) {
            // The class name required by Service is only the factory's class name, because
            // newInstance below calls the factory and does not load that name.
            super(provider, type, algorithm, factory.getClass().getName(), aliases, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            try {
                // The constructor parameter is ignored, because all three implementations are
                // built without arguments.
                return factory.call();
            } catch (NoSuchAlgorithmException e) {
                // A NoSuchAlgorithmException passes through unchanged. Any other failure is
                // wrapped with its type and algorithm, for example "Error constructing
                // MessageDigest.Belt".
                throw e;
            } catch (Exception e) {
                throw new NoSuchAlgorithmException("Error constructing " + getType() + "." + getAlgorithm(), e);
            }
        }
    }

    /**
     * belt-hash over the project's BeltMD; the digest is 32 bytes.
     */
    private static final class BeltDigest extends MessageDigestSpi {
        /**
         * Each digest object owns its own BeltMD, so separate MessageDigest instances share no
         * state.
         */
        private final BeltMD md = new BeltMD();

        @Override
        protected int engineGetDigestLength() {
            return 32;
        }

        @Override
        protected void engineUpdate(byte input) {
            md.update(input);
        }

        @Override
        protected void engineUpdate(byte[] input, int offset, int len) {
            md.update(input, offset, len);
        }

        @Override
        protected byte[] engineDigest() {
            return md.getDigest();
        }

        @Override
        protected void engineReset() {
            md.reset();
        }
    }
}
