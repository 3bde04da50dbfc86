/*
 * Base for RoboSpice Spring Android requests whose HTTP calls carry gzip, language, JSON and
 * optional authorization and device headers. Subclasses fill the token, app code, token version
 * and device id through the setters, then obtain a RestTemplate from getCustomHeaderRest. Each
 * request that template creates is decorated with headers read from the fields at that moment, and
 * it also switches this request's retry policy to one with zero retries. Converters, interceptors
 * and error handler are copied over from the template RoboSpice supplies.
 */
package melnevex.libv3;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.retry.RetryPolicy;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/**
 * Spring Android request that sends authorization and app headers.
 * 
 * @param <T>
 */
public abstract class AuthorizedRequest<T> extends SpringAndroidSpiceRequest<T> {
	protected String mAuthorizeToken;
	protected String mAppCode;
    /**
     * Zero or negative (0 by default) leaves the TokenVersion header out; a positive value is sent
     * as its decimal text, e.g. 2 becomes "2".
     */
    protected int mTokenVersion;
    protected String mDeviceId;
    private String _url;
    private String _appcode;
    
    /**
     * Values meant for setTokenVersion; both are positive, so addVersionApp sends whichever is
     * chosen.
     */
    public static int TOKEN_VERSION_1 = 1;
    public static int TOKEN_VERSION_2 = 2;
    
	/**
	 * url and appcode here are separate from mAppCode, which only setAppCode fills and which sets
	 * the Melnevex-AppCode header.
	 */
	public AuthorizedRequest(Class<T> clazz, String url, String appcode) {
		super(clazz);
        this._url = url;
        this._appcode = appcode;
	}

    /**
     * Accessors for the constructor values; no method in this class reads them, so subclasses
     * decide how they are used.
     */
    protected String getUrl() {
        return _url;
    }

    protected String getAppcode() {
        return _appcode;
    }

	/***
	 * used for get custom RestTemplate
	 *
	 */
    protected RestTemplate getCustomHeaderRest(){
        // The RoboSpice-provided template is used here only as the source of the converters,
        // interceptors and error handler copied at the end.
        RestTemplate restTemplate = super.getRestTemplate();
    	RestTemplate headerRestTemplate = new RestTemplate(new ClientHttpRequestFactory(){
			@Override
			public ClientHttpRequest createRequest(URI arg0, HttpMethod arg1) throws IOException {
				// Creation is delegated to the base template's factory, looked up again on every
				// call, and the returned request's headers are then decorated before it is sent;
				// the retry policy below is therefore replaced each time a request is created, not
				// when this method runs.
				ClientHttpRequest response = getRestTemplate().getRequestFactory().createRequest(arg0,arg1);
				
				// retries are disabled
				AuthorizedRequest.this.setRetryPolicy(new RetryPolicy() {
					
					@Override
					public void retry(SpiceException arg0) {
						
					}
					
					@Override
					public long getDelayBeforeRetry() {
						return 0;
					}
					
					@Override
					public int getRetryCount() {
						return 0;
					}
				});
				HttpHeaders headers = response.getHeaders();
				headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
				// Only the language part of the default locale is sent, with q=1; an English
				// locale gives "en;q=1".
				headers.setAcceptLanguage(Locale.getDefault().getLanguage()+";q=1");
				headers.setContentType(org.springframework.http.MediaType.APPLICATION_JSON);
				// Runs last and reads the fields at request time, so a setter called after
				// getCustomHeaderRest but before execution still takes effect.
				addVersionApp(headers);
				return response;
			}
		});
        // Without these copies the new template would keep RestTemplate's own default converters
        // and no interceptors, instead of what RoboSpice configured.
        headerRestTemplate.setMessageConverters(restTemplate.getMessageConverters());
        headerRestTemplate.setInterceptors(restTemplate.getInterceptors());
        headerRestTemplate.setErrorHandler(restTemplate.getErrorHandler());
    	return headerRestTemplate;
    }
    
	/**
	 * Setters store the value as given; a null value makes addVersionApp skip that header.
	 */
	public void setAuthorzieToken(String token) {
		mAuthorizeToken = token;
	}
	
	public void setAppCode(String token) {
		mAppCode = token;
	}

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        this.mDeviceId = deviceId;
    }

    public void setTokenVersion(int version){
        mTokenVersion = version;
    }

    /**
     * Each header is added only when its field is set; a token "abc" gives Authorization: Token
     * token="abc", and set replaces any same-named value already present.
     */
    protected void addVersionApp(HttpHeaders headers){
        if(mAuthorizeToken != null)
            headers.set("Authorization", "Token token=\"" + mAuthorizeToken + "\"");
        if(mAppCode != null)
            headers.set("Melnevex-AppCode", mAppCode);
        if(mTokenVersion > 0)
            headers.set("TokenVersion", mTokenVersion + "");
        if(mDeviceId != null)
            headers.set("DeviceId", mDeviceId);
    }
}
