package melnevex.lib.data.ui;

import android.graphics.RectF;

import com.f.a.b.a.a.a_2;
import com.f.a.b.a.a.d_2;
import com.f.a.b.a.a.f;
import com.f.a.b.a.a.h;
import com.f.a.b.a.a.i;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.PageFullInfo;
import melnevex.lib.data.PageInfo;

/**
 * Scrolling container. ImageWidget children are kept apart from children of every other type.
 */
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
	public int _scrolldirection = 0 ;
	private boolean isPageingEnable;
	private List<ImageWidget> _listImageWidget = new ArrayList<ImageWidget>();
	private List<WidgetInfo> _subWidget = new ArrayList<WidgetInfo>();

	public ImageScrollWidget(d_2 subwidget) {
		super(subwidget);
		_widgetType = WidgetType.ImageScrollWidget;

		try{
			_frame = stringToRectF(subwidget.b(FRAME).a());
		}catch (Exception e){

		}

		h opaquObj = subwidget.a(OPAQUE);

		if (opaquObj == null) {
			// An absent Opaque means opaque.
			_opaque = true;
		} else {
			_opaque = (opaquObj.b() == i.TRUE);
		}

		// One try block covers the whole loop, so a failure on any child stops the remaining
		// children, and those already added are kept.
		try {
			a_2 subWidObjArr = subwidget.d(SUBWIDGET);
			if (subWidObjArr != null) {
				for (Object element : subWidObjArr) {
					h widgetNode = (h) element;
					d_2 widgetObj = (d_2) widgetNode;
					WidgetType type = PageFullInfo.fromString(widgetObj.b(KEY_WIDGETTYPE).a());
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
			f scrollConstantObj = subwidget.c(SCROLLDIRECTION);
			// A missing ScrollDirection leaves 0, the vertical direction.
			_scrolldirection = scrollConstantObj.a();

        }catch (Exception e){

        }


        h paging = subwidget.a(PAGEINGENABLE);
        if (paging == null) {
            // An absent PagingEnabled means paging is off.
            isPageingEnable = false;
        } else {
            isPageingEnable = (paging.b() == i.TRUE);
        }

	}

    /**
     * Adds one child of a known type. Unlisted types, including ImageWidget, are dropped. A nested
     * ImageScrollWidget parses its own children recursively.
     */
    public void initSubwidget(h node){

        d_2 obj = (d_2) node;

        WidgetType type = PageFullInfo.fromString(obj.b(KEY_WIDGETTYPE).a());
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
			for (ImageWidget wd : _listImageWidget) {
				wd.verifyWidget(pageInfo);
				if(!wd.isComplete) {
					return;
				}
			}
			for (WidgetInfo wd : _subWidget) {
				if(!wd.isComplete) {
					return;
				}
			}
			isComplete = true;
		}
	}
}
