/*
 * Base for RoboSpice Spring requests that send the app's name and API key, and can send an
 * If-None-Match value read from stored preferences. createRestTemplate builds a RestTemplate whose
 * request factory adds JSON, gzip and language headers, then the ETag header through addEtagHeader
 * and the app headers through addAppHeaders, on each request it creates. Stored ETags live as one
 * serialized map under the preference key "hashmap_etag", which getEtag parses on every lookup.
 */
package melnevex.lib.ookbeeme.service;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.util.PrefUtils;

import org.springframework.http.HttpMethod;

/**
 * Spice request that adds app and ETag headers to its calls.
 */
public abstract class EtagCachedRequest<T> extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest<T> {

    /**
     * Handed in at construction and returned by getCacheKey for subclasses.
     */
    private String cacheKey;
    private String etagKey;
    private boolean useEtag;

    /**
     * A retry count of 0 means a failure is reported after a single attempt.
     */
    public EtagCachedRequest(String cacheKey,
                             Class<T> clazz) {
        super(clazz);
        this.cacheKey = cacheKey;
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
    }

    protected String getCacheKey() {
        return cacheKey;
    }

    protected org.springframework.web.client.RestTemplate createRestTemplate() {
        org.springframework.web.client.RestTemplate restTemplate = super.getRestTemplate();
        org.springframework.web.client.RestTemplate jsonTemplate = new org.springframework.web.client.RestTemplate(new org.springframework.http.client.ClientHttpRequestFactory() {
            @Override
            public org.springframework.http.client.ClientHttpRequest createRequest(URI url,
                            HttpMethod method) throws IOException {
                // The base template's factory makes the actual request; this wrapper only adds
                // headers to it.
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
                // For example a French default locale sends "fr;q=1".
                headers.setAcceptLanguage(Locale.getDefault()
                        .getLanguage() + ";q=1");

                headers.setAcceptEncoding(org.springframework.http.ContentCodingType.GZIP);
                headers.setContentType(new org.springframework.http.MediaType("application", "json"));
                addEtagHeader(headers, etagKey);
                addAppHeaders(headers);
                return response;
            }
        });


        // The base template's converters are copied, extra converters are added to the copy, and
        // the copy is set on the returned template.
        List converters = new ArrayList(restTemplate.getMessageConverters());
        converters.add(new org.springframework.http.converter.FormHttpMessageConverter());
        converters.add(new org.springframework.http.converter.StringHttpMessageConverter());

        converters.add(new org.springframework.http.converter.json.MappingJacksonHttpMessageConverter());

        jsonTemplate.setMessageConverters(converters);
        // Interceptors and error handler are shared with the base template so error behaviour
        // matches it.
        jsonTemplate.setInterceptors(restTemplate.getInterceptors());
        jsonTemplate.setErrorHandler(restTemplate.getErrorHandler());
        return jsonTemplate;
    }

    /**
     * The app name goes out as the version header on every request; the API-key header is added
     * only when the configured client secret is non-null.
     */
    protected void addAppHeaders(org.springframework.http.HttpHeaders headers) {
        headers.set("Melnevex-Me-App-Version", AppConfig.getInstance().getAppName());
        String key = AppConfig.getInstance().getClientSecret();
        if (key != null) {
            headers.set("Melnevex-Me-Rest-API-Key", AppConfig.getInstance().getClientSecret());
        }
    }

    /**
     * Adds the header only when useEtag is true, a key is given and the stored map holds an ETag
     * for that key; otherwise the request goes out unconditional.
     */
    protected void addEtagHeader(org.springframework.http.HttpHeaders headers, String etagKey) {

        if (!useEtag || etagKey == null) {
            return;
        }
        String etag = getEtag(etagKey, null);

        if (etag != null) {

            headers.setIfNoneMatch(etag);
        }
    }

    /**
     * The def argument is the fallback for the whole stored map string, not for the returned ETag;
     * the value found under key is cast to String.
     */
    protected String getEtag(String key, String def) {
        String etagStore = getPreference("hashmap_etag", def);
        return (String) PrefUtils.parseMap(etagStore).get(key);
    }

    /**
     * Reads a string from the settings PrefUtils returns for the application context held by
     * AppConfig.
     */
    protected String getPreference(String key, String def) {
        return PrefUtils.getSettings(AppConfig.getInstance().getContext()).getString(key, def);
    }
}
