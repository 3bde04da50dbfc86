/*
 * Shows an image scroll widget: its image widgets are stacked top to bottom as ImageWidgetViews
 * inside a ScrollView, and tap targets for its own and each image's sub-widgets are laid over them
 * at scaled positions, with clicks forwarded to the InteractionListener. The constructor stores
 * its arguments, sets up gesture handling and then calls setupContent, which adds the images,
 * totals contentHeight and only then calls buildView, whose cut-off test depends on that total.
 * Touch is refused until the first image finishes loading. Slideshow buttons with popup style 2
 * get a cached SlideshowPopup that onDraw paints on every frame.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.FileUtils;
import melnevex.lib.R;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.ui.custom.PageViewListener;
import melnevex.lib.ui.interactive.callback.Dismissable;

public class InteractivePageView extends InteractiveWidget implements Dismissable {

	private GestureDetector gestureDetector = null;
	private PageViewListener zoomController;
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private List<ImageWidget> imageWidgets = new ArrayList<ImageWidget>();
	/**
	 * Replaced with the canvas matrix on each onDraw, so tap mapping and new popups use the
	 * transform of the last drawn frame.
	 */
	private Matrix matrix = new Matrix();
	private float scaleX = 1;
	private float scaleY = 1;
	
	private boolean ready;
	private float contentScale = 1;
	/**
	 * False until an image widget reports its load complete; while false, dispatchTouchEvent
	 * rejects every event.
	 */
	private boolean touchEnabled;
	/**
	 * Double-tap toggle: false means the next double-tap asks the zoom controller to zoom, true
	 * means it asks it to release.
	 */
	private boolean zoomed = false;
	
	/**
	 * One inline popup per slideshow button, created on its first tap and reused afterwards;
	 * onDraw paints every popup held here.
	 */
	private Map<WidgetInfo, SlideshowPopup> slideViews = new HashMap<WidgetInfo, SlideshowPopup>();
	private RelativeLayout contentLayout;
	private BitmapOverlayView overlay;
	private Paint strokePaint = new Paint();
	private Paint fillPaint = new Paint();
	private RectF defaultRect = new RectF(10 , 10 , 110 , 80);
	private RectF visibleRect, frame2;
	/**
	 * Running total of the image-widget frame heights; setupContent uses it as the next image's
	 * top margin and layoutWidgetScaled uses it as the bottom cut-off.
	 */
	private int contentHeight = 0;
	private float marginLeft, marginTop;

	// image loading
	private DisplayImageOptions imageOptions;
	private Handler handler;
	private boolean isTablet;
	private InteractionListener interactionListener;
	private PageInfo pageInfo;
	private ImageScrollWidget scrollWidget;
	/**
	 * Scroll offset subtracted before popups are drawn and when taps are mapped onto image
	 * sub-widgets.
	 */
	private int offsetY;
	private int offsetX;
	private Bitmap backgroundBitmap;
	private int clipOffset;
	/**
	 * Vertical shift added to sub-widget frames while buildView lays out one image widget's
	 * targets; zero at all other times.
	 */
	private float layoutOffsetY;

	public InteractivePageView(Context context, PageInfo pageInfo2, ImageScrollWidget frame, Handler handler2, InteractionListener listener, float containerScale, float marginLeft, float marginTop) {
		super(context, frame, containerScale, -949);
		// Leaves ancestor views free to intercept this view's touch events.
		this.requestDisallowInterceptTouchEvent(false); 
		
		// Returning touchEnabled marks events consumed once content has loaded, which skips this
		// view's own onTouchEvent.
		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return touchEnabled;
			}
		});
		
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		
		imageOptions = new DisplayImageOptions.Builder()
		    .resetViewBeforeLoading(true)
		    .cacheInMemory(false)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .imageScaleType(ImageScaleType.NONE)
		    .cacheOnDisc(false)
		    .handler(new Handler())
		    .build();
		
		Resources res = this.getResources();
		isTablet = res.getBoolean(R.bool.is_tablet);
		
		this.pageInfo = pageInfo2;
		interactionListener = listener;
		this.handler = handler2;
		this.scrollWidget = frame;
		// The scroll widget's frame in page units; setupContent places the view from it and taps
		// on image sub-widgets are mapped relative to its origin.
		frame2 = frame.getFrame();
		
		imageWidgets = scrollWidget.getListImageWidget();
		
		gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent event) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				
				// Horizontal flings faster than 2000 pixels per second are reported unconsumed;
				// slower ones are consumed.
				if(Math.abs(velocityX) > 2000)
					return false;
				
				return true;
			}

			@Override
			public boolean onDown(MotionEvent event) {
				return true;
			}
		});

		gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {

				// find the event in subwidget
				interactionListener.hitTest(e.getX(), e.getY());
				
				// Scroll-widget sub-widgets are tested against the overlay's matrix and only the
				// first hit is handled; then each image widget's sub-widgets are tested with a
				// matrix of their own.
				if (overlay != null) {
					float[] point = new float[] { e.getX(), e.getY() };
					Matrix rm = overlay.getMatrix();
					for (WidgetInfo wi : scrollWidget.getSubWidget()) {
						if (handleTap(wi, point[0], point[1], rm))
							break;
					}

					// Sum of the heights of the image widgets already visited, which is the top of
					// the current image inside the stacked content.
					float height_subheight = 0;

					for (ImageWidget imageWidget : imageWidgets) {

						Matrix imageMatrix = new Matrix(matrix);

						// Pre-operations act on the point before the canvas matrix: scale first,
						// then subtract the scroll offset, then shift by the frame origin plus the
						// stacked height. With heights 300 and 200 and zero offset, the second
						// image's sub-widgets move 300 below frame2.top.
						imageMatrix.preTranslate(frame2.left, frame2.top + height_subheight);
						
						imageMatrix.preTranslate(-offsetX, -offsetY);
						imageMatrix.preScale(scaleX, scaleY);
						
						// check hit test in subWidget
						for (WidgetInfo wi : imageWidget.getSubWidget()) {
							if (handleTap(wi, point[0], point[1], imageMatrix)) {
								// Stops at the first hit within this image only; later image
								// widgets are still tested.
								break;
							}
						}
						height_subheight += imageWidget.getFrame().height();
					}
				}
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				// Alternates between zooming in and releasing through the zoom controller;
				// returning false leaves the event unconsumed.
				if (!zoomed) {
					zoomController.onDoubleTap(e);
					zoomed = true;
				} else {
					zoomController.onTouchUp(e);
					zoomed = false;
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}
		});

		setupContent();

	}
	
	public boolean isReady() {
		return ready;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Until an image has loaded, events are refused here, so no child, including the scroll
		// view and its tap targets, receives them.
		if (!touchEnabled)
			return false;

		return super.dispatchTouchEvent(event);
	}

	/**
	 * Maps the widget frame through the matrix and, when (x, y) lies inside it,
	 * handles the tap.
	 * 
	 * @return true when the point hits the widget
	 */
	private boolean handleTap(WidgetInfo wi, float x, float y, Matrix matrix) {

		RectF rect;
		// An expanded inline popup is hit-tested over its popup frame so that taps on the open
		// popup reach it; otherwise the button frame is used.
		if (wi.getWidgetType() == WidgetType.SlideshowButton) {

			SlideshowButton button = (SlideshowButton) wi;
			SlideshowPopup container = slideViews.get(button);
			if (container != null && container.isExpanded()) {
				rect = new RectF(button.getPopupFrame());
			} else
				rect = new RectF(wi.getButtonProterty().getFrame());

		} else {
			rect = new RectF(wi.getButtonProterty().getFrame());
		}

		// mapRect rewrites rect in place, which is why a new RectF is copied from the stored frame
		// above.
		matrix.mapRect(rect);

		if (rect.contains(x, y)) {

			WidgetType wt = wi.getWidgetType();
			switch (wt) {
			case PageLink:
				PageLink pageLink = (PageLink) wi;
				interactionListener.onMessage(pageLink.getPageName());
				return true;

			case SlideshowButton:
				SlideshowButton button = (SlideshowButton) wi;
				// Style 2 opens inline: the popup is created on the first tap and cached, so
				// repeated taps keep the same instance; any other style goes to onSlideshowClick.
				if (button.getPopupStyle() == 2) {
					SlideshowPopup container = slideViews.get(button);
					if (container == null) {
						container = createSlideView(button);
						slideViews.put(button, container);
					}

				} else {
					interactionListener.onSlideshowClick(button, pageInfo);
				}
				return true;

			case UrlLink:
				UrlLink urlLink = (UrlLink) wi;
				interactionListener.onUrlLink(urlLink);
				return true;

			case PopupVideoButton:
				PopupVideoButton videoButton = (PopupVideoButton) wi;

				// Assets are looked up next to the page file, keyed by the file name and the
				// page's source index.
				File sourceFile = new File(pageInfo.getFilePath()).getParentFile();
				File videoFile = FileUtils.getInteractiveAssetAt(sourceFile, videoButton.getVideoFileName(), pageInfo.getSourcePageIndex());
				interactionListener.onFileOpened(videoFile);

				return true;

			case EmbeddedVideo:
				EmbeddedVideo videoEmbed = (EmbeddedVideo) wi;
				File sourceFileVideo = new File(pageInfo.getFilePath()).getParentFile();
				// Embedded videos use their ID as the asset name.
				File embeddedVideoFile = FileUtils.getInteractiveAssetAt(sourceFileVideo, videoEmbed.getID(), pageInfo.getSourcePageIndex());
				interactionListener.onFileOpened(embeddedVideoFile);
				return true;

			case AudioPlayer:
				interactionListener.onAudioPlay((AudioPlayer) wi, pageInfo);
				return true;

			// Any other widget type counts as a hit and stops the search, but triggers nothing.
			default:
				return true;
			}
		}
		return false;
	}

	private SlideshowPopup createSlideView(SlideshowButton button) {

		List<String> imagefiles = button.getImageFileNames();
		List<String> imagesPath = new ArrayList<String>();

		File sourceFile = new File(pageInfo.getFilePath()).getParentFile();
		int pageIndex = pageInfo.getSourcePageIndex();
		RectF popupFrame = button.getPopupFrame();

		int width = (int) popupFrame.width();
		int height = (int) popupFrame.height();

		for (String filename : imagefiles) {
			File file = FileUtils.getInteractiveAssetAt(sourceFile, filename, pageIndex);
		}

		// The popup shares the handler and the current canvas matrix and is placed at 0, 0 with
		// contentScale.
		SlideshowPopup container = new SlideshowPopup(getContext(), button, pageInfo, handler, matrix, contentScale, 0, 0);
		return container;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		
		// Nothing is drawn until the view is marked ready.
		if (!isReady()) {
			return;
		}

		RectF frame = scrollWidget.getFrame();
		
		RectF backgroundRect = new RectF();
		RectF bgsrc = new RectF();

		matrix = canvas.getMatrix();

		canvas.save();

		// Drawing from here on is relative to the scroll widget's frame origin.
		canvas.translate(frame.left, frame.top);

		visibleRect.set(offsetX, offsetY, offsetX + frame.width(), offsetY + frame.height());

		// calculate content region
		float height = 0, maxwidth = 0;

		for (ImageWidget imageWidget : scrollWidget.getListImageWidget()) {

			// clip bitmap
			RectF widgetRect = imageWidget.getFrame();
			RectF mappedRect = new RectF(0, 0, (int) (widgetRect.width()), (int) (widgetRect.height() + 0));

			if (RectF.intersects(visibleRect, mappedRect)) {

				RectF intersectRect = new RectF();

				intersectRect.setIntersect(visibleRect, mappedRect);

				RectF drawRect = new RectF(0, height, intersectRect.width(), height + intersectRect.height());

				int srcTop = (int) (visibleRect.top + height - mappedRect.top);
				Rect srcRect2 = new Rect(0, srcTop, (int) intersectRect.width(), (int) (srcTop + drawRect.height()));

				// last height + mapped rect height
				height += drawRect.height();
				
				if (maxwidth < drawRect.height())
					maxwidth = drawRect.height();

			}
		}
		
		// draw background rect
		if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
			
			if (isTablet) {
				
				if (clipOffset < 0) {
					bgsrc.set(0, -clipOffset, (int) (frame.width()), (int) (frame.height()));
				} else {
					bgsrc.set(0, 0, (int) (frame.width()), (int) (frame.height() - clipOffset));
				}
			} else {
				bgsrc = new RectF(0, 0, frame.width(), frame.height());
			}
			
			
			backgroundRect.set(0, clipOffset, (int) (frame.width()), (int) (frame.height())+clipOffset);
			
			// The background bitmap, when present and not recycled, is drawn unscaled at the frame
			// origin.
			canvas.drawBitmap(backgroundBitmap, 0, 0, null);

		}
		
		// Popups are drawn in content coordinates, shifted by the scroll offset and then scaled.
		canvas.translate(-offsetX, -offsetY);
		canvas.scale(scaleX, scaleY);

		for (SlideshowPopup container : slideViews.values()) {
			System.out.println("draw slideView " + container);
			container.draw(canvas);
		}
		
		canvas.restore();

		// The overlay is drawn after restore, so it uses the canvas's original coordinates rather
		// than the frame-relative ones.
		if (overlay != null) {
			overlay.draw(canvas);
		}

	}
	
	@Override
	protected void setupContent() {

		// A ScrollView holds one RelativeLayout whose height wraps its children, so the stacked
		// images scroll vertically inside the fixed frame.
		ScrollView scrollView = new ScrollView(getContext());

		contentLayout = new RelativeLayout(getContext());

		scrollView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
				android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(layoutParams);

		List<ImageWidget> payer = scrollWidget.getListImageWidget();

		// prepare image options
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inJustDecodeBounds = true;

		// add image widgets one below another
		
		File sourceFolder = new File(pageInfo.getFilePath()).getParentFile();
		
		setLayerType(LAYER_TYPE_SOFTWARE, new Paint());
		
		float scale = getScale();
		// Each image sits below the previous one because the running contentHeight is its top
		// margin; for heights 400 and 250 the tops are 0 and 400, and contentHeight ends at 650.
		for (ImageWidget imageWidget : payer) {
			ImageWidgetView widget = new ImageWidgetView(getContext(), pageInfo, imageWidget, scale, 0, contentHeight, -949, new ImageLoadingListener() {
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
				}
				
				// The first image to finish enables touch for the whole view; failures and
				// cancellations leave touch disabled.
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					// touch is enabled when the contents are loaded
					touchEnabled = true;
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					
				}
			});
			
			contentLayout.addView(widget);
			contentHeight += (int) imageWidget.getFrame().height();
		}

		// Runs after the loop because layoutWidgetScaled cuts off targets against the final
		// contentHeight.
		buildView();

		scrollView.addView(contentLayout);
		
		// root is scroll view
		
		this.addView(scrollView);
		
		// The view is sized and placed from frame2 times the scale, plus the given margins; for
		// frame2.left 50, scale 2 and marginLeft 10, leftMargin is 110.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (frame2.width() * scale), (int) (frame2.height() * scale));
		params.leftMargin = (int) (frame2.left*scale + marginLeft);
		params.topMargin = (int) (frame2.top*scale + marginTop);

		this.setLayoutParams(params);

	}
	
	@Override
	protected void buildView() {

		// layoutOffsetY is zero here, so these targets keep their own frame positions.
		for (WidgetInfo wi : scrollWidget.getSubWidget()) {
			layoutWidgetScaled(wi, contentScale);
		}

		// then for imagewidget
		float height_subheight = 0;
		for (ImageWidget iw : imageWidgets) {
			// Shifts this image's sub-widgets down by the total height of the images above it.
			layoutOffsetY = height_subheight;
			for (WidgetInfo wi : iw.getSubWidget()) {
				layoutWidgetScaled(wi, contentScale);
			}
			height_subheight += iw.getFrame().height();
		}
		// Reset so that later layout calls are not shifted.
		layoutOffsetY = 0;
	}
	
	private void layoutWidget(WidgetInfo widgetInfo) {
		layoutWidgetScaled(widgetInfo, 1f);
	}
	
	/**
	 * Adds a tap target at the frame times getScale() times scale2. An ImageScrollWidget's
	 * sub-widgets re-enter with scale 1, and slideshow buttons and image widgets get no target here.
	 */
	private void layoutWidgetScaled(final WidgetInfo widgetInfo, float scale2) {

		final WidgetType wt;
		
		float scale = getScale();
		wt = widgetInfo.getWidgetType();
		switch (wt) {
		case ImageScrollWidget:
			for (WidgetInfo wi : ((ImageScrollWidget) widgetInfo).getSubWidget()) {
				layoutWidget(wi);
			}
			break;

		case SlideshowButton:
		case ImageWidget:
			break;
		default:
			RectF frame = widgetInfo.getButtonProterty().getFrame();
			
			
			// Example: contentHeight 650 at scale 2 gives a cut-off of 1300; a target at top 700
			// with no offset maps to 1400 and is skipped.
			int rmarginTop = (int) ((frame.top + layoutOffsetY) *scale*scale2);
			// skip widgets that start below the content
			if ((int)(contentHeight*scale) < rmarginTop)
				break;
			
			// Width, height, left and top are each the frame value times getScale() times scale2,
			// with the top also including layoutOffsetY.
			RelativeLayout container = createWidgetLayout(widgetInfo, (int)(frame.width()*scale*scale2), (int)(frame.height()*scale*scale2), (int)(frame.left*scale*scale2),(int) (scale*(frame.top + layoutOffsetY)*scale2), -949);
			contentLayout.addView(container);
			// widgetInfo is final so the anonymous listener can capture it, and its type is
			// checked again when the click happens.
			container.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Page, URL and email links, audio players and videos are forwarded. Any other
					// type is logged and shows a toast.
					if (widgetInfo.getWidgetType() == WidgetType.PageLink) {
						interactionListener.onMessage(((PageLink) widgetInfo).getPageName());
					} else if (widgetInfo.getWidgetType() == WidgetType.UrlLink) {
						interactionListener.onUrlLink(((UrlLink) widgetInfo));
					} else if (widgetInfo.getWidgetType() == WidgetType.EmailLink) {
						interactionListener.onEmailLink(((EmailLink) widgetInfo));
					} else if (widgetInfo.getWidgetType() == WidgetType.AudioPlayer) {
						interactionListener.onAudioPlay((AudioPlayer) widgetInfo, pageInfo);
					} else if (widgetInfo.getWidgetType() == WidgetType.PopupVideoButton) {
						File sourceFile = new File(pageInfo.getFilePath()).getParentFile();
						interactionListener.onFileOpened(FileUtils.getInteractiveAssetAt(sourceFile, ((PopupVideoButton) widgetInfo).getVideoFileName(), pageInfo.getSourcePageIndex()));
					} else if (widgetInfo.getWidgetType() == WidgetType.EmbeddedVideo) {
						File sourceFileVideo = new File(pageInfo.getFilePath()).getParentFile();
						interactionListener.onFileOpened(FileUtils.getInteractiveAssetAt(sourceFileVideo, ((EmbeddedVideo) widgetInfo).getID(), pageInfo.getSourcePageIndex()));
					}else {
						Log.d("checkInter", " type =  "  + widgetInfo.getWidgetType().name());
						Toast.makeText(getContext(), "click on widget", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		}	
	}

	@Override
	public void dismiss() {
		// Requires an attached ViewGroup parent; with no parent the cast yields null and
		// removeView throws NullPointerException.
		ViewGroup parent = (ViewGroup) getParent();
		parent.removeView(this);
	}
}
