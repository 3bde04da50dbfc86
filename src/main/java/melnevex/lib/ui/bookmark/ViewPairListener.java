/*
 * Declares one callback that receives a title view and an image view.
 */
package melnevex.lib.ui.bookmark;

import android.view.View;

public interface ViewPairListener {
    void onPairClicked(View titleView, View imageView);
}
