/*
 * Turns a deep-link string into a screen or an action. handleUri lowercases the link, builds
 * prefix strings from its scheme and takes the first branch that matches. Shop links start cached
 * RoboSpice requests whose listeners fill the shared BookDetailFragment and swap it into
 * R.id.fragment_container; widget and audio links load list fragments the same way. Most other
 * sections are forwarded to NavigationActions, web addresses open a browser, and promotion links
 * open a share screen or redeem a code. bookType, selectedIssue, widgets, widgetIndex and
 * displayMode are instance state that the listeners read only when a response arrives.
 */
package melnevex.libv3.utilities;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.util.List;

import melnevex.lib.config.AppConfig;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import melnevex.lib.data.RedeemInfo;
import melnevex.lib.download.AppSession;
import melnevex.lib.download.RequestTask;
import melnevex.lib.download.Result;
import melnevex.lib.download.ResultCallback;
import melnevex.lib.ookbeeme.service.audio.AudioDetailResponse;
import melnevex.libv3.R;
import melnevex.libv3.callback.NavigationActions;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.BookRequestResult;
import melnevex.libv3.service.shop.MagazineIssueRequestResult;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObAudioWidgetCoreRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.service.shop.WidgetRequestResult;
import melnevex.libv3.ui.audiobook.detail.AudioBookDetailFragment;
import melnevex.libv3.ui.audiolist2.AudioListFragment;
import melnevex.libv3.ui.base.FragmentTabs;
import melnevex.libv3.ui.base.dialog.LoadingDialogHelper;
import melnevex.libv3.ui.topseller.BookDetailFragment;
import melnevex.libv3.ui.widget.WidgetListFragment2;

public class DeepLinkRouter {

    /**
     * Handed to topSellerPanel together with widgetIndex when book or magazine data arrives; null
     * until setWidgets is called.
     */
    private List<WidgetInfo> widgets = null;
    private int widgetIndex = 0;
    private FragmentActivity activity;
    private LoadingDialogHelper progressDialog;
    /**
     * Shared detail fragment that the book and magazine listeners fill and showTab displays. The
     * two-argument constructor leaves it null, so shop book and magazine links need one of the
     * other constructors.
     */
    private BookDetailFragment topSellerPanel;
    private SpiceManager spiceManager;
    /**
     * Only the four-argument constructor sets this. While it is null, the section links (message,
     * top charts, wishlist, book, audio and the rest) do nothing.
     */
    private NavigationActions navigator;

    /**
     * Title pushed onto FragmentTabs for the next screen. The shop branches prefix it with a
     * section name, and the listeners fall back to the title in the response when it is empty.
     */
    private String bookType;
    /**
     * Issue found by loadMagazineIssue; when set, showMagazine displays it instead of the
     * magazine's latest issue.
     */
    private BookInfo selectedIssue;
    /**
     * Passed to AudioListFragment and WidgetListFragment2 when their responses arrive.
     */
    private int displayMode;


    /**
     * Every constructor ends with ensureDialog, because handleUri and the load methods call
     * showProgress and hideProgress on progressDialog without a null check.
     */
    public DeepLinkRouter(final FragmentActivity fragmentActivity, SpiceManager sm, BookDetailFragment bookDetail) {

        activity = fragmentActivity;
        spiceManager = sm;
        topSellerPanel = bookDetail;

        ensureDialog();
    }
    public DeepLinkRouter(final FragmentActivity fragmentActivity, SpiceManager sm) {

        activity = fragmentActivity;
        spiceManager = sm;

        ensureDialog();
    }
    public DeepLinkRouter(final FragmentActivity fragmentActivity, SpiceManager sm, BookDetailFragment bookDetail, NavigationActions nav) {

        activity = fragmentActivity;
        spiceManager = sm;
        topSellerPanel = bookDetail;

        navigator = nav;

        ensureDialog();
    }

    /**
     * Requests the audio detail for audioId without a cache key. On success it replaces the
     * container with an AudioBookDetailFragment, titled by titleName or, when that is null or
     * empty, by the response title. On failure it only hides the progress dialog.
     */
    public void openAudioWidget(String audioId, String titleName) {

        this.bookType = titleName;

        showProgress();
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidgetDetail(audioId);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                hideProgress();
            }

            @Override
            public void onRequestSuccess(Object widgetRequestResult) {
                showAudioBook((AudioDetailResponse) widgetRequestResult);
            }

