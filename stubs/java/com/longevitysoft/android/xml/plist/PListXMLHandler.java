/* Stand-in for android-plist-parser's document handler (com.longevitysoft.android.xml.plist); holds the PList that
 * PListXMLParser builds. */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {

	private PList plist;

	public PList getPlist() {
		return plist;
	}

	public void setPlist(PList plist) {
		this.plist = plist;
	}
}
