/*
 * Handles a tap on a notification, unless the "willRead" preference is true. It takes a link from
 * the "scheme_open_app" extra and replaces it with the "link" field of the JSON in the
 * "com.parse.Data" extra when that extra is present. A link with the "melnevex" scheme is saved
 * under "SCHEME_HISTORY" in "my_prefs", and then the tab screen opens. Any other link goes to an
 * external viewer, with a store page as the fallback for some schemes. The activity then finishes.
 */
package melnevex.libv3.ui.base;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.parse.ParseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for push notifications: reads the notification's link and
 * routes the user into the app or opens the link with an external handler.
 */

public class NotificationActivity extends FragmentActivity {


    private Uri link;
    private String linkText = "";
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("gcm", "json receive ");

        SharedPreferences settings = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);

        // When "willRead" is true the notification is ignored and the activity just finishes; this
        // activity only ever stores false for it.
        boolean willRead = settings.getBoolean("willRead", false);

        if (!willRead) {

            if (getIntent().getExtras() != null) {
                //handle link: a GCM notification's, or a Parse push's (com.parse.Data)
                linkText = getIntent().getExtras().getString("scheme_open_app");
                String data = getIntent().getExtras().getString("com.parse.Data");
                if (data != null) {

                    try {
                        JSONObject json = new JSONObject(data);

                        Log.d("gcmactivity", "json " + json);
                        linkText = json.getString("link");
                        // The app open is recorded with Parse only after the JSON has yielded a
                        // link.
                        ParseAnalytics.trackAppOpened(getIntent());



                    } catch (JSONException e) {
                        // If the JSON is malformed or has no "link" field, linkText keeps the
                        // value from "scheme_open_app".
                        Log.d("gcm", "jsoncovert error");
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        Log.d("gcm", "NullPointerException: " + e.getMessage());
                        return;
                    }
                }


                // A missing or empty link closes the activity without opening anything.
                if (linkText != null && !"".equals(linkText)) {
                    link = Uri.parse(linkText);
                    // getScheme returns null for a link that has no scheme, so such a link goes to
                    // openExternalLink.
                    if ("melnevex".equals(link.getScheme())) {
                        SharedPreferences.Editor editor = getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
                        Log.d("gcmactivity", "link " + linkText);
                        editor.putString("SCHEME_HISTORY", linkText);
                        editor.putBoolean("willRead", false);
                        editor.commit();
                        openFragmentTabs();
                    } else {
                        openExternalLink();
                    }
                    finish();
                } else {
                    finish();
                }
            }
        }
        finish();
    }

    /**
     * Opens the link with whatever app handles ACTION_VIEW for it. If no app can, "melnevex.ais"
     * and "ais" links open one store listing and "me" links open another; any other scheme is only
     * logged.
     */
    private void openExternalLink() {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(link);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Log.d("gcm", "No application can handle this request." + "  Please install a webbrowser");
            e.printStackTrace();
            if ("melnevex.ais".equals(link.getScheme()) ||
                    "ais".equals(link.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnevex&hl=en"));
                startActivity(intent);
            } else if ("me".equals(link.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnevex.me&hl=en"));
                startActivity(intent);
            }
        }
    }

    private void openFragmentTabs() {
        // Uses the application context rather than this activity to start the tab screen.
        Intent intent = new Intent(getApplicationContext(), FragmentTabs.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onStart() {
        super.onStart();
        spiceManager.start(NotificationActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
