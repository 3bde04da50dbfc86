/*
 * Builds a view for one page from its page info, and declares a three-value page stage enum.
 */
package melnevex.lib.ui;

import android.view.View;

import melnevex.lib.data.ui.PageViewInfo;

public interface PageViewFactory {
	public static enum PageStage {
		OutOfStage,
		Active,
		Standby,
	}
	
	public View createPageView( PageViewInfo pageInfo );
}
