/*
 * Resolves algorithm aliases to a canonical digest name through a static map. The map stores and
 * looks up keys in lower case, so matching ignores case while canonical values keep their
 * spelling. aliaseToName returns the mapped name, or the input itself when the name is unknown.
 */
package by.peltelin.crypto.conscrypt.x509;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlgotithmAliase {

	private static final CaseInsensitiveMap ALGORITHM_ALIASES = new CaseInsensitiveMap();

	static {
		ALGORITHM_ALIASES.put("md_gost94", "md_gost94");		//GostName

		ALGORITHM_ALIASES.put("GOST3411-94", "md_gost94");
		ALGORITHM_ALIASES.put("GOST3411", "md_gost94");
		ALGORITHM_ALIASES.put("GOST-3411", "md_gost94");
		
		ALGORITHM_ALIASES.put("stb-belt-md", "stb-belt-md");	//Belt Name
		
		ALGORITHM_ALIASES.put("Belt", "stb-belt-md");  
		ALGORITHM_ALIASES.put("1.2.112.0.2.0.34.101.31.81", "stb-belt-md");
		
		ALGORITHM_ALIASES.put("Gost34311", "dstu34311");
	}

	public static String aliaseToName(String algName) {

		String origName = ALGORITHM_ALIASES.get(algName);
		if (origName != null) {
			return origName;
		} else {
			return algName;
		}
	}

	/**
	 * Resolves the name to its canonical value, then collects every stored lower-case key that
	 * equals it exactly or maps to it. E.g. "GOST3411" resolves to "md_gost94" and yields
	 * "md_gost94", "gost3411-94", "gost3411" and "gost-3411".
	 */
	public static Set<String> getAliases(String algName) {
		if (algName == null) {
			return Collections.emptySet();
		}
		Set<String> aliases = new HashSet<String>();

		CaseInsensitiveMap lookUP = ALGORITHM_ALIASES;

		if (lookUP.containsKey(algName)) {
			algName = lookUP.get(algName);
		}

		for (Map.Entry<String, String> e : lookUP.entrySet()) {
			if (e.getKey().equals(algName) || e.getValue().equals(algName)) {
				aliases.add(e.getKey());
			}
		}

		return aliases;
	}

	private static class CaseInsensitiveMap extends HashMap<String, String> {
		private static final long serialVersionUID = -806479905007635384L;

		@Override
		public boolean containsKey(Object key) {
			return super.containsKey((key instanceof String) ? ((String) key).toLowerCase() : key);
		}

		@Override
		public String get(Object key) {
			return super.get((key instanceof String) ? ((String) key).toLowerCase() : key);
		}

		@Override
		public String put(String key, String value) {
			return super.put((key instanceof String) ? key.toLowerCase() : key, value);
		}

		@Override
		public String remove(Object key) {
			return super.remove((key instanceof String) ? ((String) key).toLowerCase() : key);
		}
	}

}
