/*
 * Starts a purchase for a book by building a signed, form-encoded parameter string and handing it
 * either to an external app as a GET query or to the in-app BuyWebMaineView as post data. The
 * signature is a SHA-1 digest of the book code, app code, token, type and a fixed key string,
 * encoded by Base64Decoder.encode and sent as the signature parameter.
 */
package melnevex.lib.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import melnevex.lib.Base64Decoder;
import melnevex.lib.config.AppConfig;
import melnevex.lib.ui.BuyWebMaineView;

public class BuyUrlLauncher {

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static BuyUrlLauncher instance = new BuyUrlLauncher();

	private static URL serverUrl;
	
	public static BuyUrlLauncher getInstance() {
		return instance;
	}

	public BuyUrlLauncher() {
		try {
			serverUrl = new URL(AppConfig.paymentServiceUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: payType 0 opens checkoutUrl?appcode=...&paytype=0 in whatever app handles
	 * ACTION_VIEW; any other value opens BuyWebMaineView with url and postData extras, and its
	 * result returns to the activity under request code 64.
	 */
	public void openPurchase(Activity context, String bookCode, String type, String token, String issueCount, int payType) {
		String appCode = AppConfig.appFolderName;
		String signature = buildSignature(bookCode, appCode, token, type);
		String authUrl = AppConfig.checkoutUrl;
		
		Intent intent = new Intent(context.getApplicationContext(), BuyWebMaineView.class);
		StringBuilder builder = new StringBuilder();
		builder.append("appcode=" + URLEncoder.encode(appCode));
		builder.append("&type=" + URLEncoder.encode(type));
		builder.append("&code=" + URLEncoder.encode(token));
		builder.append("&issueCount=" + URLEncoder.encode(issueCount));
		// The book code is sent as username, and buildSignature puts it first in the signed text.
		builder.append("&username=" + URLEncoder.encode(bookCode));
		builder.append("&signature=" + URLEncoder.encode(signature));
		builder.append("&paytype=" + payType);
		
		if (payType == 0) {
			String url = authUrl + "?" + builder.toString();
			Intent intent2 = new Intent(Intent.ACTION_VIEW,  
		            Uri.parse(url));
			context.startActivity(intent2);
		} else {
			intent.putExtra("url", authUrl);
			intent.putExtra("postData", builder.toString());
			context.startActivityForResult(intent, 64);
		}
	}
	
	private String buildSignature(String bookCode, String appCode, String token, String type) {
		StringBuilder builder = new StringBuilder();
		builder.append(bookCode + appCode + token + type + "YOUR_SIGNATURE_KEY");
		String sha1 = "";
		try {
			sha1 = hashText(builder.toString(), "SHA1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sha1;
	}
	
	private String hashText(String text, String type) throws UnsupportedEncodingException {
        MessageDigest md;
        String value = "";
        try {
            md = MessageDigest.getInstance(type);
            // getBytes() with no argument uses the platform default charset, so the digest of
            // non-ASCII input depends on it.
            md.update(text.getBytes());
            value = Base64Decoder.encode(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return value;
    }
}
