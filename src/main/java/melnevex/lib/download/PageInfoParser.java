/*
 * Converts a JSON object into a PageInfo by passing the whole object to the PageInfo constructor;
 * subclasses may override parsePage.
 */
package melnevex.lib.download;

import melnevex.lib.data.PageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfoParser extends JsonConverter {

	@Override
	protected Object parseCore(JSONObject object) throws JSONException {
		return parsePage(object);
	}

	protected PageInfo parsePage(JSONObject object) throws JSONException {
		return new PageInfo(object);
	}

}
