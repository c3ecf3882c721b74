/*
 * Drives CallService the way Android would, through Host.services(), and checks the helper process
 * it launches by reading the app's log file. The tests cover which conf file each mode hands the
 * helper, and a RESTART intent that brings up a fresh helper or ends the service once the setup is
 * cleared. They also cover the titles the status screen cycles through as the helper comes and
 * goes, the details page and its log copy, the VPN warning notification, and the boot and watchdog
 * broadcasts. Waits on the helper go through until(), since it runs outside the main looper, while
 * screen changes are advanced with later().
 */
package com.dravibex.iranphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Jobs 4, 5, 6, 10 and 15: the calls helper kept running, and what shows it. */
public class ServiceTest extends Host {

    /**
     * Reads the whole log file; a missing or unreadable file reads as empty, so until() can poll
     * before the helper has written anything.
     */
    private static String log() {
        try { return new String(Files.readAllBytes(Conf.log(app()).toPath())); }
        catch (Exception e) { return ""; }
    }

    /**
     * Path of a conf file in the app's files directory, in the form the helper's log line names
     * it.
     */
    private static String conf(String name) { return new File(app().getFilesDir(), name).getPath(); }

    /**
     * Saves the setup, asks CallService to start, lets Android start it, then waits for both the
     * alive flag and the helper's first log line.
     */
    private CallService helper(String code) {
        setUp(code);
        CallService.start(app());
        CallService s = services();
        until("the helper runs", () -> CallService.alive && log().contains("sipmini:"));
        return s;
    }

    @Test
    public void helperRunsWithTheConfRestartsOnANewOneAndEndsWhenCleared() {
        CallService s = helper(CLIENT);
        String log = log();
        String line = "sipmini: client mode, read " + conf("client.conf")
                + ": LINPHONE_USER LINPHONE_PASSWORD LINPHONE_DOMAIN\n";
        // The helper logs the conf path and the keys it read, in file order, and the app's start
        // line must come before it.
        assertTrue(log, log.indexOf(" app: starting the calls helper (client)\n") < log.indexOf(line));

        setUp(code("MODE=client", "LINPHONE_USER=carol"));
        app().startService(new Intent(app(), CallService.class).setAction(CallService.RESTART));
        services();
        // The new conf has only LINPHONE_USER, so a line ending right after that key shows the
        // restarted helper read the new file; the replaced helper's exit is logged too.
        until("a fresh helper with the new conf", () -> log().contains(conf("client.conf") + ": LINPHONE_USER\n"));
        assertTrue(log().contains("the calls helper stopped (exit "));

        Conf.clear(app());
        app().startService(new Intent(app(), CallService.class).setAction(CallService.RESTART));
        services();
        // With no setup left, a restart ends with the service stopping itself and the alive flag
        // cleared.
        until("the loop ends", () -> shadowOf(s).isStoppedBySelf());
        assertFalse(CallService.alive);
    }

    @Test
    public void serverModeGivesTheConfAlone() {
        helper(SERVER);
        assertTrue(log(), log().contains("sipmini: server mode, read " + conf("sipmini.conf") + ": S24_PASSWORD"));
    }

    @Test
    public void titleFollowsTheHelper() {
        MainActivity a = status(CLIENT);
        // Before Android starts the service the title reads Reconnecting…; once the helper is
        // alive, each 2 s of main-looper time moves it on to Starting…, then Ready for calls, and
        // back to Reconnecting… after the service is destroyed.
        assertTrue(shown(a).startsWith("IRAN PHONE\nReconnecting…\nThis is the phone you carry."));
        services();
        until("the helper runs", () -> CallService.alive);
        later(Duration.ofSeconds(2));
        assertTrue(shown(a).startsWith("IRAN PHONE\nStarting…"));
        later(Duration.ofSeconds(2));
        assertTrue(shown(a).startsWith("IRAN PHONE\nReady for calls"));
        stopService();
        later(Duration.ofSeconds(2));
        assertTrue(shown(a).startsWith("IRAN PHONE\nReconnecting…"));
    }

