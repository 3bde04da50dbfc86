/*
 * Builds request objects for a remote JSON service and holds the HTTP setup and session state they
 * share. Most public methods pack their arguments into a JSONObject, usually with an
 * optionalParams entry, and return a JsonRequest bound to a service method name, a reply converter
 * and this client. For a logged-in user, book and issue lookups add a token context and go to the
 * configured store service URL instead of baseUrl. The constructor builds the HTTP parameters and
 * a thread-safe connection manager once. SessionLoaders queued through addRequest wait in a
 * pending list until cancelRequests hands each one the same flag and empties the list.
 */
package melnevex.lib.download;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.Base64Decoder;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.AccountInfo;
import melnevex.lib.data.CategoryInfo;
import melnevex.lib.data.FileInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.MetaMagazineIssueInfo;
import melnevex.lib.data.MobileDetectClientInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.data.UserSubscriptionInfo;
import melnevex.lib.data.UserSyncBookMarkInfo;
import melnevex.lib.data.UserSyncLastPageInfo;
import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.data.converter.UserFollowInfoConverter;
import melnevex.lib.data.converter.UserSyncBookMarkInfoConverter;
import melnevex.lib.data.converter.UserSyncLastPageInfoConverter;
import melnevex.lib.data.converter.UserWishListInfoConverter;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.service.shop.ObItemUrlCore;

import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The API client that contains several functions
 */
public class ApiClient {

	/**
	 * HTTP settings built by initHttpParams and passed to the connection manager, so both use
	 * HTTP/1.1 and utf-8; callers read them through getHttpParams.
	 */
	private HttpParams httpParams; 

	/**
	 * Pooled connection manager from initHttpParams, exposed through getConnManager; being
	 * thread-safe, several requests built by this client can share it at once.
	 */
	private ThreadSafeClientConnManager connManager;

	/**
	 * Endpoint for every JsonRequest built here except the logged-in branches of getBookInfos and
	 * getMagazineIssueInfos and the getItem request, which use AppConfig.storeServiceUrl.
	 */
	private URL baseUrl;

	/**
	 * Only stored and returned by this class; it stays null until setCookieStore is called.
	 */
	private CookieStore cookieStore;

	/**
	 * The constructor
	 * @param baseUrl
	 */
	public ApiClient(URL baseUrl) {
		// Runs before anything else so httpParams and connManager are non-null by the time any
		// request is built.
		initHttpParams();

		this.baseUrl = baseUrl;
	}

	/**
	 * Restore session
	 * @param sessionId
	 * @return RequestTask
	 */
	public RequestTask<String> restoreSession(String sessionId) {
		// The session id is sent as tokenkey, together with a one-entry optional list carrying a
		// version option.
		JSONObject params = new JSONObject();
		JsonRequest<String> task = null;
		try {
			params.put("tokenkey", sessionId);

			JSONArray options = new JSONArray();
			addOptionalParam(options, "version", "2.46");

			params.put("optionalParams", options);

			// No converter is given, so the reply is not parsed into a value here; setWithSession
			// marks this request as the session-bearing one.
			task = new JsonRequest<String>(baseUrl, "RestoreSession", params, null, this);
			task.setWithSession(true);
		} catch(JSONException e) {
			// A JSON failure makes the method return null, so callers must check the result before
			// starting it.
			task = null;
		}

		return task;
	}

	/**
	 * Request session ID
	 * @return SessionLoader
	 */
	public SessionLoader requestSessionId() {
		// Stays null if any put throws, because the catch below is empty.
		SessionLoader task = null;

		JSONObject params = new JSONObject();
		try {
			params.put("authorizationToken", "YOUR_AUTHORIZATION_TOKEN");
			params.put("appCode", AppConfig.appFolderName);
			params.put("machineID", AppConfig.defaultLanguage);

			JSONArray options = new JSONArray();
			addOptionalParam(options, "version", "2.46");

			params.put("optionalParams", options);

			// Unlike JsonRequest, SessionLoader receives the parameters already serialized to a
			// JSON string.
			task = new SessionLoader(baseUrl, "RequestSessionID", params.toString(), this);
		} catch(JSONException e) {
		}

		return task;
	}

