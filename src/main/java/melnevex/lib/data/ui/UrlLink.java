package melnevex.lib.data.ui;

import com.f.a.b.a.a.d_2;
import com.f.a.b.a.a.k;

import melnevex.lib.data.PageInfo;

public class UrlLink extends WidgetInfo {
	private static final String TARGETURL = "TargetURL";
	private static final String OPENEXTERNALAPP = "OpenInExternalApp";
	private String _targetUrl = "";
	private boolean _openexternalApp;

	public UrlLink(d_2 widget_data) {
		super(widget_data);
		_widgetType = WidgetType.UrlLink;
		// TargetURL stays "" when the key is absent.
		k target_url = widget_data.b(TARGETURL);
		if (target_url != null)
			_targetUrl = target_url.a();
		// Always true; the OpenInExternalApp entry is not read.
		_openexternalApp = true;
		// No asset to check, so it is complete from construction.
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
