/*
 * Restarts the helper service whenever this receiver is woken, but only when a setup is saved and
 * every setup step's live check passes. On the watchdog action it also re-arms the ten-minute
 * alarm, so the chain of wake-ups continues only while setup stays complete.
 */
package com.dravibex.iranphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Brings the helper back when the system wakes this receiver, or on the
 * ten-minute watchdog alarm, which re-arms itself. Only while the device is
 * set up and every step is done; otherwise there is nothing to run.
 */
public class BootReceiver extends BroadcastReceiver {

    static final String WATCHDOG = "com.dravibex.iranphone.WATCHDOG";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean configured = Conf.configured(context);
        boolean set = configured && Steps.allDone(context);
        String action = intent.getAction();
        Log.i("IranPhone", "BootReceiver " + action + " configured="
                + configured + " steps=" + set);
        if (!set) return;
        CallService.start(context);
        if (WATCHDOG.equals(action)) {
            CallService.armWatchdog(context, 10 * 60_000L);
        }
    }
}
