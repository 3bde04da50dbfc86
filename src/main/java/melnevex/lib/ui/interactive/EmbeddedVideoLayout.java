/*
 * Places a VideoView inside a black RelativeLayout whose size and margins come from the video's
 * frame, multiplied by a scale and shifted by offsets. The constructor builds the whole view tree
 * and wires two player listeners: one applies the video's repeat flag once the media is prepared,
 * and one marks the video through setUnuse and notifies the error callback. No video source is set
 * in the constructor, so setVideoPath has to be called before togglePlayback can start anything.
 * Playback is then driven through togglePlayback and stopVideo.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import melnevex.lib.data.ui.EmbeddedVideo;

/**
 * Layout displaying an embedded video.
 */

public class EmbeddedVideoLayout extends RelativeLayout {
	public interface VideoErrorListener {
		void onVideoError();
	}

	private VideoView videoView;
	/**
	 * Current zoom matrix.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Current scale factor.
	 */
	private float scale = 1f;
	private VideoErrorListener widget;
	/**
	 * Structure with the data required to initialize the instance of this
	 * class.
	 */
	private EmbeddedVideo video;
	private float offsetX = 0;
	private float offsetY = 0;

	public EmbeddedVideoLayout(Context context, EmbeddedVideo video, float scale, float offsetX, float offsetY, VideoErrorListener widget) {
		super(context);
		this.widget = widget;
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.video = video;
		videoView = new VideoView(getContext());

		RectF videoFrame = video.getVideoFrame();

		MediaController controller = new MediaController(context);
		// The frame is scaled and then truncated to whole pixels, and the offsets are added only
		// to the margins. For example, a frame with left 100 and width 200, at scale 1.5 with
		// offsetX 20, gives a width of 300 and a leftMargin of 170.
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (videoFrame.width() * scale), (int) (videoFrame.height() * scale));
		p.leftMargin = (int) (videoFrame.left * scale + this.offsetX);
		p.topMargin = (int) (videoFrame.top * scale + this.offsetY);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Looping is read from the video data each time the player is prepared, not fixed
				// at construction.
				mp.setLooping(video.isRepeat());
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The video is marked first and the callback runs after. Returning false reports
				// the error as unhandled, so the player goes on to its own completion handling.
				video.setUnuse();
				widget.onVideoError();
				return false;
			}
		});

		// The player wraps its content and is centred, so any area it leaves uncovered shows the
		// black background set below.
		RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		setLayoutParams(p);
		videoView.setMediaController(controller);
		videoView.setLayoutParams(playerParams);

		addView(videoView);

		setBackgroundColor(Color.BLACK);
	}

	public void setScale(float scale) {
	}

	/**
	 * Applies zoom matrix.
	 * 
	 * @param m_
	 *            new matrix coordinates.
	 */
	public void setMatrix(Matrix m_) {
		// Keeps the new matrix and requests a redraw of this layout.
		this.matrix = m_;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void togglePlayback() {
		// Calls on a paused or stopped player resume or start it, and calls on a playing player
		// pause it.
		if (videoView.isPlaying()) {
			videoView.pause();
		} else {
			videoView.start();
		}
	}

	/**
	 * Stops currently playing video.
	 */
	public void stopVideo() {
		videoView.stopPlayback();
	}

	/**
	 * Sets the local path to the video file.
	 * 
	 * @param videoFile
	 *            local path to the video file.
	 */
	public void setVideoPath(String videoFile) {
		videoView.setVideoPath(videoFile);
	}
}
