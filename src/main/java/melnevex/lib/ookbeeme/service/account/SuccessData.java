package melnevex.lib.ookbeeme.service.account;

import org.a.a.a.i;
import org.a.a.a.m;
import org.json.JSONObject;

@i(ignoreUnknown = true)
public class SuccessData
{
	@m(value = "isSuccess")
	private boolean success;

	public SuccessData(JSONObject jsObject)
	{
		// A missing isSuccess key reads as false.
		success = jsObject.optBoolean("isSuccess");
	}

	public boolean isSuccess()
	{
		return success;
	}
}
