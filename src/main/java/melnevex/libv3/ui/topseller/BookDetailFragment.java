/*
 * Shows the store detail page for one book or magazine issue and handles what a user can do from
 * it: buying, sampling, wish lists, ratings, reviews, chat, sharing and following. The entry at
 * index 0 of books is the item on display. bindContent reads viewType and fills the
 * Showdetailebook view through showBookInfo or showMagazineInfo. On the first binding, those
 * methods also start side loads for widgets, back issues, related titles, rating, free magazine
 * and audio id. Catalogue, tracking, chat and rating requests run on the shared spiceManager, and
 * their callbacks write results back into the fields and the view. The view, dialogs and adapters
 * report user actions through detailListener, which passes each one to a private helper.
 */
package melnevex.libv3.ui.topseller;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Response;
import com.facebook.Session;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.DownloadManager;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.Result;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.cart.CartRequestHolder;
import melnevex.lib.ookbeeme.service.catalogapi.CrossSaleResponse;
import melnevex.lib.tracking.TrackedFragment;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.ui.dialog.DialogUtils;
import melnevex.lib.v3.ui.share.FacebookShareHelper;
import melnevex.lib.v3.ui.share.FeedDialogParams;
import melnevex.lib.v3.ui.share.ShareCallback;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.play.billing.BillingHelper;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.play.billing.util.IabHelper;
import melnevex.libv3.service.play.billing.util.IabResult;
import melnevex.libv3.service.play.billing.util.Inventory;
import melnevex.libv3.service.shop.AutoSubscriptionsInfo;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.CanPurchaseProductGooglePlayRequestResult;
import melnevex.libv3.service.shop.ItemChatRequestResult;
import melnevex.libv3.service.shop.ItemRatingInfo;
import melnevex.libv3.service.shop.ItemRatingRequestResult;
import melnevex.libv3.service.shop.ListBookRelateResult;
import melnevex.libv3.service.shop.MagazineIssueRequestResult;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.MetaBookRequestResult;
import melnevex.libv3.service.shop.MetaMagazineIssueInfo;
import melnevex.libv3.service.shop.MetaMagazineIssueRequestResult;
import melnevex.libv3.service.shop.ObIsUerWishRequestResult;
import melnevex.libv3.service.shop.ObMeFreeRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.FacebookShareDialog;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PreviewDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.dialog.ReviewDialog;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.widget.WidgetListFragment2;
import melnevex.libv3.utilities.DeepLinkRouter;
import melnevex.libv3.utilities.FollowManager;
import melnevex.libv3.utilities.ShareHelper;
import melnevex.libv3.utilities.ShareLinkHelper;
import melnevex.libv3.utilities.ShopActionHelper;

/**
 * Extends TrackedFragment. Its getTracker is used for the screen view in onStart and for
 * trackIssueViewed at the end of each binding.
 */
public class BookDetailFragment extends TrackedFragment {
    /**
     * Log tag for the wish list callback and for failed related-title requests. submitChat
     * declares a local variable of the same name that hides it inside that method.
     */
    private final String tag = "ShowdetailebookFragment";
    /**
     * A value of 1 takes the book paths throughout the class, and 2 or 3 take the magazine paths,
     * which read magazineResult. Any other value makes bindContent only pass the type and list to
     * the view.
     */
    private int viewType;
    /**
     * Guards the one-time side loads in showBookInfo and showMagazineInfo. It also decides whether
     * showInfoError shows a toast (true) or leaves the page (false). onStop clears it, and
     * refreshAfterLoad clears it so a newly opened item reloads everything. onCreateView for a
     * reused view and the listener's item switches set it to true.
     */
    private boolean dataLoaded;
    /**
     * The displayed item is books.get(0), and many methods read that entry, so the list must not
     * be empty once the view is bound. setBooks and setBooksAndWidgets keep the caller's list
     * object itself, so the clear and add calls made by item switches change that list.
     */
    private List<BookInfo> books = new ArrayList<>();
    /**
     * Widget strip handed to TopSellerSelectPanel by showWidgets; a null value means no strip is
     * shown.
     */
    private List<WidgetInfo> widgets = new ArrayList<>();
    /**
     * Codes of items related to the shown one, from the meta request. loadIssueList turns them
     * into full entries, keeping their order.
     */
    private List<MetaMagazineIssueInfo> metaIssues = new ArrayList<>();
    /**
     * Full entries in metaIssues order. showBackIssues hands them to BackIssueFragment and reads
     * the first one for the title, so it must not be empty there.
     */
    private List<BookInfo> backIssues = new ArrayList<>();
    /**
     * Holds the same entries as backIssues and feeds the secondary tab. While it is not empty,
     * loadMetaInfo shows it again instead of sending a new request. rebuildContainer and the
     * item-by-code listener clear it.
     */
    private List<BookInfo> bundledBooks = new ArrayList<>();
    /**
     * Related-title widgets for books. loadRelatedBooks appends to it and reuses it while it is
     * not empty; rebuildContainer does not clear it.
     */
    private List<WidgetInfo> relatedBooks = new ArrayList<>();
    /**
     * Created in onCreate. The item-by-code listener shows it, and the meta and issue-list
     * callbacks for books hide it.
     */
    private LoadingDialogHelper loadingDialog;
    private BillingHelper billingHelper;
    /**
     * One manager for the requests of this page, also passed to PriceListDialog,
     * PaymentMethodDialog and DeepLinkRouter. onStart starts it against the activity, and onStop
     * asks it to stop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Created on the first showRelatedBooks call that finds an activity, and reused for later
     * results.
     */
    private TopSellerPanel relatedAdapter;
    /**
     * Created on the first showBundledBooks call that finds an activity, and reused when the list
     * is refilled.
     */
    private TopSellerView bundleAdapter;
    private Showdetailebook detailView;
    /**
     * Copied from the account's isUserTest flag in loadPrices and passed to PriceListDialog.
     */
    private boolean isMember;
    /**
     * Set by updateOwnership when the shelf holds the item, and by onNetworkError. It is passed to
     * each setToggleState call so the wish toggle takes ownership into account.
     */
    private boolean isPurchased;
    /**
     * Last rating summary. It stays null until loadItemRating answers, and the binding methods
     * skip the rating rows while it is null.
     */
    private ItemRatingInfo ratingInfo;
    /**
     * Makes showWidgets add the widget strip at most once per fragment instance.
     */
    private boolean widgetsShown;
    /**
     * Magazine record used in modes 2 and 3. bindContent, loadMelnevexMeCodes and the subscription
     * fallback read its first result, so it must be set before binding in those modes.
     */
    private MagazineRequestResult magazineResult;
    /**
     * Filled by loadAudioId when the catalogue reports audio for the item; onLogin builds the
     * audio deep link from it. It stays 0 until then.
     */
    private int audioId;
    private String catalogType;
    /**
     * Raised after a review is posted, so that the next setRating shows a single "Review Success"
     * toast and then clears it.
     */
    private boolean reviewPending;
    /**
     * True from the start of a Facebook share until the next onActivityResult. That call forwards
     * the activity result to the Facebook session only while this flag is set.
     */
    private boolean awaitingFacebookResult = false;
    private FacebookShareHelper shareHelper;
    /**
     * Prices for ordinary accounts, filtered by the configured account name in loadPrices; they
     * drive the price and saving text. userTestPrices holds the prices of every method for
     * user-test accounts. PriceListDialog receives both lists, and the Play billing path rewrites
     * their INAPP entries with store prices.
     */
    private List<PriceInfo> nonUserTestPrices = new ArrayList<>();
    private List<PriceInfo> userTestPrices = new ArrayList<>();
    /**
     * Code from loadFreeMagazine; a non-empty value shows the banner and is what shareMagazineCode
     * opens.
     */
    private String freeMagazineCode = "";
    private int pendingIndex = -1;
    /**
     * Position of the widget currently being opened. onWidgetSelected acts only when the tapped
     * position differs from it, and a delayed task resets it to -1 four seconds later.
     */
    private int selectedWidgetIndex;
    /**
     * Parent bundle loaded by requestMagazineIssueInfo2. onHelp switches the page to its first
     * entry, so that request must have answered first.
     */
    private MagazineIssueRequestResult bundleResult;
    /**
     * Code sent by loadItemRating and loadChatPage. It must be set before those requests run,
     * through setItemCode, openBook, openMagazine or a book switch in mode 1.
     */
    private String itemCode;
    /**
     * Raised by the listener's onResume; the fragment's onResume then stops the current download
     * once and clears it.
     */
    private boolean pendingOpen;

