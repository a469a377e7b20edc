package by.peltelin.crypto.conscrypt;

import java.security.cert.CertStoreParameters;

/**
 * Parameters of the CA certificate store.
 */
public class AvCaCertStoreParams implements CertStoreParameters {

    private final long crlRefreshTime;

    /**
     * @param crlRefreshTime how often the CRL directory is checked for changes, in milliseconds
     */
    public AvCaCertStoreParams(long crlRefreshTime) {
        this.crlRefreshTime = crlRefreshTime;
    }

    public long getCrlRefreshTime() {
        return crlRefreshTime;
    }

    @Override
    public Object clone() {
        try {
            // CertStoreParameters extends Cloneable, so super.clone cannot fail. The shallow copy
            // suffices because the only field is a final long.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString(), e);
        }
    }
}
