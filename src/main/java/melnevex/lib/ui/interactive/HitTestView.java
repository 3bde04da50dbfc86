/*
 * Abstract View base whose subclasses decide whether a given point, or separately a touch point,
 * falls on them.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.view.View;

public abstract class HitTestView extends View {

	public HitTestView(Context context) {
		super(context);
	}
	
	public abstract boolean containsPoint(float x, float y);
	public abstract boolean containsTouch(float x, float y);
	
	
}
