package melnevex.lib.data;

/**
 * One line of an order: the purchase code, how many issues it covers and its product type
 * ("Book", "Subscribe", ...).
 */
public class PayItemInfo {

	private String _code;
	private int _issueCount;
	private String _productType;

	public PayItemInfo(String code, int issueCount, String productType) {
		_code = code;
		_issueCount = issueCount;
		_productType = productType;
	}

	public String getCode() {
		return _code;
	}

	public int getIssueCount() {
		return _issueCount;
	}

	public String getProductType() {
		return _productType;
	}
}
