/*
 * Asks the server for a boolean flag. The constructor builds a fixed JSON body holding the current
 * timestamp and a BookId of 0. fetchStatus then posts it through the inherited sendRequest and
 * wraps data.value in a FlagResult.
 */
package melnevex.lib.ookbeeme.service.account;

import org.json.JSONException;
import org.json.JSONObject;

import melnevex.lib.MiscUtils;
import melnevex.lib.ookbeeme.service.JsonBodyRequest;

public class BookStatusRequest
		extends JsonBodyRequest
{
	@Override
	public Object loadDataFromNetwork() throws Exception
	{
		return this.fetchStatus();
	}

	public BookStatusRequest(String url, String appCode, String tokenString)
	{
		super(url, FlagResponse.class);
		this.setToken(tokenString);
		this.setTokenVersion(2);
		this.setAppCode(appCode);

		JSONObject bodyObject = new JSONObject();
		try
		{
			bodyObject.put("TimeStamp", MiscUtils.getCurrentTimestamp());
			bodyObject.put("BookId", Integer.valueOf(0));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		this.setBody(bodyObject);
	}

	public FlagResponse fetchStatus()
			throws Exception
	{
		FlagResponse fResponse = new FlagResponse();
		try
		{
			// Any exception from sending or parsing is caught and printed. In that case setData is
			// never called, so the returned FlagResponse carries no result.
			JSONObject jResponse = this.sendRequest();
			// If the reply has no data key, setData is also skipped.
			if (jResponse.has("data"))
			{
				JSONObject jData = jResponse.getJSONObject("data");
				// optBoolean gives false when value is missing or is not a boolean, so an absent
				// value reads as false.
				boolean value = jData.optBoolean("value");

				FlagResult result = new FlagResult();
				result.setValue(value);
				fResponse.setData(result);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return fResponse;
	}
}
