/*
 * Shows a book's preview pages as two-page spreads in a Gallery, with buttons for the price list,
 * a share dialog, and email or Twitter sharing. When the dialog starts, loadPages fills pages with
 * one empty FileUrlInfo per book page and loadPreview fetches page 0. Each successful response in
 * handlePreview replaces the placeholder at the returned index and requests the next page, so
 * pages load strictly one at a time while the adapter refreshes from the shared list in batches. A
 * request failure, an empty response or a failed page image all go through showLoadError, which
 * shows one error dialog, stops requests and dismisses the preview.
 */
package melnevex.libv3.ui.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.config.AppConfig;
import melnevex.lib.ookbeeme.service.ApiSpiceService;
import melnevex.lib.ookbeeme.service.SessionManager;
import melnevex.lib.ui.dialog.DialogHelper;
import melnevex.lib.v3.download.FileUrlInfo;
import melnevex.libv3.MainApplication;
import melnevex.libv3.R;
import melnevex.libv3.ShopViewCallbacks;
import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.MagazineRequestResult;
import melnevex.libv3.service.shop.ObServiceContext;
import melnevex.libv3.service.shop.PreviewRequestResult;
import melnevex.libv3.service.shop.PriceInfo;
import melnevex.libv3.service.shop.WidgetInfo;
import melnevex.libv3.utilities.ShareHelper;

public class PreviewDialog extends Dialog {
    /**
     * Handed to PriceListDialog as its dialog listener; if setCallback was not called before the
     * detail button is pressed, null is passed.
     */
    private ShopViewCallbacks callback;
    /**
     * Filled by loadPrices from the account's member flag just before it is handed to
     * PriceListDialog.
     */
    private boolean isLoggedIn;
    /**
     * Built by setupGallery during construction, so it exists before any response reaches
     * handlePreview.
     */
    private ArrayAdapter<WidgetInfo> adapter;
    /**
     * leftPage, rightPage and pageIndex are scratch values that getView overwrites for each spread
     * it binds.
     */
    private FileUrlInfo leftPage;
    private FileUrlInfo rightPage;
    private int pageIndex;
    /**
     * Set by the first showLoadError so that later failures, such as both images of one spread
     * failing, do not open more error dialogs.
     */
    private boolean errorShown;
    /**
     * Started in onStart and stopped in onStop; PriceListDialog receives this same service and
     * issues its requests through it.
     */
    protected ApiSpiceService requestManager = new ApiSpiceService(
            JacksonSpringAndroidSpiceService.class);
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions = MainApplication
            .getDisplayOptions();

    /**
     * Routes the four buttons by view id; only the detail button dismisses this dialog before
     * opening the next one.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.previewDetailButton) {
                dismiss();
                openDetailDialog();
            } else if (v.getId() == R.id.previewBuyButton) {
                openBuyDialog();
            } else if (v.getId() == R.id.previewReviewsButton) {
                showReviews();
            } else if (v.getId() == R.id.previewSummaryButton) {
                showSummary();
            }

        }
    };
    /**
     * Full-screen container; a tap on it dismisses the dialog.
     */
    private RelativeLayout container;
    private BookInfo book;
    private Activity activity;
    private Context context;
    private FragmentManager fragmentManager;
    private MagazineRequestResult magazineResult;
    /**
     * userPrices and allPrices are cleared and refilled by loadPrices on each detail click;
     * PriceListDialog receives these same list objects.
     */
    private List<PriceInfo> userPrices = new ArrayList<PriceInfo>();
    private List<PriceInfo> allPrices = new ArrayList<PriceInfo>();

    /**
     * Count of successful page responses; together with pageThreshold, which starts at 5 and grows
     * by 5 each time it is exceeded, it decides when the whole gallery is refreshed.
     */
    private int loadedCount = 0;
    private int pageThreshold = 5;
    /**
     * One entry per book page, where the list index is the page number; placeholders are replaced
     * in place, so the size stays equal to the page count.
     */
    private List<FileUrlInfo> pages = new ArrayList<FileUrlInfo>();

    public PreviewDialog(Context context, Activity activity, BookInfo book,
            FragmentManager fragmentManager,
            MagazineRequestResult magazineResult) {
        super(context, R.style.previewDialogTheme);
        this.activity = activity;
        this.book = book;
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.magazineResult = magazineResult;

        // The title feature is requested before setContentView, because a Window accepts feature
        // requests only before its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);

        setContentView(R.layout.preview_dialog);
        ImageView detailBtn = (ImageView) this
                .findViewById(R.id.previewDetailButton);
        ImageView buyBtn = (ImageView) this.findViewById(R.id.previewBuyButton);
        ImageView reviewsBtn = (ImageView) this
                .findViewById(R.id.previewReviewsButton);
        ImageView summaryBtn = (ImageView) this
                .findViewById(R.id.previewSummaryButton);
        buyBtn.setOnClickListener(clickListener);
        reviewsBtn.setOnClickListener(clickListener);
        summaryBtn.setOnClickListener(clickListener);
        detailBtn.setOnClickListener(clickListener);

        container = (RelativeLayout) this
                .findViewById(R.id.previewContainer);
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs in the constructor so the adapter exists before onStart starts loading.
        setupGallery(context);
    }

