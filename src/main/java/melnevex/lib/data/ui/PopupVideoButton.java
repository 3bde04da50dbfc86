/*
 * Reads a popup video button from its plist Dict: the video file name plus repeat and autoplay
 * flags. verifyWidget marks it complete once the video file is found as an asset beside the page
 * file.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;

import melnevex.lib.FileUtils;
import melnevex.lib.data.PageInfo;

public class PopupVideoButton extends WidgetInfo {
	private static final String REPEAT = "Repeat";
	private static final String RUNWHENACTIVE = "RunWhenActive";
	public static final String VIDEOFILENAME = "VideoFileName";
	private String _videoFileName = "";
	private boolean _repeat = false;
	private boolean _runWhenActive = false;

	public PopupVideoButton(Dict widget_data) {
		super(widget_data);
		_widgetType = WidgetType.PopupVideoButton;
		try {
			_videoFileName = widget_data.getConfiguration(VIDEOFILENAME).getValue();
		} catch (NullPointerException e) {

		}
		PListObject dv_repeat = widget_data.getConfigurationObject(REPEAT);
		// Repeat and RunWhenActive default to false. Each becomes true only when its entry's plist
		// type is TRUE.
		if (dv_repeat != null) {
			_repeat = dv_repeat.getType() == PListObjectType.TRUE;
		}

		PListObject dv_runWhenActive = widget_data.getConfigurationObject(RUNWHENACTIVE);
		if (dv_runWhenActive != null) {
			_runWhenActive = dv_runWhenActive.getType() == PListObjectType.TRUE;
		}
	}

	public String getVideoFileName() {
		return _videoFileName;
	}

	public boolean isAutoPlay() {
		return _runWhenActive;
	}

	public boolean isRepeat() {
		return _repeat;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File file = new File(pageInfo.getFilePath());
			// Rechecked on each call until the file is found; after that the check is skipped.
			isComplete = FileUtils.hasInteractiveAssetAt(file.getParentFile(), _videoFileName, pageInfo.getSourcePageIndex());
		}
	}

}
