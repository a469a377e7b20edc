/*
 * Holds the revocation server's CRL entries as a read-only list, in the order the caller gave
 * them.
 */
package by.peltelin.softwarecashdesk.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RevocationServerConfig implements RevocationServerConfigInterface {
    private final List<CrlConfig> crlConfigs;

    public RevocationServerConfig(List<CrlConfig> crlConfigs) {
        // Copying first keeps later changes to the caller's list from showing here.
        this.crlConfigs = Collections.unmodifiableList(new ArrayList<>(crlConfigs));
    }

    @Override
    public List<CrlConfig> getCrlConfigs() {
        return crlConfigs;
    }
}
