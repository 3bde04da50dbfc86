package melnevex.lib.ookbeeme.service;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.util.PrefUtils;

import org.c.c.f;

/**
 * Spice request that adds app and ETag headers to its calls.
 */
public abstract class EtagCachedRequest<T> extends com.octo.android.robospice.f.c.a_2<T> {

    private String cacheKey;
    private String etagKey;
    private boolean useEtag;

    /**
     * Retries are switched off: zero retries and zero delay.
     */
    public EtagCachedRequest(String cacheKey,
                             Class<T> clazz) {
        super(clazz);
        this.cacheKey = cacheKey;
        setRetryPolicy(new com.octo.android.robospice.g.b_2() {

            @Override
            public int a() {
                return 0;
            }

            @Override
            public long b() {
                return 0l;
            }

            @Override
            public void a(com.octo.android.robospice.d.a.e_2 spiceException) {
                return;
            }
        });
    }

    protected String getCacheKey() {
        return cacheKey;
    }

    /**
     * Every connection gets language, accept and JSON content-type headers, then the ETag and app
     * headers.
     */
    protected org.c.e.a.k createRestTemplate() {
        org.c.e.a.k restTemplate = super.getRestTemplate();
        org.c.e.a.k jsonTemplate = new org.c.e.a.k(new org.c.c.a.g() {
            @Override
            public org.c.c.a.e_2 a(URI url,
                            f method) throws IOException {
                org.c.c.a.e_2 response = getRestTemplate().a().a(url, method);

                // Resets the no-retry policy on each connection.
                setRetryPolicy(new com.octo.android.robospice.g.b_2() {

                    @Override
                    public int a() {
                        return 0;
                    }

                    @Override
                    public long b() {
                        return 0l;
                    }

                    @Override
                    public void a(com.octo.android.robospice.d.a.e_2 spiceException) {
                        return;
                    }
                });
                org.c.c.c_2 headers = response.b();
                headers.a(Locale.getDefault()
                        .getLanguage() + ";q=1");

                headers.a(org.c.c.a_2.c);
                headers.a(new org.c.c.j("application", "json"));
                addEtagHeader(headers, etagKey);
                addAppHeaders(headers);
                return response;
            }
        });


        // Extra converters are added to the base template's list, which is then copied into the
        // returned template.
        List converters = restTemplate.c();
        converters.add(new org.c.c.b.c_2());
        converters.add(new org.c.c.b.i());

        converters.add(new org.c.c.b.b.a_2());

        jsonTemplate.b(restTemplate.c());
        jsonTemplate.a(restTemplate.b());
        jsonTemplate.a(restTemplate.d());
        return jsonTemplate;
    }

    protected void addAppHeaders(org.c.c.c_2 headers) {
        headers.c("Melnevex-Me-App-Version", AppConfig.getInstance().getAppName());
        String key = AppConfig.getInstance().getClientSecret();
        // The API key header is sent only when a client secret is configured.
        if (key != null) {
            headers.c("Melnevex-Me-Rest-API-Key", AppConfig.getInstance().getClientSecret());
        }
    }

    protected void addEtagHeader(org.c.c.c_2 headers, String etagKey) {

        if (!useEtag || etagKey == null) {
            return;
        }
        String etag = getEtag(etagKey, null);

        if (etag != null) {

            headers.b(etag);
        }
    }

    /**
     * Looks the key up in the map stored under the "hashmap_etag" preference. def applies to the
     * stored map string, not to the returned value.
     */
    protected String getEtag(String key, String def) {
        String etagStore = getPreference("hashmap_etag", def);
        return (String) PrefUtils.parseMap(etagStore).get(key);
    }

    protected String getPreference(String key, String def) {
        return PrefUtils.getSettings(AppConfig.getInstance().getContext()).getString(key, def);
    }
}
