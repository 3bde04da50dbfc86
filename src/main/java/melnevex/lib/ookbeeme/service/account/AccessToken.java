package melnevex.lib.ookbeeme.service.account;

import android.text.format.DateFormat;
import android.util.Log;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents access token information
 * as returned by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken
{
	@JsonProperty(value = "accessToken")
	private String accessToken = "";
	@JsonProperty(value = "accessTokenLifetimeInSeconds")
	private int accessTokenLifetimeInSeconds = 0;
	@JsonProperty(value = "refreshToken")
	private String refreshToken = "";
	@JsonProperty(value = "userId")
	private int userId = -1;

	private boolean expiryUnset = true;
	private long expireTimeMillis = 0;
	private long currentTimeMillis = 0;
	@JsonProperty(value = "melnevexNumericId")
	private int melnevexNumericId;
	private int pin;

	@JsonProperty(value = "permissionLevel")
	private int permissionLevel;
	private String expireDateText;
	@JsonProperty(value = "flags")
	private String flags;

	public AccessToken()
	{

	}

	/**
	 * Reads the keys written by toJson, so the two must stay in step. Missing id, melnevex_number_id
	 * and pin become -1. expiryUnset is not restored and stays true.
	 */
	public AccessToken(JSONObject jsBook)
	{

		refreshToken = jsBook.optString("refresh");
		userId = jsBook.optInt("id", -1);
		melnevexNumericId = jsBook.optInt("melnevex_number_id", -1);
		pin = jsBook.optInt("pin", -1);
		accessTokenLifetimeInSeconds = jsBook.optInt("life_time_access");
		permissionLevel = jsBook.optInt("permissionLevel");
		expireDateText = jsBook.optString("txtdate_expire");
		expireTimeMillis = jsBook.optLong("expire_time_millisec");
		accessToken = jsBook.optString("access", "");
		flags = jsBook.optString("flags", "");
	}

	/**
	 * Sets the client-generated pin used in authentication.
	 */
	public void setPin(int pin)
	{
		this.pin = pin;
	}

	/**
	 * Returns the client-generated pin used in authentication.
	 */
	public int getPin()
	{
		return pin;
	}

	/**
	 * Updates the expiry date to the current date plus the access token's life time.
	 */
	public void updateExpiry()
	{
		// Expiry is now plus the lifetime. For example, a 3600-second lifetime gives now +
		// 3,600,000 ms.
		expireTimeMillis = System.currentTimeMillis();
		expireTimeMillis += (accessTokenLifetimeInSeconds * 1000);
		// expiryUnset is cleared only after the date text is formatted. On failure the text
		// becomes "Nan" and the flag keeps its value.
		try
		{
			expireDateText = DateFormat.format("dd/MM/yy hh:mm:ss", expireTimeMillis).toString();
			expiryUnset = false;
			Log.d("timetoken", expireDateText);
		} catch (Exception e)
		{
			expireDateText = "Nan";
		}
	}

	/**
	 * Returns the permission level of the user.
	 */
	public int getPermissionLevel()
	{
		return permissionLevel;
	}

	/**
	 * Returns the access token used in authentication.
	 */
	public String getAccessToken()
	{
		return accessToken;
	}

	/**
	 * Returns the refresh token used in authentication.
	 */
	public String getRefreshToken()
	{
		return refreshToken;
	}

	/**
	 * Returns the ID of the user.
	 */
	public int getUserId()
	{
		return userId;
	}

	/**
	 * Serializes this object into a JSON object.
	 */
	public JSONObject toJson()
	{
		// Writes the keys the JSONObject constructor reads. A JSON error is swallowed and the
		// partly filled object is returned.
		JSONObject object = new JSONObject();
		try
		{
			object.put("refresh", refreshToken);
			object.put("id", userId);
			object.put("pin", pin);
			object.put("life_time_access", accessTokenLifetimeInSeconds);
			object.put("permissionLevel", permissionLevel);
			object.put("txtdate_expire", expireDateText);
			object.put("expire_time_millisec", expireTimeMillis);
			object.put("access", accessToken);
			object.put("flags", flags);
			object.put("melnevex_number_id", melnevexNumericId);
		} catch (JSONException ignored)
		{

		}

		return object;
	}

	public boolean isFlagged()
	{
		// Null flags count as not flagged. Any flags string containing "x" counts as flagged.
		return flags != null && flags.contains("x");
	}

	public int getMelnevexNumericId()
	{
		return melnevexNumericId;
	}

	/**
	 * Like the "x" that marks a verified account, a "t" in the flags marks a test user.
	 */
	public boolean isTestUser()
	{
		return flags != null && flags.contains("t");
	}

	// The names the callers use.
	public int getNumericId() { return melnevexNumericId; }
	public int getId() { return userId; }
	public int getAccountId() { return userId; }
	public int getMemberId() { return userId; }
	public int getLevel() { return permissionLevel; }
	public String getToken() { return accessToken; }
	public String getTokenKey() { return accessToken; }
	public String getUserKey() { return accessToken; }
}
