/*
 * Builds a top-seller panel: a grid of WidgetInfo items with paid and free tabs, a title button
 * that opens a filter popup, swipe-to-refresh and load-on-scroll. Most user actions are not
 * handled here. They go to the ItemEventListener in topSellerEvent together with the current mode.
 * Item-level actions from each TopSellerItemView come back through itemListener, which records an
 * action code in actionType and hands the item's url to ShopActionHelper. The books list feeds the
 * grid adapter directly, and tabIndex decides both the tab styling and the suffix added to filter
 * values.
 */
package melnevex.libv3.ui.topseller;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;

import melnevex.libv3.ItemEventListener;
import melnevex.libv3.R;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.callback.ShopActions;
import melnevex.libv3.callback.StringCallback;
import melnevex.libv3.callback.TextCallback;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.topseller.items.TopSellerItemView;
import melnevex.libv3.utilities.ShopActionHelper;
import melnevex.libv3.utilities.SwipeRefreshHelper;

public class TopBook extends LinearLayout {
    /**
     * Read directly by the grid adapter and the item click listener; the ArrayAdapter's own
     * storage stays empty, so getCount and getView both go by this list.
     */
    private List<WidgetInfo> books;
    private TopSellerPopup popupMenu;
    private GridView gridView;
    private Button paidButton;
    private Button freeButton;
    private Button titleButton;
    /**
     * 0 means the paid tab is active and 1 the free tab; the paid tab is the starting selection.
     */
    private int tabIndex = 0;
    /**
     * Passed unchanged to every topSellerEvent call and to each new item view; 1 selects the first
     * ShopActionHelper branch in openItem and showDialog, and any other value selects the second.
     */
    private int mode;
    private ArrayAdapter<WidgetInfo> adapter;
    private ItemEventListener topSellerEvent;
    private ProgressBar progressBar;
    private android.support.v4.app.FragmentActivity activity;
    /**
     * Guards the load-on-scroll callback so that reaching the bottom sends one request; it starts
     * true, which blocks the scroll-triggered load while it stays set.
     */
    private boolean loading = true;
    private SwipeRefreshHelper refreshHelper;
    /**
     * Action code set by itemListener before each helper call: 0 deep link, 2 dialog, 3 filter, 4
     * filter page, 5 category, 6 magazine, 7 issue, 8 author, 9 tag, 10 collection.
     */
    private int actionType = -1;
    private int selectedPosition = -1;
    private com.octo.android.robospice.SpiceManager spiceManager;

    public TopBook(Context context) {
        super(context);
        books = new ArrayList<WidgetInfo>();
        initViews();
    }

    public TopBook(Context context, AttributeSet attrs) {
        super(context, attrs);
        books = new ArrayList<>();
        initViews();
    }

