/*
 * Holds one magazine's catalogue data, built either from a JSON object or through setters. It
 * converts that data back to JSON and to an Android Parcel. The JSON constructor reads required
 * keys with getters that throw JSONException when a key is absent, while the cover, hash and
 * sort-index keys are optional; subscriptions are parsed by a separate parser. The parcel form
 * carries only the code, name, summary, description, cover path and price, so other fields are
 * lost across a parcel round trip.
 */
package melnevex.lib.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.download.JsonParseException;
import melnevex.lib.download.SubscriptionInfoParser;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MagazineInfo implements Parcelable {

	private String _magazineCode;
	private String _magazineName;
	private double _realPrice;

	private String _coverPath;
	private String _coverUrl;

	private MagazineIssueInfo _latestIssueInfo;
	private ShopMagazineIssueInfo _lastestV3Info;
	/**
	 * Starts empty, so a magazine with no subscriptions, or one whose subscription parse failed,
	 * still yields a usable list.
	 */
	private List<SubscriptionInfo> _subscriptionInfo = new ArrayList<SubscriptionInfo>();

	private String _summary;
	private String _description;

	private int _magazineIssueCount;
	private String _language;
	private String _isbn;
	private String _realPriceCurrency;
	private boolean isFectch;
	private int _sortIndex;
	//Hash Json Data Value
	private String _hash;
	private String _hashExpire;
	private int _revision;

	//Magazine Code JSON Data Key
	private final static String MAGAZINECODE = "Code";
	private final static String MAGAZINENAME = "Name";
	private final static String SUMMARY = "Summary";
	private final static String DESCRIPTION = "Description";
	
	private final static String COVERPATH = "CoverPath";
	private final static String COVERURL = "CoverUrl";
	
	private final static String REALPRICE = "RealPrice";
	private final static String MAGAZINEISSUECOUNT = "MagazineIssueCount";
	private final static String LATESTISSUE = "LatestIssue";
	private final static String SUBSCRIPTIONS = "Subscriptions";
	
	private final static String REVISION = "Revision";
	private final static String HASH = "Hash";
	private final static String SORTINDEX = "SortIndex";

	public MagazineInfo() {
	}

	public MagazineInfo(String code) {
		_magazineCode = code;
	}

	/**
	 * Throws JSONException if Code, Name, Summary, Description, RealPrice, MagazineIssueCount,
	 * LatestIssue or Revision is missing or has the wrong type.
	 */
	public MagazineInfo(JSONObject jObj) throws JSONException {
		_magazineCode = jObj.getString(MAGAZINECODE);
		_magazineName = jObj.getString(MAGAZINENAME);
		_summary = jObj.getString(SUMMARY);

		_description = jObj.getString(DESCRIPTION);

		if (jObj.has(COVERURL)) {
			_coverUrl = jObj.getString(COVERURL);
		}

		if (jObj.has(COVERPATH)) {
			_coverPath = jObj.getString(COVERPATH);
		}
		
		_realPrice = jObj.getDouble(REALPRICE);
		_magazineIssueCount = jObj.getInt(MAGAZINEISSUECOUNT);
		_latestIssueInfo = new MagazineIssueInfo(
				jObj.getJSONObject(LATESTISSUE));
		
		SubscriptionInfoParser subscriptionMapper = new SubscriptionInfoParser();
		try {
			// The parser receives the whole object re-serialised as text plus the Subscriptions
			// key. On a parse failure the error is only logged and the list keeps its default
			// empty value.
			_subscriptionInfo = subscriptionMapper.parseArray(jObj.toString(), SUBSCRIPTIONS);
		} catch (JsonParseException e) {
			Log.e("JsonConvertException", "subscription in magazine");
		}

		_revision = jObj.getInt(REVISION);
		
		if(jObj.has(HASH)){
			_hash = jObj.getString(HASH);
		}
		if(jObj.has(SORTINDEX)){
			// Without a SortIndex key the index stays 0.
			_sortIndex = jObj.getInt(SORTINDEX);
		}
	}
	
	public void setSortIndex(int index){
		_sortIndex = index;
	}
	
	public int getSortIndex(){
		return _sortIndex;
	}
	
	public void setHash(String value) {
		_hash = value;
	}

	public String getHesh() {
		return _hash;
	}
	
	/**
	 * Writes the same key names the JSON constructor reads, so the output can be fed back to it;
	 * CoverUrl is not written and does not survive that round trip. A JSONException is swallowed
	 * and the partly filled object is returned.
	 */
	public JSONObject parseToJson() {
		JSONObject magazine = new JSONObject();
		try {
			magazine.put(MAGAZINECODE, _magazineCode);
			magazine.put(MAGAZINENAME, _magazineName);
			magazine.put(SUMMARY, _summary);
			magazine.put(DESCRIPTION, _description);
			magazine.put(COVERPATH, _coverPath);
			magazine.put(REALPRICE, _realPrice);
			magazine.put(MAGAZINEISSUECOUNT, _magazineIssueCount);
			magazine.put(LATESTISSUE, _latestIssueInfo.parseToJson());
			magazine.put(SUBSCRIPTIONS, parseSubscriptionToJson());
			magazine.put(REVISION, _revision);
			// Putting a null hash removes the key, so it is left out of the output.
			magazine.put(HASH, _hash);
			magazine.put(SORTINDEX, _sortIndex);
		} catch (JSONException e) {}
		
		return magazine;
	}
	
	private JSONArray parseSubscriptionToJson(){
		int size = _subscriptionInfo.size();
		JSONArray subsArray = new JSONArray();
		// Each subscription is converted in list order, so the array order matches the list.
		for(int i=0; i<size; i++){
			subsArray.put(_subscriptionInfo.get(i).parseToJson());
		}
		
		return subsArray;
	}

	public void setCoverPath(String path) {
		_coverPath = path;
	}

	public String getCoverPath() {
		return _coverPath;
	}

	public void setCoverUrl(String url) {
		_coverUrl = url;
	}

	public String getCoverUrl() {
		return _coverUrl;
	}

	public String getDescription() {
		return _description;
	}

	public String getSummary() {
		return _summary;
	}

	public String getMagazineName() {
		return _magazineName;
	}

	public String getMagazineCode() {
		return _magazineCode;
	}

	public double getRealPrice() {
		return _realPrice;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel exactly, because
		// Parcel values are positional.
		dest.writeString(_magazineCode);
		dest.writeString(_magazineName);

		dest.writeString(_summary);
		dest.writeString(_description);

		dest.writeString(_coverPath);

		dest.writeDouble(_realPrice);
	}

	
	public static final Parcelable.Creator<MagazineInfo> CREATOR = new Parcelable.Creator<MagazineInfo>() {
		@Override
		public MagazineInfo createFromParcel(Parcel source) {
			// The first string is the code, passed to the constructor; the rest are read in the
			// order writeToParcel wrote them.
			MagazineInfo v = new MagazineInfo(source.readString());
			v._magazineName = source.readString();
			v._summary = source.readString();
			v._description = source.readString();

			v._coverPath = source.readString();
			v._realPrice = source.readDouble();

			return v;
		}

		@Override
		public MagazineInfo[] newArray(int size) {
			return new MagazineInfo[size];
		}
	};

	ByteBuffer copyToBuffer(Bitmap bitmap) {
		// Sized as rows times bytes per row, so 100 rows of 400 bytes need 40000 bytes, the full
		// pixel data that copyPixelsToBuffer writes.
		ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getHeight()
				* bitmap.getRowBytes());
		bitmap.copyPixelsToBuffer(buffer);
		return buffer;
	}

	public void setSubscription(List<SubscriptionInfo> subInfo) {
		// Stores the given list itself, so later changes made to that list are seen here.
		_subscriptionInfo = subInfo;
	}

	public List<SubscriptionInfo> getSubscriptionInfo() {
		return _subscriptionInfo;
	}

	public void setLastedMagazineIsssueInfo(MagazineIssueInfo magazineInfo) {
		_latestIssueInfo = magazineInfo;
	}

	public MagazineIssueInfo getLastedMagazineIssueInfo() {
		return _latestIssueInfo;
	}
	
	public ShopMagazineIssueInfo getLastedV3ShopMagazineIssueInfo() {
		return _lastestV3Info;
	}

	public void setMagazineCode(String code) {
		_magazineCode = code;
	}

	public void setMagazineName(String name) {
		_magazineName = name;
	}

	public void setSummary(String summary) {
		_summary = summary;
	}

	public void setDescription(String desc) {
		_description = desc;
	}

	public void setMagazineIssueCount(int count) {
		_magazineIssueCount = count;
	}

	public void setRealPrice(double price) {
		_realPrice = price;
	}
}
