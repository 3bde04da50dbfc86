/*
 * An abstract RelativeLayout that shows one rendered PDF page bitmap, lets the user pan, fling,
 * pinch-zoom and double-tap it, and routes taps on page widgets to link, video, audio, slideshow
 * and 360 handlers. Touch events reach a GestureDetector and a ScaleGestureDetector, whose
 * callbacks move displayMatrix and pageMatrix together from the savedMatrix/savedPageMatrix
 * snapshots. clampToBounds then keeps the zoom between 1 and 5 and the page inside the view, and
 * reports changes to the PageViewListener renderer. When a gesture ends, queueRender posts a
 * RenderTask whose subclass-supplied renderPage bitmap replaces pageBitmap. The ViewStateManager
 * and ZoomStateManager singletons decide which gesture may run at any moment.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.DownloadManager;
import melnevex.lib.FileUtils;
import melnevex.lib.R;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
import melnevex.lib.data.ui.Button;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.PDFViewInfo;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;
import melnevex.lib.ui.bookmark.CompletionListener;
import melnevex.lib.ui.custom.PageViewListener;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;
import melnevex.lib.ui.interactive.HitTestView;
import melnevex.lib.ui.interactive.InteractionListener;
import melnevex.lib.ui.interactive.Rotating360View;
import melnevex.lib.ui.interactive.SlideshowPopup;
import melnevex.lib.ui.interactive.VideoWidget;
import melnevex.lib.ui.interactive.callback.Dismissable;

public abstract class PdfPageView extends RelativeLayout
{
	private GestureDetector gestureDetector = null;
	private Paint highlightPaint = null;
	/**
	 * View-space page area; the constructor sets it to the whole view (0,0,w,h), and the gap
	 * calculations measure its edges against the view edges.
	 */
	public RectF pageRect = new RectF(0,0,0,0);
	/**
	 * Focus of the last pinch step; clampToBounds uses it as the pivot when it caps the scale at
	 * 5.
	 */
	private float focusX,focusY;
	protected int viewWidth,viewHeight;
	protected RelativeLayout contentLayout;
	protected PageViewListener renderer;
	/**
	 * Scale that clampToBounds restores when a pinch takes the page below scale 1.
	 */
	private float minScale = 1;
	protected InteractionListener linkHandler;
	protected List<BlingView> blingViews = new ArrayList<BlingView>();
	/**
	 * These maps are keyed by the widget object, so handleTap finds a prepared player, dialog or
	 * 360 view by the widget it hit; clearInteractiveState empties them.
	 */
	protected Map<WidgetInfo,EmbeddedVideoLayout> embeddedPlayers = new HashMap<WidgetInfo,EmbeddedVideoLayout>();
	protected Map<WidgetInfo,Dialog> slideshowDialogs = new HashMap<WidgetInfo,Dialog>();
	protected Map<WidgetInfo,Rotating360View> imageViews360 = new HashMap<WidgetInfo,Rotating360View>();
	protected List<Dismissable> animations = new ArrayList<Dismissable>();
	protected List<VideoWidget> interactiveElements = new ArrayList<VideoWidget>();
	protected WidgetInfo pressedWidget;
	protected HitTestView widgetHitTester;
	protected SlideshowPopup widgetController;
	/**
	 * Render tasks that are posted but not yet cancelled; cancelPendingRenders empties it and
	 * queueRender adds one.
	 */
	private List<RenderTask> pendingTasks = new ArrayList<RenderTask>();
	private List<Runnable> pendingRunnables = new ArrayList<Runnable>();
	protected MediaPlayer mediaPlayer;
	public Activity activity;
	
	/**
	 * zooming is true from onScaleBegin to onScaleEnd, so isZoomedIn reports true during a pinch
	 * even at scale 1.
	 */
	private boolean scrolling,zooming;
	private PointF dragPoint, startPoint, pressPoint;
	protected StageViewProvider.StageState state = StageViewProvider.StageState.OutOfStage;
	
	// Scrolling scroller
	private Scroller scroller;
	/**
	 * Set by startFling when the page fits vertically; computeScroll then keeps the vertical
	 * offset at 0.
	 */
	private boolean verticalLocked;
	private float touchX=0, touchY=0;
	
	/**
	 * Snapshot of displayMatrix taken at touch down, scroll and fling; panBy and computeScroll
	 * translate from it, so their offsets are relative to the snapshot rather than compounding on
	 * the live matrix.
	 */
	private Matrix savedMatrix = new Matrix();
	protected Matrix displayMatrix = new Matrix();
	private Matrix savedPageMatrix = new Matrix();
	/**
	 * Positions pageBitmap on screen and always receives the same translations as displayMatrix,
	 * so bitmap and content stay aligned.
	 */
	public Matrix pageMatrix = new Matrix();
	protected float baseScale = 1;

	/**
	 * The current rendered page; recycleBitmap recycles it before it is dropped or replaced.
	 */
	public Bitmap pageBitmap;

	/**
	 * offsetY is a vertical margin in unscaled units that clampToBounds, startFling and
	 * computeMaxY multiply by the current zoom.
	 */
	public float offsetX = 0, offsetY = 0;
	private CompletionListener completionListener;
	/**
	 * Takes the given size as both the view size and the page rect. initGestures runs here because
	 * both touch paths call the detectors on every event.
	 */
	public PdfPageView(Activity activity, int w, int h, CompletionListener completionListener, boolean horizontalView)
	{
		super(activity);
		this.completionListener = completionListener;
		viewWidth = w;
		viewHeight = h;
		pageRect.right = w;
		pageRect.bottom = h;
		this.activity = activity;
		highlightPaint = new Paint();
		// Translucent red fill used for highlights.
		highlightPaint.setARGB(208, 192, 0, 0);
		highlightPaint.setStyle(Paint.Style.FILL);
		highlightPaint.setAntiAlias(true);
		highlightPaint.setStrokeWidth(3);

		// Typing in the activity starts a local search.
		activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		initGestures();
		setLongClickable(false);
	}
	
	public void setLinkHandler(InteractionListener linkHandler)
	{
		this.linkHandler = linkHandler;		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		Log.d("Alex.TestTouch","on Inter");
		// No interception while ViewStateManager reports an animation.
		if(ViewStateManager.getInstance().isAnimating()){
			return false;
		}
		
		
		int action = event.getAction();
		// Feeding the detectors here lets them see events that a child view ends up handling;
		// during a plan scroll they are fed only from onTouchEvent.
		if (!ViewStateManager.getInstance().isPlanScrollView()){
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
		}
		
		
		// downTime drives the 150 ms check below.
		if(action == MotionEvent.ACTION_DOWN){
			downX = event.getX();
			downY = event.getY();	
			downTime = System.currentTimeMillis();
		}
		// Any second finger is intercepted, so the pinch goes to this view's onTouchEvent and not
		// to a child.
		if(event.getPointerCount()>1){
			return true;
		}
		
		if((action == MotionEvent.ACTION_UP)){
			finishGesture();
		}
		// Example: with a press at t=1000 ms, a move at 1100 ms (diff 100) is intercepted, while a
		// move at 1200 ms (diff 200) falls through to the default handling.
		if(ZoomStateManager.getInstance().isZooming() && (action ==  MotionEvent.ACTION_MOVE)){	
			long curTime = System.currentTimeMillis();
			long diff = curTime - downTime;
			Log.d("downTime"," "+diff+" | "+ curTime);
			if(diff<150){				
				// Intercept moves that follow the press within 150 ms
				return true;
			}
		}
		
		result = super.onInterceptTouchEvent(event);
		return result;
	}

	public void setRenderer(PageViewListener pageViewListener)
	{
		renderer = pageViewListener;
	}
	
	/**
	 * Returns a plain scale-1 matrix and, through applyScale, also sets the zoom state to Idle.
	 */
	public Matrix createScaledMatrix()
	{
		Matrix result = new Matrix();
		applyScale(result, 1);
		return result;		
	}
	
	/**
	 * setScale replaces the whole matrix, so any translation is lost.
	 */
	private void applyScale(Matrix matrix, float scale)
	{
		matrix.setScale(scale, scale);
		ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
	}
	
	private	 ScaleGestureDetector scaleDetector = null;
	
	/**
	 * MSCALE_X equals the zoom factor here because the matrices only ever receive scale and
	 * translate operations.
	 */
	public static float getScaleX(Matrix m)
	{
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public static float getTranslateX(Matrix m)
	{
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MTRANS_X];
	}

	public static float getTranslateY(Matrix m)
	{
		float[] values = new float[9];
		m.getValues(values);
		return values[Matrix.MTRANS_Y];
	}

		
    /**
     * Start a fling operation.
     */
    private void startFling(float vx, float vy) {
    	// Absolute velocities are computed but not applied
    	float absVX = vx > 0 ? vx : -vx;
    	float absVY = vy > 0 ? vy : -vy;
    	// Turns the page's current on-screen rect into Scroller limits. Scroller positions are
    	// offsets subtracted from the snapshot matrices in computeScroll.
    	RectF contentRegion = new RectF(0,0,pageRect.width(),pageRect.height()); 
		float scale = getScaleX(displayMatrix),
			scaledWidth = pageRect.width() * scale,
			scaledHeight = pageRect.height() * scale;
		
		displayMatrix.mapRect(contentRegion);
		float left = contentRegion.left, top = contentRegion.top;
		float right = contentRegion.right, bottom = contentRegion.bottom;
		
		// scaleGap is the scaled right margin, and hcenter is the x that centers the page together
		// with its gaps.
		float scaleGap =  getScaledRightGap(scale);
		int vcenter = (int)getVerticalCenterOffset(scaledHeight) ; 
		int hcenter = (int) getHorizontalCenterOffset(pageRect.left*scale + scaleGap  + scaledWidth);
		 
		int scrollerStartX, scrollerMinX,scrollerMaxX,
			scrollerStartY, scrollerMaxY;
		verticalLocked = false;
		// Page wider than the view: x may run from the page's left edge to computeMaxX, and the
		// velocity is capped at ±2000 px/s. A limit of exactly zero sets ZoomState.UnLockZoom.
		if( scaledWidth > viewWidth ) {			
			scrollerStartX = 0;
			scrollerMinX = (int) ((int)left + (pageRect.left)*scale);
			if(scrollerMinX==0){
				ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.UnLockZoom);
			}
			scrollerMaxX =  computeMaxX(scaledWidth + pageRect.left * scale, hcenter, contentRegion);
			if(scrollerMaxX==0){
				ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.UnLockZoom);
			}
			
			if(vx>2000){
				vx = 2000;
			}else if(vx<-2000){
				vx = -2000;
			}
		
		} else {
			scrollerMinX = 0;
			scrollerMaxX = 0;
			scrollerStartX = hcenter;
				vx = 0;
		}
		
		if( scaledHeight > viewHeight ) {
			// Used below as the lower y limit, while y itself starts at 0.
			scrollerStartY = (int) (top + scale * offsetY); 
			scrollerMaxY = computeMaxY(scaledHeight, vcenter, contentRegion);
			
			
			if(vy>2000){
				vy = 2000;
			}else if(vy<-2000){
				vy = -2000;
			}
		} else {
			verticalLocked = true;
			scrollerMaxY = vcenter;
			scrollerStartY = vcenter;
			vy = 0;
		}

		DecelerateInterpolator interpolator = new DecelerateInterpolator(1);
		scroller = new Scroller(activity, interpolator);
		
		Log.d("checkFling","minX "+scrollerMinX + " maxX  =  "+ scrollerMaxX);
		// Velocities are negated because computeScroll subtracts the scroller position from the
		// saved matrices, so a rightward fling moves the page right.
		scroller.fling(scrollerStartX, 0, (int)(-vx), (int)(-vy),scrollerMinX,scrollerMaxX, scrollerStartY, scrollerMaxY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("Alex.TestTouch","on Touch");
		// Every event goes to touchListener, and the view always consumes it.
		touchListener.onTouch(this, event);
		return true;
	}
	
	
	/**
	 * Set in onInterceptTouchEvent on ACTION_DOWN.
	 */
	private float downX,downY;
	private long downTime;
	private int activePointerId = -1;
	private int lastPointerId = -2;
	/**
	 * Shared touch handling: feeds both detectors, then ends the gesture when the last finger
	 * lifts or the touch is cancelled.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	    	if(ViewStateManager.getInstance().isAnimating()){
	    		return false;
	    	}
		    Log.d("RenderViewOntouch","change "+event.getAction()+"aaaa");
			scaleDetector.onTouchEvent(event);
			gestureDetector.onTouchEvent(event);
	       
			
			final int action = event.getAction();
			int count = event.getPointerCount();
			
			// Multi-touch events stop here after feeding the detectors, so a pinch never runs the
			// finger-up path.
			if(count>1){
				Log.d("Alex.TestTouch" ,"multi poiter "+count);
				return true;
			}else if(count == 1){
			
				// On finger up after a plan scroll, a render is queued for the new position.
				// finishGesture clamps the page, and the view state returns to its reset state.
				if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
					if(ViewStateManager.getInstance().isPlanScrollView()){
						queueRender();
						 
					}
					finishGesture();
					Log.d("RenderViewOntouch","finger up");
					ViewStateManager.getInstance().reset();
					return false;
				}
			}
			
			return true;
		}
		

	};
	
	private void initGestures()
	{
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener()
        {
        	
            @Override
            public boolean onDown(MotionEvent e) {
            	Log.d("GestureTest","onDown");
            	// Snapshots the matrices so a later scroll or fling starts from this position.
            	recordTouchDown(e);
            	return true;
                
            }

    	    @Override
    	    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
    	    Log.d("GestureTest","onFling");
    		    // A fling that starts on a widget's hit area is swallowed and the page does not
    		    // move.
    		    if(handleWidgetHit(e1.getX(),e1.getY())){
    		    	ViewStateManager.getInstance().reset();
    		    	return true;
    		    }
    	    	
    		    // Only zoomed-in pages fling, and only if ViewStateManager allows the
    		    // FlingPlanView transition.
    		    if(isZoomedIn()){
    		    	if( ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.FlingPlanView)){
						scrolling = false;
    		    		cancelPendingRenders();
						
						// computeScroll translates from these copies, so they must be taken before
						// startFling.
						savedMatrix = new Matrix(displayMatrix);
						savedPageMatrix = new Matrix(pageMatrix);
						
						// While the zoom is unlocking, the renderer's onTouchUp takes the fling
						// instead of the page scrolling.
						if(ZoomStateManager.getInstance().isUnlocking()){
							renderer.onTouchUp(e1);				
							ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
							return true;
						}
						startFling(vx, vy);
    		    		
    		    	}
    		    }
				
				return true;
    	    }
    	    
    	    @Override
    	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
    	    	// The completion listener is told on every scroll event, including scrolls on a
    	    	// page that is not zoomed.
    	    	completionListener.onComplete();
    		    Log.d("GestureTest","onScroll");
    	    	try{
        		    if(isZoomedIn()){
        		    	
        		    	
    					if( ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.PlanScrollView) ){
        		    		// GestureDetector reports distance as previous minus current position.
        		    		// For example, a finger moving 10 px right gives dx = -10 and the page
        		    		// moves +10; the fresh snapshots afterwards make each step
        		    		// incremental.
        		    		panBy(-dx, -dy);
							
    						savedMatrix = new Matrix(displayMatrix);
    						savedPageMatrix = new Matrix(pageMatrix);
							
    						scrolling = true;
    						return super.onScroll(e1, e2, dx, dy);
    					}
    		    }
    	    	}catch(NullPointerException ex){
					ViewStateManager.getInstance().reset(); 
					if(pressedWidget != null){
						pressedWidget = null;
					}
					
					if(widgetHitTester != null){
						widgetHitTester.containsPoint(e1.getX(), e1.getY());
						widgetHitTester = null;
					}
				}
    			return true;
			
    	    }

    	    public boolean onSingleTapConfirmed(MotionEvent e) {
    	    	
		    	Log.d("Alex.GestureTest","SingleTapConfirm");
    	    	// Confirmed taps act only while idle. The subclass's handleTouchAt gets the first
    	    	// chance, then the link handler's hit test.
    	    	if(ViewStateManager.getInstance().isIdle()){
    				float x = e.getX();
    				float y = e.getY();
    				if(!handleTouchAt(x,y)){
                        if (!linkHandler.hitTest(x, y)) {
                        }
    				}
    			}
    	    	
    			return true;
    	    }

    	    public boolean onDoubleTap(MotionEvent e)
    	    {
    	    			
    	    	// Only while idle: pending renders and the current bitmap are dropped, then a
    	    	// zoomed page goes to renderer.onTouchUp and an unzoomed tap inside pageRect goes
    	    	// to renderer.onDoubleTap.
    	    	if(ViewStateManager.getInstance().isIdle( )){
					cancelPendingRenders();
					
		    		recycleBitmap();
			    	if ( getScaleX(displayMatrix) > 1) {
			    		renderer.onTouchUp(e);
			    	}
			    	else {
			    		float y = e.getY();
			    		
			    		if(pageRect.contains(e.getX(), y)){
				    		if( y < pageRect.top + offsetY)
				    			y = pageRect.top + offsetY;
				    		else if( y > pageRect.bottom - offsetY)
				    			y = pageRect.bottom -offsetY;
				    		renderer.onDoubleTap(e);
				    		}

			    	}
    			}
		    	return true;
	    	}
    	    
        });
        // With long press disabled, a held finger keeps producing onScroll calls, which
        // GestureDetector would otherwise stop after a long press fires.
        gestureDetector.setIsLongpressEnabled(false);
        
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.OnScaleGestureListener()
        {
        	@Override
        	 public void onScaleEnd(ScaleGestureDetector detector) {
        		Log.d("GestureCheck","ScaleEnd");
        		finishGesture();
        		queueRender();
        		zooming = false;
        		if(!isZoomedIn()){
        			ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);
        		}
        	}
        	
        	@Override
        	public boolean onScaleBegin(ScaleGestureDetector detector) {
        		ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Zoom);
        		zooming = true;
        		return true;
        	}
        	
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.d("GestureCheck","onScale");
            	applyZoom(detector);        		
                return true;
            }
        });
	}
	
	private void clearTouchPoints()
	{
		pressPoint = startPoint = dragPoint = null;		
	}
	
	/**
	 * The existing scale picks one of three cases. Above 5 the page is scaled about the last focus
	 * to exactly 5 (for example, 6 uses factor 5/6). Below 1 it is reset to a plain minScale
	 * matrix. Otherwise both matrices are shifted so the page stays within the view, and the
	 * renderer is told of the new matrix only when a shift happens.
	 */
	public void clampToBounds() 
	{
		// Ensure can't zoom too small or too big
		RectF	contentRegion = new RectF(0,0,pageRect.width(),pageRect.height()); 
		float	scale = getScaleX(displayMatrix),
						contentWidth = pageRect.width(),
						contentHeight = pageRect.height(),
						scaledWidth = contentWidth * scale,
						scaledHeight = contentHeight * scale;
		
		// mapRect gives the page's current on-screen rectangle.
		displayMatrix.mapRect(contentRegion);
		float left = contentRegion.left, top = contentRegion.top;
		float right = contentRegion.right, bottom = contentRegion.bottom;
		
		
		if ( scale > 5 )
		{
			float	factor = 5/scale;
			
			displayMatrix.postScale(factor, factor, focusX, focusY);
		}
		else if (scale < 1)
		{
			applyScale(displayMatrix, minScale);
		}
		else 
		{

			float horizontalShift = 0, verticalShift = 0;
			boolean translate = false;
			// leftGap and scaleGap are pageRect's left and right margins scaled by the zoom; both
			// are 0 while pageRect spans the whole view width.
			float scaleGap =  getScaledRightGap(scale);
			float leftGap = pageRect.left * scale;
			float scaleToFitGap = leftGap + scaleGap;
			// Check X pan
			if ( scaledWidth > viewWidth )
			{
				// Example: with viewWidth 1000, gaps 0 and scaled width 2000, left = 50 gives a
				// shift of -50 and right = 900 gives +100.
				if (left + leftGap > 0)
				{
					horizontalShift = -left - leftGap;
					translate = true;			
				}
				else if( right + scaleGap < viewWidth )
				{					
					horizontalShift = viewWidth - right - scaleGap;
					translate = true;
				}				
			} else {
				// A page narrower than the view is always re-centered. For example, width 800 in a
				// 1000 view with no gaps moves left to 100.
				float test = getHorizontalCenterOffset(scaledWidth + scaleToFitGap);
				float  ff = scaleGap - (viewWidth - pageRect.right);
				float f = (viewWidth-scaledWidth)/2f;
				horizontalShift = test - left;
				translate = true;
			}
			
			// Check Y pan
			if ( scaledHeight > viewHeight )
			{
				// Example: with offsetY 20 at scale 2, the top may not go below -40 and the bottom
				// may not rise above viewHeight - 40.
				if ( top > 0 - offsetY * scale )
				{
					verticalShift = 0 - top - (offsetY * scale); 
					translate = true;
				}
				else if ( bottom < viewHeight  - (offsetY * scale)) 
				{
					verticalShift = viewHeight - bottom - (offsetY * scale);
					translate = true;
				}
			}
			else
			{
				// A page shorter than the view is moved so its top sits at the center offset minus
				// the scaled margin; both branches compute the same shift, and an exact match
				// needs none.
				float ft = getVerticalCenterOffset(scaledHeight);
				if(top>ft - offsetY * scale){
					verticalShift = ft - (offsetY * scale) - top;
					translate = true;
				}else if(top <  ft - offsetY * scale){
					verticalShift = ft - (offsetY * scale) - top;
					translate = true;
				}
			}
			
			if ( translate )
			{
				Matrix matrix = new Matrix(displayMatrix);
				matrix.postTranslate(horizontalShift, verticalShift);
				displayMatrix = matrix;
				matrix = new Matrix(pageMatrix);
				matrix.postTranslate(horizontalShift, verticalShift);
				pageMatrix = matrix;
				renderer.onMatrixChanged(displayMatrix);
			}
		}
	}
	/**
	 * Right margin of pageRect scaled by the zoom; it is 0 while pageRect reaches the view's right
	 * edge.
	 */
	private float getScaledRightGap(float scale) {
		return (viewWidth - pageRect.right)*scale ;
	}
	
	public void recordTouchDown(MotionEvent tev)
	{
		// Cancels renders so a render already in flight cannot swap the bitmap mid-gesture,
		// because RenderTask checks its active flag before installing a result.
		cancelPendingRenders();
		savedMatrix = new Matrix(displayMatrix);
		savedPageMatrix = new Matrix(pageMatrix);
		touchX = tev.getX();
		touchY = tev.getY();

		activePointerId = tev.getPointerId(0);
		
		pressPoint = new PointF(touchX, touchY);			
		startPoint = new PointF(touchX, touchY);
		// Dropping the scroller stops a running fling, since computeScroll does nothing without
		// one.
		scroller = null;
	}
	
	public boolean isZoomedIn()
	{
		return zooming || getScaleX(displayMatrix) > 1.0;
	}

	/**
	 * Translates from the snapshots, then clamps. clampToBounds may shift the page again and
	 * notify the renderer a second time.
	 */
	public void panBy(float dx, float dy)
	{
		Matrix matrix = new Matrix(savedMatrix);			
		matrix.postTranslate(dx, dy);	
		displayMatrix = matrix;
		matrix = new Matrix(savedPageMatrix);			
		matrix.postTranslate(dx, dy);	
		pageMatrix = matrix;
		renderer.onMatrixChanged(displayMatrix);
		clampToBounds();
		invalidate();		
	}

	public void finishGesture()
	{
		scrolling = false;
		clearTouchPoints();
		clampToBounds();
		invalidate();
	}
	
	public void applyZoom(ScaleGestureDetector gestureDetector)
	{
		ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.Zooming);
		float prevscale = getScaleX(displayMatrix);
		// The ratio of finger spans gives the step factor; spans going from 200 to 220 px scale by
		// 1.1 about the focus.
		float scaleFactor= gestureDetector.getCurrentSpan()/gestureDetector.getPreviousSpan();
		
		// A previous span of 0 makes the ratio infinite, so that step is treated as no change.
		if(Float.isInfinite(scaleFactor)){
			scaleFactor = 1;
		}
		
		// The old bitmap is recycled, so nothing is drawn from pageBitmap until queueRender
		// replaces it at the end of the pinch.
		if(scaleFactor<5){			
			recycleBitmap();
		}
		focusX = gestureDetector.getFocusX();
		focusY = gestureDetector.getFocusY();
		displayMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
		invalidate();
		clampToBounds();
		// Only savedMatrix is refreshed; pageMatrix is not scaled by the pinch.
		savedMatrix = new Matrix(displayMatrix);
		renderer.removeInteractiveView();

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The first real size is adopted only when the view was constructed with a non-positive
		// width.
		if( w>0 && viewWidth <=0){
			viewWidth = w;
			viewHeight = h;
		}
	}
	
	@Override
	public void computeScroll()
	{		
		// Runs every frame during a fling, translating the snapshots by the negated scroller
		// position. When the fling ends, the scroller is dropped and, if the page is still zoomed
		// in, a render is queued and the view state is reset.
		if (scroller != null)
		{

			if (scroller.computeScrollOffset())
			{
				int x = scroller.getCurrX();
				int y =0;
				if(!verticalLocked){
					y = scroller.getCurrY();
				}
				
				Matrix matrix = new Matrix(savedMatrix);				
				matrix.postTranslate(-x, -y);
				displayMatrix = matrix;

				matrix = new Matrix(savedPageMatrix);			
				matrix.postTranslate(-x, -y);
				pageMatrix = matrix;
				renderer.onMatrixChanged(displayMatrix);
				postInvalidate();
			}
			else {
	            System.out.println("finish fling");
				scroller.forceFinished(true);
				scroller = null;
					if(isZoomedIn()){
						queueRender();	
						ViewStateManager.getInstance().reset();
					}
			}
		}
	}
	
	/**
	 * Furthest x position the fling may reach. Example: pageRect (0,0,1000,…), scale 2 and
	 * region.left -300 give 700; translating the snapshot by -700 puts the page's right edge at
	 * 1000, the view edge.
	 */
	public int computeMaxX(float contentWidth, int startX, RectF region)
	{
		float	scale = getScaleX(displayMatrix);
		int result = (int) (region.left - 2*pageRect.left + (contentWidth - pageRect.width()));
		return result;
	}
	
	/**
	 * Furthest y position. Example: offsetY 0, viewHeight 1500, scale 2 and region.top -500 give
	 * 1000, which puts the bottom edge at 1500.
	 */
	public int computeMaxY(float contentHeight, int startY, RectF region)
	{
		float	scale = getScaleX(displayMatrix);
		return (int)(scale * offsetY + region.top + (contentHeight - pageRect.height()) - (offsetY*2));
	}
	
	/**
	 * Example: content 1000 tall in a 1200 view gives 100, the top position that centers it.
	 */
	public float getVerticalCenterOffset(float contentHeight){
		return (viewHeight - contentHeight)/2f;
	}
	public float getHorizontalCenterOffset(float contentWidth){
		return (viewWidth - contentWidth)/2f;
	}
	
	protected void recycleBitmap()
	{
		if(pageBitmap!=null){
			if(!pageBitmap.isRecycled()){
				pageBitmap.recycle();

			}
			pageBitmap = null;
		}
	}

	/**
	 * Keeps at most one render pending. postAtFrontOfQueue runs it ahead of other work already
	 * queued on the PDF handler.
	 */
	public void queueRender()
	{
		cancelPendingRenders();
		
		RenderTask		task = new RenderTask();
		
		pendingTasks.add(task);
		DownloadManager.getInstance().getPdfHandler().postAtFrontOfQueue(task);
	}
	
	private void cancelPendingRenders()
	{
		int	N = pendingTasks.size();
		
		// Each task is also flagged inactive, so a task already running recycles its result
		// instead of showing it.
		for ( int i = 0; i < N; ++i ) {
			RenderTask	task = pendingTasks.get(i);
			
			task.cancel();
			DownloadManager.getInstance().getPdfHandler().removeCallbacks(task);
		}
		pendingTasks.clear();
	}
	
	/**
	 * Runs on the PDF handler; active is cleared by cancel, which makes a finished render be
	 * discarded.
	 */
	public class RenderTask	implements Runnable
	{
		private boolean active;
		
		@Override
		public void run()
		{
			active = true;
			Bitmap b = renderPage(this);
			if ( b != null )
			{
				if ( active ) {
					try {
						recycleBitmap();
						pageBitmap = b;						
						pageMatrix = new Matrix();
					
						// The new bitmap is centered by its own pixel size, and the page matrix
						// starts fresh with no zoom.
						float v = getVerticalCenterOffset(pageBitmap.getHeight());
						float h = getHorizontalCenterOffset(pageBitmap.getWidth());
					
					pageMatrix.postTranslate(h, v);
						
						// postInvalidate is used because it works off the UI thread.
						postInvalidate();
					} catch(Exception ex) {}
				}
				else
					b.recycle();
			}
		}
		
		public void cancel()
		{
			active = false;
		}
	}
	
	protected Handler getUiHandler()
	{
		return handler;
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 22 only redraws. A message with what 23 installs msg.obj as the
			// page bitmap, centered vertically with its left edge at x 0.
			if(msg.what == 22){
				invalidate();
			}else if( msg.what == 23){
				pageBitmap = (Bitmap) msg.obj;
				pageMatrix = new Matrix();
				
				float v = getVerticalCenterOffset(pageBitmap.getHeight());
				pageMatrix.postTranslate(0, v);
				invalidate();
			}
			super.handleMessage(msg);			
		}		
	};
	
	/**
	 * Synchronized on the view, so concurrent renders of one view run one after another. A null
	 * result makes RenderTask do nothing.
	 */
	public  synchronized Bitmap renderPage(RenderTask	renderTask)
	{
		// Overridden by subclasses
		return null;
	}
	
	/**
	 * Draws only a 1 px bottom line in the button's frame color, shifted by the offsets, and only
	 * when bottomEdge is 0.
	 */
	public void drawButtonBorder(Canvas canvas, Button button, int bottomEdge, float offsetx, float offsety)
	{
		if ( bottomEdge == 0 )
		{
			Paint paint = new Paint();

			paint.setColor(button.getFrameColor());
			paint.setStyle(Paint.Style.STROKE);			
			paint.setStrokeWidth(1f);				
			RectF r = button.getFrame();
			canvas.drawLine(r.left-offsetx, r.bottom-offsety, r.right-offsetx, r.bottom-offsety, paint);			
		}
	}
	/**
	 * Static, so it is shared by every instance. Each resource drawable is loaded once and its
	 * bounds are reset before every draw.
	 */
	private static Map<Integer,Drawable> drawableCache = new HashMap<Integer,Drawable>();
	
	public void drawButton(Canvas canvas, Button button)
	{
		drawIconFromResource(canvas, button, R.drawable.default_button_icon);
	}
	
	private void drawIconFromResource(Canvas canvas, Button button, int iconResId)
	{
		if( button.isIconVisible()){
			RectF frame = button.getFrame();
			Drawable icon = drawableCache.get(iconResId);
			if( icon == null ) {
				icon = getResources().getDrawable(iconResId);
				drawableCache.put(iconResId, icon);
			}
			icon.setBounds((int)frame.left, (int)frame.top, (int)frame.right, (int)frame.bottom);
			icon.draw(canvas);
		}
	}
	
	public void drawButtonIcon(Canvas canvas, Button button, int iconResId)
	{
		drawIconFromResource(canvas, button, iconResId);
	}
	
	/**
	 * Maps the screen point back into page-content space through the inverse displayMatrix. The
	 * widget rect is then moved by the crop box (x by cropboxX, y by mediaBoxHeight - cropboxY)
	 * and mapped through m. Example: cropboxX 10, mediaBoxHeight 800 and cropboxY 780 move the
	 * rect 10 left and 20 up.
	 */
	protected boolean hitTestRect(	float x, float y, Matrix m, RectF r, 
						float rootScale, float cropboxX, float cropboxY, float mediaBoxHeight)
	{
		float[]	values = {x,y};
		Matrix 	inverseDisplay = new Matrix();
		displayMatrix.invert(inverseDisplay);
		inverseDisplay.mapPoints(values);
		
		RectF	bounds = new RectF(r);
		
		bounds.left -= cropboxX;
		bounds.top -= (mediaBoxHeight - cropboxY);
		bounds.right -= cropboxX;
		bounds.bottom -= (mediaBoxHeight - cropboxY);
		m.mapRect(bounds);
		// The absolute values of the mapped point are compared.
		return bounds.contains((float)Math.abs(values[0]), (float)Math.abs(values[1]));
	}
	
	
	/**
	 * Limits x to [2·pageRect.left, pageRect.right − right margin] and y the same way. With
	 * pageRect covering a 1000-wide view, x = 1200 becomes 1000.
	 */
	public float[] clampTouchPoint(MotionEvent event)
	{
		
		float x = event.getX();
		float y = event.getY();
		
		if( x < pageRect.left*2){
			x = pageRect.left*2;
		}else if((x > pageRect.right - (viewWidth-pageRect.right))){
			x = pageRect.right - (viewWidth-pageRect.right);
		}
		if(y <  pageRect.top*2){
			y = pageRect.top*2;
		}else if(y > pageRect.bottom - (viewHeight-pageRect.bottom)){
			y = pageRect.bottom - (viewHeight-pageRect.bottom);
		}
		float[] matrix = {x,y};
		return matrix;
	}
	
	public Matrix getDisplayMatrix(){
	    return displayMatrix;
	  }
	
	protected boolean handleWidgetHit(float x, float y)
	{
		// Returns true only if a hit tester exists and contains the touch; otherwise the pressed
		// widget is cleared.
		if(widgetHitTester == null || (!widgetHitTester.containsTouch(x, y))) {
			pressedWidget = null;
			return false;
		}
		return true;
	}
	
	protected Bitmap decodeScaledBitmap(String filePath, int maxWidth, int maxHeight) 
	{
		return decodeScaledBitmap(filePath, maxWidth, maxHeight, false);
	}
	
	/**
	 * Unless forceScale is set, a bounds-only pass picks the sample size and checks memory.
	 * Example: 4000×3000 into 1000×1000 gives min(4,3) = 3. The memory estimate is width·height·2
	 * bytes, matching RGB_565's 2 bytes per pixel. forceScale decodes at full size without the
	 * check.
	 */
	protected Bitmap decodeScaledBitmap(String filePath, int maxWidth, int maxHeight, boolean forceScale) 
	{
		BitmapFactory.Options options;
		int sampleSize = 1;
		
		if (!forceScale) {
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			options.inScaled = true;
			BitmapFactory.decodeFile(filePath, options);
			
			int width = options.outWidth;
			int height = options.outHeight;
			// An image smaller than the limits yields 0, which BitmapFactory treats like 1.
			sampleSize = Math.min(width/maxWidth, height/maxHeight);
			if (!FileUtils.hasEnoughMemory(getContext(), (long)(width*height*2))) {
				return null;
			}
		}
 
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inScaled = false;
		options.inPurgeable = true;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(filePath, options);
	}
	

	public abstract void reset();

	/**
	 * Returning true consumes a confirmed single tap; false passes the tap on to the link handler.
	 */
	public abstract boolean handleTouchAt(float x, float y);

	
	public abstract boolean canHandlePage(PageInfo pageInfo);
	
	protected abstract void releaseResources();
	
	/**
	 * Tears down everything a page's widgets started: animations are dismissed, audio stops, 360
	 * views are released, the renderer removes its interactive view and bling, and every
	 * collection is emptied.
	 */
	public void clearInteractiveState()
	{
		Log.d("checkInteractive", " remove clear widget");
		
		interactiveElements.clear();		
		for (Dismissable vw : animations){
			vw.dismiss();
		}
		
		if(slideshowDialogs.size()>0){
			slideshowDialogs.clear();
		}
		if ( mediaPlayer != null ) {
			// Any exception from isPlaying or stop is printed, and the player reference is dropped
			// either way.
			try {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}
		
		if(imageViews360.size()>0){
			for( Rotating360View v : imageViews360.values())
				v.release();
			
			imageViews360.clear();
		}
		renderer.removeInteractiveView();
		
		if(embeddedPlayers.size() > 0){
			embeddedPlayers.clear();
		}
		renderer.stopAudio();
		renderer.hideBling(blingViews);
		blingViews.clear();
		animations.clear();
		
	}

	public void playAudio(final AudioPlayer audio, final PageInfo page){		
		// The player the renderer returns is kept, so clearInteractiveState can stop it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mediaPlayer = renderer.playAudio(audio,page);		
			}
		});
	}
	
	public void playVideoFile(String filename, PageInfo page)
	{
		// Resolves the asset beside the page's file and opens it in an external ACTION_VIEW video
		// player. Nothing happens if the page is null or the file is missing.
		if(page != null){
			File parent = new File(page.getFilePath()).getParentFile();
			File f = FileUtils.getInteractiveAssetAt(parent, filename,page.getSourcePageIndex());
			if ( f.exists() ) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(f), "video/*");
				getContext().startActivity(i);
			}
		}
	}
	
	public void showEmbeddedVideo(EmbeddedVideo video){
		EmbeddedVideoLayout layout = embeddedPlayers.get(video);
		
		// Only videos with a prepared layout are shown, centered by the renderer.
		if(layout != null){		
			renderer.setInteractiveView(PageViewListener.Alignment.Center, layout);
		}
	}

	/**
	 * Stops at the first widget whose frame contains the tap. That widget decides the result: true
	 * for most types even when nothing is shown, the 360 view's own answer, and false for unknown
	 * types.
	 */
	protected boolean handleTap(PDFViewInfo info,Matrix m, float x, float y)
	{
		boolean result = false;
		for( WidgetInfo widget : info.getListWidget()){
			
			RectF frame =  widget.getButtonProterty().getFrame();
			WidgetType type = widget.getWidgetType();
			if(type == WidgetType.EmbeddedVideo){
				// Embedded videos use the whole page rect as their hit area.
				frame = pageRect;
			}else if(type == WidgetType.SlideshowButton){
			}
			if (hitTestRect(x, y, m, frame,info.getRootScale(), info.getCropboxX(), info.getCropboxY(), info.getMediaBoxHeight())){
				
				result = true;
				switch (type) {
					case UrlLink:
						UrlLink url = (UrlLink) widget;						
						linkHandler.onUrlLink(url);
						result = true;
						break;
					case PageLink:
						PageLink page = (PageLink) widget;
						linkHandler.onMessage(page.getPageName());
						result = true;
						break;
					case EmailLink:						
						linkHandler.onEmailLink((EmailLink)widget);
						result = true;
						break;
					case EmbeddedVideo:
						EmbeddedVideo video = (EmbeddedVideo)widget;
						// Videos flagged this way open in an external player; the others use the
						// embedded layout.
						if(video.isunUse()){
							playVideoFile(video.getID(), info.getPageInfo()); 
						}else{
							showEmbeddedVideo(video);
						}
						
						result = true;
						break;
	
					case PopupVideoButton:
						PopupVideoButton popvdieo = (PopupVideoButton) widget;
						playVideoFile(popvdieo.getVideoFileName(),info.getPageInfo());
						result = true;
						break;
					case AudioPlayer:
						playAudio((AudioPlayer) widget,info.getPageInfo());
						result = true;
						break;
					case SlideshowButton:
						Dialog dialog = slideshowDialogs.get(widget);
						
						if(dialog != null){
								dialog.show();
						}
						result = true;
						break;
					case ImageView360:
						Rotating360View view = imageViews360.get(widget);
						if(view != null){
							result = view.onTouchDown(x, y);
						}else{
							result = false;
						}
						
						break;
					default:
						result = false;
						break;
				}
				break;
			}
		}
		return result;
	}
}
