/*
 * Describes an audio widget read from a plist dictionary, an audio file name with repeat and
 * run-when-active flags, and marks it complete once verifyWidget finds that file on disk.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.data.PageInfo;
import melnevex.lib.FileUtils;

public class AudioPlayer extends WidgetInfo {

    private final static String AUDIOFILENAME = "AudioFileName";
    private final static String REPEAT = "Repeat";
    private final static String RUNWHENACTIVE = "RunWhenActive";

    private String _audioFileName;
    private boolean _repeat = false;
    private boolean _runWhenActive = false;

    public AudioPlayer(Dict selectedObject) {
        super(selectedObject);
        _widgetType = WidgetType.AudioPlayer;

        _audioFileName = selectedObject.getConfiguration(AUDIOFILENAME).getValue();

        // Only a plist TRUE value turns a flag on; an absent key or any other type leaves it
        // false, and RunWhenActive below follows the same rule.
        PListObject behaviorObj = selectedObject.getConfigurationObject(REPEAT);
        if (behaviorObj != null) {
            _repeat = behaviorObj.getType() == PListObjectType.TRUE;
        }

        PListObject lastVisibleObj = selectedObject.getConfigurationObject(RUNWHENACTIVE);
        if (lastVisibleObj != null) {
            _runWhenActive = (lastVisibleObj.getType() == PListObjectType.TRUE);
        }
    }

    public String getAudioFileName() {
        return _audioFileName;
    }

    public boolean isRepeat() {
        return _repeat;
    }

    /**
     * Reports the RunWhenActive setting.
     */
    public boolean isAutoPlay() {
        return _runWhenActive;
    }

    @Override
    public void verifyWidget(PageInfo pageInfo) {
        File parentDir = new File(pageInfo.getFilePath());
        // Once complete the file is not looked up again; until then it is sought by name in the
        // directory above the page file, together with the page's source index.
        if (!isComplete) {
            isComplete = FileUtils.hasInteractiveAssetAt(parentDir.getParentFile(), _audioFileName, pageInfo.getSourcePageIndex());
        }
    }
}
