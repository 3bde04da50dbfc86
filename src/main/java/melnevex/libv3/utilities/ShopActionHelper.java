/*
 * Fetches shop items (books, magazine issues, magazines and audio widgets) from remote services
 * through a RoboSpice SpiceManager, then carries out one action on the result, chosen by the
 * actionType fixed at construction. A load method sends the request, and its listener hides the
 * progress dialog and hands the response to a dispatch method. That dispatch method branches on
 * actionType to wish-list changes, share dialogs or intents, a purchase flow or a sample download.
 * magazineResult, issueBooks, pendingIssueAction and booksToPurchase carry state between these
 * asynchronous steps. setCallback and setSource must be called before the responses that read them
 * arrive.
 */
package melnevex.libv3.utilities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.lib.ookbeeme.service.audio.AudioShareResponse;
import melnevex.lib.ookbeeme.service.audio.AudioStatusResponse;
import melnevex.lib.ookbeeme.service.audio.AudioBookDetail;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.download.Result;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.UserDataManager;
import melnevex.lib.v3.ui.FacebookShareDialogForItem;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.play.billing.BillingHelper;
import melnevex.libv3.service.play.billing.BuyActivity;
import melnevex.libv3.service.play.billing.util.IabHelper;
import melnevex.libv3.service.play.billing.util.IabResult;
import melnevex.libv3.service.play.billing.util.Inventory;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.CanPurchaseProductGooglePlayRequestResult;
import melnevex.libv3.service.shop.MagazineIssueRequestResult;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObIsUerWishRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.ui.base.dialog.FacebookShareDialog;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.base.dialog.MagazineOpenDialog;
import melnevex.libv3.ui.base.dialog.PaymentMethodDialog;
import melnevex.libv3.ui.base.dialog.PreviewDialog;
import melnevex.libv3.ui.base.dialog.PriceListDialog;
import melnevex.libv3.ui.base.tabs.ShelfSyncFragment;
import melnevex.libv3.ui.base.tabs.ShelfTabFragment;
import melnevex.libv3.ui.base.fragment.ShopManager;
import melnevex.libv3.ui.custom.dropdown.FilterDropdown;

/**
 * Helper created per item and per action. actionType is compared against small integer codes, and
 * each dispatch method lists the codes it handles; any other code does nothing there.
 */
@SuppressWarnings({"unused", "unchecked"})
public class ShopActionHelper {

    // Host activity, used for toasts, string resources, starting intents and the support fragment
    // manager that every dialog is shown on.
    private FragmentActivity activity;
    // Passed on to share helpers, dialogs and BuyActivity as "buy_type". In fetchWishState the
    // value 1 selects the book wish flag and any other value selects the magazine flag.
    private int itemType;
    // Chooses the branch in every dispatch method. Codes 3 and 4 also suppress the loading dialog
    // in the load methods, and they pick the toast text and callbacks in the wish-list listeners.
    private int actionType;
    // Magazine details kept between steps. When it is set, loadMagazineIssue skips fetching the
    // magazine, and the stored value is passed to PriceListDialog.
    private MagazineRequestResult magazineResult = null;
    // Default SpiceManager, used only when the two-argument constructor is called. The
    // four-argument constructor replaces it with the caller's instance, so requests share that
    // instance's lifecycle and cache.
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    // Optional listener notified after wish-list changes. It may be null, and each call site
    // checks for that.
    private ActionCallback callback;

    // actionType keeps its default 0 here, so a later loadBook routes to loginThenShowBook in
    // dispatchBookResult.
    public ShopActionHelper(FragmentActivity activity, int itemType) {
        this.activity = activity;
        this.itemType = itemType;
        this.initProgressDialog();
    }

    public ShopActionHelper(FragmentActivity activity, int itemType, int actionType,
                            SpiceManager spiceManager) {
        this.spiceManager = spiceManager;
        this.activity = activity;
        this.itemType = itemType;
        this.actionType = actionType;
        this.initProgressDialog();
    }

    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    private LoadingDialogHelper progressDialog;


    // Creates the loading dialog once, because both constructors call this and the load methods
    // show it without a null check.
    private void initProgressDialog() {
        if (this.progressDialog == null) this.progressDialog = new LoadingDialogHelper(this.activity);
    }

