/*
 * Abstract list screen that shows items in a RecyclerView and lets the user re-sort them, switch
 * between grid and list layouts, drill into sub-items, and pick items singly or several at once.
 * Data comes in through setItems4, which wraps, sorts and stores the items as the root level of
 * pageStack. Clicking an item with sub-items at the root pushes a second level, and the back
 * button pops it. visibleItems is always rebuilt from the top of pageStack through
 * getFilteredItems, and ItemAdapter reads visibleItems and selectedItems to draw each row.
 * Subclasses provide the data hooks (createSortOptions, loadData, onRefresh and the
 * SelectableListCallback methods); onCreateView must run before anything that touches the views.
 */
package melnevex.libv3.ui.base.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.v3.app.AppConfig;
import melnevex.libv3.R;

public abstract class SortableListFragment<T> extends Fragment implements SelectableListCallback<T> {
    private View rootView;
    private ObservableRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private TextView layoutToggleButton;
    private View multiModeButton;
    private View singleModeButton;
    private View backButton;
    private TextView sortLabel;
    private ImageView selectAllButton;
    private ViewGroup filterContainer;
    private ViewGroup sortContainer;
    private ViewGroup singleSelectBar;
    private ViewGroup multiSelectBar;
    private Toolbar toolbar;
    private ProgressBar progressBar;

    private SelectableListCallback<T> listener = this;
    private boolean clickEnabled = true;

    /**
     * Layout Manager
     */
    private List<RecyclerView.LayoutManager> layoutManagers = new ArrayList<>();
    /**
     * Parallel to layoutManagers: entry i is the row layout inflated while layoutManagers entry i
     * is active.
     */
    private List<Integer> layoutResIds = new ArrayList<>();
    private RecyclerView.LayoutManager linearLayoutManager;
    private RecyclerView.LayoutManager gridLayoutManager3;
    private RecyclerView.LayoutManager gridLayoutManager2;
    /**
     * Index into both layoutManagers and layoutResIds; 0 starts on the three-column grid.
     */
    private int layoutIndex = 0;


    /**
     * Filtered copy of the top pageStack level, and the list the adapter actually shows; it must
     * be replaced (not mutated) whenever the top level changes.
     */
    private List<ListItem<T>> visibleItems = new ArrayList<>();
    /**
     * Root level at index 0, a pushed sub-item level at index 1; click handling only pushes from
     * the root, so it holds at most two levels.
     */
    private List<List<ListItem<T>>> pageStack = new ArrayList<>();
    private RecyclerView.Adapter currentAdapter;
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private ListSorter<T> sorter = new ListSorter<>();
    private List<ItemComparator<T>> sortOptions = new ArrayList<>();
    private int sortIndex = 0;
    private int toolbarHeight;
    /**
     * Items ticked in multiple mode; cleared on every mode change and handed live to onAction.
     */
    private List<ListItem<T>> selectedItems = new ArrayList<>();

    public SortableListFragment() {
        // Runs during construction, so subclass field initializers have not run yet when
        // createSortOptions is called; the result must hold at least one option because sortIndex
        // 0 is read unconditionally.
        sortOptions = createSortOptions();
    }

    /**
     * Keeps only the items on the top level that pass isSelectable, in stored order; throws if
     * pageStack is empty, so at least one level must exist before this is called.
     */
    public List<ListItem<T>> getFilteredItems() {
        List<ListItem<T>> filtered = new ArrayList<>();
        for (ListItem<T> it : pageStack.get(pageStack.size() - 1)) {
            if (isSelectable(it.getItem())) {
                filtered.add(it);
            }
        }
        return filtered;
    }

