/*
 * Shows shop widgets in a Gallery that appears endless and steps forward by itself every five
 * seconds. The adapter reports the widget list repeated loopMultiplier times and maps each
 * position back with a modulo, so setWidgets only swaps the list and recenters on the first fill.
 * A Handler reposts autoScrollRunnable between attach and detach, and a touch sets userTouched so
 * the next tick skips its step. Clicks go to the ShopActions set through setListener.
 */
package melnevex.libv3.ui.feature;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.feature.featured.WidgetImageView;

public class WidgetGallery extends LinearLayout {
    private ShopActions listener;

    private LinearLayout container;
    private Gallery gallery;

    /**
     * Number of times the list is repeated; 4 widgets give an adapter count of 4000.
     */
    private int loopMultiplier = 1000;
    private List<WidgetInfo> widgets = new ArrayList<>();
    private ArrayAdapter<WidgetInfo> adapter;
    /**
     * Each tick skips after a touch, wraps from the last repeated position back to 0, or moves one
     * item right as a key press would; it then clears the flag and reposts itself 5000 ms later.
     */
    private Runnable autoScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (!userTouched) {
                if (gallery.getSelectedItemPosition() == gallery.getCount() - 1) {
                    gallery.setSelection(0);
                }
                else {
                    gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
                }
            }
            userTouched = false;
            handler.postDelayed(autoScrollRunnable, 5000);
        }
    };

    private Handler handler;
    private boolean userTouched;


    public WidgetGallery(Context context) {
        super(context);

        View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_widget_gallery, this, true);

        handler = new Handler();

        container = (LinearLayout) v.findViewById(R.id.layout_container);
        gallery = (Gallery) v.findViewById(R.id.gallery_widget);

        adapter = new ArrayAdapter<WidgetInfo>(context, 0) {

            @Override
            public WidgetInfo getItem(int i) {
                return getWidget(i);
            }

            @Override
            public View getView(final int i, View convertView, ViewGroup viewGroup) {
                WidgetImageView widgetImageView;
                if (convertView == null) {
                    widgetImageView = new WidgetImageView(getContext());
                }
                else {
                    widgetImageView = (WidgetImageView) convertView;
                }

                widgetImageView.showImage(getWidget(i));

                return widgetImageView;
            }

            // The widgets are repeated so the gallery appears to loop
            @Override
            public int getCount() {
                return widgets.size() * loopMultiplier;
            }

            // Maps a repeated position to a real widget: with 4 widgets, position 2001 gives 2001
            // % 4, widget 1. getCount is 0 while the list is empty, so no position is valid then.
            public WidgetInfo getWidget(int position) {
                return widgets.get(position % widgets.size());

            }
        };
        gallery.setAdapter(adapter);
        // Starts in the middle so the user can scroll both ways. The first non-empty setWidgets
        // selects the middle of the repeated widgets, so with 4 widgets that is position 2000,
        // widget 0. Later calls keep the current position.
        gallery.setSelection(loopMultiplier / 2);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // adapter.getItem applies the same modulo, so the click reports the real widget,
                // not the repeated copy.
                listener.openWidget(adapter.getItem(position), "");
            }
        });
        gallery.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (view.getId() == R.id.gallery_widget) {
                    userTouched = true;
                }
                return false;
            }
        });
    }

    public void setListener(ShopActions listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        // Marks the view as touched so the run posted now only reschedules, and the first real
        // step comes five seconds later.
        userTouched = true;
        handler.post(autoScrollRunnable);

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        handler.removeCallbacks(autoScrollRunnable);
    }

    public void setWidgets(List<WidgetInfo> widgets) {
        // Checked before the swap, so only filling an empty list recenters and refreshes keep the
        // user's place; the list is held as passed, not copied.
        boolean firstFill = this.widgets.isEmpty();
        this.widgets = widgets;
        adapter.notifyDataSetChanged();
        if (firstFill) gallery.setSelection(widgets.size() * (loopMultiplier / 2));
    }
}
