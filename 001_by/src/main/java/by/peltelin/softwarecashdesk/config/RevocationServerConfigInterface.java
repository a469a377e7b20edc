package by.peltelin.softwarecashdesk.config;

import java.util.List;

/**
 * Configuration of the revocation server: the CRLs to download, in the server's order.
 */
public interface RevocationServerConfigInterface {

    /**
     * The list keeps the server's order, so do not sort it.
     */
    List<CrlConfig> getCrlConfigs();
}
