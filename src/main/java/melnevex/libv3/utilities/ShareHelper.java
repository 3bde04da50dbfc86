/*
 * Shares a book's link by email, Twitter or SMS. Each share method gives a ShareCallback to
 * fetchUrlAndShare. That method starts the SpiceManager with the activity, requests the item URL
 * for the code chosen in the constructor, and passes the URL string to the callback before asking
 * the manager to stop. The callback builds and launches the intent for its channel, with its own
 * fallback when no app can take it. If the request fails, nothing is shared and the manager is
 * asked to stop.
 */
package melnevex.libv3.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import melnevex.libv3.service.shop.BookInfo;
import melnevex.libv3.service.shop.ObItemUrlCore;
import melnevex.libv3.service.shop.ObServiceContext;

public class ShareHelper {
    /**
     * One manager per helper; it is started on every share and asked to stop after every result.
     */
    private SpiceManager spiceManager = null;
    private Activity activity  = null;
    private BookInfo book = null;
    private int codeType;
    private String code = "";


    public ShareHelper(Activity activity, BookInfo book, int codeType) {
        spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
        this.activity = activity;
        this.book = book;
        this.codeType = codeType;

        // codeType 1 shares the book's code and any other value its head code; the same codeType
        // is also sent with the URL request.
        if(codeType == 1)
            this.code = book.getCode();
        else
            this.code = book.getHeadCode();
    }

    public void shareByEmail(){
        fetchUrlAndShare(new ShareCallback() {
            @Override
            public void handle(String message) {
                // A generic send intent, so any app taking plain text can handle it, not only
                // email; the text is just the fetched URL.
                Intent testIntent = new Intent(Intent.ACTION_SEND);
                testIntent.putExtra(Intent.EXTRA_TITLE, "Melnevex");
                testIntent.putExtra(Intent.EXTRA_TEXT, message);
                testIntent.setType("text/plain");
                try {
                    activity.startActivity(testIntent);
                } catch (ActivityNotFoundException ex) {
                    // Shown only when no installed app can handle a plain-text send.
                    AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                    adb.setTitle(Html.fromHtml("<font color='#000000'>You don't have email application!</font>"));
                    adb.setMessage("Please install some application email..");
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert1 = adb.create();
                    alert1.show();
                }


            }
        });

    }

    public void shareByTwitter() {
        fetchUrlAndShare(new ShareCallback() {
            @Override
            public void handle(String message) {
                Intent testIntent = new Intent(Intent.ACTION_SEND);
                testIntent.putExtra(Intent.EXTRA_TITLE, message);
                testIntent.putExtra(Intent.EXTRA_TEXT, message);
                testIntent.setType("text/plain");
                // Limiting the package aims at the Twitter app; if it is missing, the catch below
                // opens the web tweet page instead.
                testIntent.setPackage("com.twitter.android");
                try {
                    activity.startActivity(testIntent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = null;
                    try {
                        // Both the URL and the book's code are UTF-8 URL-encoded into the text and
                        // t query parameters. t uses getCode even when codeType picked the head
                        // code.
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message, "UTF-8") +"&t="+ URLEncoder.encode(book.getCode(), "UTF-8")));
                    } catch (UnsupportedEncodingException encExp) {
                        encExp.printStackTrace();
                    }
                    activity.startActivity(intent);
                }

            }
        });

    }

    public void shareByLine(){
        fetchUrlAndShare(new ShareCallback() {
            @Override
            public void handle(String message) {

                try {
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    // An sms: URI with no number opens a messaging app with the URL prefilled as
                    // sms_body; any exception on launch becomes a toast.
                    smsIntent.setData(Uri.parse("sms:"));
                    smsIntent.putExtra("sms_body", message);
                    activity.startActivity(smsIntent);
                }
                catch(Exception e){
                    Toast.makeText(activity, "Something went wrong while share via SMS.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void fetchUrlAndShare(final ShareCallback callback){
        // Started on every share because each result path asks the manager to stop afterwards.
        spiceManager.start(activity);

        // Uses the code and codeType fixed in the constructor, so every share from one helper asks
        // for the same item URL.
        SpringAndroidSpiceRequest request = ObServiceContext.getInstance().requestItemUrl(codeType, code);

        spiceManager.execute(request, new RequestListener() {
            @Override
            public void onRequestSuccess(Object o) {
                handleUrl((ObItemUrlCore) o);
            }

            @Override
            public void onRequestFailure(SpiceException e) {
                // The failure is only logged; the callback is not called, so the user sees no
                // share.
                Log.d("testurl", "fail");
                spiceManager.shouldStop();
            }

            public void handleUrl(ObItemUrlCore url){
                Log.d("testurl", ""+url.getUrl());
                // The URL string is passed on unchanged as the share message, and the manager is
                // asked to stop only after the callback returns.
                callback.handle(url.getUrl());
                spiceManager.shouldStop();
            }
        });
    }

    /**
     * Receives the fetched item URL; each implementation launches the actual share.
     */
    public interface ShareCallback{
        void handle(String url);
    }
}
