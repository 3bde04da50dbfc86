/*
 * Keeps one process-wide Context and resolves Resources and strings from a caller's Context,
 * falling back to that stored one.
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.content.res.Resources;

import melnevex.lib.v3.util.LibraryManager;

public class AppContextHolder {

    public static Context appContext;

    /**
     * The first non-null context is kept. A later call, or a call with null, replaces the stored
     * value with LibraryManager.appContext when that is non-null, and otherwise leaves it. With A
     * stored and a call passing B, the result is LibraryManager.appContext if set, else still A.
     */
    public static void setAppContext(Context context) {
        if (appContext == null && context != null) {
            appContext = context;
        } else if (LibraryManager.appContext != null) {
            appContext = LibraryManager.appContext;
        }
    }

    public static Resources getResourcesFor(Context context) {
        if (context != null)
            return context.getResources();
        else if (appContext != null)
            return appContext.getResources();
        else
            return null;
    }

    public static String getStringRes(Context context, int stringId) {
        Resources res = getResourcesFor(context);
        if (res != null) {
            return res.getString(stringId);
        } else {
            return "Error getting resources.";
        }
    }
}
