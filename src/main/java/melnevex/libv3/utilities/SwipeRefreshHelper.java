/*
 * Sets up a SwipeRefreshLayout so that a pull calls the supplied CompleteCallback once per refresh
 * and shows a toast. The owner calls finishRefresh when its data is ready; otherwise a timer
 * posted on each pull stops the indicator. isRefreshing is shared by the listener, the timer and
 * finishRefresh, and it blocks repeated callbacks until one of the latter two clears it.
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import melnevex.libv3.callback.CompleteCallback;

public class SwipeRefreshHelper {
    private Context context;
    private SwipeRefreshLayout swipeLayout;
    private boolean isRefreshing;
    private CompleteCallback refreshListener;

    public SwipeRefreshHelper(Context context, SwipeRefreshLayout swipeLayout, CompleteCallback refreshListener) {
        this.context = context;
        this.swipeLayout = swipeLayout;
        this.refreshListener = refreshListener;

        setupSwipeRefresh();
    }

    private void setupSwipeRefresh() {

        // The holo color resources exist from API level 14; older versions get dark and gray
        // colors instead.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        } else {
            swipeLayout.setColorSchemeResources(android.R.color.background_dark, android.R.color.darker_gray, android.R.color.background_dark, android.R.color.darker_gray);
        }

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (refreshListener != null) {
                    // With a null listener there is no guard, so every pull still shows the toast
                    // and posts another timer.
                    if (isRefreshing) return;
                    refreshListener.onComplete();
                    isRefreshing = true;
                }
                Toast.makeText(context, "Updating...", Toast.LENGTH_SHORT).show();

                // Stop the refresh indicator after 20 seconds if it is still running
                Handler handler = new Handler();
                // new Handler() binds to the looper of the thread running onRefresh, so run()
                // executes on that same thread.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // If finishRefresh has already stopped the layout, the timer does nothing.
                        if (swipeLayout.isRefreshing()) {
                            swipeLayout.setRefreshing(false);
                            isRefreshing = false;
                            if (context == null) return;
                        }
                    }
                }, 20000);
            }
        });
    }

    public void finishRefresh(boolean showNotification) {
        if (null == swipeLayout) return;
        // Acts only while the layout still shows refreshing, so a call after the timeout has
        // cleared it shows no toast.
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
            isRefreshing = false;
            if (showNotification)
                Toast.makeText(context, "Refresh Success.", Toast.LENGTH_SHORT).show();
        }
    }
}
