/* Stand-in for android-plist-parser's integer node (com.longevitysoft.android.xml.plist.domain); see PListXMLParser. */
package com.longevitysoft.android.xml.plist.domain;

public class Integer extends PListObject {

	private final java.lang.Integer value;

	public Integer(int value) {
		super(PListObjectType.INTEGER);
		this.value = value;
	}

	public java.lang.Integer getValue() {
		return value;
	}
}
