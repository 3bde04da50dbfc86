/*
 * Shows a grid of top-selling books, magazines or newspapers for one tab type (1, 2 or 3), fetched
 * with RoboSpice requests from ObServiceContext and cached under fixed keys. onStartLoad fetches
 * the category dropdown and the paid chart for the current tab, and each success callback sets a
 * base-class flag so that work is not repeated. Later selections switch between the paid and free
 * charts, or between the ".paid" and ".free" forms of a category key, and then reload. Each tab
 * owns one item list and one current key: scrolling to the end appends pages to that list, and a
 * tap hands the list to DeepLinkRouter.
 */
package melnevex.libv3.ui.topseller;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import melnevex.libv3.R;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.DropdownGridFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.WidgetOrderComparator;
import melnevex.libv3.ui.topseller.items.TopSellerItemView;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;

public class TopSellerListFragment extends DropdownGridFragment<WidgetInfo>{
    /**
     * Dropdown entries for the current tab: an "All" placeholder first, then that tab's
     * categories. setupDropdown fills it and onViewClicked reads it each time the popup opens.
     */
    private List<WidgetInfo> categoryItems = new ArrayList<>();
    /**
     * Tab (1, 2 or 3) whose list should receive the next onLoadByKey result. setSourceKey writes
     * it, and the request callback reads it only when the response arrives, so the most recent
     * setSourceKey call decides which list is replaced.
     */
    private int selectedFilter;
    /**
     * Receives actions from each TopSellerItemView row. The content-opening handlers store a
     * distinct pendingRequestId before calling openContent, which passes that id on to
     * ShopActionHelper. Handlers with empty bodies do nothing when called.
     */
    private ShopActions actionListener = new ShopActions() {
        @Override
        public void openWidget(WidgetInfo widget, String tabKey) {

        }

        @Override
        public void openLink(String linkKey,String headerTitle) {
            // Opens the link with no list context: the item list is null and the position is 0.
            openWidgetList(linkKey, headerTitle, null, 0);
        }

        @Override
        public void openWidgetSubList(WidgetInfo superWidget, String key, WidgetInfo subWidget, int page) {

        }

        @Override
        public void openDeepLink(String lockKey) {
            // Set before openContent because openContent reads pendingRequestId when it builds the
            // ShopActionHelper.
            pendingRequestId = 0;
            openContent(lockKey);
        }

        @Override
        public void openFilter(String key, FilterDropdown filter) {
            pendingRequestId = 3;
            openContent(key);
        }

        @Override
        public void openFilterPage(String key, FilterDropdown filter, int index) {
            pendingRequestId = 4;
            openContent(key);
        }

        @Override
        public void showDialog(String key, FilterDropdown filter) {
            pendingRequestId = 2;
            // Takes the text after the first "?id=". For example, "x?id=42" gives index 1, so the
            // cut starts at 1 + 4 = 5 and yields "42". If "?id=" is absent, indexOf returns -1 and
            // the cut simply drops the first three characters.
            int bookIndex = key.indexOf("?id=");
            String bookKey = key.substring(bookIndex + "?id=".length(), key.length());
            // The book tab checks wish state by the extracted id; magazine and newspaper tabs pass
            // the full key so the helper can work from the URL.
            if (tabType == 1) {
                new ShopActionHelper(getActivity(), 1,
                        pendingRequestId, spiceManager).checkWishState(bookKey, filter);
            } else {
                new ShopActionHelper(getActivity(), 2,
                        pendingRequestId, spiceManager).checkWishStateFromUrl(key, filter);
            }
        }

        @Override
        public void openCategory(String key) {
            pendingRequestId = 5;
            openContent(key);
        }

        @Override
        public void openMagazine(String bookId) {
            pendingRequestId = 6;
            openContent(bookId);
        }

        @Override
        public void openIssue(String bookId) {
            pendingRequestId = 7;
            openContent(bookId);
        }

        @Override
        public void openAuthor(String bid) {
            pendingRequestId = 8;
            openContent(bid);
        }

        @Override
        public void openTag(String bidOrIid) {
            pendingRequestId = 9;
            openContent(bidOrIid);
        }

        @Override
        public void openCollection(String link) {
            pendingRequestId = 10;
            openContent(link);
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
    };

    /**
     * tabType picks the content the fragment shows (1 books, 2 magazines, 3 newspapers); both
     * arguments go to DropdownGridFragment.
     */
    public TopSellerListFragment(int tabType, FragmentCallback listener) {
        super(tabType, listener);
    }

    @Override
    protected void onStartLoad() {
        // isRefreshing becomes true only after the category request succeeds, so the dropdown is
        // fetched again on each start until one load works.
        if (!isRefreshing) {
            setupDropdown();
        }
        // Each branch loads the paid chart for this tab once. The guard flag (isLoadingMore,
        // isFiltered or isEmpty) is set only inside that loader's success path, so a failed load
        // is retried on the next start.
        if (tabType == 1) {
            if (!isLoadingMore) {
                stopRefreshing();
            }
        } else if (tabType == 2) {
            if (!isFiltered) {
                setupViews();
            }
        } else if (tabType == 3) {
            if (!isEmpty) {
                ensureDialog();
            }
        }
    }

    /**
     * Loads the paid book chart, cached for 7,200,000 ms (two hours) under its fixed key. On
     * success it records tabAllKey as the topseller key, keeps the result and shows its
     * sub-widgets.
     */
    private void stopRefreshing() {
        Log.d("topbook", "bookpaid1");
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerBookPaid();
        spiceManager.execute(request, "key_v3_melnevex_topchart_book_paid",
                7200000L, new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        Log.d("topbook", "bookpaid");
                        if (isResultValid(result)) {
                            dismissDialogs();
                            // A key containing "topseller" makes onTypeSelected and onSortChanged
                            // switch charts directly instead of rewriting a ".paid" or ".free"
                            // suffix.
                            tabAllKey = "0.topseller_book_paid";
                            firstTabResult = result;
                            // cachedItems is pointed at the result's own sub-widget list, not a
                            // copy, so later appends and clears in this class change that list.
                            cachedItems = firstTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(cachedItems);
                            // Marks the first paid-book load as done, so onStartLoad skips it from
                            // now on.
                            isLoadingMore = true;
                        }
                    }
                });
    }

    /**
     * Loads the paid magazine chart, mirroring stopRefreshing for tab 2. It keeps the result in
     * secondTabResult and filteredItems, and sets isFiltered once it has succeeded.
     */
    private void setupViews() {
        // Forces the tab type to 2 before the request. onStartLoad only reaches this method when
        // tabType is already 2.
        tabType = 2;
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerMagazinePaid();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_magazine_paid",
                7200000L, new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        if (isResultValid(result)) {
                            dismissDialogs();
                            tabNewKey = "0.topseller_magazine_paid";
                            secondTabResult = result;
                            filteredItems = secondTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(filteredItems);
                            isFiltered = true;
                        }
                    }
                });
    }

    /**
     * Loads the paid newspaper chart for tab 3. It keeps the result in thirdTabResult and
     * sortedItems, and sets isEmpty once it has succeeded so onStartLoad does not reload it.
     */
    private void ensureDialog() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerNewspaperPaid();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_newspaper_paid",
                7200000L,
                new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        if (isResultValid(result)) {
                            dismissDialogs();
                            tabPopularKey = "0.topseller_newspaper_paid";
                            thirdTabResult = result;
                            sortedItems = thirdTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(sortedItems);
                            isEmpty = true;
                        }
                    }
                });
    }

    /**
     * Fetches the top categories (no cache key is given) and builds the dropdown for this tab.
     * Each top-level group whose title contains "book", "magazine" or "newspaper", checked in that
     * order and ignoring case, feeds the matching list.
     */
    private void setupDropdown() {
        Log.d("topbook", "catload1");
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestCategoriesTop();
        spiceManager.execute(request,
                new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        Log.d("topbook", "cateload");
                        if (isResultValid(result)) {
                            List<WidgetInfo> bookItems = new ArrayList<WidgetInfo>();
                            List<WidgetInfo> magazineItems = new ArrayList<WidgetInfo>();
                            List<WidgetInfo> newspaperItems = new ArrayList<WidgetInfo>();
                            // One shared "All" entry is placed at index 0 of all three lists.
                            WidgetInfo all = new WidgetInfo();
                            all.setTitle("All");
                            bookItems.add(0, all);
                            magazineItems.add(0, all);
                            newspaperItems.add(0, all);
                            List<WidgetInfo> subItems = new ArrayList<WidgetInfo>();
                            List<WidgetInfo> subs = result
                                    .getResult().getSubListSubwidgets();

                            for (int i = 0; i < subs.size(); i++) {
                                // Groups with no sub-widgets are skipped before their title is
                                // read.
                                if (subs.get(i).getSubListSubwidgets()
                                        .isEmpty()) {
                                    continue;
                                }
                                String key = subs.get(i).getTitle();
                                subItems.clear();
                                // A title containing both "book" and "magazine" goes to books
                                // only, because the book test runs first.
                                if (key.toLowerCase().contains("book")) {
                                    subItems = subs.get(i).getSubListSubwidgets();
                                    // Sorts the group's own list in place with
                                    // WidgetOrderComparator, then copies it in at index 1 so "All"
                                    // stays first. If two groups match the same word, the later
                                    // group's entries end up ahead of the earlier group's.
                                    Collections.sort(subItems,
                                            new WidgetOrderComparator());
                                    bookItems.addAll(1, subItems);
                                } else if (key.toLowerCase()
                                        .contains("magazine")) {
                                    subItems = subs.get(i).getSubListSubwidgets();
                                    Collections.sort(subItems,
                                            new WidgetOrderComparator());
                                    magazineItems.addAll(1, subItems);
                                } else if (key.toLowerCase()
                                        .contains("newspaper")) {
                                    subItems = subs.get(i).getSubListSubwidgets();
                                    Collections.sort(subItems,
                                            new WidgetOrderComparator());
                                    newspaperItems.addAll(1, subItems);
                                }
                            }
                            // Only the list for this fragment's tab type is kept; the other two
                            // lists are built and then dropped.
                            if (tabType == 1) {
                                setCategoryItems(bookItems);
                            }
                            if (tabType == 2) {
                                setCategoryItems(magazineItems);
                            }
                            if (tabType == 3) {
                                setCategoryItems(newspaperItems);
                            }
                            // Set only on a valid result, so a failed category load is retried on
                            // the next onStartLoad.
                            isRefreshing = true;
                        }
                    }
                });
    }

    /**
     * Returns true only when the result body and its sub-widget list are both non-null. Otherwise,
     * including when reading the result throws (for example a null result), it shows the error
     * toast and dismisses dialogs, and returns false.
     */
    private boolean isResultValid(WidgetRequestResult result) {
        boolean valid = false;
        try {
            if (result.getResult() != null
                    && result.getResult().getSubListSubwidgets() != null) {
                valid = true;
            } else {
                highlightSecondTab();
            }
        } catch (Exception e) {
            highlightSecondTab();
        }

        return valid;
    }

    /**
     * Shows a long "Fetch data error." toast and closes any open dialogs; isResultValid and the
     * onLoadByKey failure path both use it.
     */
    private void highlightSecondTab(){
        Toast.makeText(getActivity(),"Fetch data error.",Toast.LENGTH_LONG).show();
        dismissDialogs();
    }

    @Override
    protected void onInitView() {
        // Builds the adapter over the base class's items list with no layout resource, because
        // each row is a TopSellerItemView created in code.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only rebound. A new row needs the spice manager,
                // the action listener and the tab type.
                TopSellerItemView localView = (TopSellerItemView) convertView;
                if (localView == null) {
                    localView = new TopSellerItemView(getContext(), spiceManager, actionListener, tabType);
                }

                localView.bind(items.get(position));
                // The rank shown is the 0-based grid position passed in.
                localView.setRank(position);
                // On API 11 and above, each row animates by scroll direction. With loadedPage at
                // 10, position 11 slides up and position 9 slides down; loadedPage then takes the
                // new position.
                if (Build.VERSION.SDK_INT > 10) {
                    localView.startAnimation(AnimationUtils.loadAnimation(getContext(), position > loadedPage ? R.anim.item_slide_up : R.anim.item_slide_down));
                    loadedPage = position;
                }
                return localView;
            }

            @Override
            public int getCount() {
                return items.size();
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The category label's current text is used as the header title for the opened
                // list.
                openWidgetItem(items.get(position), tabType, categoryLabel.getText().toString(), position);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with first visible 40, visible count 8 and total 48, lastInScreen
                // is 48 and equals the total, so the next page starting at 48 is requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // An empty grid reports 0 visible items; returning here avoids treating 0 == 0 as
                // the end of the list.
                if (lastInScreen == 0) return;
                if ((lastInScreen == totalItemCount) && !hasMoreData) {
                    // Set before the request so later scroll events at the same end position do
                    // not request the same page again.
                    hasMoreData = true;
                    // Requests up to 48 items, starting at the current item count, for this tab.
                    loadMoreItems(totalItemCount, 48, tabType);
                }
            }
        });
    }

    @Override
    protected void onLoadByKey(String key) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(key);
        spiceManager.execute(request, "key_v3_melnevex_get_by_widget" + key, 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                onResult((WidgetRequestResult) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                // A failed load shows the error toast and hides the loading indicator that
                // setSourceKey started.
                highlightSecondTab();
                hideLoading();
            }

            private void onResult(WidgetRequestResult response) {
                if (isResultValid(response)) {
                    // The tab's list is cleared and refilled in place, so anything holding that
                    // list object sees the new items. A selectedFilter outside 1 to 3 matches no
                    // case, so the result is dropped and loading stays visible.
                    switch (selectedFilter) {
                        case 1: {
                            cachedItems.clear();
                            cachedItems.addAll(response.getResult().getSubListSubwidgets());
                            setItems(cachedItems);
                            hideLoading();
                            break;
                        }
                        case 2: {
                            filteredItems.clear();
                            filteredItems.addAll(response.getResult().getSubListSubwidgets());
                            setItems(filteredItems);
                            hideLoading();
                            break;
                        }
                        case 3: {
                            sortedItems.clear();
                            sortedItems.addAll(response.getResult().getSubListSubwidgets());
                            setItems(sortedItems);
                            hideLoading();
                            break;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onTypeSelected(int displayType) {
        switch (displayType) {
            case 1:
                // An empty key means the tab has not loaded yet, so nothing is switched.
                if (tabAllKey.equals("")) {
                    Log.d("startservice","failll");
                } else {
                    if (tabAllKey.toLowerCase().contains("topseller")) {
                        tabAllKey = "0.topseller_book_paid";
                        setupSwipeRefresh();
                    } else {
                        int lastIndexFree = tabAllKey.indexOf(".free");
                        // A key without ".free" is left as it is and nothing reloads.
                        if (lastIndexFree != -1) {
                            tabAllKey = tabAllKey.substring(0,lastIndexFree)+".paid";
                            setSourceKey(tabAllKey, 1);
                        }
                    }
                }
                break;
            case 2:
                if (tabNewKey.equals("")) {
                } else {
                    if (tabNewKey.toLowerCase().contains("topseller")) {
                        tabNewKey = "0.topseller_magazine_paid";
                        loadPaidMagazine();
                    } else {
                        int lastIndexFree = tabNewKey.indexOf(".free");
                        if (lastIndexFree != -1) {
                            tabNewKey = tabNewKey.substring(0,lastIndexFree)+".paid";
                            setSourceKey(tabNewKey, 2);
                        }
                    }
                }
                break;
            case 3:
                if (tabPopularKey.equals("")) {
                } else {
                    if (tabPopularKey.toLowerCase().contains("topseller")) {
                        tabPopularKey = "0.topseller_newspaper_paid";
                        loadPaidNewspaper();
                    } else {
                        int lastIndexFree = tabPopularKey.indexOf(".free");
                        if (lastIndexFree != -1) {
                            tabPopularKey = tabPopularKey.substring(0,lastIndexFree)+".paid";
                            setSourceKey(tabPopularKey, 3);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onSortChanged(int sortType) {
        switch (sortType) {
            case 1:
                if (tabAllKey.equals("")) {

                } else {
                    if (tabAllKey.toLowerCase().contains("topseller")) {
                        tabAllKey = "0.topseller_book_free";
                        highlightFirstTab();
                    } else {
                        int lastIndexPaid = tabAllKey.indexOf(".paid");
                        if (lastIndexPaid != -1) {
                            tabAllKey = tabAllKey.substring(0,lastIndexPaid)+".free";
                            setSourceKey(tabAllKey, 1);
                        }
                    }
                }
                break;
            case 2:
                if (tabNewKey.equals("")) {

                } else {
                    if (tabNewKey.toLowerCase().contains("topseller")) {
                        tabNewKey = "0.topseller_magazine_free";
                        loadFreeMagazine();
                    } else {
                        int lastIndexPaid = tabNewKey.indexOf(".paid");
                        if (lastIndexPaid != -1) {
                            tabNewKey = tabNewKey.substring(0,lastIndexPaid)+".free";
                            setSourceKey(tabNewKey, 2);
                        }
                    }
                }
                break;
            case 3:
                if (tabPopularKey.equals("")) {

                } else {
                    if (tabPopularKey.toLowerCase().contains("topseller")) {
                        tabPopularKey ="0.topseller_newspaper_free";
                        loadFreeNewspaper();
                    } else {
                        int lastIndexPaid = tabPopularKey.indexOf(".paid");
                        if (lastIndexPaid != -1) {
                            tabPopularKey = tabPopularKey.substring(0,lastIndexPaid)+".free";
                            setSourceKey(tabPopularKey, 3);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onSelectionChanged(int sort,int type) {
        switch (type) {
            case 1:
                if (sort == 0) {
                    tabAllKey = "0.topseller_book_paid";
                    setupSwipeRefresh();
                } else {
                    tabAllKey = "0.topseller_book_free";
                    highlightFirstTab();
                }
                break;
            case 2:
                if (sort == 0) {
                    tabNewKey = "0.topseller_magazine_paid";
                    loadPaidMagazine();
                } else {
                    tabNewKey = "0.topseller_magazine_free";
                    loadFreeMagazine();
                }
                break;
            case 3:
                if (sort == 0) {
                    tabPopularKey = "0.topseller_newspaper_paid";
                    loadPaidNewspaper();
                } else {
                    tabPopularKey ="0.topseller_newspaper_free";
                    loadFreeNewspaper();
                }
                break;
        }
    }

    /**
     * Loads the free book chart under its own cache key and makes cachedItems refer to the new
     * list. Unlike stopRefreshing, it neither dismisses dialogs nor sets any flag.
     */
    private void highlightFirstTab() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestTopsellerBookFree();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_book_free",
                7200000L, new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                        // A failure is only logged; the grid keeps whatever it showed before.
                        Log.d("startservice","fail2"+spiceException.getMessage());
                    }

                    public void onResult(WidgetRequestResult result) {
                        Log.d("startservice","freesuccess");
                        if (isResultValid(result)) {
                            firstTabResult = result;
                            cachedItems = firstTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(cachedItems);
                        }
                    }
                });
    }

    /**
     * Reloads the paid book chart for a switch back from free. It shares its cache key with
     * stopRefreshing, so within two hours it can be served from that cache.
     */
    private void setupSwipeRefresh() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerBookPaid();
        spiceManager.execute(request, "key_v3_melnevex_topchart_book_paid",
                7200000L, new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                        Log.d("startservice","fail1"+spiceException.getMessage());
                    }

                    public void onResult(WidgetRequestResult result) {
                        Log.d("startservice","paidsuccess");
                        if (isResultValid(result)) {
                            firstTabResult = result;
                            cachedItems = firstTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(cachedItems);
                        }
                    }
                });
    }

    /**
     * Reloads the paid magazine chart into secondTabResult and filteredItems. It shares its cache
     * key with setupViews but leaves isFiltered alone.
     */
    private void loadPaidMagazine() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerMagazinePaid();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_magazine_paid",
                7200000L, new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        if (isResultValid(result)) {
                            secondTabResult = result;
                            filteredItems = secondTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(filteredItems);
                        }
                    }
                });
    }

    /**
     * Loads the free magazine chart, cached under its own key, and makes filteredItems refer to
     * the returned list.
     */
    private void loadFreeMagazine() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerMagazineFree();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_magazine_free",
                7200000L,
                new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        if (isResultValid(result)) {
                            secondTabResult = result;
                            filteredItems = secondTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(filteredItems);
                        }
                    }
                });
    }

    /**
     * Reloads the paid newspaper chart into sortedItems, sharing its cache key with ensureDialog.
     */
    private void loadPaidNewspaper() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerNewspaperPaid();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_newspaper_paid",
                7200000L,
                new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        if (isResultValid(result)) {
                            thirdTabResult = result;
                            sortedItems = thirdTabResult.getResult()
                                    .getSubListSubwidgets();
                            setItems(sortedItems);
                        }
                    }
                });
    }

    /**
     * Loads the free newspaper chart. If the list is empty, a short toast says so, and the empty
     * list is still shown.
     */
    private void loadFreeNewspaper() {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestTopsellerNewspaperFree();
        spiceManager.execute(request,
                "key_v3_melnevex_topchart_newspaper_free",
                7200000L,
                new RequestListener() {

                    @Override
                    public void onRequestSuccess(Object result) {
                        onResult((WidgetRequestResult) result);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
                    }

                    public void onResult(WidgetRequestResult result) {
                        if (isResultValid(result)) {
                            thirdTabResult = result;
                            sortedItems = thirdTabResult.getResult()
                                    .getSubListSubwidgets();
                            if (sortedItems.size() == 0) {
                                Toast.makeText(getActivity(), "Non of Free Newspaper", Toast.LENGTH_SHORT).show();
                            }
                            setItems(sortedItems);
                        }
                    }
                });
    }

    @Override
    protected void onViewClicked(View view) {
        if (topSellerView == null) {
            topSellerView = new TopSellerPopup(view, R.layout.widget_popup_menu, false);
            topSellerView.setItemClickListener(queryListener);
            topSellerView.setCategoryListener(titleListener);
        }
        topSellerView.setWidgets(categoryItems);
        topSellerView.show2();
    }

    /**
     * Stores the list reference as given; the popup reads it the next time it opens.
     */
    public void setCategoryItems(List<WidgetInfo> items) {
        this.categoryItems = items;
    }

    /**
     * Opens the tapped item's link, passing the full list for the given tab type and the tapped
     * position. A tab type outside 1 to 3 opens nothing.
     */
    public void openWidgetItem(WidgetInfo widget,int tabType, String title, int position) {
        if (tabType == 1) {
            this.openWidgetList(widget.getLinkUrl(), title, cachedItems, position);
        } else if (tabType == 2) {
            this.openWidgetList(widget.getLinkUrl(), title, filteredItems, position);
        } else if (tabType == 3) {
            this.openWidgetList(widget.getLinkUrl(), title, sortedItems, position);
        }
    }

    private void openWidgetList(String key, String headerTitle, List<WidgetInfo> items, int position) {
        // A new BookDetailFragment is passed to DeepLinkRouter, which handles the URI and then
        // receives the display mode and the list context.
        BookDetailFragment fragment = new BookDetailFragment();
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, fragment);
        router.handleUri(key, headerTitle);
        router.setDisplayMode(tabType);
        router.setWidgets(items, position);
    }

    /**
     * Routes a page request to the loader for the given type; any other type is ignored.
     */
    public void loadMoreItems(int start, int maxSize, int type) {
        if (type == 1) {
            loadSubWidgetsBook(start, maxSize);
        } else if (type == 2) {
            loadSubWidgetsMagazine(start, maxSize);
        } else if (type == 3) {
            loadSubWidgetsNewspaper(start, maxSize);
        }
    }

    /**
     * Requests maxSize sub-widgets of the current book key starting at start. It appends them to
     * cachedItems in place and rebinds the grid.
     */
    private void loadSubWidgetsBook(int start, int maxSize) {
        SpringAndroidSpiceRequest request = ObServiceContext
                .getInstance()
                .requestGetSubWidgetInfo(tabAllKey, start, maxSize);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                onSubResult((SubWidgetRequestResult) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

            }

            public void onSubResult(SubWidgetRequestResult result) {
                List<WidgetInfo> items;
                // If reading the result throws, for example because the result is null, the page
                // is dropped without changing the list.
                try {
                    items = result.getResult();
                } catch (Exception e) {
                    return;
                }
                // A null or empty page leaves the list untouched.
                if (items == null || result.getResult().size() == 0) return;
                cachedItems.addAll(result.getResult());
                setItems(cachedItems);
            }
        });
    }

    /**
     * Same paging as loadSubWidgetsBook, but it uses tabNewKey and appends to filteredItems.
     */
    private void loadSubWidgetsMagazine(int start, int maxSize) {
        SpringAndroidSpiceRequest request = ObServiceContext
                .getInstance()
                .requestGetSubWidgetInfo(tabNewKey, start, maxSize);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                onSubResult((SubWidgetRequestResult) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

            }

            public void onSubResult(SubWidgetRequestResult result) {
                List<WidgetInfo> items;
                try {
                    items = result.getResult();
                } catch (Exception e) {
                    return;
                }
                if (items == null || result.getResult().size() == 0) return;
                filteredItems.addAll(result.getResult());
                setItems(filteredItems);
            }

        });
    }

    /**
     * Same paging as loadSubWidgetsBook, but it uses tabPopularKey and appends to sortedItems.
     */
    private void loadSubWidgetsNewspaper(int start, int maxSize) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance()
                .requestGetSubWidgetInfo(tabPopularKey, start, maxSize);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                onSubResult((SubWidgetRequestResult) result);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {

            }

            public void onSubResult(SubWidgetRequestResult result) {
                List<WidgetInfo> items;
                try {
                    items = result.getResult();
                } catch (Exception e) {
                    return;
                }
                if (items == null || result.getResult().size() == 0) return;
                sortedItems.addAll(result.getResult());
                setItems(sortedItems);
            }
        });
    }

    /**
     * Opens content through ShopActionHelper, tagged with the pendingRequestId the caller set. The
     * id is the text after the first "?id="; for example, "a/magazine/b?id=9" gives "9".
     */
    private void openContent(String key) {
        String bookID = key.substring(key.indexOf("?id=") +
                "?id=".length(), key.length());
        // The book tab loads the id as a book. Other tabs decide between an issue and a magazine
        // from the text that follows "magazine".
        if (tabType == 1) {
            new ShopActionHelper(getActivity(), 1,
                    pendingRequestId, spiceManager).loadBook(bookID);
        } else {
            ShopActionHelper helper = new ShopActionHelper(getActivity(),
                    2, pendingRequestId, spiceManager);
            int magIndex = key.indexOf("magazine");
            // Keeps what follows "magazine" plus one separator character. For
            // "a/magazine/issue?id=3" this is "issue?id=3". If "magazine" is absent, indexOf
            // returns -1 and the cut starts at index 8.
            key = key.substring(magIndex + "magazine".length() + 1);
            // An issue key is loaded by the id that follows its own "?id="; otherwise the magazine
            // is loaded by the id taken from the full key.
            if (key.contains("issue")) {
                int bookIndex = key.indexOf("?id=");
                String issueID = key.substring(bookIndex + "?id=".length());
                helper.loadMagazineIssue(issueID);
            } else {
                helper.loadMagazine(bookID);
            }
        }
    }

    @Override
    protected void onQueryChanged(String query) {
        if (sortIndex == 0) {
            setSourceKey(query + ".paid", tabType);
        } else {
            setSourceKey(query + ".free", tabType);
        }
    }

    /**
     * Stores the key in the tab field chosen by mode and shows loading for modes 1 to 3, then
     * always starts onLoadByKey. selectedFilter must be set before that call, because the response
     * callback reads it to choose which list to refill.
     */
    public void setSourceKey(String key,int mode) {
        selectedFilter = mode;
        switch (selectedFilter) {
            case 1: {
                tabAllKey = key;
                showLoading();
                break;
            }
            case 2: {
                tabNewKey = key;
                showLoading();
                break;
            }
            case 3: {
                tabPopularKey = key;
                showLoading();
                break;
            }
        }
        onLoadByKey(key);
    }
}
