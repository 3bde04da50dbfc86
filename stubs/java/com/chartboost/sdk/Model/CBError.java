/*
 * Stand-in for the Chartboost ads SDK's error type (com.chartboost.sdk.Model, not served by any
 * registry). Plain: the impression errors the stand-in reports.
 */
package com.chartboost.sdk.Model;

public final class CBError {

    private CBError() {
    }

    public enum CBImpressionError {
        SESSION_NOT_STARTED,
        NO_AD_FOUND
    }
}
