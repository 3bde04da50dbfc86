/*
 * Shows the detail page for one audiobook and lets the user play a sample, share it, manage the
 * wishlist and buy or open it. setSelectedItem must be called before the view is created, because
 * initViews binds the widgets and then renders selectedItem through showBook. showBook fills the
 * text fields, starts the price lookup and uses the offline library to choose between the buy and
 * sample controls and the library button. onStart starts the request manager and then fetches the
 * wishlist state and cross-sale data; onStop stops the manager and resets the shared sample
 * player. Purchases go through handlePurchase, which waits for a loaded price and then branches on
 * build type, membership and whether the item is free.
 */
package melnevex.libv3.ui.audiobook.detail;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ookbeeme.service.audio.AudioBookInfo;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioShareResponse;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ookbeeme.service.catalogapi.CrossSaleResponse;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.audio.AudioOfflineManager;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.MusicService;
import melnevex.lib.v3.audio.player.TimeFormatter;
import melnevex.lib.v3.download.adapter.price.BookPriceAdapter;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.audio.AudioPriceService;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.custom.ExpandableTextView;
import melnevex.libv3.ui.custom.V3BookImageViewCustom;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.utilities.AppContextHolder;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.MediaPlayerManager;
import melnevex.libv3.utilities.OfflineStorageManager;
import melnevex.libv3.utilities.ShopActionHelper;

/**
 * The inflated rootView is kept in a field, so widgets, listeners and rendered data survive later
 * onCreateView calls on the same instance.
 */
public class AudioBookDetailFragment extends Fragment {
    private ImageView thumbnailIcon;
    private ImageView bookmarkIcon;
    private ImageView buyButton;
    private ImageView libraryButton;
    private TextView titleText;
    private TextView authorText;
    private TextView categoryText;
    private TextView typeText;
    private TextView summaryText;
    private TextView ratingText;
    private TextView priceText;
    private TextView coinsText;
    private V3BookImageViewCustom coverImage;
    private View rootView;
    private String bookName;
    private ImageView playButton;
    private AudioDetailResponse selectedItem;
    private AudioBookInfo shopItem;
    /**
     * Every network call in this class runs through this one manager. onStart starts it and onStop
     * tells it to stop.
     */
    private ApiSpiceService spiceManager = new ApiSpiceService(JacksonSpringAndroidSpiceService.class);
    private String logTag = "AudioBookDetailFragment";
    /**
     * Gates handlePurchase. It becomes true when loadPrice succeeds or the item is free, and false
     * again on a price error, so the next purchase attempt repeats the lookup.
     */
    private boolean priceLoaded = false;
    private LoadingDialogHelper loadingDialog;
    /**
     * showBook clears this list and adds the response it is rendering, so the list holds at most
     * one entry.
     */
    private List<AudioDetailResponse> selectedItems = new ArrayList<>();
    private RelativeLayout purchaseLayout;
    private RelativeLayout ownedLayout;
    /**
     * Cached result of isPurchased, set from showBook and forced to true by
     * dialogListener.onNetworkError. It is passed to updateButtons so the wishlist controls keep
     * their state once the item is owned.
     */
    private boolean purchased;
    /**
     * The data part of selectedItem, assigned by showBook. The share handlers and loadCatalogInfo
     * read the audio id from it, so showBook must run before they do.
     */
    private AudioBookDetail book;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions imageOptions = MainApplication.getDisplayOptions();
    private TextView narratorText;
    private TextView playCountText;
    private TextView durationText;
    private TimeFormatter durationFormatter;
    private TextView sizeText;
    private TextView languageText;

    private ImageView shareDialogButton;
    private ImageView shareTwitterButton;
    private ImageView shareTextButton;
    private ImageView shareSmsButton;
    private TextView aboutTabButton;
    private TextView reviewsTabButton;
    private ExpandableTextView descriptionView;
    private TextView narratorName;
    private TextView publisherText;
    private ImageView shareButton;
    private LinearLayout detailsPanel;
    private ImageView playStateIcon;
    private ProgressBar progressBar;
    /**
     * True from the moment a sample starts preparing until it is stopped or completes. A second
     * tap during loading therefore counts as a stop.
     */
    private boolean playing;
    /**
     * initViews sets this from the account's member flag. handlePurchase reads the flag again into
     * a local of the same name at purchase time.
     */
    private boolean isMember;
    /**
     * Filled from the cross-sale response in loadCatalogInfo and appended to the shop deep link
     * built by the cross-sale button.
     */
    private String bookCode;
    private String mediaType;

