package melnevex.libv3.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands a magazine over to another app of the family through that app's deep link
 * ("<scheme>://magazine/<code>", the form DeepLinkRouter reads).
 */
public class ShareLinkHelper {
    private final Activity activity;

    public ShareLinkHelper(Activity activity) {
        this.activity = activity;
    }

    public void open(String appScheme, String magazineCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appScheme + "://magazine/" + magazineCode));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, appScheme + " is not installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
