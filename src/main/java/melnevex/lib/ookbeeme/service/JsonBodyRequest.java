/*
 * Request that sends a JSON body with Apache HttpClient directly rather than through the Spring
 * template, reusing the credential fields of AuthenticatedRequest. setBody must run before
 * sendRequest, which builds the request, checks the status, unzips when needed and parses the
 * reply as a JSON object.
 */
package melnevex.lib.ookbeeme.service;

import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import melnevex.lib.FileUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class JsonBodyRequest<T> extends AuthenticatedRequest<T> {

    public JsonBodyRequest(String url, Class<T> clazz) {
        super(url, clazz);
    }

    /**
     * Must be set before sendRequest, which calls body.toString() and fails on null.
     */
    private JSONObject body;

    protected void setBody(JSONObject parameter) {
        this.body = parameter;
    }

    /**
     * Send JSON payload in the body.
     */
    protected JSONObject sendRequest() throws Exception {
        // send data
        HttpClient httpClient = new DefaultHttpClient();
        // A new client per call; the finally block shuts its connection manager down on success
        // and on every thrown error.
        try {
        // The request built is an HttpDeleteWithBody, so the JSON goes out under method DELETE.
        HttpResponse response = httpClient.execute(buildPostRequest(new StringEntity(body.toString())));
        // Only status 200 passes; a 201 or 204 throws a bare Exception with no message.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception();
        }
        HttpEntity entity = response.getEntity();
        InputStream it = entity.getContent();
        if (isGzipped(entity)) {
            it = new GZIPInputStream(it);
        }
        byte[] bytes = FileUtils.readBytes(it);
        it.close();

        // The body is decoded as UTF-8 and must be a JSON object, or JSONObject throws.
        String jsonString = new String(bytes, "UTF-8");
        JSONObject jsonObject = new JSONObject(jsonString);
        return jsonObject;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only the exact value "gzip" counts; "GZIP" or "gzip, deflate" are read as plain.
     */
    private boolean isGzipped(HttpEntity entity) {
        Header header = entity.getContentEncoding();
        Boolean isGzipped = Boolean.valueOf(false);
        String HTTP_CONTENT_ENCODING_GZIP = "gzip";
        if (header != null) {
            String encoding = header.getValue();
            if ((encoding != null) && (encoding.equals(HTTP_CONTENT_ENCODING_GZIP))) {
                isGzipped = Boolean.valueOf(true);
            }
        }
        return isGzipped.booleanValue();
    }

    private HttpDeleteWithBody buildPostRequest(HttpEntity entity) {
        HttpDeleteWithBody deleteRequest = new HttpDeleteWithBody(getUrl());
        // The same credential headers as addAuthHeaders, added by hand because this path does not
        // use the RestTemplate.
        if (token != null) {
            deleteRequest.addHeader("Authorization", "Token token=\"" + token + "\"");
        }
        if (appCode != null) {
            deleteRequest.addHeader("Melnevex-AppCode", appCode);
        }
        if (tokenVersion > 0) {
            deleteRequest.addHeader("TokenVersion", "" + tokenVersion);
        }
        if (deviceId != null) {
            deleteRequest.addHeader("DeviceId", deviceId);
        }
        deleteRequest.setHeader("Accept", "application/json");
        deleteRequest.setHeader("Content-type", "application/json");
        // Advertising gzip here is why the reply is checked for gzip encoding.
        deleteRequest.setHeader("Accept-Encoding", "gzip");
        deleteRequest.setEntity(entity);
        return deleteRequest;
    }
}
