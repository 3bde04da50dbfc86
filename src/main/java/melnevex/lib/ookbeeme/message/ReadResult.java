/*
 * Outcome of a read request, filled either by Jackson through the no-argument constructor or from
 * an org.json object, where absent keys give false and optString's default.
 */
package melnevex.lib.ookbeeme.message;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReadResult {
	
	@JsonProperty("isSuccess")
	private boolean success;
	
	@JsonProperty("userMessage")
	private String userMessage;

	public ReadResult() {
	}

	public ReadResult(JSONObject json) {
		success = json.optBoolean("isSuccess");
		userMessage = json.optString("userMessage");
	}

}
