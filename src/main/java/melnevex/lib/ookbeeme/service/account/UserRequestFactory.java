package melnevex.lib.ookbeeme.service.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import melnevex.lib.ookbeeme.service.BooleanRequest;
import melnevex.lib.ookbeeme.service.EtagCachedRequest;
import melnevex.lib.ookbeeme.service.ServiceUrl;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.account.device.DeviceListResponse;
import melnevex.lib.v3.app.AppConfig;

/**
 * Builds the requests of the account API. Paths are joined to the base URL as given, so the
 * base must end with a slash.
 */
public class UserRequestFactory extends ServiceUrl {

    public UserRequestFactory(String apiUrl, String groupUrl) {
        super(apiUrl, groupUrl);
    }

    private String userPath(int userId) {
        return getUrl() + "app/" + AppConfig.getInstance().getClientKey() + "/user/" + userId;
    }

    /** GET nonce: a one-time value for the next login or registration. */
    public SpringAndroidSpiceRequest<NonceResponse> requestNonce() {
        return new EtagCachedRequest<NonceResponse>(getUrl() + "nonce", NonceResponse.class) {
            @Override
            public NonceResponse loadDataFromNetwork() throws Exception {
                return createRestTemplate().getForObject(getCacheKey(), NonceResponse.class);
            }
        };
    }

    /**
     * POST login. The device is sent as "deva/<language>" and the device name as the platform,
     * as the token refresh does.
     */
    public SpringAndroidSpiceRequest<SessionResponse> login(String email, String password, String language,
                                                            String nonce, String deviceName, String appCode,
                                                            String additionalAppCode) {
        return new LoginRequest(getUrl() + "login", email, password, "deva/" + language, nonce, deviceName,
                appCode, additionalAppCode);
    }

    /** POST login/external: sign-in with a token from an outside provider such as Facebook. */
    public SpringAndroidSpiceRequest<SessionResponse> loginFacebook(final String nonce, final String externalToken,
                                                                    final String provider, final String deviceName,
                                                                    final String appCode, final String additionalAppCode) {
        return new EtagCachedRequest<SessionResponse>(getUrl() + "login/external", SessionResponse.class) {
            @Override
            public SessionResponse loadDataFromNetwork() throws Exception {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("nonce", nonce);
                map.put("externalAuthProvider", provider);
                map.put("externalAuthToken", externalToken);
                map.put("deviceId", "deva/" + melnevex.lib.config.AppConfig.defaultLanguage);
                map.put("platform", deviceName);
                map.put("appCode", appCode);
                if (additionalAppCode != null) {
                    List<String> codes = new ArrayList<String>();
                    codes.add(additionalAppCode);
                    map.put("additionalAppCodes", codes.toArray(new String[0]));
                }
                return createRestTemplate().postForObject(getCacheKey(), map, SessionResponse.class);
            }
        };
    }

    /** POST register. The machine id is "deva/<language>", like the login device id. */
    public SpringAndroidSpiceRequest<melnevex.lib.ookbeeme.service.GenericResponse> register(
            String email, String password, String firstName, String lastName, String nonce, String appCode,
            String language, String additionalAppCode) {
        return new RegisterRequest(getUrl() + "register", email, password, firstName, lastName, nonce, appCode,
                "deva/" + language, additionalAppCode);
    }

    /** POST user/<id>/token: a new access token for the refresh token of the given account. */
    public SpringAndroidSpiceRequest<TokenResponse> authorize(int userId, int clientPrivatePin, String refreshToken,
                                                              String appCode) {
        return new RefreshTokenRequest(getUrl() + "user/" + userId + "/token", refreshToken, String.valueOf(userId),
                clientPrivatePin, appCode);
    }

    /** GET the signed-in user's info. */
    public SpringAndroidSpiceRequest<UserInfoRequest> getUserInfo(AccessToken token) {
        return new ConfigRequest(userPath(token.getUserId()) + "/info", token);
    }

    /** GET the profile of a user of the given app; the app token goes in Melnevex-AppCode. */
    public SpringAndroidSpiceRequest<ProfileResponse> requestProfile(String appToken, int numericId, String accessToken) {
        return new ProfileRequest(getUrl() + "user/" + numericId + "/profile", appToken, accessToken);
    }

