/*
 * Shows the books of one audio widget in a grid under the chosen book's title and cover, pages in
 * more entries as the grid scrolls to its end, and plays short samples through a MediaPlayer
 * shared with MusicService. Row actions from AudioBookListItemView arrive at itemListener, which
 * opens links, shows shop popups, adds to the library or starts and stops a sample. selectedItem
 * and sampleInfo hold the sample being played and its fetched details. loadSample fetches those
 * details, then startPlayback prepares the player, pauses MusicService and resumes it afterwards
 * if it had been playing. loadPrices fetches prices per product code and applyPrices writes them
 * onto the items.
 */
package melnevex.libv3.ui.audiolist;

import android.app.Activity;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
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
import melnevex.libv3.FollowActionListener;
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
import melnevex.libv3.utilities.OfflineStorageManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class AudioCollectionFragment extends Fragment {
  protected LoadingDialogHelper progressDialog;
  private boolean autoPlay;
  private int position;
  private FollowActionListener lifecycleListener;
  /**
   * Details of the last fetched sample, kept so that selecting the same book again plays without a
   * new request.
   */
  private AudioBookDetail sampleInfo;
  /**
   * The book whose sample is playing or loading; its active-sample flag decides in onBookSelected
   * whether a tap stops or switches.
   */
  private AudioBookInfo selectedItem;
  /**
   * Set while a next-page request runs so the scroll listener sends only one at a time; setItems
   * or a failed request clears it.
   */
  private boolean loadingMore = false;
  private View rootView;
  private TextView titleView;
  private ImageView coverView;
  private RelativeLayout headerLayout;
  private TextView subtitleView;
  private ProgressBar progressBar;
  private GridView gridView;
  private List<AudioBookInfo> items = new ArrayList<>();
  private AudioBookInfo book;
  private ArrayAdapter<AudioBookInfo> adapter;

  private int mode;

  private ImageLoader imageLoader = ImageLoader.getInstance();
  private DisplayImageOptions displayOptions =
      MainApplication.getRoundedOptions(10, R.drawable.cover_placeholder);

  private AudioService sampleRequestFactory = SessionManager.getInstance().getService().getAudioService();
  private boolean pendingStop = false;
  /**
   * Records whether MusicService was playing when a sample began, so stopPlayback and the
   * completion listener can resume it.
   */
  private boolean serviceStarted = false;

  /**
   * musicSpiceManager serves offline opening and the price dialog; spiceManager serves every other
   * request and is started and stopped with the fragment.
   */
  private ApiSpiceService musicSpiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
  private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
  /**
   * The last action code chosen in itemListener; it is passed into each ShopActionHelper that
   * showPopup creates.
   */
  private int actionType = -1;
  private String widgetKey = "";
  private String sourceName;

  private int pageSize;

  private Runnable pendingAction = null;

  /**
   * Receives row actions from every AudioBookListItemView the adapter creates.
   */
  private AudioBookActionListener itemListener = new AudioBookActionListener() {
    @Override
    public void onPopupShown(String activityName, FilterDropdown dropdownBtn) {

      actionType = 2;

      // A single helper built with mode 1 serves the purchase-state lookup, the share and the
      // widget load, all for the same link.
      ShopActionHelper shopHelper = new ShopActionHelper(getActivity(), 1, actionType, spiceManager);
      shopHelper.fetchPurchaseState(activityName, dropdownBtn);
      shopHelper.shareAudio(activityName);
      shopHelper.loadAudioWidget(activityName);

    }

    @Override
    public void onDropdownItemSelected(String activityName, FilterDropdown actionIcon, int libType) {
      actionType = 4;
      ShopActionHelper shopHelper = new ShopActionHelper(getActivity(), 4, actionType, spiceManager);
      shopHelper.removeFromWishListByUrl(activityName);
    }


    @Override
    public void onBookClicked(AudioBookInfo activityInfo, String title) {
      openItem(activityInfo.getLinkUrl(), title);
    }

    @Override
    public void onLabel(String url, String title) {
      openItem(url, title);
    }

    @Override
    public void onMoreClicked(AudioBookInfo activityInfo, View view) {
      onBookSelected(activityInfo);
    }

    @Override
    public void onBookMoved(AudioBookInfo activityInfo, String title, AudioBookInfo widgetInfo, int origin) {
      openItem(activityInfo.getLinkUrl(), title);
    }

    @Override
    public void onBookSelected(AudioBookInfo bookInfo) {
      // A second tap on the book already playing stops it and ends there; a tap on another book
      // stops the current sample and switches to the new one.
      if (selectedItem != null && selectedItem.isActiveSample()) {
        stopPlayback();

        if (selectedItem.getLinkId() == bookInfo.getLinkId()) {
          return;
        }
      }

      selectedItem = bookInfo;
      selectedItem.setActiveSample(true);
      // The cached details are reused only when their audio id equals the new book's link id;
      // otherwise they are fetched again.
      if (sampleInfo != null && sampleInfo.getAudioId() == selectedItem.getLinkId()) {
        progressDialog.show(false, "Loading");
        startPlayback();
      } else {
        loadSample();
      }
    }

    @Override
    public void onLibraryClicked(AudioBookInfo data) {

      actionType = 5;

      // A book already in this user's offline library is opened directly; only books not found
      // there lead to the price dialog.
      if (OfflineStorageManager.getInstance().isInLibrary(getActivity(),
          4, data.getLinkSegment(), SessionManager.getInstance().
              getSession().getAccount().getUser().getUserId())) {
        AudioOfflineManager.openBookFromService(getActivity(), data, musicSpiceManager, new MagazineOpenDialog(getActivity()));
        return;
      }

      showPurchaseDialog(data);
    }

    @Override
    public void onRemoveClicked(AudioBookInfo data) {

    }

    @Override
    public void onCategoryClicked(AudioBookInfo data, String title) {
      actionType = 7;
      showPopup(data.getLinkUrl());
    }

    @Override
    public void onDropdownSelected(String url, FilterDropdown dropdownBtn) {
      actionType = 3;
      showPopup(url);
    }

    @Override
    public void onShareClicked(AudioBookInfo data) {
      actionType = 8;
      showPopup(data.getLinkUrl());
    }

    @Override
    public void onRateClicked(AudioBookInfo data) {
      actionType = 9;
      showPopup(data.getLinkUrl());
    }

    @Override
    public void onReportClicked(AudioBookInfo data) {
      actionType = 10;
      showPopup(data.getLinkUrl());
    }

    @Override
    public void onFollowClicked(AudioBookInfo data) {
      final LoadingDialogHelper loading = new LoadingDialogHelper(getActivity());
      // Nothing happens when the user is not logged in.
      if(SessionManager.getInstance().getSession().isLoggedIn()) {
        loading.show(false, getString(R.string.addingToLibrary));
        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService().addToLibrary(
            SessionManager.getInstance().getSession().getAccount().getUser(),
            data.getLinkSegment(),
            2);
        spiceManager.execute(request, new RequestListener() {
          @Override public void onRequestFailure(SpiceException spiceException) {
            loading.hide();
            Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
          }

          @Override public void onRequestSuccess(Object o) {
            handleAddResult((AudioStatusResponse) o);
          }

          public void handleAddResult(AudioStatusResponse response) {
            loading.hide();
            // A request can succeed while the server still reports false, so the value is checked
            // and either message is shown.
            if(response.getData().isValue()) {
              Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    }
  };

  /**
   * Attached to the sample loading dialog. Cancelling it stops and resets the shared player and
   * drops outstanding requests in both spice managers.
   */
  private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
    @Override
    public void onCancel(DialogInterface dialog) {
      stopPlayback();
      getPlayer().reset();
      if (spiceManager.getPendingRequestCount() > 0) {
        spiceManager.cancelAllRequests();
      }
      if (musicSpiceManager.getPendingRequestCount() > 0) {
        musicSpiceManager.cancelAllRequests();
      }
    }
  };
  /**
   * Listener for PriceListDialog. Only onDataLoaded acts, by opening a PaymentMethodDialog; every
   * other callback is empty.
   */
  private ShopViewCallbacks dialogCallbacks = new ShopViewCallbacks() {
    @Override
    public void onDataLoaded() {
      new PaymentMethodDialog(getActivity(), spiceManager).show(getFragmentManager(), "");
    }

    @Override
    public void onPageChanged(int pageIndex) {

    }

    @Override
    public void setLoadingVisible(String loadingMessage, boolean visible) {

    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {

    }

    @Override
    public void onLinkOpened(String title, String linkUrl, int position) {

    }

    @Override
    public void onBookClicked(BookInfo book, int position) {

    }

    @Override
    public void onWidgetSelected(WidgetInfo widget, int position) {

    }

    @Override
    public void onEmptyState() {

    }

    @Override
    public void onNetworkError() {

    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLogin() {

    }

    @Override public void onLogout() {

    }

    @Override
    public void onSearch() {
      // nothing to do
    }

    @Override
    public void onShelfItemClicked(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemLongClicked(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemMenu(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemFavorite(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemRemoved(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemDownloaded(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemPreview(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onShelfItemDetails(View view, String url, String collectionName, int index) {

    }

    @Override
    public void onSettings() {
    }

    @Override
    public void onPrevious() {
    }

    @Override
    public void onNext() {
    }

    @Override
    public void onHelp() {
    }

    @Override
    public void onBackPressed() {
      // nothing to do
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onStop() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onScrolledToEnd() {
    }
  };

  /**
   * Groups items by product code and persists across loadPrices calls, so one returned price can
   * be written to every item with that code.
   */
  private Map<String, List<AudioBookInfo>> itemsByCode = new HashMap<>();
  /**
   * applyPrices uses it to post the adapter refresh onto the looper this handler was created on.
   */
  private Handler handler = new Handler();

  public AudioCollectionFragment(List<AudioBookInfo> items, AudioBookInfo book, String sourceName,
                                 int pageSize, int columnCount,
                                 boolean autoPlay, FollowActionListener lifecycleListener, int mode) {
    // A null list keeps the empty one, and prices for the initial items are requested right away.
    if (items != null) {
      this.items = items;
    }

    this.book = book;
    // The next pages come from the widget whose first page the caller loaded for this book.
    this.widgetKey = book.getLinkUrl();
    this.sourceName = sourceName;
    this.position = pageSize;
    this.pageSize = columnCount;
    this.autoPlay = autoPlay;
    this.lifecycleListener = lifecycleListener;
    this.mode = mode;

    loadPrices(this.items);
  }

  public AudioCollectionFragment() {

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The lifecycle listener hears about attach and detach only on phones, where the list fragment
    // adds this fragment over its content.
    if(!AppConfig.isTablet) {
      lifecycleListener.onFragmentAttached();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if(!AppConfig.isTablet) {
      lifecycleListener.onFragmentDetached();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initDialog();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.audio_collection, container, false);
    initViews();
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    spiceManager.start(getActivity());
  }

  @Override
  public void onStop() {
    spiceManager.shouldStop();
    ImageLoader.getInstance().clearMemoryCache();
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Only this screen's own sample is stopped; the shared player may serve another screen.
    if (selectedItem != null && selectedItem.isActiveSample()) {
      stopPlayback();
      getPlayer().reset();
      getPlayer().setOnPreparedListener(null);
      getPlayer().setOnCompletionListener(null);
      // The player is detached from MusicService only when a service instance exists.
      if (MusicService.getInstance() != null) {
        MusicService.getInstance().attachPlayer(null, null);
      }
    }
    super.onDestroy();
  }

  protected void initViews() {
    /* Init view IDs */
    titleView = (TextView) rootView.findViewById(R.id.titleText);
    coverView = (ImageView) rootView.findViewById(R.id.coverImage);
    gridView = (GridView) rootView.findViewById(R.id.itemGrid);
    headerLayout = (RelativeLayout) rootView.findViewById(R.id.headerLayout);
    subtitleView = (TextView) rootView.findViewById(R.id.subtitleText);
    progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

    titleView.setText(book.getTitle());

    headerLayout.setVisibility(View.GONE);

    if (book.getImageUrl() == null) {
      coverView.setImageResource(R.drawable.cover_placeholder);
    } else {
      imageLoader.displayImage(book.getImageUrl(), coverView, displayOptions);
    }

    // getView and getCount read the items field directly, so the ArrayAdapter's own storage stays
    // empty. Swapping items and calling notifyDataSetChanged is enough to refresh the grid.
    adapter = new ArrayAdapter<AudioBookInfo>(getActivity(), 0) {

      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {
        final AudioBookListItemView view;
        // convertView can be cast because every row this adapter creates is an
        // AudioBookListItemView.
        view = convertView == null
            ? new AudioBookListItemView(getContext(), itemListener)
            : (AudioBookListItemView) convertView;

        view.bind(items.get(position));
        return view;
      }

      @Override
      public int getCount() {
        return items.size();
      }
    };

    gridView.setAdapter(adapter);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openItem(items.get(position).getLinkUrl(), book.getTitle());
      }
    });

    gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                           int totalItemCount) {
        // For example, first visible 10 with 8 visible and 18 in total gives 18 == 18, so entries
        // from index 18 are requested in a page of 60. The nonzero check keeps an empty grid (0 ==
        // 0) from triggering a load.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if ((lastInScreen != 0) && (lastInScreen == totalItemCount) && (loadingMore == false)) {
          // It is time to add new data
          loadingMore = true;
          loadMoreWidgets(totalItemCount, 60);
        }
      }
    });
  }

  /**
   * The list fragment calls this with a new first page, and WidgetRequestListener calls it with
   * the grown list. It re-requests prices for the whole list and reopens paging.
   */
  public void setItems(List<AudioBookInfo> items) {
    this.items = items;
    loadPrices(this.items);
    adapter.notifyDataSetChanged();
    loadingMore = false;
  }

  private void openItem(String url, String title) {
    // Any sample is stopped before navigating away.
    stopPlayback();
    new DeepLinkRouter(getActivity(), spiceManager).openAudioWidget(url, title);
  }

  // Loads the next page of widgets
  private void loadMoreWidgets(int start, int offset) {
    // start is the number of entries already shown and offset the number to fetch, in the same
    // form as the (0, 100) first page the list fragment requests.
    loadingMore = true;
    SpringAndroidSpiceRequest request =
        ObServiceContext.getInstance().requestAudioWidget(widgetKey, start, offset);
    spiceManager.execute(request, new WidgetRequestListener());
  }

  /**
   * The current book's sample flag is always cleared. The player is stopped and reset and the rows
   * refreshed only while it is playing, and MusicService resumes only if it had been playing
   * before the sample.
   */
  public void stopPlayback() {
    if (selectedItem != null) {
      selectedItem.setActiveSample(false);
    }
    if (getPlayer().isPlaying()) {
      getPlayer().stop();
      getPlayer().reset();

      if (serviceStarted) {
        MusicService.playInstance();
      }
      adapter.notifyDataSetChanged();
    }
  }

  private void showPopup(String pageUrl) {
    ShopActionHelper shopHelper = new ShopActionHelper(getActivity(), 4, actionType, spiceManager);
    shopHelper.loadAudioWidget(pageUrl);
  }

  /**
   * Comes from MediaPlayerManager's singleton, so every call here acts on the same MediaPlayer.
   */
  private MediaPlayer getPlayer() {
    return MediaPlayerManager.getInstance().getPlayer();
  }

  private void initDialog() {
    if (progressDialog == null) {
      progressDialog = new LoadingDialogHelper(getActivity());
    }
  }

  private void loadSample() {
    // The dialog can be cancelled through cancelListener, which stops playback and cancels the
    // fetch.
    progressDialog.show(false, "Loading", cancelListener);

    // The book id is the last path segment of its link: for ".../audio/1234/" split drops the
    // trailing empty part and yields 1234. A non-numeric segment makes parseInt throw
    // NumberFormatException.
    String[] arr = selectedItem.getLinkUrl().split("/");
    String filename = selectedItem.getLinkUrl().split("/")[arr.length - 1];
    selectedItem.setId(Integer.parseInt(filename));

    SpringAndroidSpiceRequest request =
        sampleRequestFactory.getAudio(AppConfig.appFolderName, selectedItem.getLinkId() + "");
    // The response is cached under "audiosample" plus the id for 1000*60*60*2 = 7,200,000 ms, or
    // two hours, so a repeated sample within that window can come from the cache.
    spiceManager.execute(request, "audiosample" + selectedItem.getLinkId(), 1000 * 60 * 60 * 2,
        new SampleRequestListener());
  }

  private void startPlayback() {
    try {
      // Reset comes first because the shared player may still hold an earlier source, and
      // setDataSource works only on an idle player.
      getPlayer().reset();
      getPlayer().setDataSource(sampleInfo.getSampleFileUrl());
      getPlayer().prepareAsync();
      Log.d("Audio.Sample", "Preparing");
      getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Hands the prepared player to MusicService and notes whether the service was playing,
          // then pauses the service so the sample plays alone.
          if (MusicService.getInstance() != null) {
            MusicService.getInstance().attachPlayer(mp, playbackCallback);

            if (MusicService.getInstance().isPlaying()) {
              serviceStarted = true;
            } else {
              serviceStarted = false;
            }
          }

          MusicService.pauseInstance();

          mp.start();

          progressDialog.hide();
        }
      });

      getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
          // When the sample ends, the player is detached from MusicService and the service is
          // resumed if it had been playing; stopPlayback then clears the flag.
          if (MusicService.getInstance() != null) {
            MusicService.getInstance().attachPlayer(null, playbackCallback);
          }

          if (serviceStarted) {
            MusicService.playInstance();
          }
          stopPlayback();
        }
      });
    } catch (IOException e) {
      // setDataSource failed, so the dialog is closed and the book is no longer marked as
      // sampling.
      e.printStackTrace();
      progressDialog.hide();
      selectedItem.setActiveSample(false);
    }
  }

  /**
   * When MusicService stops, the sample stops with it.
   */
  private MusicService.PlaybackCallback playbackCallback = new MusicService.PlaybackCallback() {
    @Override
    public void onStop() {
      stopPlayback();
    }
  };

  // Loads the sample details and starts playback
  private final class SampleRequestListener implements RequestListener<AudioDetailResponse> {

    @Override
    public void onRequestFailure(SpiceException spiceException) {
      Log.d("Audio.Sample", "REQUEST FAILED");
      // Clears the active flag and refreshes the rows so the failed book is not left marked.
      progressDialog.hide();
      if (selectedItem != null) {
        selectedItem.setActiveSample(false);
      }
      adapter.notifyDataSetChanged();
      Toast.makeText(getActivity(), "Fail to load sample", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSuccess(AudioDetailResponse response) {
      handleDetail(response);
    }

    /**
     * Caches the details for the reuse check in onBookSelected, then starts playback.
     */
    void handleDetail(AudioDetailResponse response) {
      sampleInfo = response.getData();
      startPlayback();
    }
  }

  // For load more widgets
  private final class WidgetRequestListener implements RequestListener {
    @Override
    public void onRequestFailure(SpiceException spiceException) {
      loadingMore = false;
    }

    @Override
    public void onRequestSuccess(Object content) {
      handleResult((ObAudioWidgetCoreRequestResult) content);
    }

    public void handleResult(ObAudioWidgetCoreRequestResult result) {

      // Appends the new page to the current list; setItems then refreshes prices and the grid and
      // clears loadingMore.
      List<AudioBookInfo> contents = result.getResult().getItems();
      items.addAll(contents);
      setItems(items);
    }
  }

  private void showPurchaseDialog(AudioBookInfo data) {
    // show purchases
    FragmentActivity activity = getActivity();
    boolean isPublicUser = SessionManager.getInstance().getSession().getAccount().isMember();
    PriceListDialog priceListDialog =
        new PriceListDialog(activity, new ProductPriceAdapter(data), isPublicUser,
            musicSpiceManager, getActivity().getSupportFragmentManager(), data, false);
    priceListDialog.show(getFragmentManager(), "");
    priceListDialog.setDialogListener(dialogCallbacks);
  }

  /**
   * Items without a product code are skipped and get no price. For codes A, A and B, the request
   * carries [A, A, B] and A maps to two items, so one price for A reaches both. On an error,
   * prices stay unset.
   */
  private void loadPrices(List<AudioBookInfo> activityInfos) {
    AudioPriceService service = new AudioPriceService(getActivity(), spiceManager);
    final List<PriceInfo> finalList = new ArrayList<>();

    ArrayList<String> codes = new ArrayList<>();

    for (AudioBookInfo a : activityInfos) {
      String code = a.getPaysbuyProductId();

      if (code == null || code.isEmpty()) {
        continue;
      }

      codes.add(code);

      List<AudioBookInfo> tmpList = itemsByCode.get(code);
      if (tmpList == null) {
        tmpList = new ArrayList<>();
        itemsByCode.put(code, tmpList);
      }
      tmpList.add(a);
    }

    service.loadPrices(codes, new AudioPriceService.PriceCallback() {
      @Override
      public void onSuccess(ArrayList<PriceInfo> pricetInfo) {
        finalList.clear();
        finalList.addAll(pricetInfo);
        applyPrices(finalList, itemsByCode);
      }

      @Override
      public void onError() {
      }
    });
  }

  private void applyPrices(List<PriceInfo> prices, Map<String, List<AudioBookInfo>> itemsByCode) {
    // Each returned price is parsed onto every item filed under its code. The grid refresh is then
    // posted through handler rather than called inline.
    for (PriceInfo info : prices) {
      List<AudioBookInfo> items = itemsByCode.get(info.getCode());
      for (AudioBookInfo a : items) {
        a.setPriceInfo(info.parseToolderPrice());
      }
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        adapter.notifyDataSetChanged();
      }
    });
  }

}
