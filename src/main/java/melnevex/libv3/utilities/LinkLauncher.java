package melnevex.libv3.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link (the app's or the reader's share page) in the app that handles it, usually the
 * browser.
 */
public class LinkLauncher {

    private final Activity activity;

    public LinkLauncher(Activity activity) {
        this.activity = activity;
    }

    public void open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        activity.startActivity(intent);
    }
}
