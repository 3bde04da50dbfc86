/*
 * Shows one magazine page as stacked layers: a centred placeholder, a background image loaded
 * through ImageLoader, renderView (the page bitmap plus widget decorations), and contentLayout
 * holding the interactive views. changeState drives the lifecycle: entering Active calls reset,
 * which loads the background and queues a PDF decode at the front of the PDF handler. pdfInfo gets
 * this view as its PdfViewFactory, so create sizes the decoded page, sets rootScale,
 * offsetX/offsetY and pageRect, and posts initRunnable, which runs releaseResources to build the
 * widgets. Moving to Standby sets the decode runner's isCallBack flag to false, and widget
 * creation checks that flag to stop early. invalidate re-applies displayMatrix to the child views,
 * and renderPage draws the visible area into a fresh bitmap.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.ImageOptions;
import melnevex.lib.MagazineLoader;
import melnevex.lib.R;
import melnevex.lib.config.AppConfig;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
import melnevex.lib.data.ui.Button;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.PageCollector;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.task.CallbackTask;
import melnevex.lib.ui.bookmark.CompletionListener;
import melnevex.lib.ui.bookmark.PdfViewFactory;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.ui.custom.PageViewListener;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;
import melnevex.lib.ui.interactive.InteractivePageView;
import melnevex.lib.ui.interactive.InteractiveWidget;
import melnevex.lib.ui.interactive.Rotating360View;
import melnevex.lib.ui.interactive.SlideshowDialog;
import melnevex.lib.ui.interactive.SlideshowPopup;
import melnevex.lib.ui.interactive.VideoWidget;
import melnevex.lib.ui.interactive.callback.PopupLifecycleListener;

/**
 * A full page view that display the content of PDF file.
 * It creates an ImageView for the placeholder, an ImageView for the background, a View for the actual PDF image, and a container for interactive views.
 * When content of pdf or interactive view resized, it will scale container and reposition the translation in order to scale content
 */
public class PageView extends PdfPageView implements PdfViewFactory {
    boolean enabled = true;
    private int offsetX2 = 0;
    private int offsetY2 = 0;
    private int pendingCount = 0;
    private boolean flagUpdate = false;
    private boolean pendingDecoding = false;
    //pdf info to render to bitmap
    PDFViewInfo pdfInfo = new PDFViewInfo(this);

    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();
    /**
     * Scale at which the loaded background image fits the box AppConfig.bookListMode by
     * AppConfig.bookListSort; onLoadingComplete sets it.
     */
    private float fitScale = 0.5F;
    private ImageView pageImage;
    private PageCollector collector;

    /**
     * Keeps at most one slideshow popup active: showing a new popup deactivates the one recorded
     * before and takes its place.
     */
    public PopupLifecycleListener interactiveListener = new PopupLifecycleListener() {
        @Override
        public void onShown(InteractiveWidget widget) {
            if (widgetController != null) {
                widgetController.setActive(false);
            }
            // In this file the listener is set only on SlideshowPopup instances (in
            // releaseResources), which this cast relies on.
            widgetController = (SlideshowPopup) widget;
        }


        @Override
        public void onHidden(InteractiveWidget sender) {
            // Compares by identity, so hiding an older popup does not clear a newer one that has
            // already taken its place.
            if (widgetController == sender) {
                widgetController = null;
            }
        }
    };

    /**
     * Listener that fits the page rectangle to the loaded background image
     */
    private ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
            // Centres the image in the box; for example, a box width of 1080 and an image width of
            // 800 give offsetX = (1080 - 800) / 2 = 140.
            offsetX = (AppConfig.bookListMode - loadedImage.getWidth()) / 2f;
            offsetY = (AppConfig.bookListSort - loadedImage.getHeight()) / 2f;
            // The result picks the side to fit: when true, the width ratio sets fitScale (1080 /
            // 800 = 1.35 in the example above); otherwise the height ratio does.
            boolean width = FileUtils.isRatioGreater(loadedImage.getWidth(), loadedImage.getHeight(), AppConfig.bookListMode, AppConfig.bookListSort);
            if (width) {
                fitScale = AppConfig.bookListMode / (float) loadedImage.getWidth();
            } else
                fitScale = AppConfig.bookListSort / (float) loadedImage.getHeight();

