/*
 * Abstract base for widget descriptions read from a plist dictionary. The constructor picks which
 * dictionary feeds the Button and reads the optional VisualStyle integer. Static helpers turn
 * brace-wrapped, comma-separated strings into Android colors and rectangles. Subclasses implement
 * verifyWidget against a PageInfo, and isReady reports the protected isComplete flag, which
 * nothing shown here sets.
 */
package melnevex.lib.data.ui;

import android.graphics.Color;
import android.graphics.RectF;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

abstract public class WidgetInfo {

	private static final String	WIDGET_TYPE		= "WidgetType";
	private static final String	BUTTON			= "Button";
	private static final String	FRAME			= "Frame";
	private static final String	VISTUALSTYLE	= "VisualStyle";

	public static final int	VIRTUAL_STYLE_NONE			= -1;
	public static final int	VIRTUAL_STYLE_UNDERLINE		= 0;
	public static final int	VIRTUAL_STYLE_NO_BORDER		= 1;
	public static final int	VIRTUAL_STYLE_REDIANBORDER	= 2;

	protected WidgetType	_widgetType;
	protected Button		_button;

	protected boolean		isComplete;

	/* 0 UnderLine //1 NoBorder //2 RedianBorder */
	protected int			_virtualStyle;

	public WidgetInfo (Dict node) {
		Dict buttonNode = (Dict) node.getConfigurationObject(BUTTON);
		com.longevitysoft.android.xml.plist.domain.String frameContent = node.getConfiguration(FRAME);
		// The node itself feeds the Button (flag true) when there is no Button dictionary, or when
		// a Frame string is present as well; only a Button dictionary without a Frame uses that
		// dictionary (flag false).
		if (buttonNode == null)
			_button = new Button (node, true);
		else {
			if (frameContent != null)
				_button = new Button (node, true);
			else
				_button = new Button (buttonNode, false);
		}

		com.longevitysoft.android.xml.plist.domain.Integer virtualStyleNode = node.getConfigurationInteger(VISTUALSTYLE);
		// A missing VisualStyle entry maps to VIRTUAL_STYLE_NONE (-1).
		if (virtualStyleNode != null)
			_virtualStyle = virtualStyleNode.getValue();
		else
			_virtualStyle = VIRTUAL_STYLE_NONE;
	}

	/**
	 * This constructor leaves _button null and _virtualStyle at 0, which equals
	 * VIRTUAL_STYLE_UNDERLINE, not NONE.
	 */
	public WidgetInfo () {
	}

	public WidgetType getWidgetType () {
		return _widgetType;
	}

	public Button getButtonProterty () {
		return this._button;
	}

	public boolean isReady () {
		return this.isComplete;
	}

	abstract public void verifyWidget (PageInfo page);

	/**
	 * Return one of the VIRTUAL_STYLE_ values (-1, 0, 1 or 2).
	 * 
	 * @return the _virtualStyle
	 */
	public int getVirtualStyle () {
		return _virtualStyle;
	}

	/**
	 * Components are 0..1 floats scaled by 255 and truncated, e.g. "{1,0.5,0,1}" gives r=255,
	 * g=127, b=0, a=255; fewer than four parts throws ArrayIndexOutOfBoundsException.
	 */
	public static int stringToIntColor (String rgba) {

		String[] parts = removeBucket (rgba).split (",");
		int r = (int) (Float.parseFloat (parts[0]) * 255);
		int g = (int) (Float.parseFloat (parts[1]) * 255);
		int b = (int) (Float.parseFloat (parts[2]) * 255);
		int a = (int) (Float.parseFloat (parts[3]) * 255);

		return Color.argb (a, r, g, b);

	}

	/**
	 * The third and fourth values are width and height added to left and top, e.g. "{10,20,30,40}"
	 * becomes RectF(10,20,40,60).
	 */
	public static RectF stringToRectF (String point) {

		String[] parts = removeBucket (point).split (",");
		float l = Float.parseFloat (parts[0]);
		float t = Float.parseFloat (parts[1]);
		float r = Float.parseFloat (parts[2]) + l;
		float b = Float.parseFloat (parts[3]) + t;

		return new RectF (l, t, r, b);

	}

	public static String removeBucket (String str) {
		// Every brace is removed wherever it appears, not only at the ends.
		return str.replace ("{", "").replace ("}", "");
	}

}
