/* Stand-in for android-plist-parser's dictionary node (com.longevitysoft.android.xml.plist.domain); see PListXMLParser.
 * A lookup of a missing key gives null; a value of another kind than asked for throws ClassCastException. */
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {

	private final Map<java.lang.String, PListObject> configMap = new LinkedHashMap<java.lang.String, PListObject>();

	public Dict() {
		super(PListObjectType.DICT);
	}

	public void putConfig(java.lang.String key, PListObject value) {
		configMap.put(key, value);
	}

	public Map<java.lang.String, PListObject> getConfigMap() {
		return configMap;
	}

	public PListObject getConfigurationObject(java.lang.String key) {
		return configMap.get(key);
	}

	public String getConfiguration(java.lang.String key) {
		return (String) configMap.get(key);
	}

	public Integer getConfigurationInteger(java.lang.String key) {
		return (Integer) configMap.get(key);
	}

	public Array getConfigurationArray(java.lang.String key) {
		return (Array) configMap.get(key);
	}
}
