package melnevex.lib.tracking;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Event sessions of EventTracker: a session is opened with the tracking key, events are logged
 * into it, and it is closed again. No event service is linked in, so events go to the log.
 */
public class EventAgent {

    private static final String TAG = "EventAgent";

    private static String userId;
    private static String sessionKey;

    public static void setUserId(String id) {
        userId = id;
    }

    public static void onStartSession(Context context, String key) {
        sessionKey = key;
        Log.i(TAG, "start " + key + " user " + userId);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end " + sessionKey);
        sessionKey = null;
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
