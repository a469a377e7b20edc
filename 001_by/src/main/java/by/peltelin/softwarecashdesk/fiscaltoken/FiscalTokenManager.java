package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Finds attached fiscal tokens and opens one of them.
 */
public interface FiscalTokenManager {

    Iterable<TokenDeviceInfo> getDeviceInfoList();

    /**
     * Pass an entry from getDeviceInfoList; others belong to another manager.
     */
    FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception;
}
