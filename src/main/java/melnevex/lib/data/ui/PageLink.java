/*
 * Reads a page-link widget's target PageName from its plist Dict, or keeps it empty if that read
 * throws NullPointerException. It needs no asset, so it is complete from construction and
 * verifyWidget does nothing.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

public class PageLink extends WidgetInfo {
	private String _pageName = "";
	private static final String PAGENAME = "PageName";

	public PageLink(Dict widget_data) {
		super(widget_data);
		_widgetType = WidgetType.PageLink;
		try {
			_pageName = widget_data.getConfiguration(PAGENAME).getValue();
		} catch (NullPointerException e) {

		}
		isComplete = true;
	}

	public String getPageName() {
		return _pageName;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {

	}

}
