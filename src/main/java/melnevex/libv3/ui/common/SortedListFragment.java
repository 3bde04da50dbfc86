/*
 * Abstract base for list screens whose items can be reordered by four sort buttons (rank, date,
 * price and title), each toggling between a normal and an inverted direction. A click shows the
 * loading dialog, computes the new sortMode and restyles the buttons. The mode then goes to
 * setSortMode when tabType is 4, or to updateSortMode otherwise. Subclasses override these and the
 * loadTypeOne, loadTypeTwo and loadDefaultData hooks to fetch data, then deliver it through
 * setItems. onStart starts both spice managers and, while initialized is false, picks a loader by
 * tabType. Swipe-to-refresh clears the cached widget results and reruns the same loader.
 */
package melnevex.libv3.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.utilities.SwipeRefreshHelper;

/**
 * สำหรับทุกระบบที่แสดงผลเป็น list ของรายการและสามารถ sort ข้อมูลได้
 */
public abstract class SortedListFragment<T> extends Fragment {
    // layout view
    protected View rootView;
    /**
     * Hidden with GONE when the view is inflated, so a subclass that offers sorting must make them
     * visible.
     */
    protected Button rankButton, dateButton, priceButton, titleButton;
    protected LinearLayout filterLayout;

    protected ArrayAdapter<T> adapter;
    /**
     * Set true by reloadData at the start of every swipe refresh.
     */
    protected boolean isLoading;

    // dialog
    protected LoadingDialogHelper loadingDialog;
    private ProgressBar progressBar;
    private SwipeRefreshHelper swipeHelper;
    private CancelCallback refreshCallback;

    // display
    protected String query = "";
    protected String category = "";
    protected String subCategory = "";

    protected String sortParam = "", filterParam = "";

    // sorting parameters
    protected String sortDefault = "sortpage_default";
    /**
     * The sortpage_ strings are protected and non-final, so subclasses may replace any of them
     * before building requests.
     */
    protected String sortRank = "sortpage_rank";
    protected String sortInvertRank = "sortpage_invertrank";
    protected String sortDate = "sortpage_date";
    protected String sortInvertDate = "sortpage_invertdate";
    protected String sortPrice = "sortpage_price";
    protected String sortInvertPrice = "sortpage_invertprice";
    protected String sortTitle = "sortpage_title";
    protected String sortInvertTitle = "sortpage_inverttitle";
    // request cache key suffixes
    protected String keyDefault = "KEY_DEFAULT";
    /**
     * Each suffix is appended to a fixed prefix in clearCachedRequests. A subclass that caches
     * widget requests must use exactly that combined key, or a refresh will not clear its entry.
     */
    protected String keyRank = "KEY_RANK";
    protected String keyInvertRank = "KEY_INVERTRANK";
    protected String keyDate = "KEY_DATE";
    protected String keyInvertDate = "KEY_INVERTDATE";
    protected String keyPrice = "KEY_PRICE";
    protected String keyInvertPrice = "KEY_INVERTPRICE";
    protected String keyTitle = "KEY_TITLE";
    protected String keyInvertTitle = "KEY_INVERTTITLE";

    protected String searchText = "";

    /**
     * Each inverted code is its base code plus 4; for example, title is 4 and inverted title is 8.
     */
    protected int sortMode = 0; // 1:Rank, 2:Date, 3:Price, 4:Title, 5:InvertRank, 6:InvertDate, 7:InvertPrice, 8:InvertTitle, 0:default
    /**
     * Read only in onStart and never set here. A subclass sets it after its first load, otherwise
     * every return to the screen reloads.
     */
    protected boolean initialized = false;
    protected String lastQuery = "";

    protected int tabType;
    protected FragmentCallback host;
    protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Started and stopped alongside spiceManager in onStart and onStop.
     */
    protected ApiSpiceService melnevexSpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

    protected List<T> cachedItems = new ArrayList<T>();
    /**
     * setItems replaces this reference rather than filling the existing list.
     */
    protected List<T> items = new ArrayList<T>();

