/*
 * Holds one price entry, filled either from JSON with lenient opt reads or field by field through
 * setters. parseToJson writes it back under the same keys, so a price read from item data can be
 * stored again unchanged. It is Serializable with a fixed version id.
 */
package melnevex.lib.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One price of an item, read from a "Prices" entry and written back with the same keys. Every key
 * is optional: strings default to "", numbers to 0 and IsTest to false.
 */
public class PriceInfo implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private static final String CURRENCY = "Currency";
	private static final String ISTEST = "IsTest";
	private static final String METHOD = "Method";
	private static final String PRICE = "Price";
	private static final String PRICETEXT = "PriceText";
	private static final String PURCHASECODE = "PurchaseCode";
	private static final String THE1CARDREWARDS = "The1CardRewards";

	private int _currency;
	private boolean _isTest;
	private String _method;
	private double _price;
	private String _priceText;
	private String _purchaseCode;
	private int _the1CardReward;

	/**
	 * This constructor leaves the strings null, the numbers 0 and isTest false, and parseToJson
	 * then omits those null strings.
	 */
	public PriceInfo() {
	}

	public PriceInfo(JSONObject json) {
		_currency = json.optInt(CURRENCY);
		_isTest = json.optBoolean(ISTEST);
		_method = json.optString(METHOD);
		// The explicit default 0 also covers a Price that is present but not numeric, which
		// optDouble would otherwise turn into NaN.
		_price = json.optDouble(PRICE, 0);
		_priceText = json.optString(PRICETEXT);
		_purchaseCode = json.optString(PURCHASECODE);
		_the1CardReward = json.optInt(THE1CARDREWARDS);
	}

	/**
	 * Null strings are left out.
	 */
	public JSONObject parseToJson() {
		JSONObject json = new JSONObject();
		try {
			json.put(CURRENCY, _currency);
			json.put(ISTEST, _isTest);
			// JSONObject.put with a null value removes the key, which is how null strings drop
			// out.
			json.put(METHOD, _method);
			// put with a double throws JSONException for a NaN or infinite price; the catch keeps
			// what was put before it and skips the rest.
			json.put(PRICE, _price);
			json.put(PRICETEXT, _priceText);
			json.put(PURCHASECODE, _purchaseCode);
			json.put(THE1CARDREWARDS, _the1CardReward);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public int getCurrency() {
		return _currency;
	}

	public void setCurrency(int currency) {
		_currency = currency;
	}

	public void setIsTest(boolean isTest) {
		_isTest = isTest;
	}

	public String getMethod() {
		return _method;
	}

	public void setMethod(String method) {
		_method = method;
	}

	public double getPrice() {
		return _price;
	}

	public void setPrice(double price) {
		_price = price;
	}

	public String getPriceText() {
		return _priceText;
	}

	public void setPriceText(String priceText) {
		_priceText = priceText;
	}

	public String getPurchaseCode() {
		return _purchaseCode;
	}

	public void setPurchaseCode(String purchaseCode) {
		_purchaseCode = purchaseCode;
	}

	public void setThe1CardReward(int reward) {
		_the1CardReward = reward;
	}
}
