/*
 * Holds the isSuccess flag of a reply. Jackson can fill it, or it can be read from a JSONObject.
 */
package melnevex.lib.ookbeeme.service.account;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SuccessData
{
	@JsonProperty(value = "isSuccess")
	private boolean success;

	public SuccessData(JSONObject jsObject)
	{
		// optBoolean gives false when isSuccess is missing or is not a boolean.
		success = jsObject.optBoolean("isSuccess");
	}

	public boolean isSuccess()
	{
		return success;
	}
}
