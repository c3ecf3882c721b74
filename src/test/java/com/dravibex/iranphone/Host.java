/*
 * What Android does around the app on a phone, for the tests: it starts the services the app asks
 * for, with the calls helper unpacked in nativeLibraryDir, and it runs the main looper.
 */
package com.dravibex.iranphone;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Subclasses inherit the Robolectric runner and the reset after each test; the helpers are static,
 * while the service controller and start counter belong to each test instance.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * Both are built by code(), so they are URL-safe Base64 setup codes, ready to paste or to put
     * in a link.
     */
    static final String CLIENT = code("MODE=client", "LINPHONE_USER=alice",
            "LINPHONE_PASSWORD=secret", "LINPHONE_DOMAIN=sip.example");
    static final String SERVER = code("MODE=server", "S24_PASSWORD=s24", "VSA_SERVER=sip.example.net",
            "VSA_PORT=5060", "VSA_USER=bob", "VSA_PASSWORD=hunter2", "VSA_TARGET=alice");

    /**
     * The single CallService the test created; null until services() sees a start request, and
     * null again after stopService().
     */
    private ServiceController<CallService> service;
    /**
     * Start ids passed to startCommand, counting up from 1 in each test instance.
     */
    private int startId;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** A setup code of these lines. */
    static String code(String... lines) {
        // Joins the lines with newlines, encodes them as UTF-8, then as Base64 in the URL-safe
        // alphabet with no padding and no line wraps.
        return Base64.encodeToString(String.join("\n", lines).getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Saves a setup as the app does once it is accepted. */
    static void setUp(String code) {
        StringBuilder body = new StringBuilder();
        // Conf.parse returns the mode and fills body with the settings lines it keeps, as
        // SetupTest shows, and both go to Conf.save.
        Conf.save(app(), Conf.parse(code, body), body.toString());
    }

    /** The user allows both setup steps. */
    static void allowSteps() {
        // The two steps are the notification permission and the battery-optimisation exemption,
        // both granted on the shadows rather than through the screen.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
    }

    /**
     * Builds the activity from the app's own launcher intent, and setup() runs it through create,
     * start and resume until it is visible.
     */
    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()))
                .setup().get();
    }

    /** The status screen of a phone set up with this code, every step done. */
    static MainActivity status(String code) {
        setUp(code);
        allowSteps();
        return launch();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void later(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void until(String what, BooleanSupplier condition) {
        // Real time bounds the wait: each pass drains the main looper, checks, then sleeps 20 ms
        // so threads outside the looper can progress; an interrupt ends the wait and falls through
        // to the failure.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        fail("never happened: " + what);
    }

    static View screen(Activity a) { return a.getWindow().getDecorView(); }

    static String shown(Activity a) { return String.join("\n", Screen.texts(screen(a))); }

    static void tap(Activity a, String text) {
        View v = Screen.find(screen(a), text);
        assertNotNull("no " + text + " on the screen", v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing counts; one already dismissed reads as null.
        return d != null && d.isShowing() ? d : null;
    }

    /**
     * Needs a dialog on screen, as do answer() and dialogText(), since both use dialog() without a
     * null check.
     */
    static String dialogText() { return String.join("\n", Screen.texts(dialog().getWindow().getDecorView())); }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Android's part: each service start and stop the app asked for. */
    CallService services() {
        // Points nativeLibraryDir at the directory given by the stubs system property before the
        // service is created, so the service finds the calls helper there.
        app().getApplicationInfo().nativeLibraryDir = System.getProperty("stubs");
        Intent i;
        // Drains every queued start request: the first creates the service with its intent, and
        // each one then gets onStartCommand with a new start id.
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(CallService.class, i).create();
            service.withIntent(i).startCommand(0, ++startId);
        }
        // One queued stop request destroys the service, and only after all starts are handled.
        if (shadowOf(app()).getNextStoppedService() != null && service != null) stopService();
        // Returns the live service, or null if nothing was ever started.
        return service == null ? null : service.get();
    }

    void stopService() {
        if (service != null) service.destroy();
        service = null;
    }

    @After
    public void reset() {
        // Static state on CallService and Update outlives a test, so it is cleared here for the
        // next one.
        stopService();
        CallService.alive = false;
        CallService.startedAt = 0;
        Update.pending = null;
        Update.lastError = null;
        Update.hook = null;
    }
}
