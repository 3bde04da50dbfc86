/*
 * Reads a slideshow button from its plist Dict: a button style, image file names, a popup frame
 * and style, close-button visibility, a content background colour and a background-shade flag.
 * Missing entries fall back to defaults set in the constructor. newVersion records whether the
 * colour and shade entries could both be read. verifyWidget marks the button complete once every
 * image file is found as an asset beside the page file.
 */
package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.FileUtils;
import melnevex.lib.data.PageInfo;

public class SlideshowButton extends WidgetInfo {
	private static final String BUTTON_STYLE = "ButtonStyle";
	private static final String IMAGEFILENAMES = "ImageFileNames";
	private static final String POPUP_FRAME = "PopupFrame";
	private static final String POPUP_STYLE = "PopupStyle";
	private static final String CLOSEBUTTON_VISIBLE = "CloseButtonVisible";
	private static final String CONTENT_BACKGROUND_COLOR = "ContentBackgroundColor";
	private static final String HASBACKGROUNDSHARD = "HasBackgroundShade";
	/**
	 * Values expected in PopupStyle; any other integer is stored unchanged.
	 */
	public static final int POPUP_FROMSHEET = 0;
	public static final int POPUP_FULLSCREEN = 1;
	public static final int POPUP_CUSTOMSIZE = 2;
	private int _buttonStyle;
	private List<String> _imageFileNames;
	private RectF _popupFrame;
	private int _popupStyle;
	private boolean _closeButtonVisible;
	private int _contentBackgroundColor;
	private boolean _hasBackgroundShard;
	private boolean newVersion;

	public SlideshowButton(Dict widget_data) {
		super(widget_data);
		_popupStyle = POPUP_FROMSHEET;
		_popupFrame = new RectF();
		_imageFileNames = new ArrayList<String>();
		_widgetType = WidgetType.SlideshowButton;
		com.longevitysoft.android.xml.plist.domain.Integer v = widget_data.getConfigurationInteger(BUTTON_STYLE);
		// Without ButtonStyle the style stays 0.
		if (v != null)
			_buttonStyle = v.getValue();

		try {
			Array dl = widget_data.getConfigurationArray(IMAGEFILENAMES);
			// Any exception, such as an item that is not a plist string, stops the loop but keeps
			// the names already added.
			for (PListObject dv : dl) {
				com.longevitysoft.android.xml.plist.domain.String sv = (com.longevitysoft.android.xml.plist.domain.String) dv;
				_imageFileNames.add(sv.getValue());
			}
		} catch (Exception e) {
		}
		com.longevitysoft.android.xml.plist.domain.String sv = widget_data.getConfiguration(POPUP_FRAME);
		if (sv != null)
			_popupFrame = stringToRectF(sv.getValue());

		com.longevitysoft.android.xml.plist.domain.Integer iv = widget_data.getConfigurationInteger(POPUP_STYLE);

		if (iv == null) {
			_popupStyle = POPUP_FROMSHEET;
		} else {
			_popupStyle = iv.getValue();
		}

		PListObject dv = widget_data.getConfigurationObject(CLOSEBUTTON_VISIBLE);

		// Without CloseButtonVisible, the button shows only for POPUP_CUSTOMSIZE. With it, the
		// button shows only when the entry is TRUE.
		if (dv == null) {
			if (_popupStyle == POPUP_CUSTOMSIZE) {
				_closeButtonVisible = true;
			} else {
				_closeButtonVisible = false;
			}
		} else {
			_closeButtonVisible = dv.getType() == PListObjectType.TRUE;
		}


			try {
				if(widget_data.getConfiguration(CONTENT_BACKGROUND_COLOR) == null){
					// A missing colour entry gives fully transparent, argb 0,0,0,0.
					_contentBackgroundColor = Color.argb(0, 0, 0, 0);					
				}else{
					_contentBackgroundColor = stringToIntColor(widget_data.getConfiguration(CONTENT_BACKGROUND_COLOR).getValue());
				}					
				// Any NullPointerException in this block sets newVersion false, but a colour
				// parsed before it is kept. newVersion is true only when the whole block finishes.
				_hasBackgroundShard = widget_data.getConfigurationObject(HASBACKGROUNDSHARD).getType() == PListObjectType.TRUE;
				newVersion=true;
			} catch (NullPointerException e) {
				newVersion=false;
			}
		

	}
	
	public boolean isNewVersion() {
		return newVersion;
	}

	public int getButtonStyle() {
		return _buttonStyle;
	}

	public boolean isCloseButtonVisible() {
		return _closeButtonVisible;
	}

	public int getContentBackgroundColor() {
		return _contentBackgroundColor;
	}

	public boolean hasBackgroundShard() {
		return _hasBackgroundShard;
	}

	public int getPopupStyle() {
		return _popupStyle;
	}

	public RectF getPopupFrame() {
		return _popupFrame;
	}

	public List<String> getImageFileNames() {
		return _imageFileNames;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			File file = new File(pageInfo.getFilePath());
			for (String fName : _imageFileNames) {

				// Returns at the first missing file, leaving isComplete false for a retry. An
				// empty list marks the button complete at once.
				if (!FileUtils.hasInteractiveAssetAt(file.getParentFile(), fName, pageInfo.getSourcePageIndex())) {
					return;
				}
			}
			isComplete = true;
		}
	}

}
