package melnevex.lib.tracking;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics facade: the user the session belongs to and named values such as the
 * current screen ("Current_Screen") or the magazine being read ("Read_Magazine"). No analytics
 * service is linked in, so the values are kept here and written to the log.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    private static final Map<String, String> values = new HashMap<String, String>();
    private static String userId;

    public static void init(Context context) {
        Log.i(TAG, "session for " + context.getPackageName());
    }

    public static void setUserId(String id) {
        userId = id;
        Log.i(TAG, "user " + id);
    }

    public static void setUserId(int id) {
        setUserId(String.valueOf(id));
    }

    public static void setValue(String key, String value) {
        values.put(key, value);
        Log.i(TAG, key + " = " + value);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
