/*
 * Exchanges a refresh token for a new access token by posting the refresh token, the client
 * private pin and, when given, the extra app code, and returns the reply as a TokenResponse.
 */
package melnevex.lib.ookbeeme.service.account;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;

public class RefreshTokenRequest extends EtagCachedRequest {

    private String refreshToken;

    private String clientId;

    private int clientPrivatePin;

    private String additionalAppCodes;

    public RefreshTokenRequest(String url, String refreshToken, String clientId, int clientPrivatePin,
            String appCode) {
        super(url, TokenResponse.class);

        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientPrivatePin = clientPrivatePin;
        this.additionalAppCodes = appCode;
    }

    public TokenResponse fetchToken() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("refreshToken", refreshToken);
        params.put("clientPrivatePin", Integer.valueOf(clientPrivatePin));

        // additionalAppCodes is sent as a single string here, and left out when null.
        if (additionalAppCodes != null) {
            params.put("additionalAppCodes", additionalAppCodes);
        }

        // Posts to the address getCacheKey returns; the reply must carry data, since getData() is
        // dereferenced right after.
        TokenResponse response = createRestTemplate().postForObject(getCacheKey(), params, TokenResponse.class,
                new Object[0]);
        // Keeps the pin sent here on the returned token, as the login does.
        response.getData().setPin(clientPrivatePin);
        return response;
    }
    @Override public Object loadDataFromNetwork() throws Exception {

        return fetchToken();
    }

}
