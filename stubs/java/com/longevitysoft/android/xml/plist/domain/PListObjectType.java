/* Stand-in for android-plist-parser's node kinds (com.longevitysoft.android.xml.plist.domain); see PListXMLParser. */
package com.longevitysoft.android.xml.plist.domain;

public enum PListObjectType {
	ARRAY, DATA, DATE, DICT, REAL, INTEGER, STRING, TRUE, FALSE
}
