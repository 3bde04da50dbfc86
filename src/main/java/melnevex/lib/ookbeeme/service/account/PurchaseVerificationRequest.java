package melnevex.lib.ookbeeme.service.account;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the data and signature of an in-app purchase to the server.
 */
public class PurchaseVerificationRequest extends AuthorizedRequest {

	/**
	 * The data of the in-app item purchased.
	 */
	private String inAppPurchaseData;

	/**
	 * A signature that identifies the in-app purchase.
	 */
	private String inAppDataSignature;

	private String referralCode;

	@Override
	public Object loadDataFromNetwork()
			throws Exception {
		return this.verifyPurchase();
	}

	/**
	 * @param url                The purchase verification server endpoint.
	 * @param accessToken        Tokens and user IDs.
	 */
	public PurchaseVerificationRequest(String url, String inAppPurchaseData, String inAppSignature, AccessToken accessToken, String referralCode) {
		super(ObjectResponse.class, url, accessToken);
		this.inAppPurchaseData = inAppPurchaseData;
		this.inAppDataSignature = inAppSignature;
		this.referralCode = referralCode;
	}

	/**
	 * Sends the post data to the server and creates an ObjectResponse out of it.
	 */
	public ObjectResponse verifyPurchase()
			throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("InAppPurchaseData", this.inAppPurchaseData);
		map.put("InAppDataSignature", this.inAppDataSignature);
		// referralCode is left out of the body when null or empty.
		if (this.referralCode != null && !this.referralCode.isEmpty()) {
			map.put("referralCode", this.referralCode);
		}

		return this.createRestTemplate().postForObject(this.getUrl(), map, ObjectResponse.class, new Object[0]);
	}
}
