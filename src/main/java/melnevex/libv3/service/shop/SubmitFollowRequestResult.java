/*
 * Wraps the follow reply: Jackson places the object found under the top-level key "d" into
 * _result, and getResult hands that SubmitFollowInfo back, or null when "d" is absent.
 */
package melnevex.libv3.service.shop;

import melnevex.libv3.ResultHolder;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

//-------------------------------------------------------------------------------------------------
//| class : SubmitFollowRequestResult
//|
//------------------------------------------------------------------------------------------------
//
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitFollowRequestResult extends ResultHolder<SubmitFollowInfo> {
	@Override
	public SubmitFollowInfo getResult() {
		return _result;
	}

	@JsonProperty("d")
	 private SubmitFollowInfo _result;
}