    /**
     * Replaces the whole stack with one sorted root level, discarding any pushed sub-level.
     */
    public void setItems4(List<T> items) {
        final List<ListItem<T>> list = new ArrayList<>();
        for (T item : items) {
            list.add(new ListItem<>(item));
        }
        // Sorting happens on the caller's thread, before anything shared is touched, because the
        // list is still local here.
        sorter.sortInPlace(list, sortOptions.get(sortIndex));
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                pageStack.clear();
                pageStack.add(list);
                visibleItems = getFilteredItems();
                refresh();
            }
        };
        // State and views are changed only on the main thread: a call from a background thread
        // posts the update instead of running it inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            new Handler(Looper.getMainLooper()).post(apply);
        }
    }

    /**
     * Pushed levels are not sorted and are shown in the caller's order; updateViews(true) runs the
     * swap animation and reveals the back button.
     */
    private void pushItems(List<T> items) {
        List<ListItem<T>> list = new ArrayList<>();
        for (T item : items) {
            list.add(new ListItem<>(item));
        }
        pageStack.add(list);
        visibleItems = getFilteredItems();
        updateViews(true);
    }

    /**
     * Precondition: more than one level, which the back button's visibility enforces; popping the
     * root would leave the stack empty and make getFilteredItems throw.
     */
    private void popLevel() {
        pageStack.remove(pageStack.size() - 1);
        visibleItems = getFilteredItems();
        updateViews(true);
    }

    public void refresh() {
        updateViews(false);
    }

    /**
     * Re-wires every toolbar listener, rebuilds the chips and redraws the list; it returns
     * silently when the fragment has no activity, so calls made before attach or after detach are
     * dropped.
     */
    public void updateViews(final boolean animate) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is only ever hidden here, so it stays up until some level yields at
                // least one visible item.
                if (visibleItems.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                }
                selectAllButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares counts only: if any visible item is unticked it selects all,
                        // otherwise it clears the selection.
                        if (selectedItems.size() != visibleItems.size()) {
                            selectAll();
                        } else {
                            deselectAll();
                        }
                    }
                });
                buildFilterChips();
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        Toast.makeText(getActivity(), "Refresh", Toast.LENGTH_SHORT).show();
                        SortableListFragment.this.onRefresh();
                        swipeRefresh.setRefreshing(false);
                    }
                });
                layoutToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cycles through the three layouts: from index 2 it computes 3 % 3 = 0 and
                        // returns to the three-column grid. A new adapter is made so rows are
                        // inflated with the matching item layout.
                        layoutIndex = (++layoutIndex) % layoutManagers.size();
                        recyclerView.setLayoutManager(layoutManagers.get(layoutIndex));
                        currentAdapter = new ItemAdapter(layoutResIds.get(layoutIndex));
                        recyclerView.setAdapter(currentAdapter);
                        currentAdapter.notifyDataSetChanged();
                    }
                });
                sortLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSortDialog();
                    }
                });
                // Back is offered only while a sub-level is on the stack.
                if (pageStack.size() > 1) {
                    backButton.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.GONE);
                }
                sortLabel.setText(getSortOptions().get(sortIndex).getName());
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popLevel();
                    }
                });
                singleModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectionMode(SelectionMode.SINGLE);
                    }
                });
                multiModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectionMode(SelectionMode.MULTIPLE);
                    }
                });
                // The list shrinks and fades out over the first 250 ms, then grows and fades back
                // in from 250 to 500 ms. AnimationSet(false) lets each part keep its own
                // interpolator, and ScaleAnimation without pivots scales toward the top-left
                // corner.
                if (animate) {
                    Animation fadeOut = new AlphaAnimation(1f, 0f);
                    fadeOut.setInterpolator(new AccelerateInterpolator());
                    fadeOut.setDuration(250);
                    Animation scaleOut = new ScaleAnimation(1f, 0f, 1f, 0f);
                    scaleOut.setInterpolator(new AccelerateInterpolator());
                    scaleOut.setDuration(250);
                    Animation fadeIn = new AlphaAnimation(0f, 1f);
                    fadeIn.setInterpolator(new DecelerateInterpolator());
                    fadeIn.setStartOffset(250);
                    fadeIn.setDuration(250);
                    Animation scaleIn = new ScaleAnimation(0f, 1f, 0f, 1f);
                    scaleIn.setInterpolator(new DecelerateInterpolator());
                    scaleIn.setStartOffset(250);
                    scaleIn.setDuration(250);
                    // Clicks are blocked while the list is disappearing, and the adapter is told
                    // about the new data only when fade-out ends, so the content swaps while the
                    // list is invisible.
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            clickEnabled = false;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (currentAdapter != null) {
                                currentAdapter.notifyDataSetChanged();
                            }
                            clickEnabled = true;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    AnimationSet change = new AnimationSet(false);
                    change.addAnimation(fadeOut);
                    change.addAnimation(fadeIn);
                    change.addAnimation(scaleOut);
                    change.addAnimation(scaleIn);
                    recyclerView.startAnimation(change);
                } else {
                    if (currentAdapter != null) {
                        currentAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's lifetime, so a later call reuses it instead
        // of inflating again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sortable_list_fragment, container, false);
            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            recyclerView = (ObservableRecyclerView) rootView.findViewById(R.id.recyclerView);
            toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
            toolbarHeight = toolbar.getLayoutParams().height;
            progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
            multiSelectBar = (ViewGroup) rootView.findViewById(R.id.multiSelectBar);
            singleSelectBar = (ViewGroup) rootView.findViewById(R.id.singleSelectBar);
            selectAllButton = (ImageView) rootView.findViewById(R.id.selectAllButton);
            layoutToggleButton = (TextView) rootView.findViewById(R.id.layoutToggleButton);
            sortLabel = (TextView) rootView.findViewById(R.id.sortLabel);

            filterContainer = (ViewGroup) rootView.findViewById(R.id.filterContainer);
            sortContainer = (ViewGroup) rootView.findViewById(R.id.sortContainer);

            backButton = rootView.findViewById(R.id.backButton);
            singleModeButton = rootView.findViewById(R.id.singleModeButton);
            multiModeButton = rootView.findViewById(R.id.multiModeButton);

            /**
             * Setup Layouts
             */
            linearLayoutManager = new LinearLayoutManager(getActivity());
            gridLayoutManager3 = new GridLayoutManager(getActivity(), 3);
            gridLayoutManager2 = new GridLayoutManager(getActivity(), 2);
            layoutManagers.add(gridLayoutManager3);
            layoutManagers.add(gridLayoutManager2);
            layoutManagers.add(linearLayoutManager);
            layoutResIds.add(R.layout.grid_item);
            layoutResIds.add(R.layout.grid_item);
            layoutResIds.add(R.layout.list_item);
            currentAdapter = new ItemAdapter(layoutResIds.get(layoutIndex));
            recyclerView.setLayoutManager(layoutManagers.get(layoutIndex));
            recyclerView.setAdapter(currentAdapter);
            // Wires the toolbar before any data arrives; visibleItems is still empty, so the
            // spinner stays visible.
            refresh();
        } else {
            // A view can belong to only one parent, so the cached view is detached from the
            // previous container before being returned again.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so data is reloaded each time the fragment becomes visible again,
        // not only on first creation.
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public abstract void onRefresh();

    /**
     * Rebuilt from scratch on each updateViews, producing one tappable chip per getActions entry;
     * margins and padding come from dimension resources truncated to whole pixels.
     */
    public void buildFilterChips() {
        filterContainer.removeAllViews();
        for (final String action : getActions()) {
            TextView chip = new TextView(getActivity());
            int sideSpace = (int) getResources().getDimension(R.dimen.chipMargin);
            int padding = (int) getResources().getDimension(R.dimen.chipPadding);
            chip.setText(action);
            chip.setTextColor(getResources().getColor(android.R.color.white));
            chip.setBackgroundResource(R.drawable.chip_background);
            chip.setPadding(padding, padding, padding, padding);
            chip.setAllCaps(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(sideSpace, sideSpace, sideSpace, sideSpace);
            chip.setLayoutParams(params);
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the live selectedItems list, not a copy, so the handler sees later
                    // selection changes.
                    onAction(action, selectedItems);
                }
            });
            filterContainer.addView(chip);
        }
    }

    public List<ItemComparator<T>> getSortOptions() {
        return sortOptions;
    }

    /**
     * 0 before any data is set, 1 at the root, 2 inside a sub-level.
     */
    public int getLevelCount() {
        return pageStack.size();
    }

    /**
     * Returns the mode that is active after the switch.
     */
    public SelectionMode toggleSelectionMode() {
        if (selectionMode == SelectionMode.SINGLE) {
            setSelectionMode(SelectionMode.MULTIPLE);
        } else {
            setSelectionMode(SelectionMode.SINGLE);
        }
        return selectionMode;
    }

    /**
     * Touches views directly without posting to the UI thread, so it must be called on the main
     * thread after onCreateView.
     */
    public void setSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;
        // Switching in either direction drops the current selection, so ticks never carry over
        // between modes.
        selectedItems.clear();
        if (this.selectionMode == SelectionMode.MULTIPLE) {
            filterContainer.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            singleSelectBar.setVisibility(View.GONE);
            multiModeButton.setVisibility(View.GONE);
            // Back is hidden in multiple mode, so the level cannot change while items are being
            // ticked.
            backButton.setVisibility(View.GONE);
        } else {
            multiModeButton.setVisibility(View.VISIBLE);
            if (pageStack.size() > 1) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
            singleSelectBar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.GONE);
            filterContainer.setVisibility(View.GONE);
        }
        currentAdapter.notifyDataSetChanged();
    }

    public void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Names are built in sortOptions order, so the dialog's clicked index can be used directly
        // as sortIndex.
        CharSequence[] names = new CharSequence[sortOptions.size()];
        for (int i = 0; i < sortOptions.size(); i++) {
            names[i] = sortOptions.get(i).getName();
        }
        builder.setTitle("Sorting").setItems(names,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sortIndex = which;
                        // visibleItems and the stored root level are reordered, so a later pop
                        // keeps the chosen order. Pushed levels keep the caller's order.
                        sorter.sortInPlace(visibleItems, getSortOptions().get(sortIndex));
                        if (!pageStack.isEmpty()) {
                            sorter.sortInPlace(pageStack.get(0), getSortOptions().get(sortIndex));
                        }
                        sortLabel.setText(getSortOptions().get(sortIndex).getName());
                        currentAdapter.notifyDataSetChanged();
                    }
                });
        builder.create().show();
    }

    public void selectAll() {
        selectedItems.clear();
        // contains skips entries already added, so an item repeated in visibleItems (by ListItem
        // equality) is selected once.
        for (ListItem<T> sble : visibleItems) {
            if (!selectedItems.contains(sble))
                selectedItems.add(sble);
        }
        currentAdapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), "SelectAll", Toast.LENGTH_SHORT).show();
    }

    public void deselectAll() {
        selectedItems.clear();
        currentAdapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), "DeselectAll", Toast.LENGTH_SHORT).show();
    }

    public abstract List<ItemComparator<T>> createSortOptions();

    /**
     * Raw adapter over visibleItems; each instance is tied to one row layout resource, which is
     * why a layout switch creates a new adapter.
     */
    class ItemAdapter extends RecyclerView.Adapter {
        private int layoutRes;
        private ListItemViewHolder currentHolder;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ListItemViewHolder) holder, position);
        }

        public ItemAdapter(int layoutRes) {
            this.layoutRes = layoutRes;
        }

        public ListItemViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            // Listeners are re-attached on every bind and read the position field, so a recycled
            // holder always acts on the row it currently shows.
            ListItemViewHolder holder = new ListItemViewHolder(view) {
                private int position;
                private TextView titleText;
                private ImageView thumbnailView;
                private TextView subtitleText;
                private CheckBox checkBox;
                private View dimOverlay;
                private ProgressBar progressBar;

                @Override
                public void bindPosition(final int index) {
                    position = index;
                    // The row spinner follows the item's own selected flag, not membership in
                    // selectedItems. Progress 0 shows an indeterminate spinner; otherwise, for
                    // example max 100, offset 40, progress 25 draws 25 as primary progress and 40
                    // as secondary.
                    if (visibleItems.get(position).isSelected()) {
                        progressBar.setVisibility(View.VISIBLE);
                        if (visibleItems.get(position).getProgress() == 0) {
                            progressBar.setIndeterminate(true);
                        } else {
                            progressBar.setIndeterminate(false);
                            progressBar.setMax(visibleItems.get(position).getMaxValue());
                            progressBar.setSecondaryProgress(visibleItems.get(position).getOffset());
                            progressBar.setProgress(visibleItems.get(position).getProgress());
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    titleText.setText(getTitle(visibleItems.get(index).getItem()));
                    subtitleText.setText(getSubtitle(visibleItems.get(index).getItem()));
                    ImageLoader.getInstance().displayImage(getImageUrl(visibleItems.get(index).getItem()), thumbnailView, AppConfig.getInstance().getImageOptions().build());
                    // In multiple mode ticked rows show undimmed and unticked rows are dimmed;
                    // single mode shows neither checkbox nor dimming.
                    if (selectionMode == SelectionMode.MULTIPLE) {
                        checkBox.setVisibility(View.VISIBLE);
                        if (selectedItems.contains(visibleItems.get(index))) {
                            // position was already updated above, so if this changes the box
                            // state, the listener from the previous bind fires for the current
                            // item; its add or remove matches the membership just read and so
                            // changes nothing.
                            checkBox.setChecked(true);
                            dimOverlay.setVisibility(View.GONE);
                        } else {
                            checkBox.setChecked(false);
                            dimOverlay.setVisibility(View.VISIBLE);
                        }
                    } else {
                        checkBox.setVisibility(View.GONE);
                        dimOverlay.setVisibility(View.GONE);
                    }
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignored while the swap animation is running.
                            if (clickEnabled) {
                                if (selectionMode == SelectionMode.SINGLE) {
                                    // Only root-level items drill down; inside a sub-level, or for
                                    // items without sub-items, the click goes to onItemClick
                                    // instead.
                                    if (hasSubItems(visibleItems.get(position).getItem()) && pageStack.size() <= 1) {
                                        pushItems(getSubItems(visibleItems.get(index).getItem()));
                                    } else {
                                        onItemClick(v, position, visibleItems.get(position));
                                    }
                                } else {
                                    // setChecked also fires the checked-change listener below,
                                    // which updates selectedItems first; the contains check here
                                    // keeps that from adding the item twice.
                                    checkBox.setChecked(!checkBox.isChecked());
                                    if (checkBox.isChecked()) {
                                        if (!selectedItems.contains(visibleItems.get(position))) {
                                            selectedItems.remove(visibleItems.get(position));
                                            selectedItems.add(visibleItems.get(position));
                                        }
                                        dimOverlay.setVisibility(View.GONE);
                                    } else {
                                        selectedItems.remove(visibleItems.get(position));
                                        dimOverlay.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    });
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                dimOverlay.setVisibility(View.GONE);
                                if (!selectedItems.contains(visibleItems.get(position))) {
                                    selectedItems.remove(visibleItems.get(position));
                                    selectedItems.add(visibleItems.get(position));
                                }
                            } else {
                                selectedItems.remove(visibleItems.get(position));
                                dimOverlay.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    // Long press flips the mode; consuming the event by returning true keeps a
                    // normal click from also firing.
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (toggleSelectionMode() == SelectionMode.SINGLE) {
                                Toast.makeText(getActivity(), "Mode Single", Toast.LENGTH_SHORT).show();
                                checkBox.setVisibility(View.GONE);
                                // setSelectionMode has already cleared the selection; this
                                // additionally refreshes the list and shows the toast.
                                deselectAll();
                            } else {
                                Toast.makeText(getActivity(), "Mode Multiple", Toast.LENGTH_SHORT).show();
                                checkBox.setVisibility(View.VISIBLE);
                                dimOverlay.setVisibility(View.VISIBLE);
                            }
                            return true;
                        }
                    });
                }  // end of bindPosition

                @Override
                public void bindView(View itemView) {
                    titleText = (TextView) itemView.findViewById(R.id.itemTitle);
                    thumbnailView = (ImageView) itemView.findViewById(R.id.itemThumbnail);
                    subtitleText = (TextView) itemView.findViewById(R.id.itemSubtitle);
                    checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
                    progressBar = (ProgressBar) itemView.findViewById(R.id.itemProgressBar);
                    dimOverlay = itemView.findViewById(R.id.itemDimOverlay);
                }
            };
            holder.bindView(view);
            return holder;
        }

        public void bindHolder(ListItemViewHolder holder, int position) {
            currentHolder = holder;
            currentHolder.bindPosition(position);
        }

        @Override
        public int getItemCount() {
            // Tracks visibleItems, so the adapter must be notified after that list is replaced or
            // reordered.
            return visibleItems.size();
        }
    }

    public enum SelectionMode {
        SINGLE,
        MULTIPLE
    }

    /**
     * Lets a subclass block or allow row clicks; the swap animation sets the flag back to true
     * when its fade-out ends.
     */
    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    /**
     * Redraws the rows without re-wiring the toolbar, for changes to item state such as progress
     * or selection.
     */
    public void refreshAdapter() {
        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onStart; implementations are expected to supply data through setItems4, which
     * can be called from any thread.
     */
    public abstract void loadData();


}
