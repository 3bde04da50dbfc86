/*
 * Row view for one chapter, showing its title, formatted duration, a play or pause icon and its
 * download state. bind refreshes all of these for a given position, so recycled rows can be
 * reused. It asks an AudioDownloader built for the chapter whether the file is complete, currently
 * downloading or partial. updatePlayIcon reads MusicService's static instance to choose between
 * the two icons.
 */
package melnevex.lib.v3.audio.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import melnevex.lib.R;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.player.download.AudioDownloader;

public abstract class ChapterRowView extends LinearLayout {

	private ImageView 				playIcon;
	private TextView 				titleView;
	private TextView 				durationView;
	private ImageView 				statusIcon;
	private TextView 				progressText;
	private Handler 				handler;
	private int 					chapterIndex;
	private TimeFormatter 			formatter = new TimeFormatter();
	private Context context;


	public ChapterRowView(Context context, int rowIndex) {
		super(context);

		this.context = context;
		this.chapterIndex = rowIndex;
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the chapter_row layout becomes this LinearLayout's children,
		// and findViewById below searches them.
		inflater.inflate(R.layout.chapter_row, this, true);

		playIcon = (ImageView) findViewById(R.id.chapterPlayIcon);
		playIcon.setColorFilter(Color.BLACK);
		titleView = (TextView) findViewById(R.id.chapterTitle);
		durationView = (TextView) findViewById(R.id.chapterDuration);
		statusIcon = (ImageView) findViewById(R.id.chapterDownloadIcon);
		progressText = (TextView) findViewById(R.id.chapterProgress);
		handler = new Handler();
	}

	public void bind(AudioChapter chapter, int position, boolean showDownloadProgress) {

		this.titleView.setText(chapter.getTitle());
		String duration = formatter.formatTime(chapter.getDuration() * 1000L);
		// Updated before updatePlayIcon, so a recycled row compares the service's chapter index
		// against its new position.
		this.chapterIndex = position;
		updatePlayIcon();
		this.durationView.setText(duration);

		// Find the status of the file
		AudioDownloader downloader = new AudioDownloader(chapter,context);

		// The file counts as complete when its length equals the expected total size, and both
		// indicators are then hidden.
		if (downloader.getFile().length() == downloader.getTotalSize())
		{
			this.statusIcon.setVisibility(GONE);
			this.progressText.setVisibility(GONE);
		}
		else if (downloader.getCurrentDownload().getFile().getName().equals(downloader.getFile().getName()))
		{
			// This chapter is the one currently downloading. A percentage is shown only when
			// getProgress is at most 100, and any exception is swallowed, leaving the views as set
			// so far.
			try {
				this.statusIcon.setVisibility(GONE);
				this.progressText.setVisibility(VISIBLE);			
				if (downloader.getProgress() <= 100) this.progressText.setText(downloader.getProgress() + " %");
			} catch (Exception e) {
			}
		}
		else if (downloader.getFile().length() < downloader.getTotalSize())
		{
			if (this.statusIcon.getVisibility() != VISIBLE)
			{			
			}
			// A shorter file that is not being downloaded shows the status icon instead of a
			// percentage. When no branch matches, the row keeps the visibility it had before.
			this.statusIcon.setVisibility(VISIBLE);
			this.progressText.setVisibility(GONE);
		}
	}
	
	public void updatePlayIcon(){
		// Shows the pause icon only when a service instance exists, its chapter index equals this
		// row's, and it is playing; every other case shows play.
		if (MusicService.getInstance() != null && MusicService.getInstance().getChapterIndex() == chapterIndex &&
				MusicService.getInstance().isPlaying()
				)	this.playIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.pause_icon));
		else this.playIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.play_icon));
	}

}
