/*
 * A horizontal Gallery of thumbnail pairs that turns touches into two kinds of events. Selecting a
 * row sends its pair position to the PageSelectListener. A single tap finds the row under the
 * finger and asks that ThumbnailPairView which image was hit. It then reports a fixed marker view
 * carrying the left or right id, together with the row, to the ViewPairListener. The shared
 * adapter owns the thumbnail list, so setThumbnails and refresh only change or renotify it.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import java.util.List;

import melnevex.lib.R;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.PageSelectListener;
import melnevex.lib.ui.bookmark.ViewPairListener;

/**
 * The reader's thumbnail strip: a horizontal row of thumbnail pairs. A tap on a thumbnail is
 * reported with a view whose id tells the side (thumbnail_left or thumbnail_right) and the pair
 * row; selecting a pair reports its position.
 */
@SuppressWarnings("deprecation")
public class ScrollThumnailPageController extends Gallery {

	private final ThumbnailPairAdapter adapter = new ThumbnailPairAdapter();
	/**
	 * The two marker views are never added to the layout; only their ids matter, telling the pair
	 * listener which side of the row was tapped.
	 */
	private final View leftSide;
	private final View rightSide;
	private ViewPairListener pairListener;
	private PageSelectListener pageSelectListener;

	public ScrollThumnailPageController(Context context, AttributeSet attrs) {
		super(context, attrs);
		leftSide = new View(context);
		leftSide.setId(R.id.thumbnail_left);
		rightSide = new View(context);
		rightSide.setId(R.id.thumbnail_right);
		setAdapter(adapter);
		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (pageSelectListener != null) {
					pageSelectListener.onPageSelected(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void setOnPairClickListener(ViewPairListener listener) {
		this.pairListener = listener;
	}

	public void setOnPageSelectListener(PageSelectListener listener) {
		this.pageSelectListener = listener;
	}

	public void setThumbnails(List<ThumbnailInfo> thumbnails, boolean inverted) {
		adapter.setThumbnails(thumbnails, inverted);
	}

	/**
	 * One more pair than half the thumbnails. For example, 5 thumbnails give 3 pairs: (none, 0),
	 * (1, 2), (3, 4). 4 thumbnails also give 3, the last being (3, none).
	 */
	public int getPairCount() {
		return adapter.getCount();
	}

	/**
	 * Animates the gallery to the pair; restoreSelection jumps there without animation.
	 */
	public void scrollToPair(int pair) {
		setSelection(pair, true);
	}

	public void restoreSelection(int pair) {
		setSelection(pair);
	}

	public void refresh() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// The gallery position comes from view-relative coordinates, while the row is asked with
		// raw screen coordinates.
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		// Only visible rows are children, so the child index is the adapter position minus the
		// first visible position.
		View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
		if (pairListener != null && row instanceof ThumbnailPairView) {
			View hit = ((ThumbnailPairView) row).getViewAt((int) e.getRawX(), (int) e.getRawY());
			if (hit.getId() == R.id.left_thumbnail_image) {
				pairListener.onPairClicked(leftSide, row);
			} else if (hit.getId() == R.id.right_thumbnail_image) {
				pairListener.onPairClicked(rightSide, row);
			}
		}
		// The gallery's own tap handling still runs after the pair listener is told.
		return super.onSingleTapUp(e);
	}
}
