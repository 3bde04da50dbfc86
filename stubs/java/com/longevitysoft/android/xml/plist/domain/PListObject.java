/* Stand-in for android-plist-parser's base node (com.longevitysoft.android.xml.plist.domain); see PListXMLParser. */
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {

	private final PListObjectType type;

	public PListObject(PListObjectType type) {
		this.type = type;
	}

	public PListObjectType getType() {
		return type;
	}
}
