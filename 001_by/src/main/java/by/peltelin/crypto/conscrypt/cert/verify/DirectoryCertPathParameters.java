package by.peltelin.crypto.conscrypt.cert.verify;

import java.security.cert.CertPathParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Path parameters naming directories of hashed certificate and CRL files that the native
 * verifier looks issuers up in.
 */
public class DirectoryCertPathParameters implements CertPathParameters {

    private final List<String> directories;

    public DirectoryCertPathParameters(Collection<String> directories) {
        // Copied, so later changes to the caller's collection do not reach this object; a null
        // collection throws NullPointerException.
        this.directories = new ArrayList<String>(directories);
    }

    public List<String> getDirectories() {
        return Collections.unmodifiableList(directories);
    }

    @Override
    public DirectoryCertPathParameters clone() {
        // The list is copied again, and strings are immutable, so the clone shares nothing that
        // can change.
        return new DirectoryCertPathParameters(directories);
    }
}