    public void setCallback(ShopViewCallbacks callback) {
        this.callback = callback;
    }

    public void onStart() {
        super.onStart();
        // The service is started before loadPages because loadPages immediately executes the first
        // request through it.
        requestManager.start(getContext());
        loadPages();
    }

    @Override
    public void onStop() {
        // Stops the service and cancels pending requests before the dialog itself stops.
        requestManager.shouldStop();
    
        requestManager.cancelAllRequests();
        super.onStop();
    }

    private void loadPages() {
        // Placeholders come first so handlePreview can remove and insert at a page's index; with a
        // page count of 0 the list stays empty and getCount returns 0.
        addEmptyPages(book.getPageCount());
        loadPreview(0, book.getCode());
    }

    private void addEmptyPages(int count) {
        for (int i = 0; i < count; i++) {
            pages.add(new FileUrlInfo());
        }
    }

    private void openDetailDialog() {
        // Prices and the login flag are refreshed first, since PriceListDialog receives them in
        // its constructor.
        loadPrices();

        List<BookInfo> books = new ArrayList<BookInfo>();
        books.add(book);
        PriceListDialog view = new PriceListDialog(activity, books,
                2, isLoggedIn,
                magazineResult, allPrices, userPrices, requestManager,
                fragmentManager);
        view.setDialogListener(callback);
        view.show(fragmentManager, "");
    }

    private void loadPrices() {
        allPrices.clear();
        userPrices.clear();
        // isLoggedIn is taken from the account's member flag, not merely from an existing session.
        if (SessionManager.getInstance().getSession().getAccount()
                .isMember()) {
            isLoggedIn = true;
        } else {
            isLoggedIn = false;
        }

        // allPrices gets the list for all methods; userPrices starts from that same list and is
        // replaced below only for the three account names checked, so any other account shows
        // identical lists.
        List<PriceInfo> displayPrices = book.getSubListPricesAllMethodForUserTest();
        allPrices.addAll(displayPrices);

        // prices for user
        if (AppConfig.accountName.equals("AISWEB_TH")) {
            displayPrices = book.getSubListPricesForNonUsertest_AIS_WEBTH_Method();
        } else if (AppConfig.accountName.equals("WEB_TH")) {
            displayPrices = book.getSubListPricesForNonUsertestByMethod("WEB_TH");
        } else if (AppConfig.accountName.equals("WEB_PHP")) {
            displayPrices = book.getSubListPricesForNonUsertestByMethod("WEB_PHP");
        }

        userPrices.addAll(displayPrices);
    }

    private void showSummary() {
        ShareHelper shareHelper = new ShareHelper(activity, book,
                2);
        shareHelper.shareByEmail();
    }

    private void openBuyDialog() {
        FacebookShareDialog facebookShareDialog = new FacebookShareDialog(
                activity, book, 2);
        // With cancelable off, a back press or an outside tap does not close the share dialog.
        facebookShareDialog.setCancelable(false);
        facebookShareDialog.show(fragmentManager, "");
    }

    private void showReviews() {
        ShareHelper shareHelper = new ShareHelper(activity, book,
                2);
        shareHelper.shareByTwitter();
    }

