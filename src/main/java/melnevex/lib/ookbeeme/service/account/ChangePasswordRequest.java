/*
 * Changes the user's password with a PUT whose JSON body names the oldpassword method and carries
 * the old and new passwords. The constructor takes the auth token from the current session, and
 * sends its accessToken argument as the app code. changePassword writes the body itself and parses
 * the reply by hand into an ApiStatus. A reply that has no data key, or that cannot be parsed,
 * becomes a response whose status has success set to false, not an exception.
 */
package melnevex.lib.ookbeeme.service.account;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import melnevex.lib.FileUtils;
import melnevex.lib.ookbeeme.service.ApiStatus;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;

public class ChangePasswordRequest
        extends AuthenticatedRequest {
    private String oldPassword;
    private String newPassword;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return this.changePassword();
    }

    public ChangePasswordRequest(String url, String accessToken, String oldPassword, String newPassword) {
        super(url, SuccessResponse.class);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.setTokenVersion(2);
        // This needs a session with an account and a token at construction time. Each call in the
        // chain is dereferenced, so a missing link throws NullPointerException.
        this.setToken(SessionManager.getInstance().getSession().getAccount().getToken().getAccessToken());
        this.setAppCode(accessToken);
    }

    public SuccessResponse changePassword() throws Exception {
        final JSONObject body = new JSONObject();
        body.put("authorizationMethod", "oldpassword");
        body.put("oldpassword", this.oldPassword);
        body.put("password", this.newPassword);

        SuccessResponse changePasswordResponse = this.createRestTemplate().execute(this.getUrl(), org.springframework.http.HttpMethod.PUT, new org.springframework.web.client.RequestCallback() {

            @Override
            public void doWithRequest(org.springframework.http.client.ClientHttpRequest clientHttpRequest) throws IOException {
                // The body is written as the bytes of the JSON text. No Content-Type is set here,
                // so any such header comes from the inherited template setup.
                clientHttpRequest.getBody().write(body.toString().getBytes());
            }
        }, new org.springframework.web.client.ResponseExtractor<SuccessResponse>() {

            @Override
            public SuccessResponse extractData(org.springframework.http.client.ClientHttpResponse clientHttpResponse) throws IOException {
                return this.parseResponse(clientHttpResponse);
            }

            // This reads the whole body into memory and closes the stream before decoding it as
            // UTF-8. Only a root object with a data key yields the server's status.
            public SuccessResponse parseResponse(org.springframework.http.client.ClientHttpResponse response) throws IOException {
                InputStream inputStream = response.getBody();
                byte[] rawResponse = FileUtils.readBytes(inputStream);
                inputStream.close();
                String jsonResponse = new String(rawResponse, "UTF-8");
                try {
                    JSONObject rootObject = new JSONObject(jsonResponse);

                    if (rootObject.has("data")) {
                        SuccessResponse response2 = new SuccessResponse();
                        response2.setData(new ApiStatus(rootObject.getJSONObject("data")));
                        return response2;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The fallback always reports failure. Callers therefore check the status's
                // success flag, not whether an exception was thrown.
                SuccessResponse failedResponse = new SuccessResponse();
                ApiStatus apiStatus = new ApiStatus();
                apiStatus.setSuccess(false);
                failedResponse.setData(apiStatus);
                return failedResponse;
            }
        }, new Object[0]);
        return changePasswordResponse;
    }
}
