/*
 * Shows a turntable-style image by stepping through a list of bitmaps and drawing the current one
 * into the source's frame rectangle. A background thread started by startRotation calls nextFrame
 * every 100 ms and stops once the index wraps to the first frame. release clears the running flag
 * and recycles the frames under the same lock the thread uses. The view never claims touches.
 */
package melnevex.lib.ui.interactive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;

import java.util.List;

import melnevex.lib.data.ui.ImageView360;

/**
 * Layout drawing 360 degrees view.
 */

public class Rotating360View extends HitTestView {

	private int frameCount;
	private int currentIndex = 0;
	private List<Bitmap> frames;
	private Bitmap currentFrame;
	private ImageView360 imageSource;
	private Handler handler;
	private volatile boolean running;

	public Rotating360View(Context context, List<Bitmap> bitmaps, ImageView360 object, Handler handler) {
		super(context);
		this.handler = handler;
		this.frames = bitmaps;
		imageSource = object;
		// The start ID is 1-based, so ID 1 selects index 0. An ID of 0, or one past the list size,
		// makes the next line throw.
		currentIndex = object.getImageIDStart() - 1;

		currentFrame = frames.get(currentIndex);
		frameCount = frames.size();
	}

	/**
	 * Starts rotation in the separate thread; it stops after reaching the
	 * first frame again.
	 */
	public void startRotation() {
		running = true;
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						// Waiting before each step gives roughly ten frames per second.
						sleep(100);
						// Locking on the view keeps a step from running while release recycles the
						// bitmaps. Checking running inside the lock ends the loop once release has
						// run.
						synchronized (Rotating360View.this) {
							if (!running) {
								break;
							}
							nextFrame();
						}
						// With 36 frames starting at index 5, the thread makes 31 steps before the
						// index wraps to 0. Starting at index 0 gives a full 36-step turn.
						if (currentIndex == 0)
							break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Updates rotating image and dispatches messages to refresh state of this
	 * view.
	 */
	public void nextFrame() {
		currentIndex++;
		if (currentIndex >= frameCount) {
			currentIndex = 0;
		}
		currentFrame = frames.get(currentIndex);
		// The thread does not redraw the view itself; it posts a message, and the handler is left
		// to refresh the view.
		handler.sendEmptyMessage(22);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A null source rectangle scales the whole bitmap into the frame rectangle.
		canvas.drawBitmap(currentFrame, null, imageSource.getFrameRect(), null);
		super.onDraw(canvas);
	}

	public boolean onTouchDown(float x, float y) {
		return false;
	}

	@Override
	public boolean containsPoint(float x, float y) {
		return false;
	}

	@Override
	public boolean containsTouch(float x, float y) {
		return false;
	}

	/**
	 * Recycles the memory used by rotation images.
	 */
	public void release() {
		synchronized (this) {
			running = false;
			if (frames != null) {
				for (Bitmap bmp : frames) {
					bmp.recycle();
				}
				frames.clear();
			}
		}
	}
}