    @Override
    public void onStart() {
        super.onStart();
        // The manager must be started before any request below is executed.
        spiceManager.start(getActivity());
        // Only a logged-in session has a user token and account id for the wishlist status call.
        // selectedItem must already be set.
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            loadAccessState(selectedItem.getData().getAudioId());
        }
        // Reads the book field. The Fragment lifecycle runs onCreateView, and through it showBook,
        // before onStart, so the field is set by this point.
        loadCatalogInfo();
        Log.d("audiodetail", "1");
    }

    @Override
    public void onStop() {
        super.onStop();
        // After stopping requests, the sample controls return to their idle look and the shared
        // player is stopped and reset, so a sample does not keep playing after the page leaves the
        // screen.
        spiceManager.shouldStop();
        progressBar.setVisibility(View.GONE);
        playStateIcon.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.ic_sample_play);
        stopAndReset();
    }

    /**
     * The player comes from the MediaPlayerManager singleton on every call, so the sample shares
     * one player with any other user of that manager.
     */
    private MediaPlayer getMediaPlayer(){
        return MediaPlayerManager.getInstance().getPlayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a reused view, detach it from its old parent first. A View can have only one parent,
        // and returning it while it is still attached would throw IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) parent.removeView(rootView);
        } else {
            // Inflate and bind only once. On later calls the cached tree is returned as it is.
            rootView = inflater.inflate(R.layout.fragment_audio_book_detail, container, false);
            initViews();
        }
        return rootView;
    }

    private void initViews() {
        if (SessionManager.getInstance().getSession().getAccount().isMember())
            isMember = true;
        else isMember = false;
        // This dialog is shared by the price-wait path in handlePurchase, by loadPrice and by
        // purchaseSku.
        loadingDialog = new LoadingDialogHelper(getActivity());
        // The stream type is set before any data source, because MediaPlayer accepts this call
        // only before preparation.
        getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
        thumbnailIcon = (ImageView) rootView.findViewById(R.id.thumbnail_icon);
        bookmarkIcon = (ImageView) rootView.findViewById(R.id.bookmark_icon);
        buyButton = (ImageView) rootView.findViewById(R.id.buy_button);
        libraryButton = (ImageView) rootView.findViewById(R.id.library_button);
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        authorText = (TextView) rootView.findViewById(R.id.author_text);
        categoryText = (TextView) rootView.findViewById(R.id.category_text);
        // Both summaryText here and descriptionView below look up R.id.description_text, so they
        // refer to the same view.
        summaryText = (TextView) rootView.findViewById(R.id.description_text);
        ratingText = (TextView) rootView.findViewById(R.id.rating_text);
        typeText = (TextView) rootView.findViewById(R.id.type_text);
        priceText = (TextView) rootView.findViewById(R.id.price_text);
        coinsText = (TextView) rootView.findViewById(R.id.coins_text);
        coverImage = (V3BookImageViewCustom) rootView.findViewById(R.id.cover_image);
        playButton = (ImageView) rootView.findViewById(R.id.play_sample_button);
        narratorText = (TextView) rootView.findViewById(R.id.narrator_text);
        playCountText = (TextView) rootView.findViewById(R.id.play_count_text);
        narratorName = (TextView) rootView.findViewById(R.id.narrator_name_text);
        durationText = (TextView) rootView.findViewById(R.id.duration_text);
        sizeText = (TextView) rootView.findViewById(R.id.size_text);
        shareDialogButton = (ImageView) rootView.findViewById(R.id.share_dialog_button);
        shareTwitterButton = (ImageView) rootView.findViewById(R.id.share_twitter_button);
        shareTextButton = (ImageView) rootView.findViewById(R.id.share_text_button);
        shareSmsButton = (ImageView) rootView.findViewById(R.id.share_sms_button);
        shareButton = (ImageView) rootView.findViewById(R.id.cross_sale_button);
        progressBar = (ProgressBar) rootView.findViewById(R.id.sample_progress);
        playStateIcon = (ImageView) rootView.findViewById(R.id.sample_state_icon);

        aboutTabButton = (TextView) rootView.findViewById(R.id.about_tab);
        detailsPanel = (LinearLayout) rootView.findViewById(R.id.details_panel);
        reviewsTabButton = (TextView) rootView.findViewById(R.id.reviews_tab);
        descriptionView = (ExpandableTextView) rootView.findViewById(R.id.description_text);

        publisherText = (TextView) rootView.findViewById(R.id.publisher_text);
        languageText = (TextView) rootView.findViewById(R.id.language_text);

        // The reviews tab starts highlighted and the about tab dimmed. The two tab listeners below
        // swap the alpha values and switch between descriptionView and detailsPanel.
        reviewsTabButton.setAlpha(1.0f);

        aboutTabButton.setAlpha(0.5f);

        // The two layouts act as add-to-wishlist and remove-from-wishlist buttons. They stay
        // disabled until updateButtons runs after the status response, so a tap cannot act before
        // the state is known.
        purchaseLayout = (RelativeLayout) rootView.findViewById(R.id.wishlist_add_layout);
        ownedLayout = (RelativeLayout) rootView.findViewById(R.id.wishlist_remove_layout);

        purchaseLayout.setOnClickListener(buttonClickListener);
        ownedLayout.setOnClickListener(buttonClickListener);
        purchaseLayout.setEnabled(false);
        ownedLayout.setEnabled(false);

        // Buy, library and sample indicators stay hidden until showBook decides whether the item
        // is owned.
        buyButton.setVisibility(View.GONE);
        libraryButton.setVisibility(View.GONE);
        playStateIcon.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPurchase();
            }
        });
        // Must come after all the findViewById calls above, because showBook writes into those
        // widgets. It also needs selectedItem from setSelectedItem.
        showBook(selectedItem);

        aboutTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewsTabButton.setAlpha(0.5f);
                aboutTabButton.setAlpha(1.0f);
                descriptionView.setVisibility(View.GONE);
                detailsPanel.setVisibility(View.VISIBLE);
            }
        });
        reviewsTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewsTabButton.setAlpha(1.0f);
                aboutTabButton.setAlpha(0.5f);
                descriptionView.setVisibility(View.VISIBLE);
                detailsPanel.setVisibility(View.GONE);
            }
        });
        // Each share button passes the book field, and each handler first fetches share data from
        // the server for that audio id.
        shareDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog(book);
            }
        });
        shareTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareToTwitter(book);
            }
        });
        shareTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAsText(book);
            }
        });
        shareSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareBySms(book);
            }
        });

        ratingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        authorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an app deep link to the related book, using the code received in
                // showCatalogInfo, and routes it as link type 1.
                String link = "melnevex.melnevex://shop/book/issue?id=" + bookCode;
                openShopLink(1, link, "");
            }
        });

    }
    /**
     * Link type 4 is ignored. Any other type, including the 1 passed by the cross-sale button,
     * goes to openTopSeller.
     */
    private void openShopLink(int linkType, String link, String title) {
        if (linkType != 4) {
            openTopSeller(link, title);
        }
    }

    private void openTopSeller(String link, String title) {
        BookDetailFragment topSellerFragment = new BookDetailFragment();
        // DeepLinkRouter handles the URI with a new BookDetailFragment as the target and uses this
        // fragment's request manager.
        new DeepLinkRouter(getActivity(), spiceManager, topSellerFragment).handleUri(link, title);
    }

    private boolean isPurchased() {
        // Checks the offline library store with the audio id as a string and the current user's
        // id. The result is also stored in purchased for later calls to updateButtons.
        purchased = OfflineStorageManager.getInstance().isInLibrary(getActivity(), 4, "" + selectedItem.getData().getAudioId(), SessionManager.getInstance().getSession().getAccount().getUser().getId());
        return purchased;
    }

    /**
     * One listener shared by both wishlist layouts and the sample play button, dispatching on the
     * clicked view's id. The play button is attached to it at the end of showBook.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.wishlist_add_layout) {
                showAddDialog();
            } else if (view.getId() == R.id.wishlist_remove_layout) {
                showRemoveDialog();
            } else if (view.getId() == R.id.play_sample_button) {
                togglePlayback();
            }
        }
    };

    @Override
    public void onPause() {
        // If a sample paused MusicService playback, resume it when the page is paused.
        // serviceMusicPlaying is captured when the sample finishes preparing.
        if (serviceMusicPlaying) {
            MusicService.playInstance();
        }
        super.onPause();
    }
    private void prepareAudio() {
        try {

            // setDataSource needs the player in its idle state. stopAndReset ends with reset(),
            // which returns it there. Any exception in this block is printed and otherwise
            // swallowed, so this method makes no UI change of its own.
            getMediaPlayer().setDataSource(book.getSampleFileUrl());
            // prepareAsync returns at once. The prepared listener set next continues the flow by
            // pausing MusicService and starting the sample.
            getMediaPlayer().prepareAsync();
            Log.d("Audio.Sample", "Preparing");
            getMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // Records whether MusicService was playing before the sample takes over, so
                    // completion, the stop icon or onPause can resume it. With no service
                    // instance, the flag keeps its previous value.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(mp, playbackListener);
                        if (MusicService.getInstance().isPlaying()) {
                            serviceMusicPlaying = true;
                        } else {
                            serviceMusicPlaying = false;
                        }
                    }
                    // Called through the static helper even when no instance exists, then the
                    // sample starts and the UI switches to the playing state.
                    MusicService.pauseInstance();
                    startPlayback(mp);

                } });

            getMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Detaches the sample player from the service at the natural end of the
                    // sample, then resets the UI and resumes the service if it had been playing.
                    if (MusicService.getInstance() != null) {
                        MusicService.getInstance().attachPlayer(null, playbackListener);
                    }
                    playing = false;
                    resetPlayer();
                    if (serviceMusicPlaying) {
                        MusicService.playInstance();
                        //restart MusicService playback
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts false and is only updated in onPrepared, when a service instance exists.
     */
    private boolean serviceMusicPlaying = false;
    /**
     * Passed to MusicService.attachPlayer. When the service reports a stop, the sample UI and the
     * shared player are reset.
     */
    private MusicService.PlaybackCallback playbackListener = new MusicService.PlaybackCallback() {
        @Override
        public void onStop() {
            resetPlayer();
        }
    };
    /**
     * Stops at once if a sample is active. Otherwise it shows the loading spinner and icon, then
     * prepares the audio. playing is set before preparation finishes, so a tap during loading goes
     * to the stop branch.
     */
    private void togglePlayback() {
        if (playing) {
            playing = false;
            resetPlayer();
        } else {
            playing = true;
            progressBar.setVisibility(View.VISIBLE);
            playStateIcon.setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.ic_sample_loading);
            prepareAudio();
        }
    }

    /**
     * Asks the library service for the wishlist status with item type 2, the user's token and
     * account id. A failure is ignored, so the wishlist layouts stay disabled.
     */
    private void loadAccessState(int audioId) {
        String token =SessionManager.getInstance().getSession().getAccount().getUser().getToken();
        int accountId = SessionManager.getInstance().getSession().getAccount().getUser().getId();
        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService()
                .getWishListStatus(token,  2, accountId, AppConfig.appFolderName, audioId);
        spiceManager.execute(request, new RequestListener<AudioStatusResponse>() {
            @Override
            public void onRequestSuccess(AudioStatusResponse audioStatusResponse) {
                updateStatus(audioStatusResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void updateStatus(AudioStatusResponse response) {
                // The server flag says whether the item is on the wishlist. It is combined with
                // the purchased value cached by isPurchased.
                updateButtons(response.getData().isValue(), purchased);
            }
        });
    }

    /**
     * Both layouts are enabled in every case. When purchased is true, their visibility is left as
     * showBook set it. Otherwise exactly one is shown with a fade: wishlisted shows the remove
     * layout, not wishlisted shows the add layout.
     */
    public void updateButtons(boolean addedToWishlist, boolean purchased) {
        purchaseLayout.setEnabled(true);
        ownedLayout.setEnabled(true);
        if (!purchased) {
            if (addedToWishlist) {
                purchaseLayout.setVisibility(View.GONE);
                purchaseLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                ownedLayout.setVisibility(View.VISIBLE);
                ownedLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                purchaseLayout.setVisibility(View.VISIBLE);
                purchaseLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                ownedLayout.setVisibility(View.GONE);
                ownedLayout.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
        }
    }

    /**
     * Requests cross-sale data for this audio id with media type "audio". Only a response that
     * carries a book reveals the cross-sale row and stores its code. Failures are ignored.
     */
    private void loadCatalogInfo() {
        mediaType = "audio";
        String linkUrl = Integer.toString(book.getAudioId());
        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getCatalogApi()
                .getCrossSale(AppConfig.appFolderName, mediaType, linkUrl);
        spiceManager.execute(request, new RequestListener<CrossSaleResponse>() {
            @Override
            public void onRequestSuccess(CrossSaleResponse response) {
                showCatalogInfo(response);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            public void showCatalogInfo(CrossSaleResponse crossSaleResponse) {

                if (crossSaleResponse.getData().getBook() != null) {
                    bookCode = crossSaleResponse.getData().getBook().getBookCode();

                    LinearLayout shareLayout = (LinearLayout) rootView.findViewById(R.id.cross_sale_layout);
                    shareLayout.setVisibility(View.VISIBLE);
                    ImageView shareButton = (ImageView) rootView.findViewById(R.id.cross_sale_button);
                    shareButton.setVisibility(View.VISIBLE);
                    // The icon's drawable name is read from a string resource and resolved by
                    // getIdentifier, which returns 0 when no drawable has that name.
                    shareButton.setImageResource(getResources().getIdentifier(getResources().getString(R.string.cross_sale_icon), "drawable", getActivity().getApplicationContext().getPackageName()));
                }
            }
        });
    }

    /**
     * The add request is sent before the callback is set. On success the layouts switch to the
     * remove state, with the cached purchased value.
     */
    public void showAddDialog() {
        ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 4, 3, spiceManager);
        actionHelper.addToWishList(selectedItem.getData().getAudioId());
        actionHelper.setCallback(new ShopActionHelper.ActionCallback() {
            @Override
            public void onWishListRemoved() {

            }

            @Override
            public void onWishListAdded() {
                updateButtons(true, purchased);
            }
        });
    }

    /**
     * Mirrors showAddDialog: sends the removal, then on success switches the layouts back to the
     * add state.
     */
    public void showRemoveDialog() {
        ShopActionHelper actionHelper = new ShopActionHelper(getActivity(), 4, 4, spiceManager);
        actionHelper.removeFromWishList(selectedItem.getData().getAudioId());
        actionHelper.setCallback(new ShopActionHelper.ActionCallback() {
            @Override
            public void onWishListRemoved() {
                updateButtons(false, purchased);
            }

            @Override
            public void onWishListAdded() {

            }
        });
    }

    /**
     * All four share actions use the same cache key, built from
     * "key_v3_melnevex_audio_share_detial" and the audio id, with a lifetime of 7200000 ms, which
     * is 2 hours. One fetch can therefore serve the other share buttons for that long. Failures
     * are ignored.
     */
    public void showShareDialog(AudioBookDetail book) {
        String audioId = book.getAudioId() + "";
        SpringAndroidSpiceRequest shareRequest = SessionManager.getInstance().getService().getShareApi()
                .getAudioShare(audioId, AppConfig.appFolderName);
        spiceManager.execute(shareRequest, "key_v3_melnevex_audio_share_detial" + audioId, 7200000L, new RequestListener<AudioShareResponse>() {
            public void onRequestSuccess(AudioShareResponse mangaShareResponse) {
                handleShareResponse(mangaShareResponse);
            }

            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleShareResponse(AudioShareResponse response) {
                // bookName holds the value that showBook copied from the author field.
                FacebookShareDialogForItem facebookShareDialog = new FacebookShareDialogForItem(getActivity(), response.getData(), AppConfig.appFolderName, bookName);
                facebookShareDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }

    private void shareToTwitter(AudioBookDetail book) {
        String audioId = book.getAudioId() + "";
        SpringAndroidSpiceRequest shareRequest = SessionManager.getInstance().getService().getShareApi()
                .getAudioShare(audioId, AppConfig.appFolderName);
        spiceManager.execute(shareRequest, "key_v3_melnevex_audio_share_detial" + audioId, 7200000L, new RequestListener<AudioShareResponse>() {
            public void onRequestSuccess(AudioShareResponse mangaShareResponse) {
                handleShareResponse(mangaShareResponse);
            }

            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleShareResponse(AudioShareResponse response) {
                // The share link is used as both title and text. The empty-string concatenation
                // turns a null link into the text "null".
                String title_tmp = "" + response.getData().getLinkUrl();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TITLE, title_tmp);
                intent.putExtra(Intent.EXTRA_TEXT, title_tmp);
                intent.setType("text/plain");
                // Targets the Twitter app package directly. If it is not installed,
                // ActivityNotFoundException leads to a browser intent on the web tweet URL with
                // the text URL-encoded as UTF-8.
                intent.setPackage("com.twitter.android");
                try {
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    try {
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(title_tmp, "UTF-8") + "&t=" + URLEncoder.encode(String.valueOf(title_tmp), "UTF-8")));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                        intent = null;
                    }
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    private void shareAsText(AudioBookDetail book) {
        String audioId = book.getAudioId() + "";
        SpringAndroidSpiceRequest shareRequest = SessionManager.getInstance().getService().getShareApi()
                .getAudioShare(audioId, AppConfig.appFolderName);
        spiceManager.execute(shareRequest, "key_v3_melnevex_audio_share_detial" + audioId, 7200000L, new RequestListener<AudioShareResponse>() {
            public void onRequestSuccess(AudioShareResponse mangaShareResponse) {
                handleShareResponse(mangaShareResponse);
            }

            public void onRequestFailure(SpiceException spiceException) {
            }

            public void handleShareResponse(AudioShareResponse shareResponse) {

                // Sends the share title and link as a plain-text ACTION_SEND. With no chooser, the
                // system picks or asks for the target app.
                Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                txtIntent.setType("text/plain");
                txtIntent.putExtra(Intent.EXTRA_TITLE, shareResponse.getData().getTitle());
                txtIntent.putExtra(Intent.EXTRA_TEXT, shareResponse.getData().getLinkUrl());
                getActivity().startActivity(txtIntent);
            }
        });
    }

    private void shareBySms(AudioBookDetail book) {
        String audioId = book.getAudioId() + "";

        SpringAndroidSpiceRequest shareRequest = SessionManager.getInstance().getService().getShareApi()
                .getAudioShare(audioId, AppConfig.appFolderName);
        spiceManager.execute(shareRequest, "key_v3_melnevex_audio_share_detial" + audioId, 7200000L, new RequestListener<AudioShareResponse>() {
            public void onRequestSuccess(AudioShareResponse response) {
                handleShareResponse(response);
            }

            public void onRequestFailure(SpiceException spiceException) {
            }

            // Opens an SMS composer through the sms: scheme with the link as the message body. Any
            // exception while starting it is ignored.
            public void handleShareResponse(AudioShareResponse audioShareResponse) {
                String title_tmp = audioShareResponse.getData().getLinkUrl();
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:"));
                    sendIntent.putExtra("sms_body", title_tmp);
                    getActivity().startActivity(sendIntent);
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * The parameter named book is the whole response, while this.book is its data part. Assigning
     * the field first matters because loadCatalogInfo and the share handlers read it later.
     */
    public void showBook(AudioDetailResponse book) {
        this.book = book.getData();
        // openDialog is false here, so a successful lookup only fills the price text and marks the
        // price as loaded, without starting a purchase.
        loadPrice(this.book.getPaysBuyProductId(),false);
        selectedItems.clear();
        selectedItems.add(book);

        ObAudioUserData.find(
                SessionManager.getInstance().getSession().getAccount().getUser().getId(), this.book.getAudioId(), getActivity(), false);

        // Owned items get the library button in place of the buy, sample and wishlist controls.
        // Other items get the buy and sample controls.
        if (isPurchased()) {
            buyButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
            libraryButton.setVisibility(View.VISIBLE);
            purchaseLayout.setVisibility(View.GONE);
            // Opens the audiobook through AudioOfflineManager when shopItem exists, which
            // setSelectedItem ensures. Otherwise it navigates to the shelf tab.
            libraryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shopItem != null) {
                        AudioOfflineManager.openBookFromService(getActivity(), shopItem, spiceManager, new MagazineOpenDialog(getActivity()));
                    } else {
                        ShopManager.getInstance().getNavigator().navigate(getActivity().getResources().getString(R.string.shelf_tab_tag), getResources().getString(R.string.shelf_tab_title));
                    }

                }
            });
        } else
        {

            buyButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            purchaseLayout.setVisibility(View.VISIBLE);
            libraryButton.setVisibility(View.GONE);
            // During playback the state icon acts as a stop button. It resets the sample and
            // resumes MusicService if the sample had paused it.
            playStateIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playing = false;
                    resetPlayer();
                    if (serviceMusicPlaying)
                    {
                        MusicService.playInstance();
                    }
                }
            });
            buyButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.VISIBLE);
            libraryButton.setVisibility(View.GONE);
        }

        // Converts the sale date from the pattern "yyyy-MM-dd'T'HH:mm:ss'Z'" to "yyyy-MM-dd". The
        // Z is a quoted literal, so both formats use the device time zone and the day is
        // unchanged. On a parse failure or a null date, the text view keeps its previous text.
        TextView textView = (TextView) rootView.findViewById(R.id.sale_date_text);
        String dateTime = book.getData().getSaleDate();

            try {
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date parsed = sourceFormat.parse(dateTime);
                SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd");
                String result = destFormat.format(parsed);
                textView.setText(result);

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        // The fields fill views by position, not by name: authorText gets the publisher,
        // categoryText the author, ratingText the category, narratorText the language,
        // playCountText the chapter, publisherText the ISBN and languageText the country.
        titleText.setText(book.getData().getTitle());
        summaryText.setText(book.getData().getDescription());
        // Reads from selectedItem, not from the parameter. They are the same object when showBook
        // is called from initViews.
        coinsText.setText(selectedItem.getData().getPriceLabel());
        authorText.setText(book.getData().getPublisher());
        categoryText.setText(book.getData().getAuthor());
        bookName = book.getData().getAuthor();
        if (book.getData().getCategory() == null)
            ratingText.setText("N/A");
        else
            ratingText.setText(book.getData().getCategory());
        typeText.setText("AUDIO");
        imageLoader.displayImage(book.getData().getCoverUrl(), coverImage, imageOptions);
        narratorText.setText(book.getData().getLanguage());
        playCountText.setText(String.valueOf(book.getData().getChapter()));
        publisherText.setText(book.getData().getIsbn());
        languageText.setText(book.getData().getCountry());
        // Only an empty narrator string is shown as N/A. A null narrator is not equal to "" and
        // goes straight to setText.
        if (!"".equals(book.getData().getNarrator()))
            narratorName.setText(book.getData().getNarrator());
        else  narratorName.setText("N/A");
            durationFormatter = new TimeFormatter();
            long dur = book.getData().getDuration();
            // The duration is multiplied by 1000 before formatting, so a value of 90 reaches
            // formatTime as 90000.
            durationText.setText(durationFormatter.formatTime(dur * 1000));
            float size = book.getData().getSize();
            Log.d("duration", ""+size);
            DecimalFormat formatter = new DecimalFormat("###,##0.00");
            // Divides the size by 1024 twice and formats it with two decimals and grouping. For
            // example, 1536000 becomes 1500 and then 1.4648, which is shown as "1.46 Mb".
            sizeText.setText(formatter.format(((size / 1024f)) / 1024f) + " Mb");
        playButton.setOnClickListener(buttonClickListener);

    }

    /**
     * Runs when preparation finishes: hides the spinner, shows the stop icon, sets the playing
     * image and starts the player.
     */
    private void startPlayback(MediaPlayer mp) {
        progressBar.setVisibility(View.GONE);
        playStateIcon.setVisibility(View.VISIBLE);
        playButton.setImageResource(R.drawable.ic_sample_playing);
        mp.start();
    }

    /**
     * Returns the sample controls to idle and stops and resets the shared player. The toggle,
     * completion, the service stop callback and the stop icon all use it.
     */
    private void resetPlayer() {
        progressBar.setVisibility(View.GONE);
        playStateIcon.setVisibility(View.GONE);
        playButton.setImageResource(R.drawable.ic_sample_play);
        stopAndReset();
    }

    /**
     * Must be called before the view is created. It also builds shopItem, a summary (id as link,
     * author, title, cover) used to open the audiobook, by PriceListDialog and when adding a free
     * item.
     */
    public void setSelectedItem(AudioDetailResponse selectedItem) {
        this.selectedItem = selectedItem;
        this.shopItem = new AudioBookInfo();
        this.shopItem.setLinkUrl(String.valueOf(this.selectedItem.getData().getAudioId()));
        this.shopItem.setAuthorName(this.selectedItem.getData().getAuthor());
        this.shopItem.setTitle(this.selectedItem.getData().getTitle());
        this.shopItem.setImageUrl(this.selectedItem.getData().getCoverUrl());
    }

    /**
     * Handed to PriceListDialog. Only onDataLoaded and onNetworkError do any work; the other
     * callbacks are empty.
     */
    private ShopViewCallbacks dialogListener = new ShopViewCallbacks() {
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onBackPressed() {

        }

        @Override
        public void onSearch() {

        }

        @Override
        public void onSettings() {

        }

        @Override
        public void onHelp() {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onPageChanged(int pageNumber) {

        }

        @Override
        public void onLinkOpened(String linkUrl, String linkTitle, int linkType) {

        }

        @Override
        public void onDataLoaded() {
            // Opens the payment method dialog with this fragment's request manager.
            new PaymentMethodDialog(getActivity(), spiceManager).show(getFragmentManager(), "");
        }

        @Override
        public void onLogin() {

        }

        @Override
        public void onClose() {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onScrolledToEnd() {

        }

        @Override
        public void onWidgetSelected(WidgetInfo item, int itemIndex) {

        }

        @Override
        public void onShelfItemClicked(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onShelfItemLongClicked(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onShelfItemMenu(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onShelfItemFavorite(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onShelfItemRemoved(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onShelfItemDownloaded(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void setLoadingVisible(String message, boolean loading) {

        }

        @Override
        public void showMessage(String errorMessage) {

        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {

        }

        @Override
        public void onShelfItemPreview(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onShelfItemDetails(View v, String itemId, String itemUrl, int itemIndex) {

        }

        @Override
        public void onEmptyState() {

        }

        @Override
        public void onBookClicked(BookInfo item, int itemIndex) {

        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onNetworkError() {
            // Switches the page into the owned state, with the same library button behaviour as
            // the owned branch of showBook, and sets purchased so later wishlist updates leave the
            // layouts alone.
            purchased = true;
            purchaseLayout.setVisibility(View.GONE);
            libraryButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);
            libraryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (shopItem != null) {
                        AudioOfflineManager.openBookFromService(getActivity(), shopItem, spiceManager, new MagazineOpenDialog(getActivity()));
                    } else {
                        ShopManager.getInstance().getNavigator().navigate(getActivity().getResources().getString(R.string.shelf_tab_tag), getResources().getString(R.string.shelf_tab_title));
                    }
                }
            });
        }
    };
    /**
     * Uses only the first price entry. An empty list leaves the existing price info in place, and
     * the formatted price is shown again either way.
     */
    private void updatePrice(ArrayList<PriceInfo> prices) {
        PriceInfo market = null;
        if (!prices.isEmpty()) {
            market = prices.get(0);
            selectedItem.getData().setPriceInfo(market.parseToolderPrice());
        }
        priceText.setText(selectedItem.getData().getFormattedPrice());
    }
    /**
     * Free items skip the price request. With openDialog true, which is the wait path in
     * handlePurchase, success hides the loading dialog and calls startPurchase again. priceLoaded
     * is set first, so the second pass does not wait again.
     */
    private void loadPrice(final String sku, final boolean openDialog) {
        if (!selectedItem.getData().isFree()) {
            AudioPriceService audioPriceService = new AudioPriceService(getActivity(), spiceManager);
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(sku);

            audioPriceService.loadPrices(skuList, new AudioPriceService.PriceCallback() {
                @Override
                public void onSuccess(ArrayList<PriceInfo> prices) {
                    Log.i(logTag, "onRequestPriceSuccess : ");
                    priceLoaded = true;
                    updatePrice(prices);
                    if (openDialog) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.hide();
                        }
                        startPurchase();
                    }
                }

                @Override
                public void onError() {
                    // On a failed lookup, the wait dialog is closed and no purchase starts. The
                    // next tap repeats the lookup because priceLoaded is false.
                    priceLoaded = false;
                    if (openDialog && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.hide();
                    }
                    Log.i(logTag, "onRequestPriceFail");
                }
            });
        } else {
            priceLoaded = true;
            priceText.setText(selectedItem.getData().getFormattedPrice());
            if (openDialog) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.hide();
                }
                startPurchase();
            }
        }
    }
    /**
     * Delegates to handlePurchase, the single entry point used by the buy button and the
     * price-loaded callback.
     */
    private void startPurchase() {
        handlePurchase();
    }
    private void handlePurchase() {
        // Without a logged-in session, a toast asks the user to log in and the login screen opens.
        // Nothing else happens.
        if (!SessionManager.getInstance().getSession().isLoggedIn()) {                    //user is not logged in
            Toast.makeText(getActivity(), getResources().getString(R.string.please_login), Toast.LENGTH_SHORT).show();
            ShopManager.getInstance().getNavigator().showLogin();
        } else {
            // Without a price, a loading dialog is shown and loadPrice runs with openDialog true,
            // which re-enters this method once the price arrives.
            if (priceLoaded) {
                boolean isMember = SessionManager.getInstance().getSession().getAccount().isMember();
                // In a Google Play build, members get the price list dialog. Non-members add free
                // items straight to the library, while paid items go through purchaseSku with the
                // Google Play product id. Other builds always show the price list dialog, with the
                // last flag false.
                if (AppConfig.isGooglePlayBuild()) {
                    if (isMember) {                                                             //This user is Member
                        PriceListDialog priceListDialog = new PriceListDialog(getActivity(), new BookPriceAdapter(selectedItem.getData()), isMember, spiceManager, getActivity().getSupportFragmentManager(), shopItem, true);
                        priceListDialog.show(getFragmentManager(), "");
                        priceListDialog.setDialogListener(dialogListener);
                    } else {                                                                    //This user is not Member
                        if (selectedItem.getData().isFree()) {
                            addToLibrary(shopItem);
                        } else {
                            Log.d("Audio.Detail.Price","ID : "+selectedItem.getData().getAudioId());
                            Log.d("Audio.Detail.Price","SKU"+selectedItem.getData().getGooglePlayProductId());
                            purchaseSku(String.valueOf(selectedItem.getData().getAudioId()), selectedItem.getData().getGooglePlayProductId());
                        }
                    }
                } else {
                    PriceListDialog priceListDialog = new PriceListDialog(getActivity(), new BookPriceAdapter(selectedItem.getData()), isMember, spiceManager, getActivity().getSupportFragmentManager(), shopItem, false);
                    priceListDialog.show(getFragmentManager(), "");
                    priceListDialog.setDialogListener(dialogListener);
                }
            } else {
                loadingDialog.show(false, getResources().getString(R.string.loading_getting_price));
                loadPrice(selectedItem.getData().getPaysBuyProductId(), true);
            }
        }
    }
    /**
     * Shows a progress dialog and, for a logged-in user, asks the library service to add the free
     * item with type 2. A true response value leads to the confirmation dialog; a false value or a
     * failure shows a toast. Every path hides the progress dialog.
     */
    private void addToLibrary(final AudioBookInfo audioInfo) {
        final LoadingDialogHelper progress = new LoadingDialogHelper(getActivity());
        progress.show(false, getString(R.string.adding_to_library));

        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService()
                    .addFreeItem(SessionManager.getInstance().getSession().getAccount().getUser(), audioInfo.getLinkSegment(), 2);

            spiceManager.execute(request, new RequestListener<AudioStatusResponse>() {
                @Override
                public void onRequestSuccess(AudioStatusResponse audioStatusResponse) {
                    handleLibraryResponse(audioStatusResponse);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    progress.hide();
                    Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                }

                public void handleLibraryResponse(AudioStatusResponse response) {
                    progress.hide();
                    if (response.getData().isValue()) {
                        showAddedDialog(audioInfo);
                    } else {
                        Toast.makeText(getActivity(), "Fail to add library", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            progress.hide();
        }
    }
    /**
     * When the member feature is on, the shelf fragment, if found by its tab tag, refreshes its
     * recommendations first. A dialog then offers to close or to open the audiobook.
     */
    private void showAddedDialog(final AudioBookInfo audioInfo) {

        if (FragmentTabs.memberEnabled) {
            ShelfSyncFragment shelfFrag = (ShelfSyncFragment) getFragmentManager().findFragmentByTag(AppContextHolder.getStringRes(getActivity(), R.string.shelf_tab_tag));
            if (shelfFrag != null) {
                shelfFrag.updateRecommended();
            }
        }

        Resources resources = AppContextHolder.getResourcesFor(getActivity());
        // The message is the prefix string, a line break, the title in double quotes, then the
        // suffix string.
        String message = resources.getString(R.string.added_to_library) + "\n" + "\"" + audioInfo.getTitle() + "\" " + resources.getString(R.string.added_to_library_suffix);
        DialogHelper.showDialog(getActivity(), true, resources.getString(R.string.added_to_library_title), message, resources.getString(R.string.dialog_close), resources.getString(R.string.dialog_open_book), false, true, null, new DialogHelper.SecondaryCallback() {
            @Override
            public void onSelected() {
                AudioOfflineManager.openBookFromService(getActivity(), audioInfo, spiceManager, new MagazineOpenDialog(getActivity()));
            }
        });
    }

    /**
     * Asks the server whether this item can still be bought. A true value opens BuyActivity with
     * the SKU. A false value shows an already-owned toast, and a request failure shows the
     * exception text. The loading dialog is hidden in every case.
     */
    private void purchaseSku(final String itemId, final String sku) {
        loadingDialog.show(false, getActivity().getResources().getString(R.string.loading_getting_price));
        SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getLibraryService()
                .checkPurchasable(SessionManager.getInstance().getSession().getAccount().getUser(), AppConfig.appFolderName,  itemId, 2);
        spiceManager.execute(request, new RequestListener<AudioStatusResponse>() {
            @Override
            public void onRequestSuccess(AudioStatusResponse audioStatusResponse) {
                handlePurchaseResponse(audioStatusResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Toast.makeText(getActivity(), spiceException.toString(), Toast.LENGTH_LONG).show();
                loadingDialog.hide();
            }

            public void handlePurchaseResponse(AudioStatusResponse response) {
                loadingDialog.hide();
                if (response.getData().isValue()) {
                    openBuyActivity(itemId, sku);
                } else {
                    Toast.makeText(getActivity(), "You already have this item on your library.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * BuyActivity receives the store SKU under "buy_sku" and the audio id under "buy_widget_id".
     */
    private void openBuyActivity(final String itemId, final String sku) {
        Intent gotoBuy = new Intent(getActivity(), BuyActivity.class);
        gotoBuy.putExtra("buy_sku", sku);
        gotoBuy.putExtra("buy_widget_id", itemId);
        startActivity(gotoBuy);
    }

    /**
     * reset() after stop() returns the shared player to the idle state, which prepareAudio needs
     * before it can set a new data source.
     */
    public void stopAndReset(){
        getMediaPlayer().stop();
        getMediaPlayer().reset();
    }
}
