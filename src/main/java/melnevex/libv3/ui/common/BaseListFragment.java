/*
 * Base fragment for wish-list grids of books, magazines or audio. onStart starts the two request
 * managers. If the session is logged in and nothing has been loaded, it then calls the subclass
 * hook for the list type. Swipe refresh and the RELOAD, REFRESH and REGISTER events all go through
 * requestData, which evicts the cached result and then calls the same hook. Subclasses build the
 * adapter in initViews and hand over results through setItems. The fragment listens on EventBus
 * from onCreate until onDestroy.
 */
package melnevex.libv3.ui.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.R;
import melnevex.libv3.callback.CancelCallback;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public abstract class BaseListFragment<T> extends Fragment implements Observer {

    protected ArrayAdapter<T> adapter;

    protected List<T> items = new ArrayList<T>();

    protected View rootView;

    // 1 = books, 2 = magazines, 4 = audio
    protected int listType;

    protected LoadingDialogHelper progressDialog;

    /**
     * Checked in onStart; this class never sets it to true, so every start reloads unless a
     * subclass sets it.
     */
    protected boolean dataLoaded;

    protected boolean refreshing;

    /**
     * Cleared by setItems; this class never sets it to true.
     */
    protected boolean requestPending = false;

    protected FragmentCallback listConfig;

    protected CancelCallback pageListener;

    protected SwipeRefreshHelper refreshHelper;

    /**
     * Used for cache eviction in requestData and passed to ShopActionHelper in requestByUrl.
     */
    protected SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    private ApiSpiceService requestManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);

    public ApiSpiceService getRequestManager() {
        return requestManager;
    }

    /**
     * Swipe-to-refresh callback; when the session is logged out, the gesture loads nothing.
     */
    protected CompleteCallback refreshListener = new CompleteCallback() {
        @Override
        public void onComplete() {
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                requestData();
            }
        }
    };

    public BaseListFragment(int type, FragmentCallback config) {
        listType = type;
        listConfig = config;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy, so update stops getting events once the
        // fragment is destroyed.
        EventBus.getInstance().addObserver(this);
        initDialog();
    }

    @Override
    public void onDestroy() {
        EventBus.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. A reused view must first be
        // detached from its old parent, because adding a View that still has a parent throws
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_item_list, container, false);
            setupSwipeRefresh();
            initViews();
            return rootView;
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both managers are started before any loader runs, because the subclass loaders and
        // ShopActionHelper send requests through them.
        requestManager.start(getActivity());
        spiceManager.start(getActivity());
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            if (dataLoaded == false) {
                // Only the book list shows the loading dialog here.
                if (listType == 1) {
                    showProgress(getActivity().getString(R.string.loading));
                    loadBooks();
                } else if (listType == 2) {
                    loadMagazines();
                } else if (listType == 4) {
                    loadAudio();
                }
            }
        } else {
            showEmptyView();
        }
    }

    @Override
    public void onStop() {
        hideProgress();
        spiceManager.shouldStop();
        requestManager.shouldStop();
        // Clears the image loader's memory cache of decoded images while the fragment is stopped.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    protected void refreshView() {
        // With no items the empty message replaces the grid; otherwise the adapter, which must
        // already be set, is invalidated.
        if (items.size() == 0)
            showEmptyView();
        else {
            if (adapter != null)
                adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * handle reload page.
     */
    public void onReload(){

    }

    protected void loadBooks() {
        // implement in inherited class
    }

    protected void loadMagazines() {
        // implement in inherited class
    }

    protected void loadAudio() {
        // implement in inherited class
    }

    protected void showEmptyView() {
        GridView viewList = (GridView) rootView.findViewById(R.id.grid_view);
        TextView viewEmpty = (TextView) rootView.findViewById(R.id.empty_text);

        Spanned msgEmptyHtml;

        // The heading and the note are fixed text, the same for every list type.
        msgEmptyHtml = Html.fromHtml("<h1>" + "Wish List" + "</h1><br>" + "<font color='-1118482'>There is no items found.</font>");
        viewList.setVisibility(View.GONE);
        viewEmpty.setVisibility(View.VISIBLE);
        viewEmpty.setText(msgEmptyHtml);
    }

    protected void showListView() {
        GridView viewList = (GridView) rootView.findViewById(R.id.grid_view);
        TextView viewEmpty = (TextView) rootView.findViewById(R.id.empty_text);
        viewList.setVisibility(View.VISIBLE);
        viewEmpty.setVisibility(View.GONE);
    }

    protected void setupSwipeRefresh() {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        refreshHelper = new SwipeRefreshHelper(getActivity(), refreshLayout, refreshListener);
    }

    protected void setRefreshing(boolean refreshing) {
        // The field is cleared whatever the argument is; the argument only goes to the helper's
        // finishRefresh.
        this.refreshing = false;
        if (refreshHelper != null)
            refreshHelper.finishRefresh(refreshing);
    }

    /**
     * Sets refreshing and removes the cached widget result stored under the key for this list
     * type, so the next load cannot be served from the cache. Then it calls the same loader as
     * onStart. A list type other than 1, 2 or 4 only sets the flag.
     */
    protected void requestData() {
        refreshing = true;
        if (listType == 1) {
            spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_featurewishlistwishlist_book");
            loadBooks();
        } else if (listType == 2) {
            spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_featurewishlistwishlist_magazine");
            loadMagazines();
        } else if (listType == 4) {
            spiceManager.removeDataFromCache(WidgetRequestResult.class, "key_v3_melnevex_featurewishlistwishlist_audio");
            loadAudio();
        }
    }

    protected void initViews() {
        // implement in inherited class
    }

    protected void onScrollChanged(int positionY, int deltaY) {
        // implement in inherited class
    }

    /**
     * The adapter must already exist, or notifyDataSetChanged throws a NullPointerException.
     */
    protected void setItems(List<T> newItems) {
        items = newItems;
        adapter.notifyDataSetChanged();
        requestPending = false;
    }

    public void setPageListener(CancelCallback pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Create loading dialog for showing progress while fetching data.
     */
    protected void initDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    /**
     * Show loading dialog.
     */
    protected void showProgress(String message) {
        // message must not be null, and "" selects the default loading string. Nothing is shown
        // while the fragment has no activity.
        String sMsg = "";
        if (getActivity() != null) {
            sMsg = getActivity().getString(R.string.loading);

            if (message.equals(""))
                progressDialog.show(false, sMsg);
            else
                progressDialog.show(false, message);
        }
    }

    /**
     * Hide loading dialog.
     */
    protected void hideProgress() {
        // progressDialog is created in onCreate through initDialog, so this must not run earlier.
        // The page listener is also told to cancel, and onStop triggers this on every stop.
        progressDialog.hide();
        if (pageListener != null) {
            pageListener.onCancel();
        }
    }

    /**
     * Takes the id that follows the first "?id=" in path. For a book list, "book?id=42" gives "42"
     * to loadBook. Any other list type takes the magazine branch, which keeps the part after
     * "magazine" plus one more character. So "shop/magazine/issue?id=7" leaves "issue?id=7" and
     * loads issue "7", while a path without "issue" loads the magazine with the first id. If
     * "?id=" is absent, indexOf gives -1 and the id is everything from index 3.
     */
    protected void requestByUrl(String path, int requestType) {
        int idpos = path.indexOf("?id=");
        String id = path.substring(idpos + "?id=".length(), path.length());
        if (listType == 1) {
            ShopActionHelper action = new ShopActionHelper(getActivity(), 1, requestType, spiceManager);
            action.loadBook(id);
        } else {
            ShopActionHelper action = new ShopActionHelper(getActivity(), 2, requestType, spiceManager);
            int magazinePos = path.indexOf("magazine");
            path = path.substring(magazinePos + "magazine".length() + 1);
            if (path.contains("issue")) {
                idpos = path.indexOf("?id=");
                id = path.substring(idpos + "?id=".length());
                action.loadMagazineIssue(id);
            } else {
                action.loadMagazine(id);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only BrowseEvent values are handled; any other object sent on the bus is ignored.
        if (data instanceof BrowseEvent) {
            BrowseEvent evt = (BrowseEvent) data;
            // CLEAR empties the list and shows the empty view without asking for data, while
            // RELOAD, REFRESH and REGISTER all fetch again through requestData.
            if (evt.getType() == BrowseEvent.TYPE_CLEAR) {
                items.clear();
                showEmptyView();
            }else if(evt.getType() == BrowseEvent.TYPE_RELOAD){
                requestData();
            } else if (evt.getType() == BrowseEvent.TYPE_REFRESH || evt.getType() == BrowseEvent.TYPE_REGISTER) {
                // TYPE_REGISTER: a book was added to or taken off a wish list (FollowManager.refreshWishList)
                requestData();
            }
        }
    }
}
