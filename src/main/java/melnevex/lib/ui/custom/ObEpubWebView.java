/*
 * Shows EPUB content as horizontal pages: the scroll x is kept at whole multiples of pageWidth,
 * and the ContentCallback bridge feeds in page counts and progress from the page's JavaScript.
 * nextPage, previousPage, the fling methods, goToPage and goToBookmark move the view. They set
 * leftBound and rightBound, and computeScroll pins the scroll between them and reports to the
 * UiReadyListener. Jumps that must wait for a new page count set restorePendingFlag, pendingScroll
 * or clear autoPaging, and applyPendingScroll carries them out later. pageWidth is 0 until the
 * first sized layout, so page arithmetic divides by zero before then.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import melnevex.lib.MiscUtils;
import melnevex.lib.data.BookMarkEpubInfo;
import melnevex.lib.ui.EPUBActivity.UiReadyListener;
import melnevex.lib.ui.bookmark.ContentCallback;
import melnevex.lib.ui.interactive.JavaScriptInterface;

public class ObEpubWebView extends WebView implements View.OnClickListener {

    int contentWidth = 0;
    int contentHeight = 0;
    /**
     * X positions, in pixels, that computeScroll clamps the scroll to. Setting both to the same
     * value pins the view on one page.
     */
    private float rightBound;
    private float leftBound;

    private BookMarkEpubInfo bookmark;

    /* Dual page state */
    private boolean dualPage;
    private boolean edgeNotify;

    private boolean autoPaging = true;
    private int flingDistance = 3000;

    /**
     * While set, computeScroll only moves the bounds to the current page and skips the default
     * scroll step. Only setSnapPending changes it.
     */
    private boolean snapPending;
    // set when a bookmark jump waits for the new page count
    private boolean restorePending;
    /**
     * Set by animated jumps. It stops computeScroll from clamping until applyPendingScroll scrolls
     * to pageIndex and clears it.
     */
    private boolean pendingScroll;

    // parameters for saving auto paging page position
    private int lastPage;
    /**
     * Page total last reported through onIndexChanged. previousPageCount keeps the value before
     * that report, which is needed to rescale a saved position.
     */
    private int pageCount;
    private int previousPageCount;
    /**
     * Zero-based page that is the target of a pending jump or a saved position.
     */
    private int pageIndex;

    /**
     * Set by saveScrollPosition. While true, computeScroll does no clamping, and
     * applyPendingScroll rescales pageIndex to the new page count.
     */
    private boolean restorePendingFlag = false;

    private int layoutMode = LAYOUT_SINGLE;
    private static final int LAYOUT_SINGLE = 0;
    private static final int LAYOUT_DOUBLE = 2;
    private boolean spreadEnabled = false;

    public boolean navigating;
    private Context context;
    private boolean sized;
    private boolean edgeReached;

    private UiReadyListener callback;
    private int pageWidth;

    public ObEpubWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        registerJsInterface();
        setOnClickListener(this);
    }

    public ObEpubWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        registerJsInterface();
        setOnClickListener(this);
    }

    public ObEpubWebView(Context context) {
        super(context);
        this.context = context;
        registerJsInterface();
        setOnClickListener(this);
    }

    public int getPageCount() {
        return pageCount;
    }

    private void updateFlingDistance(int width) {
        // Six screen widths in pixels, so one fling always carries past the next page bound and
        // computeScroll clamps it back. Example: 360dp at density 2 gives 720px, so the distance
        // is 4320.
        flingDistance = MiscUtils.dpToPx(MiscUtils.getScreenWidthDp(context), context) * 6;
    }

    public void saveScrollPosition() {
        // Integer division floors to the page that holds the left edge. Example: scrollX 1500 with
        // pageWidth 720 gives index 2.
        pageIndex = getScrollX() / pageWidth;
        restorePendingFlag = true;
        // With the flag set, computeScroll takes its last branch, so the view keeps scrolling
        // without clamping until applyPendingScroll runs.
        computeScroll();
    }

    public void setSnapPending(boolean isSnapPending) {
        snapPending = isSnapPending;
    }

    public void setAutoPaging(boolean isAutoPaging) {
        autoPaging = isAutoPaging;

    }

    public int getCurrentPage() {
        // One-based page number: scrollX 1440 with pageWidth 720 gives page 3.
        return (getScrollX() / pageWidth) + 1;
    }

    public void setCallback(UiReadyListener listener) {
        callback = listener;
    }

    private void registerJsInterface() {
        // Field initializers run before the constructor body, so pageListener already exists when
        // the constructors call this.
        addJavascriptInterface(new JavaScriptInterface(this, pageListener), "ookbeeinterface");
    }

    private ContentCallback pageListener = new ContentCallback() {

        @Override
        public void onRangeSet(int cw, int htmlW) {

            System.out.println("contentWidth Listener");
            Log.d("contentwidth", "cw=" + cw + " , htmlw=" + htmlW);
            // Zeroes the measured sizes and both bounds. The reported widths are only logged.
            contentWidth = 0;
            contentHeight = 0;
            rightBound = 0;
            leftBound = 0;

        }

        @Override
        public void onDone() {
            // No null check here, so setCallback must have been called before the content reports
            // that it is done.
            callback.onLoadStarted();
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onPageChanged(int progress) {
            if (callback != null)
                callback.onProgressChanged2(progress);
        }

        @Override
        public void onIndexChanged(int index) {
            // Keeps the old count so that applyPendingScroll can map a saved page onto the new
            // count.
            previousPageCount = pageCount;
            pageCount = index;
            // A deferred bookmark jump gets its page here, because the bookmark's page depends on
            // the new count.
            if (restorePending) {
                pageIndex = bookmark.getCurrentIndexPage(pageCount);
                restorePending = false;
            }
            if (autoPaging) {
                lastPage = 1;
                callback.onDisplayBookmarkUpdated();
            } else {
                // With auto paging off, lastPage records the final page. applyPendingScroll later
                // jumps to that page.
                lastPage = pageCount;
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void resetNavigating() {
        navigating = false;
    }

    public void resetTargets() {
        // Sets both bounds to the edges of the current page, so computeScroll settles on whichever
        // page the scroll is now inside.
        updateRightBound(false);
        updateLeftBound(false);
    }

    // auto paging methods
    public void nextPage() {

        // At the chapter's right edge, the next chapter is requested instead of scrolling.
        boolean nextPage = checkRightEdge();
        if (!nextPage) {
            // Start of the following page. Example: scrollX 1440 with pageWidth 720 is page 3, so
            // the view moves to x 2160.
            scrollTo(getNextPageX(), 0);
            resetTargets();
        }
    }

    public void previousPage() {
        boolean prevPage = checkLeftEdge();
        if (!prevPage) {
            // getPrevPageX is the start of the current page, so subtracting one width gives the
            // previous page: from x 1440 to 720.
            scrollTo(getPrevPageX() - pageWidth, 0);
            resetTargets();
        }
    }

    @Override
    public void computeScroll() {
        if (snapPending) {
            resetTargets();

        } else if (!navigating && !restorePendingFlag && !pendingScroll) {
            super.computeScroll();

            int currentX = getScrollX();

            // A fling that went past the target bound is snapped back onto it, and the page counts
            // as ready.
            if (currentX > getRightBound()) {
                scrollTo((int) getRightBound(), 0);
                if (callback != null)
                    callback.onPageReady();
                edgeReached = false;
            } else if (currentX < getLeftBound()) {
                scrollTo((int) getLeftBound(), 0);
                if (callback != null)
                    callback.onPageReady();
                edgeReached = false;
            } else if (currentX == getPrevPageX() || currentX == getNextPageX()) {
                if (getCurrentPage() < pageCount) {
                    if (callback != null)
                        callback.onPageReady();
                } else {
                    if (callback != null)
                        callback.onLastPageReached();
                }
                edgeReached = false;
            } else {
                // Still between the bounds: the animation keeps running, and the last-page notice
                // is sent only when edgeNotify is on.
                if (isLastPage()) {
                    if (edgeNotify && callback != null)
                        callback.onLastPageReached();
                    super.computeScroll();
                } else
                    super.computeScroll();
            }
        } else {
            // Chapter navigation and pending jumps let the scroll animation run without clamping.
            setSnapPending(false);
            super.computeScroll();
        }
    }

    public boolean isLastPage() {
        // True when the one-based current page equals pageCount minus 1.
        return getCurrentPage() == (getPageCount() - 1);
    }

    private int getNextPageX() {
        return getCurrentPage() * pageWidth;
    }

    private int getPrevPageX() {
        return (getCurrentPage() - 1) * pageWidth;
    }

    public void updateRightBound(boolean setNext) {
        if (setNext) {
            // setNext uses the stored pageIndex instead of the live scroll position. The same
            // holds for updateLeftBound.
            rightBound = (pageIndex + 1) * pageWidth;
        } else {
            rightBound = getNextPageX();
        }
    }

    private float getRightBound() {
        return rightBound;
    }

    public void updateLeftBound(boolean setPrev) {
        if (setPrev) {
            leftBound = pageIndex * pageWidth;
        } else {
            leftBound = getPrevPageX();
        }
    }

    private float getLeftBound() {
        return leftBound;
    }

    @Override
    public void scrollTo(int x, int y) {

        // The y value is always forced to 0, so the content never scrolls vertically.
        super.scrollTo(x, 0);

    }

    public void goToPage(int page, boolean animate) {
        // Turns the one-based page into an x index, clamped at 0. lastPage is set before the
        // clamp.
        int target = page - 1;
        lastPage = target;
        if (target < 0)
            target = 0;

        if (animate) {

            // Runs once more with normal clamping before pendingScroll takes effect. The actual
            // move then waits for applyPendingScroll.
            computeScroll();
            pendingScroll = true;
            pageIndex = target;

        } else {

            // Equal bounds pin the view, so the next computeScroll holds this page.
            rightBound = target * pageWidth;
            leftBound = rightBound;

            scrollTo((int) rightBound, 0);
        }
    }

    public void goToBookmark(BookMarkEpubInfo info, boolean animation) {

        bookmark = info;

        if (animation) {

            // With animation, the page is found later, in onIndexChanged, once the new count is
            // known, and applyPendingScroll moves there. Without animation, the current pageCount
            // is used at once.
            computeScroll();
            pendingScroll = true;
            restorePending = true;

        } else {

            int page = info.getCurrentIndexPage(pageCount);

            scrollTo(page * pageWidth, 0);
            resetTargets();
        }
        // Runs on both paths right away, even when the move itself is still deferred.
        callback.onBookmarkPageReached();

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

    }

    public void setSpreadEnabled(boolean state) {
        spreadEnabled = state;
        updateLayoutMode(getWidth(), getHeight());
    }

    public boolean isSpreadEnabled() {
        return spreadEnabled;
    }

    public boolean isDoubleLayout() {
        return layoutMode == LAYOUT_DOUBLE;
    }

    private void updateLayoutMode(int width, int height) {
        // Landscape with spread disabled gives the double layout. setSpreadEnabled before layout
        // sees width 0, so the layout stays single.
        if (width > height && !spreadEnabled) {
            layoutMode = LAYOUT_DOUBLE;
        } else {
            layoutMode = LAYOUT_SINGLE;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Only the first positive size applies, and only once a callback is set. Later resizes
        // keep the old pageWidth and fling distance.
        if (w > 0 && callback != null && !sized) {
            updateLayoutMode(w, h);
            callback.onLoadStarted();
            pageWidth = w;
            updateFlingDistance(pageWidth);
            sized = true;
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // Reporting zero extent, offset and range keeps vertical scrolling and its scrollbar out.
        return 0;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return 0;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return 0;
    }

    private boolean checkRightEdge() {
        // Counts as the right edge within 50px of the end. Example: range 7200 and extent 720 give
        // an edge once the offset reaches 6430 or more.
        boolean endPage = (computeHorizontalScrollOffset() >= computeHorizontalScrollRange() - computeHorizontalScrollExtent() - 50);

        if (endPage && callback != null) {
            System.out.println("nextpage");
            // navigating turns off clamping in computeScroll until resetNavigating is called, so
            // the chapter switch is not snapped back.
            navigating = true;
            callback.onNextChapterRequested();
        }
        return endPage;
    }

    private boolean checkLeftEdge() {
        // The left edge is only reached at an offset of exactly 0 or less.
        boolean startPage = (computeHorizontalScrollOffset() <= 0);

        if (startPage && callback != null) {
            navigating = true;
            callback.onPreviousChapterRequested();
        }
        return startPage;
    }

    // manual swipe methods

    public void scrollNext() {
        final boolean rightEdge = checkRightEdge();
        if (!rightEdge) {
            flingNext(false);
        }
    }

    /**
     * When rightEdge is true, this moves the other way. Otherwise the fling is posted to run on
     * the next pass of the UI loop.
     */
    public void flingNext(boolean rightEdge) {
        if (rightEdge) {
            scrollPrevious();
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    flingScroll(flingDistance, 0);
                }
            }, 0);

        }
    }

    public void scrollPrevious() {
        final boolean leftEdge = checkLeftEdge();
        if (!leftEdge) {
            flingPrevious(false);
        }
    }

    /**
     * Mirror of flingNext: a negative distance moves back, and leftEdge true turns to scrollNext.
     */
    public void flingPrevious(boolean leftEdge) {

        if (leftEdge) {
            scrollNext();
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    flingScroll(-flingDistance, 0);
                }
            }, 0);
        }

    }

    public void applyPendingScroll() {
        if (restorePendingFlag) {

            // Turns the saved index into a proportion of the old page count, and MiscUtils maps
            // that proportion onto the new count. The result keeps the reading position after the
            // content is paged again.
            float proportion = MiscUtils.ratio(pageIndex, previousPageCount);
            int index = MiscUtils.scaleToPixels(proportion, getPageCount());
            Log.i("ObEpubWebViewproportion", proportion + "");
            Log.i("ObEpubWebViewlastselectpage", pageIndex + "");
            Log.i("ObEpubWebViewlastedpagecount", previousPageCount + "");
            Log.i("ObEpubWebViewindex new", index + "");

            rightBound = (pageWidth * index);
            leftBound = (pageWidth * index);
            scrollTo(index * pageWidth, 0);
            callback.onDisplayBookmarkUpdated();

            restorePendingFlag = false;

        } else if (pendingScroll) {

            // update boundaries
            rightBound = (pageWidth * pageIndex);
            leftBound = rightBound;

            scrollTo((int) rightBound, 0);
            pendingScroll = false;
            callback.onDisplayBookmarkUpdated();
        } else if (!autoPaging) {
            System.out.println("detectScroll Position Listener");
            // With auto paging off, the view jumps to the last page, which is pageCount minus 1
            // counted from zero. Setting autoPaging back to true makes this happen only once.
            rightBound = (pageWidth * (pageCount - 1));
            scrollTo((int) rightBound, 0);
            leftBound = rightBound;
            callback.onDisplayBookmarkUpdated();

            computeScroll();
            autoPaging = true;
        }
    }

    public boolean isSpreadLayout() {
        return layoutMode == LAYOUT_DOUBLE;
    }

    public int getViewportWidth() {
        // Width in dp, halved in the double layout: 800dp gives each page 400.
        int width = MiscUtils.getScreenWidthDp(context);
        if (isSpreadLayout())
            width /= 2;
        return width;
    }

    @Override
    public void onClick(View v) {

    }

    public void scrollToTarget() {
        // Scrolls to the stored right bound, which is a page start when the bounds were set by a
        // jump.
        scrollTo((int) rightBound, 0);
    }

    public void setEdgeNotify(boolean edgeNotify) {
        this.edgeNotify = edgeNotify;
    }

    public void setDualPage(boolean dualPage) {
        this.dualPage = dualPage;
    }

}
