/*
 * Wraps the default HTTPS socket factory captured when constructed, passing every createSocket
 * call through to it and then removing the SSLv3 protocol from the socket's enabled list before
 * returning it. Cipher suite queries pass through unchanged.
 */
package by.peltelin.crypto.conscrypt.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default socket factory with SSLv3 removed from every socket it creates; for old Android
 * versions that still enable it.
 */
public class NoSSLv3Factory extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    public NoSSLv3Factory() {
        // Taken once here; a default installed later is not picked up by this instance.
        this.delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * Filters by exact name: with enabled {"SSLv3", "TLSv1"} the socket is left with {"TLSv1"},
     * and if SSLv3 was the only one an empty list is set. Sockets that are not SSLSocket pass
     * through untouched.
     */
    private static Socket makeSocketSafe(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> protocols = new ArrayList<String>();
            for (String protocol : sslSocket.getEnabledProtocols()) {
                if (!"SSLv3".equals(protocol)) {
                    protocols.add(protocol);
                }
            }
            sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers over an existing socket; the result is filtered the same way as a freshly created
        // one.
        return makeSocketSafe(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return makeSocketSafe(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return makeSocketSafe(delegate.createSocket(address, port, localAddress, localPort));
    }
}
