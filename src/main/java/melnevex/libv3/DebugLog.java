package melnevex.libv3;

import android.util.Log;

/**
 * DebugLog class contains common code for writing log messages.
 *
 */
public class DebugLog {

    /**
     * Writes at debug level under the given tag.
     */
    public static void logDebug(final String tag, final String message) {
        Log.d(tag, message);
    }
}
