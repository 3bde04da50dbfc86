/*
 * Wraps the response whose "d" key holds the Google Play purchase check. getResult returns null
 * when that key is absent.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonProperty;

public class CanPurchaseProductGooglePlayRequestResult extends ResultHolder<CanPurchaseProductGooglePlayInfo> {
	@JsonProperty("d")
	private CanPurchaseProductGooglePlayInfo _result;

	@Override
	public CanPurchaseProductGooglePlayInfo getResult() {
		return _result;
	}
}
