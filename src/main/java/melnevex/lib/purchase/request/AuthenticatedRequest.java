/*
 * Base for Spring-backed RoboSpice requests that carry auth headers. The constructor turns off
 * retries and stores the URL. Subclasses call createRestTemplate to get a RestTemplate that adds
 * JSON, gzip and language headers to each request, plus the optional ones from addHeaders.
 * addHeaders reads token, appCode, tokenVersion and deviceId only when a request is created, so
 * the setters must be called before the request runs.
 */
package melnevex.lib.purchase.request;

import com.octo.android.robospice.persistence.exception.SpiceException;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

public abstract class AuthenticatedRequest<T> extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<T> {
	
	public static int TYPE_PRIMARY = 1;
	public static int TYPE_SECONDARY = 2;
	
	private String url;

	protected String token;
	protected String appCode;
	protected String deviceId;
	protected int tokenVersion;

	public AuthenticatedRequest(String url, Class<T> responseType) {
		super(responseType);
		this.url = url;
		// Zero retries and no delay, so a failed request is reported once instead of being
		// retried.
		setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {

			@Override
			public int getRetryCount() {
				return 0;
			}

			@Override
			public void retry(SpiceException exception) {
			}

			@Override
			public long getDelayBeforeRetry() {
				return 0;
			}
		});
	}
	
	protected String getUrl() {
		return url;
	}

	protected RestTemplate createRestTemplate() {
		RestTemplate restTemplate = super.getRestTemplate();
		// Each request is made by the base template's own factory, and its headers are filled in
		// before it is returned.
		RestTemplate customRestTemplate = new RestTemplate(new ClientHttpRequestFactory() {

			@Override
			public org.springframework.http.client.ClientHttpRequest createRequest(URI uri, HttpMethod method) throws IOException {
				org.springframework.http.client.ClientHttpRequest request = getRestTemplate().getRequestFactory().createRequest(uri, method);
				setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {

					@Override
					public int getRetryCount() {
						return 0;
					}

					@Override
					public void retry(SpiceException exception) {
					}

					@Override
					public long getDelayBeforeRetry() {
						return 0;
					}
				});
				HttpHeaders headers = request.getHeaders();
				// Sends only the language code with weight 1, so an English default locale gives
				// "en;q=1".
				headers.setAcceptLanguage(Locale.getDefault().getLanguage() + ";q=1");
				headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
				headers.setContentType(new MediaType("application", "json"));
				addHeaders(headers);
				return request;
			}

		});

		// Copies the base converters and appends the form, string and Jackson converters after
		// them, so the base converters are offered each body first.
		List converters = new java.util.ArrayList(restTemplate.getMessageConverters());

		converters.add(new org.springframework.http.converter.FormHttpMessageConverter());
		converters.add(new org.springframework.http.converter.StringHttpMessageConverter());
		converters.add(new org.springframework.http.converter.json.MappingJacksonHttpMessageConverter());

		customRestTemplate.setMessageConverters(converters);
		customRestTemplate.setInterceptors(restTemplate.getInterceptors());
		customRestTemplate.setErrorHandler(restTemplate.getErrorHandler());
		return customRestTemplate;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public void setTokenVersion(int tokenVersion) {
		this.tokenVersion = tokenVersion;
	}

	protected void addHeaders(HttpHeaders headers) {
		// With token "abc", tokenVersion 2 and the other fields null, this sets Authorization to
		// Token token="abc" and TokenVersion to 2; a tokenVersion of 0 or below sends no
		// TokenVersion header.
		if(token != null)
			headers.set("Authorization", "Token token=\"" + token + "\"");
		if(appCode != null)
			headers.set("Melnevex-AppCode", appCode);
		if(tokenVersion > 0)
			headers.set("TokenVersion", "" + tokenVersion);
		if (deviceId != null) {
			headers.set("DeviceId", deviceId);
		}
	}
	
}