            // pageRect starts at the centring offsets and spans the scaled dimensions returned for
            // the side chosen above.
            int[] widthHeight = FileUtils.scaleDimensions(loadedImage.getWidth(), loadedImage.getHeight(), AppConfig.bookListMode, AppConfig.bookListSort, width);
            pageRect = new RectF(offsetX + 0, offsetY + 0, widthHeight[0] + offsetX, widthHeight[1] + offsetY);
            // Runs only after pageRect is replaced, so the inherited bounds logic works on the new
            // rectangle.
            clampToBounds();
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

    };
    private Paint strokePaint = new Paint();

    int lastState = -1, lastIndex = -1;
    /**
     * Creates the interactive widgets once the page size is known
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // create removes any pending copy before posting this, so only one widget build is
            // pending after the latest sizing.
            releaseResources();
        }
    };
    /**
     * View used to display PDF image
     */
    private View renderView;
    private RelativeLayout overlayLayout;

    /**
     * Builds the child views and adds them bottom to top. contentLayout is added last, so its
     * interactive views are drawn on top and get touch events first.
     */
    public PageView(Activity activity, CompletionListener listener) {
        // The box AppConfig.bookListMode by AppConfig.bookListSort is passed to super, which
        // provides viewWidth and viewHeight used below.
        super(activity, AppConfig.bookListMode, AppConfig.bookListSort, listener, false);

        strokePaint.setColor(Color.GREEN);
        strokePaint.setStrokeWidth(2);
        strokePaint.setTextSize(24);
        this.activity = activity;
        contentLayout = new RelativeLayout(activity);
        /**
         * Image view display final image of the cached or downloaded file
         */
        pageImage = new ImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Concatenating displayMatrix makes the background image zoom and pan together
                // with the page.
                canvas.save();
                canvas.concat(displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        /**
         * a placeholder image shown in the center until the page is displayed
         */
        ImageView testView = new ImageView(activity);

        // Runs after super, so the placeholder is a quarter of the view's width and height,
        // centred by the rule below.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(viewWidth / 4, viewHeight / 4);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        testView.setLayoutParams(params);
        testView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        testView.setImageResource(R.drawable.page_placeholder);

        pageImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Draws in two passes: pageBitmap under pageMatrix, then widget decorations under
        // displayMatrix, with the page offset and rootScale added so that PDF-unit coordinates
        // land on the page.
        renderView = new View(activity) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                Log.d("checkDrawing", "draw RenderView");
                canvas.save();
                canvas.concat(pageMatrix);
                // A recycled bitmap cannot be drawn (Canvas throws), so it is skipped as well as a
                // null one.
                if (pageBitmap != null && !pageBitmap.isRecycled())
                    canvas.drawBitmap(pageBitmap, 0, 0, null);
                canvas.restore();
                canvas.save();
                // Without a decoded PDF there is no widget list; restoring here keeps the
                // save/restore pairs balanced.
                if (pdfInfo.getPDF() == null) {
                    canvas.restore();
                    return;
                }
                canvas.concat(displayMatrix);
                // The order matters: a widget x of 10 PDF units with rootScale 2 and offsetX 40
                // becomes 40 + 2 * 10 = 60 before displayMatrix maps it to the screen.
                canvas.translate(offsetX, offsetY);
                float scale = pdfInfo.getRootScale();

                canvas.scale(scale, scale);
                for (WidgetInfo widgetInfo : pdfInfo.getListWidget()) {
                    // Each widget gets its own save/restore, so one drawing's transform cannot
                    // leak into the next.
                    canvas.save();
                    switch (widgetInfo.getWidgetType()) {
                        case UrlLink:
                        case PageLink:
                        case EmailLink: {
                            // A virtual style of -1 means the button's own frame style is used;
                            // the origin passed is cropboxX and mediaBoxHeight minus cropboxY, as
                            // in addBlingView.
                            if (widgetInfo.getVirtualStyle() == -1) {
                                Button button = widgetInfo.getButtonProterty();
                                drawButtonBorder(canvas, button, button.getFrameStyle(), pdfInfo.getCropboxX(), pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY());
                            } else {
                                drawButtonBorder(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), pdfInfo.getCropboxX(), pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY());
                            }
                        }
                        break;
                        case PopupVideoButton:
                            drawButton(canvas, widgetInfo.getButtonProterty());
                            break;
                        case EmbeddedVideo:
                            if (widgetInfo.getButtonProterty().isIconVisible()) {
                            }
                            break;
                        case AudioPlayer:
                            if (widgetInfo.getButtonProterty().isIconVisible())
                                drawButton(canvas, widgetInfo.getButtonProterty());
                            break;
                        case ImageView360:
                            // A 360 view exists only after releaseResources has decoded its frames
                            // and stored it under this widget; until then nothing is drawn.
                            Rotating360View rotating360View = imageViews360.get(widgetInfo);
                            if (rotating360View != null)
                                rotating360View.draw(canvas);
                            break;
                        case SlideshowButton:
                            if (widgetInfo.getButtonProterty().isIconVisible())
                                drawButtonIcon(canvas, widgetInfo.getButtonProterty(), R.drawable.slideshow_icon);
                            break;
                        default:
                            break;
                    }
                    canvas.restore();
                }
                canvas.restore();
            }
        };
        renderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        pageImage = new ImageView(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                canvas.concat(displayMatrix);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        pageImage.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // FIT_CENTER keeps the image's aspect ratio inside the view, and displayMatrix is then
        // applied in onDraw.
        pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        overlayLayout = new RelativeLayout(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
            }


        };
        // A ViewGroup skips its own onDraw unless this flag is cleared.
        overlayLayout.setWillNotDraw(false);
        overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(testView);
        addView(pageImage);
        addView(renderView);
        addView(contentLayout);
        this.activity = activity;
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Changes key handling for the whole activity: typed keys start a local search.
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
    }

    /**
     * Sets the collector notified when this page becomes active
     *
     * @param collector
     */
    public void setPageCollector(PageCollector collector) {
        // The collector receives this page's PageInfo each time changeState moves the page to
        // Active.
        this.collector = collector;
    }


    /**
     * changeState, reset, canHandlePage and widget creation all read the page from pdfInfo, so
     * this must be called before them.
     */
    public void setPageInfo(PageInfo pageInfo, PageFullInfo fullInfo) {
        pdfInfo.setPageInfo(pageInfo, fullInfo);
    }


    /**
     * Tears down interactive state when leaving Active, notifies the collector when entering
     * Active, then acts on the new state: Active reloads, Standby keeps only the background image,
     * and any other state clears both the PDF and the image.
     */
    public void changeState(Context context, StageViewProvider.StageState newState) {
        if (pdfInfo.getPageInfo() != null)
            Log.d("changeState", "onpage" + pdfInfo.getPageInfo().getSourcePageIndex() + " from " + state.name() + " to " + newState.name());
        else
            Log.d("changeState", "onpage null" + " from " + state.name() + " to " + newState.name());
        // Checks the old state, because state is reassigned only further down.
        if (state == StageViewProvider.StageState.Active) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    clearInteractiveState();
                    contentLayout.removeAllViews();
                }
            };
            linkHandler.runAction(runnable);
        }

        if (newState == StageViewProvider.StageState.Active) {
            if (collector != null) {
                collector.collect(pdfInfo.getPageInfo());
            }
        }
        // Must be assigned before reset, because reset returns at once unless state is Active.
        state = newState;
        PageInfo pageInfo = pdfInfo.getPageInfo();
        if (pageInfo != null) {
            switch (state) {
                case Active:
                    reset();
                    break;
                case Standby:
                    CallbackTask pdRunner = pdfInfo.getDecodePDFRunner();
                    if (pdRunner != null) {
                        // Clearing isCallBack stops releaseResources and addBlingView from
                        // creating widgets for a decode already in progress; removeCallbacks drops
                        // the task if it has not started yet.
                        pdRunner.isCallBack = false;
                        DownloadManager.getInstance().getPdfHandler().removeCallbacks(pdRunner);
                    }
                    pdfInfo.clearPDF();
                    renderer.clearPage();
                    recycleBitmap();
                    if (pageInfo.getFilePath() != null) {
                        File file = MagazineLoader.getBackgroundFile(new File(pageInfo.getFilePath()));
                        if (file.exists()) {
                            // Standby still shows the background image while the PDF, the renderer
                            // page and the bitmap are released.
                            ImageLoader.getInstance().displayImage("enfile://" + file.getPath(), pageImage, ImageOptions.getInstance().getExactOptions(), imageLoadingListener);
                        }

                    }
                    break;
                default:
                    // Drops any pending message 22 on handler before the PDF is cleared.
                    if (handler.hasMessages(22)) {
                        handler.removeMessages(22);
                    }
                    pdfInfo.clearPDF();
                    pageImage.setImageBitmap(null);


                    break;
            }
        }

    }





    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {

    }


    @Override
    public void invalidate() {
        super.invalidate();
        pageImage.invalidate();
        renderView.invalidate();
        // View scaling pivots on the view's centre by default, so the centre offsets for the
        // scaled size are subtracted from the matrix translation to line the layout up with
        // displayMatrix.
        final float scale = getScaleX(displayMatrix);
        contentLayout.setScaleX(scale);
        contentLayout.setScaleY(scale);

        float x = getTranslateX(displayMatrix);
        float y = getTranslateY(displayMatrix);
        contentLayout.setX(x - getHorizontalCenterOffset(viewWidth * scale));
        contentLayout.setY(y - getVerticalCenterOffset(viewHeight * scale));
        Log.d("mInteract", " x = " + x + "x from view " + contentLayout.getX());
        // Each VideoWidget receives the same displayMatrix, so its own drawing follows the zoom.
        for (VideoWidget videoWidget : interactiveElements) {
            videoWidget.setMatrix(displayMatrix);
        }

    }

    @Override
    public Bitmap renderPage(RenderTask renderTask) {
        Bitmap bitmap = null;
        float scale = getScaleX(displayMatrix);
        // rect is the whole box mapped by displayMatrix, meaning where the box sits on screen at
        // the current zoom and pan.
        RectF rect = new RectF(0, 0, AppConfig.bookListMode, AppConfig.bookListSort);
        displayMatrix.mapRect(rect);
        float startX = rect.left;
        float startY = rect.top;
        float dX = rect.right;
        float dY = rect.bottom;
        try {
            // Example: box 1080x1920, offsetX 0, offsetY 100, scale 2, rect (-540,-960,1620,2880);
            // the tested rectangle (0,-200,1080,1520) lies inside it, so the full-box branch is
            // taken.
            if (rect.contains(0 - offsetX * scale, 0 - offsetY * scale, AppConfig.bookListMode - 2 * offsetX * scale, AppConfig.bookListSort - 2 * offsetY * scale)) {
                startX = rect.left + offsetX * scale;
                startY = rect.top + offsetY * scale;
                dX = rect.right;
                dY = rect.bottom;
                PDF.PageSize pageSize = new PDF.PageSize(AppConfig.bookListMode, AppConfig.bookListSort);
                // pdfScale turns PDF units into screen pixels, so each inset times pdfScale, minus
                // the start, gives where the page's origin falls in the bitmap.
                float pdfScale = scale * pdfInfo.getRootScale();
                int[] currentInset = pdfInfo.getInset();
                if (pdfInfo.getPDF() != null) {
                    bitmap = Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888);
                    PDF.PageSize onePage = pdfInfo.getPDF().getPdfFitSize1X();
                    // The fit size at 1x times the zoom gives the full rendered page size, of
                    // which only the bitmap's area is drawn.
                    pdfInfo.getPDF().drawPdfToPage(bitmap, (int) (onePage.width * scale),
                            (int) (onePage.height * scale), (int) (currentInset[0] * pdfScale - startX), (int) (currentInset[1] * pdfScale - startY), pageSize.width, pageSize.height);
                }
            } else {
                RectF pageRect = new RectF(this.pageRect);
                displayMatrix.mapRect(pageRect);
                // A page shorter than the box is moved to top 0; a taller one is shifted by the
                // vertical centre offset for its height.
                if (pageRect.height() < AppConfig.bookListSort) {
                    pageRect.bottom -= pageRect.top;
                    pageRect.top = 0;
                } else {
                    float offset = getVerticalCenterOffset(pageRect.height());
                    pageRect.bottom -= offset;
                    pageRect.top -= offset;
                }

                // The same rule is applied horizontally, using the width and the horizontal centre
                // offset.
                if (pageRect.width() < AppConfig.bookListMode) {
                    pageRect.right -= pageRect.left;
                    pageRect.left = 0;
                } else {
                    float offset = getHorizontalCenterOffset(pageRect.width());
                    pageRect.right -= offset;
                    pageRect.left -= offset;
                }
                startX = pageRect.left * scale;
                startY = pageRect.top * scale;
                dX = pageRect.right;
                dY = pageRect.bottom;
                // The bitmap takes the adjusted page size truncated to int; a zero size makes
                // createBitmap throw, which ends in the catch below and a null result.
                PDF.PageSize pageSize = new PDF.PageSize((int) pageRect.width(), (int) pageRect.height());
                float pdfScale = scale * pdfInfo.getRootScale();
                int[] currentInset = pdfInfo.getInset();
                if (pdfInfo.getPDF() != null) {
                    bitmap = Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888);
                    PDF.PageSize onePage = pdfInfo.getPDF().getPdfFitSize1X();
                    pdfInfo.getPDF().drawPdfToPage(bitmap, (int) (onePage.width * scale),
                            (int) (onePage.height * scale), (int) (currentInset[0] * pdfScale - startX), (int) (currentInset[1] * pdfScale - startY), pageSize.width, pageSize.height);
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "render error ", Toast.LENGTH_LONG).show();
            Log.e("PageView", "render error", e);
            // A partly drawn bitmap is recycled, so failure always returns null.
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return bitmap;


    }

    @Override
    public PDF.PageSize create(PDFViewInfo info) {
        PDF.PageSize size;
        PDF pdf = info.getPDF();
        size = new PDF.PageSize(pdf.getPDFWidth(), pdf.getPDFHeight());
        int[] inset = info.getInset();
        size.width -= (inset[0] + inset[2]);
        size.height -= (inset[1] + inset[3]);
        boolean isWidthFix = FileUtils.isRatioGreater(size.width, size.height, AppConfig.bookListMode, AppConfig.bookListSort);
        if (isWidthFix)
            pdfInfo.setRootScale(AppConfig.bookListMode / (float) size.width);
        else
            pdfInfo.setRootScale(AppConfig.bookListSort / (float) size.height);
        int[] widthHeight = FileUtils.scaleDimensions(size.width, size.height, AppConfig.bookListMode, AppConfig.bookListSort, isWidthFix);
        size.width = widthHeight[0];
        size.height = widthHeight[1];
        pdf.setPdfFitSize1X(new PDF.PageSize(widthHeight[0], widthHeight[1]));

        offsetX = (AppConfig.bookListMode - widthHeight[0]) / 2f;
        offsetY = (AppConfig.bookListSort - widthHeight[1]) / 2f;
        // The pdfInfo matrix holds only the centring translation; handleTouchAt adds rootScale on
        // top of it.
        pdfInfo.getMatrix().setTranslate(offsetX, offsetY);
        pageRect = new RectF(0 + offsetX, 0 + offsetY, widthHeight[0] + offsetX, widthHeight[1] + offsetY);
        // Link handling is cancelled before the widgets are rebuilt for the new sizing.
        linkHandler.onCancel();
        if (initRunnable != null)
            handler.removeCallbacks(initRunnable);
        handler.post(initRunnable);
        return size;
    }

    /**
     * Creates the interactive widgets of the decoded page
     */
    @Override
    public void releaseResources() {
        PDFViewInfo info = pdfInfo;
        // No decoded PDF means no widget list. The loop below also needs a decode runner, because
        // it reads isCallBack on each pass.
        if (info.getPDF() == null)
            return;
        Log.d("checkInteractive", "init widget " + info.getPageInfo().getSourcePageIndex());
        for (WidgetInfo w : info.getListWidget()) {
            // Checked on every widget, so moving to Standby during the build stops it partway;
            // showBling is then skipped.
            if (!info.getDecodePDFRunner().isCallBack)
                return;
            w.verifyWidget(info.getPageInfo());
            WidgetType widgetType = w.getWidgetType();
            // Scroll widgets become InteractivePageView children of contentLayout; continue skips
            // the bling icon.
            if (widgetType == WidgetType.ImageScrollWidget && w.isReady()) {
                ImageScrollWidget widget1 = (ImageScrollWidget) w;
                InteractivePageView interactive = new InteractivePageView(getContext(), info.getPageInfo(), widget1, handler, linkHandler, pdfInfo.getRootScale(), offsetX, offsetY);
                contentLayout.addView(interactive);
                animations.add(interactive);
                continue;
            } else if (widgetType == WidgetType.SlideshowButton && w.isReady()) {
                SlideshowButton widget1 = (SlideshowButton) w;
                // Popup style 2 is placed on the page as a SlideshowPopup. Other styles get a
                // dialog kept for later taps, and they fall through to addBlingView, which adds an
                // icon only for styles other than 2.
                if (widget1.getPopupStyle() == 2) {
                    SlideshowPopup slideshowPopup = new SlideshowPopup(getContext(), widget1, info.getPageInfo(), handler, displayMatrix, pdfInfo.getRootScale(), offsetX, offsetY);
                    slideshowPopup.setListener(interactiveListener);
                    contentLayout.addView(slideshowPopup);
                    animations.add(slideshowPopup);
                } else {
                    PageInfo pageInfo = info.getPageInfo();
                    SlideshowDialog dialog = new SlideshowDialog(getContext(), widget1, pageInfo);
                    slideshowDialogs.put(widget1, dialog);
                }
            } else if (widgetType == WidgetType.PopupVideoButton) {
                PopupVideoButton popupVideoButton = (PopupVideoButton) w;
                if (popupVideoButton.isAutoPlay()) {
                    playVideoFile(popupVideoButton.getVideoFileName(), info.getPageInfo());
                }
            } else if (widgetType == WidgetType.EmbeddedVideo && w.isReady()) {
                EmbeddedVideo embeddedVideo = (EmbeddedVideo) w;
                // An embedded video flagged by isunUse gets only the disabled icon (rotate false)
                // and no player.
                if (embeddedVideo.isunUse()) {//this widget will be skipped, only the notification image shows
                    addBlingView(info, w, false);
                } else {
                    // The asset is found from the page file's folder, the widget ID and the source
                    // page index; createEmbeddedPlayer uses the same lookup.
                    File file = FileUtils.getInteractiveAssetAt(new File(pdfInfo.getPageInfo().getFilePath()).
                            getParentFile(), embeddedVideo.getID(), info.getPageInfo().getSourcePageIndex());
                    VideoWidget interactiveWidget =
                            new VideoWidget(getContext(), embeddedVideo,
                                    info.getRootScale(), offsetX, offsetY, new VideoWidget.PlaybackErrorListener() {
                                        @Override
                                        public void onVideoError() {
                                        }
                                    }, file, contentLayout);
                    contentLayout.addView(interactiveWidget);
                    animations.add(interactiveWidget);
                    // Being in interactiveElements makes invalidate pass this widget each new
                    // displayMatrix.
                    interactiveElements.add(interactiveWidget);
                }
                continue;
            } else if (widgetType == WidgetType.AudioPlayer && w.isReady()) {
                AudioPlayer audioPlayer = (AudioPlayer) w;
                if (audioPlayer.isAutoPlay()) {
                    playAudio(audioPlayer, info.getPageInfo());
                }
            } else if (widgetType == WidgetType.ImageView360 && w.isReady()) {
                ImageView360 view360 = (ImageView360) w;
                List<Bitmap> listSource = new ArrayList<>();
                PageInfo pageInfo = info.getPageInfo();
                File parentFolder = new File(pageInfo.getFilePath()).getParentFile();
                int currentPage = pageInfo.getSourcePageIndex();
                // If the decode is cancelled while frames are loading, the decoded frames are
                // recycled and the whole method returns, so later widgets and showBling are
                // skipped.
                boolean shouldRecycle = true;
                RectF widgetFrame = view360.getFrameRect();
                for (String s : view360.getListName()) {
                    // stop decoding frames once the decode task has been cancelled
                    if (!info.getDecodePDFRunner().isCallBack) {
                        shouldRecycle = false;
                        break;
                    }
                    String imagePath = FileUtils.getInteractiveAssetAt(parentFolder, s, currentPage).getPath();
                    // Frames are decoded at the widget frame's size in PDF units, truncated to
                    // int.
                    Bitmap framBitmap = decodeScaledBitmap(imagePath, (int) widgetFrame.width(), (int) widgetFrame.height());
                    listSource.add(framBitmap);
                }
                if (!shouldRecycle) {
                    for (Bitmap bitmap : listSource) {
                        bitmap.recycle();
                    }
                    listSource.clear();
                    return;
                }
                // Storing the view under this widget is what lets renderView draw it.
                Rotating360View rotating360View = new Rotating360View(getContext(), listSource, view360, getUiHandler());
                imageViews360.put(w, rotating360View);
                if (view360.isAutoPlay()) {
                    rotating360View.startRotation();
                }
                continue;
            }
            // Reached by slideshow buttons, popup videos, audio players, widgets that are not
            // ready and other types; each gets an active bling icon.
            addBlingView(info, w, true);
        }
        // The renderer receives the whole list only once the loop finishes without an early
        // return.
        renderer.showBling(blingViews);
    }

    /**
     * The first tap on an embedded video builds its player; later taps show the kept one.
     */
    @Override
    public void showEmbeddedVideo(EmbeddedVideo video) {
        // createEmbeddedPlayer stores the layout under the same video object, so a second tap
        // finds it here.
        if (embeddedPlayers.containsKey(video)) {
            super.showEmbeddedVideo(video);
        } else {
            handler.post(createEmbeddedPlayer(video, pdfInfo, video));
        }
    }

    /**
     * Builds the player of an embedded video, shows it through the renderer and keeps it in
     * embeddedPlayers.
     */
    private Runnable createEmbeddedPlayer(final EmbeddedVideo video, final PDFViewInfo info, final WidgetInfo widget) {
        return new Runnable() {
            @Override
            public void run() {
                // Created on handler, and shown through the renderer at the centre alignment
                // rather than inside contentLayout.
                EmbeddedVideoLayout layout =
                        new EmbeddedVideoLayout(getContext(), video,
                                info.getRootScale(), offsetX, offsetY, new EmbeddedVideoLayout.VideoErrorListener() {
                            @Override
                            public void onVideoError() {
                                // A playback error removes the view from the renderer.
                                renderer.removeInteractiveView();
                            }
                        });
                File file = FileUtils.getInteractiveAssetAt(new File(pdfInfo.getPageInfo().getFilePath()).
                        getParentFile(), video.getID(), info.getPageInfo().getSourcePageIndex());
                // The path is set only when the asset file exists; otherwise the layout is shown
                // without one.
                if (file.exists()) {
                    layout.setVideoPath(file.getPath());
                }
                renderer.setInteractiveView(PageViewListener.Alignment.Center, layout);
                embeddedPlayers.put(widget, layout);
            }
        };
    }

    /**
     * Places an icon over the widget frame in page coordinates. For example, frame.left 100,
     * cropboxX 20, rootScale 1.5 and offsetX 30 give a left margin of (100 - 20) * 1.5 + 30 = 150.
     * The icon is only added to blingViews while the decode is still wanted.
     */
    private void addBlingView(PDFViewInfo info, WidgetInfo w, boolean rotate) {
        // Slideshow popups of style 2 are drawn on the page themselves, so they get no icon.
        if (w.getWidgetType() != WidgetType.SlideshowButton || ((SlideshowButton) w).getPopupStyle() != 2) {
            ImageView blingView = new ImageView(getContext());
            blingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (rotate)
                blingView.setImageResource(R.drawable.bling_icon);
            else
                blingView.setImageResource(R.drawable.disabled_bling_icon);
            RectF frame = w.getButtonProterty().getFrame();
            float scale = pdfInfo.getRootScale();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (frame.width() * scale), (int) (frame.height() * scale));
            params.leftMargin = (int) ((frame.left - pdfInfo.getCropboxX()) * scale + offsetX);
            params.topMargin = (int) ((frame.top - (pdfInfo.getMediaBoxHeight() - pdfInfo.getCropboxY())) * scale + offsetY);
            blingView.setLayoutParams(params);
            if (info.getDecodePDFRunner().isCallBack) {
                BlingView bling = new BlingView(blingView, rotate);
                blingViews.add(bling);
            }
        }
    }

    @Override
    public boolean handleTouchAt(float x, float y) {
        // Converts PDF units to page coordinates by scaling with rootScale and then applying the
        // centring translation; a point at 10 PDF units with scale 1.8 and offset 0 maps to 18.
        Matrix newDisplay = new Matrix(pdfInfo.getMatrix());
        float scale = pdfInfo.getRootScale();
        newDisplay.preScale(scale, scale);
        return super.handleTap(pdfInfo, newDisplay, x, y);
    }

    @Override
    public boolean canHandlePage(PageInfo info) {
        // Compares by reference, so an equal but separate PageInfo object does not match.
        return pdfInfo != null && pdfInfo.getPageInfo() == info;
    }

    @Override
    public void reset() {
        PageInfo pageInfo = pdfInfo.getPageInfo();
        if (state != StageViewProvider.StageState.Active || pageInfo.getFilePath() == null)
            return;
        final File file = new File(pageInfo.getFilePath());
        final File backgroundFile = MagazineLoader.getBackgroundFile(file);
        if (backgroundFile.exists()) {
            // Posted to handler, so the image load starts from that handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().displayImage("enfile://" + backgroundFile.getPath(), pageImage, ImageOptions.getInstance().getExactOptions(), imageLoadingListener);
                }
            });
            // The previous decode task is removed from the queue before a new one is created, so
            // two decodes for this page are not both waiting.
            CallbackTask toRemove = pdfInfo.getDecodePDFRunner();
            if (toRemove != null)
                DownloadManager.getInstance().getPdfHandler().removeCallbacks(toRemove);
            CallbackTask r = pdfInfo.setupPDF(getContext(), file, 1);
            // Front of the queue, so the active page decodes before any tasks already waiting on
            // the PDF handler.
            DownloadManager.getInstance().getPdfHandler().postAtFrontOfQueue(r);

        }
    }


}
