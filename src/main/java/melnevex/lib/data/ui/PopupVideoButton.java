package melnevex.lib.data.ui;

import com.f.a.b.a.a.d_2;
import com.f.a.b.a.a.h;
import com.f.a.b.a.a.i;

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

	public PopupVideoButton(d_2 widget_data) {
		super(widget_data);
		_widgetType = WidgetType.PopupVideoButton;
		try {
			_videoFileName = widget_data.b(VIDEOFILENAME).a();
		} catch (NullPointerException e) {

		}
		// Repeat and RunWhenActive default to false when their keys are absent.
		h dv_repeat = widget_data.a(REPEAT);
		if (dv_repeat != null) {
			_repeat = dv_repeat.b() == i.TRUE;
		}

		h dv_runWhenActive = widget_data.a(RUNWHENACTIVE);
		if (dv_runWhenActive != null) {
			_runWhenActive = dv_runWhenActive.b() == i.TRUE;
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
		// Once the video file is found in the page file's directory for this source page, later
		// calls skip the check. Until then, every call checks again.
		if (!isComplete) {
			File file = new File(pageInfo.getFilePath());
			isComplete = FileUtils.hasInteractiveAssetAt(file.getParentFile(), _videoFileName, pageInfo.getSourcePageIndex());
		}
	}

}
