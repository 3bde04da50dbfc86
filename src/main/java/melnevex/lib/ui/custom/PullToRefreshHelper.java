/*
 * Wraps a SwipeRefreshLayout so that pull gestures call a RefreshListener, letting only one
 * refresh run through the listener at a time. A refresh ends either when the caller calls
 * onRefreshFinished or after a 20-second timeout. The constructor calls setupRefresh, which sets
 * the spinner colours, the refresh handler and a one-shot layout listener that shortens the pull
 * distance. isRefreshing blocks repeated listener calls, and refreshGeneration ties each timeout
 * to the refresh that started it.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import java.lang.reflect.Field;

public class PullToRefreshHelper {
  private SwipeRefreshLayout refreshLayout;
  private RefreshListener listener;
  private Context context;
  private boolean isRefreshing;
  /**
   * Counts refresh starts so that a timeout can tell whether a newer refresh has begun since it
   * was scheduled.
   */
  private int refreshGeneration;

  public PullToRefreshHelper(Context context, SwipeRefreshLayout refreshLayout, RefreshListener listener) {
    this.context = context;
    this.refreshLayout = refreshLayout;
    this.listener = listener;
    setupRefresh();
  }

  private void setupRefresh() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      refreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
          android.R.color.holo_orange_light, android.R.color.holo_red_light);
    } else {
      refreshLayout.setColorScheme(android.R.color.background_dark, android.R.color.darker_gray, android.R.color.background_dark,
          android.R.color.darker_gray);
    }

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        if (listener != null) {
          // A pull while a refresh is running returns here, before the toast and before a new
          // timeout. With a null listener this guard is skipped, so every pull toasts and
          // schedules a timeout.
          if (isRefreshing) {
            return;
          }

          listener.onRefresh();
          isRefreshing = true;
        }

        Toast.makeText(context, "Updating...", Toast.LENGTH_SHORT).show();

        Log.d("obrefresh", "do refresh");
        // For example, pull A takes generation 1 and finishes, then pull B takes 2. When A's timer
        // fires, 1 no longer equals 2, so it leaves B's spinner alone.
        final int generation = ++refreshGeneration;
        // Stop the spinner if the refresh has not finished after 20 seconds
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {

            // The timeout also does nothing if the spinner was already stopped.
            if (generation == refreshGeneration && refreshLayout.isRefreshing()) {
              refreshLayout.setRefreshing(false);
              isRefreshing = false;

              if (context == null) Log.d("obrefresh", "getActivity() == null");
            }
          }
        }, 20000);
      }
    });

    refreshLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The trigger distance is the smaller of 60% of the parent height and 250dp. For example,
        // an 800px parent at density 2 gives min(480, 500) = 480px.
        Float distance =
            Math.min(((View) refreshLayout.getParent()).getHeight() * .6f, 250 * metrics.density);

        // Shorten the pull distance needed to trigger a refresh
        try {
          // Sets a private field by reflection. If the field is missing, the exception is only
          // printed and the default distance stays.
          Field mDistanceToTriggerSync =
              SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
          mDistanceToTriggerSync.setAccessible(true);

          mDistanceToTriggerSync.setFloat(refreshLayout, distance);
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The listener removes itself after the first layout, so the distance is computed once
        // from the first measured parent height.
        ViewTreeObserver observer = refreshLayout.getViewTreeObserver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          observer.removeOnGlobalLayoutListener(this);
        } else {
          observer.removeGlobalOnLayoutListener(this);
        }

      }
    });
  }

  /**
   * Acts only while the spinner is showing, so a call after the timeout fired neither resets state
   * nor shows the success toast.
   */
  public void onRefreshFinished(boolean showSuccess) {
    if (refreshLayout != null) {
      if (refreshLayout.isRefreshing()) {
        refreshLayout.setRefreshing(false);
        isRefreshing = false;

        if (showSuccess) Toast.makeText(context, "Refresh Success.", Toast.LENGTH_SHORT).show();
      }
    }

  }
}
