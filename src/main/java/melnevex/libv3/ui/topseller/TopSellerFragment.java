/*
 * Shows a ranked grid of top-selling items for one section, which is books when sectionType is 1,
 * magazines when it is 2 and newspapers when it is 3. Users can switch between paid and free
 * charts and narrow the grid to a category picked from a popup. onStart starts the SpiceManager
 * and requests the categories and the paid chart. Each listener checks its result with
 * checkResult, stores the list for its section and hands it to showWidgets, which points the grid
 * adapter at that list and re-enables paging. The per-section URL fields hold the current chart or
 * category id, which the tab, popup, refresh and paging paths rewrite and reuse.
 */
package melnevex.libv3.ui.topseller;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.callback.StringCallback;
import melnevex.libv3.callback.TextCallback;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.custom.dropdown.FilterOption;
import melnevex.libv3.ui.feature.WidgetOrderComparator;
import melnevex.libv3.ui.topseller.items.TopSellerItemView;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.utilities.SwipeRefreshHelper;

@Deprecated
public class TopSellerFragment extends Fragment {

    private  int priceMode = 0; // 0-Paid , 1-Free

    /**
     * Starts true so onScroll cannot ask for a page before the first list arrives. showWidgets
     * clears it, and onScroll sets it again before each page request.
     */
    private boolean isLoadingMore = true;

    /**
     * The list the adapter draws. showWidgets replaces it by reference with one of the three
     * section lists, so items appended to that section list later appear after the next
     * notifyDataSetChanged.
     */
    private List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    /**
     * Holds -1 until a shopActions method sets it. openWidgetUrl and showDialog read it when they
     * build a ShopActionHelper, so it must be set before those calls.
     */
    private int requestSource = -1;

    /**
     * Per-section item lists. The chart loaders replace them, loadWidgetById clears and refills
     * them in place, and the loadMore methods append pages to them.
     */
    private List<WidgetInfo> bookWidgets = new ArrayList<WidgetInfo>();
    private List<WidgetInfo> magazineWidgets = new ArrayList<WidgetInfo>();
    private List<WidgetInfo> newspaperWidgets = new ArrayList<WidgetInfo>();

    /**
     * Current source for each section. The value is empty until a chart load succeeds or selectTab
     * sets it. A value containing "topseller" is a chart id. Any other value is a category id
     * ending in ".paid" or ".free", as built by popupListener; reloadTab and switchToFree depend
     * on those suffixes.
     */
    private String bookUrl = "";
    private String magazineUrl = "";
    private String newspaperUrl = "";
    /**
     * Selects the section: 1 books, 2 magazines, 3 newspapers. It is read by the loaders, the
     * adapter's item views and every shop action.
     */
    private int sectionType;
    private FragmentCallback callback;

    /**
     * One manager shared by every request in this class, by each item view and by the helpers and
     * router it creates. It is started in onStart and asked to stop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private FilterDropdown filterDropdown;

    private View rootView;

    private Button paidTabButton, freeTabButton, filterButton;
    private ProgressBar progressBar;
    private TextView titleText, filterLabel;

    private LinearLayout filterLayout;
    private LinearLayout popupLayout;

    /**
     * Created on the first tap of the category area and reused afterwards.
     */
    private TopSellerPopup popupMenu;
    private ArrayAdapter<WidgetInfo> adapter;
    private GridView gridView;
    private LoadingDialogHelper loadingDialog;
    private CancelCallback loadingHelper;

    private SwipeRefreshHelper swipeRefresher;


    /**
     * Position of the last row bound with an animation. getView compares each new position against
     * it to pick the direction; binding row 5 after row 4 plays the scroll-down animation, and
     * binding row 3 after row 10 plays the scroll-up one.
     */
    private int lastAnimatedPosition = -1;

    /**
     * Stores the section number and the callback; nothing is loaded until onStart.
     */
    public TopSellerFragment(int sectionType, FragmentCallback callback) {
        this.sectionType = sectionType;
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager must be started before loadPaidBooks issues any execute call on it.
        spiceManager.start(getActivity());
        Log.d("startservice", "start");
        // Runs on every start, but the loaded flags stop a section that already loaded from being
        // fetched again.
        loadPaidBooks();
    }

