/*
 * ViewPager whose touch handling and interception swallow any IllegalArgumentException the
 * superclass throws, printing it and reporting the event as not handled.
 */
package melnevex.libv3.ui.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedViewPager extends ViewPager {
    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            // When the superclass throws, handled stays false and the event is passed back as
            // unconsumed.
            handled = super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        try {
            // When the superclass throws, intercepted stays false, so the gesture goes on to the
            // children.
            intercepted = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        return intercepted;
    }


}
