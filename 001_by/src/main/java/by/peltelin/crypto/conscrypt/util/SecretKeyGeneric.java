/*
 * Secret key that keeps its own copy of the raw bytes and hands out a fresh copy on each
 * getEncoded, so neither the caller's array nor a returned one can change the key.
 */
package by.peltelin.crypto.conscrypt.util;

import javax.crypto.SecretKey;

/**
 * A secret key given by its raw value.
 */
public class SecretKeyGeneric implements SecretKey {

    private static final long serialVersionUID = -6410468364282226430L;

    private final byte[] value;

    public SecretKeyGeneric(byte[] value) {
        this.value = value.clone();
    }

    @Override
    public String getAlgorithm() {
        return "Generic";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return value.clone();
    }
}
