/*
 * LinearLayout row for the speed list that inflates R.layout.speed_item into itself when
 * constructed and stores the speed value and label it was built with.
 */
package melnevex.lib.v3.audio.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import melnevex.lib.R;

public class SpeedItemView extends LinearLayout {
	private float speed = 0.0f;
	private String label = "";
	private Context context;
	
	public SpeedItemView(Context context, float speedValue, String speedLabel) {
        super(context);
        this.context = context;
        this.speed = speedValue;
        this.label = speedLabel;
        inflateLayout();
    }
	
	/**
	 * Inflating with attachToRoot true makes the layout's views children of this row, which lets
	 * the adapter find checkIcon and speedLabel by id.
	 */
	private void inflateLayout(){
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	        // Inflate the layout from XML
	        inflater.inflate(R.layout.speed_item, this, true);
	    }
}
