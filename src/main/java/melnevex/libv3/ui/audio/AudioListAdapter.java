/*
 * Adapter that renders a list of AudioItem models as AudioDownloadView rows. setItems replaces the
 * items as a whole and invalidates the data set. getView reuses recycled rows, starts a row's
 * polling when its item is updating, binds the model, and shows or hides the badge and count icons
 * from two adapter-wide flags. Cover images are loaded by the shared ImageLoader with the
 * application's display options.
 */
package melnevex.libv3.ui.audio;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ui.custom.AudioDownloadView;

public class AudioListAdapter extends ArrayAdapter {
    private List<AudioItem> items = new ArrayList();
    private ImageLoader imageLoader;

    private int selectedIndex = -1;
    private boolean[] selectionFlags;
    private boolean badgeVisible = false;
    private boolean countVisible = false;
    private int itemType;
    private Context context;
    private ArrayList<ProgressBar> progressBars = new ArrayList();
    private float progressValue = 0.0F;
    private Handler handler;

    /**
     * type is passed to ArrayAdapter as its resource argument and is also given to each new
     * AudioDownloadView.
     */
    public AudioListAdapter(Context context, int type) {
        super(context, type);
        this.handler = new Handler();
        this.context = context;
        this.itemType = type;
        this.imageLoader = ImageLoader.getInstance();
        this.selectionFlags = new boolean[0];
    }

    /**
     * Overridden so callers get the AudioItem from this adapter's own list rather than from
     * ArrayAdapter's internal list.
     */
    @Override
    public Object getItem(int position) {
        return this.getItemAt(position);
    }

    /**
     * The list is stored as given, not copied, so later changes to it are read on the next redraw.
     */
    public void setItems(List<AudioItem> items) {
        this.items = items;
        this.notifyDataSetInvalidated();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup root) {
        View view = convertView;
        if (convertView == null) {
            view = new AudioDownloadView(this.getContext(), this.itemType);
        }

        AudioDownloadView row = (AudioDownloadView) view;
        AudioItem item = this.getItemAt(index);
        // Polling starts only if the row is not already polling, so a recycled row that is still
        // polling is not started twice.
        if (item.isUpdating() && !row.isPolling()) {
            row.startPolling();
        }

        row.loadModel(item);

        DisplayImageOptions options = MainApplication.getDisplayOptions();

        View badge = (ImageView) view.findViewById(R.id.badge_icon);
        if (this.badgeVisible) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        badge = (ImageView) view.findViewById(R.id.count_icon);
        if (this.countVisible) {
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }

        // A recycled row may still be loading or showing the previous item's cover. Its pending
        // load is cancelled and its bitmap cleared before the new URL is requested.
        badge = (ImageView) view.findViewById(R.id.cover_image);
        this.imageLoader.cancelDisplayTask((ImageView) badge);
        ((ImageView) badge).setImageBitmap(null);
        this.imageLoader.displayImage(item.getImageUrl(), (ImageView) badge, options);
        return row;
    }

    @Override
    public int getCount() {
        return this.items.size() - 0;
    }

    public AudioItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * The badge and count flags take effect only when getView next runs; nothing here asks the
     * list to redraw.
     */
    public void showBadge() {
        this.badgeVisible = true;
    }

    public void hideBadge() {
        this.badgeVisible = false;
    }

    public void setCountVisible(boolean visible) {
        this.countVisible = visible;
    }
}
