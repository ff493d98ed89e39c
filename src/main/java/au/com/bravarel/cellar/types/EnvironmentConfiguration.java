/*
 * Reads application settings nested under the document's "appconf" map: a string value, the docid
 * inside an entry, or the entry itself when it is a map.
 */
package au.com.bravarel.cellar.types;

import java.util.Map;

public class EnvironmentConfiguration extends Bottle {
	public static final String ID = "EnvironmentConfiguration|Configuration";
	
	private static final String APPCONF = "appconf";

	public EnvironmentConfiguration(Map<Object,Object> content) {
		super(content);
	}

	public String getConfig(String key) {
		return getString(APPCONF, key);
	}
	
	public String getConfigDocid(String key) {
		return getString(APPCONF, key, FIELD_DOCUMENT_ID);
	}
	
	public Map<?,?> getConfigMap(String key) {
		Object value = get(APPCONF, key);
		return (value instanceof Map) ? (Map<?,?>) value : null;
	}
}
