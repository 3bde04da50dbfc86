/* Stand-in for android-plist-parser's string node (com.longevitysoft.android.xml.plist.domain); see PListXMLParser. */
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {

	private final java.lang.String value;

	public String(java.lang.String value) {
		super(PListObjectType.STRING);
		this.value = value;
	}

	public java.lang.String getValue() {
		return value;
	}
}
