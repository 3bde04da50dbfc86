/*
 * A ViewPager that defers the child-scroll check to TouchImageView, so a zoomed image that can
 * still pan keeps the drag and paging waits until it cannot.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomViewPager extends ViewPager
{

    public ZoomViewPager(Context context)
    {
        super(context);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        if (v instanceof TouchImageView)
        {
            // tell the v if it can scroll horizontally
            return ((TouchImageView) v).canPanHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