    /**
     * Cleared by setItems and not set anywhere in this class.
     */
    protected boolean loadPending = false;
    private Runnable pendingTask = null;

    /**
     * A swipe reruns the tab's loader through reloadData after the cached results are cleared.
     */
    private CompleteCallback swipeListener = new CompleteCallback() {
        @Override
        public void onComplete() {
            reloadData(tabType);
        }
    };

    /**
     * Clicking a button that is not active selects its normal mode, and clicking the active button
     * flips it. For example, with sortMode 4 a title click gives 8, and a second click gives 4
     * again, because 8 differs from 4. Moving to another button always starts in the normal
     * direction; from 8, a rank click gives 1.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The empty string shows the default loading text. The dialog stays up until
            // dismissDialogs hides it.
            showMessage("");

            if (view.getId() == R.id.sort_rank_button) {
                if (sortMode != 1) {
                    sortMode = 1;
                    updateSortButtons();
                    // Both setSortMode and updateSortMode only store the value in this class, so
                    // the tab-4 split matters only when a subclass overrides them.
                    if (tabType == 4) {
                        setSortMode(1);
                    } else {
                        updateSortMode(1);
                    }
                } else {
                    sortMode = 5;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(5);
                    } else {
                        updateSortMode(5);
                    }
                }
            } else if (view.getId() == R.id.sort_date_button) {
                if (sortMode != 2) {
                    sortMode = 2;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(2);
                    } else {
                        updateSortMode(2);
                    }
                } else {
                    sortMode = 6;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(6);
                    } else {
                        updateSortMode(6);
                    }
                }
            } else if (view.getId() == R.id.sort_price_button) {
                if (sortMode != 3) {
                    sortMode = 3;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(3);
                    } else {
                        updateSortMode(3);
                    }
                } else {
                    sortMode = 7;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(7);
                    } else {
                        updateSortMode(7);
                    }
                }
            } else if (view.getId() == R.id.sort_title_button) {
                if (sortMode != 4) {
                    sortMode = 4;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(4);
                    } else {
                        updateSortMode(4);
                    }
                } else {
                    sortMode = 8;
                    updateSortButtons();
                    if (tabType == 4) {
                        setSortMode(8);
                    } else {
                        updateSortMode(8);
                    }
                }
            }
        }
    };

    /**
     * tabType chooses the loader in onStart and reloadData, and the sort callback on click.
     */
    public SortedListFragment(int tabType, FragmentCallback host) {
        this.tabType = tabType;
        this.host = host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates once and reuses the view afterwards, detaching it from its old parent because a
        // view can have only one parent.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sorted_list, container, false);

            setupSwipeRefresh(swipeListener);

            // dev: layout events
            rankButton = (Button)rootView.findViewById(R.id.sort_rank_button);
            dateButton = (Button)rootView.findViewById(R.id.sort_date_button);
            priceButton = (Button)rootView.findViewById(R.id.sort_price_button);
            titleButton = (Button)rootView.findViewById(R.id.sort_title_button);
            progressBar = (ProgressBar)rootView.findViewById(R.id.sort_progress);

            rankButton.setOnClickListener(clickListener);
            dateButton.setOnClickListener(clickListener);
            priceButton.setOnClickListener(clickListener);
            titleButton.setOnClickListener(clickListener);

            filterLayout = (LinearLayout)rootView.findViewById(R.id.filter_layout);

            // Sorting controls start hidden; subclasses decide which ones to show.
            rankButton.setVisibility(View.GONE);
            dateButton.setVisibility(View.GONE);
            priceButton.setVisibility(View.GONE);
            titleButton.setVisibility(View.GONE);
            filterLayout.setVisibility(View.GONE);
        }
        else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both managers are started before any loader runs, so the requests issued by the hooks
        // have a running service.
        melnevexSpiceManager.start(getActivity());
        spiceManager.start(getActivity());

