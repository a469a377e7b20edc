package by.peltelin.crypto.conscrypt;

/**
 * CA store parameters through which the store hands back its CRL import operations.
 */
public class AvCaCertStoreImportParams extends AvCaCertStoreParams {

    private CertStoreImport impl;

    public AvCaCertStoreImportParams(long crlRefreshTime) {
        super(crlRefreshTime);
    }

    /**
     * Package-private, so only code in this package can set the import operations.
     */
    void setImpl(CertStoreImport impl) {
        this.impl = impl;
    }
}
