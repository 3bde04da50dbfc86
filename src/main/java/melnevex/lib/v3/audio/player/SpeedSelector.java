/*
 * Builds a dialog listing seven fixed playback speeds and marks the one equal to the
 * MusicService's current speed with a check icon. A tap on a row sets that speed on the service,
 * reports its label to the SpeedChangeListener and closes the dialog. setUp must run before show,
 * since it sets the content view, wires the close button and item clicks, and attaches the
 * adapter. The chosen label is kept in a static field, so it carries over to later selectors and
 * is reported each time setUp runs.
 */
package melnevex.lib.v3.audio.player;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import melnevex.lib.R;

public class SpeedSelector {
	
	private Dialog dialog;
	private ListView speedList;
	/**
	 * Parallel to speedLabels: index i of one belongs to index i of the other, and both are
	 * indexed by list position.
	 */
	private static float[] speedValues = new float[] {
        0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 2.5f, 3.0f
     };
	private static String[] speedLabels = new String[] {
		"0.75x", "1.0x", "1.25x", "1.50x", "2.0x", "2.5x", "3.0x"
	};
	/**
	 * Index 1, the "1.0x" entry.
	 */
	public static final String defaultSpeed = speedLabels[1];
	/**
	 * Static, so the last choice survives across dialogs and is re-sent to the listener by setUp.
	 */
	private static String selectedLabel = defaultSpeed;
	private ArrayAdapter<String> adapter;
	private ImageView closeButton;
	private MusicService playerService;
	private Context context;
	private SpeedChangeListener listener;
	
	
	public SpeedSelector(Context context, MusicService playerService, SpeedChangeListener listener) {
		super();
		this.context = context;
		this.playerService = playerService;
		this.dialog = new Dialog(this.context);
		this.listener = listener;
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.adapter = new ArrayAdapter<String>(this.context, R.layout.speed_item, SpeedSelector.speedLabels) {
			@Override
			public String getItem(int position) {
				return getLabel(position);
			}
			
			// Setup the list dynamically
			public View getView (int position, View convertView, ViewGroup parent) {
				// Recycled rows keep the speed value they were built with, but their label and
				// check icon are set again for the current position.
				TextView labelView;
				ImageView checkIcon;
				if(convertView == null) {
					convertView = new SpeedItemView(SpeedSelector.this.context, SpeedSelector.speedValues[position], SpeedSelector.speedLabels[position]);
				}
				checkIcon = (ImageView) convertView.findViewById(R.id.checkIcon);
				labelView = (TextView) convertView.findViewById(R.id.speedLabel);
				labelView.setText(SpeedSelector.speedLabels[position]);
				// Exact float comparison, so the check shows only when the service returns exactly
				// the listed value, e.g. 1.25f.
				if (SpeedSelector.speedValues[position] == SpeedSelector.this.playerService.getSpeed()) { // Highlight the current selected speed item				
					// This is the current speed
					checkIcon.setVisibility(View.VISIBLE);
				} else {
					// Hide the check icon
					checkIcon.setVisibility(View.INVISIBLE);
				}
				return convertView;
			}
			
			
			public String getLabel(int position) {
				return SpeedSelector.speedLabels[position];
			}
		};
		
	}
	
	public void setUp() {
		this.dialog.setContentView(R.layout.speed_dialog);
		this.closeButton = (ImageView) this.dialog.findViewById(R.id.closeButton);
		this.speedList = (ListView) this.dialog.findViewById(R.id.speedList);
		
		// Update the label on the control panel first
		this.listener.onSpeedSelected(selectedLabel);
		
		// Add event handler to close button
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();	
			}
		});
		
		// Add event handler to each list item
		speedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each case sets the same value as speedValues[position]; position 3 reports two
				// labels in a row, the last being "1.50x".
				float newSpeed = 1.0f;
				selectedLabel = speedLabels[position];
				switch(position) {
				case 0:
					newSpeed = 0.75f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected(speedLabels[position]);
					break;
				case 1:
					newSpeed = 1.0f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected(speedLabels[position]);
					break;
				case 2:
					newSpeed = 1.25f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected(speedLabels[position]);
					break;
				case 3:
					newSpeed = 1.5f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected("Speed 1.50x");
					listener.onSpeedSelected(speedLabels[position]);
					break;
				case 4:
					newSpeed = 2.0f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected(speedLabels[position]);
					break;
				case 5:
					newSpeed = 2.5f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected(speedLabels[position]);
					break;
				case 6:
					newSpeed = 3.0f;
					playerService.setSpeed(newSpeed);
					listener.onSpeedSelected(speedLabels[position]);
					break;
				default:
					break;
				}
				// The dialog closes after any tap, including a position outside the switch.
				dialog.cancel();
			}
		});
		// Add the list data source
		speedList.setAdapter(adapter);
		
	}
	
	public void show() {
		this.dialog.show();
	}
}
