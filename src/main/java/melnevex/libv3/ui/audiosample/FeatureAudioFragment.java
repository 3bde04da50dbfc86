/*
 * Shows a list of audio widgets and lets the user play short samples from it, buy items, add them
 * to the library or open them through deep links. The widget list comes from a cached request
 * started in onStart. After it arrives, fetchPrices collects each row's product code and
 * applyPrices writes the returned prices onto every matching row. Actions on the list go through
 * trackListener: most stop any playing sample, then open a deep link or build a ShopActionHelper
 * with the current sourceType. Selecting a book fetches its sample detail and plays it on the
 * shared MediaPlayer, pausing MusicService and resuming it after the sample if it was playing.
 * spiceManager runs between onStart and onStop, and the retry callback clears the widget cache
 * before reloading.
 */
package melnevex.libv3.ui.audiosample;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioService;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.download.adapter.price.ProductPriceAdapter;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.callback.CompleteCallback;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.audiobook.AudioBookActionListener;
import melnevex.libv3.ui.audiobook.AudioWidgetListView;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.tabs.FragmentCallback;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.ShopActionHelper;

public class FeatureAudioFragment extends Fragment
{
    /**
     * Code of the last list action, written just before each ShopActionHelper is built, because
     * the helper receives it in its constructor; -1 until an action happens. The codes are passed
     * on unchanged.
     */
    private int sourceType = -1;
    private AudioWidgetListView widgetAdapter;
    /**
     * One request manager shared by every request here and by the helpers and dialogs this
     * fragment creates, so cancelListener's cancelAllRequests reaches all of them.
     */
    private ApiSpiceService spiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    private String logTag = "FeatureAudioFragment :";

    private LoadingDialogHelper progressDialog;
    /**
     * Becomes true only after a widget result passes handleWidgetResult; while it is false, each
     * onStart requests the widget again.
     */
    private boolean widgetLoaded;

    //Sample
    private AudioBookDetail currentSample;
    /**
     * Read once, when the fragment object is created, from the session's service at that moment.
     */
    private AudioService sampleRequestFactory = SessionManager.getInstance().getService().getAudioService();

    /**
     * Set by reloadWidget so the next successful load calls updateItems instead of setItems.
     * Cleared on either outcome of that load.
     */
    private boolean reloadPending;
    private Runnable pendingAction = null;
    /**
     * Product code to every row carrying that code; rebuilt by each fetchPrices and read by
     * applyPrices when the prices arrive.
     */
    private Map<String, List<AudioBookInfo>> tracksByCode = new HashMap<>();
    /**
     * Widgets from the last successful load; each one holds its own rows in getWidgetList.
     */
    private List<AudioBookInfo> tracks = new ArrayList<>();
    /**
     * Row whose sample was selected last; its active-sample flag is cleared by stopPlayback.
     */
    private AudioBookInfo currentTrack;
    private DeepLinkRouter audioHelper;

