/*
 * Base fragment that owns a CompositeTracker built on the application context and ties its session
 * to onStart and onStop. It keeps its instance when the activity is recreated. The fragment gives
 * the framework a bare FrameLayout as its view. On a configuration change it swaps a new
 * FrameLayout into the same parent and then calls setupContent again.
 */
package melnevex.lib.tracking;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import melnevex.lib.R;
import melnevex.lib.ookbeeme.service.SessionManager;

public abstract class TrackedFragment extends Fragment
{
    private boolean rebuildOnConfigChange = true;
    private FrameLayout container;
    private CompositeTracker tracker;

    protected CompositeTracker getTracker() {
        if (tracker == null) {
            // The application context outlives the activity, which suits a fragment whose instance
            // is retained.
            tracker = new CompositeTracker(getActivity().getApplicationContext());
            tracker.setTrackingIds(getResources().getString( R.string.tracking_analytics_key ),
                    SessionManager.getInstance().getProfileKey());
        }

        return tracker;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the field set in onCreate, which runs before onStart.
        tracker.startSession();
    }

    @Override
    public void onStop() {

        super.onStop();
        // Ends the session after super.onStop, the reverse of the activity's order.
        tracker.endSession();
    }

    public TrackedFragment() {
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to true when there is no saved state or it holds no "retain" key.
        boolean retain = savedInstanceState != null && savedInstanceState.containsKey("retain") ? savedInstanceState
                .getBoolean("retain") : true;
        if (retain) {
            setRetainInstance(true);
        }

        tracker = new CompositeTracker(getActivity().getApplicationContext());
        tracker.setTrackingIds(getResources().getString( R.string.tracking_analytics_key ),
                SessionManager.getInstance().getProfileKey());
    }

    @Override
    public void onPause() {
        tracker.pause();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        tracker.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained fragment can still hold the view from its previous activity, and a view may
        // have only one parent, so it is detached first.
        if (this.container != null) {
            ViewGroup parent = (ViewGroup) this.container.getParent();
            if (parent != null) {
                parent.removeView(this.container);
            }
        }
        this.container = new FrameLayout(getActivity());
        return this.container;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (rebuildOnConfigChange) {
            rebuildContainer();
        }
    }

    private void rebuildContainer() {

        if (container != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            // Nothing to replace while the container is not attached to a parent.
            if (parent == null) {
                return;
            }
            parent.removeView(container);

            // remove current container and replace it with a new one
            container = new FrameLayout(getActivity());
            // addView appends, so the new container goes after the parent's other children.
            parent.addView(container);

            setupContent();
        }
    }

    protected abstract void setupContent();
}
