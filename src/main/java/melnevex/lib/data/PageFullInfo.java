/*
 * Reads one page dict of the issue plist into plain fields when constructed. WidgetInfo's string
 * helpers turn the braced coordinate text into numbers, and createWidget turns each widget dict
 * into its WidgetInfo subclass. The class has no setters, but getInset and getListWidget hand out
 * the stored array and list themselves, so a caller that changes them changes the page.
 */
package melnevex.lib.data;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.ui.AudioPlayer;
import melnevex.lib.data.ui.EmailLink;
import melnevex.lib.data.ui.EmbeddedVideo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.ImageView360;
import melnevex.lib.data.ui.ImageWidget;
import melnevex.lib.data.ui.PageLink;
import melnevex.lib.data.ui.PopupVideoButton;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.UrlLink;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.data.ui.WidgetType;

/**
 * One page dict of the issue plist: "PageName", "Inset" ("{left,top,right,bottom}", PDF units
 * trimmed off the page), "MediaBox" and "CropBox" ("{x,y,width,height}") and "Widgets", an array of
 * widget dicts each naming its kind under "WidgetType". Widgets of an unknown kind are skipped.
 */
public class PageFullInfo {

	private static final String PAGE_NAME = "PageName";
	private static final String INSET = "Inset";
	private static final String MEDIA_BOX = "MediaBox";
	private static final String CROP_BOX = "CropBox";
	private static final String WIDGETS = "Widgets";
	private static final String WIDGET_TYPE = "WidgetType";

	private String _pageName;
	/**
	 * Holds left, top, right and bottom in that order, and stays all zero when the page has no
	 * Inset.
	 */
	private int[] _inset = new int[4];
	/**
	 * Set only when MediaBox is present; otherwise both size fields stay 0.
	 */
	private boolean _supportMediaBox;
	private float _mediaBoxWidth;
	private float _mediaBoxHeight;
	private int _cropboxX;
	private int _cropboxY;
	private List<WidgetInfo> _listWidget = new ArrayList<WidgetInfo>();

	public PageFullInfo(Dict page) {
		com.longevitysoft.android.xml.plist.domain.String name = page.getConfiguration(PAGE_NAME);
		_pageName = name != null ? name.getValue() : null;

		com.longevitysoft.android.xml.plist.domain.String inset = page.getConfiguration(INSET);
		if (inset != null) {
			// After WidgetInfo.removeBucket, the text is split on commas. Fewer than four parts
			// throws ArrayIndexOutOfBoundsException, and a non-number throws
			// NumberFormatException, so the whole page fails to build.
			String[] parts = WidgetInfo.removeBucket(inset.getValue()).split(",");
			for (int i = 0; i < 4; i++) {
				// Going through float and then int truncates toward zero: "12.7" gives 12 and
				// "-3.5" gives -3.
				_inset[i] = (int) Float.parseFloat(parts[i].trim());
			}
		}
		com.longevitysoft.android.xml.plist.domain.String mediaBox = page.getConfiguration(MEDIA_BOX);
		if (mediaBox != null) {
			RectF box = WidgetInfo.stringToRectF(mediaBox.getValue());
			_supportMediaBox = true;
			// Only the width and height of the media box are kept, not its origin.
			_mediaBoxWidth = box.width();
			_mediaBoxHeight = box.height();
		}
		com.longevitysoft.android.xml.plist.domain.String cropBox = page.getConfiguration(CROP_BOX);
		if (cropBox != null) {
			RectF box = WidgetInfo.stringToRectF(cropBox.getValue());
			// Only the origin of the crop box is kept, truncated to int.
			_cropboxX = (int) box.left;
			_cropboxY = (int) box.top;
		}

		Array widgets = page.getConfigurationArray(WIDGETS);
		if (widgets != null) {
			for (PListObject item : widgets) {
				WidgetInfo widget = createWidget((Dict) item);
				// A missing or unknown WidgetType gives null, and that widget is dropped, so the
				// list holds only built widgets.
				if (widget != null) {
					_listWidget.add(widget);
				}
			}
		}
	}

	private static WidgetInfo createWidget(Dict obj) {
		com.longevitysoft.android.xml.plist.domain.String typeName = obj.getConfiguration(WIDGET_TYPE);
		// A dict without WidgetType, or whose name matches no constant, yields no widget.
		WidgetType type = typeName != null ? fromString(typeName.getValue()) : null;
		if (type == null) {
			return null;
		}
		switch (type) {
			case AudioPlayer:		return new AudioPlayer(obj);
			case EmailLink:			return new EmailLink(obj);
			case EmbeddedVideo:		return new EmbeddedVideo(obj);
			case ImageScrollWidget:	return new ImageScrollWidget(obj);
			case ImageView360:		return new ImageView360(obj);
			case ImageWidget:		return new ImageWidget(obj);
			case PageLink:			return new PageLink(obj);
			case PopupVideoButton:	return new PopupVideoButton(obj);
			case SlideshowButton:	return new SlideshowButton(obj);
			case UrlLink:			return new UrlLink(obj);
			// Reached for any WidgetType constant that has no widget class here.
			default:				return null;
		}
	}

	/**
	 * The widget kind named exactly as the WidgetType constant, or null for any other text.
	 */
	public static WidgetType fromString(String name) {
		// Exact, case-sensitive match on the constant name. Unlike valueOf it returns null instead
		// of throwing, and null input also gives null.
		for (WidgetType type : WidgetType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}

	public String getPageName() {
		return _pageName;
	}

	public int[] getInset() {
		return _inset;
	}

	public boolean isSupportMediaBox() {
		return _supportMediaBox;
	}

	public float getMediaBoxWidth() {
		return _mediaBoxWidth;
	}

	public float getMediaBoxHeight() {
		return _mediaBoxHeight;
	}

	public int getCropboxX() {
		return _cropboxX;
	}

	public int getCropboxY() {
		return _cropboxY;
	}

	public List<WidgetInfo> getListWidget() {
		return _listWidget;
	}
}
