package melnevex.libv3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import melnevex.lib.v3.audio.player.MusicService;

/**
 * Pauses the audio player when a headset is unplugged (ACTION_HEADSET_PLUG with state 0). The sticky
 * state delivered on registering is not an unplug.
 */
public class HeadSetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast() && intent.getIntExtra("state", -1) == 0) {
            MusicService.pauseInstance();
        }
    }
}
