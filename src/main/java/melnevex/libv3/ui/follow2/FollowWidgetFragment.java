/*
 * Shows the user's followed books or magazines in a sortable, paged grid, using shop widget
 * requests run through the inherited spiceManager. loadPrimaryFollows or loadSecondaryFollows
 * fetches a follow widget, and its sub-widgets become items, one per sort order. onWidgetResult
 * picks a starting tab from the widget's default sort, onTabSelected builds that tab's widget ID,
 * and onKeywordChanged fetches it into displayedItems, which the grid adapter reads directly.
 * Scrolling to the end calls onPageLoaded to append further pages, and isLoading keeps these
 * requests from overlapping. Grid taps go to DeepLinkRouter, while actions from each cell's view
 * pass through actionListener and onSearchSubmitted to ShopActionHelper.
 */
package melnevex.libv3.ui.follow2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;
import java.util.Observable;

import melnevex.libv3.R;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.FollowListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.ui.topseller.BookDetailFragment;

/**
 * Two lists are kept apart: items holds the follow widget's sort-variant sub-widgets, addressed by
 * fixed index 0 to 4, while displayedItems holds the entries actually shown and grows as pages
 * arrive.
 */
public class FollowWidgetFragment extends FollowListFragment<WidgetInfo> {
    // action code handed to ShopActionHelper for the last triggered action
    private int lastAction = -1;
    /**
     * Every cell view built in onViewReady gets this listener. The routing callbacks record an
     * action code in lastAction first, because onSearchSubmitted and showDialog pass that code on
     * to ShopActionHelper.
     */
    private ShopActions actionListener = new ShopActions() {
        @Override
        public void openWidget(WidgetInfo widgetInfo, String title) {

        }

        @Override
        public void openLink(String s, String s1) {

        }

        @Override
        public void openWidgetSubList(WidgetInfo widgetInfo, String s, WidgetInfo widgetInfo1, int i) {

        }

        @Override
        public void openDeepLink(String s) {
            // The codes set here and below are 0 and 2 to 10. The assignment must come before
            // onSearchSubmitted, since that method reads lastAction when it builds the helper.
            lastAction = 0;
            onSearchSubmitted(s);
        }

        @Override
        public void openFilter(String s, FilterDropdown filterDropdown) {
            lastAction = 3;
            onSearchSubmitted(s);
        }

        @Override
        public void openFilterPage(String s, FilterDropdown filterDropdown, int i) {
            lastAction = 4;
            onSearchSubmitted(s);
        }

        @Override
        public void showDialog(String s, FilterDropdown filterDropdown) {
            lastAction = 2;
            // The ID is the text after the first "?id=", so "book?id=42" gives "42".
            int startIndex = s.indexOf("?id=");
            String item_id = s.substring(startIndex + "?id=".length(), s.length());
            // Book lists (listType 1) check wish state by the extracted ID with helper mode 1; any
            // other listType passes the whole URL with mode 2.
            if (listType == 1) {
                ShopActionHelper sah = new ShopActionHelper(getActivity(), 1, lastAction, spiceManager);
                sah.checkWishState(item_id, filterDropdown);
            } else {
                ShopActionHelper sah = new ShopActionHelper(getActivity(), 2, lastAction, spiceManager);
                sah.checkWishStateFromUrl(s, filterDropdown);
            }
        }

        @Override
        public void openCategory(String s) {
            lastAction = 5;
            onSearchSubmitted(s);
        }

        @Override
        public void openMagazine(String s) {
            lastAction = 6;
            onSearchSubmitted(s);
        }

        @Override
        public void openIssue(String s) {
            lastAction = 7;
            onSearchSubmitted(s);
        }

        @Override
        public void openAuthor(String s) {
            lastAction = 8;
            onSearchSubmitted(s);
        }

        @Override
        public void openTag(String s) {
            lastAction = 9;
            onSearchSubmitted(s);
        }

        @Override
        public void openCollection(String s) {
            lastAction = 10;
            onSearchSubmitted(s);
        }

        @Override
        public void onBookClick(BookInfo bookInfo) {

        }

        @Override
        public void onBookDownload(BookInfo bookInfo) {

        }

        @Override
        public void onBookBuy(BookInfo bookInfo) {

        }

        @Override
        public void onBookShare(BookInfo bookInfo) {

        }
    };

