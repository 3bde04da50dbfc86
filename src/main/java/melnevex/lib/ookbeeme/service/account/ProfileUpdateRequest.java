/*
 * Sends the edited profile fields to the server as a JSON PATCH, using Apache HttpClient directly
 * instead of the rest template the other requests here use. loadDataFromNetwork runs execute2,
 * which gets the request from buildRequest, sends it on a fresh client, unzips the body when
 * isGzipped says so, and wraps the reply's data object in a SuccessResponse. The access token is
 * read from the current session both when the request is constructed and again when the
 * Authorization header is built.
 */
package melnevex.lib.ookbeeme.service.account;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.FileUtils;
import melnevex.lib.download.HttpPatch;
import melnevex.lib.ookbeeme.service.ApiStatus;
import melnevex.lib.ookbeeme.service.AuthenticatedRequest;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.v3.app.AppConfig;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ProfileUpdateRequest extends AuthenticatedRequest {

    String firstName;
    String lastName;
    String gender;
    String dateOfBirth;
    String mobilePhoneNumber;

    public ProfileUpdateRequest(String url, String authId, String firstName, String lastName,
            String gender, String dob, String mobile) {
        super(url, SuccessResponse.class);

        this.firstName = firstName;
        this.lastName = lastName;
        this.gender = gender;
        this.dateOfBirth = dob;
        this.mobilePhoneNumber = mobile;

        setTokenVersion(2);
        setToken(SessionManager.getInstance().getSession().getAccount()
                .getToken().getAccessToken());
        setAppCode(authId);
    }

    @Override public Object loadDataFromNetwork() throws Exception {
        return execute2();
    }

    public SuccessResponse execute2() throws Exception {
        // A new client for each call; the finally block shuts its connection manager down whether
        // the call returns or throws.
        HttpClient httpClient = new DefaultHttpClient();
        try {
        HttpResponse response = httpClient.execute(buildRequest());

        String result = null;

        // Only HTTP 200 is read; any other status, and a 200 body without a data key, end in the
        // bare Exception below.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            if (isGzipped(entity)) {
                is = new GZIPInputStream(is);
            }
            byte[] data = FileUtils.readBytes(is);
            is.close();
            result = new String(data, "UTF-8");
            JSONObject datumJson = new JSONObject(result);
            if (datumJson.has("data")) {
                SuccessResponse d = new SuccessResponse();
                d.setData(new ApiStatus(datumJson.getJSONObject("data")));
                return d;
            }
        }

        throw new Exception();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    private HttpPatch buildRequest() {
        HttpPatch patch = new HttpPatch(getUrl());

        // Asks for a gzip body, which isGzipped later detects from the reply's Content-Encoding.
        patch.addHeader("Accept-Encoding", "gzip");
        patch.addHeader("Content-Type", "application/json");
        patch.addHeader("Authorization", "Token token=\"" + SessionManager.getInstance().getSession()
                .getAccount().getToken().getAccessToken() + "\"");
        patch.addHeader("Melnevex-Me-App-Version", AppConfig.getInstance().getAppName());

        if (AppConfig.getInstance().getClientSecret() != null) {
            patch.addHeader("Melnevex-Me-Rest-API-Key", AppConfig.getInstance().getClientSecret());
        }

        JSONObject json = new JSONObject();

        try {
            // org.json removes a key whose value is null, so fields left null are not sent and the
            // server receives only the ones provided.
            json.put("firstName", firstName);
            json.put("lastName", lastName);
            json.put("gender", gender);
            json.put("dateOfBirth", dateOfBirth);
            json.put("mobilePhoneNumber", mobilePhoneNumber);
            StringEntity ent = new StringEntity(json.toString(), "UTF-8");
            patch.setEntity(ent);
        } catch (Exception e) {

        }

        return patch;
    }

    /**
     * True only when the Content-Encoding value is exactly gzip, case-sensitive; a missing header
     * or value gives false.
     */
    private boolean isGzipped(HttpEntity ent) {
        boolean isGzipped = false;

        Header header = ent.getContentEncoding();
        if (header != null) {
            String headerValue = header.getValue();
            if (headerValue != null) {
                if (headerValue.equals("gzip")) {
                    isGzipped = true;
                }
            }
        }

        return isGzipped;
    }
}