    /**
     * Requests a single page. A failure shows the error dialog, and the next page is only
     * requested on success.
     */
    private void loadPreview(int index, String code) {
        // Each request carries the page index, the book code and the current account's user key.
        SpringAndroidSpiceRequest spiceRequest = ObServiceContext
                .getInstance().requestPreview(index, code,
                        SessionManager.getInstance().getSession().getAccount()
                                .getUserKey());

        // Success goes to handlePreview, which may call loadPreview again; this forms the
        // page-by-page chain.
        requestManager.execute(spiceRequest,
                new RequestListener<PreviewRequestResult>() {

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        showLoadError();
                    }

                    @Override
                    public void onRequestSuccess(PreviewRequestResult result) {
                        handlePreview(result);
                    }
                });
    }

    private void handlePreview(PreviewRequestResult result) {
        List<FileUrlInfo> newPages = result.getResult();
        // An empty result counts as a failure: the error is shown, and because the next block is
        // skipped, no further page is requested.
        if (newPages.size() == 0) {
            showLoadError();
        }
        if (newPages.size() > 0) {
            FileUrlInfo page = newPages.get(0);
            // The returned file id holds the page number; a non-numeric id throws
            // NumberFormatException, and an index outside the placeholder list throws
            // IndexOutOfBoundsException.
            int index = Integer.parseInt(page.getFileId());
            // Removing and then inserting at the same index keeps the list's size and order
            // unchanged.
            pages.remove(index);
            pages.add(index, page);

            // The first five pages refresh the gallery one by one, so the opening spreads appear
            // as soon as they arrive.
            if (index < 5) {
                adapter.notifyDataSetChanged();
            }
            loadedCount++;

            // Later pages refresh in batches: with 20 pages, refreshes follow the 6th, 11th and
            // 16th responses (6, 11 and 16 exceed 5, 10 and 15), and the 20th refreshes because
            // loadedCount reaches pages.size().
            if (loadedCount > pageThreshold || loadedCount >= pages.size()) {
                adapter.notifyDataSetChanged();
                pageThreshold += 5;
            }

            // pages are requested one after another
            index++;
            // The next index is derived from the returned page rather than the requested one, and
            // the chain ends after the last page.
            if (index < book.getPageCount()) {
                loadPreview(index, book.getCode());
            }
        }
    }

    private void setupGallery(final Context context) {
        Gallery gallery = (Gallery) findViewById(R.id.previewGallery);
        gallery.setVisibility(View.VISIBLE);
        this.adapter = new ArrayAdapter<WidgetInfo>(context, 0) {
            @Override
            public int getCount() {
                // Page 0 stands alone on the right, then pairs (1,2), (3,4) follow; size/2+1
                // covers them, so 5 pages and 4 pages both give 3 spreads.
                return pages == null || pages.isEmpty() ? 0 : pages.size() / 2 + 1;
            }

            @Override
            public View getView(int position, View convertView,
                    ViewGroup parent) {
                // A recycled item view is inflated only when none is given; every visibility is
                // set on each call, so a reused view carries nothing over from its previous
                // spread.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(
                            R.layout.preview_page_item, null);
                }
                ProgressBar leftProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.leftPageProgress);
                ProgressBar rightProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.rightPageProgress);

                ImageView leftReloadBtn = (ImageView) convertView
                        .findViewById(R.id.leftPageReload);
                ImageView rightReloadBtn = (ImageView) convertView
                        .findViewById(R.id.rightPageReload);

                // Spread p shows page 2p-1 on the left and page 2p on the right. With 4 pages,
                // position 2 equals size/2 and the size is even, so the left side shows page 3 and
                // the right stays empty; with 5 pages, position 2 shows pages 3 and 4.
                int index = position * 2;
                if (position == 0) {
                    rightPage = pages.get(index);
                    leftPage = null;
                } else if (position == pages.size() / 2) {
                    if (pages.size() % 2 == 0) {
                        leftPage = pages.get(index - 1);
                        rightPage = null;
                        pageIndex = index - 1;
                    } else {
                        leftPage = pages.get(index - 1);
                        rightPage = pages.get(index);
                    }
                } else {
                    leftPage = pages.get(index - 1);
                    rightPage = pages.get(index);
                }

                // A filled side shows its progress bar and reload button and starts its image
                // load; an empty side hides both.
                if (leftPage != null) {
                    ImageView cover = (ImageView) convertView
                            .findViewById(R.id.leftPageImage);
                    imageLoader.displayImage(leftPage.getPrimaryUrl(), cover,
                            displayOptions, imageLoadListener);
                    leftReloadBtn.setVisibility(View.VISIBLE);
                    leftProgressBar.setVisibility(View.VISIBLE);
                } else {
                    leftReloadBtn.setVisibility(View.GONE);
                    leftProgressBar.setVisibility(View.GONE);
                }

                if (rightPage != null) {
                    ImageView cover2 = (ImageView) convertView
                            .findViewById(R.id.rightPageImage);
                    imageLoader.displayImage(rightPage.getPrimaryUrl(), cover2,
                            displayOptions, imageLoadListener);
                    rightReloadBtn.setVisibility(View.VISIBLE);
                    rightProgressBar.setVisibility(View.VISIBLE);
                } else {
                    rightReloadBtn.setVisibility(View.GONE);
                    rightProgressBar.setVisibility(View.GONE);
                }

                return convertView;
            }
        };
        gallery.setAdapter(adapter);
    }

    /**
     * Only failures act here: any page image that fails ends the preview through showLoadError.
     */
    private ImageLoadingListener imageLoadListener = new ImageLoadingListener() {

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason) {
            showLoadError();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };

    private void showLoadError() {
        // The body runs once per dialog; later calls find errorShown set and do nothing.
        if (!errorShown) {
            errorShown = true;

            // Resources and the error dialog use the activity, because this dialog is dismissed
            // right after.
            Resources resources = activity.getResources();
            DialogHelper
                    .showDialog(
                            activity,
                            false,
                            resources.getString(R.string.previewErrorTitle),
                            resources.getString(R.string.previewErrorMessage),
                            resources.getString(R.string.previewErrorButton),
                            null, true, true, null, null);
            // The service is asked to stop before dismissing, so the page chain ends with the
            // dialog.
            requestManager.shouldStop();
            dismiss();
        }
    }
}
