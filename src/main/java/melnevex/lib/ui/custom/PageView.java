/*
 * Wraps one PdfPageView and registers itself as that page's PageViewListener. Touch-up and
 * double-tap callbacks drive zoom animations on the page, and matrix changes are relayed to the
 * current embedded video. It hosts at most one embedded video layout, one MediaPlayer with its
 * MediaController, and a list of bling overlay images. Zoom animations start only when the shared
 * ViewStateManager is idle; they request the Animate state while running and reset it when they
 * end, while ZoomStateManager records Zoom or Idle. The fields mediaPlayer, mediaController and
 * audioPlayer hold the audio state, which playAudio, the completion callback and stopAudio replace
 * or clear.
 */
package melnevex.lib.ui.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
import melnevex.lib.ui.PdfPageView;
import melnevex.lib.ui.ViewStateManager;
import melnevex.lib.ui.ZoomStateManager;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;
import melnevex.lib.ui.interactive.InteractionListener;

/**
 * Container for a single page that handles zoom animations, interactive views,
 * audio playback and bling overlays.
 */
public class PageView extends RelativeLayout implements PageViewListener
{
    /**
     * Added first, so later children such as videos, the media controller and bling images draw
     * above it.
     */
    private PdfPageView pageImage;

    private ScaleAnimation zoomAnimation;

    private TranslateAnimation translateAnimation;

    private AnimationSet resetAnimation;

    public static boolean animating = false;

    private AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

