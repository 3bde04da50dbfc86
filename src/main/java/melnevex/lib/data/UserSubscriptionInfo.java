/*
 * Holds a user's subscription to one magazine, with its code, name and remaining issue count, read
 * from and written to org.json under the same three keys.
 */
package melnevex.lib.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSubscriptionInfo {
private static final String REMAININGISSUECOUNT = "RemainingIssueCount";
private static final String MAGAZINENAME = "MagazineName";
private static final String MAGAZINECODE = "MagazineCode";
private String _magazineCode;
private String _magazineName;
private int _remainingIssueCount;

/**
 * Keys are read in order, and a missing one silently ends reading. For example, without
 * MagazineName the code is set, the name stays null and the count stays 0.
 */
public UserSubscriptionInfo(JSONObject jsonOb){
	try{
		_magazineCode = jsonOb.getString(MAGAZINECODE);
		_magazineName = jsonOb.getString(MAGAZINENAME);
		_remainingIssueCount = jsonOb.getInt(REMAININGISSUECOUNT);
	}
	catch(JSONException e){}
}

public JSONObject parseToJson(){
	JSONObject obj = new JSONObject();
	try {
		obj.put(MAGAZINECODE, _magazineCode);
		obj.put(MAGAZINENAME, _magazineName);
		obj.put(REMAININGISSUECOUNT, _remainingIssueCount);

	} catch (JSONException e) {}

	return obj;
}

public int getRemaining(){
	return _remainingIssueCount;
}

public String getMagazineCode(){
	return _magazineCode;
}

public String getMagazineName(){
	return _magazineName;
}
}