    /**
     * Attached to the loading dialog only in requestSample, so cancelling that dialog stops the
     * player and drops every pending request on spiceManager, not just the sample request.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            //Cancel playing sample
            stopPlayback();

            if (spiceManager.getPendingRequestCount() > 0)
            {
                spiceManager.cancelAllRequests();
            }
        }
    };

    // Callbacks
    private AudioBookActionListener trackListener = new AudioBookActionListener()
    {
        @Override
        public void onBookClicked(AudioBookInfo item, String deeplinkUrl)
        {
            stopPlayback();
            String enDpDeeplinkUrl;

            // A link that already contains "/app/" is used unchanged; otherwise one is built from
            // the query id, e.g. "123" gives "/app/" + appFolderName + "/audio/123".
            if (item.getLinkUrl().contains("/app/"))
                enDpDeeplinkUrl = item.getLinkUrl();
            else
            {
                String linkQueryId = item.getLinkQueryId();
                enDpDeeplinkUrl = "/app/" + AppConfig.appFolderName + "/audio/" + linkQueryId;
            }

            audioHelper.openAudioWidget(enDpDeeplinkUrl, deeplinkUrl);
        }

        @Override
        public void onLabel(String url, String title)
        {
            // Open deeplink URL.
            stopPlayback();
            audioHelper.openDeepLinkWithTitle(url, title);
        }

        @Override
        public void onBookMoved(AudioBookInfo track, String widgetTitle, AudioBookInfo item, int index)
        {
            stopPlayback();
            String enDpDeeplinkUrl;

            // Same link rule as onBookClicked, but the widget title is passed on instead of the
            // deeplink.
            if (track.getLinkUrl().contains("/app/"))
                enDpDeeplinkUrl = track.getLinkUrl();
            else
            {
                String linkQueryId = track.getLinkQueryId();
                enDpDeeplinkUrl = "/app/" + AppConfig.appFolderName + "/audio/" + linkQueryId;
            }

            audioHelper.openAudioWidget(enDpDeeplinkUrl, widgetTitle);
        }

        @Override
        public void onBookSelected(AudioBookInfo track)
        {
            // With a sample active, selecting again stops it first; if the same link id was
            // tapped, that is the whole action, so a second tap works as a stop toggle.
            if (currentTrack != null && currentTrack.isActiveSample())
            {
                stopPlayback();
                if (currentTrack.getLinkId() == track.getLinkId())
                    return;
            }

            currentTrack = track;
            // Flag set before loading starts, so a new selection or an onStop from MusicService
            // can clear it through stopPlayback.
            currentTrack.setActiveSample(true);

            // currentSample still holds the detail of the last fetched sample; when its audio id
            // matches, the network request is skipped and the same URL is prepared again.
            if (currentSample != null && currentSample.getAudioId() == currentTrack.getLinkId())
                //Sample is already loaded.
            {
                progressDialog.show(false, "Loading");
                prepareSample();
            }
            else
                //Request URL.
                requestSample();
        }

        @Override
        public void onDropdownSelected(String url, FilterDropdown sourceInfo)
        {
            // sourceType is assigned before openSample because openSample builds its helper from
            // the field's current value.
            sourceType = 3;
            openSample(url);
        }

        @Override
        public void onDropdownItemSelected(String deeplinkAddWishList, FilterDropdown sourceInfo, int pos)
        {
            sourceType = 4;
            new ShopActionHelper(getActivity(), 4, sourceType, spiceManager).removeFromWishListByUrl(deeplinkAddWishList);
        }

        @Override
        public void onPopupShown(String bookUrl, FilterDropdown viewholder)
        {
            sourceType = 2;
            // One helper runs all three calls with the same URL and source code.
            ShopActionHelper helper = new ShopActionHelper(getActivity(), 1, sourceType, spiceManager);
            helper.fetchPurchaseState(bookUrl, viewholder);
            helper.shareAudio(bookUrl);
            helper.loadAudioWidget(bookUrl);
        }

        @Override
        public void onLibraryClicked(AudioBookInfo mag)
        {
            sourceType = 5;
            // Opens the price list for this row. Payment-method handling comes back through
            // widgetListener.onDataLoaded.
            showTrackDialog(mag);
        }

        @Override
        public void onRemoveClicked(AudioBookInfo mag)
        {
            sourceType = 14;

            // Opening goes through AudioOfflineManager with a fresh MagazineOpenDialog for its
            // progress.
            AudioOfflineManager.openBookFromService(getActivity(), mag, spiceManager, new MagazineOpenDialog(getActivity()));
        }

        @Override
        public void onCategoryClicked(AudioBookInfo magazine, String pagePath)
        {
            sourceType = 7;
            openSampleWithTag(magazine.getLinkUrl(), pagePath);

        }

        @Override
        public void onShareClicked(AudioBookInfo magazine)
        {
            sourceType = 8;
            openSample(magazine.getLinkUrl());
        }

        @Override
        public void onRateClicked(AudioBookInfo magazine)
        {
            sourceType = 9;
            openSample(magazine.getLinkUrl());
        }

        @Override
        public void onReportClicked(AudioBookInfo magazine)
        {
            sourceType = 10;
            openSample(magazine.getLinkUrl());
        }

        @Override
        public void onFollowClicked(final AudioBookInfo track)
        {
            // A new dialog for each call, held locally, so each add request hides its own dialog
            // when it finishes.
            final LoadingDialogHelper dialog = new LoadingDialogHelper(getActivity());
            dialog.show(false, getString(R.string.addingToLibrary));

            // The add-to-library request needs the user's token, so it is sent only for a logged-in
            // session.
            if (SessionManager.getInstance().getSession().isLoggedIn())
            {
                SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getPurchaseService().addToLibrary(SessionManager.getInstance().getSession().getUser().getToken(), track.getLinkSegment(), 2);
                spiceManager.execute(request, new RequestListener<AudioStatusResponse>()
                {
                    @Override
                    public void onRequestSuccess(AudioStatusResponse myLibraryResponse)
                    {
                        handleAddResponse(myLibraryResponse);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException)
                    {
                        dialog.hide();
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }

                    public void handleAddResponse(AudioStatusResponse myLibraryResponse)
                    {
                        dialog.hide();
                        // The server's boolean value decides success. Only on success is the user
                        // asked whether to download the item now.
                        if (myLibraryResponse.getData().isValue())
                        {
                            Toast.makeText(getActivity(), "Added to your library", Toast.LENGTH_LONG).show();
                            confirmPurchase(track);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            else
            {
                // No session: the dialog is dismissed at once and no request is sent.
                dialog.hide();
            }
        }

        @Override
        public void onMoreClicked(AudioBookInfo item, View view)
        {
            // The more button behaves exactly like selecting the row, including the stop toggle.
            onBookSelected(item);
        }
    };

    //Retry listener
    private CompleteCallback bookListener = new CompleteCallback()
    {
        @Override
        public void onComplete()
        {
            reloadWidget();
        }
    };

    /**
     * Listener for PriceListDialog in showTrackDialog. Only onDataLoaded acts: it opens a
     * PaymentMethodDialog on the same request manager. Every other callback is empty.
     */
    private ShopViewCallbacks widgetListener = new ShopViewCallbacks()
    {
        @Override
        public void onEmptyState()
        {

        }

        @Override
        public void onNetworkError()
        {

        }

        @Override
        public void onDataLoaded()
        {
            PaymentMethodDialog dialog = new PaymentMethodDialog(getActivity(), spiceManager);
            dialog.show(getFragmentManager(), "");

        }

        @Override
        public void onLogin()
        {

        }

        @Override
        public void onBookClicked(BookInfo book, int position)
        {

        }

        @Override
        public void onLogout()
        {

        }

        @Override
        public void onWidgetSelected(WidgetInfo widget, int position)
        {

        }

        @Override
        public void onSearch()
        {

        }

        @Override
        public void onRefresh()
        {

        }

        @Override
        public void onSettings()
        {

        }

        @Override
        public void onRetry()
        {

        }

        @Override
        public void onClose()
        {

        }

        @Override
        public void onResume()
        {

        }

        @Override
        public void onPause()
        {

        }

        @Override
        public void onStop()
        {

        }

        @Override
        public void onBackPressed()
        {

        }

        @Override
        public void setLoadingVisible(String message, boolean show)
        {

        }

        @Override
        public void onScrolledToEnd()
        {

        }

        @Override
        public void onLinkOpened(String url, String title, int position)
        {

        }

        @Override
        public void onHelp()
        {

        }

        @Override
        public void showMessage(String message)
        {

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount)
        {

        }

        @Override
        public void onNext()
        {

        }

        @Override
        public void onPrevious()
        {

        }

        @Override
        public void onPageChanged(int position)
        {

        }

        @Override
        public void onShelfItemClicked(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemLongClicked(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemMenu(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemFavorite(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemRemoved(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemDownloaded(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemPreview(View view, String linkQueryId, String linkSegment, int type)
        {

        }

        @Override
        public void onShelfItemDetails(View view, String linkQueryId, String linkSegment, int type)
        {

        }
    };

    /**
     * Handed to MusicService together with the sample player, so when the service reports a stop,
     * the sample is stopped too.
     */
    private MusicService.PlaybackCallback musicServiceListener = new MusicService.PlaybackCallback()
    {
        @Override
        public void onStop()
        {
            stopPlayback();
        }
    };

    /**
     * Whether MusicService was playing when the sample became ready; onCompletion resumes it only
     * in that case.
     */
    private boolean resumeAfterSample = false;

    //Host
    private FragmentCallback host;

    public FeatureAudioFragment()
    {

    }

    public FeatureAudioFragment(FragmentCallback host)
    {
        this.host = host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Built here because DeepLinkRouter needs the activity; trackListener's link callbacks
        // depend on it.
        audioHelper = new DeepLinkRouter(getActivity(), spiceManager);
        melnevex.lib.tracking.Analytics.setValue("Current_Screen", "Book Featured");
        // Created before any lifecycle method that hides it, so onPause and onStop can call hide
        // without a null check.
        ensureProgressDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list view is built once and kept for the fragment's lifetime, so its items and
        // scroll state survive view recreation.
        if (widgetAdapter == null)
        {
            widgetAdapter = new AudioWidgetListView(getActivity(), 1, bookListener);
            widgetAdapter.setListener(trackListener);

            return widgetAdapter;
        }
        else
        {
            // A view can have only one parent, so the kept view is detached from its old container
            // before being returned again.
            if (widgetAdapter.getParent() != null) ((ViewGroup) widgetAdapter.getParent()).removeView(widgetAdapter);

            return widgetAdapter;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Log.d("Audio.Sample", "onStart");
        // The manager must be started before loadAudioWidget calls execute on it.
        spiceManager.start(getActivity());

        // Once a widget has loaded, returning to this screen does not refetch it.
        if (!widgetLoaded)
            loadAudioWidget();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause()
    {
        Log.d("Audio.Sample", "onPause");
        progressDialog.hide();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        progressDialog.hide();
        // Pairs with start in onStart; the image memory cache is also cleared while the screen is
        // not visible.
        spiceManager.shouldStop();
        ImageLoader.getInstance().clearMemoryCache();
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.d("MyFragment", "detatch");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.d("MyFragment", "attatch");
    }

    /**
     * Requests the widget package first and loads the widget only after it succeeds. On failure
     * nothing happens and reloadPending stays set.
     */
    private void loadWidgetPackage()
    {
        ObServiceContext.getInstance().startGetAudioWidgetPackage(spiceManager, new RequestListener()
        {
            @Override
            public void onRequestSuccess(Object response)
            {
                loadAudioWidget();
            }

            @Override
            public void onRequestFailure(SpiceException e)
            {

            }
        });
    }

    private void loadAudioWidget()
    {
        // With an empty widget id no request is sent, and widgetLoaded stays false.
        if(!"".equals(AppConfig.audioWidgetId))
        {
            SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(AppConfig.audioWidgetId);
            // Cached under the widget id for 900000 ms (15 minutes), so reopening within that time
            // is served from the cache. reloadWidget removes this key to force a network fetch.
            spiceManager.execute(request, AppConfig.audioWidgetId, 900000L, new RequestListener<ObAudioWidgetCoreRequestResult>()
            {
                @Override
                public void onRequestSuccess(ObAudioWidgetCoreRequestResult result)
                {
                    onWidgetLoaded(result);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException)
                {
                    reloadPending = false;
                    showFetchError();
                }

                public void onWidgetLoaded(ObAudioWidgetCoreRequestResult result)
                {
                    // handleWidgetResult shows the error itself when the result has no widget
                    // list, so nothing more is done here on that path.
                    if (handleWidgetResult(result))
                    {
                        widgetLoaded = true;

                        tracks = result.getResult().getWidgetList();
                        // A reload refreshes the existing items and an initial load replaces them
                        // and hides the loading dialog. Both then request prices for the new list.
                        if (reloadPending)
                        {
                            reloadPending = false;
                            widgetAdapter.updateItems(tracks);
                            fetchPrices(tracks);
                        }
                        else
                        {
                            progressDialog.hide();
                            widgetAdapter.setItems(tracks);
                            fetchPrices(tracks);
                        }
                    }
                }
            });
        }
    }

    /**
     * For each returned price, every row mapped to its code gets the parsed price. Rows whose code
     * got no price keep what they had. The whole list is then pushed to the view again so the new
     * prices are drawn.
     */
    private void applyPrices(List<PriceInfo> prices, Map<String, List<AudioBookInfo>> allTracks)
    {
        for (PriceInfo priceInfo : prices)
        {
            List<AudioBookInfo> rows = allTracks.get(priceInfo.getCode());
            for (AudioBookInfo row : rows)
            {
                row.setPriceInfo(priceInfo.parseToolderPrice());
                Log.i(logTag, "onRequestPriceSuccess : price " + priceInfo.getPriceText());

            }
        }

        widgetAdapter.setItems(tracks);
        widgetAdapter.replaceItems(tracks);
    }

    /**
     * Walks two levels, widgets then their rows, and groups rows by product code. E.g. widget A
     * with rows x(P1) and y(P2), and widget B with row z(P1), give productIds [P1, P2, P1] and a
     * map P1 to [x, z], P2 to [y].
     */
    private void fetchPrices(List<AudioBookInfo> tracks)
    {
        AudioPriceService priceService = new AudioPriceService(getActivity(), spiceManager);
        ArrayList<String> productIds = new ArrayList<>();
        final List<PriceInfo> prices = new ArrayList<>();
        tracksByCode.clear();

        for (int j = 0; j < tracks.size(); j++)
            for (AudioBookInfo row : tracks.get(j).getWidgetList())
            {
                String code = row.getPaysbuyProductId();
                // Rows without a product code take no part in pricing.
                if (code != null && !code.isEmpty())
                {
                    productIds.add(code);

                    List<AudioBookInfo> rows = tracksByCode.get(code);
                    if (rows == null)
                    {
                        rows = new ArrayList<>();
                        tracksByCode.put(code, rows);
                    }

                    rows.add(row);
                    Log.i(logTag, "Mapping : " + code + " " + "\n with : " + row.getTitle() + " \n and Free value is " + row.isFree());
                }

            }

        priceService.loadPrices(productIds, new AudioPriceService.PriceCallback()
        {
            @Override
            public void onSuccess(ArrayList<PriceInfo> result)
            {
                prices.clear();
                prices.addAll(result);
                Log.i(logTag, "onRequestPriceSuccess : ");
                // The map passed in is the field, rebuilt by the fetchPrices call that started
                // this request.
                applyPrices(result, tracksByCode);
            }

            @Override
            public void onError()
            {
                // On failure only a log line is written; the list keeps its current prices.
                Log.i(logTag, "onRequestPriceFail");
            }
        });
    }

    /**
     * The order matters. The flag makes the next success take the update path, and removing the
     * cache entry first makes loadAudioWidget go to the network instead of returning the cached
     * widget.
     */
    private void reloadWidget()
    {
        reloadPending = true;
        spiceManager.removeDataFromCache(ObAudioWidgetCoreRequestResult.class, AppConfig.audioWidgetId);
        loadWidgetPackage();
    }

    //Ensure ProgressDialog should not be null
    private void ensureProgressDialog()
    {
        if (progressDialog == null)
            progressDialog = new LoadingDialogHelper(getActivity());
    }

    //Confirm user to download
    private void confirmPurchase(final AudioBookInfo track)
    {
        // With membership on, the shelf fragment found by its tag refreshes its recommendations
        // after the add.
        if (FragmentTabs.memberEnabled)
        {
            ShelfSyncFragment saveFragment = (ShelfSyncFragment) getFragmentManager().findFragmentByTag(getResources().getString(R.string.shelfFragmentTag));
            if (saveFragment != null)
                saveFragment.updateRecommended();
        }

        Resources res = getActivity().getResources();

        // The message puts the track title in quotes on its own line between the prefix and the
        // suffix strings.
        String message = res.getString(R.string.downloadConfirmPrefix)
                + "\n\"" + track.getTitle() + "\" "
                + res.getString(R.string.downloadConfirmSuffix);

        // Only the secondary button acts: it opens the book through AudioOfflineManager. The
        // primary callback is empty.
        DialogHelper.showDialog(getActivity(), true,
                res.getString(R.string.downloadConfirmTitle),
                message,
                res.getString(R.string.primaryButton),
                res.getString(R.string.secondaryButton),
                false, true,
                new DialogHelper.PrimaryCallback()
                {
                    @Override
                    public void onSelected()
                    {

                    }
                },
                new DialogHelper.SecondaryCallback()
                {
                    @Override
                    public void onSelected()
                    {
                        AudioOfflineManager.openBookFromService(getActivity(), track, spiceManager, new MagazineOpenDialog(getActivity()));
                    }
                });
    }

    /**
     * Each call builds a new helper with the current sourceType and second argument 4, then loads
     * the widget at the URL.
     */
    private void openSample(String url)
    {
        new ShopActionHelper(getActivity(), 4, sourceType, spiceManager).loadAudioWidget(url);
    }

    private void openSampleWithTag(String url, String tag)
    {
        ShopActionHelper helper = new ShopActionHelper(getActivity(), 4, sourceType, spiceManager);
        helper.setSource(tag);
        helper.loadAudioWidget(url);
    }

    //Show toast
    private void showFetchError()
    {
        Toast.makeText(getActivity(), "Fetch data error.", Toast.LENGTH_LONG).show();
        progressDialog.hide();
    }

    //Return result boolean
    private boolean handleWidgetResult(ObAudioWidgetCoreRequestResult result)
    {
        boolean ok = false;
        try
        {
            if (result.getResult() != null && result.getResult().getWidgetList() != null)
            {
                ok = true;
            }
            else
            {
                showFetchError();
            }

        }
        catch (Exception e)
        {
            showFetchError();
        }

        return ok;
    }

    private void showTrackDialog(AudioBookInfo item)
    {
        boolean isMember = SessionManager.getInstance().getSession().getUser().isMember();
        PriceListDialog dialog = new PriceListDialog(getActivity(),
                new ProductPriceAdapter(item), isMember,
                spiceManager, getActivity().getSupportFragmentManager(), item, false);

        dialog.show(getFragmentManager(), "");
        // The listener is attached right after show, so the payment dialog opens through
        // widgetListener.onDataLoaded.
        dialog.setDialogListener(widgetListener);
    }

    //Sample
    public void stopPlayback()
    {
        // Public and called before every navigation in trackListener, so leaving for another
        // screen never leaves a sample playing.
        if (currentTrack != null)
            currentTrack.setActiveSample(false);
        // stop() runs only while the player is playing. reset() always runs and returns the
        // MediaPlayer to its idle state, where setDataSource can be called again for the next sample.
        if (getPlayer().isPlaying())
        {
            getPlayer().stop();
        }
        getPlayer().reset();
    }

    private MediaPlayer getPlayer()
    {
        // Every call goes through the MediaPlayerManager singleton, so all samples reuse one
        // MediaPlayer instance.
        return MediaPlayerManager.getInstance().getPlayer();
    }

    private void requestSample()
    {
        // The dialog is cancellable through cancelListener, which stops playback and drops pending
        // requests.
        progressDialog.show(false, "Loading", cancelListener);

        // The id is the last path segment of the link. E.g. ".../audio/4521" gives 4521, and so
        // does ".../audio/4521/", because split drops trailing empty strings. That segment must be
        // numeric for parseInt.
        int matches = currentTrack.getLinkUrl().split("/").length;
        String susArticleId = currentTrack.getLinkUrl().split("/")[matches - 1];
        currentTrack.setId(Integer.parseInt(susArticleId));

        SpringAndroidSpiceRequest request = sampleRequestFactory.getAudio(AppConfig.appFolderName, currentTrack.getLinkId()+"");

        // Cached per link id under "audiosample" + id for 7200000 ms (2 hours), so reselecting a
        // sample within that time needs no network fetch.
        spiceManager.execute(request, "audiosample" + currentTrack.getLinkId(), 7200000L, new RequestListener<AudioDetailResponse>()
        {
            @Override
            public void onRequestSuccess(AudioDetailResponse sampleResponse)
            {
                onSampleLoaded(sampleResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException)
            {
                Log.d("Audio.Sample", "REQUEST FAILED");
                showFetchError();
            }

            public void onSampleLoaded(AudioDetailResponse response)
            {

                // Stored before preparing so a later selection of the same id can take the reuse
                // path in onBookSelected.
                currentSample = response.getData();
                prepareSample();
            }
        });
    }

    private void prepareSample()
    {
        try
        {
            // setDataSource needs the player in its idle state, which the reset in stopPlayback
            // provides.
            getPlayer().setDataSource(currentSample.getSampleUrl());
            // prepareAsync returns at once; playback starts in onPrepared.
            getPlayer().prepareAsync();

            Log.d("Audio.Sample", "Preparing");
            getPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // When MusicService is running, it takes the sample player and listener, and
                    // its playing state is saved so the music can resume afterwards.
                    if (MusicService.getInstance() != null)
                    {
                        MusicService.getInstance().attachPlayer(mp, musicServiceListener);
                        if (MusicService.getInstance().isPlaying())
                            resumeAfterSample = true;
                        else
                            resumeAfterSample = false;
                    }

                    // The background music is paused before the sample starts, then the loading
                    // dialog is hidden.
                    MusicService.pauseInstance();
                    mp.start();
                    progressDialog.hide();
                }
            });

            getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // On completion the player is detached from the service. Music resumes only if
                    // it was playing when the sample started.
                    if (MusicService.getInstance() != null)
                        MusicService.getInstance().attachPlayer(null, musicServiceListener);
                    if (resumeAfterSample)
                        MusicService.playInstance();
                }
            });
        }
        catch (IOException e)
        {
            // An IOException from setDataSource ends in the error toast, which also hides the
            // loading dialog.
            e.printStackTrace();
            showFetchError();
        }
    }
}
