/*
 * A WebView client that cancels every page load reporting a TLS certificate error and otherwise
 * keeps the default page-finished behavior.
 */
package melnevex.lib.ui;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CustomWebViewClient extends WebViewClient {
	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		handler.cancel(); // Refuse pages whose certificate fails validation
	}
}
