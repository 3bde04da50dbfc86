package melnevex.lib.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ImageOptions;
import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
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
import melnevex.lib.ui.interactive.InteractivePageView;
import melnevex.lib.ui.interactive.InteractiveWidget;
import melnevex.lib.ui.interactive.Rotating360View;
import melnevex.lib.ui.interactive.SlideshowDialog;
import melnevex.lib.ui.interactive.SlideshowPopup;
import melnevex.lib.ui.interactive.VideoWidget;
import melnevex.lib.ui.interactive.callback.PopupLifecycleListener;

/**
 * Landscape view showing two PDF pages side by side, together with
 * their interactive widgets.
 */
public class DualPageView extends PdfPageView implements PdfViewFactory {

    /**
     * Bottom layer: a horizontal row of two equal-weight slots, each holding a placeholder and a
     * thumbnail; it is drawn through displayMatrix so the thumbnails pan and zoom with the page.
     */
    private LinearLayout contentLayout2;
    /**
     * Middle layer that paints pageBitmap under pageMatrix and then, for each page, the borders,
     * icons and 360 views of that page's widgets.
     */
    private View overlayView;
    private RelativeLayout leftThumbLayout;
    private RelativeLayout rightThumbLayout;
    /**
     * Thumbnails show each page's background image; setLandState loads them in Standby and empties
     * them in states other than Active and Standby.
     */
    private ImageView leftThumb;
    private ImageView rightThumb;
    /**
     * Placeholders sit under the thumbnails in the same slot; the page setters hide them when
     * their slot has no page.
     */
    private ImageView leftPlaceholder;
    private ImageView rightPlaceholder;

    private boolean tabletLayout = getResources().getBoolean(R.bool.is_tablet);

    private boolean layoutDirty = false;
    private boolean measured = false;

    ///page info
    private PDFViewInfo leftPage = new PDFViewInfo(this);
    /**
     * Per-page state read throughout: PDF, root scale, insets, crop box, widget list and decode
     * task. Both are built with this view, and create tells them apart by identity.
     */
    private PDFViewInfo rightPage = new PDFViewInfo(this);


    ///interactive management
    private InteractiveWidget activeInteractive;

    // keeps only one popup open at a time
    public PopupLifecycleListener interactiveListener = new PopupLifecycleListener() {
        @Override
        public void onShown(InteractiveWidget widget) {
            // A newly shown widget deactivates the previously tracked one before taking its place,
            // so at most one is active.
            if (activeInteractive != null) {
                activeInteractive.setActive(false);
            }
            activeInteractive = widget;
        }

        @Override
        public void onHidden(InteractiveWidget widget) {
            // Only clears when the hidden widget is the tracked one; a hide that arrives from an
            // older widget after a newer one was shown leaves the newer one in place.
            if (activeInteractive == widget) {
                activeInteractive = null;
            }
        }
    };

    /**
     * Receives the current pair when the view becomes Active, in setLandState.
     */
    private PageCollector pageCollector;

    private Matrix pageMatrix2 = new Matrix();

    /**
     * Posted by create once both pages are ready; create removes any pending copy first, so at
     * most one refresh is waiting at a time.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            releaseResources();
        }
    };


    public void setPageCollector(PageCollector collector) {
        pageCollector = collector;
    }

    /**
     * Builds the three layers and adds them in order, so contentLayout2 is drawn first,
     * overlayView over it, and contentLayout, which holds interactive views, on top.
     * DEFAULT_KEYS_SEARCH_LOCAL makes unhandled key presses on the activity start a local search.
     */
    public DualPageView(Activity activity, CompletionListener completionListener) {
        super(activity, AppConfig.zoomLevel, AppConfig.fontSizeIndex, completionListener, true);
        this.activity = activity;
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        contentLayout2 = new LinearLayout(activity) {

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Applying displayMatrix around the children's drawing moves both thumbnail slots
                // as one image when the page is zoomed or panned.
                canvas.save();
                canvas.concat(displayMatrix);
                super.dispatchDraw(canvas);
                canvas.restore();
            }

        };
        contentLayout2.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout2.setWillNotDraw(false);
        contentLayout2.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        overlayView = new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                /// draw the full page
                canvas.save();
                // The rendered page bitmap is positioned by pageMatrix, separately from the
                // displayMatrix chain used for the widget decorations below.
                canvas.concat(pageMatrix);
                if (pageBitmap != null && !pageBitmap.isRecycled() && !pageBitmap.isRecycled()) {
                    canvas.drawBitmap(pageBitmap, 0, 0, null);
                }
                canvas.restore();