    private AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);

    /**
     * One shared set for all bling images, so they pulse together. Its 400 ms duration applies to
     * both children: fade in over 0–400 ms, then fade out over 400–800 ms, with the final
     * transparent state held.
     */
    private AnimationSet blingAnimation = new AnimationSet(true);

    private MediaPlayer mediaPlayer;

    private List<BlingView> blingViews = new ArrayList<BlingView>();

    private EmbeddedVideoLayout interactiveView;

    List<Bitmap> bitmaps = new ArrayList<>();

    private MediaController mediaController;

    /**
     * The audio last requested; playAudio compares it with a new request to spot the same clip.
     */
    private AudioPlayer audioPlayer;

    public PageView(Context context, PdfPageView page)
    {
        super(context);

        fadeOutAnimation.setStartOffset(400);
        fadeOutAnimation.setFillAfter(true);
        blingAnimation.addAnimation(fadeInAnimation);
        blingAnimation.addAnimation(fadeOutAnimation);
        blingAnimation.setDuration(400);
        blingAnimation.setFillEnabled(true);
        blingAnimation.setFillAfter(true);

        pageImage = page;
        // Makes this view the receiver of the page image's touch, matrix and media callbacks.
        pageImage.setRenderer(this);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(pageImage);
    }

    public void addInteractive(InteractionListener handler)
    {
        pageImage.setLinkHandler(handler);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    public PdfPageView getPageImage()
    {
        return pageImage;

    }

    @Deprecated
    public void setMode(boolean hasTwoPages, Alignment mAlignment)
    {
    }

    @Override
    public void onTouchUp(final MotionEvent e)
    {
        // Touch-up while an animation holds the Animate state is ignored; otherwise the page
        // always animates back to scale 1.
        if (ViewStateManager.getInstance().isIdle())
        {
            resetZoom();
        }
    }

    @Override
    public void onDoubleTap(MotionEvent e)
    {
        // The Zoom state is recorded even when the animation below is skipped because the view is
        // not idle.
        ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Zoom);

        if (ViewStateManager.getInstance().isIdle())
        {
            // Any embedded video is stopped and removed before zooming.
            removeInteractiveView();

            final float y = e.getY();
            final float[] point = pageImage.clampTouchPoint(e);

            float currentScale = getScale(pageImage.getDisplayMatrix());

            // Scales from the current factor to 2x about the clamped touch point. From 1.0 this
            // doubles the page over 250 ms.
            zoomAnimation = new ScaleAnimation(currentScale, 2.0f, currentScale, 2.0f, point[0], point[1]);
            zoomAnimation.setDuration(250);
            zoomAnimation.setFillEnabled(true);
            zoomAnimation.setFillAfter(true);
            zoomAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    // The same transition is also requested right after startAnimation below.
                    ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.Animate);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    Matrix matrix = pageImage.getDisplayMatrix();
                    // setScale replaces the whole matrix, so any earlier pan is dropped and the
                    // page sits at exactly 2x about the pivot. clearAnimation then removes the
                    // filled-after transform so it is not applied on top of the new matrix.
                    matrix.setScale(2, 2, point[0], point[1]);
                    pageImage.clearAnimation();
                    pageImage.clampToBounds();
                    pageImage.invalidate();
                    // Requests a fresh render at the new scale.
                    pageImage.queueRender();

                    onMatrixChanged(matrix);

                    // Ends the Animate state so later touches are handled again.
                    ViewStateManager.getInstance().reset();
                }
            });


            pageImage.startAnimation(zoomAnimation);
            ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.Animate);

        }

    }

    /**
     * Sets the real matrix to plain scale 1 at once, then plays a 250 ms animation from the old
     * scale and offset back to 1 and 0 to show the change. Both callbacks in the listener move
     * ViewStateManager to Animate and back.
     */
    private void resetZoom()
    {
        ZoomStateManager.getInstance().setState(ZoomStateManager.ZoomState.Idle);

        Matrix matrix = pageImage.getDisplayMatrix();
        float currentScale = getScale(matrix);
        Log.d("currentScale", "scale " + currentScale);

        // No pivot is given, so scaling runs about the origin, matching the translation to 0.
        // Example: scale 2 with offset (-300,-200) animates 2→1 while the offset goes -300→0 and
        // -200→0.
        zoomAnimation = new ScaleAnimation(currentScale, 1.0f, currentScale, 1.0f);
        translateAnimation = new TranslateAnimation(getTranslateX(matrix), 0, getTranslateY(matrix), 0);
        resetAnimation = new AnimationSet(true);
        resetAnimation.addAnimation(zoomAnimation);
        resetAnimation.addAnimation(translateAnimation);
        resetAnimation.setFillEnabled(true);
        resetAnimation.setFillAfter(true);
        resetAnimation.setDuration(250);
        resetAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.Animate);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                pageImage.queueRender();
                ViewStateManager.getInstance().reset();

            }
        });

        // Translation is discarded here, before the animation starts.
        setScale2(1.0f);
        pageImage.invalidate();
        pageImage.startAnimation(resetAnimation);
        ViewStateManager.getInstance().tryTransition(ViewStateManager.ViewState.Animate);
    }

    /**
     * Reads only the x scale. This equals the zoom factor while x and y scales match and there is
     * no rotation, as with the setScale calls in this class.
     */
    public float getScale(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getTranslateX(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }

    public float getTranslateY(Matrix matrix)
    {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    public void setScale2(float scale)
    {
        if (pageImage != null)
        {
            // setScale replaces the matrix with a pure scale about the origin; nothing happens
            // without a page image.
            pageImage.getDisplayMatrix().setScale(scale, scale);
        }
    }

    @Override
    public void onMatrixChanged(Matrix matrix)
    {
        // Only a video currently attached is updated, with both the matrix and its x scale.
        if (interactiveView != null)
        {
            interactiveView.setMatrix(matrix);
            int height = interactiveView.getMeasuredHeight();
            int width = interactiveView.getMeasuredWidth();

            interactiveView.setScale(getScale(matrix));
        }
    }

    @Override
    public void setInteractiveView(Alignment alignment, EmbeddedVideoLayout interactiveView)
    {
        // Passing the layout already shown toggles its playback instead of re-adding it.
        if (this.interactiveView != null && this.interactiveView.equals(interactiveView))
        {
            this.interactiveView.togglePlayback();
            return;
        }

        // A different layout replaces the old one, which is stopped and removed first; the new one
        // is then added and toggled.
        removeInteractiveView();

        this.interactiveView = interactiveView;
        addView(interactiveView);
        this.interactiveView.togglePlayback();
    }

    @Override
    public MediaPlayer playAudio(final AudioPlayer audio, PageInfo page)
    {
        // The audio asset is looked up from the page file's folder, the clip's file name and the
        // page's source index.
        File audioFile = FileUtils.getInteractiveAssetAt(new File(page.getFilePath()).getParentFile(),
                audio.getAudioFileName(), page.getSourcePageIndex());

        // With no file, the request is still recorded in audioPlayer and the current player,
        // possibly null, is returned unchanged.
        if (!audioFile.exists())
        {
            audioPlayer = audio;
            return mediaPlayer;
        }

        if (mediaPlayer != null && mediaPlayer.isPlaying())
        {
            if (mediaController != null)
            {
                mediaController.show();
            }
            else
            {
                mediaController.hide();
                removeView(mediaController);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                mediaController = null;
            }

            if (audioPlayer != null && audioPlayer.equals(audio))
            {
                // the same audio is already playing
                return null;
            }
            else
            {
                mediaController.hide();
                removeView(mediaController);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                mediaController = null;
            }
        }

        // A paused player, which the branch above leaves, is released before it is replaced.
        stopAudio();

        // create returns an already-prepared player, so start can follow without a separate
        // prepare step.
        mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(audioFile));
        // A looping player restarts instead of completing, so the teardown below applies to
        // one-shot clips.
        mediaPlayer.setLooping(audio.isRepeat());
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Tearing down and clearing audioPlayer lets the same clip be started again rather
                // than matched as already playing.
                if (!audio.isRepeat())
                {
                    mediaController.hide();
                    removeViewInLayout(mediaController);
                    mp.release();
                    mediaPlayer = null;

                    audioPlayer = null;
                    mediaController = null;
                }
            }
        });

        Context context = getContext();
        mediaController = new MediaController(context);
        // These methods read the mediaPlayer field at call time rather than a captured player.
        // Only getCurrentPosition guards against the field being null, returning 0 then.
        mediaController.setMediaPlayer(new MediaController.MediaPlayerControl()
        {
            @Override
            public void start()
            {
                if(!mediaPlayer.isPlaying())
                {
                    mediaPlayer.start();
                }

            }

            @Override
            public void pause()
            {
                mediaPlayer.pause();
            }

            @Override
            public int getDuration()
            {
                return mediaPlayer.getDuration();
            }

            @Override
            public int getCurrentPosition()
            {
                if(mediaPlayer == null)
                {
                    return 0;
                }
                return mediaPlayer.getCurrentPosition();
            }

            @Override
            public void seekTo(int pos)
            {
                mediaPlayer.seekTo(pos);
            }

            @Override
            public boolean isPlaying()
            {
                return mediaPlayer.isPlaying();
            }

            @Override
            public int getBufferPercentage()
            {
                // Reports 0 for buffering and audio session id; the file is local and played from
                // the device.
                return 0;
            }

            @Override
            public boolean canPause()
            {
                return true;
            }

            @Override
            public boolean canSeekBackward()
            {
                return true;
            }

            @Override
            public boolean canSeekForward()
            {
                return true;
            }

            @Override
            public int getAudioSessionId()
            {
                return 0;
            }
        });

        // Anchored to this page view so the controls appear over it.
        mediaController.setAnchorView(this);
        mediaController.setEnabled(true);

        mediaPlayer.start();
        mediaController.show();

        // Recorded only after playback starts, for the same-clip check in the next call.
        audioPlayer = audio;

        return mediaPlayer;
    }

    @Override
    public void showBling(final List<BlingView> blingViews)
    {
        // Keeps the caller's list itself; hideBling later iterates and clears this same object.
        this.blingViews = blingViews;

        // Posted to the page image's handler, so the views are added on that handler's thread
        // after this call returns.
        pageImage.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (BlingView blingView : PageView.this.blingViews)
                {
                    ImageView imageView = blingView.getImageView();
                    if (blingView.isBling())
                    {
                        imageView.setAnimation(blingAnimation);
                    }

                    // Views that already have a parent are skipped, since addView does not accept
                    // a child that is attached elsewhere.
                    if (imageView.getParent() == null)
                    {
                        addView(blingView.getImageView());
                    }
                }

                // Starting the shared set runs the pulse on every bling image that received it.
                blingAnimation.start();
            }
        });
    }

    @Override
    public void hideBling(List<BlingView> blingViews)
    {
        // Removes the images stored by the last showBling and then empties that list.
        for (BlingView blingView : this.blingViews)
        {
            removeView(blingView.getImageView());
        }
        this.blingViews.clear();
    }

    @Override
    public void removeInteractiveView()
    {
        if (interactiveView != null)
        {
            // The video is stopped before removal; clearing the field makes the next
            // setInteractiveView treat any layout as new.
            interactiveView.stopVideo();
            removeView(interactiveView);
            interactiveView = null;
        }
    }
    
    @Override
    public void stopAudio()
    {
        // Hides and detaches the controller, stops the player if it is playing and releases it.
        // audioPlayer is left as it is.
        if (mediaPlayer != null)
        {
            mediaController.hide();
            removeView(mediaController);

            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void clearPage()
    {
        // Only the zoom is reset; audio, video and bling overlays are not touched.
        if (pageImage.isZoomedIn())
        {
            resetZoom();
        }

        Log.d("testPage", "clearBlock");
    }

    public boolean isPageReady(PageInfo page)
    {
        return pageImage.canHandlePage(page);
    }

    public void resetPage()
    {
        pageImage.reset();
    }

}
