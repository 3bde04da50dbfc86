/*
 * A RelativeLayout that passes each positive size change to a PageRangeListener when one is
 * present, and records in sized that this has happened.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import melnevex.lib.ui.bookmark.PageRangeListener;

public class ObView extends RelativeLayout {
	private boolean sized;
	private PageRangeListener sizeListener;

	public ObView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// A zero width, such as before layout, is not reported.
		if (w > 0 && sizeListener != null) {
			sizeListener.onRangeChanged(w, h);
			sized = true;
		}
	}

}
