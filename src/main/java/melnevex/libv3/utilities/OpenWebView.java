/*
 * Shows a web page full screen. onCreate reads the url and title extras from the launching intent,
 * shows the title, configures a JavaScript-enabled WebView and loads the page. The progress bar
 * appears at 10 when a page starts, follows the chrome client's progress, and is hidden at 100
 * when the page finishes. The back arrow closes the activity, while the system back key first
 * walks the WebView history.
 */
package melnevex.libv3.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import melnevex.libv3.R;

public class OpenWebView extends Activity
{
	private WebView webView;
	private String url;
	private String title;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_open_web_view);

		webView = (WebView)findViewById(R.id.webView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);


		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(false);
		webSettings.setUseWideViewPort(true);
		// A cached copy is used whenever one exists, even an expired one, and the network only
		// when none exists.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);

		// Both values come from getExtras, so the launching intent must carry a bundle with the
		// keys url and title.
		url = getIntent().getExtras().getString("url");
		title = getIntent().getExtras().getString("title");

		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtTitle.setText(title);

		ImageView imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OpenWebView.this.finish();
			}
		});
		webView.loadUrl(url);
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				updateProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

		});
		webView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				progressBar.setProgress(100);
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(10);
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	public void updateProgress(int progress){
		progressBar.setProgress(progress);
	}

	public void onBackPressed()
	{
		// Back steps through page history before leaving the activity.
		if(webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}
}
