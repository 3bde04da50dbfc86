package melnevex.lib.data.ui;

import com.f.a.b.a.a.d_2;
import com.f.a.b.a.a.h;
import com.f.a.b.a.a.i;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.FileUtils;

/**
 * Page widget that plays one audio asset named by AudioFileName.
 */
public class AudioPlayer extends WidgetInfo {

    private final static String AUDIOFILENAME = "AudioFileName";
    private final static String REPEAT = "Repeat";
    private final static String RUNWHENACTIVE = "RunWhenActive";

    private String _audioFileName;
    private boolean _repeat = false;
    private boolean _runWhenActive = false;

    public AudioPlayer(d_2 selectedObject) {
        super(selectedObject);
        _widgetType = WidgetType.AudioPlayer;

        // Unlike Repeat and RunWhenActive below, this key has no fallback for an absent value.
        _audioFileName = selectedObject.b(AUDIOFILENAME).a();

        // Repeat and RunWhenActive stay false unless the node holds an explicit TRUE.
        h behaviorObj = selectedObject.a(REPEAT);
        if (behaviorObj != null) {
            _repeat = behaviorObj.b() == i.TRUE;
        }

        h lastVisibleObj = selectedObject.a(RUNWHENACTIVE);
        if (lastVisibleObj != null) {
            _runWhenActive = (lastVisibleObj.b() == i.TRUE);
        }
    }

    public String getAudioFileName() {
        return _audioFileName;
    }

    public boolean isRepeat() {
        return _repeat;
    }

    /**
     * Reports the RunWhenActive value.
     */
    public boolean isAutoPlay() {
        return _runWhenActive;
    }

    @Override
    public void verifyWidget(PageInfo pageInfo) {
        File parentDir = new File(pageInfo.getFilePath());
        // Once complete, the asset is not looked up again. Otherwise it is searched for in the
        // directory holding the page file, for this source page index.
        if (!isComplete) {
            isComplete = FileUtils.hasInteractiveAssetAt(parentDir.getParentFile(), _audioFileName, pageInfo.getSourcePageIndex());
        }
    }
}
