/*
 * Ties a CompositeTracker to the activity lifecycle. The tracker is started in onStart, ended in
 * onStop, and paused and resumed in onPause and onResume. onResume also activates Facebook app
 * events using the app id from resources. Subclasses supply setupContent, which is run again on
 * each configuration change while reloadOnConfigChange is true.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.AppEventsLogger;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.tracking.CompositeTracker;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Configured with the tracker key resource and the current session's profile key; each time it
     * is assigned, it is built the same way.
     */
    private CompositeTracker loadingHelper;
    private boolean reloadOnConfigChange = true;

    /**
     * Creates the tracker on first use, so a caller never gets null, even before onCreate has
     * assigned one.
     */
    public CompositeTracker getLoadingHelper() {
        if (loadingHelper == null) {
            loadingHelper = new CompositeTracker(this);
            loadingHelper.setTrackingIds(getResources().getString(R.string.tracker_key),
                    SessionManager.getInstance().getProfileKey());
        }

        return loadingHelper;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getLoadingHelper().startSession();
    }

    @Override
    protected void onStop() {
        // The session is ended before super.onStop, the mirror of onStart, where it starts only
        // after super.onStart.
        getLoadingHelper().endSession();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isTablet(this)) {
        }

        // Replaces any tracker that getLoadingHelper created lazily before this point with a fresh
        // one.
        loadingHelper = new CompositeTracker(this);
        loadingHelper.setTrackingIds(getResources().getString(R.string.tracker_key),
                SessionManager.getInstance().getProfileKey());

    }

    protected abstract void setupContent();

    @Override
    protected void onPause() {
        getLoadingHelper().pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
        getLoadingHelper().resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The flag is private and starts true, so each configuration change rebuilds the content
        // through setupContent.
        if (reloadOnConfigChange) {
            onComplete();
        }
    }

    private void onComplete() {
        setupContent();
    }

    /**
     * Reads a boolean resource, so the answer follows the resource qualifiers chosen for the
     * device.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getBoolean(R.bool.is_tablet));
    }
}
