/*
 * Describes one subscription offer: its code, description, issue count, promotional count and
 * name, and price list. It converts between org.json objects and fields. The JSON constructor
 * hands the Prices array to PriceParser, and parseToJson writes the same keys back, including each
 * price's own JSON.
 */
package melnevex.lib.data;

import java.util.List;

import melnevex.lib.download.JsonParseException;
import melnevex.lib.download.PriceParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInfo {
	private static final String PROMOTION_NAME = "PromotionString";
	private static final String ISSUEAMOUNT = "IssueAmount";
	private static final String DEALAMOUNT = "PromoIssueAmount";
	private static final String DESCRIPTION = "Description";
	private static final String PRICES = "Prices";
	private static final String CODE = "Code";
	private PricesList _prices;
	private static final String PRICEINFO = "PriceInfo";
	private String _description;
	private int _issueAmount;
	private String _code;
	private int _dealAmount;
	private String _promotionName;

	public SubscriptionInfo(){};
	/**
	 * Code, Description and IssueAmount are required and throw JSONException when missing.
	 * PromoIssueAmount defaults to 0 and Prices is optional.
	 */
	public SubscriptionInfo(JSONObject json) throws JSONException{
		_code = json.getString(CODE);

		if(json.has(PRICES)){
			PriceParser pricesParser = new PriceParser();
			try {
				// The whole object is serialized again so PriceParser can find the array by the
				// Prices key. A JsonParseException is printed and leaves _prices null.
				_prices = new PricesList(pricesParser.parseArray(json.toString(), PRICES));
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
		}
		_description = json.getString(DESCRIPTION);
		_issueAmount = json.getInt(ISSUEAMOUNT);
		_dealAmount = json.optInt(DEALAMOUNT);
		_promotionName = json.optString(PROMOTION_NAME);
	}

	public int getIssueAmount(){
		return _issueAmount;
	}

	public String getDescription(){
		return _description;
	}

	public PricesList getPrices(){
		return _prices;
	}

	public String getSubScriptionCode(){
		return _code;
	}

	public int getDealAmount(){
		return _dealAmount;
	}

	public JSONObject parseToJson(){
		JSONObject obj = new JSONObject();
		try {
			obj.put(CODE, _code);

			// Prices is always written, as an empty array when _prices is null, so a reloaded copy
			// always goes through the parser branch.
			JSONArray arr = new JSONArray();
			if(_prices != null){
				List<PriceInfo> prices = _prices.getAllPrice();
				for(int i=0 ; i<prices.size() ; i++){
					arr.put(prices.get(i).parseToJson());
				}
			}

			obj.put(PRICES, arr);
			obj.put(DESCRIPTION, _description);
			obj.put(ISSUEAMOUNT, _issueAmount);
			obj.put(DEALAMOUNT, _dealAmount);
			// A null description or promotion name is dropped by put, and the constructor then
			// throws on the missing Description.
			obj.put(PROMOTION_NAME, _promotionName);

		} catch (JSONException e) {
		}

		return obj;
	}

	public void setCode(String code){
		_code = code;
	}

	public void setDescription(String desc){
		_description = desc;
	}

	public void setIssueAmout(int amount){
		_issueAmount = amount;
	}

	public void setDealAmount( int amount){
		_dealAmount = amount;
	}

	public void setPromotionName(String promotionName){
		_promotionName = promotionName;
	}
}
