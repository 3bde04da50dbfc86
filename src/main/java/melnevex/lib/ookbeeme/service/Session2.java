/*
 * Session holding a user account and a caller-chosen value, which SessionManager sets to its
 * ServiceHub; login state is read from the account's token on each call.
 */
package melnevex.lib.ookbeeme.service;

import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.v3.crypto.AesKeyHelper;

public class Session2<CS> {

	private UserAccount account;
	private AesKeyHelper client;
	private CS value;

	public UserAccount getAccount() {
		return account;
	}

	/**
	 * The token argument is ignored, so the token must already be on the account.
	 */
	public Session2(UserAccount account, AccessToken token) {
		this(account);
	}
	
	public Session2(final UserAccount account) {
		this.account = account;
		this.client = new AesKeyHelper();
		// account must be non-null; its name is given to the AesKeyHelper as machine id.
		client.setMachineId(account.getName());
	}

	public void setValue(CS value) {
		this.value = value;
	}
	
	public CS getValue() {
		return value;
	}

	/**
	 * Valid means a token is present and its user id is not -1.
	 */
	public boolean hasValidToken() {
		AccessToken token = account.getToken();
		return (token != null && token.getUserId() != -1);
	}

	// The names the callers use.
	public boolean isLoggedIn() { return hasValidToken(); }
	public boolean isSignedIn() { return hasValidToken(); }
	public UserAccount getUser() { return account; }
	public UserAccount getCurrentUser() { return account; }
	public UserAccount getUserInfo() { return account; }
	public CS getService() { return value; }
	public CS getServices() { return value; }
	public CS getServiceHub() { return value; }
	public CS getServer() { return value; }

}
