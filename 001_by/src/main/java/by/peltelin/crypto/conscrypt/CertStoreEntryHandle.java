package by.peltelin.crypto.conscrypt;

/**
 * An entry of a certificate store together with where it is kept.
 */
interface CertStoreEntryHandle<T> {

    /**
     * The entry itself; where it is kept is left to the implementing class.
     */
    T get();
}
