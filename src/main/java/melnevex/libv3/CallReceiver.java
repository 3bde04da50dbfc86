/*
 * Pauses the music service when a call starts ringing or an outgoing call begins, and resumes it
 * when the call ends or is missed if it was playing before. PhoneStateReceiver decides which call
 * transition happened and calls these hooks; each one runs the superclass hook first, then acts on
 * the MusicService static instance. The wasPlayingMusic flag carries the playing state from the
 * start hooks to the end hooks.
 */
package melnevex.libv3;

import android.content.Context;

import java.util.Date;

import melnevex.lib.v3.audio.player.MusicService;

public class CallReceiver extends PhoneStateReceiver {
    /**
     * Written by onRinging and onOutgoingStarted and read by the three end hooks; it keeps its
     * previous value when no service instance exists at call start.
     */
    private boolean wasPlayingMusic = false;

    @Override
    protected void onIncomingCallEnded(Context ctx, String number,
                                       Date start, Date end) {
        super.onIncomingCallEnded(ctx, number, start, end);
        try {
            if (wasPlayingMusic)
                MusicService.playInstance();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onRinging(Context ctx, String number, Date start) {
        super.onRinging(ctx, number, start);
        try {
            // With no instance the flag is left as it was, yet pauseInstance is still called; any
            // exception is swallowed so it does not propagate out of the receiver.
            if (MusicService.getInstance() != null) {
                if (MusicService.getInstance().isPlaying())
                    wasPlayingMusic = true;
                else
                    wasPlayingMusic = false;
            }
            MusicService.pauseInstance();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {
        super.onMissedCall(ctx, number, start);
        try {
            // A missed call resumes music in the same way as an ended call.
            if (wasPlayingMusic)
                MusicService.playInstance();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start,
                                       Date end) {
        super.onOutgoingCallEnded(ctx, number, start, end);
        try {
            if (wasPlayingMusic)
                MusicService.playInstance();
        } catch (Exception e) {

        }
    }

    @Override
    protected void onOutgoingStarted(Context ctx, String number, Date start) {
        super.onOutgoingStarted(ctx, number, start);
        try {
            if (MusicService.getInstance() != null) {
                if (MusicService.getInstance().isPlaying())
                    wasPlayingMusic = true;
                else
                    wasPlayingMusic = false;
            }
            MusicService.pauseInstance();
        } catch (Exception e) {

        }
    }

}
