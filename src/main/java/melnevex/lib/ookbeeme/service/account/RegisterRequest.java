/*
 * Creates an account by posting the user's id, nonce, password, names, app code and machine id,
 * and returns the server's reply as a GenericResponse. Optional parts join the body only when
 * present: the extra app code, and the three external-auth fields when useExternalAuth is set.
 */
package melnevex.lib.ookbeeme.service.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.EtagCachedRequest;
import melnevex.lib.ookbeeme.service.GenericResponse;

public class RegisterRequest extends EtagCachedRequest {

    private String melnevexId;

    private String nonce;

    private String password;

    private String firstName;

    private String lastName;

    private String appCode;

    private String machineId;

    private String additionalAppCode;

    private String externalAuthProvider;

    private String externalAuthToken;

    private String externalAuthAppId;

    private boolean useExternalAuth;

    public RegisterRequest(String url, String melnevexId, String password, String firstName,
            String lastName, String nonce, String appCode, String machineId,
            String additionalAppCode) {
        super(url, GenericResponse.class);

        this.melnevexId = melnevexId;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.nonce = nonce;
        this.appCode = appCode;
        this.machineId = machineId;
        this.additionalAppCode = additionalAppCode;
    }


    public GenericResponse register() throws Exception {

        Map<String, Object> params = new HashMap<>();

        params.put("melnevexId", melnevexId);
        params.put("nonce", nonce);
        params.put("password", password);
        params.put("firstName", firstName);
        params.put("lastName", lastName);
        params.put("appCode", appCode);
        params.put("machineId", machineId);

        // The one extra app code goes out as a one-element array under additionalAppCodes, e.g.
        // abc becomes [abc], unlike the plain string RefreshTokenRequest sends under the same key.
        if (additionalAppCode != null) {
            List<String> listOfAdditionalAppCodes = new ArrayList<>();
            listOfAdditionalAppCodes.add(additionalAppCode);
            params.put("additionalAppCodes", listOfAdditionalAppCodes.toArray(new String[0]));
        }

        // useExternalAuth defaults to false, so these keys stay absent unless it is set.
        if (useExternalAuth) {
            params.put("externalAuthProvider", externalAuthProvider);
            params.put("externalAuthToken", externalAuthToken);
            params.put("externalAuthAppId", externalAuthAppId);
        }

        // Posts to the address getCacheKey returns.
        return createRestTemplate().postForObject(getCacheKey(), params, GenericResponse.class, new Object[0]);
    }

    @Override public Object loadDataFromNetwork() throws Exception {

        return register();
    }

}
