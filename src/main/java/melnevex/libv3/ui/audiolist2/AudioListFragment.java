/*
 * Shows one audio widget's books in a grid, with sort tabs, page-by-page loading, price loading
 * and short sample playback. The constructor takes the first page of items and starts a price
 * request. onCreateView builds the tabs, applies the initial sort and binds the grid, whose
 * adapter reads the shared items field, so sorting and paging replace or extend that list and then
 * rebind or refresh. Scrolling to the end fetches further pages of 20 through spiceManager, which
 * onStart starts and onStop stops together with audioSpiceManager. Selecting a book fetches its
 * sample detail and plays it on the shared MediaPlayer while pausing MusicService, and
 * stopPlayback restores that service.
 */
package melnevex.libv3.ui.audiolist2;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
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
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.adapter.price.ProductPriceAdapter;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.audiobook.AudioBookListItemView;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class AudioListFragment extends Fragment {

	// sort keys
    private static String sortKeyDefault        = "KEY_DEFAULT";
    private static String sortKeyRank           = "KEY_RANK";
    private static String sortKeyInvertRank     = "KEY_INVERTRANK";
    private static String sortKeyDate           = "KEY_DATE";
    private static String sortKeyInvertDate     = "KEY_INVERTDATE";
    private static String sortKeyPrice          = "KEY_PRICE";
    private static String sortKeyInvertPrice    = "KEY_INVERTPRICE";
    private static String sortKeyTitle          = "KEY_TITLE";
    private static String sortKeyInvertTitle    = "KEY_INVERTTITLE";

    // UI
    private View rootView;
    private Button btnRank;
    private Button btnTitle;
    private Button btnDate;
    private Button btnPrice;

    private ImageView coverImage;
    private LinearLayout coverContainer;

    /**
     * Rebuilt by every bindGrid call; updateItems, applyPrices and stopPlayback only call
     * notifyDataSetChanged on whichever adapter is current.
     */
    private ArrayAdapter<AudioBookInfo> adapter;

    // Tab mode
    // 0 -> default
    // 1 -> first tap on Rank | 2 -> first tap on Title | 3 -> first tap on Date | 4 -> first tap on Price
    // 5 -> second tap on Rank | 6 -> second tap on Title | 7 -> second tap on Date | 8 -> second tap on Price
    private int sortMode = 0;

    // data
    private ObAudioWidgetCoreRequestResult widgetResult;
    /**
     * Stored by the constructor and not read anywhere else in this class.
     */
    private int position;
    /**
     * Widget id sent with each page request in loadMoreWidgets; it stays empty when the
     * no-argument constructor is used.
     */
    private String widgetId = "";

    // pagination
    private boolean loadingMore = false;
    private boolean loaded = false;

    private List<AudioBookInfo> pendingItems = new ArrayList<AudioBookInfo>();
    /**
     * Shared list read by the adapter's getView and getCount. Sorting replaces it with a sorted
     * copy, and paging appends to it in place.
     */
    private List<AudioBookInfo> items = new ArrayList<AudioBookInfo>();
    /**
     * Book whose sample is active or being loaded; onBookSelected sets it and stopPlayback clears
     * its active flag.
     */
    private AudioBookInfo selectedItem;
    private String filterText = "";

    // network
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = MainApplication.getDisplayOptions();

    private ApiSpiceService audioSpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private AudioService requestFactory = SessionManager.getInstance().getService().getAudioService();

    /**
     * Maps each product id to every item carrying it, so one returned price can be written to all
     * of them. loadPrices fills it and applyPrices reads it.
     */
    private Map<String, List<AudioBookInfo>> itemsByCode = new HashMap<String, List<AudioBookInfo>>();

    /**
     * Created on the thread that builds the fragment, so posts from applyPrices run adapter and
     * button updates on that thread's looper.
     */
    private Handler mainHandler = new Handler();
    private String logTag = "AudioCategoriesMainSortItem ";

    private LoadingDialogHelper loadingDialog;

    // sampling
    private AudioBookDetail currentSample;
    /**
     * Records whether MusicService was playing when a sample started, so that completion or
     * stopPlayback can resume it.
     */
    private boolean wasServicePlaying = false;
    
    /**
     * Fires when the user cancels the loading dialog shown by requestSample. It stops any sample
     * and drops pending requests on both spice managers, so a late response cannot start playback.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
        	AudioListFragment.this.stopPlayback();
            if (spiceManager.getPendingRequestCount() > 0) {
                spiceManager.cancelAllRequests();
            }
            if (audioSpiceManager.getPendingRequestCount() > 0) {
                audioSpiceManager.cancelAllRequests();
            }
        }
    };

    /**
     * Set by each action callback before the call, then passed on to ShopActionHelper in
     * requestItemAction and onDropdownItemSelected.
     */
    private int requestType = -1;
    
    /**
     * Handles actions from each grid cell; bindGrid passes it to every new AudioBookListItemView.
     * Callbacks that leave this screen call stopPlayback first, so a sample does not keep playing.
     */
    private AudioBookActionListener itemListener = new AudioBookActionListener() {

        @Override
        public void onBookMoved(AudioBookInfo item, String link, AudioBookInfo item2, int second) {
        	stopPlayback();
            DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
            router.openAudioWidget(item.getLinkUrl(), link);
        }
        
        @Override
        public void onBookClicked(AudioBookInfo item, String link) {
			stopPlayback();
            DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
            router.openAudioWidget(item.getLinkUrl(), link);
        }

        @Override
        public void onLabel(String link, String title) {
            stopPlayback();
            DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
            router.openAudioWidget(link, title);
        }

        @Override
        public void onMoreClicked(AudioBookInfo item, View itemView) {
            this.onBookSelected(item);
        }

        @Override
        public void onBookSelected(AudioBookInfo item) {
            // Tapping the book whose sample is playing stops it and returns, so a second tap
            // toggles the sample off. A different book stops the current sample and carries on to
            // start its own.
            if (selectedItem != null && selectedItem.isActiveSample()) {
            	AudioListFragment.this.stopPlayback();
                if (selectedItem.getLinkId() == item.getLinkId()) {
                    return;
                }
            }
            selectedItem = item;
            selectedItem.setActiveSample(true);
            // A new request runs when nothing has been fetched yet or when the cached detail
            // belongs to another audio. Otherwise the cached sample URL is prepared again.
            if (currentSample == null || currentSample.getAudioId() != selectedItem.getLinkId()) {
            	AudioListFragment.this.requestSample();
            } else {
            	AudioListFragment.this.loadingDialog.show(false, "Loading");
                startSamplePlayback();
            }
        }

        @Override
        public void onDropdownSelected(String link, FilterDropdown tag) {
            requestType = 3;
            requestItemAction(link);
        }

        @Override
        public void onDropdownItemSelected(String link, FilterDropdown filterDropdown, int position) {
            requestType = 4;
            ShopActionHelper router = new ShopActionHelper(getActivity(), 4, requestType, spiceManager);
            router.removeFromWishListByUrl(link);
        }

        @Override
        public void onPopupShown(String link, FilterDropdown tag) {
            requestType = 2;
            ShopActionHelper router = new ShopActionHelper(getActivity(), 1, requestType, spiceManager);
            router.fetchPurchaseState(link, tag);
            router.shareAudio(link);
            router.loadAudioWidget(link);
        }

        @Override
        public void onLibraryClicked(AudioBookInfo item) {
            requestType = 5;
            showPurchaseDialog(item);
        }

        @Override
        public void onCategoryClicked(AudioBookInfo item, String link) {
            requestType = 7;
            requestItemAction(item.getLinkUrl());
        }

        @Override
        public void onShareClicked(AudioBookInfo item) {
            requestType = 8;
            requestItemAction(item.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo item) {
            requestType = 9;
            requestItemAction(item.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo item) {
            requestType = 10;
            requestItemAction(item.getLinkUrl());
        }

        @Override
        public void onFollowClicked(AudioBookInfo item) {
            // A local dialog is used here, separate from the fragment's loadingDialog, and it is
            // hidden on every exit path.
            final LoadingDialogHelper loadingDialog = new LoadingDialogHelper(getActivity());
            loadingDialog.show(false, getString(R.string.adding_to_library));
            // A logged-out user gets no request and no message; the dialog is only shown and
            // hidden.
            if (!SessionManager.getInstance().getSession().isLoggedIn()) {
                loadingDialog.hide();
                return;
            }
            SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService()
                    .addToLibrary(SessionManager.getInstance().getSession().getUser().getToken(), item.getLinkSegment(), 2);
            spiceManager.execute(request, new RequestListener() {
                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    loadingDialog.hide();
                    Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRequestSuccess(Object resObj) {
                    AudioStatusResponse response = (AudioStatusResponse) resObj;
                    handleAddResult(response);
                }

                private void handleAddResult(AudioStatusResponse response) {
                    loadingDialog.hide();
                    // The server reports success through the boolean in its data; false gives the
                    // same failure toast as a network error.
                    if (response.getData().isValue()) {
                        Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        public void onRemoveClicked(AudioBookInfo item) {
            requestType = 14;
            AudioOfflineManager.openBookFromService(getActivity(), item, audioSpiceManager, new MagazineOpenDialog(getActivity()));
        }
    };

    /**
     * Listener given to PriceListDialog. Only onDataLoaded acts, opening the payment method
     * dialog; every other callback is empty.
     */
    private ShopViewCallbacks dialogListener = new ShopViewCallbacks() {

        @Override
        public void onBackPressed() {

        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onEmptyState() {

        }

        @Override
        public void showMessage(String message) {

        }

        @Override
        public void onDataLoaded() {
            new PaymentMethodDialog(getActivity(), spiceManager).show(getFragmentManager(), "");
        }

        @Override
        public void onScrolledToEnd() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onNetworkError() {

        }

        @Override
        public void onPageChanged(int pageIndex) {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void setLoadingVisible(String message, boolean visiblity) {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onNext() {

        }
        
        @Override
        public void onPrevious() {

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
        public void onBookClicked(BookInfo item, int position) {

        }

        @Override
        public void onShelfItemClicked(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemLongClicked(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemMenu(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemFavorite(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemRemoved(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemDownloaded(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemPreview(View view, String appKey, String url, int position) {

        }

        @Override
        public void onShelfItemDetails(View view, String appKey, String url, int position) {

        }

        @Override
        public void onHelp() {

        }

        @Override
        public void onSettings() {

        }

        @Override
        public void onLinkOpened(String url, String title, int position) {

        }

        @Override
        public void onWidgetSelected(WidgetInfo item, int position) {
            
        }
    };

    /**
     * Lets MusicService stop the sample through stopPlayback. startSamplePlayback registers it
     * when it attaches the player.
     */
    private MusicService.PlaybackCallback playbackCallback = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
        	AudioListFragment.this.stopPlayback();
        }
    };

    public AudioListFragment() {
        ;
    }

    /**
     * Takes the widget's first page as the items list itself, not a copy, and starts price loading
     * at once. The id is used later for paging.
     */
    public AudioListFragment(ObAudioWidgetCoreRequestResult widgetResult, int position, String id) {
        this.widgetResult = widgetResult;
        this.items = widgetResult.getResult().getItems() ;
        loadPrices(items);
        this.position = position;
        this.widgetId = id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creating the dialog here means requestSample, onBookSelected and onStop can call it
        // without a null check.
        ensureLoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. Only the first pass finds the buttons,
        // wires the listeners and sorts, so the sort mode survives.
        if (AudioListFragment.this.rootView == null) {
            AudioListFragment.this.rootView = inflater.inflate(R.layout.fragment_audio_list, container, false);

            AudioListFragment.this.btnRank = (Button) rootView.findViewById(R.id.btn_rank);
            // The rank tab is hidden, so modes 1 and 5 cannot be reached from the UI.
            AudioListFragment.this.btnRank.setVisibility(View.GONE);

            AudioListFragment.this.btnTitle = (Button) rootView.findViewById(R.id.btn_title);
            AudioListFragment.this.btnDate = (Button) rootView.findViewById(R.id.btn_date);
            // Disabled until applyPrices has run, because this button sorts by price.
            AudioListFragment.this.btnDate.setEnabled(false);
            AudioListFragment.this.btnPrice = (Button) rootView.findViewById(R.id.btn_price);

            AudioListFragment.this.coverContainer = (LinearLayout) rootView.findViewById(R.id.cover_container);
            AudioListFragment.this.coverImage      = (ImageView) rootView.findViewById(R.id.cover_image);

            AudioListFragment.this.btnRank.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap selects the mode; a tap while it is already selected moves to
                    // the paired mode 5. A third tap finds 5, which is not 1, and returns to 1, so
                    // repeated taps alternate between the two.
                    if (sortMode != 1) {
                    	sortMode = 1;
                        refreshTabStyles();
                        sortItems(sortMode);
                    } else {
                    	sortMode = 5;
                        refreshTabStyles();
                        sortItems(sortMode);
                    }
                }
            });

            AudioListFragment.this.btnTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortMode != 2) {
                    	sortMode = 2;
                        refreshTabStyles();
                        sortItems(sortMode);
                    } else {
                    	sortMode = 6;
                        refreshTabStyles();
                        sortItems(sortMode);
                    }
                }
            });

            AudioListFragment.this.btnDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortMode != 3) {
                    	sortMode = 3;
                        refreshTabStyles();
                        sortItems(sortMode);
                    } else {
                    	sortMode = 7;
                        refreshTabStyles();
                        sortItems(sortMode);
                    }
                }
            });

            AudioListFragment.this.btnPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sortMode != 4) {
                    	sortMode = 4;
                        refreshTabStyles();
                        sortItems(sortMode);
                    } else {
                    	sortMode = 8;
                        refreshTabStyles();
                        sortItems(sortMode);
                    }
                }
            });
            // Starts in mode 2 (sale date, ascending) with the title tab highlighted. sortItems
            // binds the grid and the following bindGrid rebinds it.
            AudioListFragment.this.sortMode = 2;
            AudioListFragment.this.refreshTabStyles();
            AudioListFragment.this.sortItems(sortMode);
            loadCoverImage();
            bindGrid();

        } else {
            // A view can have only one parent, so the cached root is detached from its old
            // container before the framework attaches it again.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);

        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both managers must be started before execute is called on them; onStop pairs this with
        // shouldStop.
        audioSpiceManager.start(getActivity());
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        // Stops any sample and hides the dialog before the request managers stop, so no callback
        // is left waiting on a dialog or a player for a hidden screen.
        stopPlayback();
        AudioListFragment.this.loadingDialog.hide();
        spiceManager.shouldStop();
        audioSpiceManager.shouldStop();
        // Clears the image loader's memory cache for the whole app, not just this screen's cover.
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    /**
     * A null cover URL hides the cover area; any other value starts an asynchronous load and shows
     * the area.
     */
    private void loadCoverImage() {
        String image = widgetResult.getResult().getCoverImageUrl();
        try {
            if (image == null) {
                coverContainer.setVisibility(View.GONE);
                
            } else {
                imageLoader.displayImage(image, coverImage, imageOptions);
                coverContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            if (image.equals("")) {
                coverContainer.setVisibility(View.GONE);
            } else {
                imageLoader.displayImage(image, coverImage, imageOptions);
                coverContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    // Sorts by the current sortMode field; modes 1 and 5 leave the list as it is.
    private void sortItems(int mode) {
        switch (sortMode) {
            case 1:
                break;
            case 2:
                // Sorts a copy and then swaps the field, so the list the constructor received is
                // not reordered in place.
                List<AudioBookInfo> sortTitleAudio = new ArrayList<AudioBookInfo>(AudioListFragment.this.items);
                Collections.sort(sortTitleAudio, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareAudio((AudioBookInfo) o1, (AudioBookInfo) o2);
                    }

                    public int compareAudio(AudioBookInfo b1, AudioBookInfo b2) {
                        // Ascending by sale date, so the earliest sale comes first.
                        return b1.getSaleDate().compareTo(b2.getSaleDate());
                    }
                });
            	AudioListFragment.this.items = sortTitleAudio;
        		bindGrid();
                break;
            case 3:
                List<AudioBookInfo> sortDateAudio = new ArrayList<AudioBookInfo>(AudioListFragment.this.items);
                Collections.sort(sortDateAudio, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareAudio((AudioBookInfo) o1, (AudioBookInfo) o2);
                    }

                    public int compareAudio(AudioBookInfo b1, AudioBookInfo b2) {
                    	// Ascending by price, with items that have no price first: prices 30, none
                    	// and 10 come out as none, 10, 30. Items without a product id never get a
                    	// price, so they sit at the front.
                    	int result = -1;
                    	if (b1.getPriceInfo() == null)
                    		result = b2.getPriceInfo() == null ? 0 : -1;
                    	else if (b2.getPriceInfo() == null)
                    		result = 1;
                    	else {
                    		double p1 =b1.getPriceInfo().getPrice();
                    		double p2 = b2.getPriceInfo().getPrice();
                    		if (p1 > p2) result = 1;
                    		else if (p1 < p2) result = -1;
                    		else result = 0;
                    	}
                        return result;
                    }
                });
                AudioListFragment.this.items = sortDateAudio;
                AudioListFragment.this.bindGrid();
                break;
            case 4:
                List<AudioBookInfo> sortPriceAudio = new ArrayList<AudioBookInfo>(AudioListFragment.this.items);
                Collections.sort(sortPriceAudio, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareAudio((AudioBookInfo) o1, (AudioBookInfo) o2);
                    }

                    public int compareAudio(AudioBookInfo b1, AudioBookInfo b2) {
                        // String.compareTo orders by character code, so upper case sorts before
                        // lower case: "Zebra" comes before "apple".
                        return b1.getTitle().compareTo(b2.getTitle());
                    }
                });
                AudioListFragment.this.items = sortPriceAudio;
                AudioListFragment.this.bindGrid();
                break;
            case 5:
                break;
            case 6:
                List<AudioBookInfo> sortTitleAudio2 = new ArrayList<AudioBookInfo>(AudioListFragment.this.items);
                Collections.sort(sortTitleAudio2, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareAudio((AudioBookInfo) o1, (AudioBookInfo) o2);
                    }

                    public int compareAudio(AudioBookInfo b1, AudioBookInfo b2) {
                        // Operands are swapped against mode 2, giving latest sale date first.
                        return b2.getSaleDate().compareTo(b1.getSaleDate());
                    }
                });
    			AudioListFragment.this.items = sortTitleAudio2;
                AudioListFragment.this.bindGrid();
                break;
            case 7:
                List<AudioBookInfo> sortDateAudio2 = new ArrayList<AudioBookInfo>(AudioListFragment.this.items);
                Collections.sort(sortDateAudio2, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareAudio((AudioBookInfo) o1, (AudioBookInfo) o2);
                    }

                    public int compareAudio(AudioBookInfo b1, AudioBookInfo b2) {
                    	// Mirror of mode 3: the prices are read swapped, so the order is
                    	// descending, and unpriced items go last. Prices 30, none and 10 come out
                    	// as 30, 10, none.
                    	int result = 1;
                    	if (b1.getPriceInfo() == null)
                    		result = b2.getPriceInfo() == null ? 0 : 1;
                    	else if (b2.getPriceInfo() == null)
                    		result = -1;
                    	else {
                    		double p1 =b2.getPriceInfo().getPrice();
                    		double p2 = b1.getPriceInfo().getPrice();
                    		if (p1 > p2) result = 1;
                    		else if (p1 < p2) result = -1;
                    		else result = 0;
                    	}
                        return result;
                    }
                });
                AudioListFragment.this.items = sortDateAudio2;
                AudioListFragment.this.bindGrid();
                break;
            case 8:
                List<AudioBookInfo> sortPriceAudio2 = new ArrayList<AudioBookInfo>(AudioListFragment.this.items);
                Collections.sort(sortPriceAudio2, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareAudio((AudioBookInfo) o1, (AudioBookInfo) o2);
                    }

                    public int compareAudio(AudioBookInfo b1, AudioBookInfo b2) {
                        // Reverse character-code order of titles, the mirror of mode 4.
                        return b2.getTitle().compareTo(b1.getTitle());
                    }
                });
                AudioListFragment.this.items = sortPriceAudio2;
                AudioListFragment.this.bindGrid();
                break;
        }
    }

    /**
     * Builds a new adapter each call. getView and getCount read the fragment's items field rather
     * than the adapter's own storage, so adding to the adapter is never needed.
     */
    private void bindGrid() {
        GridView grid = (GridView) rootView.findViewById(R.id.audio_grid);
        AudioListFragment.this.adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled cells are reused and rebound; new ones get itemListener so their
                // actions reach this fragment.
                AudioBookListItemView issueView = (convertView != null ? (AudioBookListItemView) convertView : new AudioBookListItemView(getContext(), itemListener));
                issueView.bind(items.get(position));
                return issueView;
            }

            @Override
            public int getCount() {
                return items == null ? 0 : items.size();
            }
        };

        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the widget title from the first page as the title of the opened link.
                openAudioItem(items.get(position).getLinkUrl(), widgetResult.getResult().getTitle(), items, position);
            }
        });

        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first visible 40 and 20 visible with 60 in total gives 60, which equals
                // the total, so loadMoreWidgets(60, 20) asks for items 60 to 79.
                int lastVisibleItem = firstVisibleItem + visibleItemCount;

                // An empty grid reports 0 visible rows; this check keeps it from requesting a page
                // at offset 0.
                if (lastVisibleItem != 0) {
                    if (lastVisibleItem == totalItemCount && !loadingMore) {
                        loadingMore = true;
                        loadMoreWidgets(totalItemCount, 20);
                    }
                }
            }
        });
    }

    private void loadMoreWidgets(int offset, int limit) {
        loadingMore = true;
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(widgetId, offset, limit);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object result) {
                handleWidgetResult((ObAudioWidgetCoreRequestResult) result);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                loadingMore = false;
            }

            private void handleWidgetResult(ObAudioWidgetCoreRequestResult response) {
                // On an empty page the method returns before updateItems, so loadingMore stays
                // true and reaching the end again requests nothing more.
                if (response.getResult().getItems().size() == 0) {
                    return;
                }
                // New items are appended in arrival order. The current sort is not applied again,
                // so later pages stay unsorted until a tab is tapped.
                items.addAll(response.getResult().getItems());
                updateItems(items);
                // Sends the whole list for pricing again, not just the new page.
                loadPrices(items);
            }
        });
    }

    /**
     * Swaps in the list and refreshes the current adapter, then allows the next page request.
     */
    public void updateItems(List<AudioBookInfo> items) {
        AudioListFragment.this.items = items;
        AudioListFragment.this.adapter.notifyDataSetChanged();
        AudioListFragment.this.loadingMore = false;
    }

    /**
     * Clears all four tabs, then highlights the one for the current mode with its arrow. Modes 1,
     * 3, 4 and 6 show the up arrow and 2, 5, 7 and 8 the down arrow; mode 0 leaves every tab
     * plain.
     */
    private void applyDefaultTabStyles() {
        AudioListFragment.this.btnRank.setBackgroundResource(R.drawable.tab_background);
        AudioListFragment.this.btnRank.setTextAppearance(this.getActivity(), R.style.tab_text);
        AudioListFragment.this.btnRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        AudioListFragment.this.btnTitle.setBackgroundResource(R.drawable.tab_background);
        AudioListFragment.this.btnTitle.setTextAppearance(this.getActivity(), R.style.tab_text);
        AudioListFragment.this.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        AudioListFragment.this.btnDate.setBackgroundResource(R.drawable.tab_background);
        AudioListFragment.this.btnDate.setTextAppearance(this.getActivity(), R.style.tab_text);
        AudioListFragment.this.btnDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        AudioListFragment.this.btnPrice.setBackgroundResource(R.drawable.tab_background);
        AudioListFragment.this.btnPrice.setTextAppearance(this.getActivity(), R.style.tab_text);
        AudioListFragment.this.btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        switch (AudioListFragment.this.sortMode) {
            case 1:
            	AudioListFragment.this.btnRank.setBackgroundResource(R.drawable.tab_background_selected);
            	AudioListFragment.this.btnRank.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
            	AudioListFragment.this.btnRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 5:
            	AudioListFragment.this.btnRank.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnRank.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 2:
            	AudioListFragment.this.btnTitle.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnTitle.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 6:
            	AudioListFragment.this.btnTitle.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnTitle.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 3:
            	AudioListFragment.this.btnDate.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnDate.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 7:
            	AudioListFragment.this.btnDate.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnDate.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 4:
            	AudioListFragment.this.btnPrice.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnPrice.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 8:
            	AudioListFragment.this.btnPrice.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnPrice.setTextAppearance(this.getActivity(), R.style.tab_text_selected);
                AudioListFragment.this.btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
        }
    }

    /**
     * AppConfig.newTabStyle picks the alternative text styles. The arrow mapping is the same as
     * in applyDefaultTabStyles. The buttons must already be found in onCreateView.
     */
    private void refreshTabStyles() {
        // The flag chooses between the default text styles and the alt styles; the backgrounds and
        // arrows are the same on both paths.
        if (!AppConfig.newTabStyle) {
            applyDefaultTabStyles();
        } else {
            AudioListFragment.this.btnRank.setBackgroundResource(R.drawable.tab_background);
            AudioListFragment.this.btnRank.setTextAppearance(this.getActivity(), R.style.tab_text_alt);
            AudioListFragment.this.btnRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            AudioListFragment.this.btnTitle.setBackgroundResource(R.drawable.tab_background);
            AudioListFragment.this.btnTitle.setTextAppearance(this.getActivity(), R.style.tab_text_alt);
            AudioListFragment.this.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            AudioListFragment.this.btnDate.setBackgroundResource(R.drawable.tab_background);
            AudioListFragment.this.btnDate.setTextAppearance(this.getActivity(), R.style.tab_text_alt);
            AudioListFragment.this.btnDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            AudioListFragment.this.btnPrice.setBackgroundResource(R.drawable.tab_background);
            AudioListFragment.this.btnPrice.setTextAppearance(this.getActivity(), R.style.tab_text_alt);
            AudioListFragment.this.btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            switch (AudioListFragment.this.sortMode) {
            case 1:
            	AudioListFragment.this.btnRank.setBackgroundResource(R.drawable.tab_background_selected);
            	AudioListFragment.this.btnRank.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
            	AudioListFragment.this.btnRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 5:
            	AudioListFragment.this.btnRank.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnRank.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 2:
            	AudioListFragment.this.btnTitle.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnTitle.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 6:
            	AudioListFragment.this.btnTitle.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnTitle.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 3:
            	AudioListFragment.this.btnDate.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnDate.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 7:
            	AudioListFragment.this.btnDate.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnDate.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            case 4:
            	AudioListFragment.this.btnPrice.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnPrice.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_up, 0);
                break;
            case 8:
            	AudioListFragment.this.btnPrice.setBackgroundResource(R.drawable.tab_background_selected);
                AudioListFragment.this.btnPrice.setTextAppearance(this.getActivity(), R.style.tab_text_alt_selected);
                AudioListFragment.this.btnPrice.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sort_arrow_down, 0);
                break;
            }
        }
    }

    private void ensureLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialogHelper(getActivity());
        }
    }

    /**
     * Loads the widget at the link through ShopActionHelper, passing 4 and the requestType that
     * the calling callback just set.
     */
    private void requestItemAction(String link) {
        new ShopActionHelper(getActivity(), 4, requestType, spiceManager).loadAudioWidget(link);
    }

    /**
     * Opens the link as an audio widget titled with the given title; the list and position are
     * passed in but not used by the router call.
     */
    private void openAudioItem(String link, String title, List<AudioBookInfo> items, int position) {
        DeepLinkRouter router = new DeepLinkRouter(getActivity(), spiceManager);
        router.openAudioWidget(link, title);
    }

    /**
     * Collects the non-empty product ids and groups the items under them in itemsByCode, then asks
     * for all prices in one request. Items without an id are left out and keep no price.
     */
    private void loadPrices(List<AudioBookInfo> infos) {
        AudioPriceService priceService = new AudioPriceService(getActivity(), spiceManager);

        final List<PriceInfo> priceInfo = new ArrayList<PriceInfo>();
        List<AudioBookInfo> tempItems = null;
        ArrayList<String> products = new ArrayList<String>();
        for (AudioBookInfo item : infos) {
            String productId = item.getPaysbuyProductId();
            if (productId != null && !productId.isEmpty()) {
                products.add(productId);
                // An id shared by several items maps to a list holding all of them, so one price
                // fills each.
                tempItems = itemsByCode.get(productId);
                if (tempItems == null) {
                    tempItems = new ArrayList<AudioBookInfo>();
                    itemsByCode.put(productId, tempItems);
                }
                tempItems.add(item);
            }
        }

        priceService.loadPrices(products, new AudioPriceService.PriceCallback() {
            @Override
            public void onSuccess(ArrayList<PriceInfo> prices) {
                // Copies into the final list so the anonymous callback can pass it to applyPrices.
                priceInfo.clear();
                priceInfo.addAll(prices);
                Log.i(AudioListFragment.this.logTag, "onRequestPriceSuccess : ");
                applyPrices(priceInfo, itemsByCode);
            }

            @Override
            public void onError() {
                // On failure only a log line is written; btnDate stays disabled and items keep no
                // price.
                Log.i(AudioListFragment.this.logTag, "onRequestPriceFail");
            }
        });
    }

    private void applyPrices(List<PriceInfo> prices, Map<String, List<AudioBookInfo>> items) {
        for (PriceInfo info : prices) {
            List<AudioBookInfo> infos = items.get(info.getCode());
            for (AudioBookInfo item : infos) {
                // Each item stores the parsed price that the price comparators in sortItems read.
                item.setPriceInfo(info.parseToolderPrice());
            }
        }
        // The adapter refresh and the enabling of the price-sort button are posted to mainHandler
        // so they run on its looper thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
                btnDate.setEnabled(true);
            }
        });

    }

    private void showPurchaseDialog(AudioBookInfo selectedMagazine) {
        FragmentActivity activity = this.getActivity();

        // Membership from the current session user is passed to the dialog together with a price
        // adapter built for this item.
        boolean isMember = SessionManager.getInstance().getSession().getUser().isMember();

        ProductPriceAdapter priceAdapter = new ProductPriceAdapter(selectedMagazine);

        PriceListDialog dialog = new PriceListDialog(activity, priceAdapter, isMember, this.audioSpiceManager, this.getActivity().getSupportFragmentManager(), selectedMagazine, false);
        dialog.show(this.getFragmentManager(), "");
        // The listener is attached after show; its onDataLoaded opens the payment method dialog.
        dialog.setDialogListener(dialogListener);
    }

	/**
	 * Always clears the active-sample flag, but the player is stopped only while it is playing.
	 * After reset, the service resumes if it was playing before the sample, and the grid refreshes
	 * to drop the sample state.
	 */
	public void stopPlayback() {
		if (this.selectedItem != null)
			selectedItem.setActiveSample(false);
		if (getMediaPlayer().isPlaying()) {
            getMediaPlayer().stop();
            getMediaPlayer().reset();
            if (wasServicePlaying) {
            	MusicService.playInstance();
            }
            adapter.notifyDataSetChanged();
		}
	}

    /**
     * Returns the app-wide player, so samples and stopPlayback act on the same instance that
     * MusicService is given.
     */
    private MediaPlayer getMediaPlayer() {
		return MediaPlayerManager.getInstance().getPlayer();
	}

	private void requestSample() {
        // Cancelling this dialog runs cancelListener, which drops the request below.
        loadingDialog.show(false, "Loading", cancelListener);
        String suffix = "";
        // Takes the last path segment of the link as the numeric id: a link ending in "/audio/123"
        // gives "123" and then 123. A segment that is not a decimal integer makes parseInt throw
        // NumberFormatException.
        suffix = selectedItem.getLinkUrl().split("/")[selectedItem.getLinkUrl().split("/").length - 1];

        selectedItem.setId(Integer.parseInt(suffix));

        SpringAndroidSpiceRequest request = requestFactory.getAudio(AppConfig.appFolderName, "" + selectedItem.getLinkId());
        // The response is cached under a key per audio for 1000 × 3600 × 2 = 7,200,000 ms, which
        // is two hours, so repeated selections within that time can be served from the cache.
        spiceManager.execute(request, "audiosample" + selectedItem.getLinkId(), 1000L * 3600 * 2, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.d("Audio.Sample", "REQUEST FAILED");
                loadingDialog.hide();
                // On failure the dialog closes and the book is no longer marked as sampling.
                selectedItem.setActiveSample(false);
            }

            @Override
            public void onRequestSuccess(Object result) {
                AudioDetailResponse response = (AudioDetailResponse) result;
                handleDetail(response);
            }

            private void handleDetail(AudioDetailResponse response) {
                // Caching the detail lets onBookSelected replay this audio later without a
                // request.
                currentSample = response.getData();
                startSamplePlayback();
            }
        });
    }

	private void startSamplePlayback() {
		try {
			// reset returns the player to the idle state that setDataSource requires, whatever the
			// previous sample left it in.
			this.getMediaPlayer().reset();
			this.getMediaPlayer().setDataSource(currentSample.getSampleFileUrl());

			this.getMediaPlayer().prepareAsync();
			Log.d("Audio.Sample", "Preparing");

			this.getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The service gets this player and the stop callback. Its playing state is
					// read before the pause below, so completion knows whether to resume it.
					if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(mp, playbackCallback);
                        if (MusicService.getInstance().isPlaying())
							wasServicePlaying = true;
						else wasServicePlaying = false;
                    }
					// The service is paused before the sample starts so the two do not play at
					// once.
					MusicService.pauseInstance();
                    mp.start();
					loadingDialog.hide();
				}
			});
			
	        this.getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Detaches the player from the service and resumes the service only if it was
					// playing before the sample.
					if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, playbackCallback);
					}
					if (wasServicePlaying) {
						MusicService.playInstance();
					}
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			loadingDialog.hide();
			Toast.makeText(getActivity(), "Fail to load sample", Toast.LENGTH_LONG).show();
		}
	}

}
