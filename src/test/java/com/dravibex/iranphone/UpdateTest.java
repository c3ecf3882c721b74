/*
 * Runs the app's update flow against a local python update-server process that serves files from a
 * temporary directory. The Installer shadow replaces PackageInstaller.Session, so tests can read
 * the bytes the app streams in and fire the status IntentSender it commits with. Its static fields
 * are cleared before each test. Each test calls publish to place an apk and update.json on the
 * server, then drives MainActivity, Update.check or CallService and checks shown text, installer
 * state or notifications.
 */
package com.dravibex.iranphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Jobs 12, 13 and 14, against the update server stand-in. */
@Config(shadows = UpdateTest.Installer.class)
public class UpdateTest extends Host {

    /** The installer's part: keeps what the app wrote and the IntentSender for its verdict. */
    @Implements(PackageInstaller.Session.class)
    public static class Installer extends ShadowPackageInstaller.ShadowSession {
        /**
         * A fresh buffer is stored on every openWrite, so only the last session write is kept;
         * null means nothing was written in this test.
         */
        static ByteArrayOutputStream written;
        /**
         * Null until commit runs; verdict() fires it to act as the installer's answer, and a test
         * can assert that no install was committed.
         */
        static IntentSender verdict;

        /**
         * The name, offset and length are ignored; everything the app writes goes into the buffer.
         */
        @Implementation @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            return written = new ByteArrayOutputStream();
        }