    /**
     * Previous head code and item code, sent as the second argument of the tracking requests.
     * requestMelnevexMeContent replaces them after sending, so each request records a move from
     * the old code to the new one.
     */
    private String magazineHeadCode = "";
    private String currentIssueCode = "";
    /**
     * Holds ADD_WISHLIST or REMOVE_WISHLIST and is set just before a wish call, so the shared
     * wishlistCallback knows which toggle state to show. It is -1 until the first call, and then
     * neither branch matches.
     */
    private int lastWishAction = -1;
    private UserDataManager.Callback<UserWishListInfo> wishlistCallback;
    /**
     * A single callback object handed to the view, dialogs and list adapters. Each override turns
     * one user action into a call on a helper of this fragment, so the view never calls the
     * fragment directly.
     */
    private ShopViewCallbacks detailListener = new ShopViewCallbacks() {

        @Override
        public void onBookClicked(BookInfo musArticleInfo, int selectedIndex) {
            books.clear();
            books.add(musArticleInfo);
            dataLoaded = true;
            detailView.scrollToTop();
            bindContent();
            requestMelnevexMeContent(ORDER_CURRENT);
            // Chat is keyed by itemCode, so in book mode the code is updated before the first five
            // chat entries are fetched.
            if (viewType == 1) {
                itemCode = musArticleInfo.getCode();
                loadChatPage(0, 5, false);
            }
        }

        // Loads one item by code. Back issue lists are cleared first, because loadMetaInfo reuses
        // bundledBooks when that list is not empty. This listener hides the loading dialog on
        // failure or an empty result; on success, hiding is left to the later meta and issue loads.
        @Override
        public void showMessage(String code) {
            loadingDialog.show(false, getResources().getString(R.string.loading_message));
            SpringAndroidSpiceRequest<BookRequestResult> request
                    = ObServiceContext.getInstance().requestBookInfos(code);
            // Cached under a key that ends with the code, expiring after 7200000 ms (two hours),
            // so opening the same code again within that time can be answered from the cache.
            spiceManager.execute(request, "key_v3_melnevex_page_detial" + code,
                    7200000L, new RequestListener<BookRequestResult>() {
                        @Override
                        public void onRequestSuccess(final BookRequestResult data) {
                            handleResult(data);
                        }

                        @Override
                        public void onRequestFailure(final SpiceException ex) {
                            if (loadingDialog != null) {
                                loadingDialog.hide();
                            }
                        }

                        public void handleResult(BookRequestResult data) {
                            if (data != null && data.getResult() != null && data.getResult().size() != 0) {
                                BookInfo info = data.getResult().get(0);
                                books.clear();
                                books.add(info);
                                backIssues.clear();
                                bundledBooks.clear();
                                // loadMetaInfo runs while dataLoaded still holds its earlier
                                // value. Setting the flag afterwards keeps bindContent from
                                // sending the same meta request a second time.
                                loadMetaInfo();
                                dataLoaded = true;
                                detailView.scrollToTop();
                                bindContent();
                                requestMelnevexMeContent(ORDER_CURRENT);
                                if (viewType == 1) {
                                    itemCode = info.getCode();
                                    loadChatPage(0, 5, false);
                                }
                            } else if (loadingDialog != null) {
                                loadingDialog.hide();
                            }
                        }
                    });
        }

        @Override
        public void onSettings() {
            showBackIssues();
        }

        @Override
        public void onRetry() {
            purchaseBook();
        }

        @Override
        public void onEmptyState() {
            // The preview dialog gets the shown item and magazineResult, and reports back through
            // detailListener.
            BookInfo books_all = books.get(0);
            final PreviewDialog previewDialog = new PreviewDialog(
                    getActivity(), getActivity(), books_all, getFragmentManager(),magazineResult);
            previewDialog.setCallback(detailListener);
            previewDialog.show();
        }

        @Override
        public void onClose() {

            if (SessionManager.getInstance().getSession().isLoggedIn()==true) {
                new ShopActionHelper(getActivity(), viewType).showSampleIssue(books);
                detailView.setFavoriteVisible(false);
                detailView.onSampleRequested();
                detailView.showFourthActionIcon();
            } else {
                DialogUtils.showToast(getActivity(), "Please Login", Toast.LENGTH_SHORT);
                ShopManager.getInstance().getNavigator().showLogin();
            }
        }

        @Override
        public void onWidgetSelected(WidgetInfo widget, int position) {
            if (selectedWidgetIndex != position) {
                spiceManager.cancelAllRequests();
                selectedWidgetIndex = position;
                final String url = widget.getLinkUrl();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        routeUrl(url);
                    }
                }, 800);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectedWidgetIndex = -1;
                    }
                }, 4000);
            }
        }

        @Override
        public void onBackPressed() {
            FacebookShareDialog fbShareDialog = new FacebookShareDialog(
                    getActivity(), books.get(0), viewType);
            fbShareDialog.setCancelable(false);
            fbShareDialog.show(getFragmentManager(),
                    "");
        }

        @Override
        public void onStop() {
            new ShareHelper(getActivity(), books.get(0), viewType).shareByLine();

        }

        @Override
        public void onScrolledToEnd() {
            new ShareHelper(getActivity(), books.get(0), viewType).shareByTwitter();

        }

        @Override
        public void onRefresh() {
            new ShareHelper(getActivity(), books.get(0), viewType).shareByEmail();
        }

        @Override
        public void onLinkOpened(String review, String reviewTitle, int rating) {
            submitReview(review, reviewTitle, rating);
        }

        @Override
        public void onResume() {
            MagazineOpenDialog dialog = new MagazineOpenDialog(getActivity(), getActivity(),
                    "Opening please wait...", books, viewType);
            dialog.setCanceledOnTouchOutside(false);
            pendingOpen = true;
        }

        @Override
        public void onNetworkError() {
            isPurchased = true;
            detailView.hideActionIcons();
            if (viewType == 2 || viewType == 3) {
                detailView.showThirdActionIcon();
                detailView.showFirstActionIcon();
                detailView.showSecondActionIcon();
            } else {
                detailView.showFirstActionIcon();
                detailView.showSecondActionIcon();
            }
        }


        @Override
        public void onLogout() {
            showConfirmDialog("Melnevex Me");
        }

        @Override
        public void onLogin() {
            String id = "/app/" + AppConfig.appFolderName + "/audio/"+ audioId;
            shareByType(4, id, "");
        }

        @Override
        public void onSearch() {
            ReviewDialog reviewDialog = new ReviewDialog(
                    getActivity(), books.get(0).getMagazineName());
            reviewDialog.setReviewListener(detailListener);
            reviewDialog.setCanceledOnTouchOutside(false);
            reviewDialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            reviewDialog.show();
        }


        @Override
        public void onShelfItemClicked(View _view, String code, String _the_type, int position) {
            handleFollow(FOLLOW_MODE, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemLongClicked(View _view, String code, String _the_type, int position) {
            handleFollow(FOLLOW_MODE_USER, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemMenu(View _view, String code, String _the_type, int position) {
            handleFollow(FOLLOW_MODE_BOOKMARK, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemFavorite(View _view, String code, String _the_type, int position) {
            handleFollow(FOLLOW_MODE_LIKE, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemRemoved(View _view, String code, String _the_type, int position) {
            handleUnfollow(FOLLOW_MODE, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemDownloaded(View _view, String code, String _the_type, int position) {
            handleUnfollow(FOLLOW_MODE_USER, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemPreview(View _view, String code, String _the_type, int position) {
            handleUnfollow(FOLLOW_MODE_BOOKMARK, _view, code, _the_type, position);
        }

        @Override
        public void onShelfItemDetails(View _view, String code, String _the_type, int position) {
            handleUnfollow(FOLLOW_MODE_LIKE, _view, code, _the_type, position);
        }

        @Override
        public void onDataLoaded() {
            loadChatPage(0, 5, false);
        }

        @Override
        public void setLoadingVisible(String comment, boolean isEmpty) {
            submitChat(comment);

            if (!isEmpty) {
                Resources resource = getActivity().getResources();
                String mTitle = resource.getString(R.string.share_facebook_title);
                String mDesc = resource.getString(R.string.share_facebook_message);
                String mBtnCancel = resource.getString(R.string.share_facebook_cancel);
                String mBtnOK = resource.getString(R.string.share_facebook_ok);
                DialogHelper.showDialog(getActivity(), true, mTitle, mDesc,
                        mBtnOK, mBtnCancel, true, true, new DialogHelper.PrimaryCallback(){

                    @Override
                    public void onSelected() {
                        String url = "";
                        String imageUrl = "";
                        String mDescription = "";
                        String mTopic = "";
                        // An item of type "Book" uses its summary as the topic and its issue name
                        // as the description. Other items use the magazine name with the issue
                        // name, and a topic built from two string resources. Both kinds link to a
                        // product page built from the item code.
                        if(books.get(0).getType().equals("Book")){
                            url = "http://www.melnevex.com/info.aspx?pid="+books.get(0).getCode();
                            imageUrl = books.get(0).getCoverUrl();
                            books.get(0).getAuthor();
                            mDescription = books.get(0).getIssueName();

                            mTopic = books.get(0).getSummary();
                        }else{
                            url ="http://www.melnevex.com/info.aspx?pid="+ books.get(0).getCode();
                            imageUrl = books.get(0).getCoverUrl();
                            String mName = books.get(0).getMagazineName();
                            mDescription = books.get(0).getMagazineName() + " | " + books.get(0).getIssueName();
                            mTopic = getActivity().getString(R.string.share_summary_prefix) + " " + mName + " " +
                                    getActivity().getString(R.string.share_summary_suffix) + "Melnevex";
                        }

                        String message = comment;
                        FeedDialogParams feedDialogParams = new FeedDialogParams();
                        Bundle feedParams = feedDialogParams.buildParams(mTopic, mDescription,url, message, imageUrl);

                        shareHelper = new FacebookShareHelper(getActivity(), BookDetailFragment.this, feedParams, 0);
                        shareHelper.setCallback(new ShareCallback() {
                            @Override
                            public void onSessionClosed() {
                                Log.d("sharefb","onNotLogin");
                            }
                            @Override
                            public void onUserInfoFetched() {
                                Log.d("sharefb","onLogin");
                            }
                            @Override
                            public void onPublishRequested() {
                                Log.d("sharefb","onHaveNoPublishPermission");
                            }
                            @Override
                            public void onCompleted(Response response) {
                                if (getActivity() != null) {
                                    DialogUtils.showToast(getActivity(), "Share Success", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                        // Set before share starts, so the login or permission activity result is
                        // routed to the Facebook session in onActivityResult.
                        awaitingFacebookResult = true;
                        shareHelper.share(true);

                    }
                }, new DialogHelper.SecondaryCallback() {

                    @Override
                    public void onSelected() {

                    }
                });


            }
        }

        @Override
        public void onItemRangeChanged(int offset, int limit) {
            loadChatPage(offset, limit, true);
        }

        @Override
        public void onHelp() {
            if(!"".equals(books.get(0).getParentCode())) {
                books.clear();
                books.add(bundleResult.getResult().get(0));
                dataLoaded = true;
                detailView.scrollToTop();
                bindContent();
                requestMelnevexMeContent(ORDER_CURRENT);
            }
        }

        @Override
        public void onNext() {
            if (viewType == 1) {
                addWishlist(books.get(0).getCode());
            } else if (viewType == 2 || viewType == 3) {
                addWishlistMagazine(books.get(0).getCode());
            }
        }

        @Override
        public void onPrevious() {


            // Removes the shown item from the wish list through the book or magazine service,
            // chosen as in onNext.
            if (viewType == 1) {
                removeWishlist(books.get(0).getCode());
            } else if (viewType == 2 || viewType == 3) {
                removeWishlistMagazine(books.get(0).getCode());
            }
        }

        @Override
        public void onPageChanged(int where) {
            if (where == 11) {
                openCategory(books.get(0).getPrimaryCategoryLink());
            } else if (where == 12) {
                openCategory(books.get(0).getSecondaryCategoryLink());
            } else if (where == 13) {
                openCategory(books.get(0).getPublisherLink());
            }
        }

        @Override
        public void onPause() {
            PaymentMethodDialog paymentMethodDialog = new PaymentMethodDialog(getActivity(), spiceManager);
            paymentMethodDialog.show(getFragmentManager(), "");
        }
    };


    public BookDetailFragment() {
        // A single callback serves all four wish calls. When the call succeeds, the toggle is set
        // from lastWishAction before the server message is checked. Only a "Success" message
        // refreshes the shared wish list; any other message is shown as a toast, and a failed call
        // shows a connection toast.
        wishlistCallback = new UserDataManager.Callback<UserWishListInfo>() {

            @Override
            public void onResult(Result<UserWishListInfo> result) {
                Log.i(tag, "result :" + result.toString());
                if (result.isSuccess()) {
                    String message = "";
                    if (lastWishAction == ADD_WISHLIST) {
                        detailView.setToggleState(true, isPurchased);
                        message = "Add Wishlist ";
                    } else if (lastWishAction == REMOVE_WISHLIST) {
                        message = "Remove Wishlist ";
                        detailView.setToggleState(false, isPurchased);
                    }
                    if (result.getValue().getMessage().equals("Success")) {
                        if (getActivity() != null) {
                            DialogUtils.showToast(getActivity(), message + "Success",
                                    Toast.LENGTH_SHORT);
                        }
                        FollowManager.getInstance().refreshWishList();
                    } else {
                        DialogUtils.showToast(getActivity(), result.getValue().getMessage(),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    DialogUtils.showToast(getActivity(), "Connect to service not success.",
                            Toast.LENGTH_SHORT);
                }
            }
        };
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialogHelper(getActivity());
        melnevex.lib.tracking.Analytics.setValue("Current_Screen","Detail");
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        if (detailView != null) {
            // Back from a page pushed over this one, the fragment manager has already taken it out.
            if (detailView.getParent() != null) ((ViewGroup) detailView.getParent()).removeView(detailView);
            // onStop cleared the flag. Setting it again keeps a later bindContent from repeating
            // the side loads, and makes showInfoError show a toast rather than leave the page.
            dataLoaded = true;
            return detailView;
        }

        detailView = new Showdetailebook(getActivity());
        detailView.setPresenter(detailListener);
        // bindContent runs before loadMelnevexMeCodes. Both need setMode, plus setBooks or
        // setMagazineData, called before the view is built.
        bindContent();
        loadMelnevexMeCodes();
        return detailView;
    }



    @Override
    protected void setupContent() {

    }


    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
        getTracker().trackScreen("Detail");
    }

    @Override
    public void onStop() {
        // Clearing dataLoaded here means that if bindContent runs before onCreateView has set the
        // flag again, the one-time loads run again.
        dataLoaded = false;
        spiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onResume() {
        if (pendingOpen) {
            DownloadManager.getInstance().stopCurrent();
            pendingOpen = false;
        }
        super.onResume();
    }

    /**
     * Once the page has shown data, a failed lookup only shows a toast. Before that there is
     * nothing to show, so the page is popped off the back stack.
     */
    private void showInfoError() {
        if (dataLoaded) {
            DialogUtils.showToast(getActivity(), "Can't get info.", Toast.LENGTH_SHORT);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Passes the mode and the list to the view, then checks the data for the mode. Mode 1 checks
     * books, modes 2 and 3 check magazineResult. An empty result or a null first entry goes to
     * showInfoError.
     */
    private void bindContent() {
        detailView.setBookType(viewType);
        detailView.setBooks(books);
        switch (viewType) {
            case 1:

                if (!books.isEmpty()) {
                    if (books.get(0) == null) {
                        showInfoError();

                    } else {
                        showBookInfo();
                    }
                } else {
                    showInfoError();
                }
                break;
            case 2:
            case 3:
                if (!magazineResult.getResult().isEmpty()) {
                    if (magazineResult.getResult().get(0) == null) {
                        showInfoError();
                    } else {
                        showMagazineInfo();
                    }
                } else {
                    showInfoError();
                }
                break;

            default:
                break;
        }
    }

    // MelnevexMe

    private static final int ORDER_MAGAZINE = 0;
    /**
     * Orders for requestMelnevexMeContent, each choosing which code pairs a tracking request sends
     * and which stored codes it replaces afterwards.
     */
    private static final int ORDER_ISSUE = 1;
    private static final int ORDER_MAG_ISSU = 2;
    private static final int ORDER_BOOK = 3;
    private static final int ORDER_CURRENT = 4;

    /**
     * Follow modes passed from the shelf actions; handleFollow and handleUnfollow map each one to
     * a follow or unfollow service call.
     */
    private static final int FOLLOW_MODE = 1;
    private static final int FOLLOW_MODE_USER = 2;
    private static final int FOLLOW_MODE_BOOKMARK = 3;
    private static final int FOLLOW_MODE_LIKE = 4;

    /**
     * Compared only against lastWishAction; the wish callback switches on them.
     */
    private static final int ADD_WISHLIST = 3;
    private static final int REMOVE_WISHLIST = 4;

    /**
     * Starts the tracking chain for the first item shown. Magazine modes store the latest issue's
     * head code and code and send both; books store the item code and send it alone. Nothing
     * happens while sync is switched off.
     */
    private void loadMelnevexMeCodes() {
        if (!AppConfig.syncEnabled) {
            return;
        }
        if (viewType == 2 || viewType == 3) {
            magazineHeadCode = magazineResult.getResult().get(0).getLatestIssueInfo().getHeadCode();
            currentIssueCode = magazineResult.getResult().get(0).getLatestIssueInfo().getCode();
            requestMelnevexMeContent(ORDER_MAG_ISSU);
        } else if (viewType == 1) {
            currentIssueCode = books.get(0).getCode();
            requestMelnevexMeContent(ORDER_MAGAZINE);
        }
    }

    /**
     * Sends tracking requests with the new code first and the stored previous code second. For
     * example, with currentIssueCode "A" and a shown code "B", ORDER_CURRENT sends ("B", "A") and
     * stores "B". ORDER_BOOK does the same for both the head code and the item code.
     */
    private void requestMelnevexMeContent(int order) {
        if (!AppConfig.syncEnabled) {
            return;
        }
        // The user code stays empty when no one is signed in, so tracking still runs without an
        // account.
        String userCode = "";
        if (SessionManager.getInstance().getSession().isLoggedIn()) {
            userCode = SessionManager.getInstance().getSession().getAccount().getProfile().getMelnevexId();
        }

        String headCode = books.get(0).getHeadCode();
        String code = books.get(0).getCode();
        if (order == ORDER_MAGAZINE) {
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(currentIssueCode, null, userCode));
        } else if (order == ORDER_ISSUE) {
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(code, currentIssueCode, userCode));
            currentIssueCode = code;
        } else if (order == ORDER_MAG_ISSU) {
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(magazineHeadCode, null, userCode));
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(currentIssueCode, null, userCode));
        } else if (order == ORDER_BOOK) {
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(headCode, magazineHeadCode, userCode));
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(code, currentIssueCode, userCode));
            magazineHeadCode = headCode;
            currentIssueCode = code;
        } else if (order == ORDER_CURRENT) {
            spiceRequest(CartRequestHolder.getInstance().getRequest().createTrackingRequest(code, currentIssueCode, userCode));
            currentIssueCode = code;
        }
    }

    /**
     * Runs a tracking request and ignores both its result and its failure.
     */
    private void spiceRequest(SpringAndroidSpiceRequest<Object> request) {
        spiceManager.execute(request, new RequestListener<Object>() {
            @Override
            public void onRequestFailure(SpiceException arg0) {

            }

            @Override
            public void onRequestSuccess(Object arg0) {

            }
        });
    }

    /**
     * Asks whether the shown item is on the user's wish list and sets the toggle from the book or
     * the magazine answer, depending on the mode. A failed request leaves the toggle as it was.
     */
    private void requestGetIsUserWish(final String code){
        SpringAndroidSpiceRequest<ObIsUerWishRequestResult> request =
                ObServiceContext.getInstance().requestGetIsUserWishInfo(viewType, code);
        spiceManager.execute(
                request, new RequestListener<ObIsUerWishRequestResult>() {
                    @Override
                    public void onRequestSuccess(final ObIsUerWishRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(ObIsUerWishRequestResult data) {
                        if (viewType == 1) {
                            detailView.setToggleState(data.getResultBook(), isPurchased);
                        } else {
                            detailView.setToggleState(data.getResultMagazine(), isPurchased);
                        }
                    }

                }

        );
    }

    /**
     * Fills the book layout. On the first binding it starts the side loads (widgets, back issues,
     * related titles, rating, free magazine, audio, previews, wish state). On every binding it
     * recomputes prices, rank lines, format, file sizes and ownership icons from books.get(0).
     */
    private void showBookInfo() {
        if (!dataLoaded) {
            showWidgets();
            loadMetaInfo();
            loadRelatedBooks();
            loadItemRating();
            loadFreeMagazine();
            loadAudioId();
            showPreviews();
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                requestGetIsUserWish(books.get(0).getCode());
            }
            dataLoaded = true;
        }
        // Runs on every binding, outside the one-time block, so the price lists follow the current
        // account type.
        loadPrices();
        String priceTxt = "";
        String save = "";
        String priceSave = "";
        // Repeats bindRating when a rating is already known, so a rebinding keeps the rating rows
        // filled.
        if (ratingInfo != null) {
            final int reviewCount = ratingInfo.getRate1() + ratingInfo.getRate2() + ratingInfo.getRate3()
                    + ratingInfo.getRate4() + ratingInfo.getRate5();
            detailView.setReaders(String.valueOf(reviewCount) + " Ratings");
            detailView.setUserRating(ratingInfo.getOverallRating());
            detailView.setStatus(String.valueOf(reviewCount) + " Ratings");
            detailView.setRate1Count(String.valueOf(
                    ratingInfo.getRate1() + " Ratings"));
            detailView.setRate2Count(String.valueOf(ratingInfo.getRate2() + " Ratings"));
            detailView.setRate3Count(String.valueOf(ratingInfo.getRate3() + " Ratings"));
            detailView.setRate4Count(String.valueOf(ratingInfo.getRate4() + " Ratings"));
            detailView.setRate5Count(String.valueOf(ratingInfo.getRate5() + " Ratings"));
            detailView.setRating(ratingInfo.getOverallRating());
        }
        // p holds the selling price and stays -1 while no usable price has been found; the
        // strike-price and discount text below branch on that value.
        float p = -1;
        String priceCurrency = "";
        String sCurrencyCode = books.get(0).getPrintListPriceCurrency();
        float price = books.get(0).getPrintListPrice();
        // Picks a selling price from the ordinary prices. An AISWEB_TH account prefers a WEB_TH
        // entry and falls back to AIS. Other accounts look for the entry whose method equals the
        // account name. The first match wins.
        if (nonUserTestPrices.size() != 0) {
            if (AppConfig.accountName.equals("AISWEB_TH")) {
                for (int i = 0; i < nonUserTestPrices.size(); i++) {
                    if (nonUserTestPrices.get(i).getMethod().equals("WEB_TH")) {
                        p = (float) nonUserTestPrices.get(i).getPrice();
                        priceCurrency = nonUserTestPrices.get(i).getCurrencyCode();
                        priceTxt = String.valueOf(nonUserTestPrices.get(i).getPrice()) + priceCurrency;
                        break;
                    }
                    priceTxt = "";
                }
                if (p == -1) {
                    for (int i = 0; i < nonUserTestPrices.size(); i++) {
                        if (nonUserTestPrices.get(i).getMethod().equals("AIS")) {
                            p = (float) nonUserTestPrices.get(i).getPrice();
                            priceCurrency = nonUserTestPrices.get(i).getCurrencyCode();
                            priceTxt = String.valueOf(nonUserTestPrices.get(i).getPrice()) + priceCurrency;
                            break;
                        }
                    }
                }
            } else {

                for (int i = 0; i < nonUserTestPrices.size(); i++) {
                    if (nonUserTestPrices.get(i).getMethod().equals(AppConfig.accountName)) {
                        p = (float) nonUserTestPrices.get(i).getPrice();
                        priceCurrency = nonUserTestPrices.get(i).getCurrencyCode();
                        priceTxt = String.valueOf(nonUserTestPrices.get(i).getPrice()) + priceCurrency;
                        break;
                    }
                }
            }
            // When no paid entry matched, a FREE entry makes p 0 and drops the currency, so the
            // discount line reads FREE.
            if (p == -1) {
                for (int i = 0; i < nonUserTestPrices.size(); i++) {
                    if (nonUserTestPrices.get(i).getMethod().equals("FREE")) {
                        p = 0;
                        priceCurrency = "";
                        break;
                    }
                }
            }

            // Saving text is built only when a price was found and it undercuts the list price.
            // For example, list price 100 and p 79 give round(21 * 100 / 100) = 21, so the text
            // reads "(You save 21%)" and "* Saved 21% (21.00 ...) off the cover price (100.00
            // ...)" with the entry's currency code.
            if (p < price && p != -1) {
                save = "(You save "
                        + String.valueOf(calcDiscountPercent(price, p)) + "%)";
                priceSave = "* Saved "
                        + String.valueOf(calcDiscountPercent(price, p))
                        + "% ("
                        + String.format("%.02f", price - p)
                        + " " + priceCurrency + ") off the cover price ("
                        + String.format("%.02f", price) + " " + priceCurrency + ")";
            } else {
                priceSave = "";
                save = "";
            }
        } else {
            priceSave = "";
            save = "";
        }
        // An ISBN that is null or empty is shown as N/A.
        String ISBN = "N/A";
        if ((books.get(0).getISBN() != null) && !"".equals(books.get(0).getISBN())) {
            ISBN = books.get(0).getISBN();
        }
        updateOwnership();
        detailView.setCoverImage(books.get(0).getCoverUrl());
        // Rank lines show the overall rank, the primary category rank, and the secondary category
        // rank. The flag passed with the secondary rank is true only when a secondary category
        // name is present.
        detailView.setEditor(
                ": #" + String.valueOf(books.get(0).getBestSellerRank()) + " Overall"
        );
        detailView.setAuthorLine(": #" + books.get(0).getBestSellerPrimaryCateRank()
                + " in " + books.get(0).getPrimaryCategoryName());

        if(!"".equals(books.get(0).getSecondaryCategoryName())) {
            detailView.setPrice(": #" + books.get(0).getBestSellerSecondaryCateRank() + " in "
                    + books.get(0).getSecondaryCategoryName(), true);
        }else {
            detailView.setPrice(": #" + books.get(0).getBestSellerSecondaryCateRank() + " in "
                    + books.get(0).getSecondaryCategoryName(), false);
        }

        detailView.setOldPrice(": " + books.get(0).getPublisher());

        // The non-short-circuit OR reads all three interactive flags. Any non-zero flag adds the
        // interactive suffix and sets each star icon from its own flag.
        if ((books.get(0).getSupportInteractiveAudio() != 0)
                | (books.get(0).getSupportInteractiveImage() != 0)
                | (books.get(0).getSupportInteractiveVideo() != 0)) {
            detailView.setFormat(": "
                    + formatMediaType(books.get(0).getSublistSupportedMediaInfo())
                    + " + Interactive Content");
            detailView.setStarIcon1Visible(books.get(0).getSupportInteractiveAudio());
            detailView.setStarIcon2Visible(books.get(0).getSupportInteractiveImage());
            detailView.setStarIcon3Visible(books.get(0).getSupportInteractiveVideo());
            detailView.showStars();
        } else {
            detailView.setFormat(": "
                    + formatMediaType(books.get(0).getSublistSupportedMediaInfo()));
            detailView.hideStars();
        }

        // When p is still -1 it is below any list price greater than -1, so the list price is
        // shown struck through. A list price of -1 that is not undercut is shown as N/A.
        if (p < price) {
            detailView.setStrikePriceWithLine(": " + String.valueOf(books.get(0).getPrintListPrice()) + " " + sCurrencyCode);
        } else if(price == -1){
            detailView.setStrikePrice(": N/A");
        }else {
            detailView.setStrikePrice(": " + String.valueOf(books.get(0).getPrintListPrice()) + " " + sCurrencyCode);
        }

        // p of 0 shows FREE, -1 shows a dash, and any other value shows the chosen price text with
        // the saving text.
        if(p == 0){
            detailView.setDiscount(": FREE");
        }else if(p == -1){
            detailView.setDiscount(": -");
        }else {

            detailView.setDiscount(": " + priceTxt + " " + save);
        }


        detailView.setSeries(priceSave);

        detailView.setStatOne(": " + ISBN);
        detailView.setDate(": " + books.get(0).getMelnevexSaleDate());
        detailView.setPages(": " + books.get(0).getPageCount());
        detailView.setStatTwo(": " + books.get(0).getCountry());
        // File and interactive sizes pass through formatPrice, which divides by one million before
        // adding the MB unit.
        detailView.setStatThree(": " + formatPrice((double) books.get(0).getFileSize()) + " MB");
        detailView.setLanguage(": " + books.get(0).getLanguage());
        detailView.setUpdated(": "
                + formatPrice((double) books.get(0).getInteractiveSize()) + " MB");
        detailView.setTitle(books.get(0).getIssueName());
        detailView.setSynopsis(books.get(0).getSummary());
        detailView.setSubtitle(books.get(0).getAuthor());

        detailView.setPromoText(getResources().getString(R.string.book_action_label));
        detailView.setSecondaryActionLabel(getResources().getString(R.string.book_secondary_action_label));
        detailView.setMagazineMode(false);

        // Each binding reports the shown item to the tracker, including rebinding after a price or
        // item switch.
        final BookInfo book = books.get(0);
        getTracker().trackIssueViewed(book);
    }

    /**
     * Runs only when the app folder equals the folder name in the string resources. The catalogue
     * request uses the type "book" whatever the mode. When the response carries audio, audioId is
     * kept and the banner and header are shown; a failure is ignored.
     */
    private void loadAudioId() {
        if (getResources().getString(R.string.melnevex_me_folder_name)
                .equals(AppConfig.appFolderName)) {
            catalogType = "book";
            String code = books.get(0).getCode();
            SpringAndroidSpiceRequest<CrossSaleResponse> request = SessionManager.getInstance().getServices().getCatalogApi()
                    .requestCrossSale(AppConfig.appFolderName, catalogType, code);
            spiceManager.execute(
                    request, new RequestListener<CrossSaleResponse>() {
                        @Override
                        public void onRequestSuccess(final CrossSaleResponse data) {
                            handleResult(data);
                        }

                        @Override
                        public void onRequestFailure(final SpiceException ex) {
                        }

                        public void handleResult(CrossSaleResponse data) {
                            if (data.getData().getAudio() != null) {
                                audioId = data.getData().getAudio().getAudioId();
                                detailView.showBannerAndHeader();
                            }
                        }
                    }
            );
        }
    }

    /**
     * Fills the magazine layout. The one-time block matches showBookInfo except that related
     * titles are not loaded. Title and synopsis come from the magazine record, the subtitle is the
     * issue name, and an empty price list falls back to subscription prices.
     */
    private void showMagazineInfo() {
        if (!dataLoaded) {
            showWidgets();
            loadMetaInfo();
            loadItemRating();
            loadFreeMagazine();
            loadAudioId();
            if (SessionManager.getInstance().getSession().isLoggedIn()) {
                requestGetIsUserWish(books.get(0).getCode());
            }
            showPreviews();
            dataLoaded = true;
        }
        loadPrices();
        if (ratingInfo != null) {
            final int reviewCount = ratingInfo.getRate1() + ratingInfo.getRate2() + ratingInfo.getRate3()
                    + ratingInfo.getRate4() + ratingInfo.getRate5();
            detailView.setReaders(String.valueOf(reviewCount) + " Ratings");
            detailView.setUserRating(ratingInfo.getOverallRating());
            detailView.setStatus(String.valueOf(reviewCount) + " Ratings");
            detailView.setRate1Count(String.valueOf(
                    ratingInfo.getRate1() + " Ratings"));
            detailView.setRate2Count(String.valueOf(ratingInfo.getRate2() + " Ratings"));
            detailView.setRate3Count(String.valueOf(ratingInfo.getRate3() + " Ratings"));
            detailView.setRate4Count(String.valueOf(ratingInfo.getRate4() + " Ratings"));
            detailView.setRate5Count(String.valueOf(ratingInfo.getRate5() + " Ratings"));
            detailView.setRating(ratingInfo.getOverallRating());
        }
        String priceTxt = "";
        String save = "";
        String priceSave = "";
        String sCurrencyCode;
        float p = -1;
        String priceCurrency = "";
        sCurrencyCode = books.get(0).getPrintListPriceCurrency();
        float price = books.get(0).getPrintListPrice();

        if (nonUserTestPrices.size() != 0) {
            if (AppConfig.accountName.equals("AISWEB_TH")) {
                for (int i = 0; i < nonUserTestPrices.size(); i++) {
                    if (nonUserTestPrices.get(i).getMethod().equals("WEB_TH")) {
                        p = (float) nonUserTestPrices.get(i).getPrice();
                        priceCurrency = nonUserTestPrices.get(i).getCurrencyCode();
                        priceTxt = String.valueOf(nonUserTestPrices.get(i).getPrice()) + priceCurrency;
                        break;
                    }
                    priceTxt = "";
                }
                if (p == -1) {
                    for (int i = 0; i < nonUserTestPrices.size(); i++) {
                        if (nonUserTestPrices.get(i).getMethod().equals("AIS")) {
                            p = (float) nonUserTestPrices.get(i).getPrice();
                            priceCurrency = nonUserTestPrices.get(i).getCurrencyCode();
                            // The AIS and account-name branches put a space between price and
                            // currency in this method.
                            priceTxt = String.valueOf(nonUserTestPrices.get(i).getPrice()) + " " + priceCurrency;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < nonUserTestPrices.size(); i++) {
                    if (nonUserTestPrices.get(i).getMethod().equals(AppConfig.accountName)) {
                        p = (float) nonUserTestPrices.get(i).getPrice();
                        priceCurrency = nonUserTestPrices.get(i).getCurrencyCode();
                        priceTxt = String.valueOf(nonUserTestPrices.get(i).getPrice()) + " " + priceCurrency;
                        break;
                    }
                }
            }
            if (p == -1) {
                for (int i = 0; i < nonUserTestPrices.size(); i++) {
                    if (nonUserTestPrices.get(i).getMethod().equals("FREE")) {
                        p = 0;
                        priceCurrency = "";
                        break;
                    }
                }
            }

            if (p < price && p != -1) {
                save = "(You save "
                        + String.valueOf(calcDiscountPercent(price, p)) + "%)";
                priceSave = "* Saved "
                        + String.valueOf(calcDiscountPercent(price, p))
                        + "% ("
                        + String.format("%.02f", price - p)
                        + " " + priceCurrency + ") off the cover price ("
                        + String.format("%.02f", price) + " " + priceCurrency + ")";
            } else {
                priceSave = "";
                save = "";
            }
        } else {
            // No single-issue price: show the saving of the shortest subscription instead
            List<AutoSubscriptionsInfo> subscriptionsInfos =
                    magazineResult.getResult().get(0).getSubListSubscriptions();
            if (subscriptionsInfos.size() != 0) {
                List<PriceInfo> priceInfos;
                int savepercent;
                int rootIssue;
                if (AppConfig.accountName.equals("AISWEB_TH")) {
                    rootIssue = subscriptionsInfos.get(0).getIssueAmount();
                    priceInfos = subscriptionsInfos.get(0).getSubListPricesByMethod("WEB_TH");

                    for (int i = 1; i < subscriptionsInfos.size(); i++) {
                        if (rootIssue > subscriptionsInfos.get(i).getIssueAmount()) {
                            rootIssue = subscriptionsInfos.get(i).getIssueAmount();
                            priceInfos = subscriptionsInfos.get(i).getSubListPricesByMethod("WEB_TH");
                        }

                    }
                } else {
                    rootIssue = subscriptionsInfos.get(0).getIssueAmount();
                    priceInfos = subscriptionsInfos.get(0).getSubListPricesByMethod(AppConfig.accountName);

                    for (int i = 1; i < subscriptionsInfos.size(); i++) {
                        if (rootIssue > subscriptionsInfos.get(i).getIssueAmount()) {
                            rootIssue = subscriptionsInfos.get(i).getIssueAmount();
                            priceInfos = subscriptionsInfos.get(i)
                                    .getSubListPricesByMethod(AppConfig.accountName);
                        }

                    }
                }

                // The first subscription price is compared with rootIssue copies at list price.
                // For example, 6 issues at 50 against a price of 240 give round(60 * 100 / 300) =
                // 20, producing "* Saved up to 20% (60.00 ... with 6 Issue Subscription 300.00
                // ...)".
                if (priceInfos.size() != 0) {
                    p = (float) priceInfos.get(0).getPrice();
                    priceCurrency = priceInfos.get(0).getCurrencyCode();
                    price = books.get(0).getPrintListPrice();
                    savepercent = calcDiscountPercent(rootIssue * price, p);

                    String delText = " with " + rootIssue + " Issue Subscription ";
                    save = delText;
                    priceSave = "* Saved up to "
                            + String.valueOf(savepercent)
                            + "% ("
                            + String.format("%.02f", (rootIssue * price) - p)
                            + " " + priceCurrency + delText
                            + String.format("%.02f", (rootIssue * price))
                            + " " + priceCurrency + ")";
                    // priceTxt is cleared, so the discount line shows only the subscription phrase
                    // held in save.
                    priceTxt = "";

                } else {
                    priceSave = "";
                    save = "";
                }
            } else {
                priceSave = "";
                save = "";

            }

        }

        String ISBN = "N/A";
        if ((books.get(0).getISBN() != null) && !"".equals(books.get(0).getISBN())) {
            ISBN = books.get(0).getISBN();
        }

        updateOwnership();
        detailView.setCoverImage(books.get(0).getCoverUrl());
        detailView
                .setEditor(": #" + String.valueOf(books.get(0).getBestSellerRank())
                        + " Overall");
        detailView.setAuthorLine(": #" + books.get(0).getBestSellerPrimaryCateRank()
                + " in " + books.get(0).getPrimaryCategoryName());

        if(!"".equals(books.get(0).getSecondaryCategoryName())) {
            detailView.setPrice(": #" + books.get(0).getBestSellerSecondaryCateRank() + " in "
                    + books.get(0).getSecondaryCategoryName(), true);
        }else {
            detailView.setPrice(": #" + books.get(0).getBestSellerSecondaryCateRank() + " in "
                    + books.get(0).getSecondaryCategoryName(), false);
        }

        detailView.setOldPrice(": " + books.get(0).getPublisher());

        if ((books.get(0).getSupportInteractiveAudio() != 0)
                | (books.get(0).getSupportInteractiveImage() != 0)
                | (books.get(0).getSupportInteractiveVideo() != 0)) {
            detailView.setFormat(": "
                    + formatMediaType(books.get(0).getSublistSupportedMediaInfo())
                    + " + Interactive Content");
            detailView.setStarIcon1Visible(books.get(0).getSupportInteractiveAudio());
            detailView.setStarIcon2Visible(books.get(0).getSupportInteractiveImage());
            detailView.setStarIcon3Visible(books.get(0).getSupportInteractiveVideo());
            detailView.showStars();
        } else {
            detailView.setFormat(": "
                    + formatMediaType(books.get(0).getSublistSupportedMediaInfo()));
            detailView.hideStars();
        }

        // After the subscription fallback, p is the whole subscription price, so the per-issue
        // list price is usually not struck through. In the example, p 240 against price 50 shows
        // the plain list price.
        if (p < price) {
            detailView.setStrikePriceWithLine(": " + String.valueOf(books.get(0).getPrintListPrice()) + " " + sCurrencyCode);
        } else if(price == -1){
            detailView.setStrikePrice(": N/A");
        }else {
            detailView.setStrikePrice(": " + String.valueOf(books.get(0).getPrintListPrice()) + " " + sCurrencyCode);
        }

        if(p == 0){

            detailView.setDiscount(": FREE");
        }else if(p == -1){
            detailView.setDiscount(": -");
        }else {

            detailView.setDiscount(": " + priceTxt + " " + save);
        }



        detailView.setSeries(priceSave);
        detailView.setStatOne(": " + ISBN);
        detailView.setDate(": " + books.get(0).getMelnevexSaleDate());
        detailView.setPages(": " + books.get(0).getPageCount());
        detailView.setStatTwo(": " + books.get(0).getCountry());
        detailView.setStatThree(": "
                + formatPrice((double) books.get(0).getFileSize()) + " MB");
        detailView.setLanguage(": " + books.get(0).getLanguage());
        detailView.setUpdated(": "
                + formatPrice((double) books.get(0).getInteractiveSize()) + " MB");
        detailView.setTitle(books.get(0).getMagazineName());
        // The synopsis comes from the magazine record, not from the issue in books.
        detailView.setSynopsis(magazineResult.getResult().get(0).getSummary());
        detailView.setSubtitle(books.get(0).getIssueName());

        detailView.setPromoText(getResources().getString(R.string.magazine_action_label));
        detailView.setMagazineMode(true);

        final BookInfo book = books.get(0);
        getTracker().trackIssueViewed(book);
    }

    /**
     * Public entry point for a new rating summary. It binds the summary and shows the review toast
     * once if a review was just posted.
     */
    public void setRating(final ItemRatingInfo info) {
        ratingInfo = info;
        bindRating();
        if (reviewPending) {
            DialogUtils.showToast(getActivity(), "Review Success", Toast.LENGTH_SHORT);
            reviewPending = false;
        }
    }

    /**
     * The total is the sum of the five star counts, and each row shows its own count. For example,
     * counts 2, 0, 1, 5 and 12 give "20 Ratings", and the first row reads "2 Ratings".
     */
    private void bindRating() {
        final int reviewCount = ratingInfo.getRate1() + ratingInfo.getRate2() + ratingInfo.getRate3()
                + ratingInfo.getRate4() + ratingInfo.getRate5();
        detailView.setReaders(String.valueOf(reviewCount) + " Ratings");
        detailView.setUserRating(ratingInfo.getOverallRating());
        detailView.setStatus(String.valueOf(reviewCount) + " Ratings");
        detailView.setRate1Count(String.valueOf(
                ratingInfo.getRate1() + " Ratings"));
        detailView.setRate2Count(String.valueOf(ratingInfo.getRate2() + " Ratings"));
        detailView.setRate3Count(String.valueOf(ratingInfo.getRate3() + " Ratings"));
        detailView.setRate4Count(String.valueOf(ratingInfo.getRate4() + " Ratings"));
        detailView.setRate5Count(String.valueOf(ratingInfo.getRate5() + " Ratings"));
        detailView.setRating(ratingInfo.getOverallRating());
    }

    /**
     * Must be called before the view is created; see viewType for the values.
     */
    public void setMode(int mode) {
        viewType = mode;
    }

    /**
     * Keeps the caller's list object, not a copy.
     */
    public void setBooks(List<BookInfo> values) {
        books = values;
    }

    /**
     * Sets the item list and widget strip, and the widget position treated as already being opened
     * by onWidgetSelected.
     */
    public void setBooksAndWidgets(List<BookInfo> values, List<WidgetInfo> values2,
            int arguments) {
        books = values;
        widgets = values2;
        selectedWidgetIndex = arguments;
    }

    /**
     * Clears the back issue, bundle and meta lists so that loadMetaInfo sends a fresh request for
     * a newly opened item.
     */
    public void rebuildContainer() {
        bundledBooks.clear();
        backIssues.clear();
        metaIssues.clear();
    }

    /**
     * Replaces the meta list with the given object; both meta callbacks store the response list
     * this way.
     */
    public void setMetaIssues(List<MetaMagazineIssueInfo> value) {
        metaIssues = value;
    }

    public void setItemCode(String value) {
        itemCode = value;
    }

    /**
     * Rebuilds both price lists from books.get(0) and refreshes isMember from the account. Every
     * method's user-test prices are copied first, and then the ordinary prices for the configured
     * account.
     */
    private void loadPrices() {
        userTestPrices.clear();
        nonUserTestPrices.clear();
        List<PriceInfo> tempList = new ArrayList<>();
        if (SessionManager.getInstance().getSession().getAccount().isUserTest()) {
            isMember = true;
        } else {
            isMember = false;
        }

        tempList = books.get(0).getSubListPricesAllMethodForUserTest();
        userTestPrices.addAll(tempList);
        // tempList still points at the list that was just copied. The account branches below
        // assign a new list, but any account name other than the four listed leaves tempList
        // pointing at this now-empty list, so nonUserTestPrices stays empty.
        tempList.clear();
        if (AppConfig.accountName.equals("AISWEB_TH")) {

            tempList = books.get(0).getSubListPricesForNonUsertest_AIS_WEBTH_Method();
        } else if (AppConfig.accountName.equals("WEB_TH")) {
            tempList = books.get(0).getSubListPricesForNonUsertestByMethod("WEB_TH");

        } else if (AppConfig.accountName.equals("WEB_PHP")) {
            tempList = books.get(0).getSubListPricesForNonUsertestByMethod("WEB_PHP");

        } else if (AppConfig.accountName.equals("WEB_VN")) {
            tempList = books.get(0).getSubListPricesForNonUsertestByMethod("WEB_VN");

        }

        nonUserTestPrices.addAll(tempList);

    }

    /**
     * Reuses bundledBooks when it is filled. Otherwise it requests related items, by author for
     * books and by head code for magazines.
     */
    private void loadMetaInfo() {
        if (!bundledBooks.isEmpty()) {
            showBundledBooks();
            return;
        }

        if (viewType == 1) {
            requestMetaBook(books.get(0).getAuthor());
        } else {
            requestMetaMagazineIssue(
                books.get(0).getHeadCode());
        }
    }

    /**
     * Shows cached related titles if any exist. Otherwise it requests them for the shown code,
     * with 0 and 40 as paging arguments, and appends the answer; a failure is only logged.
     */
    private void loadRelatedBooks() {
        if (!relatedBooks.isEmpty()) {
            showRelatedBooks();
            return;
        }

        SpringAndroidSpiceRequest<ListBookRelateResult> request
            = ObServiceContext.getInstance().requestDetailRelatedBook(0, 40, books.get(0).getCode());
        spiceManager.execute(request, new RequestListener<ListBookRelateResult>() {
            @Override
            public void onRequestSuccess(final ListBookRelateResult data) {
                handleResult(data);
            }

            @Override
            public void onRequestFailure(final SpiceException ex) {
                Log.i(tag, ex.toString());
            }

            public void handleResult(final ListBookRelateResult data) {
                if (data != null && data.getResult() != null) {
                    relatedBooks.addAll(data.getResult());
                    showRelatedBooks();
                }
            }
        }
        );
    }

    /**
     * Without an activity no adapter can be built, so the call returns and shows nothing. The
     * adapter is attached to the primary tab before its widgets are set.
     */
    private void showRelatedBooks() {
        if (relatedAdapter == null) {
            if (getActivity() == null) {
                return;
            }
            relatedAdapter = new TopSellerPanel(getActivity(),
                    viewType);
        }

        detailView.showPrimaryView(relatedAdapter);
        detailView.selectPrimaryTab();
        relatedAdapter.setWidgetClickListener(detailListener);
        relatedAdapter.setWidgets(relatedBooks);
    }

    /**
     * Loads items by the same author, with 0 and 40 as paging arguments. When the only result is
     * the shown book, or there is no result, there is nothing to list: the loading dialog is
     * hidden and the secondary views are cleared. Otherwise the full entries are loaded.
     */
    private void requestMetaBook(String author) {
        SpringAndroidSpiceRequest<MetaBookRequestResult> request
            = ObServiceContext.getInstance().requestMetaBook(author, 0, 40);
        spiceManager.execute(
                request, new RequestListener<MetaBookRequestResult>() {
                    @Override
                    public void onRequestSuccess(final MetaBookRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(MetaBookRequestResult data) {
                        List<MetaMagazineIssueInfo> temp = new ArrayList<>();
                        temp = data.getResult();
                        setMetaIssues(temp);
                        if (!metaIssues.isEmpty()) {
                            if (metaIssues.size() == 1) {
                                if (!metaIssues.get(0).getCode()
                                        .equals(books.get(0).getCode())) {
                                    loadIssueList();
                                } else {

                                    if (loadingDialog != null) {
                                        loadingDialog.hide();
                                    }
                                    detailView.clearSecondaryViews();
                                }
                            } else {
                                loadIssueList();
                            }
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.hide();
                            }

                            detailView.clearSecondaryViews();
                        }

                    }

                }

        );
    }



    /**
     * Loads issues sharing the head code, with 0 and 20 as paging arguments. A single result equal
     * to the shown item, or no result, leaves the secondary views and the loading dialog
     * untouched.
     */
    private void requestMetaMagazineIssue(String code) {
        SpringAndroidSpiceRequest<MetaMagazineIssueRequestResult> request
            = ObServiceContext.getInstance().
            requestMetaMagazineIssue(code, 0, 20);
        spiceManager.execute(

                request, new RequestListener<MetaMagazineIssueRequestResult>() {
                    @Override
                    public void onRequestSuccess(final MetaMagazineIssueRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(MetaMagazineIssueRequestResult data) {
                        List<MetaMagazineIssueInfo> temp = new ArrayList<MetaMagazineIssueInfo>();
                        temp = data.getResult();
                        setMetaIssues(temp);
                        if (!metaIssues.isEmpty()) {
                            if (metaIssues.size() == 1) {
                                if (!metaIssues.get(0).getCode()
                                        .equals(books.get(0).getCode())) {
                                    loadIssueList();
                                }
                            } else {
                                loadIssueList();
                            }
                        }
                    }

                }

        );
    }



    /**
     * Adds the widget strip once; the panel reports taps through detailListener to
     * onWidgetSelected.
     */
    private void showWidgets() {
        if (!widgetsShown && widgets != null) {
            widgetsShown = true;
            TopSellerSelectPanel selectView = new TopSellerSelectPanel(
                    getActivity(), viewType);
            selectView.setWidgetClickListener(detailListener);
            selectView.setWidgets(widgets);
            detailView.showChat(selectView);
        }
    }

    /**
     * Shows bundledBooks in the secondary tab. If the adapter was never built and the activity is
     * gone, the call returns without showing anything.
     */
    private void showBundledBooks() {
        if (bundleAdapter == null) {
            if (getActivity() == null) {
                return;
            }
            bundleAdapter = new TopSellerView(getActivity(), viewType);
        }
        detailView.showSecondaryView(bundleAdapter);
        detailView.selectSecondaryTab();
        bundleAdapter.setListener(detailListener);
        bundleAdapter.setBooks(bundledBooks);
    }

    /**
     * Asks the view to bind its preview area; the view keeps books from bindContent.
     */
    private void showPreviews() {

        detailView.bindBookInfo();
    }

    /**
     * Collects the codes from metaIssues and fetches their full entries in one request: book
     * details in mode 1, issue details otherwise. Both callbacks append to backIssues and
     * bundledBooks, so rebuildContainer must clear them before a new item is loaded.
     */
    private void loadIssueList() {
        final List<String> ids = new ArrayList<String>();
        ids.clear();
        for (int i = 0; i < metaIssues.size(); i++) {
            ids.add(metaIssues.get(i).getCode());
        }
        if (ids.size() != 0) {

            if (viewType == 1) {
                SpringAndroidSpiceRequest<BookRequestResult> request =
                        ObServiceContext.getInstance().
                                requestBookInfos(ids);
                // The cache key ends with the list's toString form, for example "[C, A, B]", so
                // the same code list in the same order can be answered from the cache for two
                // hours.
                spiceManager.execute(
                        request, "key_v3_melnevex_page_detial" + ids,
                        7200000L, new RequestListener<BookRequestResult>() {
                            @Override
                            public void onRequestSuccess(final BookRequestResult data) {
                                handleResult(data);
                            }

                            @Override
                            public void onRequestFailure(final SpiceException ex) {
                                if (loadingDialog != null) {
                                    loadingDialog.hide();
                                }
                            }

                            public void handleResult(BookRequestResult data) {
                                List<BookInfo> temp = new ArrayList<BookInfo>();
                                temp = data.getResult();
                                // Reorders the answer to match the code order. For example, codes
                                // [C, A, B] and an answer [A, B, C] give backIssues [C, A, B]. A
                                // code missing from the answer is skipped, and each match is
                                // removed from the answer list so later searches are shorter.
                                for (int i = 0; i < ids.size(); i++) {
                                    for (int j = 0; j < temp.size(); j++) {
                                        if (temp.get(j).getCode().equals(ids.get(i))) {
                                            backIssues.add(temp.get(j));
                                            temp.remove(j);
                                            break;
                                        }
                                    }
                                }
                                // Only the book branch hides the loading dialog; a failed issue
                                // request in the magazine branch leaves it as it is.
                                bundledBooks.addAll(backIssues);
                                if (loadingDialog != null) {
                                    loadingDialog.hide();
                                }
                                showBundledBooks();
                            }

                        }

                );
            } else {
                SpringAndroidSpiceRequest<MagazineIssueRequestResult> request
                    = ObServiceContext.getInstance().
                    requestMagazineIssueInfo(ids);
                spiceManager.execute(
                        request, "key_v3_melnevex_page_detial" + ids,
                        7200000L, new RequestListener<MagazineIssueRequestResult>() {
                            @Override
                            public void onRequestSuccess(final MagazineIssueRequestResult data) {
                                handleResult(data);
                            }

                            @Override
                            public void onRequestFailure(final SpiceException ex) {
                            }

                            public void handleResult(MagazineIssueRequestResult data) {
                                List<BookInfo> temp = new ArrayList<BookInfo>();
                                temp = data.getResult();
                                for (int i = 0; i < ids.size(); i++) {
                                    for (int j = 0; j < temp.size(); j++) {
                                        if (temp.get(j).getCode().equals(ids.get(i))) {
                                            backIssues.add(temp.get(j));
                                            temp.remove(j);
                                            break;
                                        }
                                    }
                                }
                                bundledBooks.addAll(backIssues);
                                showBundledBooks();
                            }
                        }

                );
            }



        }
    }


    /**
     * Fetches chat entries for itemCode, with type 1 for books and 2 for every other mode. With
     * append false the list shown is replaced (used for the first five entries); with append true
     * the new entries are added after it.
     */
    private void loadChatPage(final int offset, final int limit, final boolean append) {
        int type = (viewType == 1) ? 1 : 2;
        SpringAndroidSpiceRequest<ItemChatRequestResult> request =
                ObServiceContext.getInstance().
                        requestItemChat(itemCode, offset, limit, type);

        spiceManager.execute(
                request, new RequestListener<ItemChatRequestResult>() {
                    @Override
                    public void onRequestSuccess(final ItemChatRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(ItemChatRequestResult result) {
                        detailView.setChatItems(result);
                        if (!append) {
                            detailView.resetChatItems();
                        } else {
                            detailView.addChatItems();
                        }
                    }
                }
        );

    }

    /**
     * Runs only when the app folder equals the folder name in the string resources. It stores the
     * free magazine code for the shown item and shows the banner when that code is not empty; a
     * failure is ignored.
     */
    private void loadFreeMagazine() {

        if (getResources().getString(R.string.melnevex_me_folder_name)
                .equals(AppConfig.appFolderName)) {
            SpringAndroidSpiceRequest<ObMeFreeRequestResult> request = ObServiceContext.getInstance().
                    requestGetMelnevexMeFree(books.get(0).getCode());
            spiceManager.execute(

                    request, new RequestListener<ObMeFreeRequestResult>() {
                        @Override
                        public void onRequestSuccess(final ObMeFreeRequestResult data) {
                            handleResult(data);
                        }

                        @Override
                        public void onRequestFailure(final SpiceException ex) {
                        }

                        public void handleResult(ObMeFreeRequestResult data) {

                            freeMagazineCode = data.getResult().getMagazineCode();
                            if (!freeMagazineCode.equals("")) {
                                detailView.showBanner();
                            }
                        }

                    }

            );
        }
    }

    /**
     * The title is left empty, and the prompt ends with the app name and a question mark.
     */
    private void showConfirmDialog(String appName) {
        Resources resource = getActivity().getResources();
        String mTitle = "";
        String mDesc = resource.getString(R.string.open_app_prompt) + appName + " ?";
        String mBtnCancel = resource.getString(R.string.open_app_cancel);
        String mBtnOK = resource.getString(R.string.open_app_ok);
        // The first button runs the primary callback, so it carries the confirming word.
        DialogHelper.showDialog(getActivity(), true, mTitle, mDesc,
                mBtnOK, mBtnCancel, true, true, new DialogHelper.PrimaryCallback(){

                    @Override
                    public void onSelected() {
                        shareMagazineCode();
                    }
                }, new DialogHelper.SecondaryCallback() {

                    @Override
                    public void onSelected() {

                    }
                });
    }

    /**
     * Hands the stored free magazine code to ShareLinkHelper together with the app named in the
     * string resources.
     */
    private void shareMagazineCode() {
        new ShareLinkHelper(getActivity())
                .open(getActivity().getResources().getString(R.string.free_magazine_app), freeMagazineCode);
    }


    /**
     * Signed-out users get a toast and the login screen. In a Google Play build, user-test
     * accounts first read the store price and then see the price list, while other accounts are
     * checked with the server and sent to BuyActivity. Other builds show the price list straight
     * away.
     */
    private void purchaseBook() {
        if ((SessionManager.getInstance().getSession().isLoggedIn()==true)) {
            // loggedIn holds the account's isUserTest flag, not the sign-in state.
            boolean loggedIn = SessionManager.getInstance().getSession().getAccount().isUserTest();
            if (AppConfig.isGooglePlayBuild()) {
                if (loggedIn) {

                    final List<String> sku = new ArrayList<>();
                    // The Play paths read the first INAPP price entry of the item, so at least one
                    // such entry must exist.
                    final String key = ((PriceInfo) books.get(0)
                            .getSubListPricesByMethod("INAPP").get(0)).getInAppID();
                    sku.add(key);

                    billingHelper = new BillingHelper(getActivity(), 0);
                    billingHelper
                            .setListener(new BillingHelper.SetupListener() {
                                @Override
                                public void onSetupFinished(int mType) {
                                    billingHelper.queryInventory(
                                            sku, new IabHelper
                                                    .QueryInventoryListener() {
                                                @Override
                                                public void onQueryInventoryFinished(IabResult iabResult,
                                                        Inventory inventory) {
                                                    if (!iabResult.isFailure()) {
                                                        String priceTxt = inventory
                                                                .getSkuDetails(
                                                                        key)
                                                                .getPrice();

                                                        // The store gives micro units as text, so dividing
                                                        // by one million yields the price. For example,
                                                        // "35000000" becomes 35.0. The formatted store text
                                                        // is kept alongside.
                                                        Double price = Double
                                                                .parseDouble(inventory
                                                                        .getSkuDetails(key).getPriceMicros())
                                                                / 1000000;
                                                        Log.d("Audio.Billing.Sameple",
                                                                "Price : "
                                                                        + priceTxt);

                                                        ((PriceInfo) books
                                                                .get(0)
                                                                .getSubListPricesByMethod("INAPP")
                                                                .get(0))
                                                                .setPrice(price);
                                                        ((PriceInfo) books
                                                                .get(0)
                                                                .getSubListPricesByMethod("INAPP")
                                                                .get(0))
                                                                .setPriceText(priceTxt);

                                                        // The first INAPP entry in each list gets the store
                                                        // price and text, so PriceListDialog shows the
                                                        // store's values. A failed setup or query shows
                                                        // nothing.
                                                        for (int i = 0; i < userTestPrices.size(); i++) {
                                                            if ("INAPP".equals(userTestPrices.get(i).getMethod())) {
                                                                userTestPrices.get(i).setPrice(price);
                                                                userTestPrices.get(i).setPriceText(priceTxt);
                                                                break;
                                                            }
                                                        }

                                                        for (int i = 0; i < nonUserTestPrices.size(); i++) {
                                                            if ("INAPP".equals(
                                                                    nonUserTestPrices
                                                                            .get(i)
                                                                            .getMethod())) {
                                                                nonUserTestPrices.get(i)
                                                                        .setPrice(price);
                                                                nonUserTestPrices.get(i)
                                                                        .setPriceText(priceTxt);
                                                                break;
                                                            }
                                                        }

                                                        showPurchaseDialog();
                                                    }
                                                }
                                            }
                                    );
                                }

                                @Override
                                public void onSetupFailed() {
                                }
                            });
                    billingHelper.startSetup();

                } else {
                    Log.d("Audio.Detail.Price",
                            "ID : " + books.get(0).getCode());
                    Log.d("Audio.Detail.Price",
                            "SKU" + ((PriceInfo) books.get(0).getSubListPricesByMethod("INAPP").get(0)).getInAppID());
                    verifyPurchase(
                            String.valueOf(books.get(0).getCode()),
                            ((PriceInfo) books.get(0).getSubListPricesByMethod("INAPP").get(0)).getInAppID());
                }
            } else {
                // Non-Play builds go straight to the price list with both price lists and this
                // page's spiceManager.
                PriceListDialog priceList = new PriceListDialog(
                        getActivity(), books, viewType, isMember, magazineResult, userTestPrices, nonUserTestPrices

                        , spiceManager, getFragmentManager());
                priceList.show(getFragmentManager(), "");
                priceList.setDialogListener(detailListener);
            }
        } else {


            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.login_required), Toast.LENGTH_SHORT).show();
            ShopManager.getInstance().getNavigator().showLogin();
        }
    }

    /**
     * Same dialog as the non-Play path, opened once the store prices have been written into the
     * lists.
     */
    private void showPurchaseDialog() {
        PriceListDialog priceList = new PriceListDialog(
                getActivity(), books, viewType, isMember, magazineResult, userTestPrices, nonUserTestPrices
                , spiceManager, getFragmentManager());
        priceList.show(getFragmentManager(), "");
        priceList.setDialogListener(detailListener);
    }

    /**
     * Uses its own loading dialog, hidden on every outcome. A result code of 0 opens BuyActivity.
     * Any other code shows the server message when there is one, a failure shows the exception
     * text, and a null result only hides the dialog.
     */
    private void verifyPurchase(final String id, final String sku) {
        final LoadingDialogHelper loading = new LoadingDialogHelper(getActivity());
        loading.show(false, getActivity().getResources().getString(R.string.loading_message));
        SpringAndroidSpiceRequest<CanPurchaseProductGooglePlayRequestResult> request =
                ObServiceContext.getInstance().
                        requestCanPurhcaseProductGooglePlay(sku);
        spiceManager.execute(
                request, new RequestListener<CanPurchaseProductGooglePlayRequestResult>() {
                    @Override
                    public void onRequestSuccess(final CanPurchaseProductGooglePlayRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {

                        if (ex.toString() != null) {
                            DialogUtils.showToast(getActivity(), ex.toString(),
                                    Toast.LENGTH_LONG);
                        }
                        loading.hide();
                    }

                    public void handleResult(CanPurchaseProductGooglePlayRequestResult data) {
                        loading.hide();
                        if (data != null && data.getResult() != null) {
                            if (data.getResult().getResultCode() == 0) {
                                startBuyActivity(id, sku);
                            } else {

                                if (data.getResult().getMessage() != null) {
                                    DialogUtils.showToast(getActivity(), data.getResult().getMessage(),
                                            Toast.LENGTH_LONG);
                                }
                            }
                        }

                    }

                }

        );
    }

    /**
     * Passes the SKU, the item code and the mode to BuyActivity as extras.
     */
    private void startBuyActivity(final String id, final String sku) {
        Intent intent = new Intent(getActivity(), BuyActivity.class);
        intent.putExtra("buy_sku", sku);
        intent.putExtra("buy_widget_id", id);
        intent.putExtra("buy_type", viewType);
        startActivity(intent);
    }

    /**
     * Records the action before the call, because wishlistCallback is shared and reads
     * lastWishAction to choose the toggle state.
     */
    public void addWishlist(String code) {
        lastWishAction = ADD_WISHLIST;
        AppSession.getInstance().getCurrentUser().submitWishBook(
                getActivity(),
                wishlistCallback,
                code);
    }

    /**
     * Same as addWishlist, recording a removal for the shared callback.
     */
    public void removeWishlist(String code) {
        lastWishAction = REMOVE_WISHLIST;
        AppSession.getInstance().getCurrentUser().removeWishBook(
                getActivity(),
                wishlistCallback,
                code);
    }

    /**
     * Same as addWishlist, but goes through the magazine wish service.
     */
    public void addWishlistMagazine(final String headCode) {
        lastWishAction = ADD_WISHLIST;
        AppSession.getInstance().getCurrentUser().submitWishMagazine(
                getActivity(),
                wishlistCallback,
                headCode);
    }

    /**
     * Removal through the magazine wish service; the callback reads REMOVE_WISHLIST.
     */
    public void removeWishlistMagazine(final String headCode) {
        lastWishAction = REMOVE_WISHLIST;
        AppSession.getInstance().getCurrentUser().removeWishMagazine(
                getActivity(),
                wishlistCallback,
                headCode);
    }

    /**
     * Follows with state true. FOLLOW_MODE follows a book category, FOLLOW_MODE_USER a magazine
     * category, FOLLOW_MODE_LIKE a publisher, and FOLLOW_MODE_BOOKMARK an author. The signed-in
     * account is read first, so a user must be signed in.
     */
    private void handleFollow(int action, View section, String id, String name, int idx) {
        int currentUserId = SessionManager.getInstance()
                .getSession().getAccount()
                .getUserInfo().getUserId();
        if (action == FOLLOW_MODE) {
            requestFollowAction(idx, section, action, id, name, true, currentUserId);
        } else if (action == FOLLOW_MODE_USER) {
            requestUnfollowAction(idx, section, action, id, name, true, currentUserId);
        } else if (action == FOLLOW_MODE_LIKE) {
            requestUnlikeAction(idx, section, action, id, name, true, currentUserId);
        } else if (action == FOLLOW_MODE_BOOKMARK){
            requestLikeAction(idx, section, action, id, name, true, currentUserId);
        }
    }

    /**
     * Unfollows with state false, using the same mode-to-target mapping as handleFollow: book
     * category, magazine category, publisher and author.
     */
    private void handleUnfollow(int action, View section, String id, String name, int idx) {
        int currentUserId = SessionManager.getInstance()
                .getSession().getAccount()
                .getUserInfo().getUserId();
        if (action == FOLLOW_MODE) {
            requestShareAction(idx, section, action, id, name, false, currentUserId);
        } else if (action == FOLLOW_MODE_USER) {
            requestUnshareAction(idx, section, action, id, name, false, currentUserId);
        } else if (action == FOLLOW_MODE_LIKE) {
            requestUnbookmarkAction(idx, section, action, id, name, false, currentUserId);
        } else if (action == FOLLOW_MODE_BOOKMARK){
            requestBookmarkAction(idx, section, action, id, name, false, currentUserId);
        }
    }

    /**
     * Pushes BackIssueFragment with the back issues, keyed by author in mode 1 and by head code
     * otherwise, and titled with the first entry's magazine name. The transaction replaces the
     * container and is added to the back stack, so back returns here and onCreateView reuses the
     * view.
     */
    private void showBackIssues() {
        BackIssueFragment listFragment;
        String title = "BACKISSUE / ";
        if (viewType == 1) {
            listFragment = new BackIssueFragment(backIssues,
                    viewType, backIssues.get(0).getAuthor(),magazineResult);
            title = "BACKISSUE / " + backIssues.get(0).getMagazineName();
        } else {
            listFragment = new BackIssueFragment(backIssues,
                    viewType, backIssues.get(0).getHeadCode(),magazineResult);
            title = "BACKISSUE / " + backIssues.get(0).getMagazineName();
        }
        FragmentTabs.showBackTitle(title);
        FragmentTabs.pushTitle(title);
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, listFragment);
        transaction.setTransition(4099);
        transaction.addToBackStack((String) null);
        transaction.commit();

    }

    /**
     * Percentage saved, rounded to a whole number. For example, (100, 79) gives 21 and (50, 33)
     * gives 34.
     */
    private int calcDiscountPercent(float printListPrice, float sellingPrice) {
        return Math.round(
                (printListPrice - sellingPrice) * 100 / printListPrice);
    }

    /**
     * Divides by one million and keeps two decimals. For example, 5242880 gives "5.24".
     */
    private String formatPrice(double price) {
        DecimalFormat decim = new DecimalFormat("0.00");
        return decim.format(price / 1000000);
    }

    /**
     * A first entry of 3 gives "EPUB"; any other first entry, or an empty list, gives "PDF".
     */
    private String formatMediaType(List<Integer> value) {
        if (!value.isEmpty()) {
            if (value.get(0).byteValue() == 3) {
                return "EPUB";
            }
        }
        return "PDF";
    }

    /**
     * The magazine's latest issue becomes the only entry of books, in the list object currently
     * held.
     */
    private void setMagazineResult(final MagazineRequestResult result) {
        magazineResult = result;
        books.clear();
        books.add(result.getResult().get(0).getLatestIssueInfo());
    }

    /**
     * Sets everything the magazine modes need before the view is built: record, shown issue,
     * widget strip, and the widget position treated as already being opened.
     */
    public void setMagazineData(MagazineRequestResult data, BookInfo info,
            List<WidgetInfo> widgets2, int position) {
        magazineResult = data;
        books.clear();
        books.add(info);
        widgets = widgets2;
        selectedWidgetIndex = position;
    }

    /**
     * Takes the part after the keyword and one separator, then the text after "?id=". For example,
     * "x/magazine/detail?id=M1" opens magazine M1, and "x/book/issue?id=B7" opens book B7.
     * Magazine category, issue and price-list links, and book category links, only compute the
     * value. Without "?id=", indexOf returns -1 and the id starts three characters in.
     */
    private void routeUrl(String url) {
        int mID = 0;
        if (url.contains("magazine")) {
            int start = url.indexOf("magazine");
            int end = "magazine".length();
            mID = start + end + 1;
            String value = url.substring(mID);
            if (value.contains("category")) {
                start = value.indexOf("?id=");
                end = "?id=".length();
                value = value.substring(start + end);

            } else if (value.contains("issue")) {
                start = value.indexOf("?id=");
                end = "?id=".length();
                value = value.substring(start + end);

            } else if (value.contains("pricelist")) {
                start = value.indexOf("?id=");
                end = "?id=".length();
                value = value.substring(start + end);

            } else {
                start = value.indexOf("?id=");
                end = "?id=".length();
                value = value.substring(start + end);
                openMagazine(value);
            }

        } else if (url.contains("book")) {
            int start = url.indexOf("book");
            int end = "book".length();
            mID = start + end + 1;
            String value = url.substring(mID);
            start = value.indexOf("?id=");
            end = "?id=".length();
            String bookId = value.substring(start + end);
            if (value.contains("category")) {
                start = value.indexOf("?id=");
                end = "?id=".length();
                value = value.substring(start + end);
            } else if (value.contains("issue")) {
                openBook(bookId);
            } else if (value.contains("pricelist")) {
                openBook(bookId);
            } else {
                openBook(bookId);
            }
        }
    }

    /**
     * Stores the code for rating and chat requests, then loads the magazine.
     */
    private void openMagazine(String value) {
        setItemCode(value);
        requestMagazineInfo2(value);
    }

    /**
     * Loads the magazine with a two-hour cache. No result, or no latest issue, goes to
     * showInfoError. Otherwise the latest issue becomes the shown item and the page reloads.
     */
    private void requestMagazineInfo2(final String code) {

        SpringAndroidSpiceRequest<MagazineRequestResult> request
            = ObServiceContext.getInstance().
            requestMagazineInfo(code);
        spiceManager.execute(
                request,
                "key_v3_melnevex_page_detial" + code, 7200000L, new
                        RequestListener<MagazineRequestResult>() {
                            @Override
                            public void onRequestSuccess(
                                    final MagazineRequestResult data) {
                                handleResult(data);
                            }

                            @Override
                            public void onRequestFailure(
                                    final SpiceException ex) {
                            }

                            public void handleResult(
                                    MagazineRequestResult result) {
                                if (result.getResult().size() == 0) {
                                    showInfoError();
                                } else if (result.getResult().get(0).getLatestIssueInfo() == null) {
                                    showInfoError();
                                } else {
                                    setMagazineResult(result);
                                    refreshAfterLoad();
                                }
                            }
                        }
        );
    }

    /**
     * Requests the rating for itemCode in the current mode and passes the summary to setRating; a
     * failure is only logged.
     */
    private void loadItemRating() {
        SpringAndroidSpiceRequest<ItemRatingRequestResult> request = ObServiceContext.getInstance().
                requestItemRating(viewType, itemCode);

        spiceManager.execute(
                request, new RequestListener<ItemRatingRequestResult>() {
                    @Override
                    public void onRequestSuccess(final ItemRatingRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                        Log.d("servicerating", "1");
                    }

                    public void handleResult(ItemRatingRequestResult data) {
                        Log.d("servicerating", "2");
                        setRating(data.getResult());
                    }

                }

        );
    }

    /**
     * Stores the code for rating and chat requests, then loads the book.
     */
    private void openBook(String value) {
        setItemCode(value);
        requestBookInfo(value);
    }

    /**
     * Loads the book with a two-hour cache. An empty answer goes to showInfoError; otherwise the
     * answer list becomes books and the page reloads.
     */
    private void requestBookInfo(final String code) {
        SpringAndroidSpiceRequest<BookRequestResult> request
            = ObServiceContext.getInstance().requestBookInfos(code);
        spiceManager.execute(
                request, "key_v3_melnevex_page_detial" + code,
                7200000L, new RequestListener<BookRequestResult>() {
                    @Override
                    public void onRequestSuccess(final BookRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(BookRequestResult result) {
                        if (result.getResult().size() == 0) {
                            showInfoError();
                        } else {
                            setBooks(result.getResult());
                            refreshAfterLoad();
                        }
                    }

                }

        );
    }

    /**
     * Treats the new item as unseen. The flag is cleared and the panels and lists are emptied
     * before bindContent, so the one-time loads run for the new item. Tracking then records the
     * move from the previous codes.
     */
    private void refreshAfterLoad() {
        dataLoaded = false;
        detailView.clearSecondaryViews();
        detailView.resetPrimaryPanel();
        rebuildContainer();
        bindContent();
        if ((viewType == 2) || (viewType == 3)) {
            requestMelnevexMeContent(ORDER_BOOK);
        } else if (viewType == 1) {
            requestMelnevexMeContent(ORDER_ISSUE);
        }
    }

    /**
     * Decides which action icons to show. An item with a parent code shows none and loads the
     * bundle name instead. Otherwise the shelf fragment, found by its resource tag, tells whether
     * the item is owned: the first tab for books, the second for magazines.
     */
    private void updateOwnership() {
        final BookInfo book = books.get(0);
        MagazineIssueInfo issue = new MagazineIssueInfo();
        issue.setMagazineIssueCode(book.getCode());
        detailView.hideActionIcons();
        switch (viewType) {
            case 1:
                if(!"".equals(books.get(0).getParentCode())) {
                    requestMagazineIssueInfo2(books.get(0).getParentCode());
                }else {
                    if (SessionManager.getInstance().getSession().isLoggedIn()) {

                        final ShelfSyncFragment shelfFragment = (ShelfSyncFragment) getActivity().
                                getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.shelf_fragment_tag));
                        if (shelfFragment != null) {
                            // Owned books show the first and second icons. Unowned books,
                            // signed-out users and a missing shelf show the third icon, plus the
                            // fourth when a sample is offered. isPurchased changes only when the
                            // shelf fragment is found.
                            if (shelfFragment.isInFirstTab(issue.getMagazineIssueCode())) {
                                detailView.showFirstActionIcon();
                                isPurchased = true;
                                detailView.showSecondActionIcon();
                            } else {

                                isPurchased = false;
                                detailView.showThirdActionIcon();
                                if (books.get(0).getIsGetSample()) {
                                    detailView.showFourthActionIcon();
                                }
                            }
                        } else {
                            detailView.showThirdActionIcon();
                            if (books.get(0).getIsGetSample()) {
                                detailView.showFourthActionIcon();
                            }
                        }
                    } else {
                        detailView.showThirdActionIcon();
                        if (books.get(0).getIsGetSample()) {
                            detailView.showFourthActionIcon();
                        }
                    }
                }
                break;
            case 2:
            case 3:

                if(!"".equals(books.get(0).getParentCode())) {
                    requestMagazineIssueInfo2(books.get(0).getParentCode());
                }else {
                    // For magazines the third icon is shown before the ownership check, so it
                    // stays visible alongside the owned icons. The fifth icon offers a sample when
                    // one exists.
                    detailView.showThirdActionIcon();

                    if (SessionManager.getInstance().getSession().isLoggedIn()) {

                        final ShelfSyncFragment shelfFragment = (ShelfSyncFragment)
                                getActivity().getSupportFragmentManager().findFragmentByTag(getResources().getString(R.string.shelf_fragment_tag));
                        if (shelfFragment != null) {
                            if (shelfFragment.isInSecondTab(issue.getMagazineIssueCode())) {
                                detailView.showFirstActionIcon();
                                isPurchased = true;
                                detailView.showSecondActionIcon();
                            } else {

                                isPurchased = false;

                                if (books.get(0).getIsGetSample()) {

                                    detailView.showFifthActionIcon();
                                }
                            }
                        } else {

                            if (books.get(0).getIsGetSample()) {

                                detailView.showFifthActionIcon();
                            }
                        }

                    } else {

                        if (books.get(0).getIsGetSample()) {

                            detailView.showFifthActionIcon();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the parent bundle with a two-hour cache, stores it for onHelp, and shows "Bundled"
     * plus its issue name in the description. A null or empty answer leaves only the prefix with
     * empty coloured text.
     */
    private void requestMagazineIssueInfo2(final String code) {

        SpringAndroidSpiceRequest<MagazineIssueRequestResult> request
            = ObServiceContext.getInstance().
            requestMagazineIssueInfo(code);
        spiceManager.execute(
                request, "key_v3_melnevex_page_detial" + code,
                7200000L, new RequestListener<MagazineIssueRequestResult>() {
                    @Override
                    public void onRequestSuccess(final MagazineIssueRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(MagazineIssueRequestResult result) {
                        bundleResult = result;
                        String mFullName = "";
                        Spanned span = Html.fromHtml(": "
                                + "<font color='-13330213'>" + mFullName + "</font>");
                        if(result!=null) {
                            if(result.getResult()!=null){
                                if(result.getResult().size()!=0) {
                                    if(result.getResult().get(0).getIssueName()!=null) {
                                        mFullName = "Bundled "+result.getResult().get(0).getIssueName();
                                        span = Html.fromHtml(": "
                                                + "<font color='-13330213'>" + mFullName + "</font>");
                                    }
                                }
                            }
                        }
                        detailView.setDescription(span);

                    }

                }

        );
    }

    /**
     * Posts a review keyed by code in mode 1 and by head code otherwise, using the signed-in
     * user's id. On success the view is told, reviewPending is raised, and the rating is reloaded
     * so the toast appears with the new summary. Both mode branches reload the rating the same
     * way.
     */
    private void submitReview(String review, String reviewTitle, int rating) {

        String id = "";
        if (viewType == 1) {
            id = books.get(0).getCode();
        } else {
            id = books.get(0).getHeadCode();
        }
        String userCode = SessionManager.getInstance()
                .getSession().getAccount().getProfile().getMelnevexId();
        SpringAndroidSpiceRequest<Object> request
            = ObServiceContext.getInstance().
            requestObSubmitReview(viewType, id, userCode,
                reviewTitle, rating, review);
        spiceManager.execute(
                request, new RequestListener<Object>() {
                    @Override
                    public void onRequestSuccess(final Object data) {
                        updateReviewCount();
                        reviewPending = true;
                        if (viewType == 1) {
                            loadItemRating();
                        } else {
                            loadItemRating();
                        }
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }
                }
        );
    }

    /**
     * Posts a chat comment for the shown item's code in every mode, with an empty tag. On success
     * the first five chat entries are reloaded so the new comment shows.
     */
    private void submitChat(String comment) {
        String id = "";
        String tag = "";
        if (viewType == 1) {
            id = books.get(0).getCode();
        } else {
            id = books.get(0).getCode();
        }
        String userCode = SessionManager.getInstance()
                .getSession().getAccount().getProfile().getMelnevexId();
        SpringAndroidSpiceRequest<Object> request
            = ObServiceContext.getInstance().
            requestObSubmitChat(viewType, id, userCode,
                comment, tag);
        spiceManager.execute(
                request, new RequestListener<Object>() {
                    @Override
                    public void onRequestSuccess(final Object data) {
                        loadChatPage(0, 5, false);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }
                }
        );
    }


    /**
     * Lets the view react to a posted review.
     */
    private void updateReviewCount() {
        detailView.onReviewSubmitted();
    }

    /**
     * On success, a follow opens the section and an unfollow updates it. FollowManager then
     * records the change and shows its login prompt. On failure, the service message is shown when
     * present.
     */
    private void onFollowResult(Result<UserFollowInfo> result, int idx, View section,
            int action, String id, String name, boolean state) {
        if (result.isSuccess()) {
            if (state) {
                detailView.setSectionOpen(idx, section, state);
            } else {
                detailView.updateSectionOpen(idx, section, state);
            }

            FollowManager.getInstance().followByCode(action,
                    viewType, id, name, state);
            FollowManager.getInstance().showLoginPrompt();
        } else {
            if (result.getMessage() != null) {
                DialogUtils.showToast(getActivity(), result.getMessage(),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Follows the book category with the given id; the result goes to onFollowResult with the
     * section and state captured here.
     */
    private void requestFollowAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().submitFollowBookCategory(
            getActivity(), new UserDataManager.Callback<UserFollowInfo>() {
                    @Override
                    public void onResult(Result<UserFollowInfo> result) {
                        onFollowResult(result, idx, section, action, id, name, state);
                    }
                }, id,  currentUserId);
    }

    /**
     * Follows the magazine category with the given id.
     */
    private void requestUnfollowAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().submitFollowMagazineCategory(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }

    /**
     * Follows the author with the given id.
     */
    private void requestLikeAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().submitFollowAuthor(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }

    /**
     * Follows the publisher with the given id.
     */
    private void requestUnlikeAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().submitFollowPublisher(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }

    /**
     * Unfollows the book category with the given id.
     */
    private void requestShareAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().unfollowBookCategory(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }

    /**
     * Unfollows the magazine category with the given id.
     */
    private void requestUnshareAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().unfollowMagazineCategory(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }

    /**
     * Unfollows the author with the given id.
     */
    private void requestBookmarkAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().unfollowAuthor(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }

    /**
     * Unfollows the publisher with the given id.
     */
    private void requestUnbookmarkAction(final int idx, final View section, final int action,
            final String id, final String name, final boolean state, final int currentUserId) {
        AppSession.getInstance().getCurrentUser().unfollowPublisher(
            getActivity(),
            new UserDataManager.Callback<UserFollowInfo>() {
                @Override
                public void onResult(Result<UserFollowInfo> result) {
                    onFollowResult(result, idx, section, action, id, name, state);
                }
            }, id,  currentUserId);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (awaitingFacebookResult) {
                Session.getActiveSession().onActivityResult(
                        getActivity(), requestCode, resultCode, data);
                shareHelper.checkPublishPermission();
                awaitingFacebookResult = false;
            }
        } catch (final Exception e) {

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Type 4 opens the link as an audio widget; any other type goes through the general deep link
     * router.
     */
    private void shareByType(int type, String deepLink, String notication) {
        if (type == 4) {
            shareItem(deepLink, notication);
        } else {
            shareWithFriends(deepLink, notication);
        }
    }

    /**
     * The router gets a fresh, unconfigured BookDetailFragment along with the link.
     */
    private void shareWithFriends(String deepLink, String notication) {
        BookDetailFragment myFragment = new BookDetailFragment();
        DeepLinkRouter router = new DeepLinkRouter(getActivity(),
                spiceManager, myFragment);
        router.handleUri(deepLink, notication);
    }

    /**
     * Opens the link as an audio widget through a router that shares this page's spiceManager.
     */
    public void shareItem(String deepLink, String notication) {
        DeepLinkRouter router = new DeepLinkRouter(getActivity(),
                spiceManager);
        router.openAudioWidget(deepLink, notication);
    }

    /**
     * Requests the widget for the link key with ".sort" appended, so "cat1" becomes "cat1.sort",
     * cached for two hours. The answer's title is pushed onto the tab title stack and the widget
     * list replaces this page on the back stack; a failure does nothing.
     */
    private void openCategory(final String key) {
        String newKey = key + ".sort";
        SpringAndroidSpiceRequest<WidgetRequestResult> request =
                ObServiceContext.getInstance()
            .requestGetWidgetByID(newKey);
        spiceManager.execute(
                request, "key_v3_melnevex_get_by_widget" + newKey,
                7200000L, new RequestListener<WidgetRequestResult>() {
                    @Override
                    public void onRequestSuccess(final WidgetRequestResult data) {
                        handleResult(data);
                    }

                    @Override
                    public void onRequestFailure(final SpiceException ex) {
                    }

                    public void handleResult(WidgetRequestResult data) {

                        FragmentTabs.showBackTitle(data.getResult().getTitle());
                        FragmentTabs.pushTitle(data.getResult().getTitle());
                        WidgetListFragment2 widgetList
                            = new WidgetListFragment2(data, viewType);
                        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_container, widgetList);
                        transaction.setTransition(4096);
                        transaction.addToBackStack((String) null);
                        transaction.commit();
                    }
                }

        );
    }


}
