/*
 * A GridView of thumbnail pairs in loaded order, never inverted. A GestureDetector gets every
 * touch before the grid's own handling. On a single tap it finds the row and the hit image the way
 * the thumbnail strip does, then reports the left or right marker with the row. The adapter is
 * attached only by setThumbnails; release detaches and empties it.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import melnevex.lib.R;
import melnevex.lib.data.ui.ThumbnailInfo;
import melnevex.lib.ui.bookmark.ViewPairListener;

/**
 * The thumbnail dialog's grid of thumbnail pairs. A tap on a thumbnail is reported with a view
 * whose id tells the side (thumbnailLeft or thumbnailRight) and the pair row.
 */
public class ThumbnailGridView extends GridView {

	private final ThumbnailPairAdapter adapter = new ThumbnailPairAdapter();
	private final View leftSide;
	private final View rightSide;
	private ViewPairListener pairListener;
	private final GestureDetector tapDetector;

	public ThumbnailGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		leftSide = new View(context);
		leftSide.setId(R.id.thumbnailLeft);
		rightSide = new View(context);
		rightSide.setId(R.id.thumbnailRight);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = pointToPosition((int) e.getX(), (int) e.getY());
				View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
				if (pairListener != null && row instanceof ThumbnailPairView) {
					View hit = ((ThumbnailPairView) row).getViewAt((int) e.getRawX(), (int) e.getRawY());
					if (hit.getId() == R.id.left_thumbnail_image) {
						pairListener.onPairClicked(leftSide, row);
					} else if (hit.getId() == R.id.right_thumbnail_image) {
						pairListener.onPairClicked(rightSide, row);
					}
				}
				// The detector's result is ignored by onTouchEvent, so the grid still scrolls and
				// handles the event itself.
				return false;
			}
		});
	}

	public void setPairListener(ViewPairListener listener) {
		this.pairListener = listener;
	}

	public void setThumbnails(List<ThumbnailInfo> thumbnails) {
		// Setting the adapter here, and not in the constructor, keeps the grid empty until
		// thumbnails arrive.
		adapter.setThumbnails(thumbnails, false);
		setAdapter(adapter);
	}

	/** Drops the rows and their images once the dialog closes. */
	public void release() {
		// Detaching first keeps the grid from laying out rows while the adapter swaps to an empty
		// list.
		setAdapter(null);
		// A null list makes the adapter hold a new empty list, so its count drops to 0.
		adapter.setThumbnails(null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		tapDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
