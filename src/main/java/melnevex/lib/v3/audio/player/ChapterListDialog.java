/*
 * Abstract dialog listing the current audiobook's chapters above a player panel, with a cover
 * image and a close button. The constructor requests the window feature, inflates the layout,
 * binds views into a PlayerViews holder, then installs listeners and the adapter. That order
 * matters because each step uses views found by the one before. Subclasses implement
 * setChapterListener, which receives the holder once the dialog is attached to a window. Row count
 * comes from the service's players while row content comes from AudioBook.getCurrent(), so both
 * must describe the same chapters.
 */
package melnevex.lib.v3.audio.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import melnevex.lib.R;
import melnevex.lib.v3.audio.AudioBook;
import melnevex.lib.v3.audio.AudioChapter;

public abstract class ChapterListDialog extends Dialog {
	private Context context;	
	private AudioBook audiobook;	
	private ListView chapterList;
	private ImageView closeButton,coverImage;
	private PlayerViews views;
	/**
	 * Passed to every ChapterRowView.bind call, so a change affects only rows bound afterwards.
	 */
	private boolean showProgress = false;

	private ChapterSelectListener	chapterListener;
	private Bitmap					cover;
	private MusicService service;
	
	public void setShowProgress(boolean showProgress){
		this.showProgress = showProgress;
	}

	public ChapterListDialog(Context context, MusicService service, AudioBook audiobook,			
		ChapterSelectListener chapterListener, Bitmap cover)
	{
		super(context);
		this.context = context;
		this.service = service;
		this.audiobook = audiobook;
		this.chapterListener = chapterListener;
		this.cover = cover;
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.chapter_list_dialog);
		this.setCancelable(true);

		bindViews();
		setupListeners();
	}
	
	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Called on attachment rather than in the constructor, so the subclass receives views and
		// an adapter that are already bound.
		setChapterListener(this.views);
	}	
	
	public ListView getListView()
	{
		return this.chapterList;
	}
	
	private void bindViews()
	{
		chapterList = (ListView) findViewById(R.id.dialogList);
		closeButton = (ImageView) findViewById(R.id.chapterListCloseButton);
		coverImage = (ImageView) findViewById(R.id.chapterListCover);
		
		views = new PlayerViews();
		views.titleView = (TextView) findViewById(R.id.playerTitle);
		views.subtitleView = (TextView) findViewById(R.id.playerSubtitle);
		views.coverView = (ImageView) findViewById(R.id.playerCover);
		views.playButton = (ImageView) findViewById(R.id.playerPlayButton);
		views.stopButton = (ImageView) findViewById(R.id.playerStopButton);
		views.seekBar = (SeekBar) findViewById(R.id.playerSeekBar);
		views.elapsedView = (TextView) findViewById(R.id.playerElapsedTime);
		views.totalView = (TextView) findViewById(R.id.playerTotalTime);
		views.container = (RelativeLayout) findViewById(R.id.playerContainer);		
	}
	
	public abstract void setChapterListener(PlayerViews views);
	
	private void setupListeners()
	{		
		if (this.cover != null) coverImage.setImageBitmap(this.cover);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
            public void onClick(View v)
            {
                dismiss();
            }
		});
		
		chapterList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Log.i("snuxker","position : " + position);
				// Tapping the chapter that is already playing is ignored. A paused current chapter
				// or any other row is passed to chapterListener.
				if (service.getChapterIndex() == position && service.isPlaying()) return;
				chapterListener.onChapterSelected(position);		
            }
		});	
		
		chapterList.setSoundEffectsEnabled(false);
		
		setupAdapter();
	}
	
	private void setupAdapter()
	{
		// Built with no backing items; getCount and getItem are overridden so the list reads from
		// the service and the current book instead.
		views.adapter = new ArrayAdapter(this.getContext(), 0)
		{
			@Override
			public Object getItem(int position)
			{
				return getChapter(position);
			}
			
			@Override
            public View getView(final int position, View convertView, ViewGroup parent)
            {
				View rowView = null;
					// ChapterRowView is abstract, hence the empty anonymous subclass. Recycled
					// rows skip creation but are always re-bound with the new position.
					if (convertView == null) rowView = new ChapterRowView(getContext(), position)
                    { };
				else rowView = convertView;
				
				((ChapterRowView) rowView).bind(getChapter(position), position, showProgress);
                return rowView;
            }
			
			@Override
			public int getCount() {
				// The count is the number of service players, so every row index must also be
				// valid in AudioBook.getCurrent().getChapters().
				return service.getPlayers().size();
			}
			
			public AudioChapter getChapter(int position)
			{
				Log.d("Audio.Chapter"," " + ((AudioChapter) AudioBook.getCurrent().getChapters().get(position)).getTitle() + ": " + ((AudioChapter) AudioBook.getCurrent().getChapters().get(position)).getDuration());
				// The constructor's audiobook argument is not consulted here; chapters come from
				// AudioBook.getCurrent().
				return (AudioChapter) AudioBook.getCurrent().getChapters().get(position);
			}

		};
		
		chapterList.setAdapter(views.adapter);
	}
	
	/**
	 * Plain holder of the player panel's views and the chapter adapter, filled by bindViews and
	 * setupAdapter and handed to setChapterListener.
	 */
	public class PlayerViews
	{
		TextView titleView;
		TextView subtitleView;
		ImageView coverView;
		ImageView playButton;
		ImageView stopButton;
		SeekBar seekBar;
		TextView elapsedView;
		TextView totalView;
		
		ArrayAdapter<AudioChapter> adapter;
		
		RelativeLayout container;
	}
}
