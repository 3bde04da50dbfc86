/*
 * Base for RoboSpice Spring requests that call a fixed URL with the caller's credentials. The
 * setters store token, app code, token version and device id; createRestTemplate returns a fresh
 * RestTemplate whose request factory stamps JSON, gzip, language and those credential headers on
 * every request it creates, so the setters must run before the request executes. Retries are off.
 */
package melnevex.lib.ookbeeme.service;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.springframework.http.HttpMethod;

public abstract class AuthenticatedRequest<T> extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<T> {

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;

    /**
     * Read by addAuthHeaders and by subclasses that build Apache requests by hand; null, or for
     * tokenVersion a value of 0 or less, means the header is left out.
     */
    protected String token;
    protected String appCode;
    protected int tokenVersion;
    protected String deviceId;
    private String url;

    /**
     * A retry count of 0 means a failure goes to the listener after a single attempt.
     */
    public AuthenticatedRequest(String url,Class<T> clazz) {
        super(clazz);
        this.url = url;
        setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {

            @Override
            public int getRetryCount(){
                return 0;
            }

            @Override
            public long getDelayBeforeRetry() {
                return 0;
            }

            @Override
            public void retry(com.octo.android.robospice.persistence.exception.SpiceException paramSpiceException){}
        });
    }

    protected String getUrl() {
        return url;
    }

    protected org.springframework.web.client.RestTemplate createRestTemplate() {
        org.springframework.web.client.RestTemplate restTemplate = super.getRestTemplate();
        // Each request comes from the base template's factory and then gets its headers here, so
        // values changed through the setters apply to requests created afterwards.
        org.springframework.web.client.RestTemplate jsonTemplate = new org.springframework.web.client.RestTemplate(new org.springframework.http.client.ClientHttpRequestFactory() {
            @Override
            public org.springframework.http.client.ClientHttpRequest createRequest(URI url, HttpMethod method) throws IOException {
                org.springframework.http.client.ClientHttpRequest response = getRestTemplate().getRequestFactory().createRequest(url, method);

                // Re-applies the same zero-retry policy each time a request is created.
                setRetryPolicy(new com.octo.android.robospice.retry.RetryPolicy() {

                    @Override
                    public int getRetryCount() {
                        return 0;
                    }

                    @Override
                    public long getDelayBeforeRetry() {
                        return 0l;
                    }

                    @Override
                    public void retry(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                        return;
                    }
                });
                org.springframework.http.HttpHeaders headers = response.getHeaders();
                // For an English default locale this sends "en;q=1".
                headers.setAcceptLanguage(Locale.getDefault().getLanguage() + ";q=1");

                headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
                headers.setContentType(new org.springframework.http.MediaType("application", "json"));
                addAuthHeaders(headers);
                return response;
            }
        });


        // The base list is copied so the base template keeps its own converters; the form, string
        // and Jackson converters go after the copied ones, and RestTemplate uses the first
        // converter in order that can handle a type.
        List converters = new java.util.ArrayList(restTemplate.getMessageConverters());
        converters.add(new org.springframework.http.converter.FormHttpMessageConverter());
        converters.add(new org.springframework.http.converter.StringHttpMessageConverter());

        converters.add(new org.springframework.http.converter.json.MappingJacksonHttpMessageConverter());

        jsonTemplate.setMessageConverters(converters);
        // Sharing interceptors and error handler keeps error behaviour the same as the base
        // template's.
        jsonTemplate.setInterceptors(restTemplate.getInterceptors());
        jsonTemplate.setErrorHandler(restTemplate.getErrorHandler());
        return jsonTemplate;
    }


    public void setToken(String token) {
        this.token = token;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setTokenVersion(int tokenVersion) {
        this.tokenVersion = tokenVersion;
    }


    /**
     * Each header is set only when its value is present; for example token abc and version 2 give
     * Authorization: Token token="abc" and TokenVersion: 2, while version 0 adds no TokenVersion
     * header.
     */
    protected void addAuthHeaders(org.springframework.http.HttpHeaders headers) {

        if (token != null) {
            headers.set("Authorization", "Token token=\"" + token + "\"");
        }
        if (appCode != null) {
            headers.set("Melnevex-AppCode", appCode);
        }
        if (tokenVersion > 0) {
            headers.set("TokenVersion", "" + tokenVersion);
        }
        if (deviceId != null) {
            headers.set("DeviceId", deviceId);
        }
    }
}
