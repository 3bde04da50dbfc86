/*
 * Generic fragment base that shows a grid of items of type T under two sort tabs, a dropdown
 * offering the same two sort choices, and a swipe-to-refresh gesture. Subclasses load the data by
 * overriding the empty hooks and push results back through setItems. The tab buttons and the
 * dropdown share sortIndex. Picking the sort that is already active does nothing. Otherwise the
 * grid is hidden behind the progress bar, sortIndex is updated, the matching hook runs with
 * tabType, and the tab highlight moves. The root view is inflated once and reused when the view is
 * recreated, and the SpiceManager runs between onStart and onStop.
 */
package melnevex.libv3.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.StringCallback;
import melnevex.libv3.callback.TextCallback;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.ui.topseller.TopSellerPopup;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class DropdownGridFragment<T> extends Fragment {
    // layout view
    private View rootView;
    private Button firstTabButton, secondTabButton, thirdTabButton;
    private LinearLayout dropdownButton, dropdownLayout;
    private ProgressBar progressBar;
    private CancelCallback refreshCallback;

    /**
     * Built by setupDropdown with options 0 and 1, and shown anchored to the dropdown_button view
     * when that view is clicked.
     */
    private FilterDropdown dropdownMenu;

    /**
     * Maps the chosen option id onto sortIndex: id 0 runs onTypeSelected and id 1 runs
     * onSortChanged, both with tabType. Any other id is ignored, and group and selected are not
     * read.
     */
    private FilterDropdown.PopupMenuListener dropdownListener = new FilterDropdown.PopupMenuListener() {
        @Override
        public void onItemSelected(FilterDropdown filterDropdown, int group, int id, List<FilterOption> selected) {
            if (id == 0) {
                // The label is set before the sortIndex check, so it changes even when no reload
                // follows.
                sortLabel.setText(getActivity().getString(R.string.filter_option_primary) + " ");
                if (sortIndex != 0) {
                    // The grid stays hidden until setItems or hideLoading is called, so the
                    // subclass hook must end in one of them.
                    showLoading();

                    // sortIndex is assigned before the hook runs, so the hook already sees the new
                    // index.
                    sortIndex = 0;
                    onTypeSelected(tabType);
                    highlightFirstTab();
                }
            } else if (id == 1) {
                sortLabel.setText(getActivity().getString(R.string.filter_option_secondary) + " ");
                if (sortIndex != 1) {
                    showLoading();

                    sortIndex = 1;
                    onSortChanged(tabType);
                    highlightSecondTab();
                }
            }
        }
    };

    private Runnable pendingTask = null;
    private SwipeRefreshHelper swipeHelper;
    /**
     * Built once per instance from AppConfig.baseUrl when the field initialiser runs.
     */
    protected String paidUrl = AppConfig.baseUrl + "/0/paid";

    /**
     * Pull-to-refresh reloads the current tab by its widget key: tabType 1 uses tabAllKey, 2 uses
     * tabNewKey and 3 uses tabPopularKey. Any other tabType records refreshType but loads nothing.
     */
    private CompleteCallback swipeListener = new CompleteCallback() {
        @Override
        public void onComplete() {
            // Copies tabType into refreshType before dispatching, so subclasses can tell which tab
            // this refresh was started for.
            refreshType = tabType;
            switch (refreshType) {
                case 1:
                    onLoadByKey(tabAllKey);
                    break;
                case 2:
                    onLoadByKey(tabNewKey);
                    break;
                case 3:
                    onLoadByKey(tabPopularKey);
                    break;
            }
        }
    };

    /**
     * The first and second tab buttons repeat the dropdown's option 0 and 1 logic, but they leave
     * sortLabel unchanged. A click on dropdown_layout goes to onViewClicked, and a click on
     * dropdown_button opens the dropdown at the clicked view.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.first_tab_button) {
                if (sortIndex != 0) {
                    showLoading();

                    sortIndex = 0;
                    onTypeSelected(tabType);
                    highlightFirstTab();
                }
            } else if (view.getId() == R.id.second_tab_button) {
                if (sortIndex != 1) {
                    showLoading();

                    sortIndex = 1;
                    onSortChanged(tabType);
                    highlightSecondTab();
                }
            } else if (view.getId() == R.id.dropdown_layout) {
                onViewClicked(view);
            } else if (view.getId() == R.id.dropdown_button) {
                dropdownMenu.show(view);
            }
        }
    };

    // widget
    protected String tabAllKey = "";
    /**
     * Together with tabAllKey, these are the keys swipeListener passes to onLoadByKey for tabs 2
     * and 3. They start empty, so a subclass assigns them before a refresh.
     */
    protected String tabNewKey = "";
    protected String tabPopularKey = "";

    /**
     * A submitted query reruns onSelectionChanged with the current sortIndex and tabType, and
     * unsubmitted text goes to onQueryChanged. onError also routes its message into
     * onQueryChanged, so that hook receives either query text or an error string.
     */
    protected StringCallback queryListener = new StringCallback() {
        @Override
        public void onResult(String text, boolean submit) {
            if (submit) {
                onSelectionChanged(sortIndex, tabType);
            } else {
                onQueryChanged(text);
            }
        }

        @Override
        public void onError(String error) {
            onQueryChanged(error);
        }
    };

    /**
     * Requires categoryLabel, which is assigned in setupViews during onCreateView.
     */
    protected TextCallback titleListener = new TextCallback() {
        @Override
        public void onValue(String text) {
            categoryLabel.setText(text + "  ");
        }
    };

    protected int tabType;
    private FragmentCallback host;

    public DropdownGridFragment(int type, FragmentCallback fragmentCallback)
    {
        tabType = type;
        host = fragmentCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Creates the loading dialog once, in onCreate, where getActivity() is already available;
        // dismissDialogs depends on it existing.
        ensureDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates and wires the views. Later calls return the same view after
        // detaching it from its previous parent, because a view can have only one parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dropdown_grid, container, false);

            setupViews();

        }
        else {
            if (rootView.getParent() != null) ((ViewGroup)rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Started before onStartLoad so requests issued from that hook have a running manager;
        // onStop pairs this with shouldStop.
        spiceManager.start(getActivity());

        Log.d("startservice", "start");
        onStartLoad();
        // Set after onStartLoad, so during the first onStartLoad call started is still false.
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    protected ArrayAdapter<T> adapter;
    protected int refreshType;
    protected boolean started;
    protected boolean isLoadingMore;
    protected boolean isFiltered;
    protected boolean isEmpty;
    protected boolean isRefreshing;
    protected WidgetRequestResult firstTabResult;
    protected WidgetRequestResult secondTabResult;
    protected WidgetRequestResult thirdTabResult;
    protected int loadedPage = -1;
    protected boolean isLoadingPage = false;
    protected int pendingRequestId = -1;
    protected int sortIndex = 0;
    protected boolean hasMoreData = true;
    protected TextView categoryLabel, sortLabel;
    protected TopSellerPopup topSellerView;

    protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    protected GridView gridView;

    // dialog
    protected LoadingDialogHelper loadingDialog;

    /**
     * setItems replaces this reference rather than filling the existing list.
     */
    protected List<T> items = new ArrayList<T>();
    protected List<T> cachedItems = new ArrayList<T>();
    protected List<T> filteredItems = new ArrayList<T>();
    protected List<T> sortedItems = new ArrayList<T>();

    /**
     * Requires adapter to be non-null, which a subclass assigns, for example in onInitView. It
     * ends any swipe refresh, swaps the list and notifies the adapter. It then marks hasMoreData
     * false, so the data delivered here counts as complete, and shows the grid again.
     */
    public void setItems(List<T> data) {
        stopRefreshing();

        items = data;
        adapter.notifyDataSetChanged();

        hasMoreData = false;
        this.hideLoading();
    }

    /**
     * swipeHelper exists only after onCreateView, hence the null check.
     */
    private void stopRefreshing() {
        if (swipeHelper != null) {
            swipeHelper.finishRefresh(true);
        }
    }

    public void setRefreshCallback(CancelCallback callback) {
        refreshCallback = callback;
    }

    public void refreshTopSeller() {
        if (topSellerView != null) {
            topSellerView.refresh();
        }
    }

    private void ensureDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper(getActivity());
        }
    }

    /**
     * onInitView runs last, so the subclass sees every view, listener and the grid's column count
     * already set up.
     */
    private void setupViews() {
        setupSwipeRefresh();

        firstTabButton = (Button)rootView.findViewById(R.id.first_tab_button);
        secondTabButton = (Button)rootView.findViewById(R.id.second_tab_button);
        thirdTabButton = (Button)rootView.findViewById(R.id.third_tab_button);

        progressBar = (ProgressBar)rootView.findViewById(R.id.grid_progress);
        categoryLabel = (TextView)rootView.findViewById(R.id.category_label);
        dropdownButton = (LinearLayout)rootView.findViewById(R.id.dropdown_button);
        sortLabel = (TextView)rootView.findViewById(R.id.sort_label);
        dropdownLayout = (LinearLayout)rootView.findViewById(R.id.dropdown_layout);

        firstTabButton.setOnClickListener(clickListener);
        secondTabButton.setOnClickListener(clickListener);
        dropdownLayout.setOnClickListener(clickListener);
        dropdownButton.setOnClickListener(clickListener);

        gridView = (GridView)rootView.findViewById(R.id.grid_view);

        setupDropdown();

        // The grid has four columns on tablets and one column otherwise.
        if (AppConfig.isTablet) {
            gridView.setNumColumns(4);
        }
        else {
            gridView.setNumColumns(1);
        }

        onInitView();
    }

    /**
     * Option ids 0 and 1 must match the branches in dropdownListener.
     */
    private void setupDropdown() {
        FilterOption option1, option2;
        option1 = new FilterOption(0, getActivity().getString(R.string.filter_option_primary), null);
        option2 = new FilterOption(1, getActivity().getString(R.string.filter_option_secondary), null);

        dropdownMenu = new FilterDropdown(getActivity(), 1);
        dropdownMenu.addOption(option1);
        dropdownMenu.addOption(option2);
        dropdownMenu.setListener(dropdownListener);
    }

    /**
     * Moves the selected style from the first tab to the second. The tablet text styles are used
     * on every device.
     */
    private void highlightSecondTab() {
        secondTabButton.setBackgroundResource(R.drawable.sort_button_selected);
        secondTabButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);

        firstTabButton.setBackgroundResource(R.drawable.sort_button_normal);
        firstTabButton.setTextAppearance(getActivity(), R.style.sort_text_normal_tablet);
    }

    private void highlightFirstTab() {
        firstTabButton.setBackgroundResource(R.drawable.sort_button_selected);
        firstTabButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);

        secondTabButton.setBackgroundResource(R.drawable.sort_button_normal);
        secondTabButton.setTextAppearance(getActivity(), R.style.sort_text_normal_tablet);
    }

    /**
     * Called from onStart every time the fragment starts, not only on the first start.
     */
    protected void onStartLoad() { }

    protected void onLoadByKey(String key) { }

    /**
     * Receives tabType when sort 0 is chosen.
     */
    protected void onTypeSelected(int type) { }

    /**
     * Receives tabType when sort 1 is chosen.
     */
    protected void onSortChanged(int sort) { }

    protected void onSelectionChanged(int sort, int type) { }

    protected void onQueryChanged(String text) { }

    /**
     * Called at the end of setupViews, only when the root view is first inflated.
     */
    protected void onInitView() { }

    /**
     * INVISIBLE keeps the grid's layout space, so nothing reflows while loading; both views must
     * already exist from onCreateView.
     */
    public void showLoading() {
        gridView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        gridView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the dialog first, then notifies the callback registered through setRefreshCallback, if
     * any.
     */
    protected void dismissDialogs() {
        loadingDialog.hide();
        if (refreshCallback != null) {
            refreshCallback.onCancel();
        }
    }

    private void setupSwipeRefresh() {
        SwipeRefreshLayout pager = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeHelper = new SwipeRefreshHelper(getActivity(), pager, swipeListener);
    }

    /**
     * Receives clicks on dropdown_layout; the default does nothing.
     */
    protected void onViewClicked(View view) {

    }
}
