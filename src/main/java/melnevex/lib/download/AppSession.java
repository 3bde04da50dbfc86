/*
 * Holds process-wide session state in one static instance that init() creates and getInstance()
 * returns; getInstance() gives null until init() has run. The constructor builds two request
 * holders from AppConfig's service URLs and keeps the objects they hand back. JsonRequest reads
 * the token and logged-in flag when it adds authorization headers. Switching user replaces the
 * current UserDataManager, passes the new name to the optional callback, then calls
 * FileUtils.initDeviceKey().
 */
package melnevex.lib.download;

import java.net.MalformedURLException;
import java.net.URL;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;

public class AppSession {

	private static AppSession instance;
	private StringCallback sessionNotifier;
	private UserDataManager currentUser;
	private ApiHolder sessionStore;
	private ApiClient apiClient;
	private String token;
	private boolean loggedIn;
	private PaysbuyRequestHolder serviceBuilder;
	private PaysbuyRequestBuilder libraryService;
	
	public static void init(){
		// Each call replaces the instance, so code that kept the earlier one goes on using that
		// one's state.
		AppSession.instance = new AppSession();
	}

	public AppSession() {
		currentUser = new UserDataManager(this, "d", -404, false);
		sessionStore  = new ApiHolder();
		try {
			// A malformed URL is only printed; construction carries on and getApi() is still
			// called on the holder.
			sessionStore.setBaseUrl(new URL(AppConfig.bookServiceUrl));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.apiClient = this.sessionStore.getApi();
		
		this.serviceBuilder = new PaysbuyRequestHolder();
		try {
			this.serviceBuilder.setBaseUrl(new URL(AppConfig.paymentServiceUrl));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		this.libraryService = this.serviceBuilder.getBuilder();
	}
	
	public void setToken(String token){
		this.token = token;
	}
	public String getToken(){
		return token;
	}
	public void setLoggedIn(boolean loggedIn){
		this.loggedIn = loggedIn;
	}
	public boolean isLoggedIn(){
		return this.loggedIn;
	}
	public static AppSession getInstance(){
		return AppSession.instance;
	}
	
	public PaysbuyRequestBuilder getLibraryService(){
		return this.libraryService;
	}
	
	public ApiClient getApiClient(){
		return apiClient;
	}
	
	public UserDataManager getCurrentUser(){
		return currentUser;
	}
	
	public UserDataManager switchUser(String userName, boolean temp){
		// Uses -404 as the code, the same value the constructor gives its starting user "d".
		return this.switchUserWithCode(userName, -404, temp);
	}
	
	public UserDataManager switchUserWithCode(String userName, int userCodeId, boolean temp){
		// A fresh UserDataManager is built on every switch, so flags kept on the previous instance
		// are left behind with it.
		currentUser = new UserDataManager(this, userName, userCodeId, temp);
		if(sessionNotifier != null){
			sessionNotifier.onResult(userName);
		}
		FileUtils.initDeviceKey();
		return currentUser;
	}
}
