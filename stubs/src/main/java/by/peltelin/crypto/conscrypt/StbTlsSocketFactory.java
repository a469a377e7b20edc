// Stand-in for the native crypto library's TLS sockets (STB 34.101.65 cipher suites); the library is
// not available here (see NativeCrypto).

package by.peltelin.crypto.conscrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The sockets of StbTlsContext. The native library names its cipher suites by their
 * STB 34.101.65 names (DHE-BIGN-BELT-CTR-HBELT, ...), which is what the fiscal-server clients
 * enable. TLS itself runs on the platform's TLS implementation, which has no STB suite, so each
 * STB suite that has a counterpart is carried by a platform suite of the same shape (ephemeral EC
 * Diffie-Hellman, EC signature, a 256- or 128-bit cipher with a separate MAC). These sockets show
 * and take the STB names and hand the platform names to the platform socket; an STB suite without
 * a counterpart here (AVSTB-BDH-GOST89, GOST 28147-89) is not supported.
 */
final class StbTlsSocketFactory extends SSLSocketFactory {

    private static final Map<String, String> CARRIERS = new LinkedHashMap<>();

    static {
        CARRIERS.put("DHE-BIGN-BELT-CTR-HBELT", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA");
        CARRIERS.put("DHT-BIGN-BELT-CTR-HBELT", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA");
    }

    private final SSLSocketFactory platform;

    StbTlsSocketFactory(SSLSocketFactory platform) {
        this.platform = platform;
    }

    /** The STB suites among the given platform suites. */
    static String[] toStb(String[] platformSuites) {
        List<String> names = new ArrayList<>();
        List<String> given = Arrays.asList(platformSuites);
        for (Map.Entry<String, String> e : CARRIERS.entrySet()) {
            if (given.contains(e.getValue())) {
                names.add(e.getKey());
            }
        }
        return names.toArray(new String[0]);
    }

    /** The platform suites carrying the given STB suites; an unknown name fails as in the library. */
    static String[] toPlatform(String[] stbSuites) {
        String[] names = new String[stbSuites.length];
        for (int i = 0; i < stbSuites.length; i++) {
            names[i] = CARRIERS.get(stbSuites[i]);
            if (names[i] == null) {
                throw new IllegalArgumentException("Unsupported cipher suite: " + stbSuites[i]);
            }
        }
        return names;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return toStb(platform.getDefaultCipherSuites());
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return toStb(platform.getSupportedCipherSuites());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return wrap(platform.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return wrap(platform.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return wrap(platform.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return wrap(platform.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return wrap(platform.createSocket(address, port, localAddress, localPort));
    }

    private static Socket wrap(Socket socket) {
        SSLSocket s = (SSLSocket) socket;
        s.setEnabledCipherSuites(toPlatform(toStb(s.getSupportedCipherSuites())));
        return new StbSocket(s);
    }

    /** A platform TLS socket seen through the STB suite names. */
    private static final class StbSocket extends SSLSocket {
        /**
         * Socket methods that are not overridden here, such as setSoLinger, setReceiveBufferSize,
         * setReuseAddress or getChannel, run on this wrapper's own never-connected Socket state
         * and never reach s, whereas a provider's own TLS socket applies them to the connection it
         * carries.
         */
        private final SSLSocket s;

        StbSocket(SSLSocket s) {
            this.s = s;
        }

        @Override public String[] getSupportedCipherSuites() { return toStb(s.getSupportedCipherSuites()); }
        @Override public String[] getEnabledCipherSuites() { return toStb(s.getEnabledCipherSuites()); }
        @Override public void setEnabledCipherSuites(String[] suites) { s.setEnabledCipherSuites(toPlatform(suites)); }

        @Override
        public SSLParameters getSSLParameters() {
            SSLParameters p = s.getSSLParameters();
            p.setCipherSuites(toStb(p.getCipherSuites()));
            return p;
        }

        @Override
        public void setSSLParameters(SSLParameters p) {
            String[] suites = p.getCipherSuites();
            p.setCipherSuites(suites == null ? null : toPlatform(suites));
            s.setSSLParameters(p);
            p.setCipherSuites(suites);
        }

        @Override public String[] getSupportedProtocols() { return s.getSupportedProtocols(); }
        @Override public String[] getEnabledProtocols() { return s.getEnabledProtocols(); }
        @Override public void setEnabledProtocols(String[] protocols) { s.setEnabledProtocols(protocols); }
        @Override public SSLSession getSession() { return s.getSession(); }
        @Override public SSLSession getHandshakeSession() { return s.getHandshakeSession(); }
        @Override public String getApplicationProtocol() { return s.getApplicationProtocol(); }
        @Override public String getHandshakeApplicationProtocol() { return s.getHandshakeApplicationProtocol(); }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { s.addHandshakeCompletedListener(l); }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { s.removeHandshakeCompletedListener(l); }
        @Override public void startHandshake() throws IOException { s.startHandshake(); }
        @Override public void setUseClientMode(boolean mode) { s.setUseClientMode(mode); }
        @Override public boolean getUseClientMode() { return s.getUseClientMode(); }
        @Override public void setNeedClientAuth(boolean need) { s.setNeedClientAuth(need); }
        @Override public boolean getNeedClientAuth() { return s.getNeedClientAuth(); }
        @Override public void setWantClientAuth(boolean want) { s.setWantClientAuth(want); }
        @Override public boolean getWantClientAuth() { return s.getWantClientAuth(); }
        @Override public void setEnableSessionCreation(boolean flag) { s.setEnableSessionCreation(flag); }
        @Override public boolean getEnableSessionCreation() { return s.getEnableSessionCreation(); }

        @Override public void connect(SocketAddress endpoint, int timeout) throws IOException { s.connect(endpoint, timeout); }
        @Override public void bind(SocketAddress bindpoint) throws IOException { s.bind(bindpoint); }
        @Override public InetAddress getInetAddress() { return s.getInetAddress(); }
        @Override public InetAddress getLocalAddress() { return s.getLocalAddress(); }
        @Override public int getPort() { return s.getPort(); }
        @Override public int getLocalPort() { return s.getLocalPort(); }
        @Override public SocketAddress getRemoteSocketAddress() { return s.getRemoteSocketAddress(); }
        @Override public SocketAddress getLocalSocketAddress() { return s.getLocalSocketAddress(); }
        @Override public InputStream getInputStream() throws IOException { return s.getInputStream(); }
        @Override public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
        @Override public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
        @Override public boolean getTcpNoDelay() throws SocketException { return s.getTcpNoDelay(); }
        @Override public void setSoTimeout(int timeout) throws SocketException { s.setSoTimeout(timeout); }
        @Override public int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
        @Override public void setKeepAlive(boolean on) throws SocketException { s.setKeepAlive(on); }
        @Override public boolean getKeepAlive() throws SocketException { return s.getKeepAlive(); }
        @Override public void close() throws IOException { s.close(); }
        @Override public void shutdownInput() throws IOException { s.shutdownInput(); }
        @Override public void shutdownOutput() throws IOException { s.shutdownOutput(); }
        @Override public boolean isConnected() { return s.isConnected(); }
        @Override public boolean isBound() { return s.isBound(); }
        @Override public boolean isClosed() { return s.isClosed(); }
        @Override public boolean isInputShutdown() { return s.isInputShutdown(); }
        @Override public boolean isOutputShutdown() { return s.isOutputShutdown(); }
        @Override public String toString() { return "StbSocket[" + s + "]"; }
    }
}
