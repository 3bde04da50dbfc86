package melnevex.lib.purchase.request;

import com.octo.android.robospice.d.a.e_2;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.c.c.a.g;
import org.c.c.c_2;
import org.c.c.f;
import org.c.c.j;
import org.c.e.a.k;

public abstract class AuthenticatedRequest<T> extends com.octo.android.robospice.f.c.a_2<T> {
	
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
		setRetryPolicy(new com.octo.android.robospice.g.b_2() {

			@Override
			public int a() {
				return 0;
			}

			@Override
			public void a(e_2 exception) {
			}

			@Override
			public long b() {
				return 0;
			}
		});
	}
	
	protected String getUrl() {
		return url;
	}

	/**
	 * Builds a new template on every call, reusing the converters of the base template.
	 */
	protected k createRestTemplate() {
		k restTemplate = super.getRestTemplate();
		k customRestTemplate = new k(new g() {

			@Override
			public org.c.c.a.e_2 a(URI uri, f method) throws IOException {
				// The callback runs for each request, so changes to the token or version made
				// after the template is built still apply.
				org.c.c.a.e_2 request = getRestTemplate().a().a(uri, method);
				setRetryPolicy(new com.octo.android.robospice.g.b_2() {

					@Override
					public int a() {
						return 0;
					}

					@Override
					public void a(e_2 exception) {
					}

					@Override
					public long b() {
						return 0;
					}
				});
				c_2 headers = request.b();
				// Device language at quality 1, for example "en;q=1".
				headers.a(Locale.getDefault().getLanguage() + ";q=1");
				headers.a(org.c.c.a_2.c);
				headers.a(new j("application", "json"));
				// Added after the fixed headers so that subclasses overriding addHeaders can
				// extend them.
				addHeaders(headers);
				return request;
			}

		});

		List converters = restTemplate.c();

		converters.add(new org.c.c.b.c_2());
		converters.add(new org.c.c.b.i());
		converters.add(new org.c.c.b.b.a_2());

		customRestTemplate.b(restTemplate.c());
		customRestTemplate.a(restTemplate.b());
		customRestTemplate.a(restTemplate.d());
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

	/**
	 * Each header is sent only when its value is set. A tokenVersion of 0 or less is omitted.
	 * Token "abc" is sent as Token token="abc".
	 */
	protected void addHeaders(c_2 headers) {
		if(token != null)
			headers.c("Authorization", "Token token=\"" + token + "\"");
		if(appCode != null)
			headers.c("Melnevex-AppCode", appCode);
		if(tokenVersion > 0)
			headers.c("TokenVersion", "" + tokenVersion);
		if (deviceId != null) {
			headers.c("DeviceId", deviceId);
		}
	}
	
}
