/*
 * Receives the status broadcast of the session committed in Update.install and turns it into
 * something the user sees.
 */
package com.dravibex.iranphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * The installer's verdict arrives here.
 *
 * A pending confirmation is shown to the user; success clears the last
 * error; everything else is stored in Update.lastError as text the user can
 * read, and Update.hook is run.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    @SuppressWarnings("deprecation") // getParcelableExtra(String) is deprecated from API 33
    public void onReceive(Context ctx, Intent intent) {
        // A missing status counts as a plain failure and ends in the generic message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // With no confirm intent, nothing is shown and no error is recorded.
            if (confirm != null) {
                // Needed because a receiver's context has no activity task to start the screen in.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(confirm); } catch (Exception e) {
                    fail("Android didn't show the confirm screen. Open Iran Phone and try again.");
                }
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Update.lastError = null;
            return;
        }
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            fail("The update was cancelled.");
            return;
        }
        // Every other status is reported the same way.
        fail("Android couldn't install the update. Try again later.");
    }

    private static void fail(String msg) {
        Update.lastError = msg;
        // Copying the hook into a local first means another thread clearing it between the check
        // and the call can't cause a NullPointerException.
        Runnable h = Update.hook;
        if (h != null) h.run();
    }
}
