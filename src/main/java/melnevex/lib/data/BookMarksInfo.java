package melnevex.lib.data;

import org.json.JSONObject;

/**
 * One entry of the old local bookmark file: SourceIndex, PresentIndex and SaveName. Missing keys
 * give 0 and "".
 */
public class BookMarksInfo {

	private int _sourceIndex;
	private int _presentIndex;
	private String _saveName;

	public BookMarksInfo(JSONObject json) {
		_sourceIndex = json.optInt("SourceIndex");
		_presentIndex = json.optInt("PresentIndex");
		_saveName = json.optString("SaveName");
	}

	public int getSourceIndex() {
		return _sourceIndex;
	}

	public int getPresentInfex() {
		return _presentIndex;
	}

	public String getSaveName() {
		return _saveName;
	}
}
