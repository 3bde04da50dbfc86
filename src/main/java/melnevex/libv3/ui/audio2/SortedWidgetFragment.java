/*
 * Shows a grid of shop widgets whose sort options are set by the server. loadTypeOne or
 * loadTypeTwo fetches a sort-definition widget. bindSortIds maps its sub-widget titles to ids and
 * reveals the matching buttons, setRequestResult stores the response, and ensureDialog picks the
 * starting sort mode. updateSortMode builds a cache key and calls showMessage, which fetches the
 * sorted list into items and rebuilds the grid adapter. Scrolling to the end pages in 48 more
 * entries through loadMoreSubWidgets, and widgetListener callbacks set sortType before opening
 * links through ShopActionHelper.
 */
package melnevex.libv3.ui.audio2;

import android.text.TextUtils;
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
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

/**
 * Sort state such as query, category, subCategory, sortParam, filterParam, searchText, items,
 * cachedItems and loadPending is inherited from SortedListFragment and shared by the request
 * callbacks below.
 */
public class SortedWidgetFragment extends SortedListFragment<WidgetInfo>
{
    /**
     * The sort-definition response. ensureDialog reads its default sort from it, and grid clicks
     * read its title, so it must be set before either runs.
     */
    private WidgetRequestResult requestResult;

    /**
     * Stays -1 until a widgetListener callback sets a code. It is read when a ShopActionHelper is
     * built, so each callback sets it before opening a link.
     */
    private int sortType = -1;

    public SortedWidgetFragment(int tabType, FragmentCallback callback)
    {
        super(tabType, callback);

        // These prefixes are joined with a sub-widget id to form searchText, which becomes part of
        // showMessage's cache key. For example, sortRank plus category "r1" gives
        // "internaltest_rankr1".
        sortDefault = "internaltest_default";
        sortRank = "internaltest_rank";
        sortInvertRank = "internaltest_invertrank";
        sortDate = "internaltest_date";
        sortInvertDate = "internaltest_invertdate";
        sortPrice = "internaltest_price";
        sortInvertPrice = "internaltest_invertprice";
        sortTitle = "internaltest_title";
        sortInvertTitle = "internaltest_inverttitle";
    }

