package melnevex.lib.ui.interactive;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import melnevex.lib.ui.bookmark.ContentCallback;

/**
 * Object exposed to the JavaScript of a WebView; forwards document events to
 * the given callback.
 */

public class JavaScriptInterface {
	/**
	 * Parent WebView view.
	 */
	private WebView webView;
	/**
	 * Context of the parent WebView.
	 */
	private Context context;
	/**
	 * Receiver of the document events.
	 */
	private ContentCallback callback;

	/**
	 * Creates and initializes new instance of JavaScriptInterface class with
	 * given WebView reference and callback.
	 * 
	 * @param webView
	 *            WebView, which dispatches its events to this class.
	 * @param callback
	 *            receiver of the document events; may be null.
	 */
	public JavaScriptInterface(WebView webView, ContentCallback callback) {
		// webView must not be null; its context is read straight away.
		this.webView = webView;
		this.context = webView.getContext();
		this.callback = callback;
	}

	/**
	 * Passes the content size to the callback.
	 * 
	 * @param width
	 *            document width.
	 * @param height
	 *            document height.
	 */
	@JavascriptInterface
	public void getContentWidth(int width, int height) {
		// Methods marked @JavascriptInterface are called by page script on a WebView background
		// thread, not the UI thread. A null callback drops the event.
		if (callback != null)
			callback.onRangeSet(width, height);
	}

	/**
	 * Passes the header bar height to the callback.
	 * 
	 * @param offset
	 *            height reported by the document.
	 */
	@JavascriptInterface
	public void getHeaderBarHeight(int offset) {
		if (callback != null)
			callback.onPageChanged(offset);
	}

	/**
	 * Invoked when the document is ready.
	 */
	@JavascriptInterface
	public void readyDocument() {
		if (callback != null)
			callback.onDone();
	}

	/**
	 * Forwards the string from the page to onMessage unchanged.
	 */
	@JavascriptInterface
	public void finishHtml(String url) {
		if (callback != null)
			callback.onMessage(url);
	}

	@JavascriptInterface
	public void pageCount(int numPage) {
		if (callback != null)
			callback.onIndexChanged(numPage);

	}
}
