/*
 * Turns a JSON object into a PriceInfo by handing the whole object to its constructor; subclasses
 * may override parsePrice.
 */
package melnevex.lib.download;

import melnevex.lib.data.PriceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PriceParser extends JsonConverter {

	@Override
	protected Object parseCore(JSONObject object) throws JSONException {
		return parsePrice(object);
	}

	protected PriceInfo parsePrice(JSONObject object) throws JSONException {
		return new PriceInfo(object);
	}

}
