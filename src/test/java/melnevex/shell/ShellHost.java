package melnevex.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import melnevex.lib.FileUtils;
import melnevex.lib.config.AppConfig;
import melnevex.libv3.ui.base.FragmentTabs;

/** What the host has to do for the shell to run here: bind RoboSpice's service, calibrate the screen. */
final class ShellHost {

    private ShellHost() {
    }

    /** Robolectric hands a bound service null unless told which binder to return (BUILD.md "Running"). */
    static void bindSpiceService() {
        Application app = RuntimeEnvironment.getApplication();
        JacksonSpringAndroidSpiceService service = Robolectric.buildService(JacksonSpringAndroidSpiceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, JacksonSpringAndroidSpiceService.class), service.onBind(new Intent()));
        // As on a device, unbinding does not report a disconnect (SpiceManager has dropped its service by then).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** What CheckerScreenActivity leaves behind on a device it has measured. */
    static void calibrated() {
        AppConfig.bookListMode = 480;
        AppConfig.bookListSort = 800;
        AppConfig.zoomLevel = 800;
        AppConfig.fontSizeIndex = 480;
        FileUtils.saveScreenConfig();
    }

    /** A device the app has never measured: no config.txt, nothing in AppConfig. */
    static void uncalibrated() {
        new java.io.File(AppConfig.getStorageRoot(), "config.txt").delete();
        AppConfig.bookListMode = 0;
    }

    static FragmentTabs startMain(Intent intent) {
        FragmentTabs tabs = Robolectric.buildActivity(FragmentTabs.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }
}
