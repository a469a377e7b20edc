/*
 * Parses revocation-list settings from JSON into a RevocationServerConfig. First it cuts the
 * connection URL down to scheme, host and port and substitutes that for every {CRL_SRV_HOST_URL}
 * placeholder. It then reads the "crls" array under "revocationServer". Each entry becomes a
 * protocol-based or resource-based config depending on whether it has a "crlProtocol" object.
 * Missing fields, an empty list or a non-HTTP(S) URL raise IllegalStateException.
 */
package by.peltelin.softwarecashdesk.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrlConfigParser {
    private final RevocationServerConfig revocationServerConfig;

    public CrlConfigParser(String configData, String serverUrl) throws JSONException {
        revocationServerConfig = parseRevocationServerConfig(configData, extractBaseUrl(serverUrl));
    }

    public RevocationServerConfig getRevocationServerConfig() {
        return revocationServerConfig;
    }

    private RevocationServerConfig parseRevocationServerConfig(String rootConfig, String baseUrl) throws JSONException {
        if (rootConfig == null || rootConfig.isEmpty()) {
            throw new IllegalStateException("revocationServerConfig can't be null");
        }

        // The placeholder is replaced in the raw text before parsing, so it can appear in any
        // string value.
        final String cfg = rootConfig.replace("{CRL_SRV_HOST_URL}", baseUrl);
        final JSONObject jsonRevocationServerConfig = new JSONObject(cfg).getJSONObject("revocationServer");
        return parseRevocationConfig(jsonRevocationServerConfig);
    }

    private RevocationServerConfig parseRevocationConfig(JSONObject jsonRevocationServerConfig) throws JSONException {

        final List<CrlConfig> result = new ArrayList<>();
        final JSONArray jsonCrls = jsonRevocationServerConfig.getJSONArray("crls");

        // Rejects an empty array, so the result always holds at least one entry.
        if (jsonCrls == null || jsonCrls.length() == 0) {
            throw new IllegalStateException("revocationServerConfig does not contains any crl description");
        }

        // Error messages report positions counted from 1, so the first entry is "1".
        for (int i = 0; i < jsonCrls.length(); i++) {
            final JSONObject jsonCrl = jsonCrls.getJSONObject(i);

            // "subject" is required but never read here; only "label" and "url" reach the result.
            if (!jsonCrl.has("subject")) {
                throw new IllegalStateException("subject must be specified at \"" + (i + 1) + "\"");
            }
            if (!jsonCrl.has("label")) {
                throw new IllegalStateException("label must be specified at \"" + (i + 1) + "\"");
            }

            // When "crlProtocol" is present its own "url" is used and any top-level "url" is
            // ignored. Otherwise the entry's top-level "url" becomes a CrlResourceConfig.
            if (jsonCrl.has("crlProtocol")) {
                final JSONObject jsonCrlProtocol = jsonCrl.getJSONObject("crlProtocol");
                if (!jsonCrlProtocol.has("url")) {
                    throw new IllegalStateException("url must be specified at \"" + (i + 1) + "\"");
                }
                final String url = jsonCrlProtocol.getString("url");
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    throw new IllegalStateException("unsupported protocol at \"" + (i + 1) + "\"");
                }
                result.add(new CrlProtocolConfig(url, jsonCrl.getString("label")));
            } else {
                if (!jsonCrl.has("url")) {
                    throw new IllegalStateException("url must be specified at \"" + (i + 1) + "\"");
                }
                final String url = jsonCrl.getString("url");
                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    throw new IllegalStateException("unsupported protocol at \"" + (i + 1) + "\"");
                }
                result.add(new CrlResourceConfig(url, jsonCrl.getString("label")));
            }
        }
        return new RevocationServerConfig(result);
    }
    private String extractBaseUrl(String url) {
        try {
            final URL u = new URL(url);
            return url.substring(0, url.length() - u.getPath().length());
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as IllegalStateException with the cause attached.
            throw new IllegalStateException("Ошибка в url подключения", e);
        }
    }
}