    /**
     * The per-request flags turn true only inside a success listener after checkResult passes. A
     * failed or rejected request leaves its flag false, so the next onStart asks again.
     */
    private boolean loaded ;
    private boolean topBookLoaded,topMagazineLoaded,topNewspaperLoaded,categoriesLoaded;
    /**
     * The last raw chart result each section's chart loaders stored.
     */
    private WidgetRequestResult paidBookResult,paidMagazineResult,paidNewspaperResult;
    /**
     * Requests the category tree and the current section's paid chart, skipping whatever already
     * loaded. loaded is set at once, while the requests may still be pending.
     */
    protected void loadPaidBooks(){
        if(!categoriesLoaded){
            loadCategories();
        }
        if(sectionType==1){
            if(!topBookLoaded)
                loadTopBookPaid();
        }else if(sectionType==2){
            if(!topMagazineLoaded)
                loadTopMagazinePaid();
        }else if(sectionType==3){
            if(!topNewspaperLoaded)
                loadTopNewspaperPaid();
        }
        loaded = true;

    }
    private void loadTopBookPaid(){
        Log.d("topbook", "bookpaid1");
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerBookPaid();
        // The key names this chart in the RoboSpice cache, and 7200000 ms is two hours. A cached
        // copy younger than that is returned instead of a network call.
        spiceManager.execute(request, "key_v3_melnevex_topchart_book_paid", 7200000L, new RequestListener() {
            // A failure is ignored here: the spinner stays up and topBookLoaded stays false, so
            // the next onStart retries.
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result){
                Log.d("topbook", "bookpaid");
                if(checkResult(result)){
                    // Hides the loading dialog before the list is shown; this first-load path is
                    // the one that calls it.
                    hideAllLoading();
                    // Recording the chart id lets pull-to-refresh, paging and the paid/free switch
                    // know this section is showing the paid chart.
                    bookUrl = "0.topseller_book_paid";
                    paidBookResult = result;
                    bookWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(bookWidgets);
                    // Set only after the list is shown, so a failed check leaves the chart
                    // eligible for reloading.
                    topBookLoaded = true;
                }
            }
        });
    }

    private void loadTopMagazinePaid() {
        sectionType = 2;
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerMagazinePaid();
        // Shares the two-hour cache entry with loadTopMagazinePaidFirst, because both use the same
        // key.
        spiceManager.execute(request, "key_v3_melnevex_topchart_magazine_paid", 7200000L, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result){
                if(checkResult(result)){
                    hideAllLoading();
                    magazineUrl = "0.topseller_magazine_paid";
                    paidMagazineResult = result;
                    magazineWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(magazineWidgets);
                    topMagazineLoaded = true;
                }

            }
        });
    }

    private void loadTopNewspaperPaid() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerNewspaperPaid();
        spiceManager.execute(request, "key_v3_melnevex_topchart_newspaper_paid", 7200000L, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result){
                if(checkResult(result)){
                    hideAllLoading();
                    newspaperUrl = "0.topseller_newspaper_paid";
                    paidNewspaperResult = result;
                    newspaperWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(newspaperWidgets);
                    topNewspaperLoaded = true;
                }
            }
        });
    }


    @Override
    public void onStop() {
        // Paired with start in onStart, so the manager runs only while the fragment is started.
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any response arrives, because hideAllLoading calls hide on the dialog
        // without a null check.
        ensureLoadingDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Closes the category popup, if one was ever created, before the configuration change is
        // handled.
        hidePopup();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view tree is built once and kept. On later calls it is detached from its old parent
        // first, because a View can have only one parent and the new container could not take it
        // otherwise.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_top_seller, container, false);
            initViews();
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    /**
     * Reacts to the price dropdown, whose option ids 0 and 1 are set in setupFilterDropdown. The
     * label always updates, but a reload happens only when the mode really changes.
     */
    private FilterDropdown.PopupMenuListener filterListener = new FilterDropdown.PopupMenuListener() {

        @Override
        public void onItemSelected(FilterDropdown dropdown, int filterId, int contentId, List<FilterOption> newSelected) {

            if (contentId == 0) { //paid
                filterLabel.setText("Paid"+"  ");
                if (priceMode != 0) {
                    // priceMode is updated before the reload so a category picked afterwards from
                    // the popup gets the matching suffix.
                    showLoading();
                    priceMode = 0;
                    reloadTab(sectionType);
                    highlightPaidTab();
                }
            } else if (contentId == 1) { //free
                filterLabel.setText("Free"+"  ");
                if (priceMode != 1) {
                    showLoading();
                    priceMode = 1;
                    switchToFree(sectionType);
                    highlightFreeTab();
                }
            }
        }
    };

    /**
     * Runs once, right after inflation. It binds the views, wires the click, item and scroll
     * listeners, and installs the adapter that reads from widgets.
     */
    private void initViews() {

        initSwipeRefresh();

        paidTabButton = (Button) rootView.findViewById(R.id.btn_paid);
        freeTabButton = (Button) rootView.findViewById(R.id.btn_free);
        filterButton = (Button) rootView.findViewById(R.id.btn_filter);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        titleText = (TextView) rootView.findViewById(R.id.text_category_title);
        filterLayout = (LinearLayout) rootView.findViewById(R.id.layout_price_filter);
        filterLabel = (TextView) rootView.findViewById(R.id.text_price_filter);
        popupLayout = (LinearLayout) rootView.findViewById(R.id.layout_category);

        paidTabButton.setOnClickListener(clickListener);
        freeTabButton.setOnClickListener(clickListener);
        popupLayout.setOnClickListener(clickListener);
        filterLayout.setOnClickListener(clickListener);

        gridView = (GridView) rootView.findViewById(R.id.grid_top_seller);

        setupFilterDropdown();

        // Tablets show a four-column grid and other devices a single column.
        if (AppConfig.isTablet) {
            gridView.setNumColumns(4);
        } else {
            gridView.setNumColumns(1);
        }

        // getCount and getView read the fragment's widgets field, not the adapter's own item
        // store. Swapping that field and calling notifyDataSetChanged is what updates the grid.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view keeps the spiceManager, shopActions and sectionType it was built
                // with; only new views pick up the current values.
                TopSellerItemView output = (view == null) ? new TopSellerItemView(getContext(), spiceManager, shopActions, sectionType) : (TopSellerItemView) view;

                WidgetInfo widget = widgets.get(position);
                output.bind(widget);
                // The zero-based grid position is passed as the rank.
                output.setRank(position);

                // The enter animation plays only on API levels above 10.
                if (Build.VERSION.SDK_INT > 10) {
                    Animation animation = AnimationUtils.loadAnimation(getContext(),
                            (position > lastAnimatedPosition) ? R.anim.item_enter_scroll_down : R.anim.item_enter_scroll_up);
                    output.startAnimation(animation);
                    lastAnimatedPosition = position;
                }
                return output;
            }

            @Override
            public int getCount() {
                return widgets.size();
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the current category title and the tapped position, which becomes the
                // offset into the section list.
                openItem(widgets.get(position), sectionType, titleText.getText().toString(), position);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 40 as the first visible item, 8 visible and 48 in total, lastInScreen is 48
                // and matches the total, so a page is requested. The != 0 check keeps an empty
                // grid from triggering a load.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0 && lastInScreen == totalItemCount && !isLoadingMore) {
                    isLoadingMore = true;

                    // The offset is the current item count and the page size is 48. The flag set
                    // just before blocks repeat requests until showWidgets clears it.
                    loadMoreForType(totalItemCount, 48, sectionType);
                }
            }
        });
    }

    /**
     * The option ids 0 and 1 are the contentId values filterListener checks for paid and free.
     */
    private void setupFilterDropdown() {
        Resources res = getActivity().getResources();
        FilterOption optPaid = new FilterOption(0, res.getString(R.string.paid), null);
        FilterOption optFree = new FilterOption(1, res.getString(R.string.free), null);

        filterDropdown = new FilterDropdown(getActivity(), 1);
        filterDropdown.addOption(optPaid);
        filterDropdown.addOption(optFree);
        filterDropdown.setListener(filterListener);
    }

    /**
     * The two tab buttons repeat the dropdown's paid/free logic. The category area opens the
     * popup, and the price area opens the dropdown anchored to it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.btn_paid){ //paid
                if (priceMode != 0) {
                    showLoading();
                    priceMode = 0;
                    reloadTab(sectionType);
                    highlightPaidTab();
                }
            }else if(v.getId() == R.id.btn_free){ //free
                if (priceMode != 1) {
                    showLoading();
                    priceMode = 1;
                    switchToFree(sectionType);
                    highlightFreeTab();
                }
            }else if(v.getId() == R.id.layout_category){
                showPopup(v);
            }else if(v.getId() == R.id.layout_price_filter){
                filterDropdown.show(v);
            }
        }
    };

    /**
     * This request is executed without a cache key, so the category tree is fetched anew each time
     * it runs.
     */
    private void loadCategories(){
        Log.d("topbook", "catload1");
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestCategoriesTop();
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result) {
                Log.d("topbook", "cateload");

                if(checkResult(result)){
                    // Each section list starts with the same shared "All" entry at index 0. The
                    // popup's refresh path uses that entry to return to the full chart.
                    List<WidgetInfo> categoriesBookTop = new ArrayList<WidgetInfo>();
                    List<WidgetInfo> categoriesMagazineTop = new ArrayList<WidgetInfo>();
                    List<WidgetInfo> categoriesNewspaperTop = new ArrayList<WidgetInfo>();
                    WidgetInfo widget0 = new WidgetInfo();
                    widget0.setTitle("All");
                    categoriesBookTop.add(0, widget0);
                    categoriesMagazineTop.add(0, widget0);
                    categoriesNewspaperTop.add(0, widget0);
                    List<WidgetInfo> subCategories = new ArrayList<WidgetInfo>();
                    List<WidgetInfo> categories = result.getResult().getSubListSubwidgets();
                    // Only top-level entries that have children count. Titles are matched
                    // case-insensitively, and book, then magazine, then newspaper are tried, so
                    // "Top Magazines" lands in the magazine list.
                    for (int i = 0; i < categories.size(); i++) {
                        if (!categories.get(i).getSubListSubwidgets().isEmpty()) {
                            String title = categories.get(i).getTitle();
                            subCategories.clear();
                            if (title.toLowerCase().contains("book")) {
                                subCategories = categories.get(i).getSubListSubwidgets();
                                Collections.sort(subCategories, new WidgetOrderComparator());
                                // Inserting at index 1 keeps "All" first. If two titles match the
                                // same word, the later entry's sorted children end up before the
                                // earlier one's.
                                categoriesBookTop.addAll(1, subCategories);
                            } else if (title.toLowerCase().contains("magazine")) {
                                subCategories = categories.get(i).getSubListSubwidgets();
                                Collections.sort(subCategories, new WidgetOrderComparator());
                                categoriesMagazineTop.addAll(1, subCategories);
                            } else if (title.toLowerCase().contains("newspaper")) {
                                subCategories = categories.get(i).getSubListSubwidgets();
                                Collections.sort(subCategories, new WidgetOrderComparator());
                                categoriesNewspaperTop.addAll(1, subCategories);
                            }
                        }

                    }

                    // Only the current section's list becomes the popup items; the other two are
                    // dropped.
                    if(sectionType==1){
                        setPopupItems(categoriesBookTop);
                    }
                    if(sectionType==2){
                        setPopupItems(categoriesMagazineTop);
                    }
                    if(sectionType==3){
                        setPopupItems(categoriesNewspaperTop);
                    }
                    // Set only after a result passes checkResult, so a failed load is retried on
                    // the next onStart.
                    categoriesLoaded = true;
                }
            }
        });
    }

    private void initSwipeRefresh() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        // Pull-to-refresh calls refreshListener through this helper.
        swipeRefresher = new SwipeRefreshHelper(getActivity(), layout, refreshListener);
    }


    /**
     * Refetches the current section's URL with forceRefresh set, so loadWidgetById skips the
     * cache. selectedType is set first so the response is written into this section's list.
     */
    private CompleteCallback refreshListener = new CompleteCallback() {

        @Override
        public void onComplete() {
            selectedType = sectionType;
            forceRefresh = true;

            switch (selectedType){
                case 1:
                    loadWidgetById(bookUrl);
                    break;
                case 2:
                    loadWidgetById(magazineUrl);
                    break;
                case 3:
                    loadWidgetById(newspaperUrl);
                    break;
            }
        }
    };

    /**
     * Does nothing before initSwipeRefresh has created the helper.
     */
    private void stopRefreshing() {
        if (swipeRefresher != null) {
            swipeRefresher.finishRefresh(true);
        }
    }
    /**
     * Points the adapter at the given list, redraws, and re-enables paging. It then ends the
     * refresh animation and the progress bar. The adapter must exist, so onCreateView has to run
     * before any response reaches this method.
     */
    public void showWidgets(List<WidgetInfo> content) {
        stopRefreshing();
        widgets = content;
        adapter.notifyDataSetChanged();
        isLoadingMore = false;
        hideLoading();
    }


    /**
     * Stays empty until loadCategories succeeds, so until then the popup opens with nothing to
     * pick.
     */
    private List<WidgetInfo> popupItems = new ArrayList<WidgetInfo>();
    /**
     * A refresh pick reloads the top chart for the current price mode through selectTab. Any other
     * pick appends the price suffix, so "x" in free mode becomes "x.free", and that URL is stored
     * and loaded for the section.
     */
    private StringCallback popupListener = new StringCallback() {

        @Override
        public void onResult(String value,boolean isRefresh) {
            if(isRefresh){
                selectTab(priceMode, sectionType);
            }else{
                if(priceMode==0)
                    value+=".paid";
                else
                    value+=".free";
                setUrlAndLoad(value, sectionType);
            }
        }

        // The string handed to onError gets the same suffix and is loaded the same way as a normal
        // pick.
        @Override
        public void onError(String errorMessage) {
            if(priceMode==0)
                errorMessage+=".paid";
            else
                errorMessage+=".free";
            setUrlAndLoad(errorMessage, sectionType);
        }
    };

    /**
     * The popup is created lazily, anchored to the view first tapped. Its items are reset on every
     * show, so categories that arrive later appear on the next open.
     */
    private void showPopup(View v) {
        if(popupMenu == null){
            popupMenu = new TopSellerPopup(v, R.layout.widget_popup_menu, false);
            popupMenu.setItemClickListener(popupListener);
            popupMenu.setCategoryListener(titleListener);
        }
        popupMenu.setWidgets(popupItems);
        popupMenu.show2();
    }

    public void hidePopup() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    /**
     * Replaces the reference only; an open popup keeps its old items until showPopup runs again.
     */
    public void setPopupItems(List<WidgetInfo> list) {
        popupItems = list;
    }


    /**
     * Sets the category title with two trailing spaces, the same padding the price label gets.
     */
    private TextCallback titleListener = new TextCallback() {

        @Override
        public void onValue(String text) {
            titleText.setText(text+"  ");
        }
    };

    /**
     * Swaps background and text style so the free tab looks selected and the paid tab normal.
     */
    private void highlightFreeTab() {
        freeTabButton.setBackgroundResource(R.drawable.tab_selected_bg);
        freeTabButton.setTextAppearance(getActivity(), R.style.tab_text_selected);
        paidTabButton.setBackgroundResource(R.drawable.tab_normal_bg);
        paidTabButton.setTextAppearance(getActivity(), R.style.tab_text_normal);
    }

    /**
     * The mirror of highlightFreeTab: the paid tab looks selected and the free tab normal.
     */
    private void highlightPaidTab() {
        paidTabButton.setBackgroundResource(R.drawable.tab_selected_bg);
        paidTabButton.setTextAppearance(getActivity(), R.style.tab_text_selected);
        freeTabButton.setBackgroundResource(R.drawable.tab_normal_bg);
        freeTabButton.setTextAppearance(getActivity(), R.style.tab_text_normal);
    }


    /**
     * INVISIBLE rather than GONE keeps the grid's space in the layout while the bar shows.
     */
    public void showLoading() {
        gridView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        gridView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    // requestSource records which action opened the helper
    private ShopActions shopActions = new ShopActions() {
        @Override
        public void openWidget(WidgetInfo widget, String title) {
        }

        @Override
        public void openLink(String url, String title) {
            // A plain link opens with no neighbour list and offset 0.
            launchWidgetList(url, title, null, 0);
        }

        @Override
        public void openWidgetSubList(WidgetInfo widget, String title, WidgetInfo categoryWidget, int offset) {

        }

        @Override
        public void openDeepLink(String deepLinkUrl) {
            // Records the action source before openWidgetUrl builds its helper.
            requestSource = 0;
            openWidgetUrl(deepLinkUrl);
        }

        @Override
        public void onBookClick(BookInfo book) {
        }

        @Override
        public void onBookDownload(BookInfo book) {
        }

        @Override
        public void onBookBuy(BookInfo book) {
        }

        @Override
        public void onBookShare(BookInfo book) {
        }

        @Override
        public void openFilter(String widgetId, FilterDropdown filter) {
            requestSource = 3;
            openWidgetUrl(widgetId);
        }

        @Override
        public void openFilterPage(String widgetId, FilterDropdown filter, int offset) {
            requestSource = 4;
            openWidgetUrl(widgetId);
        }

        @Override
        public void showDialog(String widgetId, FilterDropdown filter) {
            requestSource = 2;
            // The id is whatever follows the first "?id=". If the marker is missing, indexOf gives
            // -1 and the id becomes everything from index 3 on.
            int start = widgetId.indexOf("?id=");
            String id = widgetId.substring(start + "?id=".length(), widgetId.length());

            // Books pass the extracted id to helper type 1. Other sections pass the full URL to
            // helper type 2.
            if(sectionType == 1) {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, requestSource, spiceManager);
                helper.checkWishState(id, filter);
            } else {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, requestSource, spiceManager);
                helper.checkWishStateFromUrl(widgetId, filter);
            }
        }

        @Override
        public void openCategory(String widgetId) {
            requestSource = 5;
            openWidgetUrl(widgetId);
        }

        @Override
        public void openMagazine(String widgetId) {
            requestSource = 6;
            openWidgetUrl(widgetId);
        }

        @Override
        public void openIssue(String widgetId) {
            requestSource = 7;
            openWidgetUrl(widgetId);
        }

        @Override
        public void openAuthor(String widgetId) {
            requestSource = 8;
            openWidgetUrl(widgetId);
        }

        @Override
        public void openTag(String widgetId) {
            requestSource = 9;
            openWidgetUrl(widgetId);
        }

        @Override
        public void openCollection(String widgetId) {
            requestSource = 10;
            openWidgetUrl(widgetId);
        }
    };

    /**
     * Books load by the id after "?id=". For other sections the URL is split after the word
     * "magazine" plus one separator character. For "shop/magazine/issue?id=7", magazineIndex is 5
     * and the cut starts at 14, giving "issue?id=7"; that contains "issue", so issue "7" is
     * loaded. Otherwise the magazine loads by the id from the whole URL.
     */
    private void openWidgetUrl(String widgetId) {
        int start = widgetId.indexOf("?id=");
        String id = widgetId.substring(start + "?id=".length(), widgetId.length());
        if(sectionType == 1) {
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, requestSource, spiceManager);
            helper.loadBook(id);
        } else {
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, requestSource, spiceManager);
            int magazineIndex = widgetId.indexOf("magazine");
            // If "magazine" is absent, indexOf gives -1 and the cut starts at index 8.
            String uri = widgetId.substring(magazineIndex + "magazine".length() + 1);
            if (uri.contains("issue")) {
                int issueIndex = uri.indexOf("?id=");
                String issueId = uri.substring(issueIndex + "?id=".length());
                helper.loadMagazineIssue(issueId);
            } else {
                helper.loadMagazine(id);
            }
        }
    }

    /**
     * Hands the router the section's whole list and the tapped index. Any sectionType other than 1
     * to 3 does nothing.
     */
    public void openItem(WidgetInfo widget, int sectionType, String title, int offset) {
        if(sectionType == 1) {
            launchWidgetList(widget.getLinkUrl(), title, bookWidgets, offset);
        } else if(sectionType == 2) {
            launchWidgetList(widget.getLinkUrl(), title, magazineWidgets, offset);
        } else if(sectionType == 3) {
            launchWidgetList(widget.getLinkUrl(), title, newspaperWidgets, offset);
        }
    }

    /**
     * A new detail fragment and router are made per call. The router gets the link and title
     * first, then the section as display mode, then the list and offset.
     */
    private void launchWidgetList(String linkUrl, String categoryTitle, List<WidgetInfo> categoryWidgets, int offset) {
        BookDetailFragment fragment = new BookDetailFragment();
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, fragment);
        router.handleUri(linkUrl, categoryTitle);
        router.setDisplayMode(sectionType);
        router.setWidgets(categoryWidgets, offset);
    }

    /**
     * Only types 1 to 3 request a page. Any other type returns with isLoadingMore still true,
     * which stops further paging.
     */
    public void loadMoreForType(int currentWidgetsCount, int limitLoad, int type) {
        switch (type){
            case 1:
                loadMoreBooks(currentWidgetsCount,limitLoad);
                return;
            case 2:
                loadMoreMagazines(currentWidgetsCount, limitLoad);
                return;
            case 3:
                loadMoreNewspapers(currentWidgetsCount, limitLoad);
                return;
        }
    }
    /**
     * Fetches the next page of the current book source. bookUrl can be a chart or a category id,
     * and no cache key is used.
     */
    private void loadMoreBooks(int offset, int limit) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(bookUrl, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {

            }

            @Override
            public void onRequestSuccess(Object o) {
                handleSubResult((SubWidgetRequestResult) o);
            }

            public void handleSubResult(SubWidgetRequestResult result){
                List<WidgetInfo> result1 = null;
                try{
                    result1 = result.getResult();
                }catch(Exception e){
                    return;
                }
                // A null or empty page returns without calling showWidgets, so isLoadingMore stays
                // true and scrolling asks for nothing more. That is how paging ends after the last
                // page. A failure has the same effect.
                if(result1==null || result.getResult().size()==0)
                    return;
                // Appends in place to the list the adapter already shows, then redraws and
                // re-enables paging.
                bookWidgets.addAll(result.getResult());
                showWidgets(bookWidgets);
            }
        });
    }
    /**
     * Same flow as loadMoreBooks, reading magazineUrl and appending to magazineWidgets.
     */
    private void loadMoreMagazines(int offset, int limit) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(magazineUrl, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {

            }

            @Override
            public void onRequestSuccess(Object o) {
                handleSubResult((SubWidgetRequestResult) o);
            }

            public void handleSubResult(SubWidgetRequestResult result){
                List<WidgetInfo> result1 = null;
                try{
                    result1 = result.getResult();
                }catch(Exception e){
                    return;
                }
                if(result1==null || result.getResult().size()==0)
                    return;
                magazineWidgets.addAll(result.getResult());
                showWidgets(magazineWidgets);
            }
        });
    }
    /**
     * Same flow as loadMoreBooks, reading newspaperUrl and appending to newspaperWidgets.
     */
    private void loadMoreNewspapers(int offset, int limit) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(newspaperUrl, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {

            }

            @Override
            public void onRequestSuccess(Object o) {
                handleSubResult((SubWidgetRequestResult) o);
            }

            public void handleSubResult(SubWidgetRequestResult result){
                List<WidgetInfo> result1 = null;
                try{
                    result1 = result.getResult();
                }catch(Exception e){
                    return;
                }
                if(result1==null || result.getResult().size()==0)
                    return;
                newspaperWidgets.addAll(result.getResult());
                showWidgets(newspaperWidgets);
            }
        });
    }

    /**
     * This switches the section back to paid. A top-seller URL is reset to the paid chart. A
     * category URL has everything from its first ".free" on replaced, so "x.free" becomes
     * "x.paid". An empty URL (the first load failed) loads the paid chart; a URL without ".free"
     * loads nothing.
     */
    public void reloadTab(int sectionType_){
        switch (sectionType_){
            case 1:
                // An empty URL means no chart has loaded yet, so selectTab sets the paid chart id
                // and fetches it.
                if(bookUrl.equals("")) {
                    Log.d("startservice", "failll");
                    selectTab(0, 1);
                }else if(bookUrl.toLowerCase().contains("topseller")){
                    bookUrl = "0.topseller_book_paid";
                    loadTopBookPaidFirst();
                } else {
                    // For "x.free", idx points at ".free", so the text is cut there and ".paid" is
                    // appended, giving "x.paid". The section then reloads through setUrlAndLoad.
                    int idx = bookUrl.indexOf(".free");
                    if (idx != -1) {
                        bookUrl = bookUrl.substring(0, idx) + ".paid";
                        setUrlAndLoad(bookUrl, 1);
                    }
                }
                break;
            case 2:
                if(magazineUrl.equals("")) {
                    selectTab(0, 2);
                    break;
                }
                if(magazineUrl.toLowerCase().contains("topseller")){
                    magazineUrl = "0.topseller_magazine_paid";
                    loadTopMagazinePaidFirst();
                }else{
                    int idx = magazineUrl.indexOf(".free");
                    if (idx != -1) {
                        magazineUrl = magazineUrl.substring(0, idx) + ".paid";
                        setUrlAndLoad(magazineUrl, 2);
                    }
                }
                break;
            case 3:
                if(newspaperUrl.equals("")) {
                    selectTab(0, 3);
                    break;
                }
                if(newspaperUrl.toLowerCase().contains("topseller")){
                    newspaperUrl = "0.topseller_newspaper_paid";
                    loadTopNewspaperPaid2();
                }else{
                    int idx = newspaperUrl.indexOf(".free");
                    if (idx != -1) {
                        newspaperUrl = newspaperUrl.substring(0, idx) + ".paid";
                        setUrlAndLoad(newspaperUrl, 3);
                    }
                }
                break;
        }
    }

    /**
     * Passes when the result and its sub-widget list are non-null; an empty list still passes. Any
     * exception, such as a null result, counts as failure. Each failure shows the error toast and
     * clears the loading indicators before returning false.
     */
    private boolean checkResult(WidgetRequestResult result){
        try{
            if(result.getResult() != null && result.getResult().getSubListSubwidgets()!=null)
                return true;
            showFetchError();
            return false;
        }catch(Exception e){
            showFetchError();
            return false;
        }
    }
    /**
     * Shows the toast, then hides the dialog, the progress bar and the refresh spinner so the
     * screen is not left spinning.
     */
    private void showFetchError(){
        Toast.makeText(getActivity(),"Fetch data error." , Toast.LENGTH_LONG).show();
        hideAllLoading();
        hideLoading();
        stopRefreshing();
    }

    /**
     * Unlike loadTopBookPaid, this sets neither the URL nor a loaded flag, and does not hide the
     * dialog. Callers set bookUrl before calling it.
     */
    private void loadTopBookPaidFirst(){
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerBookPaid();
        spiceManager.execute(request,"key_v3_melnevex_topchart_book_paid", 7200000L,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // Only logs; the progress bar shown by the caller stays visible.
                Log.d("startservice", "fail1" + e.getMessage());
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result) {
                Log.d("startservice", "paidsuccess");
                if(checkResult(result)) {
                    paidBookResult = result;
                    bookWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(bookWidgets);
                }
            }
        });
    }
    /**
     * The magazine counterpart of loadTopBookPaidFirst. It shares its cache key with
     * loadTopMagazinePaid.
     */
    private void loadTopMagazinePaidFirst(){
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerMagazinePaid();
        spiceManager.execute(request,"key_v3_melnevex_topchart_magazine_paid", 7200000L,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result) {
                if(checkResult(result)) {
                    paidMagazineResult = result;
                    magazineWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(magazineWidgets);
                }
            }
        });
    }

    /**
     * Fetches the free magazine chart under its own cache key and replaces magazineWidgets with
     * it.
     */
    private void loadTopMagazineFree(){
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerMagazineFree();
        spiceManager.execute(request,"key_v3_melnevex_topchart_magazine_free", 7200000L,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result){
                if(checkResult(result)) {
                    paidMagazineResult = result;
                    magazineWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(magazineWidgets);
                }
            }
        });
    }
    /**
     * Same request and cache key as loadTopNewspaperPaid, but without setting the URL or the
     * loaded flag.
     */
    private void loadTopNewspaperPaid2(){
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerNewspaperPaid();
        spiceManager.execute(request,"key_v3_melnevex_topchart_newspaper_paid", 7200000L,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result) {
                if (checkResult(result)) {
                    paidNewspaperResult = result;
                    newspaperWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(newspaperWidgets);
                }
            }
        });
    }

    /**
     * Fetches the free newspaper chart into newspaperWidgets under its own cache key.
     */
    private void loadTopNewspaperFree(){
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerNewspaperFree();
        spiceManager.execute(request,"key_v3_melnevex_topchart_newspaper_free", 7200000L,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result){
                if(checkResult(result)) {
                    paidNewspaperResult = result;
                    newspaperWidgets = result.getResult().getSubListSubwidgets();
                    // An empty free chart shows a short toast, and showWidgets still runs so the
                    // grid is emptied.
                    if(newspaperWidgets.size()==0)
                        Toast.makeText(getActivity(), "Non of Free Newspaper", Toast.LENGTH_SHORT).show();
                    showWidgets(newspaperWidgets);
                }
            }
        });
    }
    /**
     * This mirrors reloadTab in the free direction: "x.paid" becomes "x.free", and a top-seller
     * URL becomes the free chart. An empty URL loads the free chart.
     */
    public void switchToFree(int sectionType_){
        switch (sectionType_){
            case 1:
                if(bookUrl.equals("")) {
                    selectTab(1, 1);
                    break;
                }
                if(bookUrl.toLowerCase().contains("topseller")){
                    bookUrl = "0.topseller_book_free";
                    // The free book chart uses its own cache key, separate from the paid one.
                    loadTopBookFree();
                }else{
                    // For "x.paid", the text is cut at ".paid" and ".free" is appended, giving
                    // "x.free". A category URL without ".paid" is left unchanged and nothing is
                    // loaded.
                    int idx = bookUrl.indexOf(".paid");
                    if (idx != -1) {
                        bookUrl = bookUrl.substring(0, idx) + ".free";
                        setUrlAndLoad(bookUrl, 1);
                    }
                }
                break;
            case 2:
                if(magazineUrl.equals("")) {
                    selectTab(1, 2);
                    break;
                }
                if(magazineUrl.toLowerCase().contains("topseller")){
                    magazineUrl = "0.topseller_magazine_free";
                    loadTopMagazineFree();
                }else{
                    int idx = magazineUrl.indexOf(".paid");
                    if (idx != -1) {
                        magazineUrl = magazineUrl.substring(0, idx) + ".free";
                        setUrlAndLoad(magazineUrl, 2);
                    }
                }
                break;
            case 3:
                if(newspaperUrl.equals("")) {
                    selectTab(1, 3);
                    break;
                }
                if(newspaperUrl.toLowerCase().contains("topseller")){
                    newspaperUrl = "0.topseller_newspaper_free";
                    loadTopNewspaperFree();
                }else{
                    int idx = newspaperUrl.indexOf(".paid");
                    if (idx != -1) {
                        newspaperUrl = newspaperUrl.substring(0, idx) + ".free";
                        setUrlAndLoad(newspaperUrl, 3);
                    }
                }
                break;
        }
    }

    /**
     * Fetches the free book chart and replaces bookWidgets, keeping the same two-hour cache rule
     * as the paid chart.
     */
    private void loadTopBookFree() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerBookFree();
        spiceManager.execute(request,"key_v3_melnevex_topchart_book_free", 7200000L,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Log.d("startservice", "fail2" + e.getMessage());
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult) o);
            }

            public void handleResult(WidgetRequestResult result){
                Log.d("startservice", "freesuccess");
                if(checkResult(result)) {
                    paidBookResult = result;
                    bookWidgets = result.getResult().getSubListSubwidgets();
                    showWidgets(bookWidgets);
                }
            }
        });
    }


    /**
     * Points the section at its paid chart when priceMode_ is 0 and at its free chart otherwise,
     * then fetches it. Any sectionType_ outside 1 to 3 does nothing.
     */
    public void selectTab(int priceMode_,int sectionType_){
        switch (sectionType_){
            case 1:
                if (priceMode_ == 0) {
                    bookUrl = "0.topseller_book_paid";
                    loadTopBookPaidFirst();
                } else {
                    bookUrl = "0.topseller_book_free";
                    loadTopBookFree();
                }
                break;
            case 2:
                if (priceMode_ == 0) {
                    magazineUrl = "0.topseller_magazine_paid";
                    loadTopMagazinePaidFirst();
                } else {
                    magazineUrl = "0.topseller_magazine_free";
                    loadTopMagazineFree();
                }
                break;
            case 3:
                if (priceMode_ == 0) {
                    newspaperUrl = "0.topseller_newspaper_paid";
                    loadTopNewspaperPaid2();
                } else {
                    newspaperUrl = "0.topseller_newspaper_free";
                    loadTopNewspaperFree();
                }
                break;
        }
    }

    /**
     * Tells loadWidgetById's listener which section list to fill. It is read when the response
     * arrives, not when the request is sent, so a later setUrlAndLoad or refresh changes where a
     * pending response lands.
     */
    private int selectedType;

    /**
     * A one-shot flag set by pull-to-refresh. loadWidgetById reads it and resets it.
     */
    private boolean forceRefresh;

    /**
     * Stores the URL in the section's field and shows the progress bar before loading. For a
     * sectionType_ outside 1 to 3 the request still runs, but no field changes and the response is
     * discarded, because the listener's switch has no matching case.
     */
    public void setUrlAndLoad(String url, int sectionType_) {
        selectedType = sectionType_;
        switch (sectionType_){
            case 1:
                bookUrl = url;
                showLoading();
                break;
            case 2:
                magazineUrl = url;
                showLoading();
                break;
            case 3:
                newspaperUrl = url;
                showLoading();
                break;
        }
        loadWidgetById(url);
    }

    private void loadWidgetById(String topUrl){
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(topUrl);
        // The key string ends with topUrl, so each widget URL gets its own key. A pull to refresh
        // does not take the cached copy.
        long cacheDuration = forceRefresh ? DurationInMillis.ALWAYS_EXPIRED : 7200000L;
        // Cleared right after reading, so only this one request bypasses the cache.
        forceRefresh = false;
        spiceManager.execute(request,"key_v3_melnevex_get_by_widget" + topUrl, cacheDuration,new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
                // Unlike the chart loaders, a failure here clears the spinners and shows the error
                // toast.
                showFetchError();
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((WidgetRequestResult)o);
            }

            public void handleResult(WidgetRequestResult result){
                if(checkResult(result)){
                    switch (selectedType) {
                        case 1:
                            // Refilling the list in place keeps the same object that widgets, and
                            // any list earlier handed to the router, already point to.
                            bookWidgets.clear();
                            bookWidgets.addAll(result.getResult().getSubListSubwidgets());
                            showWidgets(bookWidgets);
                            hideLoading();
                            break;
                        case 2:
                            magazineWidgets.clear();
                            magazineWidgets.addAll(result.getResult().getSubListSubwidgets());
                            showWidgets(magazineWidgets);
                            hideLoading();
                            break;
                        case 3:
                            newspaperWidgets.clear();
                            newspaperWidgets.addAll(result.getResult().getSubListSubwidgets());
                            showWidgets(newspaperWidgets);
                            hideLoading();
                            break;

                    }
                }
            }
        });

    }


    /**
     * Creates the loading dialog only once, on first use.
     */
    private void ensureLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper(getActivity());
        }
    }
    /**
     * Hides the dialog and fires the cancel callback if one is set. The dialog must already exist,
     * which onCreate ensures.
     */
    private void hideAllLoading() {
        loadingDialog.hide();
        if (loadingHelper != null) {
            loadingHelper.onCancel();
        }
    }
}
