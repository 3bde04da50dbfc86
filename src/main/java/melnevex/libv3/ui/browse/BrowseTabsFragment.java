/*
 * Shows browse lists of books and magazines in one of two layouts chosen by
 * AppConfig.useSpinnerLayout: two mode buttons with a filter spinner feeding one reused list
 * fragment, or a tab strip with a book page, a magazine page and an optional review page. The
 * fields groupType (1 or 2) and subTab (0 or 1) pick one of four lists. Each loader requests its
 * list through spiceManager, which runs between onStart and onStop, and keeps the response so
 * publisher and magazine-title lists can be shown again without a request. The first book-author
 * response starts a one-time prefetch of the other lists. Clicking a widget fetches it by id and
 * hands its sub-widgets to the matching page, while follow and unfollow taps travel through
 * itemListener to the user session and FollowManager.
 */
package melnevex.libv3.ui.browse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import melnevex.lib.config.AppConfig;
import melnevex.lib.tracking.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.libv3.FollowActionListener;
import melnevex.libv3.R;
import melnevex.libv3.callback.WidgetCallback;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.audiolist.AudioWidgetFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.tabs.TabPagerAdapter;
import melnevex.libv3.ui.common.BrowseEvent;
import melnevex.libv3.ui.common.EventBus;
import melnevex.libv3.utilities.FollowManager;

/**
 * Observes the EventBus between onCreate and onDestroy; update reacts only to BrowseEvent
 * refreshes, which set forceRefresh and reload the current list past the cache.
 */
public class BrowseTabsFragment extends Fragment implements Observer
{
    /**
     * Id of the widget whose sub-widgets are shown. openWidget sets it to the clicked widget, and
     * openWidgetById replaces it with the sub-widget fetched one level down.
     */
    private String currentWidgetId = "";
    private int groupType = 1;  // 1: books, 2: magazines
    private int subTab = 0;     // 0: first list (authors or titles), 1: publishers
    private List<WidgetInfo> currentWidgets = new ArrayList<WidgetInfo>();
    /**
     * The adapter, pager and strip exist only in the tab layout and stay null in the spinner
     * layout, so onPageSelected, selectTabByTitle and the tab branch of isCurrentTabLoaded depend
     * on the tab layout.
     */
    private TabPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Kept after the first inflation so onCreateView can hand back the same view, with its lists
     * and state, when the view is recreated.
     */
    private View rootView;
    /**
     * Holds the position selected before the newest page change, because the page listener reports
     * the old position before recording the new one.
     */
    private int currentTabPosition = 0;

    /**
     * Created only in the tab layout and only when their group's tab is enabled. authorList
     * carries both book lists and magazineList both magazine lists, switched by subTab.
     */
    private WidgetSpinnerLayout authorList, magazineList;
    private BookWidgetFragment authorPage;
    private MagazineWidgetFragment publisherPage;
    private AudioWidgetFragment reviewPage;
    /**
     * When set, loaders skip showing the dialog, and a spinner-layout response shows its list only
     * if groupType and subTab still name that list. Every response handler clears it.
     */
    private boolean pendingLoad;
    private Spinner filterSpinner;
    /**
     * Index 0 and 1 of each array are the spinner positions that onFilterSelected turns into
     * subTab 0 and 1, so the order of the entries must match the loaders it picks.
     */
    private String[] authorFilterItems;
    private String[] magazineFilterItems;
    /**
     * Created in onCreate through ensureDialog, before any loader, openWidget or onStop can use
     * it.
     */
    private LoadingDialogHelper loadingDialog;
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private WidgetRequestResult authorResult;
    /**
     * Last responses for the three lists that can be reused. A non-null value lets the matching
     * loader show the list at once without a request, unless forceRefresh is set. Filled both by
     * the loaders and by the prefetch methods.
     */
    private WidgetRequestResult publisherResult;
    private WidgetRequestResult magazineTitleResult;
    private WidgetRequestResult magazinePublisherResult;
    /**
     * Widget last clicked through openWidget. openWidgetById leaves it unchanged, so pages and
     * follow titles refer to the top-level widget even after descending one level.
     */
    private WidgetInfo selectedWidget;

