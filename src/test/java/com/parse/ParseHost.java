package com.parse;

/**
 * What a new process gives Parse on a device: no SDK set up yet. Parse.destroy() does this too,
 * but first shuts down the offline command queue, whose connectivity watcher Robolectric never
 * starts (it throws); the queue is dropped instead.
 */
public final class ParseHost {

    private ParseHost() {
    }

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
