package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of an issue as listed by GetBookPages (or read back from the cached page list, which
 * also carries FilePath and PageName). PresentationPageIndex, SourcePageIndex and Revision are
 * required; FilePath stays null until the page file is on disk.
 */
public class PageInfo {

	private int _presentationPageIndex;
	private int _sourcePageIndex;
	private int _revision;
	private String _pageName;
	private String _filePath;

	public PageInfo(JSONObject json) throws JSONException {
		_presentationPageIndex = json.getInt("PresentationPageIndex");
		_sourcePageIndex = json.getInt("SourcePageIndex");
		_revision = json.getInt("Revision");
		_pageName = json.optString("PageName", null);
		_filePath = json.optString("FilePath", null);
	}

	public int getPresentationPageIndex() {
		return _presentationPageIndex;
	}

	public int getSourcePageIndex() {
		return _sourcePageIndex;
	}

	public int getRevision() {
		return _revision;
	}

	public String getPageName() {
		return _pageName;
	}

	public String getFilePath() {
		return _filePath;
	}

	public void setFilePath(String filePath) {
		_filePath = filePath;
	}
}
