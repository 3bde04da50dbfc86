/*
 * Posts a cart payment as JSON: account name, amount, an items array, app code and redirect URL.
 * The items come either from one item built from code, issue count and product type, or from a
 * given PayItemInfo list, depending on which constructor was used.
 */
package melnevex.libv3.service.shop.payment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.data.PayItemInfo;
import melnevex.libv3.AuthorizedRequest;

//-------------------------------------------------------------------------------------------------
//| class : PaymentJsonRequest
//|
//------------------------------------------------------------------------------------------------
//

public class PaymentJsonRequest extends AuthorizedRequest<PaymentResultCore> {
	//----- MEMBER VARIABLES --------------------------------------
	private String _accountName;
	private String _code;
	private String _productType;
	private int _issueCount;
	private double _amount;
	private String _callbackUrl;
	/**
	 * A null value here selects the single-item body; the list constructor sets it, so passing a
	 * null list there also falls back to makeItem.
	 */
	private List<PayItemInfo> _listpayItem = null;

	public PaymentJsonRequest(String url,String appCode,String accountName, String code, int issueCount, String productType, double amount, String callbackUrl) {
		super(PaymentResultCore.class,url,appCode);
		_accountName = accountName;
		_code = code;
		_issueCount = issueCount;
		_productType = productType;
		_amount = amount;
		_callbackUrl = callbackUrl;
	}

	public PaymentJsonRequest(String url,String appCode,String accountName,double amount, String callbackUrl, List<PayItemInfo> payItemInfo) {
		super(PaymentResultCore.class,url,appCode);
		_accountName = accountName;
		_amount = amount;
		_callbackUrl = callbackUrl;
		_listpayItem = payItemInfo;
	}

	//---------------------------------------------------------------------------------------------
	//	public : Override Functions
	//----------------------------------------------------------------------------------------------
	//
	@Override
	public PaymentResultCore loadDataFromNetwork() throws Exception {
		Map<String, Object> params = new HashMap<>();
		params.put("accountName", _accountName);
		params.put("amount", _amount);
		// With the list constructor, makeItem sees unset fields: code and productType null,
		// issueCount 0.
		if (_listpayItem == null) {
			List<Map<String, Object>> list = new ArrayList<>();
			list.add(makeItem());
			// toArray sends the items as a JSON array built from the list's elements.
			params.put("items", list.toArray());
		} else {
			params.put("items", _listpayItem.toArray());
		}

		params.put("appCode",getAppcode());
		params.put("redirectUrl", _callbackUrl);
		return this.getRestTemplate().postForObject(getUrl(), params, PaymentResultCore.class);
	}

	/**
	 * Builds the single item map from the first constructor's values, e.g. code "A1", issueCount 2
	 * and productType "X" become {code: A1, issueCount: 2, productType: X}.
	 */
	private Map<String, Object> makeItem() {
		Map<String, Object> map = new HashMap<>();
		map.put("code",_code);
		map.put("issueCount",_issueCount);
		map.put("productType",_productType);
		return map;
	}


}
