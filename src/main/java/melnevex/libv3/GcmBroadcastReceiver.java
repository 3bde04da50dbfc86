package melnevex.libv3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands every received intent to GCMIntentServiceNewVersion and keeps the device awake until the
 * service calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver
        extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Explicitly specify that GCMIntentServiceNewVersion will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMIntentServiceNewVersion.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // Reports success back to the broadcast sender.
        setResultCode(Activity.RESULT_OK);
    }
}