    public SpringAndroidSpiceRequest<ShareInfoResponse> requestShareInfo(String appCode, int userId,
                                                                         String accessToken, int promotionId) {
        return new ShareInfoRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/promotion/" + promotionId
                + "/share", appCode, accessToken);
    }

    /** POST password/reset: mails the address a link to set a new password. */
    public SpringAndroidSpiceRequest<SuccessResponse> sendEmail(final String email) {
        return new EtagCachedRequest<SuccessResponse>(getUrl() + "password/reset", SuccessResponse.class) {
            @Override
            public SuccessResponse loadDataFromNetwork() throws Exception {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("email", email);
                return createRestTemplate().postForObject(getCacheKey(), map, SuccessResponse.class);
            }
        };
    }

    public SpringAndroidSpiceRequest<SuccessResponse> createChangePasswordRequest(int userId, String appToken,
                                                                                  String oldPassword, String newPassword) {
        return new ChangePasswordRequest(userPath(userId) + "/password", appToken, oldPassword, newPassword);
    }

    /** GET the devices signed in to the account. */
    public SpringAndroidSpiceRequest<DeviceListResponse> getDevices(final AccessToken token) {
        return new AuthorizedRequest<DeviceListResponse>(DeviceListResponse.class,
                userPath(token.getUserId()) + "/devices", token) {
            @Override
            public DeviceListResponse loadDataFromNetwork() throws Exception {
                return createRestTemplate().getForObject(getUrl(), DeviceListResponse.class);
            }
        };
    }

    /** DELETE a device from the account; true when the server accepted it. */
    public SpringAndroidSpiceRequest<Boolean> deleteDevice(int userId, String appId, int id) {
        return new BooleanRequest(getUrl() + "app/" + appId + "/user/" + userId + "/device/" + id,
                SessionManager.getInstance().getSession().getAccount().getToken(), HttpMethod.DELETE);
    }

    /** GET the user's library of magazines and books. */
    public SpringAndroidSpiceRequest<MagazineLibraryResponse> createMagazineLibraryRequest(String userKey, String appCode,
                                                                                         String accessToken) {
        return new BaseApiRequest(getUrl() + "app/" + appCode + "/user/" + userKey + "/library", appCode, accessToken);
    }

    /** DELETE an issue from the user's library. */
    public SpringAndroidSpiceRequest<FlagResponse> deleteItem(String issueCode, String userId, String appCode,
                                                            String accessToken) {
        return new BookStatusRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/library/" + issueCode,
                appCode, accessToken);
    }

    /** POST an issue back into the user's library. */
    public SpringAndroidSpiceRequest<FlagResponse> restoreItem(String issueCode, String userId, String appCode,
                                                             String accessToken) {
        return new BookCheckRequest(getUrl() + "app/" + appCode + "/user/" + userId + "/library/" + issueCode,
                appCode, accessToken);
    }

    /** POST the shelf changes made on this device. */
    public SpringAndroidSpiceRequest<ValueResponse> uploadLibrary(String appToken, String userKey, List<CartItem> items) {
        return new CartSyncRequest(getUrl() + "user/" + userKey + "/library/sync", appToken, items);
    }

    /** POST the codes removed from the shelf. */
    public SpringAndroidSpiceRequest<ValueResponse> downloadLibrary(String appToken, String userKey, List<BookRef> items) {
        return new RemoveItemsRequest(getUrl() + "user/" + userKey + "/library/removed", appToken, items);
    }

    /** POST a Google Play purchase for checking; prefix is the store ("ob" books, "au" audio). */
    public SpringAndroidSpiceRequest<ObjectResponse> createVerifyRequest(String purchaseData, String signature,
                                                                       String prefix) {
        AccessToken token = SessionManager.getInstance().getSession().getAccount().getToken();
        return new PurchaseVerificationRequest(userPath(token.getUserId()) + "/purchase/" + prefix + "/verify",
                purchaseData, signature, token, null);
    }

    // The names the callers use.
    public SpringAndroidSpiceRequest<NonceResponse> getNonceRequest() { return requestNonce(); }
    public SpringAndroidSpiceRequest<UserInfoRequest> getProfile(AccessToken token) { return getUserInfo(token); }
    public SpringAndroidSpiceRequest<ProfileResponse> getUserInfo(String appToken, int numericId, String accessToken) { return requestProfile(appToken, numericId, accessToken); }
    public SpringAndroidSpiceRequest<ProfileResponse> createProfileRequest(String appToken, int numericId, String accessToken) { return requestProfile(appToken, numericId, accessToken); }
    public SpringAndroidSpiceRequest<Boolean> createRemoveDeviceRequest(int userId, String appId, int id) { return deleteDevice(userId, appId, id); }
    public SpringAndroidSpiceRequest<FlagResponse> createDeleteRequest(String issueCode, String userId, String appCode, String accessToken) { return deleteItem(issueCode, userId, appCode, accessToken); }
    public SpringAndroidSpiceRequest<MagazineLibraryResponse> requestMagazineLibrary(String userKey, String appCode, String accessToken) { return createMagazineLibraryRequest(userKey, appCode, accessToken); }
}
