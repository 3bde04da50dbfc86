/*
 * Loads one of two fixed new-release widgets, uses its sub-widgets to find which sort options
 * exist and which widget id serves each, and shows the chosen sort's items in a paged grid. A load
 * runs loadTypeOne or loadTypeTwo, then applySubWidgetVisibility, setRequestResult, showProgress,
 * ensureDialog, updateSortMode, showMessage and finally applySortButtonStyles, with every network
 * call going through the inherited spiceManager. The stored sub-widget ids, requestResult,
 * cachedItems, items and lastQuery are state shared by these steps, so the result and ids must be
 * stored before a sort mode is applied. Scrolling to the end of the grid appends pages of 48
 * through loadMoreSubWidgets. Taps on items go to a detail fragment, and link taps go to
 * ShopActionHelper, chosen by tabType.
 */
package melnevex.libv3.ui.newrelease;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import java.util.List;

import melnevex.libv3.R;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.SortedListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;

public class InfoFragment extends SortedListFragment<WidgetInfo> {

    /**
     * Each prefix set here is joined with a sub-widget id in updateSortMode to build searchText,
     * which also becomes the cache key; for example, mode 2 with subCategory "abc" gives
     * "newrelease_date" followed by "abc".
     */
    public InfoFragment(int itemType, FragmentCallback callback) {
        super(itemType, callback);
        sortDefault = "newrelease_default";
        sortRank = "newrelease_rank";
        sortInvertRank = "newrelease_invertrank";
        sortDate = "newrelease_date";
        sortInvertDate = "newrelease_invertdate";
        sortPrice = "newrelease_price";
        sortInvertPrice = "newrelease_invertprice";
        sortTitle = "newrelease_title";
        sortInvertTitle = "newrelease_inverttitle";
    }

