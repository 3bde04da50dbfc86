/*
 * Abstract LinearLayout base whose subclasses fill their own views from data in bindData.
 */
package melnevex.libv3.ui.base;

import android.content.Context;
import android.widget.LinearLayout;

public abstract class BaseLinearView<T> extends LinearLayout {

    public BaseLinearView(Context context) {
        super(context);
    }

    protected abstract void bindData();
}
