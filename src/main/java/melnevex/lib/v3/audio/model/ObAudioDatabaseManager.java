/*
 * Lazily creates one manager for the process, holding the ObAudioDatabaseHelper for the file
 * DATABASE_NAME. Synchronized getInstance keeps concurrent first calls from making two.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

/**
 * Holds the one ObAudioDatabaseHelper of the audio database (bookmarks, last-seen positions, user
 * audiobooks and their chapters).
 */
public class ObAudioDatabaseManager {

    public static final String DATABASE_NAME = "obaudio.db";

    private static ObAudioDatabaseManager instance;

    private ObAudioDatabaseHelper helper;

    private ObAudioDatabaseManager(Context context) {
        // The application context keeps the helper from holding on to the context passed in.
        this.helper = new ObAudioDatabaseHelper(context.getApplicationContext(), DATABASE_NAME);
    }

    /**
     * The context is used only on the first call; later calls ignore it.
     */
    public static synchronized ObAudioDatabaseManager getInstance(Context context) {
        if (instance == null) {
            instance = new ObAudioDatabaseManager(context);
        }
        return instance;
    }

    public ObAudioDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Replaces the helper for every later getHelper caller.
     */
    public void setHelper(ObAudioDatabaseHelper helper) {
        this.helper = helper;
    }
}
