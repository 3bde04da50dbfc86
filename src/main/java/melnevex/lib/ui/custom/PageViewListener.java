/*
 * Callbacks from a page image to the container that hosts it: touch and matrix events for zooming,
 * plus requests to show or remove embedded video, audio, bling overlays and page state. PageView
 * implements it and registers itself on its page. Alignment tags where a video layout sits.
 */
package melnevex.lib.ui.custom;

import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.util.List;

import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.BlingView;
import melnevex.lib.ui.interactive.EmbeddedVideoLayout;

public interface PageViewListener
{
    public static enum Alignment
    {
        Left, Center, Right;
    }

    public void onTouchUp(MotionEvent event);

    public void onDoubleTap(MotionEvent event);

    public void onMatrixChanged(Matrix matrix);

    public void setInteractiveView(PageViewListener.Alignment alignment, EmbeddedVideoLayout videoLayout);

    public MediaPlayer playAudio(AudioPlayer audio, PageInfo page);
    
    public void stopAudio();

    public void showBling(List<BlingView> blingViews);

    public void hideBling(List<BlingView> blingViews);

    public void removeInteractiveView();

    public void clearPage();
}
