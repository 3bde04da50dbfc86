/*
 * Payment outcome from the "data" object: a success flag that reads false when absent, a URL and a
 * message, all exposed read-only.
 */
package melnevex.libv3.service.shop.payment;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentResultInfo {
	@JsonProperty("isSuccess")
	private boolean _isSuccess;
	@JsonProperty("url")
	private String _url;
	@JsonProperty("message")
	private String _message;

	public boolean isSuccess(){
		return _isSuccess;
	}
	
	public String getUrl(){
		return _url;
	}
	
	public String getMessage(){
		return _message;
	}
}
