package melnevex.lib.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The prices of one item, built from parsed prices or from the stored "Prices" JSON array.
 */
public class PricesList {

	private List<PriceInfo> _prices = new ArrayList<PriceInfo>();

	public PricesList(List<PriceInfo> prices) {
		if (prices != null) {
			_prices.addAll(prices);
		}
	}

	/**
	 * Throws JSONException when an entry is not an object.
	 */
	public PricesList(JSONArray array) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			_prices.add(new PriceInfo(array.getJSONObject(i)));
		}
	}

	public List<PriceInfo> getAllPrice() {
		return _prices;
	}

	public JSONArray parseToJson() {
		JSONArray array = new JSONArray();
		for (PriceInfo price : _prices) {
			array.put(price.parseToJson());
		}
		return array;
	}
}
