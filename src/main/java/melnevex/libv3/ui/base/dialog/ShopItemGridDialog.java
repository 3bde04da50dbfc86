/*
 * A paged grid of DownloadInfo items shown as FeatureBookView cells, which searches books when
 * columnCount is 1 and magazines otherwise. Scrolling to the bottom runs a title search for the
 * next 20 results, wraps each SearchInfo in a SearchInfoAdapter and appends it to items, then
 * loadItems redraws the grid and reports the count. All cells share one ShopActionHandler built in
 * the constructor. Tapping a cell passes its file id to the selection listener. dialogListener
 * opens books or magazines through ShopActionHelper and widget lists through DeepLinkRouter,
 * short-toasting "Fail" on several request failures.
 */
package melnevex.libv3.ui.base.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.v3.download.DownloadInfo;
import melnevex.libv3.R;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.callback.ShopActionHandler;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SearchBookInfoResult;
import melnevex.libv3.service.shop.SearchInfo;
import melnevex.libv3.service.shop.SearchMagazineInfoResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.common.MagazineListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.SearchInfoAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.OfflineStorageManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class ShopItemGridDialog extends MagazineListFragment<DownloadInfo> {

    /**
     * Built once per fragment and handed to every FeatureBookView the adapter creates.
     */
    private ShopActions gridListener;

    public ShopItemGridDialog(List<DownloadInfo> items, int columnCount, String title, ItemCallback callback) {
        super(items, columnCount, title, callback);
        // Runs after super() and after the field initializers, so it receives the inherited
        // spiceManager and columnCount as they stand at that point.
        gridListener = new ShopActionHandler(this, spiceManager, this.columnCount);
    }

    @Override
    protected void initViews() {
        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
        // As in the other grid, getCount and getView read the inherited items list rather than the
        // ArrayAdapter's own storage, and layout id 0 is never used.
        adapter = new ArrayAdapter<DownloadInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // New cells take the appContext captured at construction; a non-null convertView
                // is reused and cast on the assumption that it is a FeatureBookView.
                FeatureBookView itemView = (FeatureBookView) (convertView == null ? new FeatureBookView(appContext, spiceManager, gridListener, columnCount) : convertView);
                itemView.bind(items.get(position));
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
                // Both layouts pass the tapped item's file id as it is, with no URL built around
                // it.
                String id2 = (columnCount == 1) ? items.get(position).getFileId() : items.get(position).getFileId();
                selectionListener.onTextChanged(id2);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // load the next page once the last item is on screen
            public void onScroll(AbsListView view, int firstVisiblePosition, int visibleItemCount, int totalItemCount) {
                // Example: first visible 0, 12 visible, 12 items gives lastInScreen 12 == 12, so a
                // page of 20 starting at offset 12 is requested.
                int lastInScreen = firstVisiblePosition + visibleItemCount;
                // The nonzero test keeps an empty grid from loading; isLoading prevents
                // overlapping page requests.
                if ((lastInScreen != 0) && (lastInScreen == totalItemCount) &&
                        (!isLoading)) {
                    isLoading = true;
                    onRangeChanged(totalItemCount, 20);
                }
            }
        });
    }

    @Override
    protected void loadItems() {
        // Clearing isLoading here re-enables paging only after new items have actually been
        // appended.
        adapter.notifyDataSetChanged();
        isLoading = false;
        selectionListener.onCount(items.size());
    }

    @Override
    protected void onRangeChanged(int start, int count) {
        if(columnCount ==1){
            // The empty string is the second search argument; start and count come from the scroll
            // listener.
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchBookInfo(title,"",start, count);
            spiceManager.execute(request,
                    new RequestListener<SearchBookInfoResult>() {
                        @Override
                        public void onRequestSuccess(SearchBookInfoResult searchInfoResult) {
                            handleResult(searchInfoResult);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            isLoading = false;
                            Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                        }

                        public void handleResult(SearchBookInfoResult result) {
                            // A null result, a null list or an empty list skips loadItems, so
                            // isLoading remains true and scrolling triggers no further search.
                            if (result != null && result.getResult() != null
                                    && result.getResult().size() > 0) {
                                for (SearchInfo book : result.getResult()) {
                                    // Each search hit is wrapped in a SearchInfoAdapter so it can
                                    // be stored in the DownloadInfo list.
                                    items.add(new SearchInfoAdapter(book));
                                }
                                loadItems();
                            }
                        }

                    });
        }else{
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchMagazineInfo(title,"",start, count);
            spiceManager.execute(request,
                    new RequestListener<SearchMagazineInfoResult>() {
                        @Override
                        public void onRequestSuccess(SearchMagazineInfoResult searchInfoResult) {
                            handleResult(searchInfoResult);
                        }

                        @Override
                        public void onRequestFailure(SpiceException spiceException) {
                            isLoading = false;
                            Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                        }

                        public void handleResult(SearchMagazineInfoResult result) {
                            if (result != null && result.getResult() != null
                                    && result.getResult().size() > 0) {
                                for (SearchInfo book : result.getResult()) {
                                    items.add(new SearchInfoAdapter(book));
                                }
                                loadItems();
                            }
                        }

                    });
        }
    }

    @Override
    protected void refreshItems(){
        // Rebuilds issueIds from the codes in issues before any detail request is made.
        issueIds.clear();
        for(int step = 0;step<issues.size();step++){
            issueIds.add(issues.get(step).getCode());
        }
        if(issueIds.size()!= 0) {
            if (columnCount == 1) {
                SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBookInfos(issueIds);
                // Responses are cached under the prefix plus the code list's string form for
                // 7,200,000 ms, which is two hours.
                spiceManager.execute(request, "key_v3_melnevex_page_detial" + issueIds, 2 * 60 * 60 * 1000, new RequestListener<BookRequestResult>() {
                    @Override
                    public void onRequestSuccess(BookRequestResult bookRequestResult) {
                        handleResult(bookRequestResult);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                    }

                    public void handleResult(BookRequestResult result) {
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
                        Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                    }

                    public void handleResult(MagazineRequestResult result) {

                    }
                });
            }
        }
    }

    /**
     * -1 until a shop action assigns a code; openItem and showDialog pass it to ShopActionHelper.
     */
    private int sourceType = -1;
    private ShopActions dialogListener = new ShopActions() {
        @Override
        public void openWidget(WidgetInfo item, String title) {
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
                openWidgetList(item.getLinkUrl(), title, subWidget.getSubListSubwidgets(), position);
            } else {
                String url = (AppConfig.bundlePrefix + "://widget/list?id=" + item.getId());
                openWidgetList(url, title, subWidget.getSubListSubwidgets(), position);
            }
        }

        @Override
        public void openDeepLink(String url) {
            sourceType = 0;
            openItem(url);
        }

        @Override
        public void openFilter(String url, FilterDropdown filter) {
            sourceType = 3;
            openItem(url);
        }

        @Override
        public void openFilterPage(String url, FilterDropdown filter, int position) {
            sourceType = 4;
            openItem(url);
        }

        @Override
        public void showDialog(String url, FilterDropdown filter) {
            sourceType = 2;
            // Book grids look up the wish state by the extracted id with type 1; other grids pass
            // the whole URL with type 2.
            String id = extractId(url);
            if (columnCount == 1) {
                new ShopActionHelper(getActivity(), 1, sourceType, spiceManager).fetchWishState(id, filter);
            } else {
                new ShopActionHelper(getActivity(), 2, sourceType, spiceManager).checkWishStateFromUrl(url, filter);
            }
        }

        @Override
        public void openCategory(String url) {
            sourceType = 5;
            openItem(url);
        }

        @Override
        public void openMagazine(String url) {
            // Codes used here: 0 deep link, 2 dialog, 3 filter, 4 filter page, 5 category, 6
            // magazine, 7 issue, 8 author, 9 tag, 10 collection.
            sourceType = 6;
            openItem(url);
        }

        @Override
        public void openIssue(String url) {
            sourceType = 7;
            openItem(url);
        }

        @Override
        public void openAuthor(String url) {
            sourceType = 8;
            openItem(url);
        }

        @Override
        public void openTag(String url) {
            sourceType = 9;
            openItem(url);
        }

        @Override
        public void openCollection(String url) {
            sourceType = 10;
            openItem(url);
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

        private void openItem(String url) {
            // The activity is fetched from OfflineStorageManager on each call; type 1 with
            // loadBook is used when columnCount is 1, and type 2 with loadMagazine otherwise.
            String id = extractId(url);
            if (columnCount == 1) {
                new ShopActionHelper(OfflineStorageManager.getInstance().getActivity(), 1, sourceType, spiceManager).loadBook(id);
            } else {
                new ShopActionHelper(OfflineStorageManager.getInstance().getActivity(), 2, sourceType, spiceManager).loadMagazine(id);
            }
        }

        // returns the part after "?id=", or the url itself when there is none
        private String extractId(String url) {
            if (url.contains("?id=")) {
                String tempX1 = url;
                String tempX2 = url;
                tempX1 = tempX1.substring(tempX2.indexOf("?id=") + "?id=".length(), tempX1.length());
                return tempX1;
            }
            return url;
        }

        private void openWidgetList(String url, String title, List<WidgetInfo> widgets, int position) {
            BookDetailFragment fragment = new BookDetailFragment();
            // Uses the activity captured in appContext at construction, not the current
            // getActivity().
            DeepLinkRouter router = new DeepLinkRouter(appContext, spiceManager, fragment);
            router.handleUri(url, title);
            router.setDisplayMode(1);
            router.setWidgets(widgets, position);
        }
    };

    /**
     * Initialized after super() returns and before the constructor body runs, so it is already set
     * when gridListener is built and when the adapter creates cells.
     */
    private android.support.v4.app.FragmentActivity appContext = OfflineStorageManager.getInstance().getActivity();
}
