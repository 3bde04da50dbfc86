/*
 * Builds JSON POST tasks for the Paysbuy service at a fixed base URL. Both requests send the
 * account name, the item list serialised by buildItems, and AppConfig.appFolderName as appCode.
 * Only the paid request adds amount and method.
 */
package melnevex.lib.download;

import java.net.URL;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.data.PayItemInfo;
import melnevex.lib.data.PaysbuyRequestInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaysbuyRequestBuilder {
	private URL			baseUrl;

	public PaysbuyRequestBuilder(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Targets the PayWithPaysbuyEx endpoint; a JSONException is only printed, so a partly filled
	 * object is still sent.
	 */
	public RequestTask<PaysbuyRequestInfo> payWithPaysbuy (String accountName, String amount, List<PayItemInfo> payItems, String method) {

		JSONObject itemObj = new JSONObject ();
		try {
			itemObj.put ("accountName", accountName);
			itemObj.put ("amount", amount);
			itemObj.put ("items", buildItems (payItems));
			itemObj.put ("method", method);
			itemObj.put ("appCode", AppConfig.appFolderName);

		}
		catch (JSONException e) {
			e.printStackTrace ();
		}

		JsonRequest<PaysbuyRequestInfo> requestTask = new JsonRequest<PaysbuyRequestInfo> (
				baseUrl, "PayWithPaysbuyEx", itemObj, new PaysbuyRequestParser (), null);

		return requestTask;

	}
	
	
	/**
	 * Targets the CheckOutFreeBooksEx endpoint and carries no amount or method.
	 */
	public RequestTask<PaysbuyRequestInfo> checkOutFreeBooks(String accountName, List<PayItemInfo> payItems){
		
		JSONObject itemObj = new JSONObject ();
		
		try{
			itemObj.put ("accountName", accountName);
			itemObj.put ("items", buildItems (payItems));
			itemObj.put ("appCode", AppConfig.appFolderName);
		}
		catch (JSONException e) {
			e.printStackTrace ();
		}
		JsonRequest<PaysbuyRequestInfo> requestTask = new JsonRequest<PaysbuyRequestInfo> (
				baseUrl, "CheckOutFreeBooksEx", itemObj, new PaysbuyRequestParser (), null);
		
		return requestTask;
		
	}
	
	
	/**
	 * Each item becomes {Code, IssueCount, ProductType} in list order; an empty list yields an
	 * empty array, and a failing put still adds the partly filled object.
	 */
	private JSONArray buildItems (List<PayItemInfo> items) {
		JSONArray array = new JSONArray ();
		int count = items.size ();
		for (int i = 0; i < count; i++) {
			JSONObject obj = new JSONObject ();
			try {
				obj.put ("Code", items.get (i).getCode ());
				obj.put ("IssueCount", items.get (i).getIssueCount ());
				obj.put ("ProductType", items.get (i).getProductType ());
			}
			catch (JSONException e) {
				e.printStackTrace ();
			}

			array.put (obj);
		}
		return array;
	}

	// The names the callers use; they pass the account's numeric id as its name.
	public RequestTask<PaysbuyRequestInfo> createPaysbuyRequest(int accountId, String amount, List<PayItemInfo> payItems, String method) { return payWithPaysbuy(String.valueOf(accountId), amount, payItems, method); }
	/**
	 * For example, accountId 42 is sent as accountName "42".
	 */
	public RequestTask<PaysbuyRequestInfo> createFreeRequest(int accountId, List<PayItemInfo> payItems) { return checkOutFreeBooks(String.valueOf(accountId), payItems); }
}
