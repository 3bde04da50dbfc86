package melnevex.lib.data;

/**
 * Reply of a Paysbuy or free checkout order: whether it was accepted, the reference that opens the
 * Paysbuy payment page, the approve code and the server's error message. The METHOD_ values name
 * the payment method sent with the order.
 */
public class PaysbuyRequestInfo {

	public static final String METHOD_CREDIT_CARD = "CreditCard";
	public static final String METHOD_COUNTER_SERVICE = "CounterService";
	public static final String METHOD_PAYPAL = "Paypal";
	public static final String METHOD_SMART_AIRTIME = "SmartAirtime";

	private boolean _success;
	private String _referenceCode;
	private String _approveCode;
	private String _errorMessage;

	public PaysbuyRequestInfo(boolean success) {
		_success = success;
	}

	public boolean isIssucess() {
		return _success;
	}

	public String getRefString() {
		return _referenceCode;
	}

	public void setReferrencCode(String code) {
		_referenceCode = code;
	}

	public void setApproveCode(String code) {
		_approveCode = code;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	public void setErrorMessage(String message) {
		_errorMessage = message;
	}
}
