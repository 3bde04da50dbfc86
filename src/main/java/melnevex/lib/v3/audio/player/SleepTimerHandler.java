/*
 * Shared sleep-timer engine behind SleepDialog, held as a static singleton along with one static
 * CountDownTimer. start counts durationMillis down in 500 ms ticks, saving the remaining time back
 * and showing it on the activity. On finish it pauses the service and resets the dialog's label to
 * OFF. onChapterEnd instead registers a PlaybackListener that pauses at the service's next
 * onPrepared callback. The finished flag makes each finish path act once, resume undoes both
 * modes, and release clears references that getInstance sets again.
 */
package melnevex.lib.v3.audio.player;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import melnevex.lib.v3.audio.player.download.AudioDownloader;

public class SleepTimerHandler {
	
	private static SleepTimerHandler instance;
	private static CountDownTimer timer;
	private MusicService service;
	private Context context;
	private PlaybackActivity activity;
	private long durationMillis;
	private String TAG = "CountDownSleepHandler";
	/**
	 * True when no countdown or end-of-chapter wait is pending; both finish paths return early
	 * while it is true.
	 */
	private boolean finished = true;

	public SleepTimerHandler(Context context, MusicService javaMusicService, PlaybackActivity playbackActivity){
		super();
		this.context = context;
		this.service = javaMusicService;
		this.activity = playbackActivity; 		
	}
	
	public static SleepTimerHandler getInstance(Context context, MusicService javaMusicService, PlaybackActivity playbackActivity){
		if(instance == null){
			instance = new SleepTimerHandler(context, javaMusicService, playbackActivity);
		}
		// Rebinding on every call keeps an existing instance pointed at the latest service and
		// activity, even after release nulled them. The context is set only when the instance is
		// first created.
		instance.setService(javaMusicService);
		instance.setActivity(playbackActivity);
		return instance;
	}

	public void setService(MusicService javaMusicService) {
		this.service = javaMusicService;
	}
	
	public void setActivity(PlaybackActivity playbackActivity){
		this.activity = playbackActivity;
	}
	
	public void setDuration(long durationInMillis){
		this.durationMillis = durationInMillis;		
	}
		
	public void onChapterEnd()
	{			
		// Cleared so that the listener's onPrepared acts on the next preparation; the service's
		// pending advance is turned off before the listener is added.
		this.finished = false;
		this.activity.showMessage("End of Chapter");			
		this.service.setPendingAdvance(false);			
		this.service.addListener(this.listener);		
	}
	
	private PlaybackListener listener = new PlaybackListener()
	{
		@Override
		public void onTrackChange(AudioDownloader state, int index, int count)
		{
		}
		
		@Override
		public void onTime(long time, long total)
		{
		}
		
		@Override
		public void onTick()
		{
		}
		@Override
		public void onRunnable(Runnable runnable)
		{
		}
		@Override
		public void onDownloadDone()
		{
		}
		@Override
		public void onProgress(int position, int total)
		{
		}
		
		@Override
		public void onChapterEnd()
		{
		}
		
		@Override
		public void onNext()
		{
		}
		@Override
		public void onPause()
		{
		}
		
		@Override
		public void onBeforeChange()
		{
		}
		
		@Override
		public void onNetworkWait()
		{
		}
		@Override
		public void onExit()
		{
		}
		
		@Override
		public void onPrepared()
		{
			// Acts once per arming: the flag is set to true at once, so later onPrepared calls do
			// nothing until onChapterEnd or start clears it again.
			if (finished) return;
			finished = true;
			SleepDialog.setSelected(SleepDialog.OPTION_LABELS[0]);
			service.removeListener(listener);
			if (timer != null) timer.cancel();
			service.pauseInstance();
			service.setPendingAdvance(false);
			if (activity != null)
			{
				// Posted with runOnUiThread because the activity's views are updated from inside a
				// listener callback.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						activity.hideMessage();
						activity.updatePlayIcon(service.isPlaying());
					}
				});
			}
		}

		@Override
		public void onPrevious() {
			
		}
	};
	
	public void start(){
		// Marks a countdown as pending so that onFinish acts; any previous static timer is
		// cancelled so only one countdown runs.
		finished = false;
		if(timer!=null){
			timer.cancel();
		}
		 timer = new CountDownTimer(durationMillis, 500) {	
			@Override
			public void onTick(long millisUntilFinished) {
				Log.i(TAG, Long.toString(millisUntilFinished/1000));
				// Saving the remainder lets a later start continue from it; for example, a 60000
				// ms timer cancelled with 21000 ms left restarts from 21000.
				setDuration(millisUntilFinished);
				// The millisecond count is narrowed to int for showTime; the largest preset,
				// 3600000, fits.
				if (millisUntilFinished > 0) activity.showTime((int) millisUntilFinished);
				if ((millisUntilFinished / 1000) <= 10) 
				{
				}
			}
			
			@Override
			public void onFinish() {
				if (finished) return;
				finished = true;
				Toast.makeText(context, "Sleep Timer is finished", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "FINISH");
				service.setAutoNext(true);
				service.pauseInstance();
				timer.cancel();
				setDuration(0);				
				SleepDialog.setSelected(SleepDialog.OPTION_LABELS[0]);
				if (activity != null)
				{
					activity.hideMessage();
					activity.updatePlayIcon(service.isPlaying());
				}
			}
		};
		
		// The new timer runs only while the service is playing and the duration is positive.
		// Otherwise it is cancelled at once, and durationMillis keeps its value.
		if (this.service.isPlaying())
		{
			if(this.durationMillis > 0) timer.start();
			else timer.cancel();
		}
	}
	
	
	public void resume() {
		// Stops both modes by cancelling the countdown and detaching the end-of-chapter listener,
		// then sets pending advance and repeat on the service. durationMillis is left as it was,
		// and service and activity must be non-null.
		if(timer!=null) timer.cancel();
		service.removeListener(listener);
		service.setPendingAdvance(true);
		service.setRepeat(true);
		finished = true;
		activity.hideMessage();
	}


	/**
	 * Clears references but leaves the static instance and timer in place; getInstance sets the
	 * service and activity again.
	 */
	public void release(){
		service = null;
		activity = null;
		context = null;
	}
	
}
