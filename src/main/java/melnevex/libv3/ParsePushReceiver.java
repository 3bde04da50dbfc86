package melnevex.libv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import melnevex.libv3.ui.base.NotificationActivity;

/**
 * Parse's push receiver: shows the push as a notification, and when the user opens it, hands the
 * push (its "com.parse.Data") to NotificationActivity, which routes the link.
 */
public class ParsePushReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected Class<? extends Activity> getActivity(Context context, Intent intent) {
        return NotificationActivity.class;
    }
}
