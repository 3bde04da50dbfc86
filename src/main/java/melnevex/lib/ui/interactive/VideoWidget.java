package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.File;

import melnevex.lib.R;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.ui.PdfPageView;
import melnevex.lib.ui.interactive.callback.Dismissable;

/**
 * Widget playing an embedded video.
 */

public class VideoWidget extends InteractiveWidget implements Dismissable {
	/**
	 * Listener to handle when error occurs during playing video.
	 */
	public interface PlaybackErrorListener {
		/**
		 * Invoked when error occurs during playing the video.
		 */
		void onVideoError();
	}

	/**
	 * Video player view.
	 */
	private VideoView videoView;
	/**
	 * Determines if the player is active.
	 */
	private boolean active;
	/**
	 * Current zoom matrix.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Listener notified when playback fails.
	 */
	private PlaybackErrorListener errorListener;
	/**
	 * Width of the embedded video view.
	 */
	private int videoWidth;
	/**
	 * Height of the embedded video view.
	 */
	private int videoHeight;
	/**
	 * Frame of the embedded video.
	 */
	private RectF videoFrame;
	/**
	 * Local path to the video file.
	 */
	private File file;
	/**
	 * Set to false when the video file does not exist.
	 */
	private boolean hasFile;

	/**
	 * Parent view group of this widget; also anchors the media controller.
	 */
	private ViewGroup container;
	/**
	 * Structure with the data required to initialize the instance of this
	 * class.
	 */
	private EmbeddedVideo video;
	private float offsetX = 0;
	private float offsetY = 0;

	public VideoWidget(Context context, EmbeddedVideo originator, float scale, float offsetX, float offsetY, PlaybackErrorListener errorListener, File filePath, ViewGroup view) {
		super(context, originator, scale, R.drawable.video_icon);
		this.container = view;
		this.file = filePath;
		this.errorListener = errorListener;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.video = originator;
		// Views are built only when the file exists; otherwise videoView stays null and the widget
		// shows nothing.
		if (!file.exists()) {
			hasFile = false;
		} else {
			boolean autoStart = originator.isAutoPlay();

			// buildView adds the tappable container first, so the video view added by setupContent
			// lies above it. setupContent also creates videoView, which must exist before
			// setVideoPath.
			buildView();
			setupContent();

			videoView.setVideoPath(file.getPath());

			if (autoStart) {
				togglePlayback();
			}
		}
	}

	/**
	 * Applies zoom matrix.
	 * 
	 * @param zoomMatrix
	 *            reference to the zoom matrix.
	 */
	public void setMatrix(Matrix zoomMatrix) {
		matrix = zoomMatrix;

		// Resizes in place from the unzoomed size, keeping the top-left corner. Example: 300x200
		// at zoom scale 2 becomes 600x400.
		float zoomScale = PdfPageView.getScaleX(matrix);

		videoView.layout(videoView.getLeft(), videoView.getTop(), videoView.getLeft() + (int) (videoWidth * zoomScale), videoView.getTop() + (int) (videoHeight * zoomScale));
		videoView.invalidate();
	}

	public void togglePlayback() {
		if (videoView.isPlaying()) {
			videoView.pause();
		} else {
			videoView.start();
		}
	}

	@Override
	public void setupContent() {
		videoView = new VideoView(getContext());
		videoFrame = video.getVideoFrame();
		// container must not be null; the controller is anchored to it.
		MediaController controller = new MediaController(container.getContext());

		controller.setAnchorView(container);

		// Same mapping as the widget frame. Example: frame width 200 at scale 1.5 gives videoWidth
		// 300, and left 100 with offsetX 20 gives leftMargin 170.
		float scale = getScale();
		videoWidth = (int) (videoFrame.width() * scale);
		videoHeight = (int) (videoFrame.height() * scale);

		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
		p.leftMargin = (int) (videoFrame.left * scale + offsetX);
		p.topMargin = (int) (videoFrame.top * scale + offsetY);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setLooping(video.isRepeat());
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Marks the video unused before notifying. Returning false lets VideoView's
				// default error handling run. errorListener must not be null.
				video.setUnuse();
				errorListener.onVideoError();
				return false;
			}
		});

		// Fills the widget, whose own params carry the scaled size and position.
		RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		setLayoutParams(p);
		videoView.setMediaController(controller);
		videoView.setLayoutParams(playerParams);

		addView(videoView);
		setBackgroundColor(Color.BLACK);
	}

	@Override
	public void setActive(boolean value) {
		active = value;
		super.setActive(active);
		if (value != videoView.isPlaying()) {
			togglePlayback();
		}
		if (value) {
			videoView.setVisibility(View.VISIBLE);
		} else {
			videoView.setVisibility(View.GONE);
		}
	}

	@Override
	public void dismiss() {
		// Removes this widget from the container given in the constructor.
		container.removeView(this);
	}
}
