/*
 * Submits an upload key to the server with a PUT through Apache's DefaultHttpClient, not the
 * template. The request sends the access token in a "Token token=..." Authorization header and
 * asks for gzip. submit accepts only an HTTP 200 whose JSON root has a data key. That data is read
 * into a SuccessData, and every other outcome throws. A new client is made per call and its
 * connection manager is shut down in finally.
 */
package melnevex.lib.ookbeeme.service.account;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import melnevex.lib.FileUtils;

public class UploadRequest
        extends AuthorizedRequest {
	private AccessToken token;
	private String uploadKey;

	@Override
	public Object loadDataFromNetwork()
			throws Exception {
		return this.submit();
	}

	public UploadRequest(String url, String uploadPostUrl, AccessToken token, String uploadKey) {
		super(SuccessResponse.class, url, token);
		this.token = token;
		this.uploadKey = uploadKey;
	}

	public SuccessResponse submit()
			throws Exception {
		Map<String, Object> fields = new HashMap();
		fields.put("uploadKey", this.uploadKey);
		DefaultHttpClient client = new DefaultHttpClient();
		try {
		HttpResponse response = client.execute(this.createUploadRequest());
		int responseCode = response.getStatusLine().getStatusCode();
		// Any status other than 200 skips parsing and reaches the plain Exception below.
		if (responseCode == 200) {
			HttpEntity responseEntity = response.getEntity();
			InputStream is = responseEntity.getContent();
			// The stream is unzipped only when Content-Encoding is exactly "gzip".
			if (this.isGzipped(responseEntity)) {
				is = new GZIPInputStream(is);
			}

			byte[] rawResponse = FileUtils.readBytes(is);
			is.close();
			String jsonResponse = new String(rawResponse, "UTF-8");
			JSONObject rootObject = new JSONObject(jsonResponse);
			// A 200 reply without a data key also ends in the plain Exception.
			if (rootObject.has("data")) {
				SuccessResponse response2 = new SuccessResponse();
				response2.setData(new SuccessData(rootObject.getJSONObject("data")));
				return response2;
			}
		}

		throw new Exception();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	private HttpPut createUploadRequest() {
		HttpPut request = new HttpPut(this.getUrl());
		request.addHeader("Accept-Encoding", "gzip");
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Authorization", "Token token=\"" + this.token.getAccessToken() + "\"");
		JSONObject data = new JSONObject();
		// If building the body fails, the PUT is sent with the headers but no entity.
		try {
			data.put("uploadKey", this.uploadKey);
			StringEntity entity = new StringEntity(data.toString());
			request.setEntity(entity);
		} catch (Exception e) {
			// ignored
		}
		return request;
	}

	private boolean isGzipped(HttpEntity entity) {
		boolean zipped = false;
		Header header = entity.getContentEncoding();
		if (header != null) {
			String value = header.getValue();
			if (value != null && value.equals("gzip")) zipped = true;
		}
		return zipped;
	}
}
