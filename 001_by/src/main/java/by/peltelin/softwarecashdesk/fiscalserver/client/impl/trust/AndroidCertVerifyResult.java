package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of a chain verification: the status (0 for a valid chain, a negative code otherwise)
 * and, on success, the verified chain.
 */
public class AndroidCertVerifyResult {
    private final int status;
    private final boolean isIssuedByKnownRoot;
    private final List<X509Certificate> certificateChain;

    public AndroidCertVerifyResult(int status) {
        // A failure result: the root flag is false and the chain is empty.
        this(status, false, Collections.<X509Certificate>emptyList());
    }

    public AndroidCertVerifyResult(int status, boolean isIssuedByKnownRoot, List<X509Certificate> certificateChain) {
        this.status = status;
        this.isIssuedByKnownRoot = isIssuedByKnownRoot;
        // A null chain becomes empty. Otherwise the list is copied, so later changes to the
        // caller's list don't reach this result.
        this.certificateChain = certificateChain == null
                ? Collections.<X509Certificate>emptyList()
                : new ArrayList<>(certificateChain);
    }

    public int getStatus() {
        return status;
    }

    /**
     * The chain in DER, in verified order; empty when a certificate cannot be encoded.
     */
    public byte[][] getCertificateChainEncoded() {
        // An empty chain gives an empty array.
        byte[][] encoded = new byte[certificateChain.size()][];
        try {
            for (int i = 0; i < encoded.length; i++) {
                encoded[i] = certificateChain.get(i).getEncoded();
            }
        } catch (CertificateEncodingException e) {
            // A single certificate that cannot be encoded discards the whole chain, so callers get
            // an empty array, never a partial one.
            return new byte[0][];
        }
        return encoded;
    }
}
