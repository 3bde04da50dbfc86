/*
 * Gets a new session by posting the current access token with a fresh nonce, app id, app code,
 * platform and a new random pin. The reply is a SessionResponse, and the pin sent is stored on its
 * data. The app code falls back to the client key from the v3 AppConfig when none is given. The
 * device id is built from the default language in the config AppConfig.
 */
package melnevex.lib.ookbeeme.service.account;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;

/**
 * Requests a new access token
 * to replace the expired one.
 */
public class RefreshAccessTokenRequest
        extends EtagCachedRequest {
    private String nonce;
    private String accessToken;
    private String appId;
    private int clientPrivatePin;
    private String platform;
    private String additionalAppCode;
    private String appCode;

    @Override
    public Object loadDataFromNetwork()
            throws Exception {
        return this.refresh();
    }

    public RefreshAccessTokenRequest(String url, String nonce, String accessToken, String appId, String platform, String appCode, String additionalAppCode) {
        super(url, SessionResponse.class);
        this.nonce = nonce;
        this.accessToken = accessToken;
        this.appId = appId;
        this.appCode = appCode;
        SecureRandom r = new SecureRandom();
        // The pin is made for each request object, as in LoginRequest. Integer.MIN_VALUE stays
        // negative after Math.abs.
        this.clientPrivatePin = Math.abs(r.nextInt());
        this.platform = platform;
        this.additionalAppCode = additionalAppCode;
    }

    /**
     * Attempts to refresh the current access token
     */
    public SessionResponse refresh()
            throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("accessToken", this.accessToken);
        map.put("appId", this.appId);
        map.put("nonce", this.nonce);
        // A null app code is replaced by the configured client key. An empty string is sent as
        // given.
        if (this.appCode == null) {
            map.put("appCode", melnevex.lib.v3.app.AppConfig.getInstance().getClientKey());
        } else {
            map.put("appCode", this.appCode);
        }
        // The device id sent here is "deva/" followed by the configured default language. No
        // device identifier is passed in.
        map.put("deviceId", "deva/" + melnevex.lib.config.AppConfig.defaultLanguage);
        map.put("clientPrivatePin", this.clientPrivatePin);
        map.put("platform", this.platform);
        if (additionalAppCode != null) {
            ArrayList<String> additionalAppCodes = new ArrayList<>();
            additionalAppCodes.add(additionalAppCode);
            map.put("additionalAppCodes", additionalAppCodes.toArray(new String[0]));
        }
        // The post targets getCacheKey, as in LoginRequest.
        SessionResponse lsm = this.createRestTemplate().postForObject(this.getCacheKey(),map,
                SessionResponse.class, new Object[0]);
        // This throws NullPointerException if the reply or its data is missing. Otherwise the pin
        // made in the constructor is attached to the returned data.
        lsm.getData().setPin(this.clientPrivatePin);
        return lsm;
    }
}
