/*
 * Shows a payment web page in a WebView and hands a result string back to the calling activity.
 * The caller passes "url" and, optionally, "postData" as intent extras. A non-empty postData is
 * sent as a POST body; otherwise the URL is loaded with GET. TitleChromeClient watches page titles
 * and stores the text after the "Melnevex Paymant Result" marker in result, which
 * onSaveInstanceState keeps across recreation. onBackPressed then returns that string with result
 * code 64, or closes normally if no marker title was seen.
 */
package melnevex.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.apache.http.util.EncodingUtils;

import melnevex.lib.R;

public class BuyWebMaineView extends Activity {
	private WebView webView;
	private String result;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	      // Window features must be requested before setContentView, so the progress feature is
	      // set up first.
	      getWindow().requestFeature(Window.FEATURE_PROGRESS);
	      setContentView(R.layout.buy_web_layout);
	      getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
	     
	      // On recreation, the saved WebView history and result are restored instead of reloading
	      // the page. initWebView runs first in both branches because it is what assigns webView.
	      if (savedInstanceState != null) {
				initWebView();
				webView.restoreState(savedInstanceState);
				result = savedInstanceState.getString("result");
			}
			else {
				initWebView();
				// Extras must be present and must hold "url", because getExtras() is used without
				// a null check.
				String url = getIntent().getExtras().getString("url");
				String pd = getIntent().getExtras().getString("postData");
				webView.requestFocus(View.FOCUS_DOWN);
				if(pd!=null&&!pd.equals(""))
				{
					webView.postUrl(url,EncodingUtils.getBytes(pd, "BASE64"));
				}
				else
				{
					webView.loadUrl(url);	
				}
			}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
		outState.putString("result", result);
	}	
	private void initWebView() {
		
		
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true);		
		webSettings.setDefaultZoom(computeZoomDensity());		
		
	
		webView.setWebViewClient(new CustomWebViewClient());
		webView.setWebChromeClient(new TitleChromeClient()
		{
			 @Override
			 public void onProgressChanged(WebView view, int progress) {
		         setTitle("Loading...");
		         // WebView reports progress from 0 to 100, while the window progress bar runs from
		         // 0 to 10000, so 40 becomes 4000.
		         setProgress(progress * 100);
		         if (progress == 100) {
		           setTitle("Melnevex Payment");
		           ProgressBar bar = (ProgressBar) findViewById(R.id.loadingProgress);
		           bar.setVisibility(View.INVISIBLE);
		         }
			}
		});
	}	
	/**
	 * Maps screen density to the default zoom: low gives CLOSE, medium gives MEDIUM, and high or
	 * any other density gives FAR.
	 */
	private ZoomDensity computeZoomDensity() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		ZoomDensity zoomDensity;
		switch (displaymetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			zoomDensity = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoomDensity = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoomDensity = WebSettings.ZoomDensity.FAR;
			break;
		default:
			zoomDensity = WebSettings.ZoomDensity.FAR;
		}
		return zoomDensity;
	}	
	
	class TitleChromeClient extends WebChromeClient{
	    @Override
	    public void onReceivedTitle(WebView view, String title) {
	    	// Only the first occurrence of the marker counts, so for a title "Melnevex Paymant
	    	// Result OK" result becomes "OK". Titles without the marker leave result unchanged.
	    	if(title.indexOf("Melnevex Paymant Result")>-1){
	    		result = title.substring(title.indexOf("Melnevex Paymant Result")+"Melnevex Paymant Result".length());
	    		result = result.trim();
	    	}
	        super.onReceivedTitle(view, title);
	    }
	}	
	
	@Override
	public void onBackPressed() 
	{
		String title = webView.getTitle();
		
		// A non-null result means a marker title was seen, so it is returned in the "result" extra
		// with code 64. Otherwise the activity closes like a normal back press.
		if(result!=null) {
			Intent data = new Intent();
			data.putExtra("result", result);
			setResult(64, data);
			finish();
		}
		else {
			super.onBackPressed();
		}
	}
}
