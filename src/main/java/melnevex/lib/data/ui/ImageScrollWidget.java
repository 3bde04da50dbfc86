/*
 * Describes a scrollable container widget read from a plist dictionary: its frame, opacity, scroll
 * direction, paging flag and child widgets. Children of type ImageWidget go to one list, and the
 * other supported types, built by initSubwidget, go to a second list, nested scroll widgets
 * included. verifyWidget checks the children of both lists in that order and marks the container
 * complete only when every child is complete.
 */
package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;

public class ImageScrollWidget extends WidgetInfo {
	private static final String FRAME = "Frame";
	private static final String OPAQUE = "Opaque";
	private static final String SUBWIDGET = "Subwidgets";
	private static final String SCROLLDIRECTION = "ScrollDirection";
    private static final String PAGEINGENABLE = "PagingEnabled";
    private static final String KEY_WIDGETTYPE = "WidgetType";
	public static final int SCROLLDIRECT_VERTICAL = 0;
	public static final int SCROLLDIRECT_HORIZONTAL = 1;
	private RectF _frame = new RectF(0, 0, 0, 0);
	private boolean _opaque;
	/**
	 * 0 for vertical, 1 for horizontal; stays 0 when ScrollDirection is absent or unreadable.
	 */
	public int _scrolldirection = 0 ;
	private boolean isPageingEnable;
	private List<ImageWidget> _listImageWidget = new ArrayList<ImageWidget>();
	private List<WidgetInfo> _subWidget = new ArrayList<WidgetInfo>();

	public ImageScrollWidget(Dict subwidget) {
		super(subwidget);
		_widgetType = WidgetType.ImageScrollWidget;

		try{
			_frame = stringToRectF(subwidget.getConfiguration(FRAME).getValue());
		}catch (Exception e){

		}

		PListObject opaquObj = subwidget.getConfigurationObject(OPAQUE);

		if (opaquObj == null) {
			// Opacity defaults to true when the key is absent, so only an explicit non-TRUE value
			// turns it off.
			_opaque = true;
		} else {
			_opaque = (opaquObj.getType() == PListObjectType.TRUE);
		}

		try {
			Array subWidObjArr = subwidget.getConfigurationArray(SUBWIDGET);
			if (subWidObjArr != null) {
				// The loop sits inside a single try, so an element that is not a dictionary or
				// lacks a WidgetType ends the whole walk: children added before it stay, later
				// ones are dropped.
				for (Object element : subWidObjArr) {
					PListObject widgetNode = (PListObject) element;
					Dict widgetObj = (Dict) widgetNode;
					WidgetType type = PageFullInfo.fromString(widgetObj.getConfiguration(KEY_WIDGETTYPE).getValue());
					if (type == WidgetType.ImageWidget) {
						_listImageWidget.add(new ImageWidget(widgetObj));
					}else{
						initSubwidget(widgetNode);
					}
				}
			}
		}catch (Exception e){

		}

		try {
			com.longevitysoft.android.xml.plist.domain.Integer scrollConstantObj = subwidget.getConfigurationInteger(SCROLLDIRECTION);
			_scrolldirection = scrollConstantObj.getValue();

        }catch (Exception e){

        }


        PListObject paging = subwidget.getConfigurationObject(PAGEINGENABLE);
        if (paging == null) {
            isPageingEnable = false;
        } else {
            isPageingEnable = (paging.getType() == PListObjectType.TRUE);
        }

	}

    /**
     * Builds a widget for one child dictionary according to its WidgetType and appends it to
     * _subWidget; any type not listed, ImageWidget included, is ignored. A nested
     * ImageScrollWidget parses its own children recursively.
     */
    public void initSubwidget(PListObject node){

        Dict obj = (Dict) node;

        WidgetType type = PageFullInfo.fromString(obj.getConfiguration(KEY_WIDGETTYPE).getValue());
        WidgetInfo sub = null;
        if(type == WidgetType.SlideshowButton){
            sub = new SlideshowButton(obj);

        }else if(type == WidgetType.PopupVideoButton){
            sub = new PopupVideoButton(obj);

        }else if(type == WidgetType.PageLink){
            sub = new PageLink(obj);

        }else if(type == WidgetType.UrlLink){
            sub = new UrlLink(obj);

        }else if(type == WidgetType.EmailLink){
            sub = new EmailLink(obj);

        }else if(type == WidgetType.EmbeddedVideo){
            sub = new EmbeddedVideo(obj);

        }else if(type == WidgetType.ImageView360){
            sub = new ImageView360(obj);

        }else if(type == WidgetType.AudioPlayer){
            sub = new AudioPlayer(obj);

        }else if(type == WidgetType.ImageScrollWidget){
            sub = new ImageScrollWidget(obj);

        } else {
            return;
        }
        _subWidget.add(sub);
    }

	public RectF getFrame() {
		return _frame;
	}

	public boolean isOpaque() {
		return _opaque;
	}

	public int getScrollDirection() {
		return _scrolldirection;
	}

	public List<ImageWidget> getListImageWidget() {
		return _listImageWidget;
	}

	public List<WidgetInfo> getSubWidget(){
		return _subWidget;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {
		if (!isComplete) {
			// Children are checked in order, and the first incomplete one ends the call with the
			// container still incomplete. Example: with images A, B and C where B's file is
			// absent, A passes, B fails and C is not checked until a later call; when both lists
			// are empty the container becomes complete at once.
			for (ImageWidget wd : _listImageWidget) {
				wd.verifyWidget(pageInfo);
				if(!wd.isComplete) {
					return;
				}
			}
			for (WidgetInfo wd : _subWidget) {
				wd.verifyWidget(pageInfo);
				if(!wd.isComplete) {
					return;
				}
			}
			isComplete = true;
		}
	}
}
