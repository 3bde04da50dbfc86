/*
 * Supplies a view and updates a view for a position and stage state; valuesCopy gives callers an
 * array of the constants that they may change.
 */
package melnevex.lib.ui;

import android.view.View;

public interface StageViewProvider {
	public static enum StageState {
		OutOfStage,
		Active,
		Standby,
		;
		
		public static StageState[] valuesCopy()
		{
			return values().clone();
		}
	}
	
	public View getView();
	
	public View updateView( View view, int position, StageState state );
}
