/*
 * Reads one metadata entry: Code, Revision and SortIndex are required, since getString and getInt
 * throw JSONException when they are missing, while Hash is optional through optString.
 */
package melnevex.lib.download;

import melnevex.lib.data.MetaMagazineIssueInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaMagazineIssueParser extends JsonConverter{
	@Override
	protected Object parseCore(JSONObject json) throws JSONException {
		return parseMeta(json);
	}
	
	protected MetaMagazineIssueInfo parseMeta(JSONObject json) throws JSONException{
		String code = json.getString("Code");
		String hash = json.optString("Hash");
		int revision = json.getInt("Revision");
		int index = json.getInt("SortIndex");
		MetaMagazineIssueInfo info = new MetaMagazineIssueInfo(code, revision, index, hash);
		return info;
	}
}