        @Implementation @Override
        protected void commit(IntentSender statusReceiver) { verdict = statusReceiver; }
    }

    private static Process server;
    private static File site;
    /**
     * 300,000 zero bytes; tests only compare them byte for byte or through their SHA-256.
     */
    private static final byte[] APK = new byte[300_000];

    @BeforeClass
    public static void serve() throws Exception {
        // The app subdirectory holds the two files that publish writes, so they appear under app/
        // on the server.
        site = Files.createTempDirectory("site").toFile();
        new File(site, "app").mkdir();
        // The error stream is merged into the output so that a startup error shows up as the first
        // line read below.
        server = new ProcessBuilder("python3", System.getProperty("stubs") + "/update-server",
                System.getProperty("stub.dir"), site.getPath()).redirectErrorStream(true).start();
        // Blocks until the server prints a line; end of stream or any line not starting with
        // "serving" fails the whole class.
        String said = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (said == null || !said.startsWith("serving")) fail("update server: " + said);
    }

    @AfterClass
    public static void stop() { server.destroy(); }

    /**
     * The fields are static and shared by every test, so clearing them stops an earlier install
     * from satisfying a later wait.
     */
    @Before
    public void fresh() { Installer.written = null; Installer.verdict = null; }

    /** Puts an apk and an update.json naming it on the server. */
    static void publish(int code, String apk, String sha256) throws Exception {
        // The file served as v.apk always holds APK; the apk argument only goes into the JSON, so
        // the http case below still serves the same bytes.
        Files.write(new File(site, "app/v.apk").toPath(), APK);
        // The version name comes from the code, so code 2 gives "1.2", which is the "Version 1.2"
        // the card shows.
        Files.write(new File(site, "app/update.json").toPath(), String.format("{\"versionCode\": %d, "
                + "\"versionName\": \"1.%d\", \"apk\": \"%s\", \"sha256\": \"%s\", \"notes\": \"Clearer calls\"}",
                code, code, apk, sha256).getBytes());
    }

    static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Two uppercase hex digits per digest byte (0x0a becomes "0A"), so 64 characters;
        // substring(1) leaves 63 for the short-hash case.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02X", x));
        return s.toString();
    }

    static final String APK_URL = "https://updates.example/app/v.apk";

    private static MainActivity card(ActivityController<MainActivity> c) {
        // setup() takes the activity through create, start and resume before the wait for the
        // card.
        MainActivity a = c.setup().get();
        until("the update card", () -> shown(a).contains("UPDATE AVAILABLE"));
        return a;
    }

    private static void verdict(int status, Intent extras) throws Exception {
        // This needs a committed session, since it uses Installer.verdict. EXTRA_STATUS is added
        // to the given extras, and idle() lets the app handle the broadcast before the next
        // assertion.
        Installer.verdict.sendIntent(app(), 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        idle();
    }

    @Test
    public void newerReleaseShowsTheCard() throws Exception {
        publish(2, APK_URL, sha(APK));
        MainActivity a = card(Robolectric.buildActivity(MainActivity.class));
        assertTrue(shown(a).startsWith("UPDATE AVAILABLE\nVersion 1.2\nClearer calls\nUpdate\nIRAN PHONE"));
    }

    @Test
    public void checkOffersOnlyANewerHttpsApkWithAFullHash() throws Exception {
        publish(1, APK_URL, sha(APK));
        assertNull("same version", Update.check(app()));
        publish(2, "http://updates.example/app/v.apk", sha(APK));
        assertNull("http apk", Update.check(app()));
        publish(2, APK_URL, sha(APK).substring(1));
        assertNull("short hash", Update.check(app()));
        publish(2, APK_URL, sha(APK));
        assertEquals(2, Update.check(app()).code);
        // Without update.json the server answers 404, which check reports as an IOException with
        // the message "HTTP 404".
        new File(site, "app/update.json").delete();
        try { Update.check(app()); fail(); } catch (java.io.IOException e) { assertEquals("HTTP 404", e.getMessage()); }
    }

    @Test
    public void updateAsksForThePermissionThenInstallsAndReportsTheVerdicts() throws Exception {
        publish(2, APK_URL, sha(APK));
        // Without install permission, tapping Update must first show the dialog that leads to the
        // settings screen.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        MainActivity a = card(c);
        tap(a, "Update");
        assertTrue(dialogText().startsWith("Allow updates"));
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());

        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, a pause and resume lets the install go ahead without another
        // tap.
        c.pause().resume();
        until("the install is committed", () -> Installer.verdict != null
                && shown(a).contains("Almost done. Tap Update if Android asks you to confirm."));
        assertArrayEquals(APK, Installer.written.toByteArray());
        // The cache directory is empty, so no downloaded apk is left behind after the bytes reach
        // the session.
        assertEquals(0, a.getCacheDir().list().length);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // On pending user action, the app must start the confirm intent carried in EXTRA_INTENT.
        verdict(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app()).getNextStartedActivity().getAction());
        verdict(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertTrue(shown(a).contains("Clearer calls\nThe update was cancelled.\nTry again"));

        tap(a, "Try again");
        until("committed again", () -> shown(a).contains("Almost done."));
        verdict(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, new Intent());
        assertTrue(shown(a).contains("Android couldn't install the update. Try again later.\nTry again"));
        tap(a, "Try again");
        until("committed again", () -> shown(a).contains("Almost done."));
        verdict(PackageInstaller.STATUS_SUCCESS, new Intent());
        // On success, no error is recorded and the card keeps its "Almost done." text.
        assertNull(Update.lastError);
        assertTrue(shown(a).contains("Almost done."));
    }

    @Test
    public void badHashOrHttpErrorShowsItsMessage() throws Exception {
        // The digest of one zero byte can't match the served APK, so the hash check rejects the
        // download.
        publish(2, APK_URL, sha(new byte[1]));
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity a = card(Robolectric.buildActivity(MainActivity.class));
        tap(a, "Update");
        String safety = "The update file didn't pass its safety check, so it wasn't installed.";
        until("the safety message", () -> shown(a).contains(safety + "\nTry again"));
        assertEquals(0, a.getCacheDir().list().length);
        // With the apk gone, the retry fails while downloading, and no session is ever committed.
        new File(site, "app/v.apk").delete();
        tap(a, "Try again");
        until("the download message", () ->
                shown(a).contains("The update file couldn't be downloaded. Try again later.\nTry again"));
        assertNull(Installer.verdict);
    }

    @Test
    public void serviceNotifiesANewReleaseOnceADay() throws Exception {
        publish(2, APK_URL, sha(APK));
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        CallService.start(app());
        services();
        // At 89 seconds there is no notice yet; the extra second reaches the 90-second mark where
        // the check runs.
        later(Duration.ofSeconds(89));
        assertNull(shadowOf(nm).getNotification(2));
        later(Duration.ofSeconds(1));
        until("the update notice", () -> shadowOf(nm).getNotification(2) != null);
        assertEquals("Iran Phone update ready - tap to install",
                shadowOf(nm).getNotification(2).extras.getString("android.title"));
        nm.cancel(2);
        publish(3, APK_URL, sha(APK));
        // Version 3 is published, but within the same day no second notice may appear; the sleep
        // and idle give background work time to post one if it wrongly did.
        later(Duration.ofHours(23));
        Thread.sleep(500);
        idle();
        assertNull("one check a day", shadowOf(nm).getNotification(2));
        // A day on the wall clock, which Robolectric's clock leaves alone.
        Update.setLastCheck(app(), Update.lastCheck(app()) - 24 * 3_600_000L);
        // With the recorded check moved back a day, half an hour more on the scheduler clock is
        // enough for the next check to run.
        later(Duration.ofMinutes(30));
        until("the next day's notice", () -> shadowOf(nm).getNotification(2) != null);
        // The pending release now carries version name 1.3 from the second publish.
        assertEquals("Version 1.3", "Version " + Update.pending.name);
    }
}
