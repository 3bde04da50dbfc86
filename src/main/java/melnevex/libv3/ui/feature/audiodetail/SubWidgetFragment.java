/*
 * Shows a paged grid of widget entries taken from a WidgetRequestResult and sends taps on them to
 * detail screens. The grid adapter reads the widgets field directly, so loadMore appends a fetched
 * page to that list and setWidgets tells the adapter to redraw. The loading flag keeps the scroll
 * listener from asking for a second page until that happens. Item actions from each
 * FeatureBookView come back through itemListener, which records a linkType and, depending on type,
 * passes the URL to openIssue or openMagazine, while plain links go through openWidgetLink to a
 * DeepLinkRouter. Every request and helper here runs on the one SpiceManager, which is started in
 * onStart and stopped in onStop.
 */
package melnevex.libv3.ui.feature.audiodetail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class SubWidgetFragment extends Fragment
{
    /**
     * Blocks a second page request while one is in flight. It is cleared in setWidgets or when a
     * page request fails.
     */
    private boolean loading = false;
    /**
     * Display mode passed to every FeatureBookView, WidgetInfoAdapter and DeepLinkRouter; in
     * itemListener a value of 1 sends item actions to openIssue and any other value sends them to
     * openMagazine.
     */
    private int type;
    /**
     * Supplies the first page of widgets, the title used for grid taps and the id used for page
     * requests; it stays null after the no-argument constructor, so those paths need the
     * three-argument one.
     */
    private WidgetRequestResult result;
    /**
     * Backing list for the grid; the adapter's getCount and getView read this field, not the
     * adapter's own array.
     */
    private List<WidgetInfo> widgets = new ArrayList<WidgetInfo>();
    private SwipeRefreshHelper swipeRefresher;
    /**
     * Refresh callback handed to SwipeRefreshHelper; it is null when the no-argument constructor
     * is used.
     */
    private CompleteCallback listener;
    /**
     * Page requests, book views and helpers all execute on this manager, so they only run between
     * its start in onStart and its stop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        // The layout must be inflated first because initRefresh and setupGrid both look up
        // children of rootView.
        rootView = inflater.inflate(R.layout.fragment_widget_grid , container , false);
        initRefresh(listener);
        setupGrid();

        return rootView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop()
    {
        // Ends any refresh spinner before the request manager is released.
        setRefreshing(false);
        spiceManager.shouldStop();

        // clear cache
        ImageLoader.getInstance().clearMemoryCache();

        super.onStop();
    }

    private void initRefresh(CompleteCallback listener) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresher = new SwipeRefreshHelper(getActivity(), swipe, listener);
    }

    /**
     * Can be called from outside to show or end the refresh indicator; it does nothing until
     * onCreateView has built swipeRefresher.
     */
    public void setRefreshing(boolean refresh) {
        if (swipeRefresher != null) {
            swipeRefresher.finishRefresh(refresh);
        }
    }

    /**
     * Leaves type at 0, result and listener null and the list empty, so the grid starts with no
     * items.
     */
    public SubWidgetFragment() {

    }

    private ArrayAdapter<WidgetInfo> adapter;
    private void setupGrid()
    {
        GridView grid = (GridView) rootView.findViewById(R.id.widget_grid);

        // Resource id 0 is never used because getView builds its own views; getCount is overridden
        // so the count follows the widgets field, and a null field counts as zero.
        adapter = new ArrayAdapter<WidgetInfo>(getActivity() , 0)
        {
            @Override
            public View getView(int position , View convertView , ViewGroup parent)
            {
                FeatureBookView bookView = null;
                // A new cell is created only when the grid has none to reuse; a recycled cell is
                // simply rebound to the widget at this position.
                if (convertView == null)
                {
                    bookView = new FeatureBookView(getContext() , spiceManager, itemListener, type);
                }
                else
                {
                    bookView = (FeatureBookView) convertView;
                }
                bookView.bind(new WidgetInfoAdapter(widgets.get(position), type));

                return bookView;
            }

            @Override
            public int getCount()
            {
                return widgets == null ? 0 : widgets.size();
            }
        };
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView , View view , int i , long l)
            {
                // Opens the tapped entry under the parent result's title and passes the whole list
                // together with the tapped index.
                openWidgetLink(widgets.get(i).getLinkUrl(), result.getResult().getTitle(), widgets, i);
            }
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView , int i)
            {
            }

            @Override
            public void onScroll(AbsListView absListView , int firstVisibleItem , int visibleItemCount , int totalItemCount)
            {
                // load the next page once the last item is on screen
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // lastInScreen is zero only when nothing is visible, which keeps an empty grid (0
                // == 0) from triggering a load. Example: firstVisibleItem 40 and visibleItemCount
                // 8 give 48; with totalItemCount 48 the test passes, so a page of 48 items
                // starting at index 48 is requested.
                if ((lastInScreen != 0) && (lastInScreen == totalItemCount))
                {
                    if (!loading)
                    {
                        // Set before the request, so further scroll callbacks during the same
                        // fetch skip it.
                        loading = true;
                        loadMore(totalItemCount, 48);
                    }
                }
            }
        });
    }

    /**
     * Uses notifyDataSetInvalidated, so the grid drops its current views and rebuilds them; it
     * does nothing before setupGrid has created the adapter.
     */
    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Requests size entries starting at index from the sub-widget list of result; index is the
     * number of items already shown, so pages follow one another without overlap.
     */
    private void loadMore(int index, int size)
    {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(result.getResult().getId() , index , size);
        spiceManager.execute(request , new RequestListener<SubWidgetRequestResult>()
        {
            @Override
            public void onRequestFailure(SpiceException e)
            {
                // Clearing the flag lets the next scroll to the end retry the same page.
                loading = false;
            }

            @Override
            public void onRequestSuccess(SubWidgetRequestResult result)
            {
                handleResult(result);
            }

            public void handleResult(SubWidgetRequestResult result)
            {
                // An empty page never reaches setWidgets, so loading stays true and no further
                // page is requested after it.
                if (result.getResult().size() != 0)
                {
                    // New entries are appended, so earlier pages stay in the grid.
                    widgets.addAll(result.getResult());
                    setWidgets(widgets);
                }
            }
        });
    }

    /**
     * Takes the first page of entries from result; loadMore later appends to whatever list is
     * assigned here.
     */
    public SubWidgetFragment(int type, WidgetRequestResult result, CompleteCallback listener)
    {
        this.type = type;
        this.listener = listener;
        this.result = result;
        this.widgets = result.getResult().getSubListSubwidgets();
    }

    /**
     * Replaces the list, redraws the grid and only then clears loading, which re-enables the next
     * page request; adapter must already exist, so this is valid only after onCreateView.
     */
    public void setWidgets(List<WidgetInfo> widgets)
    {
        this.widgets = widgets;
        adapter.notifyDataSetChanged();
        loading = false;
    }

    private View rootView;

    /**
     * Link category last chosen by itemListener; openIssue, openMagazine and showDialog pass it to
     * ShopActionHelper, so each caller sets it before calling them.
     */
    private int linkType = -1;
    private ShopActions itemListener = new ShopActions()
    {
        @Override
        public void openWidget(WidgetInfo widget, String title)
        {
            // A widget with no link URL is opened through a list URL built from the app's bundle
            // prefix and the widget id.
            if (widget.getLinkUrl() != null && !widget.getLinkUrl().equals(""))
            {
                openWidgetLink(widget.getLinkUrl(), title, null, 0);
            }
            else
            {
                String url = AppConfig.bundlePrefix + "://widget/list?id=" + widget.getId();
                openWidgetLink(url, title, null, 0);
            }
        }

        @Override
        public void openLink(String url , String title)
        {
            openWidgetLink(url , title , null , 0);
        }

        @Override
        public void openMagazine(String url)
        {

        }

        @Override
        public void openIssue(String url)
        {
            // Each link callback first sets its own linkType value, then takes the book path when
            // type is 1 and the magazine path otherwise.
            linkType = 0;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

        @Override
        public void openAuthor(String url)
        {
            linkType = 5;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

        @Override
        public void openTag(String url)
        {
            linkType = 7;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

        @Override
        public void openCollection(String url)
        {
            linkType = 8;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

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
        public void openWidgetSubList(final WidgetInfo widget, String title, WidgetInfo subWidget, int selected)
        {
            // Uses the same fallback URL as openWidget, but passes the sub-widget's own list and
            // the selected index to the router.
            if (widget.getLinkUrl() != null && !widget.getLinkUrl().equals(""))
            {
                openWidgetLink(widget.getLinkUrl(), title, subWidget.getSubListSubwidgets(), selected);
            }
            else
            {
                String url = AppConfig.bundlePrefix + "://widget/list?id=" + widget.getId();
                openWidgetLink(url, title, subWidget.getSubListSubwidgets(), selected);
            }
        }

        @Override
        public void openDeepLink(String url)
        {
            linkType = 9;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

        @Override
        public void openFilter(String url , FilterDropdown filter)
        {
            linkType = 3;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

        @Override
        public void openFilterPage(String url , FilterDropdown filter , int indexCategory)
        {
            linkType = 4;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }

        @Override
        public void showDialog(String url , FilterDropdown filter)
        {
            linkType = 2;
            // Takes everything after ?id= as the id and asks a helper in mode 1 to check the wish
            // state with the given filter; this path ignores type.
            int index = url.indexOf("?id=");
            String id = url.substring(index + "?id=".length() , url.length());
            ShopActionHelper helper = new ShopActionHelper(getActivity() , 1 , linkType , spiceManager);

            helper.checkWishState(id ,filter);
        }

        @Override
        public void openCategory(String url)
        {
            linkType = 10;
            if (type == 1) {
                SubWidgetFragment.this.openIssue(url);
            } else {
                SubWidgetFragment.this.openMagazine(url);
            }
        }
    };

    /**
     * Takes the text after ?id= and loads it as a book through a helper in mode 1. Example: a URL
     * ending in book?id=42 yields 42. If the marker is missing, indexOf returns -1 and the
     * substring starts at offset 3.
     */
    private void openIssue(String url)
    {
        int index = url.indexOf("?id=");
        String id = url.substring(index + "?id=".length() , url.length());
        ShopActionHelper helper = new ShopActionHelper(getActivity() , 1 , linkType , spiceManager);

        helper.loadBook(id);
    }

    private void openMagazine(String url)
    {
        ShopActionHelper helper = new ShopActionHelper(getActivity() , 2 , linkType , spiceManager);
        int index = url.indexOf("?id=");
        String id = url.substring(index + "?id=".length() , url.length());
        int magIndex = url.indexOf("magazine");
        // the part after "magazine/" tells whether an issue is addressed
        String halfUrl = url.substring(magIndex + "magazine".length() + 1);

        // Example: if the URL ends with magazine/issue?id=7, halfUrl is issue?id=7, which contains
        // issue, so issue 7 is loaded; without issue, the id taken from the full URL loads the
        // whole magazine.
        if (halfUrl.contains("issue"))
        {
            int indexIssue = halfUrl.indexOf("?id=");
            String issueId = halfUrl.substring(indexIssue + "?id=".length());

            helper.loadMagazineIssue(issueId);
        }
        else
        {
            helper.loadMagazine(id);
        }
    }

    /**
     * Builds a new BookDetailFragment and DeepLinkRouter for each call, passes the URL to the
     * router, then sets the display mode and the list context; callers with no list pass null and
     * index 0.
     */
    private void openWidgetLink(String url, String title, List<WidgetInfo> widgets, int selected) {
        BookDetailFragment fragment = new BookDetailFragment();
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager, fragment);
        router.handleUri(url, title);
        router.setDisplayMode(type);
        router.setWidgets(widgets, selected);
    }
}