    public TopBook(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        books = new ArrayList<WidgetInfo>();
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this layout itself, so the findViewById calls below search the inflated
        // children; initRefresh must run after this line for the same reason.
        inflater.inflate(R.layout.top_book, this, true);
        initRefresh();
        paidButton = (Button) findViewById(R.id.paidButton);
        freeButton = (Button) findViewById(R.id.freeButton);
        titleButton = (Button) findViewById(R.id.titleButton);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        paidButton.setOnClickListener(tabClickListener);
        freeButton.setOnClickListener(tabClickListener);
        titleButton.setOnClickListener(tabClickListener);

        gridView = (GridView) findViewById(R.id.gridView);
        // Resource id 0 is never inflated, because getView builds its own item views.
        adapter = new ArrayAdapter<WidgetInfo>(getContext(), 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled view is reused as it is; only its background, bound data and rank
                // change.
                TopSellerItemView itemView = (TopSellerItemView) view;
                if (itemView == null) {
                    itemView = new TopSellerItemView(getContext(), spiceManager, itemListener, mode);
                }

                // Shade every other row; in two-column mode a row holds two items
                if (Build.VERSION.SDK_INT > 10) {
                    if (AppConfig.isTwoColumn) {
                        // Dividing by two groups the items into rows: positions 0 and 1 give floor
                        // 0 and stay clear, 2 and 3 give floor 1 and are shaded, and 4 and 5 give
                        // floor 2 and are clear again.
                        double p = (double) position / 2;
                        if (Math.floor(p) % 2 == 0) {
                            itemView.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            itemView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                        }
                    } else {
                        // In single-column mode each item is its own row: even positions are clear
                        // and odd positions are shaded, so 0 is clear and 1 is shaded.
                        if (position % 2 == 0) {
                            itemView.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            itemView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                        }
                    }
                }

                itemView.bind(books.get(position));
                // The rank is the zero-based grid position.
                itemView.setRank(position);
                return itemView;
            }

            @Override
            public int getCount() {
                return books.size();
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reports the tapped widget, using the title button's current text as its label.
                topSellerEvent.onWidgetUpdated(books.get(position), mode, titleButton.getText().toString(), position);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible item is the last in the list; the non-zero check
                // stops an empty grid from firing it. For example, first 40 with 8 visible and 48
                // in total gives 48 == 48, so onItemMoved gets 48 as its first argument.
                if (firstVisibleItem + visibleItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                    // Set before the call, so later scroll events during the request do not send
                    // it again.
                    loading = true;
                    topSellerEvent.onItemMoved(totalItemCount, 48, mode);
                }
            }
        });
    }

    private void initRefresh() {
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // refreshListener is handed to the helper; when the helper calls it, onPageAdded is sent
        // with the current mode.
        refreshHelper = new SwipeRefreshHelper(getContext(), refreshLayout, refreshListener);
    }

    private CompleteCallback refreshListener = new CompleteCallback() {
        @Override
        public void onComplete() {
            topSellerEvent.onPageAdded(mode);
        }
    };

    /**
     * Handles clicks on the paid/free tabs and the title button
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the tab that is already active does nothing. Switching tabs shows the
            // spinner and updates tabIndex before topSellerEvent is told, then restyles the
            // buttons.
            if (v.getId() == R.id.paidButton) {
                if (tabIndex != 0) {
                    showLoading();
                    tabIndex = 0;
                    topSellerEvent.onPageSelected(mode);
                    updatePaidTab();
                }
            } else if (v.getId() == R.id.freeButton) {
                if (tabIndex != 1) {
                    showLoading();
                    tabIndex = 1;
                    // The free tab reports through onPageRemoved, while the paid tab uses
                    // onPageSelected.
                    topSellerEvent.onPageRemoved(mode);
                    updateFreeTab();
                }
            } else if (v.getId() == R.id.titleButton) {
                showMenu(v);
            }
        }
    };

    private void showMenu(View anchor) {
        // The popup is created once, and its listeners are bound at that time; later taps only
        // refresh its widget list before showing it.
        if (popupMenu == null) {
            popupMenu = new TopSellerPopup(anchor, R.layout.widget_popup_menu, false);
            popupMenu.setItemClickListener(filterListener);
            popupMenu.setCategoryListener(titleListener);
        }
        // The widgets are set again on every show, so the popup reflects what menuItems holds at
        // that moment.
        popupMenu.setWidgets(menuItems);
        popupMenu.show2();
    }

    private TextCallback titleListener = new TextCallback() {
        @Override
        public void onValue(String title) {
            titleButton.setText(title);
        }
    };

    private StringCallback filterListener = new StringCallback() {
        @Override
        public void onResult(String title, boolean getNew) {
            // getNew asks for a new range for the active tab. Otherwise the chosen title gets a
            // suffix based on tabIndex, so 'Fiction' on the free tab becomes 'Fiction.free'.
            if (getNew) {
                topSellerEvent.onRangeSelected(tabIndex, mode);
            } else {
                if (tabIndex == 0) {
                    String value = title + ".paid";
                    topSellerEvent.onFilterChanged(value, mode);
                } else {
                    String value = title + ".free";
                    topSellerEvent.onFilterChanged(value, mode);
                }
            }
        }

        @Override
        public void onError(String message) {
            // The error message is handled like a title and sent through onFilterChanged with the
            // same tab suffix.
            if (tabIndex == 0) {
                String value = message + ".paid";
                topSellerEvent.onFilterChanged(value, mode);
            } else {
                String value = message + ".free";
                topSellerEvent.onFilterChanged(value, mode);
            }
        }
    };

    /**
     * The selected and normal drawables and text styles are swapped as a pair, so exactly one tab
     * looks active; updateFreeTab is the mirror image.
     */
    private void updatePaidTab() {
        paidButton.setBackgroundResource(R.drawable.tab_selected);
        paidButton.setTextAppearance(getContext(), R.style.tabTextSelected);

        freeButton.setBackgroundResource(R.drawable.tab_normal);
        freeButton.setTextAppearance(getContext(), R.style.tabTextNormal);
    }

    private void updateFreeTab() {
        freeButton.setBackgroundResource(R.drawable.tab_selected);
        freeButton.setTextAppearance(getContext(), R.style.tabTextSelected);

        paidButton.setBackgroundResource(R.drawable.tab_normal);
        paidButton.setTextAppearance(getContext(), R.style.tabTextNormal);
    }

    public void showLoading() {
        // INVISIBLE keeps the grid's space in the layout while the progress bar shows.
        gridView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    private List<WidgetInfo> menuItems = new ArrayList<>();
    private ShopActions itemListener = new ShopActions() {
        @Override
        public void openWidgetSubList(WidgetInfo widget, String title, WidgetInfo child, int position) {

        }

        @Override
        public void openDeepLink(String url) {
            actionType = 0;
            openItem(url);
        }

        @Override
        public void openFilter(String url, FilterDropdown filter) {
            actionType = 3;
            openItem(url);
        }

        @Override
        public void openFilterPage(String url, FilterDropdown filter, int position) {
            actionType = 4;
            openItem(url);
        }

        @Override
        public void showDialog(String url, FilterDropdown filter) {
            actionType = 2;
            // Takes everything after the first '?id=' as the id, so 'book?id=42' gives '42'. If
            // the marker is absent, indexOf returns -1 and the cut starts at index 3.
            int start = url.indexOf("?id=") + "?id=".length();
            String id = url.substring(start, url.length());
            // Mode 1 checks the wish state by the extracted id; other modes pass the whole url to
            // the helper.
            if (mode == 1) {
                ShopActionHelper helper = new ShopActionHelper(activity, 1, actionType, spiceManager);
                helper.checkWishState(id, filter);
            } else {
                ShopActionHelper helper = new ShopActionHelper(activity, 2, actionType, spiceManager);
                helper.checkWishStateFromUrl(url, filter);
            }
        }

        @Override
        public void openCategory(String url) {
            actionType = 5;
            openItem(url);
        }

        @Override
        public void openMagazine(String url) {
            actionType = 6;
            openItem(url);
        }

        @Override
        public void openIssue(String url) {
            actionType = 7;
            openItem(url);
        }

        @Override
        public void openAuthor(String url) {
            actionType = 8;
            openItem(url);
        }

        @Override
        public void openTag(String url) {
            actionType = 9;
            openItem(url);
        }

        @Override
        public void openCollection(String url) {
            actionType = 10;
            openItem(url);
        }

        @Override
        public void openWidget(WidgetInfo widget, String title) {

        }

        @Override
        public void openLink(String url, String title) {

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

    private void openItem(String url) {
        // The id is cut out before the mode check, but it is only used for mode 1 and for
        // magazines that are not issues.
        int start = url.indexOf("?id=") + "?id=".length();
        String id = url.substring(start, url.length());
        if (mode == 1) {
            ShopActionHelper helper = new ShopActionHelper(activity, 1, actionType, spiceManager);
            helper.loadBook(id);
        } else {
            ShopActionHelper helper = new ShopActionHelper(activity, 2, actionType, spiceManager);
            // Issue links carry their own id in the path after the magazine part
            int index = url.indexOf("magazine") + "magazine".length() + 1;
            // The path starts one character past 'magazine', so 'x/magazine/issue?id=7' gives
            // 'issue?id=7'. That path contains 'issue' and yields issue id '7'. If 'magazine' is
            // missing, the cut starts at index 8.
            String path = url.substring(index);
            if (path.contains("issue")) {
                int issueLength = path.indexOf("?id=") + "?id=".length();
                String issueId = path.substring(issueLength);
                helper.loadMagazineIssue(issueId);
            } else {
                helper.loadMagazine(id);
            }
        }
    }
}
