/*
 * Logs a user in by posting credentials to the server and returning the SessionResponse. The
 * password is never sent in plain form: it is hashed with SHA-256 twice, Base64-encoded each time,
 * and tied to the username and the nonce. Each request makes a random pin in its constructor and
 * sends it. After the post, the same pin is stored on the returned data so the client keeps it.
 */
package melnevex.lib.ookbeeme.service.account;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import melnevex.lib.Base64Decoder;
import melnevex.lib.ookbeeme.service.EtagCachedRequest;

/**
 * Sends a login command to the API server
 * and attempts to retrieve the access token.
 */
public class LoginRequest
        extends EtagCachedRequest {
    private String username;
    private String password;
    private int clientPrivatePin;
    private String deviceId;
    private String nonce;
    private String platform;
    private String appCode;
    private String additionalAppCode;

    @Override
    public Object loadDataFromNetwork()
            throws Exception {
        return this.login();
    }

    public LoginRequest(String url, String username, String password, String deviceID, String nonce, String platform, String appCode, String additionalAppCode) {
        super(url, SessionResponse.class);
        this.username = username;
        this.password = password;
        SecureRandom r = new SecureRandom();
        // Math.abs keeps the pin non-negative in every case but one. If nextInt returns
        // Integer.MIN_VALUE, the result stays negative.
        this.clientPrivatePin = Math.abs(r.nextInt());
        this.deviceId = deviceID;
        this.nonce = nonce;
        this.platform = platform;
        this.appCode = appCode;
        this.additionalAppCode = additionalAppCode;
    }

    /**
     * This returns the Base64 text of the SHA-256 digest of the UTF-8 bytes. If hashing or
     * encoding throws, the empty string is returned.
     */
    private static String sha256(String stringToHash) {
        String hash = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] messageDigest = digest.digest(stringToHash.getBytes("UTF-8"));
            hash = Base64Decoder.encode(messageDigest);
        } catch (Exception ignored) {
            // Should never be thrown
        }
        return hash;
    }

    private static String hashPassword(String username, String password, String nonce) {
        // Take user "Ann", password "pw" and nonce "n1". The inner hash is sha256("pw|ann"), and
        // the result is sha256("ANN|" + inner + "|n1"). Case changes use the default locale.
        String hashedPassword = sha256(password + "|" + username.toLowerCase());
        return sha256(username.toUpperCase() + "|" + hashedPassword + "|" + nonce);
    }

    /**
     * Attempts to log in a user.
     */
    public SessionResponse login()
            throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userName", this.username);
        map.put("nonce", this.nonce);
        map.put("passwordHash", hashPassword(this.username, this.password, this.nonce));
        map.put("clientPrivatePin", this.clientPrivatePin);
        map.put("deviceId", this.deviceId);
        map.put("appCode", this.appCode);
        map.put("platform", this.platform);

        // additionalAppCodes is sent as a one-element array, and only when a value was given.
        if (additionalAppCode != null) {
            ArrayList<String> additionalAppCodes = new ArrayList<>();
            additionalAppCodes.add(additionalAppCode);
            map.put("additionalAppCodes", additionalAppCodes.toArray(new String[0]));
        }
        // The post goes to the value of getCacheKey, which comes from EtagCachedRequest.
        SessionResponse lsm = this.createRestTemplate().postForObject(this.getCacheKey(), map,
                SessionResponse.class, new Object[0]);
        // This dereferences the reply and its data, so an empty reply or one with no data throws
        // NullPointerException here.
        lsm.getData().setPin(this.clientPrivatePin);
        return lsm;
    }
}
