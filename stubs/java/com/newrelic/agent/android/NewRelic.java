/*
 * Stand-in for the New Relic Android agent (com.newrelic.agent.android, not served by any
 * registry). Plain: the called members only; it records the token and whether it was started and
 * reports nothing.
 */
package com.newrelic.agent.android;

import android.app.Application;

public final class NewRelic {

    private static boolean started;
    private final String applicationToken;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    public void start(Application application) {
        started = applicationToken != null && !applicationToken.isEmpty();
    }

    public static boolean isStarted() {
        return started;
    }
}
