package melnevex.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.octo.android.robospice.request.SpiceRequest;

import melnevex.lib.FileUtils;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.RequestListener;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.UserAccount;
import melnevex.lib.ookbeeme.service.account.AccessToken;
import melnevex.lib.ookbeeme.service.account.UserInfo;
import melnevex.lib.ookbeeme.service.account.UserRequestFactory;
import melnevex.lib.config.AppConfig;
import melnevex.lib.ui.CheckerScreenActivity;
import melnevex.libv3.R;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.MenuItem2;
import melnevex.server.ServerCalls;

/** What the host has to do for the shell to run here: bind RoboSpice's service, calibrate the screen. */
public final class ShellHost {

    private ShellHost() {
    }

    /** Robolectric hands a bound service null unless told which binder to return (BUILD.md "Running"). */
    public static void bindSpiceService() {
        Application app = RuntimeEnvironment.getApplication();
        JacksonSpringAndroidSpiceService service = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonSpringAndroidSpiceService.class), service.onBind(new Intent()));
        // As on a device, unbinding does not report a disconnect (SpiceManager has dropped its service by then).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Runs the main looper's due messages, at most 400: the audio carousels' Gallery, once it has its books, re-posts its
     * auto-scroll at the same instant, so idling the looper would not return.
     */
    public static void runDueTasks() {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        for (int i = 0; i < 400 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    public static void calibrated() {
        AppConfig.bookListMode = 480;
        AppConfig.bookListSort = 800;
        AppConfig.zoomLevel = 800;
        AppConfig.fontSizeIndex = 480;
        FileUtils.saveScreenConfig();
    }

    /** The drawer's header row (position 0): tapping its profile area (a guest gets the login dialog). */
    public static void tapProfileHeader(FragmentTabs tabs) {
        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.layout_profile).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Logs in with the login dialog's e-mail form, and waits for the dialog to close. */
    public static void logIn(android.app.Dialog login, String email, String password) throws Exception {
        login.findViewById(R.id.text_show_login).performClick();
        ((android.widget.EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((android.widget.EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.button_ok).performClick();
        for (int i = 0; i < 2000 && login.isShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A new account, registered as the register dialog does and signed in as the login dialog does; returns its e-mail. */
    public static String signUpAndIn() throws Exception {
        String email = ServerCalls.newEmail();
        ApiSpiceService spice = ServerCalls.startSpice();
        ServerCalls.register(spice, email, "secret-1");
        spice.shouldStop();
        signIn(email, "secret-1");
        return email;
    }

    /** The position of the drawer's row with that id. */
    public static int drawerPosition(FragmentTabs tabs, int id) {
        ListView drawer = (ListView) tabs.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof MenuItem2 && ((MenuItem2) item).getId() == id) {
                return i;
            }
        }
        throw new AssertionError("no drawer row " + id);
    }

    /** Taps the drawer's row with that id, leaving the main looper to the caller (some pages animate for ever). */
    public static void clickDrawerRow(FragmentTabs tabs, int id) {
        int position = drawerPosition(tabs, id);
        ((ListView) tabs.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
    }

    /** Taps the drawer's row with that id and lets the main looper run what the tap posted. */
    public static void tapDrawerRow(FragmentTabs tabs, int id) {
        clickDrawerRow(tabs, id);
        ShadowLooper.idleMainLooper();
    }

    /** A device the app has never measured: no config.txt, nothing in AppConfig, the calibration's passes not run. */
    static void uncalibrated() throws Exception {
        new java.io.File(AppConfig.getStorageRoot(), "config.txt").delete();
        AppConfig.bookListMode = 0;
        for (String pass : new String[] {"firstPassDone", "secondPassDone"}) {
            java.lang.reflect.Field done = CheckerScreenActivity.class.getDeclaredField(pass);
            done.setAccessible(true);
            done.setBoolean(null, false);
        }
    }

    /** Signs in as the login dialog does (nonce, login, user info) and keeps the account as the session's. */
    public static AccessToken signIn(String email, String password) throws Exception {
        ApiSpiceService spice = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
        spice.start(RuntimeEnvironment.getApplication());
        UserRequestFactory accounts = SessionManager.getInstance().getService().getDataService();
        String nonce = await(spice, accounts.getNonceRequest()).getData().getNonce();
        AccessToken token = await(spice, accounts.login(email, password, AppConfig.defaultLanguage, nonce, "android",
                AppConfig.appFolderName, AppConfig.appFolderName)).getData();
        UserInfo profile = await(spice, accounts.getUserInfo(token)).getData();
        spice.shouldStop();
        SessionManager.getInstance().setAccount(new UserAccount(email), token, true);
        SessionManager.getInstance().getSession().getAccount().setProfile(profile);
        return token;
    }

    private static <T> T await(ApiSpiceService spice, SpiceRequest<T> request) throws Exception {
        final List<Object> results = new ArrayList<Object>();
        spice.execute(request, new RequestListener<T>() {
            @Override
            public void onSuccess(T value) {
                results.add(value);
            }

            @Override
            public void onError(ServiceError error) {
                results.add(error);
            }
        });
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        if (results.isEmpty() || results.get(0) instanceof ServiceError) throw new AssertionError("sign-in failed: " + results);
        @SuppressWarnings("unchecked") T value = (T) results.get(0);
        return value;
    }

    public static FragmentTabs startMain(Intent intent) {
        FragmentTabs tabs = Robolectric.buildActivity(FragmentTabs.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }
}
