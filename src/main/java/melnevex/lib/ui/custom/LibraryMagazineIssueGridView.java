/*
 * Shows a list of MagazineIssueInfo entries as a grid of MagazineIssueItemView cells through an
 * ArrayAdapter whose getView reuses recycled cells. Display settings (cover, badge, progress flag
 * and value, column spacing) are fields shared by every cell and passed to bindIssue on each bind.
 * So setters that call notifyDataSetChanged restyle all visible cells at once. Click and
 * long-click listeners are attached only when a cell is first created, so setListeners has to run
 * before the grid builds its cells.
 */
package melnevex.lib.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.sort.IssueComparator;
import melnevex.lib.ui.bookmark.ViewPairListener;

public class LibraryMagazineIssueGridView extends GridView {

    private final ImageLoader imageLoader;
    private ArrayAdapter<MagazineIssueInfo> adapter;
    private ViewPairListener itemListener;
    private OnLongClickListener longClickListener;
    private boolean showCover = true;
    private boolean showProgress = false;
    private int progressValue = 0;
    private boolean showBadge = false;
    private int columnSpacing = 0;

    public LibraryMagazineIssueGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("LYu.instance", "new LibraryMagazineGrideView");
        imageLoader = ImageLoader.getInstance();

        // Resource id 0 is never inflated, because getView is overridden to build the cells
        // itself.
        adapter = new ArrayAdapter<MagazineIssueInfo>(context, 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = convertView;

                // Listeners are wired only here, for new cells; a recycled cell keeps the
                // listeners it was created with.
                if(view == null) {


                    MagazineIssueItemView item = new MagazineIssueItemView(getContext());

                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(itemListener != null) {
                                // The clicked cell is passed as both the title and the image
                                // argument.
                                itemListener.onPairClicked(v, v);
                            }
                        }
                    });

                    item.setCallback(itemListener);

                    item.setOnLongClickListener(longClickListener);

                    view = item;
                }

                MagazineIssueItemView item = (MagazineIssueItemView) view;
                // Every bind reapplies the shared display fields, which is how the setters below
                // reach cells that already exist.
                item.bindIssue(getItem(position), imageLoader, showCover, showBadge, showProgress, progressValue, columnSpacing);


                return view;
            }
        };

        this.setSelected(false);

        setAdapter(adapter);
    }

    public void setIssues(List<MagazineIssueInfo> issues, boolean showCover, int gap) {
        replaceIssues(issues, showCover);
    }

    /**
     * Clears at once on the calling thread, then adds and notifies on the UI thread. getContext
     * must be an Activity; otherwise the cast fails, the empty catch swallows it and the grid
     * stays empty.
     */
    public void replaceIssues(final List<MagazineIssueInfo> issues, final boolean showCover) {
        try {
            this.showCover = showCover;
            adapter.clear();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.addAll(issues);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e) {

        }
    }

    /**
     * Progress display is switched on for every cell at once, not for a single issue.
     */
    public void setDownloading(boolean showCover, int progress) {
        this.showProgress = true;
        this.showCover = showCover;
        progressValue = progress;
        adapter.notifyDataSetChanged();
    }

    public int getFirstVisibleIndex() {
        return getFirstVisiblePosition();
    }

    public void sortByName() {
        IssueComparator comparator = new IssueComparator();
        comparator.setSortMode(0);
        // ArrayAdapter.sort reorders the adapter's list in place.
        adapter.sort(comparator);
    }

    public void sortByDate() {
        IssueComparator comparator = new IssueComparator();
        comparator.setSortMode(1);
        adapter.sort(comparator);
    }

    public void insertIssue(int index, MagazineIssueInfo issue) {
        // The index must lie between 0 and the current count inclusive, as for List.add.
        adapter.insert(issue, index);
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public void invalidateIssues() {
        adapter.notifyDataSetInvalidated();
    }

    public void removeIssue(MagazineIssueInfo issue) {
        // Removes the first entry equal to issue; nothing changes if there is none.
        adapter.remove(issue);
    }

    public void setListeners(ViewPairListener listener, OnLongClickListener longClickListener) {
        itemListener = listener;
        this.longClickListener = longClickListener;
    }

    public void clearIssues() {
        adapter.clear();
    }

    /**
     * Only stored; the value reaches cells at their next bind.
     */
    public void setColumnSpacing(int spacing) {
        columnSpacing = spacing;
    }

    public void stopDownloading() {
        showProgress = false;
        adapter.notifyDataSetChanged();
    }

    public void setDownloadingProgress(int progress) {
        showProgress = true;
        progressValue = progress;
        adapter.notifyDataSetChanged();
    }
}
