/* Stand-in for android-plist-parser's array node (com.longevitysoft.android.xml.plist.domain); see PListXMLParser. */
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {

	private final List<PListObject> items = new ArrayList<PListObject>();

	public Array() {
		super(PListObjectType.ARRAY);
	}

	public boolean add(PListObject item) {
		return items.add(item);
	}

	public int size() {
		return items.size();
	}

	public PListObject get(int index) {
		return items.get(index);
	}

	@Override
	public Iterator<PListObject> iterator() {
		return items.iterator();
	}
}
