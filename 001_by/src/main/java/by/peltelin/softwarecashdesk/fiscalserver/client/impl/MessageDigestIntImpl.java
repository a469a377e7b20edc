/*
 * Wraps a java.security.MessageDigest for the algorithm named in the constructor check and passes
 * each digest and update call straight through to it.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import android.content.Context;

import by.peltelin.softwarecashdesk.fiscalserver.client.MessageDigest;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class MessageDigestIntImpl implements MessageDigest {
    private java.security.MessageDigest instance;

    MessageDigestIntImpl (final String algorithm, final Context context) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The name is compared ignoring case, so "belt" and "BELT" pass, but the provider lookup
        // always uses the fixed spelling.
        if (!"Belt".equalsIgnoreCase(algorithm)) {
            throw new NoSuchAlgorithmException("Only Belt message digest supported");
        }

        // The provider is requested by name; if it is not registered, getInstance throws
        // NoSuchProviderException to the caller.
        instance = java.security.MessageDigest.getInstance("Belt", "AvAndroidProvider");
    }

    @Override
    public byte[] digest() throws DigestException {
        return instance.digest();
    }

    @Override
    public byte[] digest(byte[] input) throws DigestException {
        return instance.digest(input);
    }

    @Override
    public void update(byte b) throws DigestException {
        instance.update(b);
    }

    @Override
    public void update(byte[] input) throws DigestException {
        instance.update(input);
    }

    @Override
    public void update(byte[] input, int offset, int len) throws DigestException {
        instance.update(input, offset, len);
    }

    @Override
    public void close() {
        // After close the wrapped digest is gone, so the object must not be used again; any later
        // call throws NullPointerException.
        instance = null;
    }
}
