/*
 * Describes an embedded video widget, built from a plist dictionary or from a legacy
 * PopupVideoButton, with a video id, its frame on the page and repeat and autoplay flags.
 * verifyWidget marks it complete once a file named by the id is found beside the page.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.FileUtils;

public class EmbeddedVideo extends WidgetInfo {

    private final static String ID = "Id";
    private final static String VIDEOFRAME = "VideoFrame";
    private final static String REPEAT = "Repeat";
    private final static String RUNWHENACTIVE = "RunWhenActive";

    private String _id = "";
    private RectF _videoFrame = new RectF(0, 0, 0, 0);
    /**
     * Set only through setUnuse; nothing here clears it.
     */
    private boolean _unUse = false;
    private boolean _repeat;
    private boolean _runWhenActive;

    public EmbeddedVideo(Dict selectedObject) {
        super(selectedObject);
        _widgetType = WidgetType.EmbeddedVideo;

        try {
            _id = selectedObject.getConfiguration(ID).getValue();
        } catch (NullPointerException ignored) {

        }

        try {
            // A missing or unparsable VideoFrame leaves the zero rectangle.
            _videoFrame = stringToRectF(selectedObject.getConfiguration(VIDEOFRAME).getValue());
        } catch (Exception e) {

        }

        // Only a plist TRUE enables repeat or autoplay; absent keys leave both false.
        PListObject behaviorObj = selectedObject.getConfigurationObject(REPEAT);
        if (behaviorObj != null) {
            _repeat = behaviorObj.getType() == PListObjectType.TRUE;
        }

        PListObject lastVisibleObj = selectedObject.getConfigurationObject(RUNWHENACTIVE);
        if (lastVisibleObj != null) {
            _runWhenActive = (lastVisibleObj.getType() == PListObjectType.TRUE);
        }
    }

    /**
     * Converts a legacy popup button: its video file name becomes the id, the frame is fixed at
     * left 100, top 100, right 400, bottom 300 (a 300 by 200 area), autoplay is on and repeat is
     * off. No dictionary reaches the superclass, so inherited state comes from its no-argument
     * constructor.
     */
    public EmbeddedVideo(PopupVideoButton legacy) {
        _widgetType = WidgetType.EmbeddedVideo;
        this._id = legacy.getVideoFileName();
        _videoFrame = new RectF(100, 100, 400, 300);
        _runWhenActive = true;
    }

    public void setUnuse() {
        _unUse  = true;
    }

    public boolean isunUse() {
        return _unUse;
    }

    public String getID() {
        return _id;
    }

    public RectF getVideoFrame() {
        return _videoFrame;
    }

    @Override
    public void verifyWidget(PageInfo pageInfo) {
        if (!isComplete) {
            File parentDir = new File(pageInfo.getFilePath());
            // Sought in the directory above the page file with the page's source index; once found
            // it is not checked again.
            isComplete = FileUtils.hasInteractiveAssetAt(parentDir.getParentFile(), _id, pageInfo.getSourcePageIndex());
        }
    }

    public boolean isAutoPlay() {
        return _runWhenActive;
    }

    public boolean isRepeat() {
        return _repeat;
    }
}
