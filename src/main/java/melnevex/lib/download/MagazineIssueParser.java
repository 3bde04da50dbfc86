/*
 * Turns one JSON object into a MagazineIssueInfo through its JSON constructor; BookSampleCache
 * reads its saved file with it through listConverter().
 */
package melnevex.lib.download;

import melnevex.lib.data.MagazineIssueInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MagazineIssueParser extends JsonConverter{

	@Override
	protected Object parseCore(JSONObject json) throws JSONException {
		return parseIssue(json);
	}
	
	protected MagazineIssueInfo parseIssue(JSONObject json) throws JSONException{
		MagazineIssueInfo info = new MagazineIssueInfo(json);
		return info;
	}

}
