/*
 * Reads an image widget from its plist Dict: an image file name, a frame, an opaque flag and
 * nested widgets. During construction, initSubwidget builds each nested widget into its own
 * WidgetInfo subclass. verifyWidget verifies the nested widgets in order and only then checks the
 * image file beside the page file, so the widget is complete only when all its children and its
 * own image are present.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;

public class ImageWidget extends WidgetInfo {
	private static final String OPAQUE = "Opaque";
	private static final String KEY_WIDGETTYPE = "WidgetType";
	private static final String IMAGEFILENAME = "ImageFileName";
	private static final String SUBWIDGET = "Subwidgets";
	private static final String FRAME = "Frame";
	/**
	 * Filled once by the constructor; getSubWidget hands out this same list.
	 */
	private List<WidgetInfo> _subWidget = new ArrayList<WidgetInfo>();
	private RectF _frame = new RectF();
	private String _imageFileName = "";
	private boolean _opaque;

	public ImageWidget(Dict widgetData) {
		super(widgetData);
		_widgetType = WidgetType.ImageWidget;
		try {
			_imageFileName = widgetData.getConfiguration(IMAGEFILENAME).getValue();
		} catch (NullPointerException e) {
		}
		
		try {
			// Any exception from reading or parsing Frame leaves the empty RectF in place.
			_frame = stringToRectF(widgetData.getConfiguration(FRAME).getValue());
		} catch (Exception ex) {

		}
		// Sub-widgets are built inside this constructor, so an exception thrown by a child's
		// constructor escapes from here.
		Array dt_subWidget = widgetData.getConfigurationArray(SUBWIDGET);
		
		if (dt_subWidget != null) {
			initSubwidget(dt_subWidget);
		}
		PListObject value = widgetData.getConfigurationObject(OPAQUE);
		// A missing Opaque entry means opaque. A present entry is true only when its plist type is
		// TRUE.
		if (value == null) {
			_opaque = true;
		} else {
			_opaque = value.getType() == PListObjectType.TRUE;
		}
	}

	/**
	 * Only the listed types become sub-widgets; any other type, ImageWidget included, is skipped.
	 * Each item is cast to Dict, so any other kind of entry throws ClassCastException out of the
	 * constructor.
	 */
	public void initSubwidget(Array dl_subwidget) {
		for (PListObject item : dl_subwidget) {
			Dict wd_subwidget = (Dict) item;
			WidgetType widgetType = PageFullInfo.fromString(wd_subwidget.getConfiguration(KEY_WIDGETTYPE).getValue());
			WidgetInfo subwidget;
			
			if (widgetType == WidgetType.SlideshowButton) {
				subwidget = new SlideshowButton(wd_subwidget);
			} else if (widgetType == WidgetType.PopupVideoButton) {
				subwidget = new PopupVideoButton(wd_subwidget);
			} else if (widgetType == WidgetType.PageLink) {
				subwidget = new PageLink(wd_subwidget);
			} else if (widgetType == WidgetType.UrlLink) {
				subwidget = new UrlLink(wd_subwidget);
			} else if (widgetType == WidgetType.EmailLink) {
				subwidget = new EmailLink(wd_subwidget);
			} else if (widgetType == WidgetType.EmbeddedVideo) {
				subwidget = new EmbeddedVideo(wd_subwidget);
			} else if (widgetType == WidgetType.ImageView360) {
				subwidget = new ImageView360(wd_subwidget);
			} else if (widgetType == WidgetType.AudioPlayer) {
				subwidget = new AudioPlayer(wd_subwidget);
			} else if (widgetType == WidgetType.ImageScrollWidget) {
				subwidget = new ImageScrollWidget(wd_subwidget);
			} else {
				continue;
			}
			// Only entries that reach this line are kept, in the order they appear in the array.
			_subWidget.add(subwidget);
		}
	}

	public List<WidgetInfo> getSubWidget() {
		return _subWidget;
	}

	public RectF getFrame() {
		return _frame;
	}

	public String getImageFileName() {
		return _imageFileName;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {

		File file = new File(pageInfo.getFilePath());

		if (!isComplete) {
			// Each child is verified before it is tested, so one call can complete several
			// children. The loop stops at the first child that is still incomplete, which leaves
			// this widget incomplete for a later retry.
			for (WidgetInfo item : _subWidget) {
				item.verifyWidget(pageInfo);
				if (!item.isComplete) {
					return;
				}
			}
			// Set to the image check result, so it stays false when the image is missing even
			// though every child passed.
			isComplete = FileUtils.hasInteractiveAssetAt(file.getParentFile(), _imageFileName, pageInfo.getSourcePageIndex());
		}
	}
}
