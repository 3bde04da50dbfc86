/*
 * Touch listener that lets list rows be dragged sideways to reveal a badge view behind them, then
 * snaps them open or closed. onTouch records the down point, moves the row through dragLayout once
 * the finger has travelled more than 10 pixels sideways, and on release or cancel calls slideOut
 * or slideBack. setListView and setListener must be called before touches arrive, as the handlers
 * use both directly. openedLayout remembers the row last slid open, so opening another row slides
 * the previous one back.
 */
package melnevex.libv3;

import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import melnevex.libv3.ui.base.fragment.UsageItemView;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

	/**
	 * LR means the finger moved from left to right, RL the reverse; TB and BT are the vertical
	 * equivalents.
	 */
	public enum SwipeDirection {
	    LR,
		RL,
		TB,
		BT,
        Scroll,
		None
	}

    private UsageItemView listener;
	/**
	 * Raw screen coordinates, so the row moving under the finger does not change the measured
	 * distance.
	 */
	private float downX, downY, lastX, lastY;
	private SwipeDirection direction = SwipeDirection.None;
	private ListView listView;
	private LinearLayout swipedLayout;
    private LinearLayout openedLayout;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// Consumes the fling whenever the signed horizontal velocity exceeds the vertical one;
		// otherwise the default, which returns false, applies.
		if (velocityX > velocityY) {
			return true;
		}

		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
        boolean res = true;
		float diffX, diffY;
		int action = event.getActionMasked();
		if(action != MotionEvent.ACTION_MOVE)
			Log.i("SwipeDetector", "Action "+event.toString());
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();

			direction = SwipeDirection.None;
			// The touched view becomes the target of later drags; the cast requires it to be a
			// LinearLayout.
			swipedLayout = (LinearLayout) view;
			break;
		case MotionEvent.ACTION_MOVE:
			lastX = event.getRawX();
			lastY = event.getRawY();

			// diffX is down minus current, so moving right gives a negative value: down at x=100,
			// now at x=160 gives diffX = -60, direction LR and a drag to x=60.
			diffX = downX - lastX;
			diffY = downY - lastY;

				// Horizontal movement is checked first, so a diagonal move past 10 pixels on both
				// axes counts as horizontal; stopping the ListView from intercepting keeps it from
				// scrolling during the drag.
				if (Math.abs(diffX) > 10) {
                    listView.requestDisallowInterceptTouchEvent(true);
					if (diffX < 0) {
						direction = SwipeDirection.LR;
                        dragLayout(swipedLayout, -diffX, true);
                        res = false;
					} else if (diffX > 0) {
                        direction = SwipeDirection.RL;
                        dragLayout(swipedLayout, -diffX, false);
                        res = false;
                    }


				} else if (Math.abs(diffY) > 10) {
					if (diffY < 0) {
						direction = SwipeDirection.TB;
						res = false;
					} else if (diffY > 0) {
						direction = SwipeDirection.BT;
						res = false;
					}

				}

			break;
		case MotionEvent.ACTION_UP:
			diffX = downX - lastX;
            // Touch interception is handed back to the ListView before the row is settled.
            listView.requestDisallowInterceptTouchEvent(false);
            // Only a row resting neither at 0 nor at the badge view's x is settled: a rightward
            // gesture slides it fully open, a leftward one closes it.
            if (isSwiped(view) && Math.abs(diffX) > 10)
            {
                if (diffX < 0) {
                    slideOut(view, listener.getBadgeView());
                } else if (diffX > 0) {
                    slideBack(view, listener.getBadgeView());

                }
            }
			break;
		case MotionEvent.ACTION_CANCEL:
            listView.requestDisallowInterceptTouchEvent(false);
            diffX = downX - lastX;
            if (isSwiped(view) && Math.abs(diffX) > 10)
            {
                if (diffX < 0) {
                    slideOut(view, listener.getBadgeView());

                } else if (diffX > 0) {
                    slideBack(view, listener.getBadgeView());

                }
            }
			break;
		default:
			res = false;
			break;
		}
		return res;
	}

	private void dragLayout(View view, float diffX, boolean toRight) {
		LinearLayout layout = swipedLayout;
        View bgView = listener.getBadgeView();
		// The badge width is the open position. Dragging right sets x to the finger distance, e.g.
		// 60 with a 200-pixel badge; dragging left from open sets x to width plus the negative
		// distance, e.g. 200 + (-50) = 150. A row outside 0..width is clamped and that move
		// dropped, and a row already at the far end ignores the move.
		int width = bgView.getWidth();
        if (toRight) {
            if(layout.getX() == width) return;
            if(layout.getX() <0) {
                layout.setX(0);
                return;
            }
            if(layout.getX() > width) {
                layout.setX(width);
                return;
            }
            if(diffX < 0 || diffX > width) return;
            layout.setX(diffX);
        } else {

            if(layout.getX() == 0) return;
            if(layout.getX() <0) {
                layout.setX(0);
                return;
            }
            if(layout.getX() > width) {
                layout.setX(width);
                return;
            }
            if(diffX > 0 || (width + diffX) < 0) return;
            layout.setX(width + diffX);
        }
    }

	public boolean isSwiped(View v) {
		LinearLayout l = (LinearLayout) v;
		// A row counts as swiped when it sits neither at 0 nor at the badge view's x.
		return l.getX() != 0 && l.getX() != listener.getBadgeView().getX();
	}

	public void slideOut(View v, View target) {
		// Animates translationX to the badge width over 250 ms; a row already at or beyond that
		// width is left alone.
		float src = v.getX();
		float dest = target.getWidth();
		if (src >= dest)
			return;
        // Before a different row opens, the previously opened one is slid back if it is not at 0,
        // and the new row is remembered.
        if (openedLayout != null) {
            if (openedLayout != v) {
                if (openedLayout.getX() != 0)
                    slideBack(openedLayout, listener.getBadgeView());
                openedLayout = (LinearLayout)v;
            }
        } else openedLayout = (LinearLayout)v;
        ObjectAnimator outAnic = ObjectAnimator.ofFloat(v, "translationX",
				src, dest);
		outAnic.setDuration(250);
		outAnic.start();
	}

	public void slideBack(View v, View target) {
		float src = v.getX();
		// Closing always targets 0; a row already at or left of 0 is not animated.
		float dest = 0;
		if (src <= dest)
			return;
		ObjectAnimator outAnic = ObjectAnimator.ofFloat(v, "translationX",
				src, dest);
		outAnic.setDuration(250);
		outAnic.start();

	}

	/**
	 * Required before any move, up or cancel event, each of which calls
	 * requestDisallowInterceptTouchEvent on it.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * Supplies the badge view whose width and position define the open state.
	 */
	public void setListener(UsageItemView listener) {
		this.listener = listener;
	}
}
