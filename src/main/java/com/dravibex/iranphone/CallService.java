/*
 * Runs a foreground service whose background thread launches the native helper binary with a conf
 * written from the saved setup, waits for it to exit, then launches it again after a backoff. This
 * repeats until the service is destroyed or the setup is cleared. A main-looper handler drives a
 * recurring update check and a delayed VPN warning, fed by the default-network callback. A
 * self-renewing alarm through the boot receiver revives the service if it is killed. The static
 * start time and alive flag publish the current process state to other code, and RESTART kills the
 * running process so the loop relaunches it with fresh config.
 */
package com.dravibex.iranphone;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The helper: a foreground service that keeps the native calls program
 * running and starts it again whenever it stops. It also checks for app
 * updates and warns once when a VPN catches the app's traffic.
 */
public class CallService extends Service {

    /**
     * Action that, sent to an already running service, kills the current helper process so the
     * loop starts a new one reading the latest saved config.
     */
    static final String RESTART = "restart";

    private static final String CHANNEL = "helper";
    /**
     * Notification id for the VPN warning, distinct from 1 (the foreground notice) and 2 (the
     * update notice), so each can be replaced or cancelled on its own.
     */
    private static final int WARN_ID = 3;

    private WifiManager.MulticastLock multicast;
    private Thread loop;
    /**
     * Set only in onDestroy and read by the loop thread, hence volatile; it makes a process exit
     * caused by shutdown end the loop instead of restarting.
     */
    private volatile boolean stopping;
    /**
     * Written on the loop thread and read on the main thread, which destroys it on restart or
     * shutdown.
     */
    private volatile Process proc;
    /** Elapsed-realtime start of the live helper and whether it is alive. */
    static volatile long startedAt;
    /**
     * True just after the process starts, false once it exits or fails to start; volatile so
     * readers on other threads see the change without locking.
     */
    static volatile boolean alive;

    /** Brings the service up as a foreground service. */
    static void start(Context c) {
        c.startForegroundService(new Intent(c, CallService.class));
    }

