/*
 * Shows a grid of shop widgets in one of two modes. In the sorted mode, built from a
 * WidgetRequestResult, four sort buttons each pick one sub-widget, or its ".desc" variant, and
 * fetch its items through the shared SpiceManager. Scrolling to the end then appends pages of the
 * current sort. In the list mode, built from a ready list and a magazine code, the sort bar is
 * hidden and pull-to-refresh re-fetches back issues. Both modes write into the widgets field,
 * which the grid adapter reads by position. Taps open a detail view through DeepLinkRouter, and
 * item-view callbacks set sortAction before routing through handleWidgetUrl or ShopActionHelper.
 */
package melnevex.libv3.ui.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SubWidgetRequestResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetListRequestResult;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.FeatureBookView;
import melnevex.libv3.ui.feature.featured.WidgetInfoAdapter;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class WidgetListFragment2 extends Fragment {
    /**
     * 0 is the default order, 1 to 4 are rank, date, price and title, and 5 to 8 are the same four
     * inverted. applySort and updateSortButtons both switch on this value, and each button toggles
     * it between n and n + 4.
     */
    private int sortIndex = 0;
    private String widgetId = "";
    /**
     * Rebuilt by every setupGridView call. setWidgets calls notifyDataSetChanged on it, so
     * setWidgets needs setupGridView to have run first.
     */
    private ArrayAdapter<WidgetInfo> adapter;
    private boolean loadingMore;
    /**
     * Set to true only when a loadWidgetById request succeeds. onStart reloads while it is false,
     * so a sorted list survives a stop and start, while the list mode rebuilds its grid on each
     * start.
     */
    private boolean loaded = false;
    /**
     * In the sorted mode this holds the parent widget's sub-list. applySort reads entries 0 to 4
     * as the default, rank, date, price and title widgets. When it is empty, applySort returns
     * without loading anything.
     */
    private List<WidgetInfo> subWidgets = new ArrayList<>();
    /**
     * The rows the grid shows. A sort load or a back-issue refresh replaces it, paging appends to
     * it, and getView and the click handler index into it by position.
     */
    private List<WidgetInfo> widgets = new ArrayList<>();
    private WidgetRequestResult widgetResult;

    private int listType;
    private String magazineCode;

    private Button rankButton;
    private Button dateButton;
    private Button priceButton;
    private Button titleButton;

    /**
     * These static keys start as fixed labels. applySort overwrites the matching one with the key
     * it builds, and because they are static, every instance of this fragment sees the last value
     * written.
     */
    private static String defaultSortKey = "KEY_DEFAULT";
    private static String rankSortKey = "KEY_RANK";
    private static String invertRankSortKey = "KEY_INVERTRANK";
    private static String dateSortKey = "KEY_DATE";
    private static String invertDateSortKey = "KEY_INVERTDATE";
    private static String priceSortKey = "KEY_PRICE";
    private static String invertPriceSortKey = "KEY_INVERTPRICE";
    private static String titleSortKey = "KEY_TITLE";
    private static String invertTitleSortKey = "KEY_INVERTTITLE";
    private String currentSortKey = "";
    private String defaultSort;

    private LinearLayout headerLayout;
    private ImageView headerImageView;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication.getDisplayOptions();
    private View rootView;
    /**
     * Started in onStart and stopped in onStop. It is also handed to every ShopActionHelper,
     * DeepLinkRouter and FeatureBookView created here, so their requests run on the same manager.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Created in onCreate. It is shown by applySort and hidden by the loadWidgetById callbacks and
     * by onStop.
     */
    private LoadingDialogHelper progressDialog;

    private SwipeRefreshHelper refreshHelper;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Passed as the third ShopActionHelper argument. Each routing callback sets it first: 0 deep
     * link, 2 dialog, 3 filter, 4 filter page, 5 category, 6 magazine, 7 issue, 8 author, 9 tag,
     * 10 collection. It stays -1 until one of them runs.
     */
    private int sortAction = -1;

    /**
     * Given to every FeatureBookView the grid creates. The seven book and widget callbacks do
     * nothing here, showDialog checks wish state, and the other nine set sortAction and hand their
     * argument to handleWidgetUrl.
     */
    private ShopActions widgetActionListener = new ShopActions() {
        @Override
        public void onBookClick(BookInfo info) {

        }

        @Override
        public void onBookDownload(BookInfo info) {

        }

        @Override
        public void onBookBuy(BookInfo info) {

        }

        @Override
        public void onBookShare(BookInfo info) {

        }

        @Override
        public void openWidget(WidgetInfo info, String titleBar) {

        }

        @Override
        public void openWidgetSubList(WidgetInfo info, String titleBar, WidgetInfo widgetInfo, int position) {

        }

        @Override
        public void openLink(String url, String titleBar) {

        }

        @Override
        public void openFilterPage(final String filterPageUri, FilterDropdown filterDropdown, int currentIndex) {
            // Only the uri is used here; the dropdown and index are ignored, and handleWidgetUrl
            // decides between book and magazine from listType.
            sortAction = 4;
            handleWidgetUrl(filterPageUri);
        }

        @Override
        public void openDeepLink(String deepLinkUri) {
            sortAction = 0;
            handleWidgetUrl(deepLinkUri);
        }

        @Override
        public void openFilter(final String uri, FilterDropdown filterDropdown) {
            sortAction = 3;
            handleWidgetUrl(uri);
        }

        @Override
        public void showDialog(String uri, FilterDropdown filterDropdown) {
            sortAction = 2;
            // The id is whatever follows "?id=": for "item?id=42" the index is 4, 4 + 4 = 8, and
            // the substring from 8 is "42". In list type 1 only that id is checked, and otherwise
            // the whole uri goes to checkWishStateFromUrl.
            int bookIdQueryIndex = uri.indexOf("?id=");
            String bookId = uri.substring(bookIdQueryIndex + "?id=".length(), uri.length());
            if (listType == 1) {
                new ShopActionHelper(getActivity(), 1, sortAction, spiceManager).checkWishState(bookId, filterDropdown);
            } else {
                new ShopActionHelper(getActivity(), 2, sortAction, spiceManager).checkWishStateFromUrl(uri, filterDropdown);
            }
        }

        @Override
        public void openCategory(String categoryUri) {
            sortAction = 5;
            handleWidgetUrl(categoryUri);
        }

        @Override
        public void openMagazine(String magazineId) {
            sortAction = 6;
            handleWidgetUrl(magazineId);
        }

        @Override
        public void openIssue(String issueId) {
            sortAction = 7;
            handleWidgetUrl(issueId);
        }

        @Override
        public void openAuthor(String authorId) {
            sortAction = 8;
            handleWidgetUrl(authorId);
        }

        @Override
        public void openTag(String tagId) {
            sortAction = 9;
            handleWidgetUrl(tagId);
        }

        @Override
        public void openCollection(String collectionId) {
            sortAction = 10;
            handleWidgetUrl(collectionId);
        }
    };

    /**
     * Sorted mode. The sub-list is read right away, so widgetResult and its result must not be
     * null. The sort bar and header image are shown in this mode.
     */
    public WidgetListFragment2(WidgetRequestResult widgetResult, int listType) {
        this.widgetResult = widgetResult;
        this.subWidgets = widgetResult.getResult().getSubListSubwidgets();
        this.listType = listType;
    }

    /**
     * List mode. The caller's list object itself becomes the grid's data, and magazineCode is what
     * the pull-to-refresh request sends.
     */
    public WidgetListFragment2(List<WidgetInfo> widgets, int listType, String magazineCode) {
        this.widgets = widgets;
        this.listType = listType;
        this.magazineCode = magazineCode;
    }


    /**
     * Leaves widgetResult null and widgets empty, so onCreateView treats the fragment as the list
     * mode and the grid starts with zero rows. The framework uses this form when it recreates a
     * fragment.
     */
    public WidgetListFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in a field initializer because getActivity() returns null until
        // the fragment is attached.
        initProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls. On a later call it is detached from its old
        // parent first, because Android throws an IllegalStateException when a view that already
        // has a parent is added to another one.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_widget_list, container, false);

            rankButton = (Button) rootView.findViewById(R.id.rank_button);
            dateButton = (Button) rootView.findViewById(R.id.date_button);
            priceButton = (Button) rootView.findViewById(R.id.price_button);
            titleButton = (Button) rootView.findViewById(R.id.title_button);
            headerLayout = (LinearLayout) rootView.findViewById(R.id.header_layout);
            headerImageView = (ImageView) rootView.findViewById(R.id.header_image);
            swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

            // Toggles between 1 and 5. A first press selects 1, a second press sees 1 and switches
            // to 5, and a third press sees 5, which is not 1, and goes back to 1. The buttons are
            // restyled before applySort, so the highlight changes even when applySort returns
            // early on an empty sub-list.
            rankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortIndex != 1) {
                        sortIndex = 1;
                        updateSortButtons();
                        applySort(1);
                    } else {
                        sortIndex = 5;
                        updateSortButtons();
                        applySort(5);
                    }
                }
            });

            // Same toggle for date, between 2 and 6.
            dateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortIndex != 2) {
                        sortIndex = 2;
                        updateSortButtons();
                        applySort(2);
                    } else {
                        sortIndex = 6;
                        updateSortButtons();
                        applySort(6);
                    }
                }
            });


            // Same toggle for price, between 3 and 7.
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortIndex != 3) {
                        sortIndex = 3;
                        updateSortButtons();
                        applySort(3);
                    } else {
                        sortIndex = 7;
                        updateSortButtons();
                        applySort(7);
                    }
                }
            });

            // Same toggle for title, between 4 and 8.
            titleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortIndex != 4) {
                        sortIndex = 4;
                        updateSortButtons();
                        applySort(4);
                    } else {
                        sortIndex = 8;
                        updateSortButtons();
                        applySort(8);
                    }
                }
            });

            // With no parent widget the fragment is in the list mode, so the sort bar is hidden
            // and pull-to-refresh is wired to the back-issue request. The sorted mode gets no
            // refresh helper here.
            if (widgetResult == null) {
                rootView.findViewById(R.id.sort_bar).setVisibility(View.GONE);
                setupRefreshLoader();
            }
        } else {
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must run before loadWidgets, which can issue requests on this manager.
        spiceManager.start(getActivity());

        if (!loaded) {
            loadWidgets();
        }

    }

    @Override
    public void onStop() {
        // Hides any loading dialog left by a sort request still in flight, then stops the manager
        // and frees the image loader's memory cache.
        progressDialog.hide();
        spiceManager.shouldStop();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    /**
     * In the list mode this only builds the grid from the list given to the constructor. In the
     * sorted mode it maps the server's default sort name to an index and loads that sub-widget,
     * then styles the buttons and shows the header.
     */
    protected void loadWidgets() {

        if (widgetResult == null) {
            setupGridView();
        } else {

            // Checked first because calling equals on a null name would throw. The matching is
            // exact and case-sensitive, so "date" or an unknown name falls through to index 0.
            if (widgetResult.getResult().getDefaultSort() == null) {
                sortIndex = 0;
                applySort(0);
            } else {
                if (widgetResult.getResult().getDefaultSort().equals("Date")) {
                    sortIndex = 2;
                    applySort(2);
                } else if (widgetResult.getResult().getDefaultSort().equals("Rank")) {
                    sortIndex = 1;
                    applySort(1);
                } else if (widgetResult.getResult().getDefaultSort().equals("Price")) {
                    sortIndex = 3;
                    applySort(3);
                } else if (widgetResult.getResult().getDefaultSort().equals("Title")) {
                    sortIndex = 4;
                    applySort(4);
                } else {
                    sortIndex = 0;
                    applySort(0);
                }
            }

            updateSortButtons();
            showHeaderImage();

        }

    }

    /**
     * A null URL hides the header, and any other value, including an empty string, goes to
     * displayImage. If that throws, the catch branch hides the header for an empty string and
     * otherwise calls displayImage again.
     */
    private void showHeaderImage() {
        String headerImageUrl = widgetResult.getResult().getHeadImageUrl();
        try {
            if (headerImageUrl == null) {
                headerLayout.setVisibility(View.GONE);
            } else {
                imageLoader.displayImage(headerImageUrl, headerImageView, displayOptions);
                headerLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            if (headerImageUrl.equals("")) {
                headerLayout.setVisibility(View.GONE);
            } else {
                imageLoader.displayImage(headerImageUrl, headerImageView, displayOptions);
                headerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideProgress() {
        progressDialog.hide();
    }

    /**
     * Needs at least five sub-widgets, since indexes 0 to 4 are read. For example, index 7 takes
     * the id of sub-widget 3, say "abc", requests "abc.desc" and builds the key
     * "categories_invertpriceabc.desc".
     */
    private void applySort(int sortIndex) {
        if (subWidgets.isEmpty()) {
            return;
        }

        // The dialog is hidden again by the success or failure callback in loadWidgetById.
        progressDialog.show(false, getActivity().getString(R.string.loading));

        // The parameter shadows the field, and this copies it in. The button handlers and
        // loadWidgets have already set the field to the same value.
        this.sortIndex = sortIndex;
        // Inverted orders request the ".desc" variant of the same sub-widget.
        switch (this.sortIndex) {
            case 0:
                String defaultWidgetId = subWidgets.get(0).getId();
                currentSortKey = "categories_default" + defaultWidgetId;
                defaultSortKey = currentSortKey;
                loadWidgetById(defaultWidgetId);
                break;

            case 2:
                String dateWidgetId = subWidgets.get(2).getId();
                currentSortKey = "categories_date" + dateWidgetId;
                dateSortKey = currentSortKey;
                loadWidgetById(dateWidgetId);
                break;

            case 6:
                String invertDateWidgetId = subWidgets.get(2).getId() + ".desc";
                currentSortKey = "categories_invertdate" + invertDateWidgetId;
                invertDateSortKey = currentSortKey;
                loadWidgetById(invertDateWidgetId);
                break;

            case 1:
                String rankWidgetId = subWidgets.get(1).getId();
                currentSortKey = "categories_rank" + rankWidgetId;
                rankSortKey = currentSortKey;
                loadWidgetById(rankWidgetId);
                break;

            case 5:
                String invertRankWidgetId = subWidgets.get(1).getId() + ".desc";
                currentSortKey = "categories_invertrank" + invertRankWidgetId;
                invertRankSortKey = currentSortKey;
                loadWidgetById(invertRankWidgetId);
                break;

            case 3:
                String priceWidgetId = subWidgets.get(3).getId();
                currentSortKey = "categories_price" + priceWidgetId;
                priceSortKey = currentSortKey;
                loadWidgetById(priceWidgetId);
                break;

            case 7:
                String invertPriceWidgetId = subWidgets.get(3).getId() + ".desc";
                currentSortKey = "categories_invertprice" + invertPriceWidgetId;
                invertPriceSortKey = currentSortKey;
                loadWidgetById(invertPriceWidgetId);
                break;

            case 4:
                String titleWidgetId = subWidgets.get(4).getId();
                currentSortKey = "categories_title" + titleWidgetId;
                titleSortKey = currentSortKey;
                loadWidgetById(titleWidgetId);
                break;

            case 8:
                String invertTitleWidgetId = subWidgets.get(4).getId() + ".desc";
                currentSortKey = "categories_inverttitle" + invertTitleWidgetId;
                invertTitleSortKey = currentSortKey;
                loadWidgetById(invertTitleWidgetId);
                break;

            default:
                Toast.makeText(getActivity(), "Something went wrong with data sort.", Toast.LENGTH_SHORT).show();
                break;
        }

        // Cleared so that paging under the new sort is not blocked by a flag left set by an empty
        // page of the previous sort.
        loadingMore = false;
    }

    /**
     * widgetId is set before the request runs, so paging follows the new sort even before the
     * response arrives. On success the grid is rebuilt from the result's sub-list; on failure the
     * old rows stay and only a toast is shown.
     */
    private void loadWidgetById(String id) {
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(id);
        widgetId = id;
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                hideProgress();
                Toast.makeText(getActivity(), "Failed, Please try again", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRequestSuccess(WidgetRequestResult widgetRequestResult) {
                handleWidgetResult(widgetRequestResult);
            }

            public void handleWidgetResult(WidgetRequestResult result) {
                loaded = true;
                hideProgress();
                // A new list replaces the old one, and later pages are appended to this one.
                widgets = result.getResult().getSubListSubwidgets();
                setupGridView();
            }
        });
    }

    /**
     * Used only in the list mode. Each pull re-requests the back issues for magazineCode: success
     * replaces the rows, rebuilds the grid and ends the refresh as successful, and failure shows a
     * toast and ends it as failed.
     */
    private void setupRefreshLoader() {
        refreshHelper = new SwipeRefreshHelper(getActivity(), swipeRefreshLayout, new CompleteCallback() {
            @Override
            public void onComplete() {
                SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetBackIssueByMagazineCode(magazineCode);
                spiceManager.execute(request, new RequestListener<WidgetListRequestResult>() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        Toast.makeText(getActivity(), "Failed, Please try again", Toast.LENGTH_SHORT).show();
                        refreshHelper.finishRefresh(false);
                    }

                    @Override
                    public void onRequestSuccess(WidgetListRequestResult widgetListRequestResult) {
                        handleWidgetListResult(widgetListRequestResult);
                    }

                    public void handleWidgetListResult(WidgetListRequestResult result) {
                        widgets = result.getResult();
                        setupGridView();
                        refreshHelper.finishRefresh(true);
                    }
                });
            }
        });
    }

    /**
     * A new adapter is made on every call. getView and getCount are overridden, so the items come
     * from the widgets field rather than the adapter's own storage, and the layout resource 0 is
     * never inflated.
     */
    private void setupGridView() {

        GridView gridView = (GridView) rootView.findViewById(R.id.grid_view);

        adapter = new ArrayAdapter<WidgetInfo>(getActivity(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows are recycled. A new FeatureBookView is made only when there is no view to
                // reuse, and bind replaces whatever the reused view showed before.
                FeatureBookView view = (FeatureBookView) convertView;
                if (view == null) {
                    view = new FeatureBookView(getContext(), spiceManager, widgetActionListener, listType);
                }

                view.bind(new WidgetInfoAdapter(widgets.get(position), listType));

                return view;
            }

            @Override
            public int getCount() {
                // A null list counts as zero rows instead of throwing.
                return widgets == null ? 0 : widgets.size();
            }
        };

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In the list mode the title bar shows the tapped item's own title; in the sorted
                // mode it shows the parent widget's title.
                String titleBar = widgetResult == null ? widgets.get(position).getTitle() : widgetResult.getResult().getTitle();
                openWidgetDetail(widgets.get(position).getLinkUrl(), titleBar, widgets, position);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Load the next page once the last item becomes visible.
                int last = firstVisibleItem + visibleItemCount;
                // An empty grid gives 0 + 0 = 0, which also equals a totalItemCount of 0, so
                // without this return an empty list would request a page.
                if (last == 0) {
                    return;
                }
                // For example, first 40, visible 8 and total 48 give last = 48, which equals
                // total, so a request asks to skip 48 and take the next 48.
                if (last == totalItemCount) {

                    // Stops repeated requests while the last row stays on screen. The flag is
                    // cleared in setWidgets, after a non-empty page, by applySort, or when a
                    // request fails. An empty page leaves it set, so later scrolls to the end
                    // send nothing.
                    if (loadingMore) {
                        return;
                    }
                    loadingMore = true;

                    // skip is the current row count, so each page follows on from the rows already
                    // shown.
                    loadSubWidgets(totalItemCount, 48);
                }
            }
        });

        if (defaultSort == "Date") {
            dateButton.performClick();
        }

    }

    /**
     * A non-empty page is appended in place, and setWidgets then refreshes the adapter and clears
     * loadingMore. A failure only clears the flag, so the next scroll to the end tries the same
     * page again.
     */
    private void loadSubWidgets(final int skip, final int limit) {

        // widgetId is the id from the most recent loadWidgetById, including any ".desc" suffix, so
        // later pages follow the current sort. In the back-issue list it is still "", and no page
        // is requested.
        if (widgetId.isEmpty()) {
            return;
        }
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetSubWidgetInfo(widgetId, skip, limit);
        spiceManager.execute(request, new RequestListener<SubWidgetRequestResult>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                loadingMore = false;
            }

            @Override
            public void onRequestSuccess(SubWidgetRequestResult subWidgetRequestResult) {
                handleSubWidgetResult(subWidgetRequestResult);
            }

            public void handleSubWidgetResult(SubWidgetRequestResult result) {
                if (result.getResult().size() != 0) {
                    // Appends to the same list the adapter reads, so passing it to setWidgets
                    // keeps the object and only triggers a redraw.
                    widgets.addAll(result.getResult());
                    setWidgets(widgets);
                }
            }

        });

    }

    /**
     * Swaps the data and redraws through the existing adapter without rebuilding the grid. It also
     * clears loadingMore, so the next scroll to the end can request more.
     */
    public void setWidgets(List<WidgetInfo> widgets) {
        this.widgets = widgets;
        this.adapter.notifyDataSetChanged();
        loadingMore = false;
    }

    /**
     * All four buttons are reset to the unselected look, then the one for sortIndex is
     * highlighted: 1 and 5 rank, 2 and 6 date, 3 and 7 price, 4 and 8 title. The arrow points down
     * for 1, 2, 7 and 8 and up for 3, 4, 5 and 6, and 0 highlights nothing. AppConfig.darkTheme is
     * read on every call.
     */
    private void updateSortButtons() {
        if (AppConfig.darkTheme) {

            // Resetting first removes the highlight from the previously selected button.
            rankButton.setBackgroundResource(R.drawable.sort_button_background);
            rankButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark);
            rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            dateButton.setBackgroundResource(R.drawable.sort_button_background);
            dateButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark);
            dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            priceButton.setBackgroundResource(R.drawable.sort_button_background);
            priceButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark);
            priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            titleButton.setBackgroundResource(R.drawable.sort_button_background);
            titleButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark);
            titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            switch (sortIndex) {
                case 1:
                    rankButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    rankButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                    break;
                case 2:
                    dateButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    dateButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                    break;
                case 3:
                    priceButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    priceButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                    break;
                case 4:
                    titleButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    titleButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                    break;
                case 5:
                    rankButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    rankButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                    break;
                case 6:
                    dateButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    dateButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                    break;
                case 7:
                    priceButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    priceButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                    break;
                case 8:
                    titleButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                    titleButton.setTextAppearance(getActivity(), R.style.SortButtonText_Dark_Selected);
                    titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                    break;
                default:
                    break;
            }

        } else {

            updateSortButtonsLight();

        }
    }

    /**
     * The light-theme twin of updateSortButtons, with the same index-to-button and arrow mapping
     * but the Light text styles.
     */
    private void updateSortButtonsLight() {

        rankButton.setBackgroundResource(R.drawable.sort_button_background);
        rankButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light);
        rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        dateButton.setBackgroundResource(R.drawable.sort_button_background);
        dateButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light);
        dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        priceButton.setBackgroundResource(R.drawable.sort_button_background);
        priceButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light);
        priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        titleButton.setBackgroundResource(R.drawable.sort_button_background);
        titleButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light);
        titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        switch (sortIndex) {
            case 1:
                rankButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                rankButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 2:
                dateButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                dateButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 3:
                priceButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                priceButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 4:
                titleButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                titleButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 5:
                rankButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                rankButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                rankButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 6:
                dateButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                dateButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                dateButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 7:
                priceButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                priceButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                priceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 8:
                titleButton.setBackgroundResource(R.drawable.sort_button_background_selected);
                titleButton.setTextAppearance(getActivity(), R.style.SortButtonText_Light_Selected);
                titleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the helper only once, so a later onCreate on the same instance keeps the existing
     * helper.
     */
    private void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    // Opens the book, magazine or issue referenced by a widget link.
    private void handleWidgetUrl(String uri) {
        // For list type 1 the text after "?id=" is loaded as a book. Otherwise the text after
        // "magazine" and one more character is examined. For "x/magazine/issue?id=7" that text
        // starts at index 2 + 8 + 1 = 11 and is "issue?id=7", so issue "7" is loaded. For
        // "x/magazine?id=5" it is "id=5", which contains no "issue", so the magazine is loaded
        // with the id "5" taken from the whole uri.
        int bookIdQueryIndex = uri.indexOf("?id=");
        String bookId = uri.substring(bookIdQueryIndex + "?id=".length(), uri.length());
        if (listType == 1) {
            new ShopActionHelper(getActivity(), 1, sortAction, spiceManager).loadBook(bookId);
        } else {
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 2, sortAction, spiceManager);
            int magazineIndex = uri.indexOf("magazine");
            String magazineQuery = uri.substring(magazineIndex + "magazine".length() + 1);
            if (magazineQuery.contains("issue")) {
                int issueQueryIndex = magazineQuery.indexOf("?id=");
                String issueId = magazineQuery.substring(issueQueryIndex + "?id=".length());
                helper.loadMagazineIssue(issueId);
            } else {
                helper.loadMagazine(bookId);
            }
        }
    }

    /**
     * A new BookDetailFragment and router are created on each tap. The router first receives the
     * uri and title, then listType as its display mode, and finally the whole list with the tapped
     * index.
     */
    private void openWidgetDetail(String deepLinkUri, String titleBar, List<WidgetInfo> widgets, int index) {
        BookDetailFragment bookDetailFragment = new BookDetailFragment();
        DeepLinkRouter deepLinkRouter = new DeepLinkRouter(getActivity(), spiceManager, bookDetailFragment);
        deepLinkRouter.handleUri(deepLinkUri, titleBar);
        deepLinkRouter.setDisplayMode(listType);
        deepLinkRouter.setWidgets(widgets, index);
    }
}
