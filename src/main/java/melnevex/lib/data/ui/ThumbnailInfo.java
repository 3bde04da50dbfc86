package melnevex.lib.data.ui;

import melnevex.lib.data.PageInfo;

/**
 * A page thumbnail: the page's source index, the thumbnail file, the page and its title.
 */
public class ThumbnailInfo {

	private int _sourcePageIndex;
	private String _path;
	private PageInfo _pageInfo;
	private String _pageName;

	public ThumbnailInfo(int sourcePageIndex, String path, PageInfo pageInfo, String pageName) {
		_sourcePageIndex = sourcePageIndex;
		_path = path;
		_pageInfo = pageInfo;
		_pageName = pageName;
	}

	public int getSourcePageIndex() {
		return _sourcePageIndex;
	}

	public String getPath() {
		return _path;
	}

	public PageInfo getPageInfo() {
		return _pageInfo;
	}

	public String getPageName() {
		return _pageName;
	}
}
