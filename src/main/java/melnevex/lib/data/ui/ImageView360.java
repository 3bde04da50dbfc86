/*
 * Reads an image-sequence widget from its plist Dict: a file-name pattern, a numeric id range with
 * a padding length, a frame and an autoplay flag. The constructor expands the pattern into one
 * file name per id. verifyWidget marks the widget complete once every one of those names is found
 * as an asset beside the page file.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.PageInfo;

public class ImageView360 extends WidgetInfo {
	private static final String IMAGEIDSTART = "ImageIdStart";
	private static final String IMAGEIDEND = "ImageIdEnd";
	private static final String IMAGEIDLENGTH = "ImageIdLength";
	private static final String IMAGEFORMAT = "ImageFormat";
	private static final String FRAME = "Frame";
	private static final String RUNWHENACTIVE = "RunWhenActive";

	private int _imageIDStart;
	private int _imageIDEnd;
	private int _imageIDLength;
	/**
	 * Kept when reading ImageFormat throws NullPointerException.
	 */
	private String _imageFormat = "jpg";
	private RectF _frame = new RectF();
	private boolean _runWhenActive = false;
	private List<String> _listName = new ArrayList<String>();

	public ImageView360(Dict widget_data) {
		super(widget_data);

		_widgetType = WidgetType.ImageView360;
		try {
			_imageFormat = widget_data.getConfiguration(IMAGEFORMAT).getValue();
		} catch (NullPointerException e) {			
		}
		
		try {
			_imageIDLength = widget_data.getConfigurationInteger(IMAGEIDLENGTH).getValue();
			_imageIDStart = widget_data.getConfigurationInteger(IMAGEIDSTART).getValue();
			_imageIDEnd = widget_data.getConfigurationInteger(IMAGEIDEND).getValue();			
		} catch (NullPointerException e) {
			// A failure on any of the three entries zeroes all of them. The range then becomes
			// 0..0, so the name list gets one entry with <Id> replaced by "0".
			_imageIDLength = _imageIDStart = _imageIDEnd = 0;
		}
		
		try {
			_frame = stringToRectF(widget_data.getConfiguration(FRAME).getValue());
		} catch (Exception e) {		
		}
		
		PListObject dv_runwhenactive = widget_data.getConfigurationObject(RUNWHENACTIVE);
		if (dv_runwhenactive != null) {
			_runWhenActive = dv_runwhenactive.getType() == PListObjectType.TRUE;
		}
		// Runs last because it builds the names from the fields read above.
		parseImage360FormatToStringName();
	}

	public boolean isAutoPlay() {
		return _runWhenActive;
	}

	public List<String> getListName() {
		return _listName;
	}

	public String getIamgeFormat() {
		return _imageFormat;
	}

	public int getImageIDLENGTH() {
		return _imageIDLength;
	}

	public int getImageIDStart() {
		return _imageIDStart;
	}

	public int getImageIDEnd() {
		return _imageIDEnd;
	}

	public RectF getFrameRect() {
		return _frame;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File file = new File(pageInfo.getFilePath());
			for (String fileName : _listName) {
				// Returns at the first missing file and leaves isComplete false, so a later call
				// retries the whole list.
				if (!FileUtils.hasInteractiveAssetAt(file.getParentFile(), fileName, pageInfo.getSourcePageIndex())) {
					return;
				}
			}
			isComplete = true;
		}
	}

	private void parseImage360FormatToStringName() {
		_listName = new ArrayList<String>();
		String fileName = _imageFormat;
		int length = _imageIDLength;
		int start = _imageIDStart;
		int end = _imageIDEnd;
		// Example: pattern "v<Id>.jpg", length 3 and range 8..10 give v008.jpg, v009.jpg and
		// v010.jpg. If start is greater than end, the list stays empty.
		for (int a = start; a <= end; a++) {
			String fnCount = Integer.toString(a);
			// Left-pads with zeros up to length; ids that are already longer are kept whole.
			while (fnCount.length() < length) {
				fnCount = "0" + fnCount;
			}
			// Replaces every occurrence of <Id>, so a pattern without <Id> gives the same name for
			// each id.
			String temp = fileName.replace("<Id>", fnCount);
			_listName.add(temp);
		}
	}

}