                /// draw border for left page
                canvas.save();
                // Widget frames are in PDF units: displayMatrix, then the page's top-left corner,
                // then rootScale map them onto the screen. The translate-and-scale part matches
                // the matrix handleTouchAt builds for taps.
                if (leftPage.getPDF() != null) {
                    canvas.concat(displayMatrix);
                    canvas.translate(pageRect.left, pageRect.top);
                    float zoom = leftPage.getRootScale();
                    canvas.scale(zoom, zoom);
                    for (WidgetInfo widgetInfo : leftPage.getListWidget()) {
                        // Each widget gets its own save/restore, so transforms made while drawing
                        // one cannot shift the next.
                        canvas.save();
                        switch (widgetInfo.getWidgetType()) {
                            // A virtual style of -1 means the button's own frame style is used,
                            // and any other value replaces it. The last two arguments give the
                            // page's crop origin in PDF units, the same offset addBlingView
                            // subtracts from frames.
                            case UrlLink:
                            case PageLink:
                            case EmailLink:
                                // Left link border
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    Button button = widgetInfo.getButtonProterty();
                                    int frameStyle = button.getFrameStyle();
                                    drawButtonBorder(canvas, button, frameStyle, leftPage.getCropboxX(), leftPage.getMediaBoxHeight() - leftPage.getCropboxY());
                                } else {
                                    drawButtonBorder(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), leftPage.getCropboxX(), leftPage.getMediaBoxHeight() - leftPage.getCropboxY());
                                }
                                break;
                            // Popup video and slideshow buttons paint only when their icon is
                            // marked visible.
                            case PopupVideoButton:
                                Button popupButton = widgetInfo.getButtonProterty();

                                if (popupButton.isIconVisible())
                                    drawButton(canvas, popupButton);

                                break;
                            case SlideshowButton:
                                // Left slideshow
                                if (widgetInfo.getButtonProterty().isIconVisible())
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty(), R.drawable.slideshow_icon);
                                break;
                            case AudioPlayer:
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    Button button = widgetInfo.getButtonProterty();
                                    int frameStyle = button.getFrameStyle();
                                    drawButtonBorder(canvas, button, frameStyle, leftPage.getCropboxX(), leftPage.getMediaBoxHeight() - leftPage.getCropboxY());
                                } else {
                                    drawButtonBorder(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), leftPage.getCropboxX(), leftPage.getMediaBoxHeight() - leftPage.getCropboxY());
                                }
                                break;
                            case ImageView360:

                                // 360 views are not child views; addWidgets stores them by widget
                                // in imageViews360, and they are painted here inside the page
                                // transform, so nothing shows until the widgets have been built.
                                Rotating360View rotatingImage360View1 = imageViews360.get(widgetInfo);
                                if (rotatingImage360View1 != null) {
                                    rotatingImage360View1.draw(canvas);
                                }

                                break;
                        }
                        canvas.restore();
                    }
                }
                canvas.restore();

                /// draw border for right page
                canvas.save();
                if (rightPage.getPDF() != null) {
                    canvas.concat(displayMatrix);
                    // The right page's origin is the horizontal center, matching the viewWidth/2
                    // translation that create puts in the right page matrix.
                    canvas.translate(viewWidth / 2, pageRect.top);
                    float zoom = rightPage.getRootScale();
                    canvas.scale(zoom, zoom);
                    for (WidgetInfo widgetInfo : rightPage.getListWidget()) {
                        canvas.save();
                        switch (widgetInfo.getWidgetType()) {
                            case UrlLink:
                            case PageLink:
                            case EmailLink:
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    Button button = widgetInfo.getButtonProterty();
                                    int frameStyle = button.getFrameStyle();
                                    drawButtonBorder(canvas, button, frameStyle, rightPage.getCropboxX(), rightPage.getMediaBoxHeight() - rightPage.getCropboxY());
                                } else {
                                    drawButtonBorder(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), rightPage.getCropboxX(), rightPage.getMediaBoxHeight() - rightPage.getCropboxY());
                                }
                                break;
                            case AudioPlayer:
                                if (widgetInfo.getVirtualStyle() == -1) {
                                    Button button = widgetInfo.getButtonProterty();
                                    int frameStyle = button.getFrameStyle();
                                    drawButtonBorder(canvas, button, frameStyle, rightPage.getCropboxX(), rightPage.getMediaBoxHeight() - rightPage.getCropboxY());
                                } else {
                                    drawButtonBorder(canvas, widgetInfo.getButtonProterty(), widgetInfo.getVirtualStyle(), rightPage.getCropboxX(), rightPage.getMediaBoxHeight() - rightPage.getCropboxY());
                                }
                                break;
                            case PopupVideoButton:
                                Button popupButton = widgetInfo.getButtonProterty();

                                if (popupButton.isIconVisible())
                                    drawButton(canvas, popupButton);

                                break;
                            case SlideshowButton:
                                // Right slideshow
                                if (widgetInfo.getButtonProterty().isIconVisible())
                                    drawButtonIcon(canvas, widgetInfo.getButtonProterty(), R.drawable.slideshow_icon);
                                break;
                            case ImageView360:

                                Rotating360View rotatingImage360View = imageViews360.get(widgetInfo);
                                if (rotatingImage360View != null) {
                                    rotatingImage360View.draw(canvas);
                                }

                                break;
                        }
                        canvas.restore();
                    }
                }
                canvas.restore();
            }
        };

        // Top layer for live interactive views. It is not drawn through the matrix; invalidate
        // instead sets its scale and position from displayMatrix.
        contentLayout = new RelativeLayout(activity);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        leftThumb = new ImageView(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                Log.d("checkDrawing", "draw Thumb");
                canvas.save();
                // With FIT_CENTER the image matrix centers the picture, so its x translation is
                // half the free width. Shifting by that amount again pushes the left thumbnail
                // flush against the slot's right edge, toward the center. For a 1000-wide slot and
                // a 900-wide image the matrix translates by 50, and the extra 50 makes the image
                // end at 1000.
                canvas.translate(PdfPageView.getTranslateX(leftThumb.getImageMatrix()), 0);

                super.onDraw(canvas);

                canvas.restore();
            }
        };
        LinearLayout.LayoutParams leftThumbLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        leftThumbLayoutParams.gravity = Gravity.RIGHT;
        // Equal weights split the row into two halves, matching the viewWidth/2 split that create
        // uses for the PDFs.
        leftThumbLayoutParams.weight = 0.5f;

        LinearLayout.LayoutParams leftThumbParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        leftThumbLayout = new RelativeLayout(activity);
        leftThumbLayout.setLayoutParams(leftThumbLayoutParams);
        leftPlaceholder = new ImageView(activity);
        // The placeholder is a quarter of viewWidth and viewHeight as they are at construction,
        // centered in its slot.
        RelativeLayout.LayoutParams leftPlaceholderParams = new RelativeLayout.LayoutParams(viewWidth / 4, viewHeight / 4);
        leftPlaceholderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        leftPlaceholder.setLayoutParams(leftPlaceholderParams);
        leftPlaceholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        leftPlaceholder.setImageResource(R.drawable.page_placeholder);
        leftThumbLayout.addView(leftPlaceholder);


        leftThumb.setLayoutParams(leftThumbParams);
        leftThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);


        rightThumb = new ImageView(activity) {

            @Override
            protected void onDraw(Canvas canvas) {
                Log.d("checkDrawing", "draw Thumb");
                canvas.save();
                // Mirror of the left thumbnail: shifting back by the centering offset puts the
                // image flush with the slot's left edge, so the two thumbnails meet at the center.
                canvas.translate(-PdfPageView.getTranslateX(rightThumb.getImageMatrix()), 0);
                super.onDraw(canvas);
                canvas.restore();
            }
        };
        LinearLayout.LayoutParams rightThumbLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rightThumbLayoutParams.gravity = Gravity.LEFT;
        rightThumbLayoutParams.weight = 0.5f;


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rightThumbLayout = new RelativeLayout(activity);
        rightThumbLayout.setLayoutParams(rightThumbLayoutParams);

        rightPlaceholder = new ImageView(activity);
        RelativeLayout.LayoutParams rightPlaceholderParams = new RelativeLayout.LayoutParams(viewWidth / 4, viewHeight / 4);
        rightPlaceholderParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rightPlaceholder.setLayoutParams(rightPlaceholderParams);
        rightPlaceholder.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightPlaceholder.setImageResource(R.drawable.page_placeholder);
        rightThumbLayout.addView(rightPlaceholder);

        rightThumb.setLayoutParams(layoutParams);
        rightThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        rightThumb.setAdjustViewBounds(true);

        // Thumbnails are added after the placeholders, so they draw over them.
        leftThumbLayout.addView(leftThumb);
        rightThumbLayout.addView(rightThumb);

        contentLayout2.addView(leftThumbLayout);
        contentLayout2.addView(rightThumbLayout);

        // addView order sets the drawing order: thumbnails, then overlay, then interactive views
        // on top, which are also hit-tested first for touches.
        addView(contentLayout2);
        addView(overlayView);
        addView(contentLayout);
    }

    /**
     * Stores the page and shows the placeholder only for a slot that has a page; a null pageInfo
     * leaves the left half empty, and reset later marks that half ready.
     */
    public void setLeftPageInfo(PageInfo pageInfo, PageFullInfo pageFullInfo) {
        this.leftPage.setPageInfo(pageInfo, pageFullInfo);
        if (pageInfo == null) {
            ///placeholder
            leftPlaceholder.setVisibility(View.INVISIBLE);
        } else {
            leftPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as setLeftPageInfo, for the right half.
     */
    public void setRightPageInfo(PageInfo pageInfo, PageFullInfo pageFullInfo) {
        this.rightPage.setPageInfo(pageInfo, pageFullInfo);
        if (pageInfo == null) {
            ///placeholder
            rightPlaceholder.setVisibility(View.INVISIBLE);
        } else {
            rightPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the view between stages. Leaving Active schedules, through linkHandler, the clearing
     * of interactive state and the removal of all interactive views. Entering Active first hands
     * the current pair to pageCollector. Only then is the new state stored, which reset depends
     * on.
     */
    public void setLandState(Context context, StageViewProvider.StageState state) {
        // Tests the old state, before it is overwritten below.
        if (this.state == StageViewProvider.StageState.Active) {
            linkHandler.runAction(new Runnable() {
                @Override
                public void run() {
                    clearInteractiveState();
                    contentLayout.removeAllViews();
                }
            });
        }


        if (state == StageViewProvider.StageState.Active && pageCollector != null) {
            pageCollector.collectLand(leftPage.getPageInfo(), rightPage.getPageInfo());
        }

        this.state = state;

        PageInfo pageInfoL = leftPage.getPageInfo();
        PageInfo pageInfoR = rightPage.getPageInfo();

        switch (this.state) {
            case Active:
                // reset reads this.state, so it has to run after the assignment above; it queues
                // decoding of both PDFs.
                reset();
                break;
            case Standby:
                // 1. cancel current running task
                clearInteractiveState();

                // 2. unhook download hook
                if (pageInfoL != null) {
                    // Removes a decode task still waiting in the PDF handler's queue, so the page
                    // is not decoded after leaving the active stage.
                    CallbackTask decodePDFRunner = leftPage.getDecodePDFRunner();
                    if (decodePDFRunner != null) {
                        DownloadManager.getInstance().getPdfHandler().removeCallbacks(decodePDFRunner);
                    }

                    if (pageInfoL.getFilePath() != null) {

                        // The background image stored with the PDF becomes the thumbnail while the
                        // PDF itself is released; nothing is loaded when no background file
                        // exists.
                        File pdfFile = new File(pageInfoL.getFilePath());
                        File bgFile = MagazineLoader.getBackgroundFile(pdfFile);

                        if (bgFile.exists()) {
                            ImageLoader.getInstance().displayImage("enfile://" + bgFile.getPath(), leftThumb, ImageOptions.getInstance().getExactOptions());
                        }
                    }
                }
                // The PDF is released whether or not a page was set.
                leftPage.clearPDF();

                if (pageInfoR != null) {
                    final CallbackTask decodePDFRunner = rightPage.getDecodePDFRunner();
                    if (decodePDFRunner != null) {
                        DownloadManager.getInstance().getPdfHandler().removeCallbacks(decodePDFRunner);
                    }

                    if (pageInfoR.getFilePath() != null) {
                        File pdfFile = new File(pageInfoR.getFilePath());
                        File bgFile = MagazineLoader.getBackgroundFile(pdfFile);

                        if (bgFile.exists()) {
                            ImageLoader.getInstance().displayImage("enfile://" + bgFile.getPath(), rightThumb, ImageOptions.getInstance().getExactOptions());
                        }
                    }
                }
                rightPage.clearPDF();

                break;
            default:
                // 1. cancel current running task
                if (pageInfoL != null) {
                    // Any pending handler message with code 22 is removed before the page's PDF is
                    // cleared; this only happens for a slot that has a page.
                    if (handler.hasMessages(22)) {
                        handler.removeMessages(22);
                    }
                    leftPage.clearPDF();
                }

                if (pageInfoR != null) {
                    if (handler.hasMessages(22)) {
                        handler.removeMessages(22);
                    }
                    rightPage.clearPDF();
                }

                // Outside Active and Standby both thumbnails are emptied too, leaving only the
                // placeholders.
                leftThumb.setImageBitmap(null);
                rightThumb.setImageBitmap(null);

                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Log.d("testDraw", "onDraw2View");

        super.onDraw(canvas);
    }

    /**
     * Besides invalidating itself, redraws both matrix-driven layers and moves contentLayout to
     * follow displayMatrix. Only the x scale is read and it is applied to both axes, so
     * contentLayout tracks the matrix only while its zoom is uniform. The position is the matrix
     * translation minus the center offsets computed for the scaled view size.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        contentLayout2.invalidate();
        overlayView.invalidate();

        float scaleX = getScaleX(displayMatrix);

        contentLayout.setScaleX(scaleX);
        contentLayout.setScaleY(scaleX);

        float translateX = getTranslateX(displayMatrix);
        float translateY = getTranslateY(displayMatrix);

        contentLayout.setX(translateX - getHorizontalCenterOffset(viewWidth * scaleX));
        contentLayout.setY(translateY - getVerticalCenterOffset(viewHeight * scaleX));

        Log.d("mInteract", " x = " + translateX + "x from view " + contentLayout.getX());

        // Each video widget is handed the current displayMatrix on every invalidate.
        for (VideoWidget videoWidget : interactiveElements) {
            videoWidget.setMatrix(displayMatrix);
        }
    }

    @Override
    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    /**
     * Renders one page into a new ARGB bitmap of pageSize. The PDF is drawn at its fitted 1x size
     * times zoom, offset by minus the origin plus the zoomed left and top insets. Example: zoom 2,
     * xOrigin 300 and a left inset of 10 give an x offset of -300 + 20 = -280. Returns null when
     * there is no PDF or either dimension is zero.
     */
    private Bitmap renderPage(PDF.PageSize pageSize, float zoom, float xOrigin, float yOrigin, PDFViewInfo pdfViewInfo) {
        Bitmap render = null;

        int[] inset = pdfViewInfo.getInset();
        final PDF pdf = pdfViewInfo.getPDF();

        if (pdf != null && pageSize.width != 0 && pageSize.height != 0) {
            render = Bitmap.createBitmap(pageSize.width, pageSize.height, Bitmap.Config.ARGB_8888);

            PDF.PageSize fitPDFSize1X = pdf.getPdfFitSize1X();

            pdf.drawPdfToPage(render, (int) (fitPDFSize1X.width * zoom), (int) (fitPDFSize1X.height * zoom),
                    (int) (-xOrigin + inset[0] * zoom), (int) (-yOrigin + inset[1] * zoom), pageSize.width, pageSize.height);
        }

        return render;
    }

    /**
     * Produces the bitmap for the current view at displayMatrix's zoom. viewCoordRect is the view
     * rect mapped by the inverse matrix, the visible area in unzoomed view coordinates.
     * screenCoordViewRect is the view rect mapped forward, and its left and top serve as render
     * origins. When the zoomed pages overflow the view in both directions, only the page or pages
     * under the visible area are rendered; otherwise both halves are rendered into one view-sized
     * bitmap.
     */
    @Override
    public Bitmap renderPage(PdfPageView.RenderTask renderTask) {
        float zoom = getScaleX(displayMatrix);
        RectF screenCoordViewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF viewCoordRect = new RectF(0, 0, viewWidth, viewHeight);
        float viewFullScreenWidth = pageRect.width() * zoom;
        float viewFullScreenHeight = pageRect.height() * zoom;
        Matrix viewMatrix = new Matrix();
        displayMatrix.invert(viewMatrix);
        viewMatrix.mapRect(viewCoordRect);
        displayMatrix.mapRect(screenCoordViewRect);

        Bitmap render;
        // Example: a 2000x1200 view with pageRect 1800 wide and 1100 tall gives 3600x2200 at zoom
        // 2, which exceeds the view both ways and takes this branch; at zoom 1 it does not.
        if (viewFullScreenWidth > viewWidth && viewFullScreenHeight > viewHeight) {
            float left = screenCoordViewRect.left;
            float top = screenCoordViewRect.top;
            float right = screenCoordViewRect.right;
            float bottom = screenCoordViewRect.bottom;

            // The visible area starts left of the center at pageRect.centerX, so the left page is
            // at least partly visible; otherwise only the right page is.
            if (viewCoordRect.left < (pageRect.centerX())) {
                // The visible area, shifted by pageRect.left, ends before the center, so only the
                // left page is rendered, at full view size.
                if (viewCoordRect.right + pageRect.left <= (pageRect.centerX())) {
                    return leftPage.getPDF() == null ? null : renderPage(new PDF.PageSize(viewWidth, viewHeight), zoom, left + pageRect.left * zoom, top, leftPage);
                }

                // Split case: leftRect covers the visible area up to the center and rightRect the
                // rest, measured from the right page's own left edge; each is scaled by zoom into
                // its render size.
                RectF leftRect = new RectF(viewCoordRect.left + pageRect.left, viewCoordRect.top, pageRect.centerX() - 0 + pageRect.left, viewCoordRect.bottom);
                RectF rightRect = new RectF(0, viewCoordRect.top, viewCoordRect.right - (pageRect.centerX() - 0), viewCoordRect.bottom);


                PDF.PageSize leftFullPageSize = new PDF.PageSize((int) (leftRect.width() * zoom), (int) (leftRect.height() * zoom));
                Bitmap leftPageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas leftRenderCanvas = new Canvas(leftPageBitmap);


                // A missing left PDF still yields a blank bitmap, whose width sets where the right
                // part is placed.
                if (leftPage.getPDF() == null) {
                    render = Bitmap.createBitmap(leftFullPageSize.width, leftFullPageSize.height, Bitmap.Config.ALPHA_8);
                } else {
                    render = renderPage(leftFullPageSize, zoom, left + pageRect.left * zoom, top, leftPage);
                    if (render == null) {
                        return null;
                    }

                    Message completeMessage = new Message();

                    leftRenderCanvas.drawBitmap(render, 0, 0, null);
                }

                PDF.PageSize rightFullPageSize = new PDF.PageSize((int) ((rightRect.width() + pageRect.left) * zoom), (int) (rightRect.height() * zoom));

                if (rightPage.getPDF() == null) {
                    Bitmap.createBitmap(rightFullPageSize.width, rightFullPageSize.height, Bitmap.Config.ALPHA_8);
                } else {
                    Bitmap rightRender = renderPage(rightFullPageSize, zoom, 0, top, rightPage);
                    if (rightRender == null) {
                        return null;
                    }

                    // The right part starts right after the left part's width, so the two renders
                    // meet at the center inside the composed bitmap.
                    leftRenderCanvas.drawBitmap(rightRender, render.getWidth(), 0, null);
                }

                render = leftPageBitmap;
            } else {
                // The visible area lies wholly right of the center, so only the right page is
                // rendered, with the origin moved by the left half's zoomed width.
                return rightPage.getPDF() == null ? null : renderPage(new PDF.PageSize(viewWidth, viewHeight), zoom, left + ((viewWidth / 2) * zoom), top, rightPage);
            }
        } else {
            System.out.println("do render outofcase");
            // No overflow: both pages are rendered with origins taken relative to the page's left
            // margin; the left render is drawn at the zoomed left margin and the right render at
            // the view's center.
            float left = screenCoordViewRect.left - pageRect.left * zoom;
            float top = screenCoordViewRect.top;
            float right = screenCoordViewRect.right - (pageRect.left * zoom + ((viewWidth - pageRect.right) * zoom));
            float bottom = screenCoordViewRect.bottom;

            RectF leftRect = new RectF(viewCoordRect.left + pageRect.left, viewCoordRect.top, (pageRect.centerX()), viewCoordRect.bottom);
            RectF rightRect = new RectF(0, viewCoordRect.top, viewCoordRect.right - ((pageRect.centerX())), viewCoordRect.bottom);

            PDF.PageSize leftFullPageSize = new PDF.PageSize((int) (leftRect.width() * zoom), (int) (leftRect.height() * zoom));
            Bitmap leftPageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas leftRenderCanvas = new Canvas(leftPageBitmap);


            if (leftPage.getPDF() == null) {
                render = Bitmap.createBitmap(leftFullPageSize.width, leftFullPageSize.height, Bitmap.Config.ALPHA_8);
            } else {
                render = renderPage(leftFullPageSize, zoom, left + pageRect.left * zoom, top, leftPage);
                if (render == null) {
                    return null;
                }

                leftRenderCanvas.drawBitmap(render, (pageRect.left) * zoom, 0, null);
            }

            PDF.PageSize rightFullPageSize = new PDF.PageSize((int) ((rightRect.width() - (viewWidth - pageRect.right)) * zoom), (int) (rightRect.height() * (zoom)));

            if (rightPage.getPDF() == null) {
                render = Bitmap.createBitmap(leftFullPageSize.width, leftFullPageSize.height, Bitmap.Config.ALPHA_8);
            } else {
                render = renderPage(rightFullPageSize, zoom, 0, top, rightPage);
                if (render == null) {
                    return null;
                }

                leftRenderCanvas.drawBitmap(render, viewWidth / 2f, 0, null);
            }

            render = leftPageBitmap;
        }

        return render;
    }

    /**
     * Factory callback that sizes one page. It subtracts the four insets (inset[0] and inset[2]
     * from width, inset[1] and inset[3] from height), fits the result into half the view width by
     * the full height, records the fit scale as the root scale and the fitted size as the PDF's 1x
     * size, and places the page against the center. Returns null for any PDFViewInfo other than
     * the two pages.
     */
    @Override
    public PDF.PageSize create(PDFViewInfo pdfViewInfo) {
        // Drops a pending refresh so widgets are built from the latest layout; it is posted again
        // below once both pages are ready.
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }

        PDF.PageSize pageSize = null;

        if (pdfViewInfo == leftPage) {
            PDF pdf = pdfViewInfo.getPDF();

            pageSize = new PDF.PageSize(pdf.getPDFWidth(), pdf.getPDFHeight());

            int[] inset = pdfViewInfo.getInset();

            pageSize.width = pageSize.width - inset[0] - inset[2];
            pageSize.height = pageSize.height - inset[1] - inset[3];

            int viewWidthDiv2 = viewWidth / 2;

            // The limiting side decides the scale: width-driven uses viewWidth/2 over the page
            // width, otherwise viewHeight over the page height. For example, a 600x800 page fitted
            // by height in a 1200-tall view gets 1200 / 800 = 1.5.
            boolean isWidthDrivenScale = FileUtils.isRatioGreater(pageSize.width, pageSize.height, viewWidthDiv2, viewHeight);

            pdfViewInfo.setRootScale(isWidthDrivenScale ?
                    (float) viewWidthDiv2 / pageSize.width : ((float) viewHeight / pageSize.height));

            int[] scaledDimension = FileUtils.scaleDimensions(pageSize.width, pageSize.height, viewWidthDiv2, viewHeight, isWidthDrivenScale);

            pageSize.width = scaledDimension[0];
            pageSize.height = scaledDimension[1];

            pdf.setPdfFitSize1X(new PDF.PageSize(scaledDimension[0], scaledDimension[1]));

            // Right-aligns the left page to the center: with viewWidth 2000 and a fitted width of
            // 900 the page starts at 1000 - 900 = 100. The vertical offset centers it: a fitted
            // height of 1000 in a 1200-tall view gives 100.
            float translateXRight = viewWidthDiv2 - scaledDimension[0];
            float translateY = (viewHeight - scaledDimension[1]) / 2f;

            // Only the left page's callback rebuilds displayMatrix, so sizing the right page
            // leaves the zoom and pan as they were.
            displayMatrix = createScaledMatrix();

            Matrix pageViewMatrix = pdfViewInfo.getMatrix();
            float currentZoom = getScaleX(pageViewMatrix);

            // The page matrix keeps its current zoom, but its translation is reset to the page's
            // new left edge.
            pageViewMatrix.reset();
            pageViewMatrix.setScale(currentZoom, currentZoom);
            pageViewMatrix.postTranslate(translateXRight, 0);

            // pageRect is shared by both pages: the left callback sets left, top and bottom, and
            // the right callback sets right, top and bottom, so the later callback's vertical
            // values are the ones kept.
            pageRect.left = translateXRight;
            pageRect.top = translateY;
            pageRect.bottom = translateY + scaledDimension[1];

            // The refresh is posted only when both halves are ready; reset marks an empty half
            // ready so that a single page can pass this check.
            if(this.leftPage.isReadyPDF() && this.rightPage.isReadyPDF()) {
                linkHandler.onCancel(); ///trigger refresh
                handler.post(refreshRunnable);
            }
        } else if (pdfViewInfo == rightPage) {
            PDF pdf = pdfViewInfo.getPDF();

            pageSize = new PDF.PageSize(pdf.getPDFWidth(), pdf.getPDFHeight());

            int[] inset = pdfViewInfo.getInset();

            pageSize.width = pageSize.width - inset[0] - inset[2];
            pageSize.height = pageSize.height - inset[1] - inset[3];

            int viewWidthDiv2 = viewWidth / 2;

            boolean isWidthDrivenScale = FileUtils.isRatioGreater(pageSize.width, pageSize.height, viewWidthDiv2, viewHeight);

            if (isWidthDrivenScale) {
                pdfViewInfo.setRootScale((float) viewWidthDiv2 / pageSize.width);
            } else {
                pdfViewInfo.setRootScale( ((float) viewHeight) / pageSize.height);
            }

            int[] scaledDimension = FileUtils.scaleDimensions(pageSize.width, pageSize.height, viewWidthDiv2, viewHeight, isWidthDrivenScale);

            pageSize.width = scaledDimension[0];
            pageSize.height = scaledDimension[1];

            pdf.setPdfFitSize1X(new PDF.PageSize(scaledDimension[0], scaledDimension[1]));

            // Left-aligns the right page at the center: pageRect.right becomes viewWidth -
            // (viewWidth/2 - fitted width), the center plus the fitted width; for 2000 and 900
            // that is 2000 - 100 = 1900.
            float translateXLeft = viewWidth / 2 - scaledDimension[0];
            float translateY = (viewHeight - scaledDimension[1]) / 2f;

            Matrix pageViewMatrix = pdfViewInfo.getMatrix();
            float currentZoom = getScaleX(pageViewMatrix);

            pageViewMatrix.reset();
            pageViewMatrix.setScale(currentZoom, currentZoom);
            // The right page matrix is shifted to the center; handleTouchAt reads this translation
            // to place taps on the right page.
            pageViewMatrix.postTranslate(viewWidth / 2f, 0);

            pageRect.right =  viewWidth - translateXLeft;
            pageRect.top = translateY;
            pageRect.bottom = translateY + scaledDimension[1];

            if(this.leftPage.isReadyPDF() && this.rightPage.isReadyPDF()) {
                linkHandler.onCancel(); ///trigger refresh
                handler.post(refreshRunnable);
            }
        }

        return pageSize;
    }

    /**
     * Run by refreshRunnable: builds widgets for the left page at its pageRect origin and for the
     * right page at half the view's width, then passes the collected bling views to renderer.
     */
    @Override
    protected void releaseResources() {
        addWidgets(leftPage, pageRect.left, pageRect.top);
        addWidgets(rightPage, getWidth() / 2, pageRect.top);

        renderer.showBling(blingViews);
    }


    /**
     * Builds the live views for one decoded page. The decode task's isCallBack flag is checked
     * before each widget and before each 360 frame; once it is false the method returns, leaving
     * later widgets unbuilt. Widgets that become child views or 360 views skip the marker through
     * continue, and all others, including widgets that are not ready yet, end at addBlingView with
     * an active marker.
     */
    private void addWidgets(PDFViewInfo pdfViewInfo, float offsetX, float offsetY) {
        if (pdfViewInfo.isReadyPDF()) {
            for (WidgetInfo widgetInfo : pdfViewInfo.getListWidget()) {
                if (pdfViewInfo.getDecodePDFRunner().isCallBack) {
                    widgetInfo.verifyWidget(pdfViewInfo.getPageInfo());
                } else {
                    return;
                }

                final WidgetType widgetType = widgetInfo.getWidgetType();

                if (widgetType == WidgetType.ImageScrollWidget) {
                    if (widgetInfo.isReady()) {
                        ImageScrollWidget imageScrollWidget = (ImageScrollWidget) widgetInfo;

                        // A ready scroll widget becomes a child view of contentLayout, placed by
                        // root scale and page offset, and joins animations.
                        InteractivePageView interactiveView = new InteractivePageView(
                                getContext(), pdfViewInfo.getPageInfo(), imageScrollWidget, handler, linkHandler,
                                pdfViewInfo.getRootScale(), offsetX, offsetY);

                        contentLayout.addView(interactiveView);
                        animations.add(interactiveView);
                        continue;
                    }
                } else if (widgetType == WidgetType.SlideshowButton) {
                    SlideshowButton slideshowButton = (SlideshowButton) widgetInfo;
                    if (widgetInfo.isReady()) {
                        // Popup style 2 becomes an in-page popup registered with
                        // interactiveListener, so only one popup is active at a time; any other
                        // style gets a dialog kept in slideshowDialogs under its button.
                        if (slideshowButton.getPopupStyle() == 2) {
                            SlideshowPopup popup = new SlideshowPopup(getContext(),
                                    slideshowButton,
                                    pdfViewInfo.getPageInfo(),
                                    handler,
                                    displayMatrix,
                                    pdfViewInfo.getRootScale(),
                                    offsetX,
                                    offsetY);

                            popup.setListener(interactiveListener);
                            contentLayout.addView(popup);
                            animations.add(popup);
                        } else {
                            PageInfo pageInfo = pdfViewInfo.getPageInfo();
                            SlideshowDialog dialog = new SlideshowDialog(getContext(),
                                    slideshowButton,
                                    pageInfo);

                            slideshowDialogs.put(slideshowButton, dialog);
                        }
                    }
                } else if (widgetType == WidgetType.PopupVideoButton) {
                    PopupVideoButton popupVideoButton = (PopupVideoButton) widgetInfo;

                    // Auto-play popup videos start at once; the button still gets a marker
                    // afterwards.
                    if (popupVideoButton.isAutoPlay()) {
                        playVideoFile(popupVideoButton.getVideoFileName(), pdfViewInfo.getPageInfo());
                    }

                } else if (widgetType == WidgetType.EmbeddedVideo) {
                    if (widgetInfo.isReady()) {
                        EmbeddedVideo embeddedVideo = (EmbeddedVideo) widgetInfo;

                        // An embedded video flagged by isunUse gets only an inactive marker;
                        // otherwise its file is looked up beside the PDF by widget id and source
                        // page index.
                        if (embeddedVideo.isunUse()) {
                            addBlingView(pdfViewInfo, widgetInfo, false);
                        } else {
                            File pdfFile = new File(pdfViewInfo.getPageInfo().getFilePath());
                            File videoFile = FileUtils.getInteractiveAssetAt(pdfFile.getParentFile(),
                                    embeddedVideo.getID(), pdfViewInfo.getPageInfo().getSourcePageIndex());

                            VideoWidget videoWidget = new VideoWidget(getContext(),
                                    embeddedVideo, pdfViewInfo.getRootScale(), offsetX, offsetY,
                                    new VideoWidget.PlaybackErrorListener() {
                                        @Override
                                        public void onVideoError() {

                                        }
                                    },
                                    videoFile, contentLayout);

                            contentLayout.addView(videoWidget);

                            animations.add(videoWidget);
                            // Besides animations, the video is kept in interactiveElements so that
                            // invalidate can pass it each new displayMatrix.
                            interactiveElements.add(videoWidget);
                        }
                        continue;
                    }
                } else if (widgetType == WidgetType.AudioPlayer) {
                    if (widgetInfo.isReady()) {
                        AudioPlayer audioPlayer = (AudioPlayer) widgetInfo;

                        if (audioPlayer.isAutoPlay()) {
                            playAudio(audioPlayer, pdfViewInfo.getPageInfo());
                        }
                    }
                } else if (widgetType == WidgetType.ImageView360) {
                    if (widgetInfo.isReady()) {
                        ImageView360 imageView360 = (ImageView360) widgetInfo;

                        List<Bitmap> imageList = new ArrayList<>();

                        PageInfo pageInfo = pdfViewInfo.getPageInfo();
                        File pdfFile = new File(pageInfo.getFilePath());
                        File parentDirectory = pdfFile.getParentFile();
                        int sourcePageIndex = pageInfo.getSourcePageIndex();
                        RectF frameRect = imageView360.getFrameRect();
                        boolean imageDecodingCompleted = true;

                        for (String imageFileName : imageView360.getListName()) {
                            if (pdfViewInfo.getDecodePDFRunner().isCallBack) {
                                File imageFile = FileUtils.getInteractiveAssetAt(parentDirectory, imageFileName, sourcePageIndex);
                                String imagePath = imageFile.getPath();

                                // Each frame is decoded for the width and height of the widget's
                                // frame rect.
                                Bitmap image = decodeScaledBitmap(imagePath, (int) frameRect.width(), (int) frameRect.height());

                                imageList.add(image);
                            } else {
                                imageDecodingCompleted = false;
                                break;
                            }
                        }

                        // If decoding stopped midway, the frames already decoded are recycled and
                        // the whole method returns, so no partial 360 view is stored and no later
                        // widget is handled.
                        if (!imageDecodingCompleted) {
                            for (Bitmap image : imageList) {
                                image.recycle();
                            }

                            imageList.clear();
                            return;
                        } else {
                            Rotating360View rotatingImage360View = new Rotating360View(getContext(), imageList,
                                    imageView360, getUiHandler());

                            // overlayView finds the view in this map when it paints the page's
                            // widgets.
                            imageViews360.put(widgetInfo, rotatingImage360View);

                            if (imageView360.isAutoPlay()) {
                                rotatingImage360View.startRotation();
                            }
                        }
                        continue;
                    }
                }

                // Fallback for every widget that was not turned into a view above.
                addBlingView(pdfViewInfo, widgetInfo, true);
            }
        }
    }

    /**
     * Creates a marker image over the widget's frame and queues it in blingViews for
     * renderer.showBling; slideshow popups of style 2 get no marker. Frames are in PDF units: x is
     * (frame.left - cropboxX) * rootScale plus the page's left edge, and y is (frame.top -
     * (mediaBoxHeight - cropboxY)) * rootScale plus offsetY. For example, frame.left 150, cropboxX
     * 50, rootScale 1.5 and pageRect.left 100 give a left margin of 250.
     */
    private void addBlingView(PDFViewInfo pdfViewInfo, WidgetInfo widgetInfo, boolean isAnim) {

        if (widgetInfo.getWidgetType() != WidgetType.SlideshowButton ||
                ((SlideshowButton) widgetInfo).getPopupStyle() != 2) {
            ImageView blingImageView = new ImageView(getContext());
            blingImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (isAnim) {
                blingImageView.setImageResource(R.drawable.bling_active);
            } else {
                blingImageView.setImageResource(R.drawable.bling_inactive);
            }

            RectF frame = widgetInfo.getButtonProterty().getFrame();

            // The left page is matched with equals; any other page is placed from the view's
            // center.
            if (pdfViewInfo.equals(leftPage)) {
                float rootScale = pdfViewInfo.getRootScale();
                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int) (frame.width() * rootScale),
                        (int) (frame.height() * rootScale));

                relParams.leftMargin = (int) ((frame.left - pdfViewInfo.getCropboxX()) * rootScale + pageRect.left);
                relParams.topMargin = (int) ((frame.top - (pdfViewInfo.getMediaBoxHeight() - pdfViewInfo.getCropboxY())) * rootScale + offsetY);

                blingImageView.setLayoutParams(relParams);

                // The marker is queued only while the decode task's isCallBack flag is still set.
                if (pdfViewInfo != null && pdfViewInfo.getDecodePDFRunner().isCallBack) {
                    BlingView blingView = new BlingView(blingImageView, isAnim);
                    blingViews.add(blingView);
                } else {
                    return;
                }
            } else {
                float rootScale = pdfViewInfo.getRootScale();

                RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams((int) (frame.width() * rootScale),
                        (int) (frame.height() * rootScale));

                relParams.leftMargin = (int) ((frame.left - pdfViewInfo.getCropboxX()) * rootScale + viewWidth / 2);
                relParams.topMargin = (int) ((frame.top - (pdfViewInfo.getMediaBoxHeight() - pdfViewInfo.getCropboxY())) * rootScale + offsetY);

                blingImageView.setLayoutParams(relParams);

                if (pdfViewInfo != null && pdfViewInfo.getDecodePDFRunner().isCallBack) {
                    BlingView blingView = new BlingView(blingImageView, isAnim);
                    blingViews.add(blingView);
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Builds a page-to-view matrix for each page, translating to the page's origin and then
     * scaling by its root scale, and offers the tap to the left page first; the right page is
     * tried only if the left did not handle it. Returns true when either page handled it.
     */
    @Override
    public boolean handleTouchAt(float x, float y) {

        Matrix leftMatrix = new Matrix();
        leftMatrix.preTranslate(pageRect.left,  pageRect.top);
        float rootScale = leftPage.getRootScale();
        leftMatrix.preScale(rootScale, rootScale);

        if (!super.handleTap(leftPage, leftMatrix, x, y)) {

            Matrix rightMatrix = new Matrix();
            rightMatrix.preTranslate(getTranslateX(rightPage.getMatrix()), pageRect.top);
            float rootScaleR = rightPage.getRootScale();
            rightMatrix.preScale(rootScaleR, rootScaleR);

            if(!super.handleTap(rightPage, rightMatrix, x, y)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean canHandlePage(PageInfo pageInfo) {
        // Matches by identity, not equals, so only the same PageInfo objects passed to the setters
        // count.
        return (leftPage != null && leftPage.getPageInfo() == pageInfo) || (rightPage != null && rightPage.getPageInfo() == pageInfo);
    }

    /**
     * Starts decoding the PDFs of both pages while the view is active.
     */
    @Override
    public void reset(){
        // Does nothing unless state is Active. For a page whose PDF has a background file, any
        // queued decode task is removed and the new one from setupPDF is posted to the front of
        // the PDF handler's queue, so this pair decodes before other queued work. A page without a
        // background file is left untouched.
        PageInfo pageInfoL = leftPage.getPageInfo();
        PageInfo pageInfoR = rightPage.getPageInfo();
        //left
        if (this.state == StageViewProvider.StageState.Active) {
            if(pageInfoL != null) {
                if (pageInfoL.getFilePath() != null) {
                    File pdfFile = new File(pageInfoL.getFilePath());
                    File backgroundFile = MagazineLoader.getBackgroundFile(pdfFile);
                    if(!backgroundFile.exists()){
                    } else {
                        CallbackTask decodePDFRunner = leftPage.getDecodePDFRunner();
                        if (decodePDFRunner != null) {
                            DownloadManager.getInstance().getPdfHandler().removeCallbacks(decodePDFRunner);
                        }

                        CallbackTask decodePageTask = leftPage.setupPDF(getContext(), pdfFile, 2);
                        DownloadManager.getInstance().getPdfHandler().postAtFrontOfQueue(decodePageTask);
                    }
                }
            } else {
                // An empty half is cleared and marked ready so that create's both-ready check can
                // still post the refresh when only one page is set.
                leftPage.clearPDF();
                leftPage.setReadyPDF(); ///this avoid isReady fail in create decode PDF
            }

            //right
            if(pageInfoR != null) {
                if (pageInfoR.getFilePath() != null) {
                    File pdfFile = new File(pageInfoR.getFilePath());
                    File backgroundFile = MagazineLoader.getBackgroundFile(pdfFile);
                    if(!backgroundFile.exists()){
                    } else {
                        final CallbackTask decodePDFRunner = rightPage.getDecodePDFRunner();
                        if (decodePDFRunner != null) {
                            DownloadManager.getInstance().getPdfHandler().removeCallbacks(decodePDFRunner);
                        }

                        CallbackTask decodePageTask = rightPage.setupPDF(getContext(), pdfFile, 2);
                        DownloadManager.getInstance().getPdfHandler().postAtFrontOfQueue(decodePageTask);
                    }
                }
            } else {
                rightPage.clearPDF();
                rightPage.setReadyPDF(); ///this avoid isReady fail in create decode PDF
            }
        }
    }

}
