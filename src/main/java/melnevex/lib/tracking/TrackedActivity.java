/*
 * Base activity that owns a CompositeTracker and drives its session from the activity lifecycle.
 * The session starts in onStart and ends in onStop, and pause and resume are forwarded. Subclasses
 * build their UI in setupContent, which runs again on each configuration change the activity
 * handles itself.
 */
package melnevex.lib.tracking;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.AppEventsLogger;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.SessionManager;

public abstract class TrackedActivity extends FragmentActivity {

    private boolean rebuildOnConfigChange = true;
    private CompositeTracker tracker;

    public CompositeTracker getTracker() {

        // Lazy creation covers callers that ask for the tracker before onCreate has run.
        if (tracker == null) {
            tracker = new CompositeTracker(this);
            tracker.setTrackingIds(getResources().getString( R.string.tracking_analytics_key ), SessionManager
                    .getInstance().getProfileKey());
        }

        return tracker;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getTracker().startSession();
    }

    @Override
    protected void onStop() {
        // Uses the field directly and relies on onCreate having set it.
        tracker.endSession();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isLargeScreen(this))
        {

        }
        // Replaces any tracker that getTracker created lazily.
        tracker = new CompositeTracker(this);
        tracker.setTrackingIds(getResources().getString( R.string.tracking_analytics_key ), SessionManager
                .getInstance().getProfileKey());
    }

    @Override
    protected void onPause() {
        tracker.pause();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports app activation to Facebook app events on every resume.
        AppEventsLogger.activateApp(this, getResources().getString(R.string.fb_app_id));
        tracker.resume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for changes the activity declares it handles; for other changes
        // the activity is recreated.
        if (rebuildOnConfigChange) {
            rebuildContent();
        }
    }

    private void rebuildContent() {
        setupContent();
    }

    private boolean isLargeScreen(Context context) {
        return context.getResources().getBoolean(R.bool.is_large_screen);
    }

    protected abstract void setupContent();
}