    @Override
    protected void loadTypeOne() {
        // Fetches the fixed widget and caches the response for 7200000 ms, two hours, under a key
        // tied to this widget id.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID("0.newrelease_book");
        spiceManager.execute(request, "key_v3_melnevex_get_by_widget0.newrelease_book", 7200000L, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object object) {
                handleResult((WidgetRequestResult) object);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {
                // On failure, dialogs and progress are cleared and a toast is shown; nothing here
                // touches items or the grid.
                dismissDialogs();
                hideProgress();
                Toast.makeText(getActivity(), "Something went wrong while loading data.", Toast.LENGTH_SHORT).show();
            }

            public void handleResult(WidgetRequestResult result) {
                dismissDialogs();
                // When the response has no sub-widget list, only the dialogs are dismissed; no
                // sort is chosen and no grid request is made.
                if (hasSubWidgets(result)) {
                    List<WidgetInfo> subwidgets = result.getResult().getSubListSubwidgets();
                    if (subwidgets != null) {
                        // Must run before showProgress, because updateSortMode builds its request
                        // from the ids stored here, and setRequestResult must run first because
                        // ensureDialog reads requestResult and updateSortMode checks cachedItems.
                        applySubWidgetVisibility(subwidgets);
                        setRequestResult(result);
                        // showProgress is what picks the starting sort and starts the grid
                        // request; hideProgress follows immediately because that request runs
                        // asynchronously.
                        showProgress();
                        hideProgress();
                    }
                }
            }
        });
    }

    @Override
    protected void loadTypeTwo() {
        // Same flow as loadTypeOne, but for the second fixed widget id with its own cache key.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID("0.newrelease_magazine");
        spiceManager.execute(request, "key_v3_melnevex_get_by_widget0.newrelease_magazine", 7200000L, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object object) {
                handleResult((WidgetRequestResult) object);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {
                dismissDialogs();
                hideProgress();
                Toast.makeText(getActivity(), "Something went wrong while loading data.", Toast.LENGTH_SHORT).show();
            }

            public void handleResult(WidgetRequestResult result) {
                dismissDialogs();
                if (hasSubWidgets(result)) {
                    List<WidgetInfo> subwidgets = result.getResult().getSubListSubwidgets();
                    if (subwidgets != null) {
                        applySubWidgetVisibility(subwidgets);
                        setRequestResult(result);
                        showProgress();
                        hideProgress();
                    }
                }
            }
        });
    }

    /**
     * Null until a load succeeds; ensureDialog and the grid's item click both dereference it.
     */
    private WidgetRequestResult requestResult;

    /**
     * Matches each sub-widget title exactly and case-sensitively, stores that sub-widget's id in
     * the field its sort mode reads, and shows its button; "Default" also shows rankButton. Titles
     * matching none are ignored, and a repeated title overwrites the earlier id.
     */
    private void applySubWidgetVisibility(List<WidgetInfo> subWidgets) {
        for (int i = 0; i < subWidgets.size(); i++) {
            if ("Default".equals(subWidgets.get(i).getTitle())) {
                query = subWidgets.get(i).getId();
                rankButton.setVisibility(View.VISIBLE);
            } else if ("Rank".equals(subWidgets.get(i).getTitle())) {
                category = subWidgets.get(i).getId();
                rankButton.setVisibility(View.VISIBLE);
            } else if ("Date".equals(subWidgets.get(i).getTitle())) {
                subCategory = subWidgets.get(i).getId();
                dateButton.setVisibility(View.VISIBLE);
            } else if ("Price".equals(subWidgets.get(i).getTitle())) {
                sortParam = subWidgets.get(i).getId();
                priceButton.setVisibility(View.VISIBLE);
            } else if ("Title".equals(subWidgets.get(i).getTitle())) {
                filterParam = subWidgets.get(i).getId();
                titleButton.setVisibility(View.VISIBLE);
            }
        }
        // Counts every sub-widget, matched or not, so one sub-widget leaves the filter bar hidden.
        if (subWidgets.size() > 1) {
            filterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false for a null result, a null sub-widget list, or any exception, such as a null
     * argument.
     */
    private boolean hasSubWidgets(WidgetRequestResult requestResult) {
        try {
            if (requestResult.getResult() != null) {
                return requestResult.getResult().getSubListSubwidgets() != null;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * Only calls ensureDialog, which chooses and applies the starting sort, so it needs
     * setRequestResult to have run first.
     */
    public void showProgress() {
        ensureDialog();
    }

    private void ensureDialog() {
        // An empty default sort falls back to the first sub-widget's title; for example, if the
        // default is empty and the first title is "Price", the result is mode 3.
        String tempSort = requestResult.getResult().getDefaultSort();
        if ("".equals(tempSort) && !requestResult.getResult().getSubListSubwidgets().isEmpty()) {
            tempSort = requestResult.getResult().getSubListSubwidgets().get(0).getTitle();
        }
        // Any other value, including "Default" or a null default sort, falls through to mode 0.
        if ("Date".equals(tempSort)) {
            updateSortMode(2);
        } else if ("Rank".equals(tempSort)) {
            updateSortMode(1);
        } else if ("Price".equals(tempSort)) {
            updateSortMode(3);
        } else if ("Title".equals(tempSort)) {
            updateSortMode(4);
        } else {
            updateSortMode(0);
        }
        updateSortButtons();
    }

    /**
     * Hands the same list object to the inherited setItems.
     */
    public void showSubWidgets(List<WidgetInfo> sublist) {
        setItems(sublist);

    }

    /**
     * cachedItems is the same sub-widget list; updateSortMode does nothing while it is empty.
     */
    public void setRequestResult(WidgetRequestResult requestResult) {
        this.requestResult = requestResult;
        cachedItems = requestResult.getResult().getSubListSubwidgets();
    }

    /**
     * Set by each link-type callback just before a ShopActionHelper is built, so the helper gets
     * the kind of click that led to it; it stays -1 until the first such callback.
     */
    private int clickType = -1;
    /**
     * Passed to every FeatureBookView the grid creates; the link callbacks record clickType and
     * route through openWidgetLink.
     */
    private ShopActions widgetListener = new ShopActions() {

        @Override
        public void openWidget(WidgetInfo widgetInfo, String id) {

        }

        @Override
        public void openWidgetSubList(WidgetInfo widgetInfo, String id, WidgetInfo widgetInfo2, int index) {

        }

        @Override
        public void openDeepLink(String id) {
            clickType = 0;
            openWidgetLink(id);
        }

        @Override
        public void openFilter(String url, FilterDropdown dropdown) {
            clickType = 3;
            openWidgetLink(url);
        }

        @Override
        public void openFilterPage(String url, FilterDropdown dropdown, int index) {
            clickType = 4;
            openWidgetLink(url);
        }

        @Override
        public void showDialog(String url, FilterDropdown dropdown) {
            // Checks wish state through the helper instead of loading the item.
            clickType = 2;
            // If "?id=" is absent, indexOf gives -1 and the id starts at index 3 of the url.
            int position = url.indexOf("?id=");
            String realId = url.substring(position + "?id=".length(), url.length());
            // Books are checked by extracted id. Any other tabType passes the full url instead.
            if (tabType == 1) {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, clickType, spiceManager);
                helper.checkWishState(realId, dropdown);
            } else {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, clickType, spiceManager);
                helper.checkWishStateFromUrl(url, dropdown);
            }
        }

        @Override
        public void openLink(String id, String title) {

        }

        @Override
        public void openCategory(String id) {
            clickType = 5;
            openWidgetLink(id);
        }

        @Override
        public void openMagazine(String id) {
            clickType = 6;
            openWidgetLink(id);
        }

        @Override
        public void openIssue(String id) {
            clickType = 7;
            openWidgetLink(id);
        }

        @Override
        public void openAuthor(String id) {
            clickType = 8;
            openWidgetLink(id);
        }

        @Override
        public void openTag(String id) {
            clickType = 9;
            openWidgetLink(id);
        }

        @Override
        public void openCollection(String id) {
            clickType = 10;
            openWidgetLink(id);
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

    @Override
    protected void updateSortMode(int mode) {

        // With no cached sub-widgets, sortMode, searchText and loadPending stay as they were and
        // nothing is fetched.
        if (cachedItems.isEmpty()) {
            return;
        }

        sortMode = mode;

        // 0-4: ascending default, rank, date, price, title; 5-8: descending rank, date, price, title
        switch (sortMode) {
            case 0:
                // searchText is set before showMessage because showMessage reads it for its cache
                // key; each key field keeps the last searchText used for its mode.
                searchText = sortDefault + query;
                keyDefault = searchText;
                showMessage(query);
                break;
            case 1:
                searchText = sortRank + category;
                keyRank = searchText;
                showMessage(category);
                break;
            case 2:
                searchText = sortDate + subCategory;
                keyDate = searchText;
                showMessage(subCategory);
                break;
            case 3:
                searchText = sortPrice + sortParam;
                keyPrice = searchText;
                showMessage(sortParam);
                break;
            case 4:
                searchText = sortTitle + filterParam;
                keyTitle = searchText;
                showMessage(filterParam);
                break;
            case 5:
                // The ".desc" suffix changes both the requested widget id and the cache key; for
                // example, category "c1" requests "c1.desc".
                searchText = sortInvertRank + (category + ".desc");
                keyInvertRank = searchText;
                showMessage(category + ".desc");
                break;
            case 6:
                searchText = sortInvertDate + (subCategory + ".desc");
                keyInvertDate = searchText;
                showMessage(subCategory + ".desc");
                break;
            case 7:
                searchText = sortInvertPrice + (sortParam + ".desc");
                keyInvertPrice = searchText;
                showMessage(sortParam + ".desc");
                break;
            case 8:
                searchText = sortInvertTitle + (filterParam + ".desc");
                keyInvertTitle = searchText;
                showMessage(filterParam + ".desc");
                break;
            default:
                // For modes outside 0 to 8, only a toast is shown; the new sortMode is still
                // stored and loadPending is still cleared.
                Toast.makeText(getActivity(), "Something went wrong with data sort.", Toast.LENGTH_SHORT).show();
                break;
        }
        // Cleared as soon as the request is queued, not when it finishes, so scroll paging is
        // re-enabled right away for the new sort.
        loadPending = false;
    }

    /**
     * Saves lastQuery so that loadMoreSubWidgets pages the same widget; responses are cached for
     * two hours per searchText.
     */
    private void showMessage(String query) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(query);
        this.lastQuery = query;
        spiceManager.execute(request, "key_v3_melnevex_get_by_widget" + searchText,
                7200000L,
                new com.octo.android.robospice.request.listener.RequestListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        handleResult((WidgetRequestResult) object);
                    }

                    @Override
                    public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {
                        dismissDialogs();
                        // A running refresh is ended on both failure and success.
                        if (isLoading) {
                            isLoading = false;
                            stopRefreshing();
                        }
                        Toast.makeText(getActivity(), "Something went wrong while loading data.", Toast.LENGTH_SHORT).show();
                    }

                    public void handleResult(WidgetRequestResult result) {
                        dismissDialogs();
                        if (isLoading) {
                            isLoading = false;
                            stopRefreshing();
                        }
                        // Replaces items wholesale, dropping any pages appended under the previous
                        // sort.
                        items = result.getResult().getSubListSubwidgets();
                        initialized = true;
                        // The grid adapter and its listeners are rebuilt each time a sort response
                        // arrives.
                        applySortButtonStyles();
                    }
                });
    }

    private void applySortButtonStyles() {
        GridView listView = (GridView) rootView.findViewById(R.id.grid_view);
        // Resource 0 is never inflated because getView is overridden; getView and getCount read
        // the items field at call time, so they see pages later appended to that list.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View target = convertView;

                // Reuses the recycled view when one is given, and otherwise creates a
                // FeatureBookView wired to widgetListener; binding happens on every call so that
                // reused views show the current position.
                if (target == null)
                    target = new FeatureBookView(getContext(), spiceManager, widgetListener, tabType);

                ((FeatureBookView) target).bind(new WidgetInfoAdapter(items.get(position), tabType));

                return target;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
        };

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the whole list and the tapped position, with the title taken from the
                // top-level result rather than from the item.
                openBookList(items.get(position).getLinkUrl(),
                        requestResult.getResult().getTitle(),
                        items,
                        position);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // For example, first 40, visible 8 and total 48 give 48, which equals the total,
                // so the next page is requested starting at 48.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // The check that lastInScreen is non-zero keeps an empty grid, where the total is
                // 0, from requesting a page.
                if ((lastInScreen != 0 && (lastInScreen == totalItemCount)) && !loadPending) {
                    loadPending = true;
                    loadMoreSubWidgets(totalItemCount, 48);
                }

            }
        });
    }

    /**
     * Builds a detail fragment and lets the router handle the item's url with the widget title,
     * then gives it the display mode and the full list with the tapped index.
     */
    private void openBookList(String url, String title, List<WidgetInfo> items, int index) {
        BookDetailFragment fragment = new BookDetailFragment();
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, fragment);
        router.handleUri(url, title);
        router.setDisplayMode(tabType);
        router.setWidgets(items, index);
    }

    /**
     * Takes the text after "?id=" as the id; tabType 1 loads a book, and any other value goes down
     * the magazine path.
     */
    private void openWidgetLink(String id) {
        int position = id.indexOf("?id=");
        String realId = id.substring(position + "?id=".length(), id.length());
        if (tabType == 1) {
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, clickType, spiceManager);
            helper.loadBook(realId);
        } else {
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, clickType, spiceManager);
            // Skips "magazine" plus one separator character; for example, "x/magazine/issue?id=42"
            // gives "issue?id=42" and loads issue "42". Without "issue", the id taken from the
            // whole url is used instead.
            int slashIndex = id.indexOf("magazine");
            String magazineId;
            String subString = id.substring(slashIndex + "magazine".length() + 1);
            if (subString.contains("issue")) {
                int pos = subString.indexOf("?id=");
                magazineId = subString.substring(pos + "?id=".length());
                helper.loadMagazineIssue(magazineId);
            } else {
                helper.loadMagazine(realId);
            }
        }
    }

    /**
     * Pages the widget saved in lastQuery starting at offset from; it runs without the cache key
     * and expiry that the widget loads use.
     */
    private void loadMoreSubWidgets(int from, int size) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(lastQuery, from, size);
        spiceManager.execute(request,  new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object object) {
                handleResult((SubWidgetRequestResult) object);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException exception) {
                // Only this failure path clears loadPending here, which lets the next scroll to
                // the end retry.
                loadPending = false;
            }

            public void handleResult(SubWidgetRequestResult result) {
                // An empty page returns without changing items or loadPending.
                if(result.getResult().size() == 0) {
                    return;
                }
                // Appends to the same list that the adapter reads, then passes it on to setItems.
                items.addAll(result.getResult());
                showSubWidgets(items);
            }
        });
    }
}
