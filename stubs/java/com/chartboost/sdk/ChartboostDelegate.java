/*
 * Stand-in for the Chartboost ads SDK's delegate (com.chartboost.sdk, not served by any registry).
 * Plain: the called callbacks only, empty by default like the SDK's.
 */
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {

    public void didDisplayInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }
}
