/*
 * Runs a search screen for a shop with three tabs: book (1), magazine (2) and audio book (4).
 * search() routes the query by currentTab: books and magazines first fetch a widget list, and if
 * it is not empty they run a keyword search whose hits fill a ShopItemGridDialog; the audio tab
 * searches widgets directly and shows a SearchResultAudioFragment. No hits show an
 * EmptyResultFragment, and every result view replaces the previous one in
 * R.id.search_result_container. Audio result actions come back through widgetActionListener, which
 * handles deep links, purchases, library adds and sample playback. Samples play on a MediaPlayer
 * shared through MediaPlayerManager, pausing MusicService while they play and resuming it
 * afterwards. Both spice managers start in onStart and are told to stop in onStop.
 */
package melnevex.libv3.ui.base.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioBookResponse;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.DownloadInfo;
import melnevex.lib.v3.download.adapter.price.ProductPriceAdapter;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.callback.ItemCallback;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.SearchBookInfoResult;
import melnevex.libv3.service.shop.SearchInfo;
import melnevex.libv3.service.shop.SearchMagazineInfoResult;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.ui.feature.featured.SearchInfoAdapter;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class SearchFragment extends Fragment {
    /**
     * Inflated once and kept for the fragment's lifetime, so later onCreateView calls return the
     * same view with its state intact.
     */
    protected View rootView;
    /**
     * Tab code: 1 is book, 2 is magazine, 4 is audio book; only these three values are assigned in
     * this class. It drives which request search() issues, the cache keys and the type passed to
     * result fragments and BuyActivity.
     */
    private int currentTab;
    private Button firstTabButton;
    private Button secondTabButton;
    private Button thirdTabButton;
    private Button clearButton;
    private EditText searchInput;
    private Button backButton;
    private TextView resultCountView;
    private ImageView searchButton;
    private ArrayAdapter<BookInfo> bookAdapter;

    /**
     * The result child currently in search_result_container; it is removed before each new load
     * and on clear, and replaced by whichever result view a response picks.
     */
    private Fragment contentFragment;

    /**
     * The query as read from searchInput when a load starts. Cache keys, result fragments and the
     * empty-state message all use this captured value, not the live input.
     */
    private String searchText;
    /**
     * Filled from the book widget response; only whether the response list is empty decides if the
     * keyword search runs.
     */
    private List<WidgetInfo> bookWidgets;
    private List<WidgetInfo> magazineWidgets;

    /**
     * One list instance, cleared at the start of each keyword search and then filled from the
     * response. ShopItemGridDialog receives this same instance.
     */
    private List<DownloadInfo> searchResults;

    /**
     * Runs the search, widget, library, purchase and sample requests. It must be started in
     * onStart before any execute call.
     */
    private SpiceManager spiceManager;
    /**
     * Handed to AudioOfflineManager and PriceListDialog rather than used for this class's own
     * requests.
     */
    private ApiSpiceService audioSpiceManager;
    private LoadingDialogHelper progressDialog;
    /**
     * Opens audio widgets and deep links for widgetActionListener. Created in initViews if absent
     * and created again in showEmptyResult.
     */
    private DeepLinkRouter requestHelper;
    private AudioService audioRequestService;
    /**
     * The audio item whose sample is playing or loading; its active-sample flag is what
     * onBookSelected checks to toggle playback off.
     */
    private AudioBookInfo selectedItem;
    /**
     * Detail of the last fetched sample. If the same item is selected again and its audio id
     * matches, the request is skipped and the player is prepared straight away.
     */
    private AudioBookDetail sampleInfo;

    private boolean pending;
    /**
     * Action code set by each widgetActionListener handler before it builds a ShopActionHelper;
     * playWidgetItem reads this field, so it must be set first. Starts at -1.
     */
    private int requestType;
    /**
     * Prefix for the toast shown when a widget request fails.
     */
    private String fragmentName;

    /**
     * Initial tab is book (1); initViews may change it from the FragmentTabs flags. The
     * constructor already reads the audio service from SessionManager, so that session chain has
     * to exist when the fragment is instantiated.
     */
    public SearchFragment() {
        this.currentTab = 1;
        this.searchText = "";
        this.bookWidgets = new ArrayList<WidgetInfo>();
        this.magazineWidgets = new ArrayList<WidgetInfo>();
        this.searchResults = new ArrayList<DownloadInfo>();
        this.spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
        this.audioSpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
        this.audioRequestService = SessionManager.getInstance().getService().getAudioService();
        this.pending = false;
        this.requestType = -1;
        this.fragmentName = "SearchFragment";
    }

    @Override
    public void onStart() {
        // Both managers are bound to the activity here, before any search the user can trigger.
        spiceManager.start(getActivity());
        audioSpiceManager.start(getActivity());
        super.onStart();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onStop() {
        // Playback is stopped before the managers go down, so a sample does not keep playing on
        // the shared player and MusicService gets resumed if it had been interrupted.
        stopPlayback();
        audioSpiceManager.shouldStop();
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view;

        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.f_search, viewGroup, false);
            // An empty click listener makes the root clickable, so taps on blank areas are
            // consumed here instead of reaching views beneath this fragment.
            this.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            this.initViews();
            view = this.rootView;
        } else {
            // A view can have only one parent, so the kept view is detached from its old container
            // before Android attaches it again.
            if (this.rootView.getParent() != null) ((ViewGroup) this.rootView.getParent()).removeView(this.rootView);
            view = this.rootView;
        }
        return view;
    }

    /**
     * Phones are locked to portrait. Large screens get three tab buttons; phones get only the
     * first button, which acts as a toggle labelled with the current tab.
     */
    private void initViews() {
        if (!AppConfig.largeScreen) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (AppConfig.largeScreen) {
            // On large screens the first two tab buttons start hidden and are shown only when one
            // of their flags is on.
            this.firstTabButton = (Button) this.rootView.findViewById(R.id.btn_tab_first);
            this.firstTabButton.setOnClickListener(this.clickListener);
            if (this.firstTabButton != null) {
                this.firstTabButton.setVisibility(View.GONE);
            }

            this.secondTabButton = (Button) this.rootView.findViewById(R.id.btn_tab_second);
            this.secondTabButton.setOnClickListener(this.clickListener);
            if (this.secondTabButton != null) {
                this.secondTabButton.setVisibility(View.GONE);
            }

            this.thirdTabButton = (Button) this.rootView.findViewById(R.id.btn_tab_third);
            // The audio tab button is visible only when categoryEnabled is on.
            if (FragmentTabs.categoryEnabled) {
                this.thirdTabButton.setVisibility(View.VISIBLE);
            } else {
                this.thirdTabButton.setVisibility(View.GONE);
            }
            this.thirdTabButton.setOnClickListener(this.clickListener);

            // featureEnabled is checked after the magazine flags, so book wins when both are on.
            // For example, with featureEnabled and topChartsEnabled both true, currentTab becomes
            // 2 and then 1. With neither set, it keeps the constructor's 1.
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                this.currentTab = 2;
                this.secondTabButton.setVisibility(View.VISIBLE);
            }
            if (FragmentTabs.featureEnabled) {
                this.currentTab = 1;
                this.firstTabButton.setVisibility(View.VISIBLE);
            }

            // Background resource 0 clears the selection drawable, so exactly one of the three
            // buttons shows as selected.
            if (this.currentTab == 1) {
                this.secondTabButton.setBackgroundResource(0);
                this.thirdTabButton.setBackgroundResource(0);
                this.firstTabButton.setBackgroundResource(R.drawable.bg_tab_selected);
            } else if (this.currentTab == 2) {
                this.firstTabButton.setBackgroundResource(0);
                this.thirdTabButton.setBackgroundResource(0);
                this.secondTabButton.setBackgroundResource(R.drawable.bg_tab_selected);
            } else if (this.currentTab == 4) {
                this.firstTabButton.setBackgroundResource(0);
                this.secondTabButton.setBackgroundResource(0);
                this.thirdTabButton.setBackgroundResource(R.drawable.bg_tab_selected);
            }
        } else {
            // On phones the one button's label names the current tab; as on large screens, book
            // takes priority over magazine.
            this.firstTabButton = (Button) this.rootView.findViewById(R.id.btn_tab_first);
            this.firstTabButton.setOnClickListener(this.clickListener);
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                this.currentTab = 2;
                this.firstTabButton.setText(getResources().getString(R.string.magazine));
            }
            if (FragmentTabs.featureEnabled) {
                this.currentTab = 1;
                this.firstTabButton.setText(getResources().getString(R.string.book));
            }
            // The phone toggle is shown only if book or magazine is enabled; categoryEnabled alone
            // leaves it hidden and the tab at 1.
            if (FragmentTabs.featureEnabled || FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                this.firstTabButton.setVisibility(View.VISIBLE);
            }
        }

        this.clearButton = (Button) this.rootView.findViewById(R.id.btn_clear);
        this.clearButton.setOnClickListener(this.clickListener);

        this.backButton = (Button) this.rootView.findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(this.clickListener);

        this.resultCountView = (TextView) this.rootView.findViewById(R.id.txt_result_count);

        this.searchButton = (ImageView) this.rootView.findViewById(R.id.img_search);
        this.searchButton.setOnClickListener(this.clickListener);

        this.searchInput = (EditText) this.rootView.findViewById(R.id.edt_search);
        // Only a key-down Enter starts a search and consumes the event; every other key and the
        // key-up return false so the EditText still handles them.
        this.searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            search();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        initProgressDialog();
        // Kept if one already exists; showEmptyResult may replace it later.
        if (this.requestHelper == null) {
            this.requestHelper = new DeepLinkRouter(getActivity(), this.spiceManager);
        }
    }

    private void initProgressDialog() {
        if (this.progressDialog == null) {
            this.progressDialog = new LoadingDialogHelper(getActivity());
        }
    }

    /**
     * Dispatches by tab; any value other than 1, 2 or 4 does nothing.
     */
    public void search() {
        if (this.currentTab == 1) {
            loadBookWidgets();
        } else if (this.currentTab == 2) {
            loadMagazineWidgets();
        } else if (this.currentTab == 4) {
            loadSearchMeta();
        }
    }

    /**
     * Rotates the single tab button book → magazine → audio book → book, skipping tabs whose flag
     * is off. If no other tab is enabled, the tab stays the same and its label is rewritten. The
     * magazine tab is enabled by newReleasesEnabled or topChartsEnabled, as in initViews.
     */
    private void cycleTab() {
        // Example with only featureEnabled and categoryEnabled on: from 1 the magazine flags are
        // off, so it goes to 4; from 4 featureEnabled is on, so it goes back to 1.
        if (this.currentTab == 1) {
            if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                this.currentTab = 2;
                this.firstTabButton.setText(getResources().getString(R.string.magazine));
            } else if (FragmentTabs.categoryEnabled) {
                this.currentTab = 4;
                this.firstTabButton.setText(getResources().getString(R.string.audio_book));
            } else {
                this.currentTab = 1;
                this.firstTabButton.setText(getResources().getString(R.string.book));
            }
        } else if (this.currentTab == 2) {
            if (FragmentTabs.categoryEnabled) {
                this.currentTab = 4;
                this.firstTabButton.setText(getResources().getString(R.string.audio_book));
            } else if (FragmentTabs.featureEnabled) {
                this.currentTab = 1;
                this.firstTabButton.setText(getResources().getString(R.string.book));
            } else {
                this.currentTab = 2;
                this.firstTabButton.setText(getResources().getString(R.string.magazine));
            }
        } else if (this.currentTab == 4) {
            if (FragmentTabs.featureEnabled) {
                this.currentTab = 1;
                this.firstTabButton.setText(getResources().getString(R.string.book));
            } else if (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled) {
                this.currentTab = 2;
                this.firstTabButton.setText(getResources().getString(R.string.magazine));
            } else {
                this.currentTab = 4;
                this.firstTabButton.setText(getResources().getString(R.string.audio_book));
            }
        }
    }

    /**
     * Second stage of a book or magazine search, called only after a non-empty widget list. Tab 1
     * uses the book search; any other tab uses the magazine search. RoboSpice caches each response
     * under its key for 7200000 ms, which is two hours.
     */
    private void loadSearchResults(String keyword) {
        this.searchResults.clear();
        if (this.currentTab == 1) {
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchBookInfo(keyword, "", 0, 20);
            // The key joins a prefix, the tab code and the query. Tab 1 with "cat" gives
            // "key_v3_melnevex_get_book_info_by_widget1cat", so each tab and query pair has its own
            // key.
            this.spiceManager.execute(request, "key_v3_melnevex_get_book_info_by_widget" + this.currentTab + this.searchText, 7200000L, new RequestListener() {
                @Override
                public void onRequestSuccess(final Object obj) {
                    handleResult((SearchBookInfoResult) obj);
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    progressDialog.hide();
                    Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                }

                public void handleResult(SearchBookInfoResult searchBookInfoResult) {
                    // A null response or null list changes nothing on screen. An empty list shows
                    // the empty state. Otherwise every hit is wrapped in a SearchInfoAdapter,
                    // which fits the DownloadInfo list, and the grid is shown.
                    if (searchBookInfoResult != null && searchBookInfoResult.getResult() != null) {
                        if (searchBookInfoResult.getResult().size() > 0) {
                            for (SearchInfo SearchInfo : searchBookInfoResult.getResult()) {
                                searchResults.add(new SearchInfoAdapter(SearchInfo));
                            }
                            showSearchResultList();
                        } else {
                            showEmptyResult();
                        }
                    }
                }
            });
        } else {
            // Same key prefix as the book branch, and the tab digit keeps the two apart: tab 2
            // with "cat" gives "key_v3_melnevex_get_book_info_by_widget2cat".
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchMagazineInfo(keyword, "", 0, 20);
            this.spiceManager.execute(request, "key_v3_melnevex_get_book_info_by_widget" + this.currentTab + this.searchText, 7200000L, new RequestListener() {
                @Override
                public void onRequestSuccess(final Object object) {
                    handleResult((SearchMagazineInfoResult) object);
                }

                @Override
                public void onRequestFailure(SpiceException e) {
                    progressDialog.hide();
                    Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
                }

                public void handleResult(SearchMagazineInfoResult searchMagazineInfoResult) {
                    if (searchMagazineInfoResult != null && searchMagazineInfoResult.getResult() != null) {
                        if (searchMagazineInfoResult.getResult().size() > 0) {
                            for (SearchInfo SearchInfo : searchMagazineInfoResult.getResult()) {
                                searchResults.add(new SearchInfoAdapter(SearchInfo));
                            }
                            showSearchResultList();
                        } else {
                            showEmptyResult();
                        }
                    }
                }
            });
        }
    }

    /**
     * First stage of a book search: it clears old widgets, shows the loading dialog, removes the
     * previous result view and captures the query. The widget request takes no query, but the key
     * includes it, so each query caches its own copy for two hours.
     */
    private void loadBookWidgets() {
        this.bookWidgets.clear();
        this.progressDialog.show(false, getString(R.string.loading));
        if (this.contentFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this.contentFragment).commit();
        }
        this.searchText = this.searchInput.getText().toString();
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchBookIDInfo();
        // The "get_meta" prefix keeps this stage's cache entries apart from the "get_book_info"
        // keyword stage: tab 1 with "cat" gives "key_v3_melnevex_get_meta_by_widget1cat".
        this.spiceManager.execute(request, "key_v3_melnevex_get_meta_by_widget" + this.currentTab + this.searchText, 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(final Object object) {
                handleResult((WidgetRequestResult) object);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                progressDialog.hide();
                // The toast shows fragmentName followed by the exception text, for example
                // "SearchFragment is " plus the exception.
                if (e != null && e.toString() != null) {
                    Toast.makeText(getActivity(), fragmentName + " is " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            public void handleResult(WidgetRequestResult widgetRequestResult) {
                // A non-empty sub-widget list moves on to the keyword search with the captured
                // query; an empty one shows the empty state. A null result leaves the screen
                // unchanged.
                if (widgetRequestResult.getResult() != null) {
                    bookWidgets.addAll(widgetRequestResult.getResult().getSubListSubwidgets());
                    if (widgetRequestResult.getResult().getSubListSubwidgets().size() != 0) {
                        loadSearchResults(searchText);
                    } else {
                        showEmptyResult();
                    }
                }
            }
        });
    }

    /**
     * Same two-stage flow as loadBookWidgets, but for magazines, using the magazine widget request
     * and list.
     */
    private void loadMagazineWidgets() {
        this.magazineWidgets.clear();
        this.progressDialog.show(false, getString(R.string.loading));
        if (this.contentFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this.contentFragment).commit();
        }
        this.searchText = this.searchInput.getText().toString();
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestSearchMagazineIDInfo();
        this.spiceManager.execute(request, "key_v3_melnevex_get_meta_by_widget" + this.currentTab + this.searchText, 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(final Object obj) {
                    handleResult((WidgetRequestResult) obj);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                progressDialog.hide();
                if (e != null && e.toString() != null) {
                    Toast.makeText(getActivity(), fragmentName + " is " + e.toString(), Toast.LENGTH_LONG).show();
                }
            }

            public void handleResult(WidgetRequestResult widgetRequestResult) {
                if (widgetRequestResult.getResult() != null) {
                    magazineWidgets.addAll(widgetRequestResult.getResult().getSubListSubwidgets());
                    if (widgetRequestResult.getResult().getSubListSubwidgets().size() != 0) {
                        loadSearchResults(searchText);
                    } else {
                        showEmptyResult();
                    }
                }
            }
        });
    }

    /**
     * The audio tab skips the widget stage and searches with the query directly. It looks the
     * audio service up again from SessionManager rather than using audioRequestService.
     */
    private void loadSearchMeta() {
        this.progressDialog.show(false, getString(R.string.loading));
        if (this.contentFragment != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this.contentFragment).commit();
        }
        this.searchText = this.searchInput.getText().toString();
        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getAudioService().searchWidgets(this.searchText, AppConfig.appFolderName, 0, 20);
        // Shares the widget-stage prefix; the tab digit 4 keeps its keys distinct, for example
        // "key_v3_melnevex_get_meta_by_widget4cat".
        this.spiceManager.execute(request, "key_v3_melnevex_get_meta_by_widget" + this.currentTab + this.searchText, 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(final Object obj) {
                handleResult((AudioBookResponse) obj);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                progressDialog.hide();
                Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
            }

            public void handleResult(AudioBookResponse audioBookResponse) {
                // The server's total decides between the list and the empty state.
                if (audioBookResponse.getData().getTotal() != 0) {
                    showWidgetResult(audioBookResponse);
                } else {
                    showEmptyResult();
                }
            }
        });
    }

    /**
     * The count shown is the number of widgets in this response, not getTotal(). The result
     * fragment gets both listeners, so its items report back into this fragment.
     */
    private void showWidgetResult(AudioBookResponse audioBookResponse) {
        showResultCount(((AudioBookInfo)audioBookResponse.getData()).getWidgets().size());
        this.progressDialog.hide();
        this.contentFragment = new SearchResultAudioFragment(((AudioBookInfo)audioBookResponse.getData()).getWidgets(), this.currentTab, this.searchText, this.searchListener, this.widgetActionListener, getActivity());
        FragmentTransaction beginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.search_result_container, this.contentFragment);
        beginTransaction.setTransition(4099);
        beginTransaction.commit();
    }

    /**
     * For example, 12 shows as "12 " followed by the results string.
     */
    private void showResultCount(int count) {
        this.resultCountView.setText(count + " " + getActivity().getResources().getString(R.string.results));
        this.resultCountView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so the layout does not shift when the count
     * reappears.
     */
    private void hideResultCount() {
        this.resultCountView.setText("");
        this.resultCountView.setVisibility(View.INVISIBLE);
    }

    /**
     * Called only after searchResults has been filled; the grid receives searchListener for counts
     * and item opens.
     */
    private void showSearchResultList() {
        showResultCount(this.searchResults.size());
        this.progressDialog.hide();

        this.contentFragment = new ShopItemGridDialog(this.searchResults, this.currentTab, this.searchText, this.searchListener);
        FragmentTransaction beginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.search_result_container, this.contentFragment);
        beginTransaction.setTransition(4099);
        beginTransaction.commit();
    }

    /**
     * The router is rebuilt here on the current activity and spice manager. The query reaches
     * EmptyResultFragment through its arguments.
     */
    private void showEmptyResult() {
        hideResultCount();
        this.progressDialog.hide();
        this.requestHelper = new DeepLinkRouter(getActivity(), this.spiceManager);
        this.contentFragment = new EmptyResultFragment();
        Bundle arguments = new Bundle();
        arguments.putString("searchText", this.searchText);
        this.contentFragment.setArguments(arguments);
        FragmentTransaction beginTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.search_result_container, this.contentFragment);
        beginTransaction.setTransition(4099);
        beginTransaction.commit();
    }

    @Override
    public void onResume() {
        // bookAdapter is refreshed only if it has been set.
        if (this.bookAdapter != null) {
            this.bookAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    /**
     * One listener serves every clickable view in the layout and dispatches by view id. Changing
     * tabs does not run a search; the user has to search again.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_dialog_close || view.getId() == R.id.btn_dialog_cancel) {
                progressDialog.hide();
            } else if (view.getId() == R.id.btn_tab_first) {
                // Large screens select the book tab directly. Phones clear the count and rotate
                // the toggle, but only when book and at least one other tab are enabled.
                if (AppConfig.largeScreen) {
                    currentTab = 1;
                    firstTabButton.setBackgroundResource(R.drawable.bg_tab_selected);
                    secondTabButton.setBackgroundResource(0);
                    thirdTabButton.setBackgroundResource(0);
                } else {
                    hideResultCount();
                    if (FragmentTabs.featureEnabled && (FragmentTabs.newReleasesEnabled || FragmentTabs.topChartsEnabled || FragmentTabs.categoryEnabled)) {
                        cycleTab();
                    }
                }
            } else if (view.getId() == R.id.btn_tab_second) {
                currentTab = 2;
                firstTabButton.setBackgroundResource(0);
                secondTabButton.setBackgroundResource(R.drawable.bg_tab_selected);
                thirdTabButton.setBackgroundResource(0);
            } else if (view.getId() == R.id.btn_tab_third) {
                currentTab = 4;
                firstTabButton.setBackgroundResource(0);
                secondTabButton.setBackgroundResource(0);
                thirdTabButton.setBackgroundResource(R.drawable.bg_tab_selected);
            } else if (view.getId() == R.id.btn_clear) {
                // Clearing removes the result view, empties the input and hides the count.
                if (contentFragment != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(contentFragment).commit();
                }
                searchInput.setText("");
                hideResultCount();
            } else if (view.getId() == R.id.btn_back) {
                // Back pops the activity's fragment back stack, closing this screen if it was
                // added there.
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (view.getId() == R.id.img_search) {
                search();
            }
        }
    };

    /**
     * Given to result fragments: onCount lets them update the count label, and the two open
     * callbacks open a widget with the folder "Search".
     */
    private ItemCallback searchListener = new ItemCallback() {
        @Override
        public void onCount(int count) {
            showResultCount(count);
        }

        @Override
        public void onTextChanged(String link) {
            openWidget(link, "Search");
        }

        @Override
        public void onItemLoaded(String link, AudioBookInfo audioInfo) {
            openWidgetWithItem(link, "Search", audioInfo);
        }
    };

    /**
     * Records whether MusicService was playing when a sample started, so stopPlayback and sample
     * completion resume it only in that case.
     */
    private boolean isServicePlaying = false;
    /**
     * Given to SearchResultAudioFragment. Navigation handlers stop any sample first so it does not
     * keep playing after the screen changes.
     */
    private AudioBookActionListener widgetActionListener = new AudioBookActionListener() {
        @Override
        public void onBookClicked(AudioBookInfo audio, String folder) {
            stopPlayback();
            requestHelper.openAudioWidget(audio.getLinkUrl(), folder);
        }

        @Override
        public void onLabel(String widgetId, String title) {
            stopPlayback();
            requestHelper.openDeepLinkWithTitle(widgetId, title);
        }

        @Override
        public void onBookMoved(AudioBookInfo audio, String folder, AudioBookInfo itemInfo, int chapId) {
            stopPlayback();
            requestHelper.openAudioWidget(audio.getLinkUrl(), folder);
        }

        @Override
        public void onBookSelected(AudioBookInfo audio) {
            if (selectedItem != null && selectedItem.isActiveSample()) {
                stopPlayback();
                if (selectedItem.getLinkId() == audio.getLinkId()) {
                    return;
                }
            }
            selectedItem = audio;
            selectedItem.setActiveSample(true);
            // Reselecting the item whose detail is already held skips the request. This path's
            // loading dialog has no cancel listener, unlike loadSample's.
            if (sampleInfo != null && sampleInfo.getAudioId() == selectedItem.getLinkId()){
                progressDialog.show(false,"Loading");
                preparePlayer();
            }else {
                loadSample();
            }
        }

        @Override
        public void onDropdownSelected(String widgetId, FilterDropdown currentFilter) {
            // Each handler below writes its own code into requestType before building the helper
            // or calling playWidgetItem, which reads the field.
            requestType = 3;
            playWidgetItem(widgetId);
        }

        @Override
        public void onDropdownItemSelected(String widgetId, FilterDropdown currentFilter, int currentTab) {
            requestType = 4;
            // The helper gets 4 and the current requestType and removes the widget's entry from
            // the wish list.
            new ShopActionHelper(getActivity(), 4, requestType, spiceManager).removeFromWishListByUrl(widgetId);
        }

        @Override
        public void onPopupShown(String widgetId, FilterDropdown currentFilter) {
            requestType = 2;
            // One helper with 1 as its second argument issues all three calls for the popup.
            ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 1, requestType, spiceManager);
            actionHelper.fetchPurchaseState(widgetId, currentFilter);
            actionHelper.shareAudio(widgetId);
            actionHelper.loadAudioWidget(widgetId);
        }

        @Override
        public void onLibraryClicked(AudioBookInfo audio) {
            // Starts the purchase flow; startPurchase picks the price dialog or the server check.
            requestType = 5;
            startPurchase(audio);
        }

        @Override
        public void onCategoryClicked(AudioBookInfo audio, String widgetId) {
            requestType = 7;
            playWidgetItemWithSku(audio.getLinkUrl(), widgetId);
        }

        @Override
        public void onShareClicked(AudioBookInfo audio) {
            requestType = 8;
            playWidgetItem(audio.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo audio) {
            requestType = 9;
            playWidgetItem(audio.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo audio) {
            requestType = 10;
            playWidgetItem(audio.getLinkUrl());
        }

        @Override
        public void onFollowClicked(final AudioBookInfo audioInfo) {
            final LoadingDialogHelper loadingHelper = new LoadingDialogHelper(getActivity());
            loadingHelper.show(false, getString(R.string.adding_to_library));
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getPurchaseService().addToLibrary(SessionManager.getInstance().getSession().getUser().getToken(), audioInfo.getLinkSegment(), 2);
                // Executed without a cache key, so RoboSpice does not serve it from cache.
                spiceManager.execute(request, new RequestListener() {
                    @Override
                    public void onRequestFailure(SpiceException e) {
                        loadingHelper.hide();
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onRequestSuccess(Object o) {
                        handleResult((AudioStatusResponse) o);
                    }

                    public void handleResult(AudioStatusResponse response) {
                        loadingHelper.hide();
                        // A true value means the item was added: a toast appears and then the
                        // open-now dialog. A false value shows the failure toast.
                        if (response.getData().isValue()) {
                            Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                            showBuyConfirm(audioInfo);
                        } else {
                            Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                loadingHelper.hide();
            }
        }

        @Override
        public void onRemoveClicked(AudioBookInfo audio) {
            // Opens the book through AudioOfflineManager on the audio spice manager, with a
            // MagazineOpenDialog for its progress.
            requestType = 14;
            AudioOfflineManager.openBookFromService(getActivity(), audio, audioSpiceManager,new MagazineOpenDialog(getActivity()));
        }

        @Override
        public void onMoreClicked(AudioBookInfo audio, View view) {
            onBookSelected(audio);
        }
    };

    /**
     * Given to PriceListDialog. Only onDataLoaded acts, opening PaymentMethodDialog with this
     * fragment's spice manager; every other callback is ignored.
     */
    private ShopViewCallbacks detailListener = new ShopViewCallbacks() {
        @Override
        public void onLinkOpened(String url, String title, int linkType) {
        }

        @Override
        public void onBookClicked(BookInfo bookInfo, int currentTab) {
        }

        @Override
        public void onWidgetSelected(WidgetInfo widgetInfo, int currentTab) {
        }

        @Override
        public void showMessage(String text) {
        }

        @Override
        public void onRetry() {
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void setLoadingVisible(String text, boolean show) {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onEmptyState() {
        }

        @Override
        public void onLogin() {
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onSearch() {
        }

        @Override
        public void onSettings() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onHelp() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onNext() {
        }

        @Override
        public void onPrevious() {
        }

        @Override
        public void onScrolledToEnd() {
        }

        @Override
        public void onPageChanged(int position) {
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        @Override
        public void onBackPressed() {
        }

        @Override
        public void onShelfItemClicked(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemLongClicked(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemMenu(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemFavorite(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemRemoved(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemDownloaded(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemPreview(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onShelfItemDetails(View v, String shelfId, String bookId, int type) {
        }

        @Override
        public void onNetworkError() {
        }

        @Override
        public void onDataLoaded() {
            PaymentMethodDialog paymentDialog = new PaymentMethodDialog(getActivity(), spiceManager);
            paymentDialog.show(getFragmentManager(), "");
        }
    };

    /**
     * Opens the widget under the current tab through the shop navigator, then pops the back stack
     * to leave search.
     */
    public void openWidgetWithItem(String url, String folder, AudioBookInfo audio) {
        ShopManager.getInstance().getNavigator().openShopWidget(this.currentTab, url, folder,audio);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void openWidget(String url, String folder) {
        ShopManager.getInstance().getNavigator().openShopWidget(this.currentTab, url, folder,null);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * The helper's action code comes from requestType, so callers set that field first.
     */
    private void playWidgetItem(String url) {
        new ShopActionHelper(getActivity(), 4, requestType, spiceManager).loadAudioWidget(url);
    }

    /**
     * The SKU is set as the source before loading, so it goes with the request.
     */
    private void playWidgetItemWithSku(String url, String sku) {
        ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 4, requestType, spiceManager);
        actionHelper.setSource(sku);
        actionHelper.loadAudioWidget(url);
    }

    /**
     * With memberEnabled on, the shelf fragment found by its tag refreshes its recommendations if
     * it exists. Then a dialog asks whether to open the item. Close does nothing, and Open opens
     * the book. The message is the success string, ".", a newline, the quoted title and then the
     * prompt.
     */
    private void showBuyConfirm(final AudioBookInfo audio) {
        if (FragmentTabs.memberEnabled) {
            ShelfSyncFragment fragment = ((ShelfSyncFragment) getFragmentManager().findFragmentByTag(getResources().getString(R.string.tag_shelf)));
            if(fragment != null) {
                fragment.updateRecommended();
            }
        }

        Resources res = getActivity().getResources();
        String message = res.getString(R.string.add_library_success) + ".\n\"" + audio.getTitle() + "\" " + res.getString(R.string.add_library_listen_prompt);
        DialogHelper.showDialog(getActivity(), true, res.getString(R.string.add_library_title),
                message,
                res.getString(R.string.button_close), res.getString(R.string.button_open),
                false, true,
                new DialogHelper.PrimaryCallback() {
                    @Override
                    public void onSelected() {

                    }
                },
                new DialogHelper.SecondaryCallback() {
                    @Override
                    public void onSelected() {
                        AudioOfflineManager.openBookFromService(getActivity(), audio, audioSpiceManager,new MagazineOpenDialog(getActivity()));
                    }
                });
    }

    /**
     * On large screens, non-members go through a server check before BuyActivity. Members on large
     * screens and all phone users get PriceListDialog, whose last argument is true only on large
     * screens. getUser() is read first in every case.
     */
    private void startPurchase(AudioBookInfo audio) {
        boolean isMember = SessionManager.getInstance().getSession().getUser().isMember();
        if (AppConfig.largeScreen) {
            if (isMember) {
                PriceListDialog priceDialog = new PriceListDialog(getActivity(), new ProductPriceAdapter(audio), isMember, this.audioSpiceManager,getActivity().getSupportFragmentManager(),audio,true);
                priceDialog.show(getFragmentManager(), "");
                priceDialog.setDialogListener(detailListener);
            } else {
                // Logs the id and SKU that checkLibraryAndBuy is about to use.
                Log.d("Audio.Detail.Price", "ID : " + audio.getLinkId());
                Log.d("Audio.Detail.Price", "SKU" + audio.getGooglePlayProductId());
                checkLibraryAndBuy(String.valueOf(audio.getLinkId()), audio.getGooglePlayProductId());
            }
        } else {
            PriceListDialog priceDialog = new PriceListDialog(getActivity(), new ProductPriceAdapter(audio), isMember, this.audioSpiceManager,getActivity().getSupportFragmentManager(),audio,false);
            priceDialog.show(getFragmentManager(), "");
            priceDialog.setDialogListener(detailListener);
        }
    }

    /**
     * Asks the server whether the item can be bought. True opens BuyActivity; false shows the
     * already-in-library toast. On failure it shows the exception text.
     */
    private void checkLibraryAndBuy(final String widgetId, final String sku) {
        final LoadingDialogHelper loadingHelper = new LoadingDialogHelper(getActivity());
        loadingHelper.show(false, getActivity().getResources().getString(R.string.loading));
        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getPurchaseService().canPurchase(SessionManager.getInstance().getSession().getUser().getToken(), AppConfig.appFolderName, widgetId, 2);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException e) {
                Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
                loadingHelper.hide();
            }

            @Override
            public void onRequestSuccess(Object o) {
                handleResult((AudioStatusResponse) o);
            }

            public void handleResult(AudioStatusResponse response) {
                loadingHelper.hide();
                if (response.getData().isValue()) {
                    openBuyActivity(widgetId, sku);
                } else {
                    Toast.makeText(getActivity(), "You already have this item on your library.",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * BuyActivity receives the SKU, the widget id and currentTab as the buy type.
     */
    private void openBuyActivity(String widgetId, String sku) {
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        intent.putExtra("buy_sku", sku);
        intent.putExtra("buy_widget_id", widgetId);
        intent.putExtra("buy_type", this.currentTab);
        startActivity(intent);
    }

    /**
     * The selected item loses its active flag either way. Stop and reset happen only while the
     * player is playing; reset returns it to idle so a new data source can be set. MusicService
     * resumes only if it was playing when the sample started.
     */
    public void stopPlayback() {
        if (selectedItem != null) {
            selectedItem.setActiveSample(false);
        }
        if (getPlayer().isPlaying()) {
            getPlayer().stop();
            getPlayer().reset();

            if (isServicePlaying) {
                MusicService.playInstance();
            }
        }
    }

    /**
     * Every call fetches the shared player from MediaPlayerManager, so this class keeps no player
     * reference of its own.
     */
    private MediaPlayer getPlayer(){
        return MediaPlayerManager.getInstance().getPlayer();
    }

    /**
     * The loading dialog is cancelable through cancelListener. The id is the last path segment of
     * the link URL: "a/b/123" splits into 3 parts, index 2 gives "123", and setId(123). split
     * drops trailing empty strings, so "a/b/123/" also yields "123". A non-numeric segment makes
     * parseInt throw NumberFormatException.
     */
    private void loadSample(){
        progressDialog.show(false, "Loading", cancelListener);
        int lastSeg = this.selectedItem.getLinkUrl().split("/").length;
        String linkSegment = this.selectedItem.getLinkUrl().split("/")[lastSeg - 1];
        this.selectedItem.setId(Integer.parseInt(linkSegment));

        SpringAndroidSpiceRequest request = this.audioRequestService.getAudio(AppConfig.appFolderName, "" + this.selectedItem.getLinkId());
        // The sample detail is cached for two hours under "audiosample" plus the link id.
        this.spiceManager.execute(request, "audiosample" + this.selectedItem.getLinkId(), 7200000L, new RequestListener() {
            @Override
            public void onRequestSuccess(Object audioResponse) {
                handleResult((AudioDetailResponse) audioResponse);
            }

            @Override
            public void onRequestFailure(SpiceException exception) {
                Log.d("Audio.Sample","REQUEST FAILED");
                progressDialog.hide();
                // On failure the dialog closes and the item is no longer marked active, so the
                // next tap on it loads again.
                selectedItem.setActiveSample(false);
            }

            public void handleResult(AudioDetailResponse response) {
                // Kept so that reselecting this item skips the request.
                sampleInfo = response.getData();
                preparePlayer();
            }
        });
    }

    /**
     * Loads the sample URL into the shared player and starts it once prepared. An IOException from
     * setDataSource is printed, the loading dialog is hidden, and playback does not start.
     */
    private void preparePlayer(){
        try {
            getPlayer().setDataSource(sampleInfo.getSampleFileUrl());
            getPlayer().prepareAsync();
            Log.d("Audio.Sample","Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // When MusicService exists, it is handed the sample player and its playing
                    // state is recorded before it is paused. The sample then starts and the dialog
                    // closes.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(mediaPlayer, musicCallback);
                        if (MusicService.getInstance().isPlaying()) {
                            isServicePlaying = true;
                        } else {
                            isServicePlaying = false;
                        }
                    }
                    MusicService.pauseInstance();
                    mediaPlayer.start();
                    progressDialog.hide();
                }
            });
            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end the player is detached from the service and reset so the next
                    // sample can set a data source, and the service resumes if it had been
                    // playing.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, musicCallback);
                    }
                    mediaPlayer.reset();
                    if (isServicePlaying) {
                        MusicService.playInstance();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            progressDialog.hide();
            Toast.makeText(getActivity(), "Fail", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Cancelling the sample's loading dialog stops playback and cancels pending requests on both
     * spice managers.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialog) {
            stopPlayback();
            if (spiceManager.getPendingRequestCount() > 0) {
                spiceManager.cancelAllRequests();
            }if (audioSpiceManager.getPendingRequestCount() > 0) {
                audioSpiceManager.cancelAllRequests();
            }
        }
    };

    /**
     * When MusicService reports a stop, any sample is stopped too, and its active flag is cleared.
     */
    private MusicService.PlaybackCallback  musicCallback = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
            stopPlayback();
        }
    };

    /**
     * Shown when a search finds nothing; the query comes in its arguments ("searchText"), so the
     * fragment manager can re-create it.
     */
    public static class EmptyResultFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            // Builds the text from the no_result_for string followed by the quoted query; for
            // "cat" that string is followed by "\"cat\"".
            View view = layoutInflater.inflate(R.layout.f_result_empty, viewGroup, false);
            ((TextView) view.findViewById(R.id.txt_empty_result)).setText(getActivity().getResources().getString(R.string.no_result_for) + "\"" + getArguments().getString("searchText") + "\"");
            return view;
        }
    }
}
