/*
 * Holds the answer to whether a product can be bought through Google Play: success flag, result
 * code, message and the JSON __type value. All are exposed through read-only getters, and unknown
 * keys are ignored.
 */
package melnevex.libv3.service.shop;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown  =true)
public class CanPurchaseProductGooglePlayInfo implements Serializable {
	@JsonProperty("__type")
	private String __type;

	@JsonProperty("IsSuccess")
	private boolean IsSuccess;

	@JsonProperty("Message")
	private String Message;

	@JsonProperty("ResultCode")
	private int ResultCode;


	public boolean isSuccess () {
		return IsSuccess;
	}
	public int getResultCode () {
		return ResultCode;
	}
	public String getMessage () {
		return Message;
	}
	public String getType () {
		return __type;
	}
}
