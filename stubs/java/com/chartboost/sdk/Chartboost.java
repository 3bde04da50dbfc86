/*
 * Stand-in for the Chartboost ads SDK (com.chartboost.sdk, not served by any registry). Plain:
 * the called members only. It keeps the delegate and the started state and shows no ads, so a
 * requested interstitial is reported to the delegate as failed to load.
 */
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError;

public final class Chartboost {

    private static ChartboostDelegate delegate;
    private static boolean started;

    private Chartboost() {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        started = true;
    }

    public static void setDelegate(ChartboostDelegate newDelegate) {
        delegate = newDelegate;
    }

    /** No ad network here: the delegate (when set) hears that nothing could be loaded. */
    public static void showInterstitial(String location) {
        if (delegate != null) {
            delegate.didFailToLoadInterstitial(location, started
                    ? CBError.CBImpressionError.NO_AD_FOUND : CBError.CBImpressionError.SESSION_NOT_STARTED);
        }
    }

    /** True when an ad on screen consumed the back press; none is ever shown here. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
