/*
 * Records where an EPUB archive is, two strings pp and ps, and two flags that extracted() and
 * complete() set to true and nothing sets back. It converts to a JSONObject under five fixed keys
 * and is rebuilt from JSON text by the String constructor.
 */
package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

public class EpubInfo {

	private String _fileZip;
	private boolean _extracted;
	private String _pp;
	private String _ps;
	private boolean _complete;
	
	private static final String FILEZIP = "fileZip";
	private static final String PP = "pp";
	private static final String PS = "ps";
	private static final String EXTRACT = "extracted";
	private static final String COMPLETE = "complete";

	public EpubInfo(String filezip, String pp, String ps) {
		_fileZip = filezip;
		_pp = pp;
		_ps = ps;
	}

	public String getPP() {
		return _pp;
	}

	public String getPS() {
		return _ps;
	}

	public boolean isComplete() {
		return _complete;
	}

	public boolean isExtracted() {
		return _extracted;
	}

	public String getFilePath() {
		return _fileZip;
	}

	/**
	 * A null field is left out, because JSONObject.put removes a key whose value is null. Reading
	 * that text back then fails at the missing key.
	 */
	public JSONObject parseToJson() {
		JSONObject jsObj = new JSONObject();
		try {
			jsObj.put(FILEZIP, _fileZip);
			jsObj.put(PP, _pp);
			jsObj.put(PS, _ps);
			jsObj.put(EXTRACT, _extracted);
			jsObj.put(COMPLETE, _complete);
		} catch (JSONException e) {

		}

		return jsObj;
	}

	public void complete() {
		_complete = true;
	}

	public void extracted() {
		_extracted = true;
	}

	/**
	 * A JSON error stops reading without any report: earlier fields keep their values and later
	 * ones stay null or false. Example: text without "pp" sets the path, then leaves pp, ps and
	 * both flags unset.
	 */
	public EpubInfo(String epubInfo) {
		JSONObject obj;
		try {
			obj = new JSONObject(epubInfo);
			_fileZip = obj.getString(FILEZIP);
			_pp = obj.getString(PP);
			_ps = obj.getString(PS);
			_extracted = obj.getBoolean(EXTRACT);
			_complete = obj.getBoolean(COMPLETE);
		} catch (JSONException e) {

		}

	}

}