    // Fetches book details by code and passes them to dispatchBookResult. The response is cached
    // under the prefix plus the code for 1000*60*120 ms, which is 2 hours, so a repeat call within
    // that time can be answered from cache.
    public void loadBook(String code) {
        // Codes 3 and 4 run without a visible loading dialog; the success and failure paths still
        // call hide.
        if (this.actionType != 3 && this.actionType != 4)
        this.progressDialog.show(false, this.activity.getString(R.string.cp_book_loading));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBookInfos(code);
        this.spiceManager.execute(request, "key_v3_melnevex_page_detial" + code, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((BookRequestResult) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
                ShopActionHelper.this.progressDialog.hide();
                Toast.makeText(activity, "Connect to service not success.", Toast.LENGTH_SHORT).show();
            }

            // Success path: the dialog is hidden before dispatching, because several dispatch
            // targets open their own dialogs or activities.
            public void SpiceRequestSuccess(BookRequestResult result) {
                ShopActionHelper.this.progressDialog.hide();
                dispatchBookResult(result);
            }
        });
    }

    // Issue list from the latest loadMagazineIssue response. dispatchIssueResult reads its first
    // element, or the whole list for purchases, so it must be set before the magazine step
    // completes.
    private List<BookInfo> issueBooks;

    // Fetches a magazine issue and then the magazine that owns it. The action is then dispatched
    // against the issue list rather than the magazine's latest issue.
    public void loadMagazineIssue(final String code) {
        // Set before the request so that the chained loadMagazine, or resolveIssueCode, takes the
        // issue branch instead of the latest-issue branch.
        this.pendingIssueAction = true;
        if (this.actionType != 3 && this.actionType != 4)
        this.progressDialog.show(false, this.activity.getString(R.string.cp_book_loading));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineIssueInfo(code);
        this.spiceManager.execute(request, "key_v3_melnevex_page_detial" + code, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((MagazineIssueRequestResult) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
                pendingIssueAction = false;
                ShopActionHelper.this.progressDialog.hide();
                Toast.makeText(activity, "Connect to service not success.", Toast.LENGTH_SHORT).show();
            }

            public void SpiceRequestSuccess(MagazineIssueRequestResult result) {
                // The response list is read through get(0), so an empty list throws here before
                // any dispatch.
                ShopActionHelper.this.issueBooks = result.getResult();
                if (magazineResult == null) {
                    // No magazine details are stored yet, so they are fetched using the first
                    // issue's head code. loadMagazine then sees pendingIssueAction still true and
                    // calls dispatchIssueResult.
                    loadMagazine(result.getResult().get(0).getHeadCode());
                } else {
                    // Magazine details are already held, for example through setMagazineResult or
                    // an earlier purchase, so the second request is skipped.
                    ShopActionHelper.this.progressDialog.hide();
                    if (pendingIssueAction) {
                        pendingIssueAction = false;
                        dispatchIssueResult(magazineResult);
                    } else {
                        dispatchLatestIssueResult(magazineResult);
                    }
                }
            }
        });
    }

    // True from loadMagazineIssue until a magazine response or a failure consumes it. It selects
    // between the fetched issue and the magazine's latest issue in loadMagazine and
    // resolveIssueCode.
    private boolean pendingIssueAction;

    // Fetches magazine details. Called alone, it acts on the magazine's latest issue; when chained
    // from loadMagazineIssue, it acts on the fetched issues.
    public void loadMagazine(String code) {
        if (this.actionType != 3 && this.actionType != 4)
        this.progressDialog.show(false, this.activity.getString(R.string.cp_book_loading));

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineInfo(code);
        this.spiceManager.execute(request, "key_v3_melnevex_page_detial" + code, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((MagazineRequestResult) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
                // Cleared on failure so that a later standalone loadMagazine is not treated as
                // part of an issue request.
                pendingIssueAction = false;
                ShopActionHelper.this.progressDialog.hide();
                Toast.makeText(activity, "Connect to service not success.", Toast.LENGTH_SHORT).show();
            }

            public void SpiceRequestSuccess(MagazineRequestResult result) {
                ShopActionHelper.this.progressDialog.hide();
                if (pendingIssueAction) {
                    pendingIssueAction = false;
                    dispatchIssueResult(result);
                } else {
                    dispatchLatestIssueResult(result);
                }
            }
        });
    }

    // Entry point for callers that already hold a BookInfo. Only the share codes 7 to 10 act; any
    // other actionType returns without doing anything.
    public void handleBookAction(BookInfo bookInfo) {
        if (this.actionType == 7) {
            this.showBookDialog(bookInfo);
        } else if (this.actionType == 8) {
            this.showBookPreview(bookInfo);
        } else if (this.actionType == 9) {
            this.showBookDownload(bookInfo);
        } else if (this.actionType == 10) {
            this.showBookRead(bookInfo);
        }
    }

    // Acts on the first fetched issue in issueBooks, except code 5, which passes the whole issue
    // list to the purchase flow. magazineResult is supplied for the dialog and purchase branches.
    private void dispatchIssueResult(MagazineRequestResult result) {

        if (this.actionType == 6) {
            this.showMagazineDialog(result, this.issueBooks.get(0));
        } else if (this.actionType == 2) {
            // nothing to do for this action

        } else if (this.actionType == 3) {
            this.downloadBook(this.issueBooks.get(0).getCode());
        } else if (this.actionType == 4) {
            this.deleteBook(this.issueBooks.get(0).getCode());
        } else if (this.actionType == 5) {
            this.storeResultAndPurchase(result, this.issueBooks);
        } else if (this.actionType == 7) {
            this.showBookDialog(this.issueBooks.get(0));
        } else if (this.actionType == 8) {
            this.showBookPreview(this.issueBooks.get(0));
        } else if (this.actionType == 9) {
            this.showBookDownload(this.issueBooks.get(0));
        } else if (this.actionType == 10) {
            this.showBookRead(this.issueBooks.get(0));
        }

    }

    // Same branches as dispatchIssueResult, but the target is the latest issue of the first
    // magazine in the response. Code 5 wraps that single issue in a one-element list, because
    // startPurchase takes a list.
    private void dispatchLatestIssueResult(MagazineRequestResult result) {

        if (this.actionType == 6) {
            this.showMagazineDialog(result, result.getResult().get(0).getLatestIssueInfo());
        } else if (this.actionType == 2) {
            // nothing to do for this action

        } else if (this.actionType == 3) {
            this.downloadBook(result.getResult().get(0).getLatestIssueInfo().getCode());
        } else if (this.actionType == 4) {
            this.deleteBook(result.getResult().get(0).getLatestIssueInfo().getCode());
        } else if (this.actionType == 5) {
            List<BookInfo> books = new ArrayList<>();
            books.add(result.getResult().get(0).getLatestIssueInfo());
            this.storeResultAndPurchase(result, books);
        } else if (this.actionType == 7) {
            this.showBookDialog(result.getResult().get(0).getLatestIssueInfo());
        } else if (this.actionType == 8) {
            this.showBookPreview(result.getResult().get(0).getLatestIssueInfo());
        } else if (this.actionType == 9) {
            this.showBookDownload(result.getResult().get(0).getLatestIssueInfo());
        } else if (this.actionType == 10) {
            this.showBookRead(result.getResult().get(0).getLatestIssueInfo());
        }

    }

    // Book branch. Code 0 goes through the login check, codes 3 and 4 use the book-wish calls, and
    // code 13 opens the magazine sheet. Codes 7 to 10 match handleBookAction.
    private void dispatchBookResult(BookRequestResult result) {


        if (this.actionType == 0) {
            this.loginThenShowBook(result);
        } else if (this.actionType == 2) {
            // nothing to do for this action

        } else if (this.actionType == 3) {
            this.addToLibrary(result.getResult().get(0).getCode());
        } else if (this.actionType == 4) {
            this.removeFromLibrary(result.getResult().get(0).getCode());
        } else if (this.actionType == 5) {
            this.purchaseBooks(result);
        } else if (this.actionType == 7) {
            this.showBookDialog(result.getResult().get(0));
        } else if (this.actionType == 8) {
            this.showBookPreview(result.getResult().get(0));
        } else if (this.actionType == 9) {
            this.showBookDownload(result.getResult().get(0));
        } else if (this.actionType == 10) {
            this.showBookRead(result.getResult().get(0));
        } else if (this.actionType == 13) {
            this.showBookSheet(result.getResult().get(0));
        }

    }

    // Audio branch. The numeric audio id is turned into a string because the wish-list helpers
    // parse the last "/" segment of a URL, and a bare id is a single segment. Code 5 does nothing.
    private void dispatchAudioResult(AudioDetailResponse result) {


        if (this.actionType == 3) {
            this.openBookFromUrl(result.getData().getId() + "");
        } else if (this.actionType == 4) {
            this.removeFromWishListByUrl(result.getData().getId() + "");
        } else if (this.actionType == 5) {

        } else if (this.actionType == 7) {
            this.showAudioShareDialog(result.getData());
        } else if (this.actionType == 8) {
            this.shareToTwitter(result.getData());
        } else if (this.actionType == 9) {
            this.shareAudioViaIntent(result.getData());
        } else if (this.actionType == 10) {
            this.shareAudioGeneric(result.getData());
        }

    }

    //region Audio Action
    public void openBookFromUrl(String url) {
        // Index of the last "/"-separated segment. For example, "shop/audio/42" splits into 3
        // parts, giving index 2 and id 42, while "42" gives index 0. A non-numeric segment makes
        // parseInt throw.
        int backLength = url.split("/").length - 1;
        this.addToWishList(Integer.parseInt(url.split("/")[backLength])); //find audio id
    }

    // Adds an audio item to the signed-in user's wish list on the wish-list service, using the
    // session token and user id. The session account and user must be present.
    public void addToWishList(int audioId) {

        String key = SessionManager.getInstance().getSession().getAccount().getUser().getToken();
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getId();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getWishListService().addToWishList(key, 2, userId, AppConfig.appFolderName, audioId);

        // Sent without a cache key, so each call reaches the service. A failure is ignored, with
        // no toast and no callback.
        this.spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioStatusResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(AudioStatusResponse result) {
                String message = "Connect to service not success.";
                // The failure text stays when the service answers but reports false, so the user
                // sees the same message for a rejection as for a connection error.
                if (result.getData().isValue()) {
                    message = "Add Wishlist Success";
                    FollowManager.getInstance().refreshWishList();

                    // onWishListAdded is raised only under actionType 3, the code that routes
                    // audio results here.
                    if (callback != null && actionType == 3)
                        callback.onWishListAdded();
                }

                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Mirror of openBookFromUrl for removal, using the same last-segment rule to get the numeric
    // id.
    public void removeFromWishListByUrl(String url) {
        int backLength = url.split("/").length - 1;
        this.removeFromWishList(Integer.parseInt(url.split("/")[backLength])); //find audio id
    }

    // Removes an audio item from the wish list with the same token, user id and folder arguments
    // as addToWishList. The answer's success flag chooses the toast text.
    public void removeFromWishList(int audioId) {

        String key = SessionManager.getInstance().getSession().getAccount().getUser().getToken();
        int userId = SessionManager.getInstance().getSession().getAccount().getUser().getId();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getWishListService().removeFromWishList(key, 2, userId, AppConfig.appFolderName, audioId);

        this.spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((SuccessResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(SuccessResponse result) {
                String message = "Connect to service not success.";
                if (result.getData().isSuccess()) {
                    FollowManager.getInstance().refreshWishList();
                    message = "Remove Wishlist Success";
                    // onWishListRemoved is raised only under actionType 4, matching the dispatch
                    // code that leads here.
                    if (callback != null && actionType == 4)
                        callback.onWishListRemoved();
                }

                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


    //endregion Audio Action

    public void addToLibrary(String code) {
        // Book-wish add through the current user's data manager. All four library and magazine
        // calls report to wishListListener, which picks its toast text from actionType.
        AppSession.getInstance().getCurrentUser().submitWishBook(activity, this.wishListListener, code);
    }


    public void removeFromLibrary(String code) {
        AppSession.getInstance().getCurrentUser().removeWishBook(activity, this.wishListListener, code);
    }

    // Despite the method name, this submits a magazine wish for the code, the magazine counterpart
    // of addToLibrary.
    public void downloadBook(String code) {
        AppSession.getInstance().getCurrentUser().submitWishMagazine(activity, this.wishListListener, code);
    }


    // Magazine counterpart of removeFromLibrary; it removes a magazine wish for the code.
    public void deleteBook(String code) {
        AppSession.getInstance().getCurrentUser().removeWishMagazine(activity, this.wishListListener, code);
    }

    // Marks the menu checked according to whether the item with this code is wished; the result
    // arrives asynchronously.
    public void checkWishState(final String code, final FilterDropdown menu) {
        this.fetchWishState(code, menu);
    }

    // Turns a magazine code into an issue code and then checks that issue's wish state. With
    // pendingIssueAction set it uses the first result's own code and clears the flag; otherwise it
    // uses the latest issue's code.
    private void resolveIssueCode(final String code, final FilterDropdown menu) {
        if (menu != null) {
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineInfo(code);
            this.spiceManager.execute(request, "key_v3_melnevex_page_detial" + code, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    SpiceRequestSuccess((MagazineRequestResult) o);
                }

                @Override
                public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {

                }

                public void SpiceRequestSuccess(MagazineRequestResult result) {
                    ShopActionHelper.this.progressDialog.hide();
                    String issueCode = null;
                    if (pendingIssueAction) {
                        pendingIssueAction = false;
                        // Each link of the chain is null-checked or size-checked, so an empty or
                        // partial response leaves issueCode null and nothing further is requested.
                        if (result!= null && result.getResult() != null && result.getResult().size() !=0 && result.getResult().get(0).getCode() != null)
                            issueCode = result.getResult().get(0).getCode();
                    } else {
                        if (result!= null && result.getResult() != null && result.getResult().size() !=0 && result.getResult().get(0).getLatestIssueInfo() != null && result.getResult().get(0).getLatestIssueInfo().getCode() != null)
                            issueCode = result.getResult().get(0).getLatestIssueInfo().getCode();
                    }
                    if (issueCode != null)
                        fetchWishState(issueCode, menu);
                }
            });
        }
    }

    // Reads the code after "?id=" in a shop URL. For example, ".../issue?id=A1" checks A1
    // directly, while ".../magazine?id=M7" first resolves M7 to an issue code. URLs with neither
    // marker are ignored.
    public void checkWishStateFromUrl(String url, final FilterDropdown menu) {
        boolean isIssue = url.contains("issue?id=");
        boolean isMagazine = url.contains("magazine?id=");
        int startIndex = url.indexOf("?id=");
        // Everything after "?id=" is taken, so "magazine?id=M7&x=1" yields the code "M7&x=1".
        String code = url.substring(startIndex + "?id=".length(), url.length());
        if (isIssue)
            checkWishState(code, menu);
        else if (isMagazine)
            resolveIssueCode(code, menu);
    }


    // Asks the shop service whether the user wishes for the item and sets the menu's checked
    // state. Nothing is sent when menu is null, and failures leave the menu unchanged.
    public void fetchWishState(final String code, final FilterDropdown menu) {
        if (menu != null) {
            // No cache key is given, so the state is fetched fresh on every call rather than
            // served from the 2-hour detail cache.
            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetIsUserWishInfo(this.itemType, code);
            this.spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    SpiceRequestSuccess((ObIsUerWishRequestResult) o);
                }

                @Override
                public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {

                }

                public void SpiceRequestSuccess(ObIsUerWishRequestResult result) {
                    if (itemType == 1)
                    menu.setChecked(result.getResultBook());
                    else
                    menu.setChecked(result.getResultMagazine());
                }
            });
        }
    }

    // Sets the menu from the audio wish-list check service, not from a purchase record. The code
    // must be numeric, because Integer.valueOf throws on any other text.
    public void fetchPurchaseState(String code, final FilterDropdown menu) {
        if (menu != null) {

            String key = SessionManager.getInstance().getSession().getAccount().getUser().getToken();
            int userId = SessionManager.getInstance().getSession().getAccount().getUser().getId();

            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getWishListService().checkWishList(key, 2, userId, AppConfig.appFolderName, Integer.valueOf(code));
            this.spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
                @Override
                public void onRequestSuccess(Object o) {
                    SpiceRequestSuccess((AudioStatusResponse) o);
                }

                @Override
                public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {

                }

                public void SpiceRequestSuccess(AudioStatusResponse result) {
                    menu.setChecked(result.getData().isValue());

                }
            });
        }
    }

    // Fetches share info for the audio id found in the last URL segment. The response is cached
    // for 2 hours under the audio-share key; nothing else happens on success.
    public void shareAudio(final String fullUrl) {

        int backLength = fullUrl.split("/").length - 1;
        // Uses the same last-segment rule as openBookFromUrl. All audio share paths share the key
        // prefix "key_v3_melnevex_audio_share_detial" followed by the id.
        final String url = fullUrl.split("/")[backLength];

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getAudioService().requestShareInfo(url, AppConfig.appFolderName);
        this.spiceManager.execute(request, "key_v3_melnevex_audio_share_detial" + url, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioShareResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(AudioShareResponse result) {
            }
        });
    }


    // Callback for the secondary ("later") button of the sample dialog. It does nothing, so that
    // choice only closes the dialog.
    private DialogHelper.SecondaryCallback sub_Callback = new DialogHelper.SecondaryCallback() {

        @Override
        public void onSelected() {
        }
    };

    //---------- On Sample and Purchase
    private void loginThenShowBook(BookRequestResult bookResult) {
        // Samples require a signed-in session; otherwise the user is told to log in and sent to
        // the navigator's login screen, and no sample is added.
        if (SessionManager.getInstance().getSession().isLoggedIn() == true)
            this.showSampleIssueFromResult(bookResult);
        else {
            Toast toast = Toast.makeText(this.activity, "Please Login", Toast.LENGTH_SHORT);
            toast.show();
            ShopManager.getInstance().getNavigator().showLogin();
        }
    }

    //region Normal Share
    private void showBookDialog(BookInfo bookInfo) {

        // Not cancelable, so the user must leave through the dialog's own controls.
        FacebookShareDialog d = new FacebookShareDialog(this.activity, bookInfo, this.itemType);
        d.setCancelable(false);
        d.show(this.activity.getSupportFragmentManager(), "");
    }

    // Loads share data for the audio id, served from the 2-hour cache when present, and shows the
    // share dialog. source is read when the response arrives, so setSource must be called before
    // then.
    public void showAudioShareDialog(final AudioBookDetail bookDetail) {

        final String url = "" + bookDetail.getAudioID();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getAudioService().requestShareInfo(url, AppConfig.appFolderName);
        this.spiceManager.execute(request, "key_v3_melnevex_audio_share_detial" + url, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioShareResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(AudioShareResponse result) {
                final FacebookShareDialogForItem d = new FacebookShareDialogForItem(activity, result.getData(), AppConfig.appFolderName, source);
                d.show(activity.getSupportFragmentManager(), "");
            }
        });


    }

    // Shares the link from the audio share info. It first targets the Twitter app package
    // directly; when that app is missing, ActivityNotFoundException leads to the web tweet intent.
    private void shareToTwitter(final AudioBookDetail bookDetail) {
        final String url = "" + bookDetail.getAudioID();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getAudioService().requestShareInfo(url, AppConfig.appFolderName);
        this.spiceManager.execute(request, "key_v3_melnevex_audio_share_detial" + url, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioShareResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(AudioShareResponse result) {

                // The concatenation with "" turns a null link into the text "null" instead of
                // throwing.
                String twitterShareText = "" + result.getData().getLinkUrl();
                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TITLE, twitterShareText);
                shareIntent.putExtra(Intent.EXTRA_TEXT, twitterShareText);
                shareIntent.setType("text/plain");
                shareIntent.setPackage("com.twitter.android");

                try {
                    activity.startActivity(shareIntent);

                } catch (ActivityNotFoundException e) {

                    //Try link a intent
                    shareIntent = null;
                    try {
                        // The same encoded text is sent as both the text and t query parameters of
                        // the web intent.
                        shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(twitterShareText, "UTF-8") + "&t=" + URLEncoder.encode(String.valueOf(twitterShareText), "UTF-8")));
                    } catch (UnsupportedEncodingException ie) {
                        ie.printStackTrace();
                    }
                    activity.startActivity(shareIntent);

                }
            }
        });
    }

    // Generic text share: ACTION_SEND with no package or chooser, so the system picks the handler.
    // Title and link come from the share-info response.
    private void shareAudioViaIntent(final AudioBookDetail bookDetail) {
        final String url = "" + bookDetail.getAudioID();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getAudioService().requestShareInfo(url, AppConfig.appFolderName);
        this.spiceManager.execute(request, "key_v3_melnevex_audio_share_detial" + url, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioShareResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(AudioShareResponse result) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TITLE, result.getData().getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, result.getData().getLinkUrl());

                activity.startActivity(shareIntent);
            }
        });
    }

    // Builds the same intent as shareAudioViaIntent; it is reached through actionType 10 instead
    // of 9.
    private void shareAudioGeneric(final AudioBookDetail bookDetail) {
        final String url = "" + bookDetail.getAudioID();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = SessionManager.getInstance().getService().getAudioService().requestShareInfo(url, AppConfig.appFolderName);
        this.spiceManager.execute(request, "key_v3_melnevex_audio_share_detial" + url, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioShareResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
            }

            public void SpiceRequestSuccess(AudioShareResponse result) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TITLE, result.getData().getTitle());
                shareIntent.putExtra(Intent.EXTRA_TEXT, result.getData().getLinkUrl());

                activity.startActivity(shareIntent);
            }
        });
    }

    // Runs ShareHelper.shareByTwitter for the book; reached through actionType 8.
    private void showBookPreview(BookInfo bookInfo) {
        ShareHelper shareHelper = new ShareHelper(this.activity, bookInfo, this.itemType);
        shareHelper.shareByTwitter();
    }

    // Runs ShareHelper.shareByLine for the book; reached through actionType 9.
    private void showBookDownload(BookInfo bookInfo) {
        ShareHelper shareHelper = new ShareHelper(this.activity, bookInfo, this.itemType);
        shareHelper.shareByLine();
    }

    // Runs ShareHelper.shareByEmail for the book; reached through actionType 10.
    private void showBookRead(BookInfo bookInfo) {
        ShareHelper shareHelper = new ShareHelper(this.activity, bookInfo, this.itemType);
        shareHelper.shareByEmail();
    }


    // Shared result handler for the four library and magazine wish calls. On success it refreshes
    // the follow wish list and raises onWishListRemoved under code 4.
    private UserDataManager.Callback<UserWishListInfo> wishListListener = new UserDataManager.Callback<UserWishListInfo>() {
        @Override
        public void onResult(Result<UserWishListInfo> result) {
            if (result.isSuccess()) {
                FollowManager.getInstance().refreshWishList();
                if (callback != null && actionType == 4)
                    callback.onWishListRemoved();

                // Builds the toast prefix. A reply of "Success" shows "Add Wishlist Success" under
                // code 3, "Remove Wishlist Success" under code 4, and just "Success" otherwise.
                // Any other server message is shown as it is.
                String act = "";
                int action = actionType;
                if (action == 3)
                    act = "Add Wishlist ";
                else if (action == 4)
                    act = "Remove Wishlist ";

                if (result.getValue().getMessage().equals("Success")) {
                    Toast.makeText(activity, act + "Success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast t = Toast.makeText(activity, result.getValue().getMessage(), Toast.LENGTH_SHORT);
                    t.show();
                }
            } else {
                Toast t = Toast.makeText(activity, "Connect to service not success.", Toast.LENGTH_SHORT);
                t.show();
            }


        }
    };


    // Of these callbacks, only onNetworkError acts. It opens the payment method dialog on
    // this helper's SpiceManager.
    private ShopViewCallbacks viewCallbacks = new ShopViewCallbacks() {
        @Override
        public void onLogin() {
        }

        @Override
        public void onRetry() {

        }

        @Override
        public void onEmptyState() {
        }

        @Override
        public void onDataLoaded() {
        }

        @Override
        public void onPageChanged(int secondaryFavType) {

        }

        @Override
        public void onBackPressed() {

        }
        @Override
        public void onWidgetSelected(WidgetInfo widgetInfo, int badgeType) {

        }
        @Override
        public void onNetworkError() {
            PaymentMethodDialog dialog = new PaymentMethodDialog(activity, spiceManager);
            dialog.show(activity.getSupportFragmentManager(), "");
        }

        @Override
        public void onSettings() {

        }

        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onSearch() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onHelp() {

        }

        @Override
        public void setLoadingVisible(String action, boolean isShow) {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onLogout() {

        }

        @Override
        public void onBookClicked(BookInfo book, int purchaseType) {

        }

        @Override
        public void onStop() {

        }


        @Override
        public void onRefresh() {
        }

        @Override
        public void onScrolledToEnd() {
        }

        @Override
        public void onClose() {
        }


        @Override
        public void onLinkOpened(String url, String title, int relatedItemType) {
        }

        @Override
        public void onShelfItemClicked(View v, String url, String title, int badgeType) {

        }

        @Override
        public void onShelfItemMenu(View v, String url, String title, int badgeType) {


        }

        @Override
        public void onShelfItemDetails(View v, String url, String title, int badgeType) {

        }

        @Override
        public void onShelfItemLongClicked(View v, String url, String title, int badgeType) {

        }

        @Override
        public void onShelfItemDownloaded(View v, String url, String title, int badgeType) {

        }
        @Override
        public void onShelfItemPreview(View v, String url, String title, int badgeType) {

        }

        @Override
        public void onShelfItemRemoved(View v, String url, String title, int badgeType) {

        }

        @Override
        public void onShelfItemFavorite(View v, String url, String title, int badgeType) {

        }

        @Override
        public void showMessage(String message) {

        }

        @Override
        public void onItemRangeChanged(int firstVisibleItem, int visibleItemCount) {

        }

    };


    // Book list held across the asynchronous billing setup and inventory query, so the listener
    // updates the same BookInfo objects it then passes to the dialog.
    private List<BookInfo> booksToPurchase;
    private void purchaseBooks(BookRequestResult bookResult) {
        this.startPurchase(bookResult.getResult());
    }

    // Keeps the magazine details so that showPurchaseDialog can pass them to PriceListDialog, and
    // so that later issue loads skip refetching them.
    private void storeResultAndPurchase(MagazineRequestResult result, List<BookInfo> purchaseBooks) {
        this.magazineResult = result;
        this.startPurchase(purchaseBooks);
    }

    // Created per member purchase attempt and kept in a field, because the anonymous setup
    // listener calls it after setup finishes.
    private BillingHelper billingHelper;

    // Three paths. A non-Play build opens the price dialog directly. A Play build with a member
    // account queries Play for the first book's first INAPP SKU and applies that price before the
    // dialog. A Play build with a non-member account asks the server whether the SKU may be
    // bought.
    private void startPurchase(List<BookInfo> books) {
        boolean isMember = SessionManager.getInstance().getSession().getAccount().isMember();
        if (AppConfig.isGooglePlayBuild()) {
            if (isMember) {
                this.progressDialog.show(false, this.activity.getString(R.string.cp_book_loading));
                this.booksToPurchase = books;
                final List< String> skus = new ArrayList<String>();
                // Only the first book's first INAPP price entry is used. An empty book list or
                // missing INAPP entry throws here, before the dialog is shown.
                final String book = ((PriceInfo) this.booksToPurchase.get(0).getSubListPricesByMethod("INAPP").get(0)).getInAppID();
                skus.add(book);

                this.billingHelper = new BillingHelper(activity, 0);
                this.billingHelper.setListener(new BillingHelper.SetupListener() {
                    @Override
                    public void onSetupFinished(int state) {

                        billingHelper.queryInventory(skus, new IabHelper.QueryInventoryListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                progressDialog.hide();
                                // On a failed query the dialog is only hidden; no message is shown
                                // and no purchase dialog opens.
                                if (!result.isFailure()) {
                                    String priseForLog = inventory.getSkuDetails(book).getPrice();

                                    // Play reports micro-units. For example, priceMicros "1990000"
                                    // divided by 1000000 gives 1.99, which replaces the stored
                                    // price, and the formatted text replaces the price text.
                                    Double priceFroPlaySdk = Double.parseDouble(inventory.getSkuDetails(book).getPriceMicros());

                                    Log.d("Audio.Billing.Sameple", "Price : " + priseForLog);
                                    ((PriceInfo) booksToPurchase.get(0).getSubListPricesByMethod("INAPP").get(0)).setPrice(priceFroPlaySdk / 1000000);
                                    ((PriceInfo) booksToPurchase.get(0).getSubListPricesByMethod("INAPP").get(0)).setPriceText(priseForLog);

                                    showPurchaseDialog(ShopActionHelper.this.booksToPurchase, isMember);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSetupFailed() {
                        progressDialog.hide();
                        Toast.makeText(activity, "Connect to service not success.", Toast.LENGTH_SHORT).show();
                    }
                });
                billingHelper.startSetup();
            } else {

                // The value held in price is the INAPP SKU id, and the book code is passed as the
                // widget id for BuyActivity.
                String price = ((PriceInfo) books.get(0).getSubListPricesByMethod("INAPP").get(0)).getInAppID();
                this.checkCanPurchase(String.valueOf(books.get(0).getCode()), price);
            }
        } else {
            this.showPurchaseDialog(books, isMember);
        }
    }

    // Asks the shop service whether the Play product may be bought. It uses its own loading
    // dialog, separate from progressDialog, so the two do not interfere.
    private void checkCanPurchase(final String widgetId, final String skuId) {
        final LoadingDialogHelper loading = new LoadingDialogHelper(activity);
        loading.show(false, activity.getResources().getString(R.string.cp_book_loading));
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestCanPurhcaseProductGooglePlay(skuId);

        this.spiceManager.execute(request, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((CanPurchaseProductGooglePlayRequestResult) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {
                if (e.toString() != null) {
                    Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                }
                loading.hide();
            }

            public void SpiceRequestSuccess(CanPurchaseProductGooglePlayRequestResult result) {
                loading.hide();
                if (result != null && result.getResult() != null) {
                    // Result code 0 means purchase allowed and opens BuyActivity. Any other code
                    // shows the server message when there is one and otherwise does nothing.
                    if (result.getResult().getResultCode() == 0) {
                        openBuyActivity(widgetId, skuId);
                    } else {
                        if (result.getResult().getMessage() != null)
                            Toast.makeText(activity, result.getResult().getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    // Builds two lists for the first book: every payment method (for test users), and the methods
    // for the configured account name. An account name other than the three listed leaves
    // priceList empty.
    private void showPurchaseDialog(List<BookInfo> myBooks, boolean isMember) {
        List<PriceInfo> priceList = new ArrayList<PriceInfo>();
        List<PriceInfo> AllMethod = new ArrayList<PriceInfo>();

        List<PriceInfo> list = myBooks.get(0).getSubListPricesAllMethodForUserTest();
        // The entries are copied into AllMethod before list is cleared, so AllMethod keeps them.
        AllMethod.addAll(list);
        list.clear();
        if (AppConfig.accountName.equals("AISWEB_TH")) {
            list = myBooks.get(0).getSubListPricesForNonUsertest_AIS_WEBTH_Method();
        } else if (AppConfig.accountName.equals("WEB_TH")) {
            list = myBooks.get(0).getSubListPricesForNonUsertestByMethod("WEB_TH");
        } else if (AppConfig.accountName.equals("WEB_PHP")) {
            list = myBooks.get(0).getSubListPricesForNonUsertestByMethod("WEB_PHP");
        }

        priceList.addAll(list);

        PriceListDialog f = new PriceListDialog(this.activity, myBooks, this.itemType, isMember, this.magazineResult, AllMethod, priceList, this.spiceManager, activity.getSupportFragmentManager());
        f.show(this.activity.getSupportFragmentManager(), "");
        // Attached after show; only onNetworkError in viewCallbacks acts, by opening the payment
        // method dialog.
        f.setDialogListener(this.viewCallbacks);
    }


    // Starts the purchase screen. BuyActivity reads the SKU, widget id and item type from these
    // extras.
    private void openBuyActivity(String itemId, String skuId) {
        Intent hub = new Intent(activity, BuyActivity.class);
        hub.putExtra("buy_sku", skuId);
        hub.putExtra("buy_widget_id", itemId);
        hub.putExtra("buy_type", this.itemType);
        activity.startActivity(hub);
    }

    // Opens a MagazineOpenDialog for the book that cannot be dismissed by touching outside;
    // reached through actionType 13.
    private void showBookSheet(BookInfo result) {
        MagazineOpenDialog dialog = new MagazineOpenDialog(this.activity, this.activity, "", result, 1);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    //endregion


    public void setMagazineResult(MagazineRequestResult result) {
        this.magazineResult = result;
    }

    // ------------- Show Sample -------------------- //
    private void showSampleIssueFromResult(BookRequestResult result) {
        this.showSampleIssue(result.getResult());
    }

    // Turns the first book into a sample MagazineIssueInfo, adds it to the shelf tab, and offers
    // to download it now. An empty list throws at get(0).
    public void showSampleIssue(List<BookInfo> bookResult) {
        BookInfo bookInfo = bookResult.get(0);
        final MagazineIssueInfo issue = new MagazineIssueInfo();
        issue.setCoverUrl(bookInfo.getCoverUrl());
        issue.setMagazineIssueCode(bookInfo.getCode());
        issue.setMagazineName(bookInfo.getMagazineName());
        issue.setMagazineType(bookInfo.getMagazineType());
        issue.setIssueName(bookInfo.getIssueName());

        issue.setHeadCode(bookInfo.getHeadCode());
        // A fixed issue date is parsed; if parsing fails the date is left unset and the sample is
        // still added.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Date theDate;
        try {
            theDate = format.parse("2014/01/01");
            issue.setIssueDate(theDate);
        } catch (Exception e) {

        }
        issue.setSample(true);

        // The shelf fragment is looked up by the tab-title tag; when that tab has not been
        // created, nothing is added and the user gets a failure toast.
        ShelfTabFragment shelfFrag = (ShelfTabFragment) this.activity.getSupportFragmentManager().findFragmentByTag(this.activity.getResources().getString(R.string.tab_shelf));
        if (shelfFrag != null) {
            shelfFrag.addIssue(issue);

            Resources re = this.activity.getResources();
            DialogHelper.showDialog(this.activity, true, "", bookInfo.getMagazineName() + re.getString(R.string.mg_alert_dialog_download_sample), re.getString(R.string.mg_alert_dialog_download), re.getString(R.string.mg_alert_dialog_later), true, true, new DialogHelper.PrimaryCallback() {
                @Override
                public void onSelected() {
                    // The download-progress dialog is handed to OfflineStorageManager, and
                    // touching outside cannot dismiss it while the sample downloads.
                    final Dialog MagDialog = new MagazineOpenDialog(
                            activity, activity.getString(R.string.mg_open_dialog_downloading_sample));
                    MagDialog.setCanceledOnTouchOutside(false);
                    MagDialog.show();
                    OfflineStorageManager.getInstance().startDownloadIfAllowed(null, issue, null, MagDialog);
                }

            }, sub_Callback);
        } else {
            Toast toast = Toast.makeText(this.activity, "Can't get sample book.", Toast.LENGTH_SHORT);
            toast.show();
        }
    }


    // Stores the magazine details first, so a purchase started from the preview can reuse them,
    // then opens the preview with viewCallbacks.
    private void showMagazineDialog(MagazineRequestResult magazineRequestResult, BookInfo book) {
        this.magazineResult = magazineRequestResult;
        PreviewDialog previewDialog = new PreviewDialog(this.activity, this.activity, book, this.activity.getSupportFragmentManager(), magazineRequestResult);
        previewDialog.setCallback(this.viewCallbacks);
        previewDialog.show();
    }

    // Set by setSource and read only when the audio share dialog is built.
    private String source;

    public void setSource(String source) {
        this.source = source;
    }

    // Notified after wish-list changes: onWishListAdded only from addToWishList under code 3,
    // onWishListRemoved from the audio and library paths under code 4.
    public interface ActionCallback {
        public void onWishListAdded();

        public void onWishListRemoved();
    }


    //region Audio Widget Area
    public void loadAudioWidget(String code) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidgetDetail(code);
        this.spiceManager.execute(request, "key_v3_melnevex_audio_page_detial" + code, 1000 * 60 * 120, new com.octo.android.robospice.request.listener.RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                SpiceRequestSuccess((AudioDetailResponse) o);
            }

            @Override
            public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException e) {

            }

            public void SpiceRequestSuccess(AudioDetailResponse result) {
                ShopActionHelper.this.progressDialog.hide();
                dispatchAudioResult(result);
            }
        });
    }


    //endregion Audio Widget Area


}