            public void showAudioBook(AudioDetailResponse audioBookResult) {

                AudioBookDetailFragment audioBook = new AudioBookDetailFragment();
                hideProgress();
                audioBook.setSelectedItem(audioBookResult);

                if (bookType == null || bookType.equals("")) {
                    bookType = audioBookResult.getData().getTitle();
                }

                FragmentTabs.showBackTitle(bookType);
                FragmentTabs.pushTitle(bookType);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, audioBook);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });

    }

    /**
     * Sets the title first, so the listener in loadAudioWidget uses it instead of the server
     * title; the whole deep link is sent as the widget id.
     */
    public void openDeepLinkWithTitle(String deepLink, String title) {
        this.bookType = title;

        loadAudioWidget(deepLink);
    }

    private void loadAudioWidget(final String idWithSort) {

        showProgress();

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestAudioWidget(idWithSort);
        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                hideProgress();
            }

            @Override
            public void onRequestSuccess(Object widgetRequestResult) {
                showAudioWidget((ObAudioWidgetCoreRequestResult) widgetRequestResult);
            }

            public void showAudioWidget(ObAudioWidgetCoreRequestResult audioWidgetResult) {

                hideProgress();

                // displayMode is read here, when the response arrives, not when the request was
                // made.
                AudioListFragment audioFragment = new AudioListFragment(audioWidgetResult, displayMode, idWithSort);

                if (bookType == null || bookType.equals("")) {
                    bookType = audioWidgetResult.getResult().getTitle();
                }

                FragmentTabs.showBackTitle(bookType);
                FragmentTabs.pushTitle(bookType);
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, audioFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });

    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Stored for the book and magazine listeners, which read these fields when their responses
     * arrive rather than when the request is sent.
     */
    public void setWidgets(List<WidgetInfo> widgets, int widgetIndex) {
        this.widgets = widgets;
        this.widgetIndex = widgetIndex;
    }

    public boolean handleUri(String deepLink, String titleName) {
        showProgress();
        try {
            // The progress dialog is already showing, so it is hidden before the early return.
            if (deepLink == null || deepLink.equals("")) { hideProgress(); return false; }
        } catch (Exception e) {
        }

        reset();

        // From here on bookType is never null, which openShop relies on when it calls
        // bookType.equals.
        bookType = titleName;
        if(titleName == null) bookType = "";

        if (deepLink.indexOf("://") < 0) {
            hideProgress();
            return false;
        }
        String contentType = deepLink.substring(0, deepLink.indexOf("://")).toLowerCase();

        String deepLinkDecoded = deepLink.toLowerCase();

        String scheme = contentType + "://";
        String kShop = contentType + "://shop/";
        String kLibrary = contentType + "://library/";
        String kMessage = contentType + "://message/";
        String kPromotion = contentType + "://promotion";
        String kTopCharts = contentType + "://topcharts/";
        String kFlollowList = contentType + "://followlist/";
        String kWishlist = contentType + "://wishlist/";
        String kCategories = contentType + "://categories/";
        String kBrowse = contentType + "://browse/";
        String kBook = contentType + "://book/";
        String kMagazine = contentType + "://magazine/";
        String kNews = contentType + "://news/";
        String kAudio = contentType + "://audio/";
        String kLibraryAll = contentType + "://libraryall/";
        String kLibraryReading = contentType + "://libraryreading/";

        if (deepLinkDecoded.contains("web:")) {
            hideProgress();
            return true;
        } else if (deepLinkDecoded.contains(kShop)) {
            openShop(deepLink);
            return true;
        } else if (deepLinkDecoded.contains(kLibrary)) {
            hideProgress();
            return true;
        } else if (deepLinkDecoded.contains("widget")) {
            openWidget(deepLink);
            return true;
        } else if (deepLinkDecoded.contains("www.")) {
            hideProgress();

            if (!deepLinkDecoded.contains("http")) {
                deepLink = "http://" + deepLink.substring(scheme.length(), deepLink.length());
            }
            Uri uriUrl = Uri.parse(deepLink);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            activity.startActivity(launchBrowser);
            return true;
        } else if (deepLinkDecoded.startsWith("http")) {
            hideProgress();

            Uri uriUrl = Uri.parse(deepLink);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            activity.startActivity(launchBrowser);
            return true;
        } else if (deepLinkDecoded.contains(kMessage)) {
            openMessage(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kPromotion)) {
            openPromotion(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kTopCharts)) {
            openTopCharts(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kFlollowList)) {
            openFollowList(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kWishlist)) {
            openWishlist(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kCategories)) {
            openCategories(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kBrowse)) {
            openBrowse(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kBook)) {
            openBook(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kMagazine)) {
            openMagazine(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kNews)) {
            openNews(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kAudio)) {
            openAudio(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kLibraryAll)) {
            openLibraryAll(deepLinkDecoded);
        } else if (deepLinkDecoded.contains(kLibraryReading)) {
            openLibraryReading(deepLinkDecoded);
        }
        else if(deepLinkDecoded.contains("://u/s/")||deepLinkDecoded.contains("://u/sp/"))
        {
            String contentTag = "promotion_share_before_get_book";
            handlePromotion(deepLink, contentTag);
        }
        else if(deepLinkDecoded.contains("://u/r/"))
        {
            String contentTag = "promotion_get_book";
            handlePromotion(deepLink,contentTag);
        }
        // Reached by every navigator and promotion branch and by links that match nothing, so
        // these report false even when an action was started.
        hideProgress();
        return false;
    }

    private void openLibraryAll(String promotionDecoded) {
        int index = promotionDecoded.indexOf("libraryall/");
        String query = promotionDecoded.substring(index + "libraryall/".length());
        if (navigator != null) navigator.showLibraryAll(query);
    }

    private void openLibraryReading(String promotionDecoded) {
        int index = promotionDecoded.indexOf("libraryreading/");
        String query = promotionDecoded.substring(index + "libraryreading/".length());
        if (navigator != null) navigator.showLibraryReading(query);
    }

    private void openAudio(String promotionDecoded) {
        int index = promotionDecoded.indexOf("audio/");
        String query = promotionDecoded.substring(index + "audio/".length());
        if (navigator != null) navigator.showAudio(query);
    }

    private void openBook(String promotionDecoded) {
        int index = promotionDecoded.indexOf("book/");
        String query = promotionDecoded.substring(index + "book/".length());
        if (navigator != null) navigator.showBook(query);
    }

    private void openMagazine(String promotionDecoded) {
        int index = promotionDecoded.indexOf("magazine/");
        String query = promotionDecoded.substring(index + "magazine/".length());
        if (navigator != null) navigator.showMagazine(query);
    }

    private void openNews(String promotionDecoded) {
        int index = promotionDecoded.indexOf("news/");
        String query = promotionDecoded.substring(index + "news/".length());
        if (navigator != null) navigator.showNews(query);
    }

    private void openCategories(String promotionDecoded) {
        int index = promotionDecoded.indexOf("categories/");
        String query = promotionDecoded.substring(index + "categories/".length());
        if (navigator != null) navigator.showCategories(query);
    }

    private void openBrowse(String promotionDecoded) {
        int index = promotionDecoded.indexOf("browse/");
        String query = promotionDecoded.substring(index + "browse/".length());
        if (navigator != null) navigator.showBrowse(query);
    }

    private void openWishlist(String promotionDecoded) {
        int index = promotionDecoded.indexOf("wishlist/");
        String query = promotionDecoded.substring(index+ "wishlist/".length());
        if (navigator != null) navigator.showWishlist(query);

    }

    private void openFollowList(String promotionDecoded) {
        int index = promotionDecoded.indexOf("followlist/");
        String query = promotionDecoded.substring(index + "followlist/".length());
        if (navigator != null) navigator.showFollowList(query);
    }

    private void openTopCharts(String promotionDecoded) {
        int index = promotionDecoded.indexOf("topcharts/");
        String query = promotionDecoded.substring(index+ "topcharts/".length());
        if (navigator != null) navigator.showTopCharts(query);
    }

    /**
     * The link is not parsed; the promotion screen is requested with no arguments.
     */
    private void openPromotion(String promotionDecoded) {
        if (navigator != null) navigator.showPromotion();
    }

    private void openMessage(String promotionDecoded) {
        if (promotionDecoded.contains("news/")) {
            int index = promotionDecoded.indexOf("news/");
            String query = promotionDecoded.substring(index+ "news/".length());

            if (navigator != null) navigator.showMessage(false, query);
        } else if (promotionDecoded.contains("inbox/")) {
            int index = promotionDecoded.indexOf("inbox/") + "inbox/".length();
            String query = promotionDecoded.substring(index);
            if (navigator != null) navigator.showMessage(true, query);
        }
    }

    private void openWidget(String deepLink) {
        int index = deepLink.toLowerCase().indexOf("id=");
        String widgetID = deepLink.substring(index + "id=".length());

        if (widgetID.contains(".sort")) loadWidgetById(widgetID);
        else if (deepLink.contains("list")) loadWidgetById(widgetID + ".sort");
        else if (deepLink.contains("feature")) {
            onEmptyWidget();
        } else onEmptyWidget();
    }

    /**
     * Tests "magazine", then "book", then "audio" against the original-case link, so the first
     * word found wins. Each branch prefixes bookType with its section name, giving "BOOKS /
     * Title", or just "BOOKS" when the title is empty. subURL is the text after the section word
     * and one more character.
     */
    private void openShop(String deepLink) {

        if (deepLink.contains("magazine")) {
            if (bookType.equals("")) bookType = "MAGAZINES";
            else bookType = "MAGAZINES / " + bookType;

            int index = deepLink.indexOf("magazine") + "magazine".length() + 1;
            String subURL = deepLink.substring(index);

            String id = "";
            // Category links only extract the id; no request starts from here.
            if (subURL.contains("category")) {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
            } else if (subURL.contains("issue") || subURL.contains("pricelist")) {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
                loadMagazineIssue(id);
            } else {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
                loadMagazine(id);
            }
        } else if (deepLink.contains("book")) {
            if (bookType.equals("")) bookType = "BOOKS";
            else bookType = "BOOKS / " + bookType;
            int index = deepLink.indexOf("book") + "book".length() + 1;
            String subURL = deepLink.substring(index);

            String id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
            if (subURL.contains("category")) {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
            } else if (subURL.contains("issue") || subURL.contains("pricelist")) {

                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
                loadBook(id);

            } else {

                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
                // An id left empty, as when the link ends in "?id=", shows an error toast instead
                // of sending a request.
                if (id != null && !id.isEmpty()) {
                    loadBook(id);
                } else {
                    hideProgress();
                    showError("Can't get info.");
                }

            }
        } else if (deepLink.contains("audio")) {
            if (bookType.equals("")) bookType = "AUDIO BOOKS";
            else bookType = "AUDIO BOOKS / " + bookType;

            int index = deepLink.indexOf("audio") + "audio".length() + 1;
            String subURL = deepLink.substring(index);

            String id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
            if (subURL.contains("category")) {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
            } else if (subURL.contains("issue") || subURL.contains("pricelist")) {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
                openAudioBookStub(id);
            } else {
                id = subURL.substring(subURL.indexOf("?id=") + "?id=".length());
                if (id != null && !id.isEmpty()) {
                    openAudioBookStub(id);
                }
            }
        }
    }

    private void handlePromotion(String promotionLink, String contentTag)
    {
        if(contentTag.equals("promotion_share_before_get_book"))
        {
            // split takes a regular expression, and "p?" makes the p optional, so both "://u/s/"
            // and "://u/sp/" split the link. Element 1 is the code after the marker.
            String code = promotionLink.split("://u/sp?/")[1];
            if((code != null)&& navigator != null) navigator.showSharePromotion(code,contentTag);
        }
        else if(contentTag.equals("promotion_get_book"))
        {
            String code = promotionLink.split("://u/r/")[1];
            // Redeems with an empty notification id, so the code sent becomes "1.0;;" followed by
            // the promotion code.
            redeemPromotion("",code,"Redeem");
        }
    }

    private void openAudioBookStub(String bookId) {
    }

    public void reset() {
    }

    public void onEmptyWidget() {
    }

    public void hideProgress() {
        progressDialog.hide();
    }

    /**
     * Shows the same dialog instance each time; the listeners and early returns in handleUri close
     * it through hideProgress.
     */
    private void showProgress() {
        progressDialog.show(false,activity.getString(R.string.loading));
    }

    private void ensureDialog() {

        if (progressDialog == null) progressDialog = new LoadingDialogHelper(activity);

    }

    /**
     * Relies on the progress dialog that handleUri already showed and opens none of its own. The
     * response is cached under a key built from the widget id and expires after 7,200,000 ms,
     * which is two hours.
     */
    private void loadWidgetById(String widget) {

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestGetWidgetByID(widget);
        String cacheKey = "key_v3_melnevex_get_by_widget" + widget;
        long cacheExpiryDuration = 7200000L;
        spiceManager.execute(request, cacheKey, cacheExpiryDuration, new RequestListener() {

            @Override
            public void onRequestFailure(SpiceException exception) {
                hideProgress();
                showError("Can't get info.");
            }

            @Override
            public void onRequestSuccess(Object wrs) {

                showWidgetList((WidgetRequestResult) wrs);

            }

            public void showWidgetList(WidgetRequestResult widgets) {
                hideProgress();
                boolean isValid = true;
                // Both a null result and an exception while reading it count as invalid; either
                // way an error toast replaces the screen change.
                try {
                    if (widgets.getResult() == null) {
                        isValid = false;
                        showError("Can't get info.");
                    }
                } catch (Exception e) {
                    isValid = false;
                    showError("Can't get info.");
                }

                if (isValid)
                {
                    WidgetListFragment2 shortStoriesWidgetListPanel = new WidgetListFragment2(widgets, displayMode);

                    if (bookType == null || bookType.equals("")) {
                        bookType = widgets.getResult().getTitle();
                    }

                    FragmentTabs.showBackTitle(bookType);
                    FragmentTabs.pushTitle(bookType);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, shortStoriesWidgetListPanel);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

            }

        });

    }

    /**
     * Rebuilds the shared detail fragment before reusing it, then swaps it into the container with
     * a back-stack entry. Requires topSellerPanel to be non-null.
     */
    private void showTab(String selectedTabId) {
        topSellerPanel.rebuildContainer();

        FragmentTabs.showBackTitle(selectedTabId);
        FragmentTabs.pushTitle(selectedTabId);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, topSellerPanel);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Two-step lookup. The issue request returns a list whose first entry supplies the magazine
     * head code and is kept as selectedIssue; loadMagazine then fetches that magazine. An empty
     * list shows an error and loads nothing.
     */
    private void loadMagazineIssue(String contentID) {
        topSellerPanel.setMode(2);

        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineIssueInfo(contentID);
        String cacheKey = "key_v3_melnevex_page_detial" + contentID;
        long cacheExpiryDuration = 7200000L;
        spiceManager.execute(request, cacheKey, cacheExpiryDuration, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                hideProgress();
                showError("Can't get info.");
            }

            @Override
            public void onRequestSuccess(Object magazineIssueResult) {
                handleMagazineIssue((MagazineIssueRequestResult) magazineIssueResult);
            }

            public void handleMagazineIssue(MagazineIssueRequestResult result) {
                if (result.getResult().size() == 0) {
                    hideProgress();
                    showError("Can't get info.");
                } else {
                    String headCode = result.getResult().get(0).getHeadCode();
                    selectedIssue = result.getResult().get(0);
                    loadMagazine(headCode);
                }

            }

        });
    }

    private void loadMagazine(String contentID) {
        // Mode and item code are set on the panel before the request, and the listener later adds
        // the data.
        topSellerPanel.setMode(2);
        topSellerPanel.setItemCode(contentID);
        fetchMagazineInfo(contentID);

    }

    private void fetchMagazineInfo(String contentID) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestMagazineInfo(contentID);
        String cacheKey = "key_v3_melnevex_page_detial" + contentID;
        long cacheExpiryDuration = 7200000L;
        spiceManager.execute(request, cacheKey, cacheExpiryDuration, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                hideProgress();
                showError("Can't get info.");
            }

            @Override
            public void onRequestSuccess(Object magazineResult) {
                showMagazine((MagazineRequestResult) magazineResult);
            }

            public void showMagazine(MagazineRequestResult result) {
                hideProgress();
                // A null or empty result shows an error. The next test then requires the first
                // magazine and its latest issue to be non-null before filling the panel, and
                // prefers selectedIssue over the latest issue.
                if ((result == null) || (result.getResult() == null) || (result.getResult().size() == 0)) {
                    showError("Can't get info.");
                } else if ((result != null)
                        && (result.getResult() != null)
                        && (result.getResult().get(0) != null)
                        && (result.getResult().get(0).getLatestIssueInfo() != null)) {

                    if (selectedIssue != null) {
                        topSellerPanel.setMagazineData(result, selectedIssue, widgets, widgetIndex);
                    } else {
                        topSellerPanel.setMagazineData(result, result.getResult().get(0).getLatestIssueInfo(), widgets, widgetIndex);
                    }
                    showTab(bookType);

                } else {
                    showError("Can't get info.");
                }

            }

        });
    }

    private void loadBook(String contentID) {
        // Books use mode 1; the magazine paths use mode 2.
        topSellerPanel.setMode(1);
        topSellerPanel.setItemCode(contentID);
        fetchBookInfo(contentID);
    }

    private void fetchBookInfo(String contentID) {
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestBookInfos(contentID);
        String cacheKey = "key_v3_melnevex_page_detial" + contentID;
        long cacheExpiryDuration = 7200000L;
        spiceManager.execute(request, cacheKey, cacheExpiryDuration, new RequestListener() {
            @Override
            public void onRequestFailure(SpiceException exception) {
                hideProgress();
                showError("Can't get info.");
            }

            @Override
            public void onRequestSuccess(Object bookResult) {

                showBook((BookRequestResult) bookResult);

            }

            public void showBook(BookRequestResult result) {
                hideProgress();
                // An empty result list shows an error instead of the detail tab. widgets and
                // widgetIndex are taken as they stand when the response arrives.
                if (result.getResult().size() == 0) {
                    showError("Can't get info.");
                } else {
                    topSellerPanel.setBooksAndWidgets(result.getResult(), widgets, widgetIndex);
                    showTab(bookType);
                }
            }

        });
    }

    /**
     * Uses its own LoadingDialogHelper instead of progressDialog. A null notificationID becomes
     * empty, so with promotionCode "ABC" the sent code is "1.0;;ABC". A null or empty
     * promotionCode shows a toast and sends nothing.
     */
    private void redeemPromotion(final String notificationID,
                                 final String promotionCode,
                                 String contentName) {
        final LoadingDialogHelper dialog = new LoadingDialogHelper(activity);
        String code = notificationID;
        if (code == null) code = "";
        if ((promotionCode == null) || (promotionCode.equals(""))) {
            Toast.makeText(activity, "Invalid promotionCode", Toast.LENGTH_SHORT).show();
        } else {
            code = "1.0" + ";" + code + ";" + promotionCode;

            RequestTask<RedeemInfo> redeemRequest = AppSession.getInstance().getApiClient().redeem(
                        code,
                        "",
                        contentName);
            dialog.show(false,activity.getResources().getString(R.string.loading));

            ResultCallback<RedeemInfo> redeemInfoResultCallback = new ResultCallback<RedeemInfo>() {
                    @Override
                    public void onResult(Result<RedeemInfo> result) {

                        dialog.hide();

                        // There are two levels of success. result.isSuccess() covers the call
                        // itself, and redeemInfo.isSuccess() covers the redeem outcome. Its
                        // message is shown either way, but only a successful redeem refreshes the
                        // library fragments and sets AppConfig.refreshLibrary.
                        if (result.isSuccess()) {
                            RedeemInfo redeemInfo = result.getValue();

                            if (redeemInfo.isSuccess()) {
                                Toast.makeText(activity, redeemInfo.getMessage(), Toast.LENGTH_LONG).show();

                                OfflineStorageManager.getInstance().refreshLibraryFragments();
                                AppConfig.refreshLibrary = true;
                            } else {
                                Toast.makeText(activity, redeemInfo.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        } else {

                            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();

                        }

                    }
                };

            redeemRequest.setListener(redeemInfoResultCallback);

            redeemRequest.start2(activity);
            Toast.makeText(activity, "Sending...", Toast.LENGTH_SHORT).show();
        }
    }

    private void showError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a fresh BookDetailFragment and a router without a navigator, so links that navigator
     * handles do nothing from here. displayMode and widgets are set after handleUri has started
     * its requests, and the listeners read these fields only when they run.
     */
    public static void openDeepLink(String link,
                                    String grouptTitle,
                                    List<WidgetInfo> widgets,
                                    int widgetIndex, Fragment parent,
                                    SpiceManager spiceManager, int displayMode) {

        BookDetailFragment topSellerPage = new BookDetailFragment();

        DeepLinkRouter router = new DeepLinkRouter(parent.getActivity(), spiceManager, topSellerPage);

        router.handleUri(link, grouptTitle);

        router.setDisplayMode(displayMode);
        router.setWidgets(widgets, widgetIndex);
    }
}