        // The progress bar is shown before loading. tabType 1 uses loadTypeOne, 2 and 3 use
        // loadTypeTwo, and every other value, including 4, uses loadDefaultData.
        if (!initialized) {

            showProgress();

            if (tabType == 1) {
                loadTypeOne();
            } else if (tabType == 3 || tabType == 2) {
                loadTypeTwo();
            } else {
                loadDefaultData();
            }
        }
    }

    @Override
    public void onStop() {
        // Hides the loading dialog and fires refreshCallback before stopping both managers. It
        // then empties ImageLoader's memory cache so decoded bitmaps are not held while the screen
        // is stopped.
        dismissDialogs();
        melnevexSpiceManager.shouldStop();
        spiceManager.shouldStop();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    private void setupSwipeRefresh(CompleteCallback listener) {
        SwipeRefreshLayout pager = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeHelper = new SwipeRefreshHelper(getActivity(), pager, listener);
    }

    /**
     * swipeHelper exists only after onCreateView, hence the null check.
     */
    protected void stopRefreshing() {
        if (swipeHelper != null) {
            swipeHelper.finishRefresh(true);
        }
    }

    /**
     * Clears the cached widget results so the loader fetches fresh data. It then picks the loader
     * from the tabType field with the same mapping as onStart, but without the initialized check
     * or the progress bar.
     */
    protected void reloadData(int currentTab) {
        isLoading = true;
        clearCachedRequests();

        if (tabType == 1) {
            loadTypeOne();
        } else if (tabType == 3 || tabType == 2) {
            loadTypeTwo();
        } else {
            loadDefaultData();
        }
    }

    /**
     * Requires a non-null adapter set by the subclass. It does not end the swipe refresh or hide
     * the progress bar, so callers use stopRefreshing and hideProgress for that.
     */
    protected void setItems(List<T> _items) {
        this.items = _items;
        adapter.notifyDataSetChanged();

        loadPending = false;
    }

    /**
     * Loader for tabType 1; the empty default loads nothing.
     */
    protected void loadTypeOne() { }

    /**
     * Loader for tabType 2 and 3.
     */
    protected void loadTypeTwo() { }

    /**
     * Loader for every other tabType, including 4.
     */
    protected void loadDefaultData() { }

    /**
     * Each key is the prefix plus a suffix field. For example, "key_v3_melnevex_get_by_widget" +
     * "KEY_RANK" gives "key_v3_melnevex_get_by_widgetKEY_RANK".
     */
    public void clearCachedRequests() {
        // All nine suffixes are removed under the WidgetRequestResult class, one for each key
        // field declared above.
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyDefault);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyRank);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyInvertRank);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyDate);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyInvertDate);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyPrice);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyInvertPrice);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyTitle);
        spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_get_by_widget" + keyInvertTitle);
    }

    /**
     * progressBar is assigned in onCreateView, which normally runs before onStart calls this.
     */
    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the dialog only once, because onCreate may run again on the same instance.
     */
    private void ensureDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper(getActivity());
        }
    }

    /**
     * refreshCallback is notified only when it is non-null.
     */
    protected void dismissDialogs() {
        loadingDialog.hide();
        if (refreshCallback != null) {
            refreshCallback.onCancel();
        }
    }

    /**
     * Skipped when the fragment is detached, because getActivity() then returns null and the
     * default text cannot be loaded.
     */
    private void showMessage(String message) {
        // dev: check null parent
        if(getActivity() != null) {
            if (message.equals("")) {
                loadingDialog.show(false, getActivity().getString(R.string.loading_message));
            } else {
                loadingDialog.show(false, message);
            }
        }
    }

    /**
     * INVISIBLE keeps the bar's layout space, so the list does not shift when loading ends.
     */
    protected void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    // dev: apply sort button selected
    protected void updateSortButtons() {
        // Phones take the same logic with non-tablet text styles through applySortButtonStyles.
        if (!AppConfig.isTablet) {
            applySortButtonStyles();
            return;
        }

        // Every button is reset to the normal look first, so exactly one button is highlighted
        // afterwards, or none when sortMode is 0.
        rankButton.setBackgroundResource(R.drawable.sort_button_normal);
        rankButton.setTextAppearance(getActivity(), R.style.sort_text_normal_tablet);
        rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        dateButton.setBackgroundResource(R.drawable.sort_button_normal);
        dateButton.setTextAppearance(getActivity(), R.style.sort_text_normal_tablet);
        dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        priceButton.setBackgroundResource(R.drawable.sort_button_normal);
        priceButton.setTextAppearance(getActivity(), R.style.sort_text_normal_tablet);
        priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        titleButton.setBackgroundResource(R.drawable.sort_button_normal);
        titleButton.setTextAppearance(getActivity(), R.style.sort_text_normal_tablet);
        titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        // The arrows differ by button: rank and date show a down arrow in their normal modes (1
        // and 2) and an up arrow when inverted (5 and 6). Price and title do the opposite, showing
        // up for 3 and 4 and down for 7 and 8.
        switch (sortMode) {
            case 0:
                break;
            case 1:
                rankButton.setBackgroundResource(R.drawable.sort_button_selected);
                rankButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
            case 2:
                dateButton.setBackgroundResource(R.drawable.sort_button_selected);
                dateButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
            case 3:
                priceButton.setBackgroundResource(R.drawable.sort_button_selected);
                priceButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 4:
                titleButton.setBackgroundResource(R.drawable.sort_button_selected);
                titleButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 5:
                rankButton.setBackgroundResource(R.drawable.sort_button_selected);
                rankButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 6:
                dateButton.setBackgroundResource(R.drawable.sort_button_selected);
                dateButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 7:
                priceButton.setBackgroundResource(R.drawable.sort_button_selected);
                priceButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
            case 8:
                titleButton.setBackgroundResource(R.drawable.sort_button_selected);
                titleButton.setTextAppearance(getActivity(), R.style.sort_text_selected_tablet);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
        }
    }

    /**
     * Mirrors updateSortButtons with the phone text styles, so any change to the arrow mapping
     * must be made in both methods.
     */
    private void applySortButtonStyles() {
        rankButton.setBackgroundResource(R.drawable.sort_button_normal);
        rankButton.setTextAppearance(getActivity(), R.style.sort_text_normal);
        rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        dateButton.setBackgroundResource(R.drawable.sort_button_normal);
        dateButton.setTextAppearance(getActivity(), R.style.sort_text_normal);
        dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        priceButton.setBackgroundResource(R.drawable.sort_button_normal);
        priceButton.setTextAppearance(getActivity(), R.style.sort_text_normal);
        priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        titleButton.setBackgroundResource(R.drawable.sort_button_normal);
        titleButton.setTextAppearance(getActivity(), R.style.sort_text_normal);
        titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        switch (sortMode) {
            case 0:
                break;
            case 1:
                rankButton.setBackgroundResource(R.drawable.sort_button_selected);
                rankButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
            case 2:
                dateButton.setBackgroundResource(R.drawable.sort_button_selected);
                dateButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
            case 3:
                priceButton.setBackgroundResource(R.drawable.sort_button_selected);
                priceButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 4:
                titleButton.setBackgroundResource(R.drawable.sort_button_selected);
                titleButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 5:
                rankButton.setBackgroundResource(R.drawable.sort_button_selected);
                rankButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 6:
                dateButton.setBackgroundResource(R.drawable.sort_button_selected);
                dateButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_up, 0);
                break;
            case 7:
                priceButton.setBackgroundResource(R.drawable.sort_button_selected);
                priceButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
            case 8:
                titleButton.setBackgroundResource(R.drawable.sort_button_selected);
                titleButton.setTextAppearance(getActivity(), R.style.sort_text_selected);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_down, 0);
                break;
        }
    }

    /**
     * The click handler has already assigned sortMode before calling this, so the base version
     * changes nothing; subclasses override it to act on the new mode.
     */
    protected void updateSortMode(int value) {
        sortMode = value;
    }

    /**
     * Same as updateSortMode in this class, but called only for tabType 4.
     */
    protected void setSortMode(int value) {
        sortMode = value;
    }
}