    @Test
    public void detailsShowTheLastLinesCopyTheLogAndReconnect() throws Exception {
        setUp(CLIENT);
        allowSteps();
        StringBuilder old = new StringBuilder();
        // Writes 200 old lines before launch; the details page shows only old 197 to old 200
        // before the new timestamped entries, while Copy log starts at old 3, so old 1 and old 2
        // are left out of both.
        for (int i = 1; i <= 200; i++) old.append("old ").append(i).append('\n');
        Files.write(Conf.log(app()).toPath(), old.toString().getBytes());
        MainActivity a = launch();
        services();
        until("the helper runs", () -> log().contains("sipmini:"));
        tap(a, "Technical details");
        String page = shown(a);
        // Timestamps are matched as dd/dd dd:dd followed by two spaces before the app: tag.
        assertTrue(page, page.matches("(?s).*Reconnect\nold 197\nold 198\nold 199\nold 200\n\\d\\d/\\d\\d \\d\\d:\\d\\d "
                + " app: starting the calls helper \\(client\\)\nsipmini: client mode, read .*"));
        tap(a, "Copy log");
        String copied = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.matches("(?s)old 3\n.*\nold 200\n\\d\\d/\\d\\d \\d\\d:\\d\\d  app: starting.*sipmini: client.*"));
        tap(a, "Reconnect");
        // Reconnect only queues a RESTART start request, which stays there because services() is
        // not called again.
        assertEquals(CallService.RESTART, shadowOf(app()).getNextStartedService().getAction());
    }

    @Test
    public void vpnHeldPast30sWarnsOnceAndGoingAwayCancels() {
        CallService.start(app());
        services();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The service registers a network callback when it starts; the test calls that callback
        // directly with VPN capabilities.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);

        cb.onCapabilitiesChanged(cm.getActiveNetwork(), vpn);
        // After 29 s of VPN there is no notification 3 yet; a repeated capability change does not
        // restart the 30 s count, so 2 s more is enough to raise the warning.
        later(Duration.ofSeconds(29));
        assertNull(shadowOf(nm).getNotification(3));
        cb.onCapabilitiesChanged(cm.getActiveNetwork(), vpn);
        later(Duration.ofSeconds(2));
        assertEquals("Your VPN is catching Iran Phone - calls will break up. Tap to fix.",
                shadowOf(nm).getNotification(3).extras.getString("android.title"));
        nm.cancel(3);
        // Once cancelled, the same VPN spell never warns again, even after 31 s.
        cb.onCapabilitiesChanged(cm.getActiveNetwork(), vpn);
        later(Duration.ofSeconds(31));
        assertNull("warned once", shadowOf(nm).getNotification(3));

        // onLost ends the spell, so the next VPN sighting warns again after 31 s, and a loss while
        // the warning shows cancels it.
        cb.onLost(cm.getActiveNetwork());
        cb.onCapabilitiesChanged(cm.getActiveNetwork(), vpn);
        later(Duration.ofSeconds(31));
        assertTrue(shadowOf(nm).getNotification(3) != null);
        cb.onLost(cm.getActiveNetwork());
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void bootAndWatchdogStartTheServiceOnlyWhenSetUpAndStepsDone() {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        Intent watchdog = new Intent(app(), BootReceiver.class).setAction(BootReceiver.WATCHDOG);
        // The first boot comes before setup and the watchdog before the steps are allowed, so
        // neither starts the service nor schedules an alarm.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        setUp(CLIENT);
        app().sendBroadcast(watchdog);
        idle();
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(alarms.peekNextScheduledAlarm());

        allowSteps();
        // Once set up with both steps done, boot starts the service but schedules no alarm.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(CallService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());

        // The watchdog starts the service and sets the next watchdog alarm 10 minutes ahead on the
        // elapsed-realtime clock; firing that alarm starts the service again.
        app().sendBroadcast(watchdog);
        idle();
        assertEquals(CallService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60_000L, next.triggerAtTime);
        alarms.fireAlarm(next);
        idle();
        assertEquals(CallService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
