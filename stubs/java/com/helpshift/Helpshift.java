/*
 * Stand-in for the Helpshift support SDK 3.x (com.helpshift.Helpshift, not served by any
 * registry). Plain: the called members only. There is no support service here, so install only
 * keeps the settings and the FAQ and conversation screens show nothing.
 */
package com.helpshift;

import android.app.Activity;
import android.app.Application;

public final class Helpshift {

    private static String apiKey;
    private static String domain;
    private static String appId;

    private Helpshift() {
    }

    public static void install(Application application, String key, String domainName, String applicationId) {
        apiKey = key;
        domain = domainName;
        appId = applicationId;
    }

    public static void showFAQs(Activity activity) {
    }

    public static void showConversation(Activity activity) {
    }
}
