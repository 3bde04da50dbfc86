/*
 * A deprecated paged grid of shop items that shows books when columnCount is 1 and, for any other
 * value, the latest issue of each magazine. Reaching the bottom of the grid runs a title search
 * for the next page of codes and stores the result in issues. refreshItems then fetches full
 * details for those codes and appends them to items in the order the codes were returned, and
 * loadItems redraws the grid and reports the new total. Tapping a cell passes a shop deep-link
 * string to the selection listener. dialogListener routes shop actions either to ShopActionHelper,
 * tagged with a sourceType code, or to a DeepLinkRouter.
 */
package melnevex.libv3.ui.base.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.MagazineInfo;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.MetaBookRequestResult;
import melnevex.libv3.service.shop.MetaMagazineRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.common.MagazineListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;

/**
 * items, columnCount, title, rootView, adapter, isLoading, issues, issueIds, spiceManager and
 * selectionListener are inherited from MagazineListFragment. Every branch in this class tests
 * columnCount == 1 to pick the book path over the magazine path.
 */
@Deprecated
public class LegacyShopItemGridDialog extends MagazineListFragment<BookInfo> {

    public LegacyShopItemGridDialog(List<BookInfo> items, int columnCount, String title, ItemCallback callback) {
        super(items, columnCount, title, callback);
    }

    @Override
    protected void initViews() {
        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
        // The adapter is created with no backing data of its own: getCount and getView both read
        // the inherited items list, so additions to items appear once notifyDataSetChanged is
        // called. The layout id 0 is never inflated because getView is overridden.
        adapter = new ArrayAdapter<BookInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled convertView is reused rather than rebuilt; the cast relies on every
                // cell in this grid coming from this adapter.
                BookItemView itemView = (convertView == null ? new BookItemView(getContext()) : (BookItemView) convertView);
                // isSelected in this class returns false, so every cell is bound as unselected
                // unless a subclass overrides it.
                itemView.bindBook(items.get(position), isSelected(items.get(position)));
                return itemView;
            }

