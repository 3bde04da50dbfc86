/*
 * Shows a payment page in a WebView and turns the redirect to a callback address into an activity
 * result. onCreate reads several values from the intent extras and then loads the page: the target
 * address, an optional post body, the callback prefix, the request code and the payment type. The
 * WebViewClient sends each address that starts with the callback prefix to handleCallbackUrl. That
 * method parses the query, choosing a parser by the callback address and, through
 * handlePaymentResult, by paymentType, then sets the result and closes the screen. If the user
 * backs out instead, onBackPressed returns the last page title that held a marker phrase, or
 * "noresult".
 */
package melnevex.libv3.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ui.CustomWebViewClient;
import melnevex.libv3.R;

import org.apache.http.util.EncodingUtils;

/**
 * Web view for purchase payment pages.
 */
@SuppressLint("SetJavaScriptEnabled")
public class BuyWebMainView extends Activity {

    private String url;
    private WebView webView;
    /**
     * Prefix that marks the end of the payment flow. It defaults to "" when the extra is missing,
     * and because every address starts with "", an empty prefix sends every page start to
     * handleCallbackUrl, which then does nothing.
     */
    private String callbackUrl;
    private ProgressBar progressBar;
    /**
     * Last page title that contained a marker phrase, set by TitleWebChromeClient and read by
     * onBackPressed; it stays null until such a title arrives.
     */
    private String pageResult;
    /**
     * Reported as the result code, not as a request code, when the user leaves with the back key.
     */
    private int requestCode;
    /**
     * Chooses the query parser in handlePaymentResult and is also used there as the result code.
     */
    private int paymentType;

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which throws otherwise; the
        // progress feature is switched on only after the layout is set.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_web_view);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        setTheme(android.R.style.Theme_Holo_Light);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // getExtras() is used with no null check here and below, so the launching intent must
        // carry extras.
        requestCode = getIntent().getExtras().getInt("key_request_code");

