/*
 * Shows the user's wish list in a grid. Books or magazines are loaded through the inherited
 * spiceManager, using requests from ObServiceContext. Both load methods handle their results the
 * same way: hide progress, mark the data as loaded, then show either the empty view or the list,
 * ending any pending refresh. Each grid cell is a FeatureBookView whose actions come back through
 * actionListener. Url actions record an action code in actionType and go to requestByUrl, while
 * library actions run ShopActionHelper, with listType choosing the helper mode and operation.
 */
package melnevex.libv3.ui.wishlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.Observable;

import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.GetUserWishBookInfoResult;
import melnevex.libv3.service.shop.GetUserWishMagazineInfoResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.common.BaseListFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;

public class WishlistFragment extends BaseListFragment<WidgetInfo> {
    /**
     * Action code sent with each url request: 0 deep link, 3 filter, 4 filter page, 5 category, 6
     * magazine, 7 issue, 8 author, 9 tag, 10 collection. It is -1 until the first action.
     */
    private int actionType = -1;

    public WishlistFragment(int listType, FragmentCallback pCallback) {
        super(listType, pCallback);
    }

    @Override
    protected void loadBooks() {
        // Always requests with 0 and 48, the same 48 that the scroll listener passes to
        // onScrollChanged.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetUserWishBookInfo(0, 48);
        spiceManager.execute(request, new RequestListener<GetUserWishBookInfoResult>() {
            @Override
            public void onRequestSuccess(GetUserWishBookInfoResult result) {
                handleResult(result);
            }

            // On failure the progress view and refresh indicator are hidden, and dataLoaded keeps
            // its earlier value.
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                refreshing = false;
                setRefreshing(false);
                Toast.makeText(getActivity(), "Failed, Please try again", Toast.LENGTH_SHORT).show();
            }

            public void handleResult(GetUserWishBookInfoResult result) {
                hideProgress();
                dataLoaded = true;
                // An empty result shows the empty view and leaves the current items as they were.
                if (result.getResult().size() == 0) {
                    showEmptyView();
                } else {
                    showListView();
                    // During a pull-to-refresh the flag is cleared before setItems, and
                    // setRefreshing(true) is then called with the new items in place.
                    if (refreshing) {
                        refreshing = false;
                        setItems(result.getResult());
                        setRefreshing(true);
                    } else {
                        setItems(result.getResult());
                    }
                }
            }
        });
    }

    @Override
    protected void loadMagazines() {
        // Same flow as loadBooks, but with the magazine wish-list request and result type.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetUserWishMagazineInfo(0, 48);
        spiceManager.execute(request, new RequestListener<GetUserWishMagazineInfoResult>() {
            @Override
            public void onRequestSuccess(GetUserWishMagazineInfoResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                hideProgress();
                refreshing = false;
                setRefreshing(false);
                Toast.makeText(getActivity(), "Failed, Please try again", Toast.LENGTH_SHORT).show();
            }

            public void handleResult(GetUserWishMagazineInfoResult result) {
                hideProgress();
                dataLoaded = true;
                if (result.getResult().size() == 0) {
                    showEmptyView();
                } else {
                    showListView();
                    if (refreshing) {
                        refreshing = false;
                        setItems(result.getResult());
                        setRefreshing(true);
                    } else {
                        setItems(result.getResult());
                    }
                }
            }
        });
    }

    @Override
    protected void initViews() {
        super.initViews();

        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);
        // Resource id 0 is never inflated, because getView builds FeatureBookView cells itself.
        // getCount reads the inherited items list and returns 0 while that list is null.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {
            @Override
            public View getView(final int position, View view, ViewGroup parent) {
                FeatureBookView itemView = (FeatureBookView) view;
                if (itemView == null) {
                    // A recycled cell is reused; only a new WidgetInfoAdapter, built on each call,
                    // and the sort option change.
                    itemView = new FeatureBookView(getContext(), spiceManager, actionListener, listType);
                }
                WidgetInfoAdapter adapter = new WidgetInfoAdapter(items.get(position), listType);
                itemView.bind(adapter);
                // The cell's sort option is set to its grid position.
                itemView.setSortOption(position);
                return itemView;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Routes by the item's link url and title, and also passes the whole list, the
                // position, this fragment and listType to DeepLinkRouter.
                DeepLinkRouter.openDeepLink(items.get(position).getLinkUrl(), items.get(position).getTitle(), items, position, WishlistFragment.this, spiceManager, listType);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty grid (0 + 0) never fires this check, and requestPending blocks repeats
                // while it is set. For example, first 40 with 8 visible and 48 in total calls
                // onScrollChanged(48, 48).
                if (firstVisibleItem + visibleItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount && !requestPending) {
                    requestPending = true;
                    onScrollChanged(totalItemCount, 48);
                }
            }
        });
    }

    private ShopActions actionListener = new ShopActions() {
        @Override
        public void openWidget(WidgetInfo widget, String key) {

        }

        @Override
        public void openLink(String url, String title) {

        }

        @Override
        public void openWidgetSubList(WidgetInfo widget, String s, WidgetInfo info, int position) {

        }

        @Override
        public void openDeepLink(String url) {
            actionType = 0;
            openUrl(url);
        }

        @Override
        public void openFilter(String url, FilterDropdown filter) {
            actionType = 3;
            int start = url.indexOf("?id=") + "?id=".length();
            String id = url.substring(start, url.length());
            // listType 1 adds the id to the library through helper mode 1; any other type
            // downloads it through mode 2.
            if (listType == 1) {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, actionType, spiceManager);
                helper.addToLibrary(id);
            } else {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, actionType, spiceManager);
                helper.downloadBook(id);
            }

        }

        @Override
        public void openFilterPage(String url, FilterDropdown filter, final int position) {
            actionType = 4;
            // The id is everything after the first '?id='.
            int start = url.indexOf("?id=") + "?id=".length();
            String id = url.substring(start, url.length());
            if (listType == 1) {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, actionType, spiceManager);
                helper.removeFromLibrary(id);
                // This callback is attached after the remove or delete call has been made. It
                // removes the entry at the position captured when this action was issued, then
                // redraws the list.
                helper.setCallback(new ShopActionHelper.ActionCallback() {
                    @Override
                    public void onWishListRemoved() {
                        items.remove(position);
                        refreshView();
                    }

                    @Override
                    public void onWishListAdded() {

                    }
                });
            } else {
                ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, actionType, spiceManager);
                helper.deleteBook(id);
                helper.setCallback(new ShopActionHelper.ActionCallback() {
                    @Override
                    public void onWishListRemoved() {
                        items.remove(position);
                        refreshView();
                    }

                    @Override
                    public void onWishListAdded() {

                    }
                });
            }
        }

        @Override
        public void showDialog(String url, FilterDropdown filter) {
            // actionType is not changed here, so the helper gets the code from the last action, or
            // -1 if there was none; listType is passed as the helper mode as it is.
            int start = url.indexOf("?id=") + "?id=".length();
            String id = url.substring(start, url.length());
            ShopActionHelper helper = new ShopActionHelper(getActivity(), listType, actionType, spiceManager);
            helper.fetchWishState(id, filter);
        }

        @Override
        public void openCategory(String url) {
            actionType = 5;
            openUrl(url);
        }

        @Override
        public void openMagazine(String url) {
            actionType = 6;
            openUrl(url);
        }

        @Override
        public void openIssue(String url) {
            actionType = 7;
            openUrl(url);
        }

        @Override
        public void openAuthor(String url) {
            actionType = 8;
            openUrl(url);
        }

        @Override
        public void openTag(String url) {
            actionType = 9;
            openUrl(url);
        }

        @Override
        public void openCollection(String url) {
            actionType = 10;
            openUrl(url);
        }

        @Override
        public void onBookBuy(BookInfo book) {

        }

        @Override
        public void onBookClick(BookInfo book) {

        }

        @Override
        public void onBookDownload(BookInfo book) {

        }

        @Override
        public void onBookShare(BookInfo book) {

        }
    };

    /**
     * Sends the url together with the action code that actionListener set just before this call.
     */
    protected void openUrl(String url) {
        super.requestByUrl(url, actionType);
    }

    @Override
    public void setPageListener(CancelCallback pPageListener) {
        super.setPageListener(pPageListener);
    }

    @Override
    public void onReload() {
        super.onReload();
    }

    @Override
    public void update(Observable o, Object arg) {
        super.update(o, arg);
    }

}
