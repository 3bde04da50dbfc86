/*
 * Detects a downward fling through a GestureDetector that uses this object as its listener, and
 * reports it through SwipeCallback. handleTouchEvent must receive the touch events, and it ignores
 * them until setEnabled(true) is called. In touchMode 2 it rewrites the passed event's action in
 * place, so the caller sees the changed action. An ACTION_UP that the detector did not consume
 * calls onSwipe(5).
 */
package melnevex.libv3.utilities;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureTouchHandler extends GestureDetector.SimpleOnGestureListener {

    private Context context;
    private GestureDetector gestureDetector;
    private SwipeCallback callback;

    // touchMode 1 cancels every event; 2 cancels only events the gesture detector consumed
    private int horizontalThreshold = 100,
            maxVerticalDistance = 600,
            velocityThreshold = 300,
            touchMode = 2;

    // Touch events are only processed while enabled
    private boolean enabled = false,
            actionPending = false;

    public GestureTouchHandler(Context context, final SwipeCallback callback) {

        this.context = context;
        gestureDetector = new GestureDetector(context, this);
        this.callback = callback;

    }

    public void handleTouchEvent(MotionEvent event) {
        if (!enabled) return;

        boolean result = gestureDetector.onTouchEvent(event);
        if (touchMode == 1) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        } else if (touchMode == 2) {
            if (event.getAction() == -13) {
                event.setAction(MotionEvent.ACTION_UP);
            } else if (result) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            } else if (actionPending) {
                event.setAction(MotionEvent.ACTION_DOWN);
                actionPending = false;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                callback.onSwipe(5);
            }
        }
    }

    public void setEnabled(boolean b) {
        this.enabled = b;
    }

    /**
     * horizontalThreshold serves two checks in onFling: it is both the largest horizontal drift
     * allowed and the smallest vertical distance needed.
     */
    public void setHorizontalThreshold(int i) {
        this.horizontalThreshold = i;
    }

    public interface SwipeCallback {
        void onSwipe(int direction);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) return false;
        float distanceX = Math.abs(e1.getX() - e2.getX());
        float distanceY = Math.abs(e1.getY() - e2.getY());

        // Example with the defaults: start y 100, end y 400, x drift 30 and velocityY 800. 300 ≤
        // 600 and 30 ≤ 100 pass, 300 > 100, 800 > 300 and the motion is downward, so onSwipe(2)
        // fires.
        if (distanceY > maxVerticalDistance || distanceX > horizontalThreshold)
            return false;

        float velocity = Math.abs(velocityY);
        if (distanceY > horizontalThreshold && velocity > velocityThreshold && e1.getY() < e2.getY()) {// swipe down
            callback.onSwipe(2);
        }

        return false; // Only handle down swipe
    }
}