            @Override
            public int getCount() {
                return items.size();
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, an item with code X1 in a one-column grid yields bundlePrefix +
                // "://shop/book/issue?id=X1"; in any other layout the path is shop/magazine/issue
                // instead.
                String url = (columnCount == 1) ? AppConfig.bundlePrefix + "://shop/book/issue?id=" + items.get(position).getCode() : AppConfig.bundlePrefix + "://shop/magazine/issue?id=" +items.get(position).getCode();
                selectionListener.onTextChanged(url);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // load the next page once the last item is on screen
            public void onScroll(AbsListView view, int firstVisiblePosition, int visibleItemCount, int totalItemCount) {
                // Worked case: with first visible position 10, 20 visible cells and 30 items,
                // lastInScreen is 30, which equals the total, so the next page is requested.
                int lastInScreen = firstVisiblePosition + visibleItemCount;
                // The nonzero check stops an empty grid (0 + 0 == 0 items) from triggering a load,
                // and isLoading blocks repeat requests while one is in flight.
                if ((lastInScreen != 0) && (lastInScreen == totalItemCount) &&
                        (!isLoading)) {
                    isLoading = true;
                    // The next page starts at the current item count, so offsets follow what has
                    // already been appended; each page asks for 29 entries.
                    onRangeChanged(totalItemCount, 29);
                }
            }
        });
    }

    @Override
    protected void loadItems() {
        // Redraws from items, clears isLoading so the next scroll to the bottom can fetch again,
        // and reports the new item total.
        adapter.notifyDataSetChanged();
        isLoading = false;
        selectionListener.onCount(items.size());
    }

    @Override
    protected void onRangeChanged(int start, int count) {
        if(columnCount ==1){
            // The search returns only codes; full details are fetched afterwards in refreshItems.
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchBookInfo_Deprecated(title, start, count);
            spiceManager.execute(request,
                    new RequestListener<MetaBookRequestResult>() {
                        @Override
                        public void onRequestSuccess(MetaBookRequestResult metaBookRequestResult) {
                            handleResult(metaBookRequestResult);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            isLoading = false;
                        }

                        public void handleResult(MetaBookRequestResult result) {
                            issues = result.getResult();
                            // With an empty page refreshItems is not called, so isLoading stays
                            // set and the scroll listener requests no further pages.
                            if (issues.size() != 0) {
                                refreshItems();
                            }
                        }

                    });
        }else{
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchMetaMagazineInfo(title, start, count);
            spiceManager.execute(request,
                    new RequestListener<MetaMagazineRequestResult>() {
                        @Override
                        public void onRequestSuccess(MetaMagazineRequestResult metaBookRequestResult) {
                            handleResult(metaBookRequestResult);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            isLoading = false;
                        }

                        public void handleResult(MetaMagazineRequestResult result) {
                            issues = result.getResult();
                            if (issues.size() != 0) {
                                refreshItems();
                            }
                        }

                    });
        }
    }

    @Override
    protected void refreshItems(){
        // Cleared first so each detail request covers only the codes of the page just received.
        issueIds.clear();
        for(int step = 0;step<issues.size();step++){
            issueIds.add(issues.get(step).getCode());
        }
        if(issueIds.size()!= 0) {
            if (columnCount == 1) {
                SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBookInfos(issueIds);
                // The cache key appends the code list's string form to a fixed prefix, so
                // identical code lists share a cached response; entries expire after 2 * 60 * 60 *
                // 1000 = 7,200,000 ms, which is two hours.
                spiceManager.execute(request, "key_v3_melnevex_page_detial" + issueIds, 2 * 60 * 60 * 1000, new RequestListener<BookRequestResult>() {
                    @Override
                    public void onRequestSuccess(BookRequestResult bookRequestResult) {
                        handleResult(bookRequestResult);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        isLoading = false;
                    }

                    // adds the results in the order of the requested codes
                    public void handleResult(BookRequestResult result) {
                        List<BookInfo> temp = new ArrayList<BookInfo>();
                        List<Integer> nums = new ArrayList<Integer>();
                        List<BookInfo> responses = result.getResult();
                        // Example: with requested codes [A, B, C] and responses [C, A], items
                        // gains A and then C, and B is skipped. Removing each matched response
                        // means that a code requested twice matches a separate response each time.
                        for (int loop = 0; loop < issueIds.size(); loop++) {
                            for (int loop2 = 0; loop2 < responses.size(); loop2++) {
                                if (responses.get(loop2).getCode().equals(issueIds.get(loop))) {
                                    items.add(responses.get(loop2));
                                    responses.remove(loop2);
                                    break;
                                }
                            }
                        }
                        loadItems();
                    }
                });
            } else {
                SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineInfo(issueIds);
                spiceManager.execute(request, "key_v3_melnevex_page_detial" + issueIds, 2 * 60 * 60 * 1000, new RequestListener<MagazineRequestResult>() {
                    @Override
                    public void onRequestSuccess(MagazineRequestResult bookRequestResult) {
                        handleResult(bookRequestResult);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        isLoading = false;
                    }

                    // adds the latest issues in the order of the requested codes
                    public void handleResult(MagazineRequestResult result) {

                        List<BookInfo> temp = new ArrayList<BookInfo>();
                        List<Integer> nums = new ArrayList<Integer>();
                        List<MagazineInfo> responses = result.getResult();
                        for (int loop = 0; loop < issueIds.size(); loop++) {
                            for (int loop2 = 0; loop2 < responses.size(); loop2++) {
                                if (responses.get(loop2).getCode().equals(issueIds.get(loop))) {
                                    // Only the magazine's latest issue, a BookInfo, is appended;
                                    // the MagazineInfo itself is not stored.
                                    items.add(responses.get(loop2).getLatestIssueInfo());
                                    responses.remove(loop2);
                                    break;
                                }
                            }
                        }
                        loadItems();
                    }
                });
            }
        }
    }


    /**
     * Each navigation method records a sourceType code before delegating to ShopActionHelper,
     * which receives it; widget and link actions go through openWidgetList instead.
     */
    private ShopActions dialogListener = new ShopActions() {
        @Override
        public void openWidget(WidgetInfo item, String title) {
            // A non-empty link URL on the widget is used as given; otherwise a widget-list URL is
            // built from its id, e.g. id 15 gives bundlePrefix + "://widget/list?id=15".
            if (item.getLinkUrl() != null && !item.getLinkUrl().equals("")) {
                openWidgetList(item.getLinkUrl(), title, null, 0);
            } else {
                String url = (AppConfig.bundlePrefix + "://widget/list?id=" + item.getId());
                openWidgetList(url, title, null, 0);
            }
        }

        @Override
        public void openLink(String url, String title) {
            openWidgetList(url, title, null, 0);
        }

        @Override
        public void openWidgetSubList(WidgetInfo item, String title, WidgetInfo subWidget, int position) {

            if (item.getLinkUrl() != null && !item.getLinkUrl().equals("")) {
                // Same URL choice as openWidget, but the sub-widget's list and the tapped position
                // are also passed to the router.
                openWidgetList(item.getLinkUrl(), title, subWidget.getSubListSubwidgets(), position);
            } else {
                String url = (AppConfig.bundlePrefix + "://widget/list?id=" + item.getId());
                openWidgetList(url, title, subWidget.getSubListSubwidgets(), position);
            }
        }

        @Override
        public void openDeepLink(String url) {
            sourceType = 0;
            openItemById(url);
        }

        @Override
        public void openFilter(String url, FilterDropdown filter) {
            sourceType = 3;
            openItemById(url);
        }

        @Override
        public void openFilterPage(String url, FilterDropdown filter, int position) {
            sourceType = 4;
            openItemById(url);
        }

        @Override
        public void showDialog(String url, FilterDropdown filter) {
            sourceType = 2;
            int index = url.indexOf("?id=");
            String id = url.substring(index + "?id=".length(), url.length());
            // Type 1 is passed here, as it is in openItemById.
            new ShopActionHelper(getActivity(), 1, sourceType, spiceManager).checkWishState(id, filter);
        }

        @Override
        public void openCategory(String url) {
            sourceType = 5;
            openItemById(url);
        }

        @Override
        public void openMagazine(String url) {

        }

        @Override
        public void openIssue(String url) {
            sourceType = 7;
            openItemById(url);
        }

        @Override
        public void openAuthor(String url) {
            sourceType = 8;
            openItemById(url);
        }

        @Override
        public void openTag(String url) {
            sourceType = 9;
            openItemById(url);
        }

        @Override
        public void openCollection(String url) {
            sourceType = 10;
            openItemById(url);
        }

        @Override
        public void onBookClick(BookInfo item) {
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
    /**
     * Stays at -1 until the first shop action sets it.
     */
    private int sourceType = -1;

    /**
     * Always uses type 1 and loadBook, whatever columnCount is; the id is taken after "?id=", as
     * in showDialog.
     */
    private void openItemById(String url) {
        int index = url.indexOf("?id=");
        String id = url.substring(index + "?id=".length(), url.length());
        new ShopActionHelper(getActivity(), 1, sourceType, spiceManager).loadBook(id);
    }

    private void openWidgetList(String url, String title, List<WidgetInfo> widgets, int position) {
        BookDetailFragment f = new BookDetailFragment();
        // A fresh BookDetailFragment and router are made per call; display mode 1 and the widget
        // list are set after handleUri has received the URL and title.
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, f);
        router.handleUri(url, title);
        router.setDisplayMode(1);
        router.setWidgets(widgets, position);
    }

    /**
     * Protected hook for subclasses to mark cells as selected; this class reports no selection.
     */
    protected boolean isSelected(BookInfo book) {
        return false;
    }


}