        // When the activity is recreated, the extras are read again but this branch requests no
        // page.
        if (savedInstanceState != null) {
            initWebView();
            url = getIntent().getExtras().getString("url");
            callbackUrl = getIntent().getExtras().getString("key_callback_url", "");
            paymentType = getIntent().getExtras().getInt("type");
        } else {
            initWebView();
            String url = getIntent().getExtras().getString("url");
            this.url = url;
            callbackUrl = getIntent().getExtras().getString("key_callback_url", "");
            paymentType = getIntent().getExtras().getInt("type");
            // A null or empty "postData" extra means a GET with no-cache headers; any other value
            // is sent as the POST body.
            String data = getIntent().getExtras().getString("postData");
            webView.requestFocus(View.FOCUS_DOWN);

            if (data == null) {
                Map<String, String> headers = new HashMap<String, String>(2);
                headers.put("Pragma", "no-cache");
                headers.put("Cache-Control", "no-cache");
                // The no-cache headers ask servers and proxies for a fresh copy, in line with
                // LOAD_NO_CACHE set in initWebView.
                webView.loadUrl(url, headers);
            } else if (data.equals("")) {
                Map<String, String> headers = new HashMap<String, String>(2);
                headers.put("Pragma", "no-cache");
                headers.put("Cache-Control", "no-cache");
                webView.loadUrl(url, headers);
            } else {
                webView.postUrl(url, EncodingUtils.getBytes(data, "BASE64"));
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Writes the WebView's back/forward history into the activity's saved bundle.
        webView.saveState(outState);
    }

    private void initWebView() {
        webView = (WebView) findViewById(R.id.web_view);
        WebSettings ws = webView.getSettings();
        // Pages may run JavaScript and may open windows without a user gesture.
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(false);
        ws.setUseWideViewPort(true);
        // Together with the no-cache request headers, every load skips the WebView cache.
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

        ws.setLoadWithOverviewMode(true);

        ws.setBuiltInZoomControls(true);

        webView.setWebViewClient(new CustomWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                progressBar.setProgress(100);
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The callback check runs before the progress update and before the base class, so
                // the result is set as soon as the redirect starts, before the callback page
                // itself has loaded.
                if (url.startsWith(callbackUrl)) {
                    handleCallbackUrl(url);
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(10);
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.setWebChromeClient(new TitleWebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Passes the WebView's 0–100 progress to the bar, between the fixed 10 set at page
                // start and the hide at page finish.
                BuyWebMainView.this.updateProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }

        });
    }

    private void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void onBackPressed() {
        String currentTitle = webView.getTitle();

        Intent returnIntent = new Intent();
        // A null pageResult means no matching title was seen, so "noresult" is returned.
        if (pageResult != null) {
            returnIntent.putExtra("result", pageResult);
        } else {
            returnIntent.putExtra("result", "noresult");
        }
        // The number from the "key_request_code" extra is used as the result code.
        setResult(requestCode, returnIntent);

        finish();
    }

    /**
     * Keeps page titles that contain either of two marker phrases, so the back key can report the
     * last one seen. Every title is logged.
     */
    class TitleWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // indexOf > -1 is a substring test, and a later matching title replaces an earlier
            // one.
            if ((title.indexOf("Dragonpay - Offline Banking Payment") > -1)
                    || (title.indexOf("Melnevex Paymant Result: ") > -1)) {
                pageResult = title;
            }

            Log.d("payment", title);

            super.onReceivedTitle(view, title);

        }
    }

    /**
     * Decodes the address as UTF-8, unescapes HTML entities and takes everything after
     * "callbackUrl?" as the query. Example: with callback "cb", the address
     * "cb?result=SUCCESS&message=Paid" gives the query "result=SUCCESS&message=Paid". The generic
     * branch reads this as result "success" and message "Paid" and sets purchase_result to true.
     */
    private void handleCallbackUrl(String result) {
        Log.d("urltest", result);

        String strUrl = result;
        if (!callbackUrl.equals("")) {
            try {
                // Decoding fails only for an unknown charset; in that case the exception is
                // printed and the raw address is used.
                strUrl = URLDecoder.decode(strUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // fromHtml turns entities into characters, and the replace catches any "&amp;" still
            // left (for example from "&amp;amp;"), so the "&" separators survive for the split.
            strUrl = Html.fromHtml(strUrl).toString().replace("&amp;", "&");
            Log.d("urltest", "after = " + strUrl);
            String[] sArray;
            try {
                int indexCallback = strUrl.indexOf(callbackUrl + "?");
                String sMsgResult = strUrl
                        .substring((indexCallback + (callbackUrl + "?")
                                .length()));
                // Two fixed callback addresses get their own parsers; any other callback uses the
                // generic parser below.
                if (callbackUrl.equals("http://news-callback.example/info.aspx")) {
                    handleDecodedResult(strUrl, sMsgResult);
                } else if (callbackUrl.equals("http://shop-callback.example/info.aspx")) {
                    handlePaymentResult(sMsgResult);
                } else {
                    sArray = sMsgResult.split("&");
                    String sResult = "";
                    String msg = "";
                    for (String s : sArray) {
                        // Parameters are matched by substring, and a later match overwrites an
                        // earlier one. Only "success", in any letter case, counts as success; a
                        // missing result parameter leaves "" and so reports failure.
                        if (s.contains("result=")) {
                            sResult = s.substring("result="
                                    .length());
                            sResult = sResult.toLowerCase();
                        }
                        if (s.contains("message=")) {
                            msg = s.substring("message="
                                    .length());
                        }
                    }

                    if (sResult.equals("success")) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("purchase_result", true);
                        returnIntent.putExtra("message", msg);
                        // Both outcomes use RESULT_OK; the boolean "purchase_result" extra carries
                        // the outcome.
                        setResult(RESULT_OK, returnIntent);
                    } else {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("purchase_result", false);
                        returnIntent.putExtra("message", msg);
                        setResult(RESULT_OK, returnIntent);
                    }
                    Log.d("payment", msg);
                }
            } catch (Exception e) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purchase_result", false);
                returnIntent.putExtra("message", "Protocal server error");
                setResult(RESULT_OK, returnIntent);
            }
            // Calls the Activity's own back handling and skips this class's onBackPressed, so the
            // title-based result cannot overwrite the result just set before the screen finishes.
            super.onBackPressed();
        }
    }

    /**
     * Parses the query for two groups of payment types; for any other paymentType no result is set
     * here. For 65 and 66, resultCode "200" means success, and the authorize code and transaction
     * id are added. For 64 and 144, a result of "success" in any case means success. Each
     * parameter goes to the first key in the else-if chain that it contains.
     */
    private void handlePaymentResult(String sResult) {
        if (paymentType == 65 || paymentType == 66) {
            String[] sArray = sResult.split("&");
            String resultCode = "";
            String msg = "";
            String authoriseCode = "";
            String transactionId = "";
            for (String s : sArray) {
                if (s.contains("resultCode=")) {
                    resultCode = s.substring("resultCode=".length());
                    resultCode = resultCode.toLowerCase();
                } else if (s.contains("message=")) {
                    msg = s.substring("message=".length());
                } else if (s.contains("authorizeCode=")) {
                    authoriseCode = s.substring("authorizeCode=".length());
                } else if (s.contains("transactionId=")) {
                    transactionId = s.substring("transactionId=".length());
                }
            }

            if (resultCode.equals("200")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purchase_result", true);
                returnIntent.putExtra("authrize", authoriseCode);
                returnIntent.putExtra("transactionId", transactionId);
                returnIntent.putExtra("message", msg);
                // The payment type is the result code here, unlike the RESULT_OK used by the
                // generic parser.
                setResult(paymentType, returnIntent);
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purchase_result", false);
                returnIntent.putExtra("message", msg);
                setResult(paymentType, returnIntent);
            }
        } else if (paymentType == 64 || paymentType == 144) {
            String[] sArray = sResult.split("&");
            String sResult2 = "";
            String msg = "";
            for (String s : sArray) {
                if (s.contains("result=")) {
                    sResult2 = s.substring("result=".length());
                    sResult2 = sResult2.toLowerCase();
                } else if (s.contains("message=")) {
                    msg = s.substring("message=".length());
                }
            }

            if (sResult2.equals("success")) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purchase_result", true);
                returnIntent.putExtra("message", msg);
                setResult(paymentType, returnIntent);
            } else {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purchase_result", false);
                returnIntent.putExtra("message", msg);
                setResult(paymentType, returnIntent);
            }
        }
    }

    /**
     * Reads result and message from the query in the same way as the generic branch of
     * handleCallbackUrl, reports them with RESULT_OK and then closes the screen. The decoded
     * address is only logged.
     */
    private void handleDecodedResult(String result, String sResult) {

        String strUrl = result;
        try {
            strUrl = URLDecoder.decode(strUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        strUrl = Html.fromHtml(strUrl).toString().replace("&amp;", "&");
        Log.d("urltest", "after = " + strUrl);
        String[] sArray;

        sArray = sResult.split("&");
        String sResult1 = "";
        String msg = "";
        for (String s : sArray) {
            if (s.contains("result=")) {
                sResult1 = s.substring("result=".length());
                sResult1 = sResult1.toLowerCase();
            }
            if (s.contains("message=")) {
                msg = s.substring("message=".length());
            }
        }

        if (sResult1.equals("success")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("purchase_result", true);
            returnIntent.putExtra("message", msg);
            setResult(RESULT_OK, returnIntent);
        } else {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("purchase_result", false);
            returnIntent.putExtra("message", msg);
            setResult(RESULT_OK, returnIntent);
        }
        super.onBackPressed();
    }
}
