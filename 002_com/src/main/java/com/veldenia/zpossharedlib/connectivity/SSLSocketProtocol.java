/*
 * Opens a TLS client connection using a PKCS12 container held in memory. The container's keys
 * serve for client authentication, and the trust check accepts only chains signed by its "Server"
 * certificate. connectImpl gets a socket from getSSLSocket, sets a 30 s read timeout, connects
 * with the caller's timeout and forces the handshake before returning the socket. Setup errors
 * make getSSLSocket return null, which connectImpl reports as MappException code 1, the same as
 * I/O or handshake failures. Enabled protocols are narrowed to the supported ones whose names
 * start with "TLS".
 */
package com.veldenia.zpossharedlib.connectivity;

import android.content.Context;

import com.veldenia.zposlogerapi.ZLog;
import com.veldenia.zpossharedlib.R;
import com.veldenia.zpossharedlib.exception.MappException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketProtocol extends BaseSocketProtocol {

    private Context mContext;
    private InputStream mCertPKCS12;
    private String mServerIP;
    private int mServerPort;
    private String pwdContainer;

    public SSLSocketProtocol(Context context, String ip, int port, byte[] cert, String password){
        mContext = context;
        mServerIP = ip;
        mServerPort = port;
        pwdContainer = password;
        // The bytes are wrapped once; getSSLSocket resets this stream to its start so every
        // connect reloads the whole container.
        mCertPKCS12 = new ByteArrayInputStream(cert);
    }

    @Override
    protected Socket connectImpl(int timeout) throws MappException {
        try {
            ZLog.add(TAG, "getSSLSocket starting");
            SSLSocket sock2 = getSSLSocket();
            if(sock2==null) {
                ZLog.add(TAG, "Failed to create SSL socket!");
                throw new MappException(1, mContext.getString(R.string.error_ssl_con));
            }
            // This 30000 ms limit applies to reads on the connected socket; the connect itself
            // uses the caller's timeout.
            sock2.setSoTimeout(30000);
            ZLog.add(TAG, "connect starting");
            sock2.connect(new InetSocketAddress(mServerIP, mServerPort), timeout);
            ZLog.add(TAG, "handshake starting");
            // Handshake errors, including a rejection from checkServerTrusted, surface here as
            // IOException and become MappException code 1.
            sock2.startHandshake();
            ZLog.add(TAG, "connection is established");
            return sock2;
            }catch(IOException e){
            ZLog.add(TAG, "Error SSL connection: ", e);
            throw new MappException(1, mContext.getString(R.string.error_ssl_con));
        }
    }

    @Override
    protected void disconnectImpl() {
        super.disconnectImpl();
    }
    private SSLSocket getSSLSocket(){
        SSLSocket sock = null;
        try {
            if(mCertPKCS12 == null) throw new IllegalArgumentException("certificate PKCS12 is null");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            mCertPKCS12.reset();
            ks.load(mCertPKCS12, pwdContainer.toCharArray());
            KeyStore.PrivateKeyEntry pkEntry =
                    (KeyStore.PrivateKeyEntry)ks.getEntry("Client",
                            new KeyStore.PasswordProtection(pwdContainer.toCharArray()));
            ks.getCertificate("Client");
            // Declared final so the trust manager below can use this certificate's public key.
            final Certificate certServer = ks.getCertificate("Server");
            TrustManager tm[] = new TrustManager[] {new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // every certificate of the chain must be signed by the stored server certificate
                    for (X509Certificate certificate : chain)
                    {
                        // An expired or not-yet-valid certificate throws a CertificateException,
                        // which aborts the handshake.
                        certificate.checkValidity(); //check expiry date
                        try {
                            certificate.verify(certServer.getPublicKey());
                        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                            ZLog.add(TAG, "ERROR: " + e);
                            // Signature and provider errors are rewrapped as CertificateException
                            // so the TLS layer treats them as a trust failure.
                            throw new CertificateException(e.getMessage());
                        }
                    }
                }
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
            }};
            String defPolicyAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
            ZLog.add(TAG,"default cypher algorithm: " + defPolicyAlgorithm);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(defPolicyAlgorithm);
            // The key is read with the container password, as for the entry above.
            kmf.init(ks, pwdContainer.toCharArray());
            SSLContext sslc = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source.
            sslc.init(kmf.getKeyManagers(), tm, null);
            SSLSocketFactory factory = sslc.getSocketFactory();
            sock = (SSLSocket)factory.createSocket();
            ZLog.add(TAG,"supportedProtocols: ");
            String[] prot = sock.getSupportedProtocols();
            for(String s : prot) ZLog.add(TAG,s);
            ZLog.add(TAG,"enabledProtocols: ");
            prot = sock.getEnabledProtocols();
            for(String s : prot) ZLog.add(TAG,s);
            ZLog.add(TAG,"setEnabledProtocols by supportedProtocols");
            // E.g. supported {"SSLv3", "TLSv1", "TLSv1.2"} leaves {"TLSv1", "TLSv1.2"} enabled.
            sock.setEnabledProtocols(tlsProtocols(sock.getSupportedProtocols()));
            prot = sock.getSupportedProtocols();
            for(String s : prot) ZLog.add(TAG,s);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException | KeyManagementException e) {
            // For these failures sock is still null, so the caller sees null.
            ZLog.add(TAG, "ERROR: " + e);
        }
        return sock;
    }

    /**
     * Keeps the input order and drops every name not starting with "TLS".
     */
    private static String[] tlsProtocols(String[] protocols) {
        List<String> result = new ArrayList<>();
        for (String p : protocols) {
            if (p.startsWith("TLS")) result.add(p);
        }
        return result.toArray(new String[0]);
    }
}
