package melnevex.server;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.SpiceRequest;

import org.json.JSONObject;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.config.AppConfig;
import melnevex.lib.download.AppSession;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.NonceResponse;
import melnevex.lib.ookbeeme.service.account.SessionResponse;
import melnevex.lib.ookbeeme.service.account.UserRequestFactory;

/**
 * What the tests need to reach the stand-in server (stubs/server) the way the app does: RoboSpice's bound service,
 * the account calls of the session classes, and the server's test hooks on server-control.example.
 */
public final class ServerCalls {

    private ServerCalls() {
    }

    /**
     * The app's spice service, its HTTP done as on a device: a JVM's HttpURLConnection throws instead of returning a
     * 401 to a POST (HttpRetryException), where the device's returns the reply; Apache HttpClient returns it as the
     * device does, so the app sees the server's status and error body.
     */
    public static class DeviceSpiceService extends JacksonSpringAndroidSpiceService {
        @Override
        public RestTemplate createRestTemplate() {
            RestTemplate template = super.createRestTemplate();
            template.setRequestFactory(new HttpComponentsClientHttpRequestFactory());
            return template;
        }
    }

    /**
     * The app's session singletons (as at the app's start) and RoboSpice's service; Robolectric hands a bound service
     * null unless told which binder to return (BUILD.md "Running").
     */
    public static ApiSpiceService startSpice() {
        if (AppSession.getInstance() == null) {
            AppSession.init();
        }
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, DeviceSpiceService.class);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        DeviceSpiceService service = Robolectric.buildService(DeviceSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ApiSpiceService spice = new ApiSpiceService(DeviceSpiceService.class);
        spice.start(app);
        return spice;
    }

    /** Runs a request through the spice service; the result, or the ServiceError the app's listener gets. */
    static <T> Object run(ApiSpiceService spice, SpiceRequest<T> request) throws Exception {
        final List<Object> results = new ArrayList<Object>();
        spice.execute(request, new RequestListener<T>() {
            @Override
            public void onSuccess(T value) {
                results.add(value == null ? "null" : value);
            }

            @Override
            public void onError(ServiceError error) {
                results.add(error);
            }
        });
        awaitTrue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.get(0);
    }

    @SuppressWarnings("unchecked")
    public static <T> T ok(ApiSpiceService spice, SpiceRequest<T> request) throws Exception {
        Object result = run(spice, request);
        if (result instanceof ServiceError) {
            throw new AssertionError("server said " + ((ServiceError) result).getCode() + ": " + ((ServiceError) result).getMessage());
        }
        return (T) result;
    }

    static int errorCode(ApiSpiceService spice, SpiceRequest<?> request) throws Exception {
        Object result = run(spice, request);
        if (!(result instanceof ServiceError)) {
            throw new AssertionError("expected an error, got " + result);
        }
        return ((ServiceError) result).getCode();
    }

    /** Lets background threads run and their results reach the main looper, for up to 10 s. */
    public static void awaitTrue(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    public static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    static UserRequestFactory accounts() {
        return SessionManager.getInstance().getService().getDataService();
    }

    /** Register as the register dialog does: a nonce, then the register call. */
    public static void register(ApiSpiceService spice, String email, String password) throws Exception {
        String nonce = ok(spice, accounts().getNonceRequest()).getData().getNonce();
        ok(spice, accounts().register(email, password, "Test", "Reader", nonce, AppConfig.appFolderName,
                AppConfig.defaultLanguage, null));
    }

    /** Sign in as the login dialog does: a nonce, then the login call with the nonce's password hash. */
    public static SpiceRequest<SessionResponse> login(ApiSpiceService spice, String email, String password, String device) throws Exception {
        NonceResponse nonce = ok(spice, accounts().getNonceRequest());
        return accounts().login(email, password, device, nonce.getData().getNonce(), "android",
                AppConfig.appFolderName, AppConfig.appFolderName);
    }

    public static AccessToken signUpAndIn(ApiSpiceService spice, String email) throws Exception {
        register(spice, email, "secret-1");
        return ok(spice, login(spice, email, "secret-1", AppConfig.defaultLanguage)).getData();
    }

    /** A test hook of the stand-in server (server-control.example), e.g. grant, expire, pay. */
    public static JSONObject control(String call, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://server-control.example/" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        return new JSONObject(new String(read(c.getInputStream()), "UTF-8"));
    }

    public static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