    /**
     * One-shot alarm that wakes BootReceiver after the given delay; the
     * receiver re-arms it, so the service is restarted if it was killed.
     */
    static void armWatchdog(Context c, long delayMs) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        // The same request code and intent always name one alarm, and FLAG_UPDATE_CURRENT reuses
        // it, so each call reschedules that single alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(c, 7,
                new Intent(c, BootReceiver.class).setAction(BootReceiver.WATCHDOG),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Elapsed-realtime time is unaffected by wall-clock changes, and the idle variant lets the
        // alarm wake the device even in Doze.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs, pi);
    }

    /**
     * Started only through start commands; nothing binds to it.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // MIN: one quiet, permanent line — no sound, no badge.
        NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Calls helper", NotificationManager.IMPORTANCE_MIN);
        ch.setDescription("Shown while the calls helper runs. You can turn this off; the helper keeps running.");
        ch.setShowBadge(false);
        // After the first call, creating a channel with the same id keeps the user's own settings
        // for it, so repeated onCreate calls are harmless.
        nm.createNotificationChannel(ch);
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle("Ready for calls")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
        // API 34 needs a foreground service type; this one is special use.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else
            startForeground(1, n);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Not reference-counted, so the single release in onDestroy frees it however often acquire
        // ran. Holding it keeps multicast packets arriving on Wi-Fi while the helper runs.
        multicast = wm.createMulticastLock("iranphone");
        multicast.setReferenceCounted(false);
        multicast.acquire();
        // First update check ~90s after start, then every half hour (at most
        // one real check a day).
        handler.postDelayed(dailyCheck, 90 * 1000L);
        // Armed here as well as by the receiver, so a fresh start also schedules the first
        // watchdog tick.
        armWatchdog(this, 10 * 60_000L);
        // Callbacks arrive on the same main-looper handler that runs the VPN timer, so the VPN
        // flags are only touched from one thread.
        getSystemService(ConnectivityManager.class)
                .registerDefaultNetworkCallback(netCallback, handler);
    }

    /** A 30s grace for a VPN coming up, then one warning notification;
        cleared again when the VPN goes away. */
    private boolean vpnWarned;
    /**
     * vpnPending marks a warning scheduled but not yet shown; vpnWarned marks one shown. Both are
     * cleared only when the VPN is seen gone.
     */
    private boolean vpnPending;

    /**
     * Called on every capability change. When on, it schedules the warning once and ignores
     * repeats while pending or already warned. When off, it cancels the timer, resets both flags
     * and removes the notice, so the next VPN session can warn again.
     */
    private void vpnState(boolean on) {
        if (on) {
            if (vpnWarned || vpnPending) return;
            vpnPending = true;
            handler.postDelayed(warnVpn, 30_000L);
        } else {
            handler.removeCallbacks(warnVpn);
            vpnPending = vpnWarned = false;
            getSystemService(NotificationManager.class).cancel(WARN_ID);
        }
    }

    /**
     * Rechecks the active network when the grace ends, so a VPN that went away within the 30
     * seconds never triggers a warning.
     */
    private final Runnable warnVpn = () -> {
        vpnPending = false;
        if (Steps.notOnVpn(this) || vpnWarned) return;
        vpnWarned = true;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when a warning is actually posted; high importance lets it
        // appear as a heads-up.
        nm.createNotificationChannel(new NotificationChannel(
                "warnings", "Warnings", NotificationManager.IMPORTANCE_HIGH));
        PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nm.notify(WARN_ID, new Notification.Builder(this, "warnings")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Your VPN is catching Iran Phone - calls will break up. Tap to fix.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    };

    private final ConnectivityManager.NetworkCallback netCallback =
            new ConnectivityManager.NetworkCallback() {
                @Override public void onCapabilitiesChanged(Network nw, NetworkCapabilities caps) {
                    vpnState(caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
                @Override public void onLost(Network nw) { vpnState(false); }
            };

    /**
     * Declared after warnVpn and netCallback, but those only read it when they run, which is after
     * construction has finished.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself every 30 minutes, and checkForUpdateIfDue decides whether a real check
     * happens. Example: if the last check was 23.5 hours ago, this tick returns at once and the
     * next tick performs the check.
     */
    private final Runnable dailyCheck = new Runnable() {
        @Override public void run() {
            checkForUpdateIfDue();
            handler.postDelayed(this, 30 * 60 * 1000L);
        }
    };

    /** At most one check per day, and at most ONE notice per release. A
        failed check is not recorded, so it is tried again later. */
    private void checkForUpdateIfDue() {
        long now = System.currentTimeMillis();
        // The stored time is wall-clock milliseconds; 24 hours is 86,400,000 ms.
        if (now - Update.lastCheck(this) < 24 * 60 * 60 * 1000L) return;
        Context app = getApplicationContext();
        // Network work runs off the main thread, using the application context because the thread
        // can outlive this service.
        new Thread(() -> {
            try {
                Update.Info info = Update.check(app);
                // Recorded only after check returns without throwing, so an exception keeps the
                // old time and a later half-hour tick tries again.
                Update.setLastCheck(app, System.currentTimeMillis());
                if (info == null) return;
                // Published through a static field even when this release was already notified.
                Update.pending = info;
                // Comparing version codes gives one notice per release; a release with a different
                // code notifies again.
                if (Update.notifiedCode(app) == info.code) return;
                Update.setNotifiedCode(app, info.code);
                NotificationManager nm = app.getSystemService(NotificationManager.class);
                nm.createNotificationChannel(new NotificationChannel(
                        "updates", "App updates", NotificationManager.IMPORTANCE_DEFAULT));
                PendingIntent open = PendingIntent.getActivity(app, 1,
                        new Intent(app, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // The fixed id 2 makes a newer notice replace an older one instead of stacking.
                nm.notify(2, new Notification.Builder(app, "updates")
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle("Iran Phone update ready - tap to install")
                        .setContentText(info.notes.isEmpty() ? "Version " + info.name : info.notes)
                        .setContentIntent(open)
                        .setAutoCancel(true)
                        .build());
            } catch (Exception ignored) { /* tried again on a later check */ }
        }, "update-check").start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the first start command creates the loop thread. Later ones, including sticky
        // restarts with a null intent, leave it running unless the action is RESTART.
        if (loop == null) {
            loop = new Thread(this::run, "sipmini");
            loop.start();
        } else if (intent != null && RESTART.equals(intent.getAction())) {
            // Copied to a local because the loop thread can replace proc at any time.
            Process p = proc;
            if (p != null) p.destroy(); // watcher restarts it with any new config
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Body of the "sipmini" thread. Each pass rewrites the conf from saved settings, so a restart
     * picks up a new setup code. It ends when onDestroy sets stopping or the setup is cleared, and
     * then stops the service.
     */
    private void run() {
        long backoff = 2_000;
        // configured is rechecked on each pass, so clearing the setup ends the loop once the
        // current process exits.
        while (!stopping && Conf.configured(this)) {
            long started = SystemClock.elapsedRealtime();
            try {
                File conf = Conf.writeFile(this);
                File log = Conf.log(this);
                // Trimmed before each start note so the log stays bounded across many restarts.
                trim(log);
                note(log, "starting the calls helper (" + Conf.mode(this) + ")");
                // nativeLibraryDir is executable; the app's own dir is not
                String bin = getApplicationInfo().nativeLibraryDir + "/libsipmini.so";
                // Server mode passes only the conf path; any other mode puts a "client" argument
                // before it.
                ProcessBuilder pb = Conf.SERVER.equals(Conf.mode(this))
                        ? new ProcessBuilder(bin, conf.getPath())
                        : new ProcessBuilder(bin, "client", conf.getPath());
                // the helper reads local time from the phone's zone
                pb.environment().put("TZ", TimeZone.getDefault().getID());
                pb.directory(getFilesDir())
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
                proc = pb.start();
                // onDestroy may have run after the loop's check and before proc was stored, so it
                // could not kill this one.
                if (stopping) proc.destroy();
                // started is taken before the conf is written, so startedAt is slightly earlier
                // than the real process start.
                startedAt = started;
                alive = true;
                // Blocks this thread until the helper exits; onDestroy or a RESTART ends the wait
                // by destroying the process.
                int code = proc.waitFor();
                alive = false;
                // When onDestroy killed the process, leave without logging a restart.
                if (stopping) break;
                note(log, "the calls helper stopped (exit " + code + "), starting it again");
            } catch (Exception e) {
                alive = false;
                note(Conf.log(this), "could not start the calls helper: " + e);
            }
            // short-lived failures back off; a process that lived a while retries fast
            backoff = SystemClock.elapsedRealtime() - started > 60_000
                    ? 2_000 : Math.min(backoff * 2, 60_000);
            // A process that ran over 60 s resets the wait to 2 s; otherwise the wait doubles up
            // to 60 s. Example: quick failures in a row wait 4, 8, 16, 32, then 60 s.
            SystemClock.sleep(backoff);
        }
        alive = false;
        // Reached when the setup was cleared or stopping was set, after marking the helper not
        // alive.
        stopSelf();
    }

    /**
     * Appends one line stamped with the phone's local time; write errors are swallowed so logging
     * never breaks the loop.
     */
    private static void note(File log, String message) {
        try (FileOutputStream out = new FileOutputStream(log, true)) {
            out.write((new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
                            .format(new Date()) + " app: " + message + "\n").getBytes());
        } catch (IOException ignored) { }
    }

    private static void trim(File log) {
        // Only files of 1,000,000 bytes or more are cut, so the read below always has 200,000
        // bytes available.
        if (log.length() < 1_000_000) return;
        try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
            // keep only the last 200 KB, rewritten in place
            int keep = 200_000;
            byte[] tail = new byte[keep];
            // Example: a 1,200,000-byte log seeks to 1,000,000, reads the last 200,000 bytes,
            // truncates to zero and writes them back, leaving 200,000 bytes; the cut can fall
            // mid-line.
            f.seek(f.length() - keep);
            f.readFully(tail);
            f.setLength(0);
            f.write(tail);
        } catch (IOException ignored) { }
    }

    @Override
    public void onDestroy() {
        // Set first so the loop thread, woken by the process kill below, breaks out instead of
        // relaunching.
        stopping = true;
        handler.removeCallbacks(dailyCheck);
        handler.removeCallbacks(warnVpn);
        try {
            // Unregistering a callback that is not registered throws, so any failure here is
            // ignored.
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netCallback);
        } catch (Exception ignored) { }
        getSystemService(NotificationManager.class).cancel(WARN_ID);
        Process p = proc;
        if (p != null) p.destroy();
        // isHeld is checked so a lock that is not held is never released.
        if (multicast != null && multicast.isHeld()) multicast.release();
        alive = false;
        super.onDestroy();
    }
}
