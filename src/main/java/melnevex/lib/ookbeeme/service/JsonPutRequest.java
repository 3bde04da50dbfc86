/*
 * Request that sends a bodyless PUT with Apache HttpClient directly, carrying the credential
 * fields of AuthenticatedRequest, and parses the reply as a JSON object. Each sendRequest uses a
 * fresh client and shuts it down in a finally block.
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
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public abstract class JsonPutRequest<T> extends AuthenticatedRequest<T> {

    public JsonPutRequest(String url, Class<T> clazz) {
        super(url, clazz);
    }


    protected JSONObject sendRequest() throws Exception {
        // send data
        HttpClient httpClient = new DefaultHttpClient();
        try {
        HttpResponse response = httpClient.execute(buildPutRequest());
        // Only status 200 passes; anything else, even 204, throws a bare Exception.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception();
        }
        HttpEntity entity = response.getEntity();
        InputStream it = entity.getContent();
        // The request does not ask for gzip, but a reply marked with Content-Encoding gzip is
        // still unzipped.
        if (isGzipped(entity)) {
            it = new GZIPInputStream(it);
        }
        byte[] bytes = FileUtils.readBytes(it);
        it.close();

        // The bytes are decoded as UTF-8 and must form a JSON object, or JSONObject throws.
        String jsonString = new String(bytes, "UTF-8");
        JSONObject jsonObject = new JSONObject(jsonString);
        return jsonObject;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only the exact value "gzip" counts as compressed.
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

    /**
     * Adds only the credential headers that are set, with no Accept, Content-Type or body, unlike
     * the DELETE request in JsonBodyRequest.
     */
    private HttpPut buildPutRequest() {
        HttpPut putRequest = new HttpPut(getUrl());
        if (token != null) {
            putRequest.addHeader("Authorization", "Token token=\"" + token + "\"");
        }
        if (appCode != null) {
            putRequest.addHeader("Melnevex-AppCode", appCode);
        }
        if (tokenVersion > 0) {
            putRequest.addHeader("TokenVersion", "" + tokenVersion);
        }
        if (deviceId != null) {
            putRequest.addHeader("DeviceId", deviceId);
        }
        return putRequest;
    }
}
