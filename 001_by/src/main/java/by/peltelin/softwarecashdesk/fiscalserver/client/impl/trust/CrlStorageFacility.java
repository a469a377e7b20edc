/*
 * Contract for storing CRLs under a server identifier string, fetching one or all of them, and
 * counting the stored entries; CrlStorage implements it with files.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateFactory;

import java.io.IOException;
import java.security.cert.CRLException;
import java.util.ArrayList;

public interface CrlStorageFacility {
    void put(String serverIdentifier, OpenSSLX509CRL crl) throws CRLException, IOException;
    OpenSSLX509CRL get(String serverIdentifier) throws OpenSSLX509CertificateFactory.ParsingException;
    ArrayList<OpenSSLX509CRL> getAll();
    int getCount();
}