	/**
	 * Enum for login type
	 *
	 */
	public static enum LoginType {
		Classic,
		Facebook
	}

	/**
	 * Cookie store
	 * @param cookieStore
	 */
	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}

	/**
	 * @return CookieStore
	 */
	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public HttpParams getHttpParams() {
		return httpParams;
	}

	public ThreadSafeClientConnManager getConnManager() {
		return connManager;
	}

	/**
	 * Initialize the HTTP parameters
	 */
	void initHttpParams() {
		httpParams = new BasicHttpParams();
		// Protocol version and body charset are fixed here, so every request that uses these
		// parameters sends utf-8 over HTTP/1.1.
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "utf-8");
		// Turning off expect-continue makes the client send the request body at once instead of
		// first waiting for a 100 Continue reply.
		httpParams.setBooleanParameter("http.protocol.expect-continue", false);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain http connections go to port 80 unless the URL names another port.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
		// The shared SSL factory gets the browser-compatible hostname verifier before it is
		// registered for https.
		sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		schemeRegistry.register(new Scheme("https", sslFactory, 443));

		// The manager takes both the parameters and the scheme registry, so it can open
		// connections only for the http and https schemes registered above.
		connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	}

	/**
	 * Get list of category info
	 * @param categoryType
	 * @param includePredefined
	 * @return RequestTask
	 */
	public RequestTask<List<CategoryInfo>> getCategoryInfos(String categoryType, boolean includePredefined) {
		// Returned as null when building the JSON fails.
		RequestTask<List<CategoryInfo>> task = null;
		try {
			JSONObject params = new JSONObject();

			params.put("categoryType", categoryType);

			JSONArray options = new JSONArray();
			// The flag is sent as the string "1" or "0" in the option list, not as a JSON boolean.
			if(includePredefined) {
				addOptionalParam(options, "IncludesPredefinedCategories", "1");
			} else {
				addOptionalParam(options, "IncludesPredefinedCategories", "0");
			}
			params.put("optionalParams", options);

			task = new JsonRequest<List<CategoryInfo>>(baseUrl, "GetCategoryInfos", params, new CategoryInfoParser().listConverter(), this);
		} catch(JSONException e) {
		}

		return task;
	}

	public RequestTask<List<MetaMagazineIssueInfo>> getMetaMagazineIssueInfos(String magazineCode, String categoryCode, int start, int max) {
		RequestTask<List<MetaMagazineIssueInfo>> task = null;
		try {
			JSONObject params = new JSONObject();

			params.put("magazineType", magazineCode);
			params.put("magazineCode", categoryCode);
			params.put("start", start);
			params.put("length", max);
			params.put("optionalParams", JSONObject.NULL);

			// The reply is turned into a list by MetaMagazineIssueParser's list converter; a JSON
			// failure leaves the task null.
			task = new JsonRequest<List<MetaMagazineIssueInfo>>(baseUrl, "GetMetaMagazineIssueInfos", params, new MetaMagazineIssueParser().listConverter(), this);
		} catch(JSONException e) {
		}

		return task;
	}

	/**
	 * Throws JSONException to its callers, which catch it around their whole request build. It is
	 * called only after an isLoggedIn check.
	 */
	public JSONObject buildTokenContext() throws JSONException {
		JSONObject params = new JSONObject();
		HashMap<String, Object> tokenContext = new HashMap<String, Object>();

		// The token comes from the ApiClient held by AppSession, which need not be this instance.
		params.put("TokenKey", AppSession.getInstance().getApiClient().getToken());
		// Needs a session with an account from SessionManager; the isLoggedIn check in the callers
		// is what keeps this from running without one.
		params.put("IsTestUser", SessionManager.getInstance().getSession().getAccount().isTestUser());
		params.put("AppCode", AppConfig.appFolderName);
		params.put("TokenVersion", "2");

		return params;
	}

	public RequestTask<List<MagazineIssueInfo>> getBookInfos(List<String> bookCodes) {
		RequestTask<List<MagazineIssueInfo>> task = null;

		try {

			JSONObject params = new JSONObject();
			params.put("optionalParams", JSONObject.NULL);
			params.put("bookCodes", toJsonArray(bookCodes));
			// Guests get no tokenContext; logged-in users send one built by buildTokenContext.
			if(AppSession.getInstance().isLoggedIn()){
				params.put("tokenContext", buildTokenContext());
			}

			String url = AppConfig.storeServiceUrl;
			URL serviceUrl = null;
			try {
				// If the configured URL is malformed, the stack trace is printed and serviceUrl
				// stays null.
				serviceUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// The same login check picks the endpoint and the converter: store service URL with
			// the V3 book converter when logged in, baseUrl with the plain list converter
			// otherwise.
			if(AppSession.getInstance().isLoggedIn()){
				task = new JsonRequest<List<MagazineIssueInfo>>(serviceUrl, "GetBookInfos", params, new MagazineIssueParser().listConverterBookInfoV3(), this);

			}else{
				task = new JsonRequest<List<MagazineIssueInfo>>(baseUrl, "GetBookInfos", params, new MagazineIssueParser().listConverter(), this);

			}
		} catch(JSONException e) {
		}

		return task;
	}

	/**
	 * Copies the codes in order and keeps duplicates; an empty list gives an empty array, and a
	 * null list throws NullPointerException at size().
	 */
	private JSONArray toJsonArray(List<String> codes) {
		JSONArray array = new JSONArray();
		int count = codes.size();
		for(int i = 0; i < count; i++) {
			String code = codes.get(i);
			array.put(code);
		}
		return array;
	}

	/**
	 * Get book pages
	 * @param code
	 * @param pageProfile
	 * @return RequestTask
	 */
	public RequestTask<List<PageInfo>> getBookPages(String code, String pageProfile) {
		RequestTask<List<PageInfo>> task = null;
		try {
			JSONObject params = new JSONObject();

			params.put("magazineIssueCode", code);
			params.put("pageType", pageProfile);
			params.put("optionalParams", JSONObject.NULL);

			task = new JsonRequest<List<PageInfo>>(baseUrl, "GetBookPages", params, new PageInfoParser().listConverter(), this);
		} catch(JSONException e) {
		}

		return task;
	}

	public JSONObject buildFileRequest(List<String> trackingId, String fileType, String fileIdType, int requestId) {
		// Width and height are sent as 0 when no size is given.
		return buildFileRequest(trackingId,fileType,fileIdType,0,0,requestId);
	}

	/**
	 * Any JSONException is swallowed, so the returned object may hold only the keys written before
	 * the failure.
	 */
	public JSONObject buildFileRequest(List<String> trackingId, String fileType, String fileIdType, int width, int height, int requestId){
		JSONObject params = new JSONObject();
		try {
			params.put("RequestId", requestId);
			params.put("Type", fileType);
			params.put("FileIdType", fileIdType);
			params.put("FileIds", toJsonArray(trackingId));
			params.put("Width", width);
			params.put("Height", height);
		} catch(JSONException e) {
		}

		return params;

	}

	/**
	 * Each supplied JSONObject, for example one built by buildFileRequest, is appended to
	 * assetRequests in list order.
	 */
	public RequestTask<List<FileInfo>> getAssetFiles(String bookCode, List<JSONObject> filesJson) {
		RequestTask<List<FileInfo>> task = null;

		try {
			JSONObject params = new JSONObject();

			params.put("magazineIssueCode", bookCode);

			JSONArray filesFile = new JSONArray();
			for (JSONObject jsonObject : filesJson){
				filesFile.put(jsonObject);
			}
			params.put("assetRequests", filesFile);

			params.put("optionalParams", JSONObject.NULL);

			task = new JsonRequest<List<FileInfo>>(baseUrl, "GetAssetFiles", params, new FileInfoConverter().listConverter(), this);
		} catch(JSONException e) {
		}

		return task;
	}

	public RequestTask<List<MagazineIssueInfo>> getMagazineIssueInfos(List<String> magazineIssueCodes) {
		JsonRequest<List<MagazineIssueInfo>> task = null;

		try {
			JSONObject params = new JSONObject();
			// As in getBookInfos, tokenContext is added only for a logged-in user, and the same
			// check below picks the endpoint and converter.
			if(AppSession.getInstance().isLoggedIn()){
				params.put("tokenContext", buildTokenContext());
			}

			params.put("magazineIssueCodes", toJsonArray(magazineIssueCodes));
			params.put("optionalParams", JSONObject.NULL);

			String url = AppConfig.storeServiceUrl;
			URL serviceUrl = null;
			try {
				serviceUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			params.put("optionalParams", JSONObject.NULL);
			if(AppSession.getInstance().isLoggedIn()){
				task = new JsonRequest<List<MagazineIssueInfo>>(serviceUrl, "GetMagazineIssueInfos", params, new MagazineIssueParser().listConverterMagazineInfoV3(), this);
			}else{
				task = new JsonRequest<List<MagazineIssueInfo>>(baseUrl, "GetMagazineIssueInfos", params, new MagazineIssueParser().listConverter(), this);
			}

			task.cancel2();
		} catch(JSONException e) {
			// Any JSON failure, including one from buildTokenContext, makes the method return
			// null.
			task = null;
		}

		return task;
	}

	/**
	 * Always returns a request; a failed put only leaves that key out of the body.
	 */
	public RequestTask<StatusResult> registerAccount(String email, String password, String firstName, String lastName) {
		JSONObject params = new JSONObject();
		try {
			params.put("username", email);
			params.put("password", password);
			params.put("firstname", firstName);
			params.put("lastname", lastName);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
		}

		return new JsonRequest<StatusResult>(baseUrl, "RegisterNewAccount", params, new StatusParser(), this);
	}

	/**
	 * The book variants send bookCode, while the magazine variants below send issueCode.
	 */
	public RequestTask<UserWishListInfo> submitWishBook(String bookCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("bookCode", bookCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Wish-list add and remove replies are all parsed by UserWishListInfoConverter.
		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "SubmitUserWishBook", params, new UserWishListInfoConverter(), this);
		return request;
	}

	public RequestTask<UserWishListInfo> submitWishMagazine(String magazineIssueCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("issueCode", magazineIssueCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "SubmitUserWishMagazine", params, new UserWishListInfoConverter(), this);
		return request;
	}

	public RequestTask<UserWishListInfo> removeWishBook(String bookCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("bookCode", bookCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "RemoveUserWishBook", params, new UserWishListInfoConverter(), this);
		return request;
	}

	public RequestTask<UserWishListInfo> removeWishMagazine(String magazineIssueCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("issueCode", magazineIssueCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "RemoveUserWishMagazine", params, new UserWishListInfoConverter(), this);
		return request;
	}

	public RequestTask<UserFollowInfo> submitFollowBookCategory(String bookCategoryCode, int userKey) {
		return sendFollowRequest(bookCategoryCode, userKey, "SubmitUserFollowBookCategory");
	}

	public RequestTask<UserFollowInfo> submitFollowMagazineCategory(String magazineCategoryCode, int userKey) {
		return sendFollowRequest(magazineCategoryCode, userKey, "SubmitUserFollowMagazineCategory");
	}

	public RequestTask<UserFollowInfo> submitFollowAuthor(String authorCode, int userKey) {
		return sendFollowRequest(authorCode, userKey, "SubmitUserFollowAuthor");
	}

	public RequestTask<UserFollowInfo> submitFollowPublisher(String publisherCode, int userKey) {
		return sendFollowRequest(publisherCode, userKey, "SubmitUserFollowPublisher");
	}

	public RequestTask<UserFollowInfo> unfollowBookCategory(String bookCategoryCode, int userKey) {
		return sendFollowRequest(bookCategoryCode, userKey, "UnFollowBookCategory");
	}

	public RequestTask<UserFollowInfo> unfollowMagazineCategory(String magazineCategoryCode, int userKey) {
		return sendFollowRequest(magazineCategoryCode, userKey, "UnFollowMagazineCategory");
	}

	public RequestTask<UserFollowInfo> unfollowAuthor(String authorCode, int userKey) {
		return sendFollowRequest(authorCode, userKey, "UnFollowAuthor");
	}

	public RequestTask<UserFollowInfo> unfollowPublisher(String publisherCode, int userKey) {
		return sendFollowRequest(publisherCode, userKey, "UnFollowPublisher");
	}

	/**
	 * Shared by the eight follow and unfollow wrappers above, which differ only in the service
	 * method name. No optionalParams entry is added here, unlike most other requests.
	 */
	public RequestTask<UserFollowInfo> sendFollowRequest(String code, int userKey, String method) {
		JSONObject params = new JSONObject();
		try {
			params.put("code", code);
			// The user key is sent as accountId.
			params.put("accountId", userKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<UserFollowInfo> request = new JsonRequest<UserFollowInfo>(baseUrl, method, params, new UserFollowInfoConverter(), this);
		return request;
	}

	public RequestTask<UserSyncLastPageInfo> getSyncLastPage(String magazineIssueCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("issueCode", magazineIssueCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Reads the last-page position saved for one issue; submitSyncLastPage writes it.
		RequestTask<UserSyncLastPageInfo> request = new JsonRequest<UserSyncLastPageInfo>(baseUrl, "GetSyncLastPageInfo", params, new UserSyncLastPageInfoConverter(), this);
		return request;
	}

	public RequestTask<UserWishListInfo> submitSyncLastPage(String magazineIssueCode, int lastPageIndex) {
		JSONObject params = new JSONObject();
		try {
			params.put("issueCode", magazineIssueCode);
			params.put("pageIndex", lastPageIndex);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The reply of this write is parsed with UserWishListInfoConverter.
		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "SubmitSyncLastPage", params, new UserWishListInfoConverter(), this);
		return request;
	}

	public RequestTask<List<UserSyncBookMarkInfo>> getSyncBookMarks(String magazineIssueCode) {
		JSONObject params = new JSONObject();
		try {
			params.put("issueCode", magazineIssueCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Bookmarks for an issue come back as a list through the converter's listConverter.
		RequestTask<List<UserSyncBookMarkInfo>> request = new JsonRequest<List<UserSyncBookMarkInfo>>(baseUrl, "GetSyncBookMarkInfo", params, new UserSyncBookMarkInfoConverter().listConverter(), this);
		return request;
	}

	public RequestTask<UserWishListInfo> submitSyncBookMark(String magazineIssueCode, int pageIndex, int chapterIndex, int pageProgress, String markName) {
		JSONObject params = new JSONObject();
		try {
			params.put("issueCode", magazineIssueCode);
			params.put("pageIndex", pageIndex);
			params.put("chapterIndex", chapterIndex);
			// pageProgress is sent under the key amountPage.
			params.put("amountPage", pageProgress);
			params.put("markName", markName);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "SubmitSyncBookMark", params, new UserWishListInfoConverter(), this);
		return request;
	}

	/**
	 * Bookmarks are removed by their numeric id, not by issue code.
	 */
	public RequestTask<UserWishListInfo> removeSyncBookMark(int bookMarkId) {
		JSONObject params = new JSONObject();
		try {
			params.put("bookMarkId", bookMarkId);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<UserWishListInfo> request = new JsonRequest<UserWishListInfo>(baseUrl, "RemoveUserSyncBookMark", params, new UserWishListInfoConverter(), this);
		return request;
	}

	public RequestTask<AccountInfo> getAccountInfo() {
		JSONObject params = new JSONObject();
		try {
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<AccountInfo> request = new JsonRequest<AccountInfo>(baseUrl, "GetAccountInfo", params, new AccountInfoParser(), this);
		return request;
	}

	public RequestTask<MobileDetectClientInfo> getMobileDetectClientInfo() {
		JSONObject params = new JSONObject();
		try {
			// A fixed mobileOperator value is the only parameter; this request has no
			// optionalParams entry.
			params.put("mobileOperator", "AIS");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<MobileDetectClientInfo> request = new JsonRequest<MobileDetectClientInfo>(baseUrl, "MobileDetectClientInfo", params, new ClientInfoParser(), this);
		return request;
	}

	public RequestTask<StatusResult> requestOnetimePassword(String phoneNumber) {
		JSONObject params = new JSONObject();
		try {
			params.put("phoneNumber", phoneNumber);
			params.put("mobileOperator", "AIS");
			// The operator and package values are fixed here, so only the phone number varies
			// between calls.
			params.put("package", "AIS_F1");
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<StatusResult> request = new JsonRequest<StatusResult>(baseUrl, "MobileRequestOnetimePassword", params, new StatusParser(), this);
		return request;
	}

	public RequestTask<RedeemInfo> redeemProduct(String purchaseReceipt, String mobilePassword, String productCode) {
		JSONObject params = new JSONObject();
		try {
			// The receipt's bytes, in the platform default charset, are Base64-encoded before
			// sending. The catch covers only JSONException, so a null receipt throws
			// NullPointerException out of the method.
			purchaseReceipt = Base64Decoder.encode(purchaseReceipt.getBytes());
			params.put("transactionReceipt", purchaseReceipt );
			// The mobile password is sent as purchaseCode and the product code as productType.
			params.put("purchaseCode", mobilePassword);
			params.put("productType", productCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<RedeemInfo> request = new JsonRequest<RedeemInfo>(baseUrl, "RedeemProduct", params, new RedeemInfoParser(), this);
		return request;
	}

	public RequestTask<List<UserSubscriptionInfo>> getUserSubscriptions() {
		JSONObject params = new JSONObject();
		try {
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<List<UserSubscriptionInfo>> request = new JsonRequest<List<UserSubscriptionInfo>>(baseUrl, "GetUserSubscriptions", params, new UserSubscriptionInfoParser().listConverter(), this);
		return request;
	}

	/**
	 * The search keyword, category and paging values are passed to the service unchanged; results
	 * share the meta issue converter with getMetaMagazineIssueInfos.
	 */
	public RequestTask<List<MetaMagazineIssueInfo>>getMetaBookInfos(String categoryCode,String query,int start,int length){
		JSONObject params = new JSONObject();
		try {
			params.put("categoryCode", categoryCode);
			params.put("start",start);
			params.put("length",length);
			params.put("keyword",query);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		RequestTask<List<MetaMagazineIssueInfo>> request = new JsonRequest<List<MetaMagazineIssueInfo>>(baseUrl,"GetMetaBookInfos",params,new MetaMagazineIssueParser().listConverter(),this);
		return request;
	}

	public RequestTask<StatusResult> canPurchaseProduct(String productCode) {
		JSONObject params = new JSONObject();
		try {
			// The product code is sent under purchaseCode, the same key redeemProduct uses for the
			// mobile password.
			params.put("purchaseCode", productCode);
			params.put("optionalParams", JSONObject.NULL);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestTask<StatusResult> request = new JsonRequest<StatusResult>(baseUrl, "CanPurchaseProduct", params, new StatusParser(), this);
		return request;
	}

	/**
	 * Appends one {"Key": key, "Value": value} object; for example addOptionalParam(options,
	 * "IncludesPredefinedCategories", "1") adds
	 * {"Key":"IncludesPredefinedCategories","Value":"1"}.
	 */
	private void addOptionalParam(JSONArray options, String key, String value) throws JSONException {
		JSONObject option = new JSONObject();
		option.put("Key", key);
		option.put("Value", value);

		options.put(option);
	}

	/***
	 * add a request into pending list
	 * @param sessionLoader
	 */
	public void addRequest(SessionLoader sessionLoader) {
		// No duplicate check: a loader added twice is given postSession twice by the next
		// cancelRequests.
		pendingRequests.add(sessionLoader);
	}

	/**
	 * Only stored by this class; callers move it between states through setConnectionState.
	 */
	public static enum ConnectionState {
		Empty,
		Starting,
		Active
	}
	/**
	 * Starts as Empty for every new client.
	 */
	private ConnectionState connectionState = ConnectionState.Empty;
	/**
	 * Loaders waiting on the session; filled by addRequest and emptied only by cancelRequests.
	 */
	private List<SessionLoader> pendingRequests = new ArrayList<SessionLoader>();
	/**
	 * Null until setToken is called; read by buildTokenContext through the AppSession client and
	 * by the accessor methods below.
	 */
	private String token;

	/***
	 * return current connection state
	 * @return connection state
	 */
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * set connection state
	 * @param connectionState
	 */
	public void setConnectionState(ConnectionState connectionState) {
		this.connectionState = connectionState;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	// The names the callers use.
	public String getAccessToken() { return token; }
	/**
	 * These accessors and getAccessToken all return the same token field set by setToken.
	 */
	public String getSessionToken() { return token; }
	public String getAppKey() { return token; }
	public String getClientKey() { return token; }
	/**
	 * redeem and redeemCode pass their arguments straight to redeemProduct, and checkPurchase
	 * passes its argument to canPurchaseProduct.
	 */
	public RequestTask<RedeemInfo> redeem(String purchaseReceipt, String mobilePassword, String productCode) { return redeemProduct(purchaseReceipt, mobilePassword, productCode); }
	public RequestTask<RedeemInfo> redeemCode(String purchaseReceipt, String mobilePassword, String productCode) { return redeemProduct(purchaseReceipt, mobilePassword, productCode); }
	public RequestTask<StatusResult> checkPurchase(String productCode) { return canPurchaseProduct(productCode); }

	/**
	 * pass the flag to all pending requests and clear the pending list
	 * @param start
	 */
	public void cancelRequests(boolean start) {
		// Each pending loader gets postSession with the same flag, in the order it was added;
		// clearing afterwards means a loader is notified once per flush.
		int count = pendingRequests.size();
		for(int i = 0; i < count; i++) {
			SessionLoader request = pendingRequests.get(i);

			request.postSession(start);
		}

		pendingRequests.clear();
	}

	/**
	 * Build a request for the item URL of a magazine issue (mode 0) or a book
	 */
	public com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<ObItemUrlCore> getItem(final int mode, final String key) {
		// "GetItemURL" is appended directly to the store service URL with no separator added.
		String url = AppConfig.storeServiceUrl+ "GetItemURL";

		// The robospice framework calls loadDataFromNetwork when the request runs, so the body
		// below executes then, not when getItem returns.
		return new AuthenticatedRequest<ObItemUrlCore>(url, ObItemUrlCore.class) {
			@Override
			public ObItemUrlCore loadDataFromNetwork() throws Exception {
				return fetchItemUrl();
			}

			public ObItemUrlCore fetchItemUrl() throws Exception {
				// The token map is built when the request executes, so it reflects the login state
				// at that moment.
				final Map<String,Object> tokenContext = ApiClient.this.buildTokenMap();
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("tokenContext",tokenContext);

				// Magazine Mode
				if (mode == 0) params.put("itemType", "MagazineIssue");
				// Book Mode
				else params.put("itemType", "Book");
				params.put("itemCode", key);

				// The params map is posted as the request body to getUrl(), which is the URL
				// passed to the constructor above, and the reply is read as ObItemUrlCore.
				return getRestTemplate().postForObject(getUrl(), params, ObItemUrlCore.class, new Object[0]);
			}

		};
	}

	/**
	 * Returns guest values, "Guest" and not a test user, unless the SessionManager session is
	 * logged in.
	 */
	public Map<String, Object> buildTokenMap() {
		String userKey = "Guest";
		boolean isTestUser = false;

		if (SessionManager.getInstance().getSession().isLoggedIn()) {
			// The test-user flag comes from the session's user, while the key comes from its
			// account.
			isTestUser = SessionManager.getInstance().getSession().getUser().isTestUser();
			userKey = SessionManager.getInstance().getSession().getAccount().getUserKey();
		}

		Map<String, Object> tokenContext = new HashMap<String, Object>();
		tokenContext.put("TokenKey", userKey);
		tokenContext.put("IsTestUser", isTestUser);
		tokenContext.put("AppCode", AppConfig.appFolderName);
		// TokenVersion goes into the map as the integer 2.
		tokenContext.put("TokenVersion", 2);
		return tokenContext;
	}
}