    /**
     * Handed to every list and page so their follow taps come back here. The group and sub-tab
     * arrive from the list itself, not from this fragment's fields.
     */
    FollowActionListener itemListener = new FollowActionListener() {

        @Override
        public void onFollow(int groupType, int subTab, final WidgetInfo info, final int position) {
            BrowseTabsFragment.this.onFollowAction(groupType, subTab, info, position);
        }

        @Override
        public void onUnfollow(int groupType, int subTab, final WidgetInfo info, final int position) {
            BrowseTabsFragment.this.onUnfollowAction(groupType, subTab, info, position);
        }

        // Attach and detach of a pushed list are ignored here.
        @Override
        public void onFragmentAttached() {
        }

        @Override
        public void onFragmentDetached() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.setValue("Current_Screen", "Browse");
        // Registered here and removed in onDestroy, so update receives events for the fragment's
        // whole lifetime, even while its view is gone.
        EventBus.getInstance().addObserver(this);
        // Starts on books when that group is enabled, otherwise on magazines when either magazine
        // feature is. With neither enabled it keeps the default 1.
        if (FragmentTabs.featureEnabled)
            groupType = 1;
        else if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled)
            groupType = 2;
        ensureDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
						Bundle savedInstanceState) {
        // Both layouts keep the inflated view when the view is recreated. A kept view is detached
        // from its old parent first, when it still has one, because a view can have only one parent.
        if (AppConfig.useSpinnerLayout) {
            if (rootView != null) {
                if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
                return rootView;
            } else {
                rootView = inflater.inflate(R.layout.fragment_browse_tabs, container, false);
                authorFilterItems = new String[]{
                        getActivity().getResources().getString(R.string.category_authors),
                        getActivity().getResources().getString(R.string.category_publishers)
                };
                magazineFilterItems = new String[] {
                        getActivity().getResources().getString(R.string.category_magazines),
                        getActivity().getResources().getString(R.string.category_publishers)
                };

				filterSpinner = (Spinner) rootView.findViewById(R.id.filterSpinner);
                // Both buttons start hidden and are shown, with the shared click listener, only
                // for the groups that are enabled.
                authorButton = (Button) rootView.findViewById(R.id.authorButton);
                authorButton.setVisibility(View.GONE);
                magazineButton = (Button) rootView.findViewById(R.id.magazineButton);
                magazineButton.setVisibility(View.GONE);

                if (FragmentTabs.featureEnabled) {
                    authorButton.setVisibility(View.VISIBLE);
                    authorButton.setOnClickListener(filterClickListener);
                }
                if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                    magazineButton.setVisibility(View.VISIBLE);
                    magazineButton.setOnClickListener(filterClickListener);
                }
                // Styles the buttons for the starting groupType: the selected one gets the
                // highlighted background and text.
                updateModeButtons();

                // The spinner starts with the book entries; filterClickListener swaps in the
                // magazine entries when the magazine button is pressed.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_spinner_item, authorFilterItems);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                filterSpinner.setAdapter(adapter);

                // Each selection change loads the list for the selected position, so in this
                // layout the spinner, not the mode buttons, triggers loading.
                filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View view, int arg2, long arg3) {
                        onFilterSelected();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapter) {
                    }
                });
            }
        } else {
            // Titles and pages are added in the same order (books, magazines, reviews), so index i
            // in one list matches index i in the other and the pager position.
            ArrayList<String> tabTitles = new ArrayList<String>();
            ArrayList<Fragment> fragments = new ArrayList<Fragment>();

            if (rootView != null) {
                if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
                return rootView;
            } else {
                rootView = inflater.inflate(R.layout.fragment_browse_tabs, container, false);
                if (FragmentTabs.featureEnabled) {
                    // The book layout is built for group 1 and the current subTab; its size and
                    // click callbacks go to modeChangeListener.
                    authorList = new WidgetSpinnerLayout(
                            getActivity(), itemListener, 1, subTab);
                    authorList.setGroupType(1);
                    authorList.setListener(modeChangeListener);
                    authorPage = new BookWidgetFragment(authorList);
                    fragments.add(authorPage);
                    tabTitles.add(getActivity().getResources().getString(R.string.tab_authors));
                }

                if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                    magazineList = new WidgetSpinnerLayout(
                            getActivity(), itemListener, 2, subTab);
                    magazineList.setGroupType(2);
                    magazineList.setListener(modeChangeListener);
                    publisherPage = new MagazineWidgetFragment(magazineList);
                    fragments.add(publisherPage);
                    tabTitles.add(getActivity().getResources().getString(R.string.tab_magazines));
                }

                if (FragmentTabs.categoryEnabled) {
                    reviewPage = new AudioWidgetFragment(4, null);
                    fragments.add(reviewPage);
                    tabTitles.add(getActivity().getResources().getString(R.string.tab_reviews));
                }

                tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabStrip);
                pagerAdapter = new TabPagerAdapter(getFragmentManager(), fragments, tabTitles, getActivity());
                viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
                viewPager.setAdapter(pagerAdapter);
                // A limit equal to the page count (3 with every feature on) keeps every page
                // alive, so the pager never destroys a page's view when moving between tabs.
                viewPager.setOffscreenPageLimit(tabTitles.size());

                // Lets selectTabByTitle loop over every page.
                tabCount = tabTitles.size();

                int tabColor = getActivity().getResources().getColor(R.color.tab_strip_color);
                tabStrip.setIndicatorColor(tabColor);
                // The strip is bound after the pager has its adapter, so it can read the page
                // titles.
                tabStrip.setViewPager(viewPager);

                tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // passes the previously current page before remembering the new one
                        BrowseTabsFragment.this.onPageSelected(currentTabPosition);
                        // Example: moving from reviews at position 2 to books at 0 reloads the
                        // reviews, then stores 0.
                        currentTabPosition = position;
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {
                    }
                });
            }
        }
        return rootView;
    }


    /**
     * Reloads the review page when the page at pos carries the review title. Testing the title
     * keeps this independent of which groups are enabled, and reviewPage exists whenever that
     * title does, since both are added together.
     */
    private void onPageSelected(int pos) {
        CharSequence text = viewPager.getAdapter().getPageTitle(pos);
        if (text.equals(getActivity().getResources().getString(R.string.tab_reviews)))
            reviewPage.reloadItems();
    }

	int tabCount;
	/**
	 * Selects the page whose title equals the given one; when titles repeat, the last match ends
	 * up selected. Needs the tab layout, where viewPager and tabCount are set.
	 */
	public void selectTabByTitle(String title) {
        for (int i = 0; i < tabCount; ++i) {
            if (viewPager.getAdapter().getPageTitle(i).equals(title) && viewPager != null)
                viewPager.setCurrentItem(i);
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the EventBus stops holding this fragment.
        EventBus.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * The mode buttons exist only in the spinner layout.
     */
    private Button authorButton, magazineButton;

    /**
     * groupType 1 highlights the author button; any other value highlights the magazine button.
     */
    private void updateModeButtons() {
        if (groupType == 1)
            selectAuthorMode();
        else
            selectPublisherMode();
    }

    /**
     * Gives the author button the selected background and text style, resets the magazine button
     * to the plain look, then makes the author button visible.
     */
    private void selectAuthorMode()
    {
        authorButton.setBackgroundResource(R.drawable.btn_rectangle_lt);
        authorButton.setTextAppearance(getActivity(), R.style.SelectedButtonText);
        magazineButton.setBackgroundResource(R.drawable.btn_rectangle_gray);
        magazineButton.setTextAppearance(getActivity(), R.style.NormalButtonText);
        authorButton.setText(getResources().getString(R.string.tab_authors));
        magazineButton.setText(getResources().getString(R.string.tab_magazines));
        authorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of selectAuthorMode for the magazine button.
     */
    private void selectPublisherMode()
    {
        magazineButton.setBackgroundResource(R.drawable.btn_rectangle_lt);
        magazineButton.setTextAppearance(getActivity(), R.style.SelectedButtonText);
        authorButton.setBackgroundResource(R.drawable.btn_rectangle_gray);
        authorButton.setTextAppearance(getActivity(), R.style.NormalButtonText);
        authorButton.setText(R.string.tab_authors);
        magazineButton.setText(R.string.tab_magazines);
        authorButton.setText(getResources().getString(R.string.tab_authors));
        magazineButton.setText(getResources().getString(R.string.tab_magazines));
        magazineButton.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner layout always answers false. In the tab layout the answer is false while the
     * activity's back stack holds entries; otherwise the current page answers, found by its title:
     * the magazine and book pages through onBackPressed, the review page through ensureDialog, and
     * an unknown title or a missing review page gives false.
     */
    public boolean isCurrentTabLoaded() {
        if (AppConfig.useSpinnerLayout) {
            return false;
        } else {
            int state = getActivity().getSupportFragmentManager().getBackStackEntryCount();
            if (state != 0)
                return false;

            CharSequence text = viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem());
            boolean isLoaded;
            if (text.equals(getActivity().getResources().getString(R.string.tab_magazines))) {
                isLoaded = publisherPage.onBackPressed();
            } else if (text.equals(getActivity().getResources().getString(R.string.tab_authors))) {
                isLoaded = authorPage.onBackPressed();
            } else if (text.equals(getActivity().getResources().getString(R.string.tab_reviews))) {
                if (reviewPage == null)
                    isLoaded = false;
                else
                    isLoaded = reviewPage.ensureDialog();
            } else
                isLoaded = false;

            return isLoaded;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loaders and prefetches all call execute on this manager, so it is started each time the
        // fragment becomes visible.
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        // A request still pending may leave the dialog up, so it is dismissed here. The request
        // manager started in onStart is stopped here.
        loadingDialog.hide();
        spiceManager.shouldStop();
        // Images cached in memory are dropped while the fragment is stopped.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    /**
     * Prefetch that stores the response in publisherResult without showing it or the dialog, so a
     * later loadBookPublishers can show it at once. A failure leaves the cache empty, and that
     * loader then requests again.
     */
    private void requestBookPublishers() {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseBookPublisher();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResult(WidgetRequestResult result) {
                publisherResult = result;
            }
        });
    }

    /**
     * Prefetch of the magazine title list into magazineTitleResult, with the same cache-only
     * handling.
     */
    private void requestMagazineTitles() {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazineTitle();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResult(WidgetRequestResult result) {
                magazineTitleResult = result;
            }
        });
    }

    /**
     * Prefetch of the magazine publisher list into magazinePublisherResult, with the same
     * cache-only handling.
     */
    private void requestMagazinePublishers() {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazinePublisher();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleResult(WidgetRequestResult result) {
                magazinePublisherResult = result;
            }
        });
    }

    /**
     * Prefetches every enabled list other than book authors; the spinner layout calls this after
     * the first author response.
     */
    protected void requestAllTabs() {
        if (FragmentTabs.featureEnabled)
            requestBookPublishers();
        if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
            requestMagazineTitles();
            requestMagazinePublishers();
        }
    }
    
    /**
     * Tab-layout prefetch of the enabled publisher lists only, leaving magazine titles to load
     * when their list is chosen.
     */
    protected void requestPublisherTabs() {
        if (FragmentTabs.featureEnabled)
            requestBookPublishers();
        if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
            requestMagazinePublishers();
        }
    }
    
    /**
     * Opens a clicked widget. It records the widget, shows the dialog and adopts the group and
     * sub-tab of the list the click came from, so later loads and follow results use them, then
     * fetches the widget by id.
     */
    private void openWidget(WidgetInfo info, final int groupType, final int subTab, final int position) {
        currentWidgetId = info.getId();
        selectedWidget = info;
        loadingDialog.show(false, getActivity().getString(R.string.dialog_message_loading));
        this.groupType = groupType;
        this.subTab = subTab;

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(info.getId());
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // On failure the dialog is dismissed and nothing is opened.
                loadingDialog.hide();
            }

            public void handleResult(WidgetRequestResult result) {
                // Only a magazine title list (groupType 2, subTab 0) shows this widget's own
                // sub-list. Every other list opens its first sub-widget one level further down;
                // with an empty sub-list the dialog is dismissed and nothing is opened.
                if (BrowseTabsFragment.this.groupType != 2 || BrowseTabsFragment.this.subTab != 0) {
                    if (result.getResult().getSubListSubwidgets().isEmpty()) {
                        loadingDialog.hide();
                        return;
                    }
                    // The dialog stays up across this second request; openWidgetById hides it when
                    // its own response or failure arrives.
                    openWidgetById(result.getResult().getSubListSubwidgets().get(0).getId(), position);
                    return;
                }
                loadingDialog.hide();
                if (BrowseTabsFragment.this.groupType == 1) {
                    authorPage.showSubWidgets(result.getResult().getSubListSubwidgets(),
                            selectedWidget, currentWidgetId, BrowseTabsFragment.this.subTab, BrowseTabsFragment.this.groupType, position, itemListener, result.getResult());
                } else {
                    publisherPage.showSubWidgets(result.getResult().getSubListSubwidgets(),
                            selectedWidget, currentWidgetId, BrowseTabsFragment.this.subTab, BrowseTabsFragment.this.groupType, position, itemListener, result.getResult());
                }
            }
        });
    }

    /**
     * Reloads the list named by groupType and subTab; for example groupType 2 with subTab 1 calls
     * loadMagazinePublishers. Any groupType other than 1 is treated as magazines, and a subTab
     * other than 0 or 1 loads nothing.
     */
    public void refreshCurrentList() {
        if (groupType == 1) {
            if (subTab == 0)
                loadBookAuthors();
            if (subTab == 1)
                loadBookPublishers();
        } else {
            if (subTab == 0)
                loadMagazineTitles();
            if (subTab == 1)
                loadMagazinePublishers();
        }
    }
    
    /**
     * Second step of openWidget: fetches the sub-widget and shows its sub-list on a page, leaving
     * selectedWidget as the widget first clicked.
     */
    private void openWidgetById(String widgetId, final int position) {
        currentWidgetId = widgetId;

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(widgetId);
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                loadingDialog.hide();
            }

            // groupType and subTab are read from the fields when the response arrives, while
            // position is the value captured when the request was made.
            public void handleResult(WidgetRequestResult result) {
                loadingDialog.hide();
                if (groupType == 1) {
                    authorPage.showSubWidgets(result.getResult().getSubListSubwidgets(),
                            selectedWidget, currentWidgetId, subTab, groupType, position, itemListener, result.getResult());
                } else {
                    publisherPage.showSubWidgets(result.getResult().getSubListSubwidgets(),
                            selectedWidget, currentWidgetId, subTab, groupType, position, itemListener, result.getResult());
                }
            }
        });
    }

    /**
     * Set only by a refresh event. While set, the loaders skip the cache and the dialog.
     * Tab-layout handlers that rebuild a list with setWidgets clear it when their response
     * arrives; the spinner layout clears it in update.
     */
    private boolean forceRefresh = false;
    /**
     * Callbacks from the tab-layout list views: onSizeChanged reports a newly chosen sub-tab and
     * group, and onWidgetClick opens that widget.
     */
    private WidgetCallback modeChangeListener = new WidgetCallback() {

        @Override
        public void onSizeChanged(int newTab, int groupType) {
            // Stores the reported list and loads it with the same dispatch as refreshCurrentList.
            subTab = newTab;
            BrowseTabsFragment.this.groupType = groupType;
            if (BrowseTabsFragment.this.groupType == 1) {
                if (subTab == 0)
                    loadBookAuthors();
                if (subTab == 1)
                    loadBookPublishers();
            } else {
                if (subTab == 0)
                    loadMagazineTitles();
                if (subTab == 1)
                    loadMagazinePublishers();
            }
        }

        @Override
        public void onWidgetClick(WidgetInfo info, int groupType, int subTab, int position) {
            openWidget(info, groupType, subTab, position);
        }
    };

    /**
     * Switches the spinner layout's group. Pressing the already-selected button does nothing.
     * Otherwise the buttons are restyled, the spinner gets that group's entries and groupType
     * changes. No list is loaded here; loading comes from the spinner's selection listener.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.authorButton) {
                if (groupType != 1) {
                    selectAuthorMode();
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, authorFilterItems);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    filterSpinner.setAdapter(adapter);
                    groupType = 1;
                }
            } else if (v.getId() == R.id.magazineButton) {
                if (groupType != 2) {
                    selectPublisherMode();
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_item, magazineFilterItems);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    filterSpinner.setAdapter(adapter);
                    groupType = 2;
                }
            }
        }
    };

    /**
     * Turns the spinner position into subTab and loads that list of the current group; for example
     * position 1 with groupType 2 sets subTab 1 and loads magazine publishers. Other positions
     * change nothing.
     */
    private void onFilterSelected() {
        if (groupType == 1) {
            switch (filterSpinner.getSelectedItemPosition()) {
                case 0:
                    subTab = 0;
                    loadBookAuthors();
                    break;
                case 1:
                    subTab = 1;
                    loadBookPublishers();
                    break;
            }
        } else {
            switch (filterSpinner.getSelectedItemPosition()) {
                case 0:
                    subTab = 0;
                    loadMagazineTitles();
                    break;
                case 1:
                    subTab = 1;
                    loadMagazinePublishers();
                    break;
            }
        }
    }

    /**
     * Unlike the other three loaders, this one never reads a cached response and shows the dialog
     * in both layouts, so it requests the authors every time it is called.
     */
    private void loadBookAuthors() {
        if (!forceRefresh) {
            if (!pendingLoad)
                loadingDialog.show(false, getActivity().getString(R.string.dialog_message_loading));
        }

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseBookAuthor();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                loadingDialog.hide();
            }

            public void handleResult(WidgetRequestResult result) {
                loadingDialog.hide();
                authorResult = result;
                // In the spinner layout a pending response is shown only if the author list is
                // still the one chosen. The early return also skips the prefetch below.
                if (AppConfig.useSpinnerLayout) {
                    if (pendingLoad) {
                        pendingLoad = false;
                        if (groupType == 1 && subTab == 0)
                            showWidgetList(result.getResult().getSubListSubwidgets());
                        return;
                    } else {
                        showWidgetList(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    // Tab layout: a normal load binds the widgets, while a forced refresh replaces
                    // them with setWidgets and ends the refresh.
                    if (pendingLoad)
                        pendingLoad = false;
                    if (!forceRefresh) {
                        authorList.bindWidgets(result.getResult().getSubListSubwidgets(), false);
                    } else {
                        authorList.setWidgets(result.getResult().getSubListSubwidgets());
                        forceRefresh = false;
                    }
                }
                // The first author response that reaches here starts the one-time prefetch of the
                // other lists, so later switches can show cached results.
                if (!hasLoadedTabs) {
                    if (AppConfig.useSpinnerLayout)
                        requestAllTabs();
                    else
                        requestPublisherTabs();
                    hasLoadedTabs = true;
                }
            }
        });
    }

    private boolean hasLoadedTabs = false;
    /**
     * A cached publisherResult is shown at once without a request unless a refresh is forced. Book
     * publishers go into authorList, which holds both book lists, and the dialog is used only in
     * the spinner layout.
     */
    private void loadBookPublishers() {
        if (!forceRefresh) {
            if (publisherResult != null) {
                if (AppConfig.useSpinnerLayout)
                    showWidgetList(publisherResult.getResult().getSubListSubwidgets());
                else
                    authorList.bindWidgets(publisherResult.getResult().getSubListSubwidgets(), false);
                return;
            } else {
                if (!pendingLoad && AppConfig.useSpinnerLayout)
                    loadingDialog.show(false, getActivity().getString(R.string.dialog_message_loading));
            }
        }

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseBookPublisher();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (AppConfig.useSpinnerLayout)
                    loadingDialog.hide();
            }

            public void handleResult(WidgetRequestResult result) {
                if (AppConfig.useSpinnerLayout)
                    loadingDialog.hide();
                // The response is cached before it is shown, so a later switch back to this list
                // reuses it.
                publisherResult = result;
                if (AppConfig.useSpinnerLayout) {
                    if (pendingLoad) {
                        pendingLoad = false;
                        // Shown only if book publishers (group 1, sub-tab 1) are still the chosen
                        // list.
                        if (groupType == 1 && subTab == 1)
                            showWidgetList(result.getResult().getSubListSubwidgets());
                    } else {
                        showWidgetList(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    if (pendingLoad)
                        pendingLoad = false;
                    if (!forceRefresh) {
                        authorList.bindWidgets(result.getResult().getSubListSubwidgets(), false);
                    } else {
                        authorList.setWidgets(result.getResult().getSubListSubwidgets());
                        forceRefresh = false;
                    }
                }
            }
        });
    }

    /**
     * Same pattern as loadBookPublishers for magazine titles (group 2, sub-tab 0). In the tab
     * layout this list is bound with the flag true, where the other lists pass false.
     */
    private void loadMagazineTitles() {
        if (!forceRefresh) {
            if (magazineTitleResult != null) {
                if (AppConfig.useSpinnerLayout)
                    showWidgetList(magazineTitleResult.getResult().getSubListSubwidgets());
                else
                    magazineList.bindWidgets(magazineTitleResult.getResult().getSubListSubwidgets(), true);
                return;
            } else {
                if (!pendingLoad && AppConfig.useSpinnerLayout)
                    loadingDialog.show(false, getActivity().getString(R.string.dialog_message_loading));
            }
        }

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazineTitle();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (AppConfig.useSpinnerLayout)
                    loadingDialog.hide();
            }

            public void handleResult(WidgetRequestResult result) {
                if (AppConfig.useSpinnerLayout)
                    loadingDialog.hide();
                magazineTitleResult = result;
                if (AppConfig.useSpinnerLayout) {
                    if (pendingLoad) {
                        pendingLoad = false;
                        if (groupType == 2 && subTab == 0)
                            showWidgetList(result.getResult().getSubListSubwidgets());
                    } else {
                        showWidgetList(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    if (pendingLoad)
                        pendingLoad = false;
                    magazineList.bindWidgets(result.getResult().getSubListSubwidgets(), true);
                }
            }
        });
    }

    /**
     * Same pattern for magazine publishers (group 2, sub-tab 1), bound into magazineList in the
     * tab layout.
     */
    private void loadMagazinePublishers() {
        if (!forceRefresh) {
            if (magazinePublisherResult != null) {
                if (AppConfig.useSpinnerLayout)
                    showWidgetList(magazinePublisherResult.getResult().getSubListSubwidgets());
                else
                    magazineList.bindWidgets(magazinePublisherResult.getResult().getSubListSubwidgets(), false);
                return;
            } else {
                if (!pendingLoad && AppConfig.useSpinnerLayout)
                    loadingDialog.show(false, getActivity().getString(R.string.dialog_message_loading));
            }
        }

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBrowseMagazinePublisher();
        spiceManager.execute(request, new RequestListener<WidgetRequestResult>() {
            @Override
            public void onRequestSuccess(WidgetRequestResult result) {
                handleResult(result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if (AppConfig.useSpinnerLayout)
                    loadingDialog.hide();
            }

            public void handleResult(WidgetRequestResult result) {
                if (AppConfig.useSpinnerLayout)
                    loadingDialog.hide();
                magazinePublisherResult = result;
                if (AppConfig.useSpinnerLayout) {
                    if (pendingLoad) {
                        pendingLoad = false;
                        if (groupType == 2 && subTab == 1)
                            showWidgetList(result.getResult().getSubListSubwidgets());
                    } else {
                        showWidgetList(result.getResult().getSubListSubwidgets());
                    }
                } else {
                    if (pendingLoad)
                        pendingLoad = false;
                    if (!forceRefresh) {
                        magazineList.bindWidgets(result.getResult().getSubListSubwidgets(), false);
                    } else {
                        magazineList.setWidgets(result.getResult().getSubListSubwidgets());
                        forceRefresh = false;
                    }
                }
            }
        });
    }

    /**
     * The spinner layout's single list fragment, created for the first list shown and fed new data
     * afterwards.
     */
    private WidgetListFragment2 resultFragment;
    /**
     * On first use, adds the list fragment into R.id.fragmentList. Later calls pass the widgets
     * with the current groupType and subTab to setData, so the same fragment redraws.
     */
    private void showWidgetList(List<WidgetInfo> widgets) {
        currentWidgets = widgets;
        if (resultFragment == null) {
            resultFragment = new WidgetListFragment2(widgets, groupType, subTab, itemListener);
            FragmentTransaction ftr = getFragmentManager().beginTransaction();
            ftr.replace(R.id.fragmentList, resultFragment);
            ftr.setTransition(4099);
            ftr.commit();
        } else
            resultFragment.setData(widgets, groupType, subTab);
    }


    /**
     * Creates the dialog once. It needs an attached activity, which onCreate provides.
     */
    private void ensureDialog() {
        if (loadingDialog == null)
            loadingDialog = new LoadingDialogHelper(getActivity());
    }

    private void onForcedRefresh() {
        refreshCurrentList();
    }

    /**
     * Handles EventBus notifications. Only BrowseEvent refreshes do anything; show and hide events
     * are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof BrowseEvent) {
            BrowseEvent event = (BrowseEvent) data;
            if (event.getType() == BrowseEvent.TYPE_SHOW) {

            } else if (event.getType() == BrowseEvent.TYPE_HIDE) {

            } else if (event.getType() == BrowseEvent.TYPE_REFRESH) {
                // forceRefresh is set before the reload because the loader checks it at once to
                // skip the cache and the dialog. In the spinner layout it is cleared as soon as
                // the call returns, before the response arrives, so that response is shown like a
                // normal one.
                forceRefresh = true;
                onForcedRefresh();
                if (AppConfig.useSpinnerLayout)
                    forceRefresh = false;
            }
        }
    }

    /**
     * Looks up the signed-in user's id from the session and passes it, with the widget, to the
     * follow call chosen for that list.
     */
    private void onFollowAction(int groupType, int subTab, final WidgetInfo info, final int position) {
        int userProfileId = SessionManager.getInstance().getSession().getAccount().getProfile().getUserId();
        info.getId();
        // Group 1's first list (authors) calls the author method and each group's second list
        // (publishers) the publisher method. Group 2's first list (titles) calls the author
        // method, and unfollow mirrors this.
        if (groupType == 1) {
            if (subTab == 0)
                followAuthor(info, true, position, userProfileId, groupType);
            else if (subTab == 1)
                followPublisher(info, true, position, userProfileId, groupType);
        } else if (groupType == 2) {
            if (subTab == 1)
                followPublisher(info, true, position, userProfileId, groupType);
            else
                followAuthor(info, true, position, userProfileId, groupType);
        }
    }

    /**
     * Same dispatch as onFollowAction, using the unfollow calls; a groupType other than 1 or 2
     * calls nothing.
     */
    private void onUnfollowAction(int groupType, int subTab, final WidgetInfo info, final int position) {
        int userProfileId = SessionManager.getInstance().getSession().getAccount().getProfile().getUserId();
        info.getId();
        if (groupType == 1) {
            if (subTab == 0)
                unfollowAuthor(info, true, position, userProfileId, groupType);
            else if (subTab == 1)
                unfollowPublisher(info, true, position, userProfileId, groupType);
        } else if (groupType == 2) {
            if (subTab == 1)
                unfollowPublisher(info, true, position, userProfileId, groupType);
            else
                unfollowAuthor(info, true, position, userProfileId, groupType);
        }
    }

    /**
     * Sends the follow with the widget's id and the user id; the callback reports follow as true.
     */
    private void followAuthor(final WidgetInfo info, final boolean fromList, final int position, int userProfileId, final int groupType) {
        AppSession.getInstance().getCurrentUser().submitFollowAuthor(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                // Author calls pass follow code 3 and publisher calls pass 4, the types
                // FollowManager reads.
                onFollowResult(result, info, fromList, true, position, groupType, 3);
            }
        }, info.getId(), userProfileId);
    }

    /**
     * Publisher variant of followAuthor, also reporting follow as true.
     */
    private void followPublisher(final WidgetInfo info, final boolean fromList, final int position, int userProfileId, final int groupType) {
        AppSession.getInstance().getCurrentUser().submitFollowPublisher(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                onFollowResult(result, info, fromList, true, position, groupType, 4);
            }
        }, info.getId(), userProfileId);
    }

    /**
     * The callback reports follow as false, so the page shows the widget as no longer followed.
     */
    private void unfollowAuthor(final WidgetInfo info, final boolean fromList, final int position, int userProfileId, final int groupType) {
        AppSession.getInstance().getCurrentUser().unfollowAuthor(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                onFollowResult(result, info, fromList, false, position, groupType, 3);
            }
        }, info.getId(), userProfileId);
    }

    /**
     * Publisher variant of unfollowAuthor, also reporting follow as false.
     */
    private void unfollowPublisher(final WidgetInfo info, final boolean fromList, final int position, int userProfileId, final int groupType) {
        AppSession.getInstance().getCurrentUser().unfollowPublisher(getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
            @Override
            public void onResult(Result<UserFollowInfo> result) {
                onFollowResult(result, info, fromList, false, position, groupType, 4);
            }
        }, info.getId(), userProfileId);
    }

    /**
     * The groupType argument chooses which page's follow state changes, while FollowManager
     * receives the fragment's current groupType. The title comes from selectedWidget, which only
     * openWidget sets, or from info while no widget has been opened. On failure the result's
     * message is shown as a toast.
     */
    private void onFollowResult(Result<UserFollowInfo> result, WidgetInfo info, boolean fromList, boolean follow, int position, int groupType, int followCode) {
        // On success the page of the list's own group shows the new state; a page that was never
        // created is skipped.
        if (result.isSuccess()) {
            if (groupType == 1) {
                if (authorPage != null)
                    authorPage.setFollowing(follow);
            } else if (publisherPage != null)
                publisherPage.setFollowing(follow);
            FollowManager.getInstance().followByCode(followCode, this.groupType, info.getId(),
                    selectedWidget != null ? selectedWidget.getTitle() : info.getTitle(), follow);
            // Called after each successful follow or unfollow, following the FollowManager update.
            FollowManager.getInstance().showLoginPrompt();
        } else
            Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
