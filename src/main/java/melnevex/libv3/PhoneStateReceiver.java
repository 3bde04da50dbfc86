/*
 * Turns phone-state and outgoing-call broadcasts into call events delivered through empty hooks
 * that subclasses override. onReceive keeps the dialed number from outgoing-call broadcasts and
 * maps the state string of phone-state broadcasts to a TelephonyManager state, which
 * dispatchCallState compares with the last state seen. The tracking fields are static, so they
 * persist across the separate receiver instances created for each broadcast within one process and
 * are shared by every subclass.
 */
package melnevex.libv3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

public class PhoneStateReceiver extends BroadcastReceiver {
    /**
     * Starts as idle, so a first broadcast that reports idle fires no hook.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean wasRinging;
    /**
     * Start of the current call: ring time for incoming calls, off-hook time for outgoing ones.
     */
    private static Date stateChangedAt;
    private static String phoneNumber;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                Intent.ACTION_NEW_OUTGOING_CALL)) {
            // Only the number is kept here; the outgoing call is reported later, when the
            // phone-state broadcast reaches off-hook.
            phoneNumber = intent
                    .getExtras()
                    .getString(
                            Intent.EXTRA_PHONE_NUMBER);
        } else {
            String strState = intent.getExtras().getString(
                    TelephonyManager.EXTRA_STATE);
            String number = intent
                    .getExtras()
                    .getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // An unrecognised state string leaves 0, which equals CALL_STATE_IDLE, so it is
            // handled as idle.
            int state = 0;
            if (strState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (strState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (strState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            dispatchCallState(ctx, state, number);
        }
    }

    protected void onRinging(Context ctx, String number, Date start) {
    }

    protected void onOutgoingStarted(Context ctx, String number, Date start) {
    }

    protected void onIncomingCallEnded(Context ctx, String number,
                                       Date start, Date end) {
    }

    protected void onOutgoingCallEnded(Context ctx, String number,
                                       Date start, Date end) {
    }

    protected void onMissedCall(Context ctx, String number, Date start) {
    }

    public void dispatchCallState(Context ctx, int state, String number) {
        // Repeated broadcasts of the same state are ignored.
        if (lastCallState != state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    wasRinging = true;
                    stateChangedAt = new Date();
                    phoneNumber = number;
                    onRinging(ctx, phoneNumber, stateChangedAt);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook after ringing is an answered incoming call, so no hook fires and
                    // the ring time stays as the start; off-hook from idle is an outgoing call.
                    if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                        wasRinging = false;
                        stateChangedAt = new Date();
                        onOutgoingStarted(ctx, phoneNumber, stateChangedAt);
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Ringing then idle is a missed call; ringing, off-hook, idle is an ended
                    // incoming call because wasRinging stays true; idle, off-hook, idle is an
                    // ended outgoing call.
                    if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                        onMissedCall(ctx, phoneNumber, stateChangedAt);
                    } else if (wasRinging) {
                        onIncomingCallEnded(ctx, phoneNumber, stateChangedAt,
                                new Date());
                    } else {
                        onOutgoingCallEnded(ctx, phoneNumber, stateChangedAt,
                                new Date());
                    }
                    break;
            }
            // Recorded after the hooks run, so the comparisons above always see the previous
            // state.
            lastCallState = state;
        }
    }
}
