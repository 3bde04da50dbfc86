/*
 * Dialog for choosing a sleep timer: a list of preset labels with a check beside the current
 * choice. Picking a row turns its seconds into milliseconds and drives the shared
 * SleepTimerHandler. A negative value arms end-of-chapter mode; any other value sets the countdown
 * and starts it if the service is playing. selectedLabel and the handler are static, so every
 * SleepDialog shares them, and the handler can reset the label to OFF when its timer ends.
 */
package melnevex.lib.v3.audio.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import melnevex.lib.R;

public class SleepDialog 
{
	/**
	 * Parallel to OPTION_SECONDS by index; the click handler reads both arrays at the same
	 * position.
	 */
	public static final String[] 	OPTION_LABELS = { "OFF", "30 secs", "8 mins", "15 mins", "30 mins", "45 mins", "60 mins", "End of chapter" };
	/**
	 * Seconds per label; for example, index 2 is 480 seconds, or 8 minutes. 0 means off and -1
	 * marks end of chapter.
	 */
	public static long[] 			OPTION_SECONDS = {0, 30,480, 900, 1800, 2700, 3600, -1};
	protected static String 		selectedLabel = "OFF";
	private static SleepTimerHandler timerHandler;
	
	private ListView optionList;
	private ImageView closeButton;
	private Dialog dialog;
	private Context context;
	private ArrayAdapter<String> adapter;
	private MusicService service;
	private HashMap<String, String> labelCache = new HashMap<String, String>();
	
	public SleepDialog(Context context, MusicService service, PlaybackActivity playbackActivity)
	{
		this.context = context;
		this.service = service;
		dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		adapter = new ArrayAdapter<String>(this.context, R.layout.sleep_option_row, OPTION_LABELS)
		{
			@Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                if (convertView == null)
                {
                	LayoutInflater inflater = LayoutInflater.from(getContext());
                    convertView = inflater.inflate(R.layout.sleep_option_row, null);
                }

                ((TextView) convertView.findViewById(R.id.sleepOptionLabel)).setText(OPTION_LABELS[position]);
                ((ImageView) convertView.findViewById(R.id.sleepOptionCheck)).setColorFilter(Color.BLACK);

                // Compares references. This holds while selectedLabel is set from OPTION_LABELS or
                // the literal OFF, which Java interns to the same object as OPTION_LABELS[0].
                if (getItem(position) == selectedLabel) convertView.findViewById(R.id.sleepOptionCheck).setVisibility(View.VISIBLE);
                else convertView.findViewById(R.id.sleepOptionCheck).setVisibility(View.INVISIBLE);

                return convertView;
            }
		};
		
		// getInstance returns the one shared handler and rebinds it to this service and activity.
		timerHandler = SleepTimerHandler.getInstance(this.context, this.service, playbackActivity);
	}
	
	public static void setSelected(String label)
	{
		selectedLabel = label;
	}
	
	public void cancel()
	{
		if(timerHandler!=null){
			Log.d("Audio.Sleep", "SLEEP! Cancel");
			selectedLabel = "OFF";
			timerHandler.setDuration(0);
			// resume uses the service and the activity, so it runs before release clears them.
			timerHandler.resume();
			timerHandler.release();
			// With the static field nulled, a later cancel does nothing, and resumeTimer,
			// startTimer and option clicks need a newly constructed SleepDialog first.
			timerHandler = null;
		}
	}
	
	public void build()
	{
		dialog.setContentView(R.layout.sleep_dialog);
		closeButton = (ImageView) dialog.findViewById(R.id.sleepCloseButton);
		optionList = (ListView) dialog.findViewById(R.id.dialogList);
		
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
		
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{			
				selectedLabel = OPTION_LABELS[position];
				// Example: 15 mins at index 3 gives 900 * 1000 = 900000 ms, while End of chapter
				// gives -1000.
				long millis =  OPTION_SECONDS[position] * 1000;
				// Clears any countdown or end-of-chapter wait already running before the new
				// choice applies.
				timerHandler.resume();
				
				if (millis < 0){
					timerHandler.setDuration(millis);	
					timerHandler.onChapterEnd();
				}		 
				else {
					timerHandler.setDuration(millis);
					// While paused, only the duration is stored. Choosing OFF stores 0, and start
					// then cancels rather than running a zero-length timer.
					if (service.isPlaying()) startTimer();
				}
				dialog.cancel();
			}
		});
		
		optionList.setAdapter(adapter);	
		dialog.show();
		
	}

	public void show()
	{
		dialog.show();
	}
	
	public void resumeTimer(){ 
		
		timerHandler.resume();
	}
		
	public void startTimer(){
		timerHandler.start();
	}
}
