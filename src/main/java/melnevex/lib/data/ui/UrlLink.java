/*
 * Reads a URL link widget's TargetURL from its plist Dict and keeps an empty string when
 * getConfiguration returns null. External opening is always set to true. It needs no asset, so it
 * is complete from construction and verifyWidget does nothing.
 */
package melnevex.lib.data.ui;

import com.longevitysoft.android.xml.plist.domain.Dict;

import melnevex.lib.data.PageInfo;

public class UrlLink extends WidgetInfo {
	private static final String TARGETURL = "TargetURL";
	private static final String OPENEXTERNALAPP = "OpenInExternalApp";
	private String _targetUrl = "";
	private boolean _openexternalApp;

	public UrlLink(Dict widget_data) {
		super(widget_data);
		_widgetType = WidgetType.UrlLink;
		com.longevitysoft.android.xml.plist.domain.String target_url = widget_data.getConfiguration(TARGETURL);
		if (target_url != null)
			_targetUrl = target_url.getValue();
		_openexternalApp = true;
		isComplete = true;
	}

	public String getTargetUrl() {
		return _targetUrl;
	}

	public boolean isOpenExternalApp() {
		return _openexternalApp;
	}

	@Override
	public void verifyWidget(PageInfo pageInfo) {
		
	}
}
