/*
 * A user's name, token, verification flag and profiles, converted to and from JSON with the keys
 * "user", "is", "external", "token", "pushProfile", "profile" and "profile_detail". setToken
 * derives the verification flag from the token's flag and also pushes the access token into
 * AppSession's API client. Login, test-user and member checks all read the token held at call
 * time.
 */
package melnevex.lib.ookbeeme.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.account.UserInfo;
import melnevex.lib.ookbeeme.service.duration.DurationInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccount {

    private String name;
    private PushProfile pushProfile;
    private boolean external;
    private AccessToken token;
    private boolean verified;
    private UserInfo profile;
    private ProfileDetailInfo profileDetail;
    private Map<String, Object> extras = new HashMap<String, Object>();
    private List<Object> items = new ArrayList<Object>();
    private List<Object> history = new ArrayList<Object>();
    private DurationInfo cache = new DurationInfo();
    private boolean enabled = true;

    private org.codehaus.jackson.map.util.ISO8601DateFormat mapper = new org.codehaus.jackson.map.util.ISO8601DateFormat();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");

    /**
     * Starts with a fresh AccessToken and unverified.
     */
    public UserAccount(String name, boolean external) {
        this.name = name;
        this.external = external;
        token = new AccessToken();
        verified = false;
    }

    public UserAccount(JSONObject json) {
        name = json.optString("user", "Guest");

        // Read straight from the "is" key written by toJson, not from the token's flag as setToken
        // would.
        verified = json.optBoolean("is");
        external = json.optBoolean("external");

        // optJSONObject gives null when "token" is missing, and that null is what AccessToken
        // receives.
        token = new AccessToken(json.optJSONObject("token"));
        // When the key is present the PushProfile is read from this account object itself;
        // otherwise it is made with device token "sample".
        if (json.has("pushProfile"))
            pushProfile = new PushProfile(json);
        else {
            pushProfile = new PushProfile("sample");
        }
        if (json.has("profile")) {
            profile = new UserInfo(json.optJSONObject("profile"));
        }

        // profile_detail is read as a string and parsed by ProfileDetailInfo; a JSONException is
        // printed and leaves profileDetail null.
        if (json.has("profile_detail")) {
            try {
                String profileDetailJsonString = json.getString("profile_detail");
                profileDetail = new ProfileDetailInfo(profileDetailJsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public UserAccount(String name) {
        this(name, false);
    }

    public UserInfo getProfile() {
        return profile;
    }

    public ProfileDetailInfo getProfileDetail() {
        return profileDetail;
    }

    public void setProfile(UserInfo profile) {
        this.profile = profile;
    }

    public void setProfileDetail(ProfileDetailInfo profileDetail) {
        this.profileDetail = profileDetail;
    }

    /**
     * A null token clears verified and leaves the API client alone; a non-null one sets verified
     * from its flag and hands its access token to AppSession's API client, a global side effect.
     */
    public void setToken(AccessToken token) {
        this.token = token;
        if (this.token == null) {
            verified = false;
        } else {
            verified = this.token.isFlagged();
            AppSession.getInstance().getApiClient().setToken(token.getAccessToken());
        }
    }

    public AccessToken getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public boolean isVerified() {
        return verified;
    }

    /** A test user's catalogue requests carry IsTestUser, so the store also shows test items. */
    public boolean isTestUser() {
        return token != null && token.isTestUser();
    }

    /** A paying member: the token carries a permission level above 0. */
    public boolean isMember() {
        return token != null && token.getPermissionLevel() > 0;
    }

    /** Per-user preferences are kept under the account name. */
    public String getPreferencesId() {
        return name;
    }

    public DurationInfo getCache() {
        return cache;
    }

    // The names the callers use.
    public AccessToken getUser() { return token; }
    public AccessToken getCredential() { return token; }
    public AccessToken getCredentials() { return token; }
    public AccessToken getValue() { return token; }
    public AccessToken getSubscription() { return token; }
    public void setValue(AccessToken token) { setToken(token); }
    /**
     * These read token without a null check, so a token must be set.
     */
    public int getUserId() { return token.getUserId(); }
    public int getAccountId() { return token.getUserId(); }
    public String getUserKey() { return token.getAccessToken(); }
    public UserInfo getUserInfo() { return profile; }
    public UserInfo getProfileInfo() { return profile; }
    /**
     * Same test as Session2.hasValidToken: a token whose user id is not -1.
     */
    public boolean isLogin() { return token != null && token.getUserId() != -1; }
    public boolean isLoggedIn() { return isLogin(); }
    public boolean isUserTest() { return isTestUser(); }
    public boolean isTester() { return isTestUser(); }
    public boolean isSubscribed() { return isMember(); }

    /**
     * token must be non-null; null profile parts are left out, and a JSONException stops filling
     * and returns what was written so far.
     */
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        try {
            json.put("user",name);
            json.put("is",verified);
            json.put("external", external);

            json.put("token",token.toJson());
            if(pushProfile != null)
                json.put("pushProfile", pushProfile.toJson());
            if(profile != null)
                json.put("profile", profile.toJson());
            if(profileDetail != null)
                json.put("profile_detail", profileDetail.toJson());

        } catch (JSONException e) {
        }
        return json;
    }
}
