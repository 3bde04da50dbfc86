/*
 * Holds a server record of the last page read in an issue. Every key is read with an opt method,
 * so a missing key gives a default value rather than an exception.
 */
package melnevex.lib.data;

import org.json.JSONObject;

public class UserSyncLastPageInfo {
	private static final String SyncLastDate = "SyncLastDate";
	private static final String LastPageIndex = "LastPageIndex";
	private static final String __type = "__type";
	private static final String Type = "Type";
	private static final String IssueCode = "IssueCode";

	private String _type;
	private String _issuecode;
	private String _typeitem;
	private int _lastpageindex;
	private String _synclastdate;

	public UserSyncLastPageInfo(JSONObject jsonObj)
	{
		_type = jsonObj.optString(__type);
		_issuecode = jsonObj.optString(IssueCode);
		_lastpageindex = jsonObj.optInt(LastPageIndex);
		// Kept as raw text; unlike the bookmark record, it is not parsed into a Date.
		_synclastdate = jsonObj.optString(SyncLastDate);
		_typeitem = jsonObj.optString(Type);
	}

	public String getType()
	{
		return _type;
	}
	public String getResultIssuecode()
	{
		return _issuecode;
	}
	public int getLastpageindexe()
	{
		return _lastpageindex;
	}
	public String getSynclastdate()
	{
		return _synclastdate;
	}
	public String getTypeitem()
	{
		return _typeitem;
	}
}
