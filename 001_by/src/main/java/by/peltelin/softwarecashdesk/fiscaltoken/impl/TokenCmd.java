package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;

import java.io.IOException;

/**
 * One operation run against the token, giving a result of type T.
 */
interface TokenCmd<T> {

    /**
     * Throws the raw hidapi exceptions; a command does no mapping of its own.
     */
    T execute(IHidFiscalToken token) throws IOException, FiscalTokenException, DeviceNotConnectedException;
}
