// Stand-in for the native crypto library's TLS context (the "SSLContext.TLS" service of AvProvider);
// the library is not available here (see NativeCrypto). Every call goes to the platform's TLS
// context; client sockets speak the STB suite names (StbTlsSocketFactory).

package by.peltelin.crypto.conscrypt;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class StbTlsContext extends SSLContextSpi {
    private final SSLContext delegate;

    public StbTlsContext() throws NoSuchAlgorithmException {
        Provider platform = NativeCrypto.platformProvider("SSLContext.TLS");
        if (platform == null) {
            throw new NoSuchAlgorithmException("No platform provider for SSLContext.TLS");
        }
        delegate = SSLContext.getInstance("TLS", platform);
    }

    @Override
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random)
            throws KeyManagementException {
        delegate.init(km, tm, random);
    }

    @Override
    protected SSLSocketFactory engineGetSocketFactory() {
        return new StbTlsSocketFactory(delegate.getSocketFactory());
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return delegate.getServerSocketFactory();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        return delegate.createSSLEngine();
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return delegate.createSSLEngine(host, port);
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        return delegate.getServerSessionContext();
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        return delegate.getClientSessionContext();
    }
}