    @Override
    protected void loadTypeOne()
    {
        // Get feature book internal test widget info to obtain sort ids.
        final SpringAndroidSpiceRequest requestSortIds = ObServiceContext.getInstance().requestGetWidgetByID("0.feature.book.internaltest.sort");
        // On failure only the dialogs are dismissed, so the sort buttons stay in whatever state
        // the layout gave them and no list request is made.
        spiceManager.execute(requestSortIds, new RequestListener()
        {
            @Override
            public void onRequestSuccess(Object o)
            {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                dismissDialogs();
            }

            public void handleResult(WidgetRequestResult requestResult)
            {
                dismissDialogs();

                // Only a response carrying a sub-widget list goes on. Any other response leaves
                // the sort ids unbound.
                if (hasSubWidgets(requestResult) && requestResult.getResult().getSubListSubwidgets() != null)
                {
                    bindSortIds(requestResult.getResult().getSubListSubwidgets());
                    // This call must come before showProgress. ensureDialog reads requestResult,
                    // and updateSortMode returns at once when cachedItems is empty.
                    setRequestResult(requestResult);
                    showProgress();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Same flow as loadTypeOne, but it asks for the magazine sort-definition widget instead of the
     * book one.
     */
    @Override
    protected void loadTypeTwo()
    {
        // Get magazine internal test widget info to obtain sort ids.
        final SpringAndroidSpiceRequest requestSortIds = ObServiceContext.getInstance().requestGetWidgetByID("0.feature.magazine.internaltest.sort");
        spiceManager.execute(requestSortIds, new RequestListener()
        {
            @Override
            public void onRequestSuccess(Object o)
            {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                dismissDialogs();
            }

            public void handleResult(WidgetRequestResult requestResult)
            {
                dismissDialogs();

                if (hasSubWidgets(requestResult) && requestResult.getResult().getSubListSubwidgets() != null)
                {
                    bindSortIds(requestResult.getResult().getSubListSubwidgets());
                    setRequestResult(requestResult);
                    showProgress();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Titles are matched exactly and case-sensitively, and titles outside the five known ones are
     * ignored. If two entries share a title, the later id wins. "Default" and "Rank" both reveal
     * rankButton.
     */
    private void bindSortIds(List<WidgetInfo> widgetInfoList)
    {
        int size = widgetInfoList.size();

        for (int i = 0; i < size; i++)
        {
            if ("Default".equals(widgetInfoList.get(i).getTitle()))
            {
                query = widgetInfoList.get(i).getId();

                rankButton.setVisibility(View.VISIBLE);
            }
            else if ("Rank".equals(widgetInfoList.get(i).getTitle()))
            {
                category = widgetInfoList.get(i).getId();

                rankButton.setVisibility(View.VISIBLE);
            }
            else if ("Date".equals(widgetInfoList.get(i).getTitle()))
            {
                subCategory = widgetInfoList.get(i).getId();

                dateButton.setVisibility(View.VISIBLE);
            }
            else if ("Price".equals(widgetInfoList.get(i).getTitle()))
            {
                sortParam = widgetInfoList.get(i).getId();

                priceButton.setVisibility(View.VISIBLE);
            }
            else if ("Title".equals(widgetInfoList.get(i).getTitle()))
            {
                filterParam = widgetInfoList.get(i).getId();

                titleButton.setVisibility(View.VISIBLE);
            }
        }

        // The count covers every entry, matched or not. Two entries with unknown titles would
        // still show filterLayout.
        if (widgetInfoList.size() > 1)
        {
            filterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any exception while reading the response, including one from a null data argument, yields
     * false rather than propagating.
     */
    private boolean hasSubWidgets(WidgetRequestResult data)
    {
        boolean valid = false;

        try
        {
            if (data.getResult() != null && data.getResult().getSubListSubwidgets() != null)
            {

                valid = true;
            }
        }
        catch (Exception e)
        {
        }

        return valid;
    }

    private void showProgress()
    {
        ensureDialog();
    }

    /**
     * Maps the server's default sort title to a mode number. An empty default falls back to the
     * first sub-widget's title, so "" with a first title "Price" gives mode 3. A null or
     * unrecognised title, such as "Popular", gives mode 0.
     */
    private void ensureDialog()
    {
        String defaultSort = requestResult.getResult().getDefaultSort();

        if ("".equals(defaultSort) && !requestResult.getResult().getSubListSubwidgets().isEmpty())
        {
            defaultSort = requestResult.getResult().getSubListSubwidgets().get(0).getTitle();
        }

        if ("Date".equals(defaultSort))
        {
            updateSortMode(2);
        }
        else if ("Rank".equals(defaultSort))
        {
            updateSortMode(1);
        }
        else if ("Price".equals(defaultSort))
        {
            updateSortMode(3);
        }
        else if ("Title".equals(defaultSort))
        {
            updateSortMode(4);
        }
        else
        {
            updateSortMode(0);
        }

        // updateSortButtons runs after the mode is set, so it sees the new sortMode.
        updateSortButtons();
    }

    /**
     * Passes the list to the inherited setItems. loadMoreSubWidgets calls it with the same items
     * list it has just appended to.
     */
    public void setSubWidgets(List<WidgetInfo> adapter)
    {
        this.setItems(adapter);
    }

    public void setRequestResult(WidgetRequestResult requestResult)
    {
        this.requestResult = requestResult;

        // cachedItems holds the sort options, not the grid rows. updateSortMode only uses it to
        // check that sort options exist.
        this.cachedItems = requestResult.getResult().getSubListSubwidgets();
    }

    /**
     * Modes 0–4 sort by the bound id, and modes 5–8 reuse the Rank, Date, Price and Title ids with
     * ".desc" appended. For example, mode 6 with subCategory "d7" sets searchText to
     * "internaltest_invertdated7" plus ".desc" and requests id "d7.desc". searchText is assigned
     * before showMessage because showMessage builds its cache key from it.
     */
    @Override
    protected void updateSortMode(int mode)
    {
        if (cachedItems.isEmpty())
        {
            return;
        }

        sortMode = mode;

        switch (sortMode)
        {
            case 0:
                keyDefault = sortDefault + query;
                searchText = keyDefault;
                showMessage(query);
                break;
            case 1:
                keyRank = sortRank + category;
                searchText = keyRank;
                showMessage(category);
                break;
            case 2:
                keyDate = sortDate + subCategory;
                searchText = keyDate;
                showMessage(subCategory);
                break;
            case 3:
                keyPrice = sortPrice + sortParam;
                searchText = keyPrice;
                showMessage(sortParam);
                break;
            case 4:
                keyTitle = sortTitle + filterParam;
                searchText = keyTitle;
                showMessage(filterParam);
                break;
            case 5:
                keyInvertRank = sortInvertRank + category + ".desc";
                searchText = keyInvertRank;
                showMessage(category + ".desc");
                break;
            case 6:
                keyInvertDate = sortInvertDate + subCategory + ".desc";
                searchText = keyInvertDate;
                showMessage(subCategory + ".desc");
                break;
            case 7:
                keyInvertPrice = sortInvertPrice + sortParam + ".desc";
                searchText = keyInvertPrice;
                showMessage(sortParam + ".desc");
                break;
            case 8:
                keyInvertTitle = sortInvertTitle + filterParam + ".desc";
                searchText = keyInvertTitle;
                showMessage(filterParam + ".desc");
                break;
            // A mode outside 0–8 shows a toast and sends no request, but sortMode keeps the bad
            // value.
            default:
                Toast.makeText(getActivity(), "Something went wrong with data sort.", Toast.LENGTH_SHORT).show();
                break;
        }

        // Reached by every mode once the empty check passes. Clearing the flag lets the next
        // scroll to the bottom request a page for the new sort.
        loadPending = false;
    }

    /**
     * Fetches the widget named by sort, with the response cached under a key built from searchText
     * for 60*60*1000*2 = 7,200,000 ms, which is two hours. lastQuery is set first, so a page
     * request already in flight for an older sort is discarded when it returns.
     */
    private void showMessage(String sort)
    {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(sort);

        lastQuery = sort;

        spiceManager.execute(request, "key_v3_melnevex_get_by_widget" + searchText, 60 * 60 * 1000 * 2, new RequestListener()
        {
            @Override
            public void onRequestSuccess(Object o)
            {
                handleResult((WidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                dismissDialogs();

                // A pull-to-refresh spinner is stopped only when a refresh is in progress.
                if (isLoading)
                {
                    isLoading = false;

                    stopRefreshing();
                }
            }

            public void handleResult(WidgetRequestResult result)
            {
                dismissDialogs();

                if (isLoading)

                {
                    isLoading = false;

                    stopRefreshing();

                }

                // The whole list is replaced, not merged, so switching sort drops any pages loaded
                // earlier.
                items = result.getResult().getSubListSubwidgets();

                initialized = true;

                // A new adapter and new listeners are installed on every successful sort load.
                applySortButtonStyles();
            }
        });
    }

    /**
     * The adapter's count and rows come from the fragment's items field rather than its own list.
     * This means items appended by paging are counted without building a new adapter.
     */
    private void applySortButtonStyles()
    {
        final GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);

        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                FeatureBookView view;

                // Recycled views are rebound, so each call must bind the current position's data.
                if (convertView == null)
                {
                    // Create a new item view
                    view = new FeatureBookView(getContext(), spiceManager, widgetListener, tabType);
                }
                else
                {
                    view = (FeatureBookView) convertView;
                }

                // A fresh WidgetInfoAdapter wraps the row's WidgetInfo on every getView call.
                WidgetInfoAdapter adapter = new WidgetInfoAdapter(SortedWidgetFragment.this.items.get(position), tabType);

                view.bind(adapter);

                return view;
            }

            @Override
            public int getCount()
            {
                return SortedWidgetFragment.this.items == null ? 0 : SortedWidgetFragment.this.items.size();
            }
        };

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The handler passes the whole current list and the position, so the detail screen
                // gets the tapped item together with its neighbours.
                openTopSellerList(items.get(position).getLinkUrl(), requestResult.getResult().getTitle(), items, position);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // For example, with first 40, visible 8 and total 48, lastInScreen is 48, which
                // equals the total, so a page at offset 48 of up to 48 items is requested. The
                // non-zero check stops an empty grid, where 0 equals 0, from triggering a load.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                if (lastInScreen != 0 && lastInScreen == totalItemCount && !loadPending)
                {
                    // The flag is set before the request so that repeated onScroll calls at the
                    // bottom send no duplicate page requests.
                    loadPending = true;

                    loadMoreSubWidgets(totalItemCount, 48);
                }
            }
        });
    }

    /**
     * Routes the link into a new BookDetailFragment, then gives the router the display mode and
     * the list with the tapped index.
     */
    private void openTopSellerList(String url, String title, List<WidgetInfo> subWidgetInfoList, int index)
    {
        BookDetailFragment detailFragment = new BookDetailFragment();

        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, detailFragment);

        router.handleUri(url, title);

        router.setDisplayMode(tabType);

        router.setWidgets(subWidgetInfoList, index);
    }

    /**
     * The id is the text after the first "?id=". Tab 1 loads a book. Other tabs look past
     * "magazine" and one more character. For "shop/magazine/issue?id=55" that leaves
     * "issue?id=55", so issue "55" is loaded. For "shop/magazine?id=9" it leaves "id=9", so
     * magazine "9" is loaded.
     */
    private void openMagazineLink(String link)
    {
        final String id = link.substring(link.indexOf("?id=") + "?id=".length(), link.length());

        if (tabType == 1)
        {
            // The second argument is 1 on tab 1 and 2 otherwise. The third is the sortType just
            // set by the calling callback.
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, sortType, spiceManager);

            helper.loadBook(id);
        }
        else
        {
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, sortType, spiceManager);

            final String issueFlag = link.substring("magazine".length() + link.indexOf("magazine") + 1);

            if (issueFlag.contains("issue"))
            {
                String issueId = issueFlag.substring(issueFlag.indexOf("?id=") + "?id=".length());
                helper.loadMagazineIssue(issueId);
            }
            else
            {
                helper.loadMagazine(id);
            }
        }
    }

    /**
     * Requests up to limit entries starting at offset for the current lastQuery.
     */
    private void loadMoreSubWidgets(int offset, int limit)
    {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(lastQuery, offset, limit);

        // The query is captured at send time. If the user switches sort before the page returns,
        // lastQuery differs and the page is dropped.
        final String requestedQuery = lastQuery;

        spiceManager.execute(request, new RequestListener()
        {
            @Override
            public void onRequestSuccess(Object o)
            {
                handleSubWidgets((SubWidgetRequestResult) o);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                // Clearing the flag on failure lets the next scroll to the bottom retry the same
                // offset.
                loadPending = false;
            }

            public void handleSubWidgets(SubWidgetRequestResult result)
            {
                if (!TextUtils.equals(requestedQuery, lastQuery) || result.getResult().size() == 0)
                {
                }
                else
                {
                    // The page is appended to the same items list the grid adapter reads, and the
                    // combined list is then handed to setItems.
                    items.addAll(result.getResult());

                    setSubWidgets(items);
                }
            }
        });
    }

    /**
     * Book callbacks and openWidget, openWidgetSubList and openLink do nothing. Each callback that
     * takes a link stores its own sortType code (0, 3–10) before calling openMagazineLink.
     * showDialog stores 2 and calls the wish-state helpers instead.
     */
    private ShopActions widgetListener = new ShopActions()
    {
        @Override
        public void onBookClick(BookInfo book)
        {

        }

        @Override
        public void onBookDownload(BookInfo book)
        {

        }

        @Override
        public void onBookBuy(BookInfo book)
        {

        }

        @Override
        public void onBookShare(BookInfo book)
        {

        }

        @Override
        public void openDeepLink(String link)
        {
            sortType = 0;

            openMagazineLink(link);
        }

        @Override
        public void openWidget(WidgetInfo widget, String displayStyle)
        {

        }

        @Override
        public void openWidgetSubList(WidgetInfo widget, String sortParam, WidgetInfo activated, int sortMode)
        {

        }

        @Override
        public void openLink(String url, String title)
        {

        }

        @Override
        public void openFilter(String widgetId, FilterDropdown filter)
        {
            // The widget id is treated as a link, so its "?id=" part supplies the id.
            sortType = 3;

            openMagazineLink(widgetId);
        }

        @Override
        public void openFilterPage(String widgetId, FilterDropdown filter, int viewType)
        {
            sortType = 4;

            openMagazineLink(widgetId);
        }

        @Override
        public void showDialog(String dialogType, FilterDropdown filter)
        {
            sortType = 2;

            // On tab 1 only the text after "?id=" is passed to checkWishState. Other tabs pass the
            // whole string to checkWishStateFromUrl.
            final String params = dialogType.substring(dialogType.indexOf("?id=") + "?id=".length());

            if (tabType == 1)
            {
                ShopActionHelper shopActionHelper = new ShopActionHelper(getActivity(), 1, sortType, spiceManager);

                shopActionHelper.checkWishState(params, filter);
            }
            else
            {
                ShopActionHelper shopActionHelper = new ShopActionHelper(getActivity(), 2, sortType, spiceManager);

                shopActionHelper.checkWishStateFromUrl(dialogType, filter);
            }
        }

        @Override
        public void openCategory(String link)
        {
            sortType = 5;

            openMagazineLink(link);
        }

        @Override
        public void openMagazine(String link)
        {
            sortType = 6;

            openMagazineLink(link);
        }

        @Override
        public void openIssue(String link)
        {
            sortType = 7;

            openMagazineLink(link);
        }

        @Override
        public void openAuthor(String link)
        {
            sortType = 8;

            openMagazineLink(link);
        }

        @Override
        public void openTag(String link)
        {
            sortType = 9;

            openMagazineLink(link);
        }

        @Override
        public void openCollection(String link)
        {
            sortType = 10;

            openMagazineLink(link);
        }
    };

}
