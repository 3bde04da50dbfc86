/*
 * Process-wide holder of the ServiceHub and the current Session2. Creating the singleton builds
 * the hub and a guest session without saving; setAccount then replaces the session, applies guest
 * profiles when the token is invalid and, when asked to save, pushes the token into AppSession and
 * writes the user to a file. getUserKey and getProfileKey derive per-user storage keys from the
 * current session.
 */
package melnevex.lib.ookbeeme.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.lib.download.ApiClient;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.account.UserInfo;

public class SessionManager {
	
	/**
	 * Created eagerly when the class loads, so the constructor's ServiceHub and AppConfig calls
	 * run at that point.
	 */
	private static SessionManager instance = new SessionManager();

	public static SessionManager getInstance() {
		return instance;
	}

	private ServiceHub service;

	public void setAccount(UserAccount account, AccessToken token) {
		this.setAccount(account,token,true);
	}
	
	/**
	 * The token is put on the account first so that hasValidToken on the new session sees it.
	 */
	public void setAccount(UserAccount account, AccessToken token, boolean saved) {
        account.setToken(token);
		session = new Session2<ServiceHub>(account,token);
		if (!session.hasValidToken()) {
			account.setProfile(UserInfo.GUEST);
			account.setProfileDetail(ProfileDetailInfo.GUEST);
		}
		// Every session shares the single ServiceHub.
		session.setValue(service);

		// The save path runs only with a non-null token; otherwise only the in-memory session
		// changes.
		if (saved) {
			if (token != null) {
				AppSession.getInstance().getApiClient().setToken(token.getAccessToken());
				AppSession.getInstance().getApiClient().setConnectionState(ApiClient.ConnectionState.Active);
				AppSession.getInstance().setLoggedIn(session.hasValidToken());
				AppConfig.setDebugMode(true);
				boolean verified = account.isVerified();
				AppSession.getInstance().switchUserWithCode(account.getName(),token.getMelnevexNumericId(), account.isVerified());

				// For example a verified account named Guest is stored as "Guest|||true".
				String store = account.getName() + "|||" + verified;
				saveUser(store.getBytes());
			}
		}
	}

	/**
	 * Overwrites user.txt in the app directory; open and write failures are printed, not thrown.
	 */
	private void saveUser(byte[] bytes) {
        File file = new File(AppConfig.getAppDir(), "user.txt");
		try {
			FileOutputStream output = new FileOutputStream(file);
			try {
				output.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	private Session2<ServiceHub> session;

	/**
	 * If the URL were malformed, service and session would stay null; the guest account is set
	 * with saved false, so no user file is written.
	 */
	private SessionManager() {
		try {
			this.service = new ServiceHub(new URL("http://me-catalog.example/"));
			setAccount(new UserAccount("Guest"), new AccessToken(), false);
		} catch (MalformedURLException e) {
		}

	}
	
	public Session2<ServiceHub> getSession() {
		return session;
	}

	public ServiceHub getService() {
		return service;
	}

	// The names the callers use.
	public ServiceHub getServices() { return service; }
	public ServiceHub getServiceFactory() { return service; }
	public ServiceHub getRestClient() { return service; }
	public Session2<ServiceHub> getAccountManager() { return session; }
	public void setSession(UserAccount account, AccessToken token) { setAccount(account, token); }
	public void startSession(UserAccount account, AccessToken token) { setAccount(account, token); }

    /**
     * A valid session gives "me/" plus the account name; otherwise the path from
     * FileUtils.getDevaFolder.
     */
    public String getUserKey(){
        return (SessionManager.getInstance().getSession().hasValidToken()
                ? "me/" + SessionManager.getInstance().getSession().getAccount().getName()
                : FileUtils.getDevaFolder());
    }

    /**
     * With a valid session, "me/" plus the user id when the v3 AppConfig's app id equals its
     * client key, else "melnevex/" plus the numeric id; otherwise the FileUtils.getDevaFolder
     * path. This uses the v3 AppConfig, not the imported one.
     */
    public String getProfileKey(){
        return (SessionManager.getInstance().getSession().hasValidToken()
                ? (melnevex.lib.v3.app.AppConfig.getInstance().getAppId().equals(melnevex.lib.v3.app.AppConfig.getInstance().getClientKey())
                ? "me/"+getSession().getAccount().getToken().getUserId()
                : "melnevex/"+getSession().getAccount().getToken().getMelnevexNumericId())
                : FileUtils.getDevaFolder());
    }
}
