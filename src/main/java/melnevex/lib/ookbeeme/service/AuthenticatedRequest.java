package melnevex.lib.ookbeeme.service;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.c.c.f;

/**
 * Base for requests that send the user's token and device data as headers.
 */
public abstract class AuthenticatedRequest<T> extends com.octo.android.robospice.f.c.a_2<T> {

    public static int MODE_ONE = 1;
    public static int MODE_TWO = 2;

    protected String token;
    protected String appCode;
    protected int tokenVersion;
    protected String deviceId;
    private String url;

    public AuthenticatedRequest(String url,Class<T> clazz) {
        super(clazz);
        this.url = url;
        // Retries are switched off: zero retries and zero delay.
        setRetryPolicy(new com.octo.android.robospice.g.b_2() {

            @Override
            public int a(){
                return 0;
            }

            @Override
            public long b() {
                return 0;
            }

            @Override
            public void a(com.octo.android.robospice.d.a.e_2 paramSpiceException){}
        });
    }

    protected String getUrl() {
        return url;
    }

    /**
     * Builds a template whose connections add language, JSON and auth headers.
     */
    protected org.c.e.a.k createRestTemplate() {
        org.c.e.a.k restTemplate = super.getRestTemplate();
        org.c.e.a.k jsonTemplate = new org.c.e.a.k(new org.c.c.a.g() {
            @Override
            public org.c.c.a.e_2 a(URI url, f method) throws IOException {
                org.c.c.a.e_2 response = getRestTemplate().a().a(url, method);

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
                headers.a(Locale.getDefault().getLanguage() + ";q=1");

                headers.a(org.c.c.a_2.c);
                headers.a(new org.c.c.j("application", "json"));
                addAuthHeaders(headers);
                return response;
            }
        });


        List converters = restTemplate.c();
        converters.add(new org.c.c.b.c_2());
        converters.add(new org.c.c.b.i());

        converters.add(new org.c.c.b.b.a_2());

        jsonTemplate.b(restTemplate.c());
        jsonTemplate.a(restTemplate.b());
        jsonTemplate.a(restTemplate.d());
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
     * Each header is sent only when set: tokenVersion must be above 0, and the others must be
     * non-null. For example, token abc gives Authorization: Token token="abc".
     */
    protected void addAuthHeaders(org.c.c.c_2 headers) {

        if (token != null) {
            headers.c("Authorization", "Token token=\"" + token + "\"");
        }
        if (appCode != null) {
            headers.c("Melnevex-AppCode", appCode);
        }
        if (tokenVersion > 0) {
            headers.c("TokenVersion", "" + tokenVersion);
        }
        if (deviceId != null) {
            headers.c("DeviceId", deviceId);
        }
    }
}
