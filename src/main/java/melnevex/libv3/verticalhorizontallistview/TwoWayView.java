/*
 * Lays out adapter items along one axis, driven by two fields: firstPosition and firstOffset. Each
 * layout pass puts every child back into the scrap pool, then rebuilds the visible children from
 * those two fields. Drags and fling frames only change firstOffset through trackMotionScroll and
 * lay out again. The layout pass clamps the ends, pulls earlier items in, drops items that
 * scrolled past the start and reports onScroll. onTouchEvent sets up the fling from the finger's
 * speed, and flingRunnable plays it frame by frame until the scroller stops or an end is reached.
 */
package melnevex.libv3.verticalhorizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * A ListView-style list that lays its items out in a row ({@code android:orientation="horizontal"}) or a
 * column (the default). It scrolls by drag and fling, recycles item views by view type, reports item clicks
 * through {@link AdapterView.OnItemClickListener} and scroll changes through {@link OnScrollListener}, and can
 * be put back at a saved place with {@link #setSelectionFromOffset(int, int)}.
 */
public class TwoWayView extends AdapterView<ListAdapter> {

	/**
	 * Orientation is read as a plain android attribute from the raw AttributeSet, with no
	 * styleable of this view's own.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(TwoWayView view, int scrollState);

		void onScroll(TwoWayView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private final boolean horizontal;
	/**
	 * Spare item views keyed by adapter view type; obtainView takes the most recently added one of
	 * the needed type.
	 */
	private final SparseArray<ArrayList<View>> scrap = new SparseArray<ArrayList<View>>();
	private final OverScroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private ListAdapter adapter;
	private OnScrollListener onScrollListener;
	/** Adapter position of the first child. */
	private int firstPosition;
	/** Leading edge of the first child, relative to the start padding (0 or less once laid out). */
	private int firstOffset;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private VelocityTracker velocityTracker;
	private float downMotion;
	private float lastMotion;
	private boolean dragging;
	/**
	 * Scroller coordinate at the previous fling frame; each fling starts at 0, so the difference
	 * between frames is the distance to move.
	 */
	private int lastFling;

	/**
	 * A content change keeps the scroll place and lets layout clamp it; invalidation returns to
	 * the first item.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			firstPosition = 0;
			firstOffset = 0;
			requestLayout();
		}
	};

	/**
	 * Example: if the scroller now reads 120 and the last frame read 80, the content moves 40
	 * pixels toward later items. The fling stops when the scroller finishes or a move is blocked
	 * at an end.
	 */
	private final Runnable flingRunnable = new Runnable() {
		@Override
		public void run() {
			if (!scroller.computeScrollOffset()) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				return;
			}
			int current = horizontal ? scroller.getCurrX() : scroller.getCurrY();
			boolean moved = trackMotionScroll(current - lastFling);
			lastFling = current;
			if (moved) {
				postOnAnimation(this);
			} else {
				scroller.abortAnimation();
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	public TwoWayView(Context context) {
		this(context, null);
	}

	public TwoWayView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoWayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Without attributes, or without an orientation attribute, the list is vertical.
		horizontal = attrs != null
				&& attrs.getAttributeIntValue(ANDROID_NS, "orientation", LinearLayout.VERTICAL) == LinearLayout.HORIZONTAL;
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		scroller = new OverScroller(context);
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			// Unregistered so changes in the old adapter no longer trigger layout here.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// Pooled views came from the old adapter and its view types, so they are thrown away
		// rather than handed to the new one.
		scrap.clear();
		removeAllViewsInLayout();
		firstPosition = 0;
		firstOffset = 0;
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
		// Called at once so a new listener learns the current first item and counts without
		// waiting for a scroll.
		invokeOnScroll();
	}

	@Override
	public View getSelectedView() {
		// No item is ever selected; setSelection only scrolls.
		return null;
	}

	@Override
	public void setSelection(int position) {
		setSelectionFromOffset(position, 0);
	}

	/** Puts item {@code position} first, its leading edge {@code offset} pixels after the start padding. */
	public void setSelectionFromOffset(int position, int offset) {
		scroller.abortAnimation();
		// A negative position becomes 0; one past the end is clamped to the last item at the next
		// layout. A positive offset makes layout pull earlier items in to fill the gap.
		firstPosition = Math.max(0, position);
		firstOffset = offset;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		// With no children this is firstPosition minus one.
		return firstPosition + getChildCount() - 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Only the cross axis adapts to content. When it is not exact, it is sized from item 0
		// measured without limits plus padding. Example: in a horizontal list, an item 200 tall
		// with 8 padding above and below gives 216, capped by an AT_MOST limit. The main axis
		// always takes the size it is offered.
		int crossMode = MeasureSpec.getMode(horizontal ? heightMeasureSpec : widthMeasureSpec);
		if (crossMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View child = obtainView(0);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int cross = horizontal ? child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom()
					: child.getMeasuredWidth() + getPaddingLeft() + getPaddingRight();
			// The measured view goes to the pool so the first layout can reuse it.
			addToScrap(0, child);
			if (horizontal) {
				height = crossMode == MeasureSpec.AT_MOST ? Math.min(cross, height) : cross;
			} else {
				width = crossMode == MeasureSpec.AT_MOST ? Math.min(cross, width) : cross;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren(true);
	}

	private int start() {
		return horizontal ? getPaddingLeft() : getPaddingTop();
	}

	private int end() {
		return horizontal ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();
	}

	private void layoutChildren(boolean mayShift) {
		// All children return to the pool first, and each position is then asked of the adapter
		// again. This is how data changes reach views that are already on screen.
		recycleChildren();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			firstPosition = 0;
			firstOffset = 0;
			invokeOnScroll();
			return;
		}
		if (firstPosition >= count) {
			// After the data shrinks, the saved place falls back to the last item, aligned to the
			// start.
			firstPosition = count - 1;
			firstOffset = 0;
		}
		// bring earlier items in while there is room before the first one
		while (firstOffset > 0 && firstPosition > 0) {
			// Example: with firstOffset 30 and a previous item 100 tall, that item becomes first
			// and firstOffset becomes -70.
			firstPosition--;
			View child = obtainView(firstPosition);
			firstOffset -= measureChild(child);
			addToScrap(firstPosition, child);
		}
		if (firstPosition == 0 && firstOffset > 0) {
			firstOffset = 0;
		}
		int trailing = fillForward(count);
		// the last item stops at the end edge unless everything fits
		if (mayShift && firstPosition + getChildCount() == count && trailing < end() && (firstPosition > 0 || firstOffset < 0)) {
			firstOffset += end() - trailing;
			layoutChildren(false);
			return;
		}
		// drop leading children that scrolled out
		while (getChildCount() > 1 && trailingEdge(getChildAt(0)) <= start()) {
			View gone = getChildAt(0);
			firstOffset += trailingEdge(gone) - leadingEdge(gone);
			removeViewInLayout(gone);
			addToScrap(firstPosition, gone);
			firstPosition++;
		}
		invokeOnScroll();
	}

	private int fillForward(int count) {
		int edge = start() + firstOffset;
		int end = end();
		// The first position is laid out even when its leading edge is already past the end, so a
		// non-empty adapter always leaves at least one child.
		for (int position = firstPosition; position < count && (edge < end || position == firstPosition); position++) {
			View child = obtainView(position);
			int extent = measureChild(child);
			LayoutParams lp = child.getLayoutParams();
			addViewInLayout(child, -1, lp, true);
			if (horizontal) {
				child.layout(edge, getPaddingTop(), edge + extent, getPaddingTop() + child.getMeasuredHeight());
			} else {
				child.layout(getPaddingLeft(), edge, getPaddingLeft() + child.getMeasuredWidth(), edge + extent);
			}
			edge += extent;
		}
		return edge;
	}

	/**
	 * Along the scroll axis a child takes its fixed size or is unbounded. Across it, the child is
	 * fitted to the inner size through its layout params. Views without params get wrap-content
	 * along the axis and match-parent across it.
	 */
	private int measureChild(View child) {
		LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = horizontal ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
					: new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(lp);
		}
		int innerWidth = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		int innerHeight = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		if (horizontal) {
			int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY) : unspecified;
			child.measure(widthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY), 0, lp.height));
			return child.getMeasuredWidth();
		}
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : unspecified;
		child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), 0, lp.width), heightSpec);
		return child.getMeasuredHeight();
	}

	private int leadingEdge(View child) {
		return horizontal ? child.getLeft() : child.getTop();
	}

	private int trailingEdge(View child) {
		return horizontal ? child.getRight() : child.getBottom();
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		// Views of a negative type are never pooled or reused.
		ArrayList<View> views = type >= 0 ? scrap.get(type) : null;
		View convertView = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
		return adapter.getView(position, convertView, this);
	}

	private void addToScrap(int position, View child) {
		int type = adapter.getItemViewType(position);
		if (type < 0) {
			return;
		}
		ArrayList<View> views = scrap.get(type);
		if (views == null) {
			views = new ArrayList<View>();
			scrap.put(type, views);
		}
		views.add(child);
	}

	private void recycleChildren() {
		for (int i = 0; i < getChildCount(); i++) {
			// Only positions still inside the adapter are pooled, since their type cannot be asked
			// for once the data has shrunk.
			if (adapter != null && firstPosition + i < adapter.getCount()) {
				addToScrap(firstPosition + i, getChildAt(i));
			}
		}
		removeAllViewsInLayout();
	}

	/** Moves the content by {@code delta} pixels (positive shows later items); false when an end stopped it. */
	private boolean trackMotionScroll(int delta) {
		if (getChildCount() == 0 || delta == 0) {
			return false;
		}
		int oldPosition = firstPosition;
		int oldLeading = leadingEdge(getChildAt(0));
		// A positive delta lowers firstOffset, sliding content toward the start and revealing
		// later items.
		firstOffset -= delta;
		layoutChildren(true);
		invalidate();
		// At an end, layout clamps the content back to where it was, so neither the first position
		// nor its edge changes and false is returned.
		return getChildCount() > 0 && (firstPosition != oldPosition || leadingEdge(getChildAt(0)) != oldLeading);
	}

	private float motionCoordinate(MotionEvent ev) {
		return horizontal ? ev.getX() : ev.getY();
	}

	private void setScrollState(int state) {
		// Listeners hear only real changes of state.
		if (state != scrollState) {
			scrollState = state;
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(this, state);
			}
		}
	}

	private void invokeOnScroll() {
		if (onScrollListener != null) {
			onScrollListener.onScroll(this, firstPosition, getChildCount(), adapter == null ? 0 : adapter.getCount());
		}
	}

	/**
	 * Dragging starts only after the finger passes the touch slop from the down point. lastMotion
	 * is reset at that moment, so the slop distance does not cause a jump. The parent is then
	 * asked not to take the gesture.
	 */
	private boolean startDragIfMoved(MotionEvent ev) {
		if (!dragging && Math.abs(motionCoordinate(ev) - downMotion) > touchSlop) {
			dragging = true;
			lastMotion = motionCoordinate(ev);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downMotion = lastMotion = motionCoordinate(ev);
				// A touch during a running fling catches it. The fling stops, and the gesture is
				// taken from the children at once as a drag.
				dragging = !scroller.isFinished();
				if (dragging) {
					removeCallbacks(flingRunnable);
					scroller.abortAnimation();
					setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				}
				return dragging;
			case MotionEvent.ACTION_MOVE:
				return startDragIfMoved(ev);
			// Up and cancel end any drag state without taking the event.
			default:
				dragging = false;
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Reuses the intercept handling to record the down point and catch a fling.
				// Returning true keeps the rest of the gesture coming here.
				onInterceptTouchEvent(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (startDragIfMoved(ev)) {
					float coordinate = motionCoordinate(ev);
					// Example: a finger moving 15 pixels toward the start gives delta +15, which
					// shows later items.
					trackMotionScroll((int) (lastMotion - coordinate));
					lastMotion = coordinate;
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					// Velocity is in pixels per second, capped at the platform maximum. It is
					// negated because finger movement toward the start scrolls toward later items.
					// The scroller runs without bounds; the ends are enforced by
					// trackMotionScroll.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int velocity = (int) (horizontal ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity());
					if (Math.abs(velocity) > minFlingVelocity) {
						lastFling = 0;
						scroller.fling(0, 0, horizontal ? -velocity : 0, horizontal ? 0 : -velocity,
								Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
						setScrollState(OnScrollListener.SCROLL_STATE_FLING);
						postOnAnimation(flingRunnable);
					} else {
						setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
					}
				} else {
					// An up without a drag is a tap on the child under it.
					performClickAt((int) ev.getX(), (int) ev.getY());
				}
				endTouch();
				return true;
			case MotionEvent.ACTION_CANCEL:
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				endTouch();
				return true;
			default:
				return true;
		}
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			// Released after each gesture; the next touch event obtains a new tracker.
			velocityTracker = null;
		}
	}

	private void performClickAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child bounds are in this view's coordinates, like the event's. A tap on padding or
			// between children clicks nothing.
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = firstPosition + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A fling frame still queued would otherwise run after the view has left the window.
		removeCallbacks(flingRunnable);
		scroller.abortAnimation();
	}
}
