package melnevex.jobs.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import melnevex.libv3.R;
import melnevex.libv3.ui.base.BuyWebMainView;
import melnevex.server.ServerCalls;

/**
 * Robolectric's WebView loads nothing, so this plays the browser for the app's payment page (BuyWebMainView): it
 * fetches the page the app loaded from the stand-in server, follows its redirects, and hands each page start and the
 * final page's title to the app's own WebViewClient and WebChromeClient, as a device's WebView would.
 */
final class WebPayment {

    private WebPayment() {
    }

    /** Starts the payment page the app asked for and browses it until it finishes or shows its last page. */
    static Activity browse(Intent started) throws Exception {
        Activity page = Robolectric.buildActivity(BuyWebMainView.class, started).setup().get();
        WebView web = (WebView) page.findViewById(R.id.web_view);
        ShadowWebView browser = shadowOf(web);
        String url = browser.getLastLoadedUrl();
        for (int hop = 0; hop < 5 && !page.isFinishing(); hop++) {
            browser.getWebViewClient().onPageStarted(web, url, null);
            if (page.isFinishing()) break;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            if (c.getResponseCode() / 100 == 3) {
                url = new URL(new URL(url), c.getHeaderField("Location")).toString();
                continue;
            }
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(new String(ServerCalls.read(c.getInputStream()), "UTF-8"));
            browser.getWebChromeClient().onReceivedTitle(web, title.find() ? title.group(1) : "");
            browser.getWebViewClient().onPageFinished(web, url);
            break;
        }
        return page;
    }
}
