package melnevex.lib.v3.util;

import android.content.Context;
import android.os.Build;

import melnevex.lib.ookbeeme.service.SessionManager;

/**
 * Facts about the device the app runs on.
 */
public class DeviceUtils {

    /** Sent to the account API as the device name, e.g. "Google Pixel 7". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isNetworkAvailable(Context context) {
        return melnevex.lib.config.AppConfig.isNetworkAvailable(context, false);
    }

    /** The user path of the signed-in account ("me/<name>"), or the guest folder. */
    public static String getMePath() {
        return SessionManager.getInstance().getUserKey();
    }
}