    public FollowWidgetFragment(int state, FragmentCallback callback) {
        super(state, callback);
    }

    @Override
    protected void loadPrimaryFollows() {
        // Requests the book follow widget. The cache key joins the prefix and widget name into
        // "key_v3_melnevex_get_by_widget0.follow_book", so a result cached under that key within
        // the duration can be returned instead of a fresh fetch.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestGetWidgetByID("0.follow_book");
        // cached for two hours
        spiceManager.execute(req, "key_v3_melnevex_get_by_widget" + "0." + "follow_book", 7200000L, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult widgetRequestResult) {
                handleResult(widgetRequestResult);
            }

            @Override
            public void onRequestFailure(SpiceException e) {

            }

            public void handleResult(WidgetRequestResult result) {
                // releaseResources runs first. When hasSubWidgets rejects the result,
                // onWidgetResult is skipped, and tabs and grid keep their current state.
                releaseResources();
                if (hasSubWidgets(result)) {
                    onWidgetResult(result);
                }
            }
        });
    }

    @Override
    protected void loadSecondaryFollows() {
        // Same flow as loadPrimaryFollows, but for the "0.follow_magazine" widget under its own
        // cache key.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestGetWidgetByID("0.follow_magazine");
        // cached for two hours
        spiceManager.execute(req, "key_v3_melnevex_get_by_widget" + "0." + "follow_magazine", 7200000L, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult widgetRequestResult) {
                handleResult(widgetRequestResult);
            }

            @Override
            public void onRequestFailure(SpiceException e) {

            }

            public void handleResult(WidgetRequestResult result) {
                releaseResources();
                if (hasSubWidgets(result)) {
                    onWidgetResult(result);
                }
            }
        });
    }

    @Override
    protected void onWidgetResult(WidgetRequestResult result) {
        // widgetResult is kept because the grid click handler later reads its title. items needs
        // at least five entries, because onTabSelected indexes up to item 4 directly.
        widgetResult = result;
        items = result.getResult().getSubListSubwidgets();
        // The default sort picks the opening tab: "Date" gives 2, "Rank" 1, "Price" 3, "Title" 4,
        // and anything else 0. selectedTab is set again after onTabSelected because that method
        // sets it only when items is non-empty, and applyThemedTabStyles runs after that
        // assignment.
        if (widgetResult.getResult().getDefaultSort().equals("Date")) {
            onTabSelected(2);
            selectedTab = 2;
            applyThemedTabStyles();
        } else if (widgetResult.getResult().getDefaultSort().equals("Rank")) {
            onTabSelected(1);
            selectedTab = 1;
            applyThemedTabStyles();
        } else if (widgetResult.getResult().getDefaultSort().equals("Price")) {
            onTabSelected(3);
            selectedTab = 3;
            applyThemedTabStyles();
        } else if (widgetResult.getResult().getDefaultSort().equals("Title")) {
            onTabSelected(4);
            selectedTab = 4;
            applyThemedTabStyles();
        } else {
            onTabSelected(0);
        }
    }

    @Override
    protected void onTabSelected(int key) {
        // With no sort widgets, no request is sent and both selectedTab and isLoading stay as they
        // were.
        if (!items.isEmpty()) {
            selectedTab = key;
            // The suffix from the current filter is appended to every keyword built below.
            String tabSuffix = getTabSuffix(currentFilter);
            String keyword;
            // Tabs 0 to 4 use the widget at the same index. Tabs 5 to 8 reuse widgets 1 to 4 with
            // ".desc" before the suffix. For example, tab 6 with widget 2's ID "w2" and suffix
            // "_x" gives keyword "w2.desc_x" and subtitle "myfollow_invertdatew2.desc_x", which is
            // also stored in sortKeyInvertDate.
            switch (selectedTab) {
                case 0:
                    keyword = items.get(0).getId() + tabSuffix;
                    subtitle = "myfollow_default" + keyword;
                    sortKeyDefault = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 1:
                    keyword = items.get(1).getId() + tabSuffix;
                    subtitle = "myfollow_rank" + keyword;
                    sortKeyRank = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 2:
                    keyword = items.get(2).getId() + tabSuffix;
                    subtitle = "myfollow_date" + keyword;
                    sortKeyDate = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 3:
                    keyword = items.get(3).getId() + tabSuffix;
                    subtitle = "myfollow_price" + keyword;
                    sortKeyPrice = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 4:
                    keyword = items.get(4).getId() + tabSuffix;
                    subtitle = "myfollow_title" + keyword;
                    sortKeyTitle = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 5:
                    keyword = items.get(1).getId() + ".desc" + tabSuffix;
                    subtitle = "myfollow_invertrank" + keyword;
                    sortKeyInvertRank = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 6:
                    keyword = items.get(2).getId() + ".desc" + tabSuffix;
                    subtitle = "myfollow_invertdate" + keyword;
                    sortKeyInvertDate = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 7:
                    keyword = items.get(3).getId() + ".desc" + tabSuffix;
                    subtitle = "myfollow_invertprice" + keyword;
                    sortKeyInvertPrice = subtitle;
                    onKeywordChanged(keyword);
                    break;
                case 8:
                    keyword = items.get(4).getId() + ".desc" + tabSuffix;
                    subtitle = "myfollow_inverttitle" + keyword;
                    sortKeyInvertTitle = subtitle;
                    onKeywordChanged(keyword);
                    break;
                // A key below 0 or above 8 only shows a toast and sends no request.
                default:
                    Toast.makeText(getActivity(), "Something went wrong with data sort.", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Clearing the flag here lets end-of-grid paging resume after a tab change, even if an
            // earlier page request was still marked in progress.
            isLoading = false;
        }
    }

    @Override
    protected void onKeywordChanged(String newKeyword) {
        // The keyword is stored before the request because onPageLoaded pages through
        // searchKeyword. Unlike the follow loaders, this request passes no cache key.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestGetWidgetByID(newKeyword);
        searchKeyword = newKeyword;
        spiceManager.execute(req, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                showEmptyState();
            }

            public void handleResult(WidgetRequestResult result) {
                releaseResources();
                hideProgress();
                // The first page replaces displayedItems rather than appending to it, so switching
                // tabs drops earlier pages.
                displayedItems = result.getResult().getSubListSubwidgets();
                if (displayedItems.isEmpty()) {
                    showEmptyState();
                } else {
                    // setDisplayedItems refreshes the adapter and clears isLoading; the empty path
                    // leaves isLoading untouched.
                    setDisplayedItems(displayedItems);
                    showGrid();
                }
                // Set on both the empty and the filled path, but not when the request fails.
                isDataLoaded = true;
            }
        });
    }

    @Override
    protected void onViewReady() {
        GridView gearContainer = (GridView) rootView.findViewById(R.id.grid_view);
        // The adapter's own array stays empty, and resource 0 is passed because getView builds its
        // own views. Both getCount and getView read displayedItems, so replacing that field and
        // calling notifyDataSetChanged is enough to redraw.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast of a recycled cell holds because every view this adapter returns is a
                // FeatureBookView. Each cell is rebound to the entry at its position every time.
                FeatureBookView view = convertView == null
                        ? new FeatureBookView(getContext(), spiceManager, actionListener, listType)
                        : (FeatureBookView) convertView;

                view.bind(new WidgetInfoAdapter(displayedItems.get(position), listType));
                return view;
            }

            @Override
            public int getCount() {
                return displayedItems == null ? 0 : displayedItems.size();
            }
        };

        gearContainer.setAdapter(adapter);
        gearContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on widgetResult having been set by onWidgetResult. Passes the tapped
                // entry's link URL, the follow widget's title, the whole list and the index.
                onSectionLoaded(displayedItems.get(i).getLinkUrl(), widgetResult.getResult().getTitle(), displayedItems, i);
            }
        });

        gearContainer.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the end of the grid is visible
                int lastItemIndex = firstVisibleItem + visibleItemCount;
                // The non-zero check stops an empty grid, where 0 equals 0, from triggering a
                // load. isLoading is set before the request so the repeated scroll callbacks don't
                // send duplicate pages. It is cleared by setDisplayedItems, onTabSelected or a
                // failed page request.
                if (lastItemIndex != 0 && lastItemIndex == totalItemCount && !isLoading) {
                    isLoading = true;
                    // Pages hold 48 entries and start at the current count, so with 48 shown the
                    // next request asks for entries 48 to 95.
                    onPageLoaded(totalItemCount, 48);
                }
            }
        });
    }

    @Override
    protected void onPageLoaded(int start, int size) {
        // Paging uses searchKeyword, so it follows whichever tab onKeywordChanged loaded last.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest req = ObServiceContext.getInstance().requestGetSubWidgetInfo(searchKeyword, start, size);
        spiceManager.execute(req, new RequestListener<SubWidgetRequestResult>() {
            @Override
            public void onRequestSuccess(SubWidgetRequestResult result) {
                handleSubWidgets(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Clearing the flag on failure lets the next scroll to the end retry from the same
                // start.
                isLoading = false;
            }

            public void handleSubWidgets(SubWidgetRequestResult subWidgetResult) {
                // An empty page leaves isLoading true, so later scroll callbacks send no more
                // requests until setDisplayedItems or onTabSelected clears it.
                if (subWidgetResult.getResult().size() != 0) {
                    // New entries are appended in place to the list the adapter reads, and
                    // setDisplayedItems then refreshes the grid and clears isLoading.
                    displayedItems.addAll(subWidgetResult.getResult());
                    setDisplayedItems(displayedItems);
                }
            }
        });
    }

    @Override
    protected void setDisplayedItems(List<WidgetInfo> items) {
        // adapter is created in onViewReady, which must run before this is called.
        displayedItems = items;
        adapter.notifyDataSetChanged();
        isLoading = false;
    }

    @Override
    protected void onSearchSubmitted(String url) {
        // item_id is the text after the first "?id=", so "x/book?id=17" gives "17".
        String item_id = url.substring(url.indexOf("?id=") + "?id=".length(), url.length());
        if (listType == 1) {
            ShopActionHelper sah = new ShopActionHelper(getActivity(), 1, lastAction, spiceManager);
            sah.loadBook(item_id);
        } else {
            ShopActionHelper sah = new ShopActionHelper(getActivity(), 2, lastAction, spiceManager);
            // For non-book lists, the text after "magazine" plus one separator character decides
            // the route. For example, "shop/magazine/issue?id=5" leaves "issue?id=5", which
            // contains "issue", so issue "5" is loaded; otherwise the magazine is loaded by
            // item_id.
            int startIndex = url.indexOf("magazine");
            String toContinue = url.substring((startIndex + "magazine".length()) + 1, url.length());
            if (toContinue.contains("issue")) {
                String magID;
                int magStart = toContinue.indexOf("?id=");
                magID = toContinue.substring(magStart + "?id=".length(), toContinue.length());
                sah.loadMagazineIssue(magID);
            } else {
                sah.loadMagazine(item_id);
            }
        }
    }

    @Override
    protected void onSectionLoaded(String searchKey, String subtitle, List<WidgetInfo> widgets, int position) {
        // A new BookDetailFragment and router are built on each tap. The subtitle parameter
        // carries the follow widget's title from the grid click, not the subtitle field.
        BookDetailFragment bookDetailFragment = new BookDetailFragment();
        DeepLinkRouter mDeepLinkRouter = new DeepLinkRouter(getActivity(), spiceManager, bookDetailFragment);
        // The URI is handed over before the display mode and widget list are set on the router.
        mDeepLinkRouter.handleUri(searchKey, subtitle);
        mDeepLinkRouter.setDisplayMode(listType);
        mDeepLinkRouter.setWidgets(widgets, position);
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }
}
