package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;

import java.io.IOException;

/**
 * A cheque that finishes itself on the token.
 */
public interface ChequeWriter {

    /**
     * Sends the totals and returns the token's id of the cheque as hex.
     */
    String write() throws IOException, UnpluggedTokenException, TokenException;
}
