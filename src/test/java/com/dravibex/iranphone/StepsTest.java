/*
 * Walks the two setup steps on MainActivity, notifications first and then the battery-optimisation
 * exemption. It also tests Steps' VPN helpers against fake installed apps. install() adds a
 * package to the shadow package manager and, with vpn, registers a service for the VpnService
 * intent. alwaysOn() writes the always_on_vpn_app secure setting, which the VPN rules check ahead
 * of installed apps.
 */
package com.dravibex.iranphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 3: the setup steps; and the VPN rules they rest on. */
public class StepsTest extends Host {

    /** An installed app; with vpn, one that offers a VpnService. */
    static void install(String pkg, boolean vpn) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(p);
        if (!vpn) return;
        ResolveInfo r = new ResolveInfo();
        r.serviceInfo = new ServiceInfo();
        r.serviceInfo.packageName = pkg;
        r.serviceInfo.name = pkg + ".Vpn";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent(VpnService.SERVICE_INTERFACE), r);
    }

    static void alwaysOn(String pkg) {
        Settings.Secure.putString(app().getContentResolver(), "always_on_vpn_app", pkg);
    }

    @Test
    public void stepsAskThenMoveOnWhenGranted() {
        setUp(CLIENT);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertTrue(shown(a).startsWith("0 OF 2 DONE\nAlmost ready"));
        assertTrue(shown(a).contains("1\nAllow notifications"));
        Object last = null;
        // The first two taps each make a new POST_NOTIFICATIONS request; the third makes none and
        // opens the app's notification settings instead.
        for (int ask = 0; ask < 2; ask++) {
            tap(a, "Allow");
            assertNotSame(last, last = shadowOf(a).getLastRequestedPermission());
            assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    shadowOf(a).getLastRequestedPermission().requestedPermissions);
        }
        // Drains the activities started so far, so the next one read is the one the third tap
        // opens.
        while (shadowOf(a).getNextStartedActivity() != null) { }
        tap(a, "Allow");
        assertSame(last, shadowOf(a).getLastRequestedPermission());
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Android's answer is delivered by hand under Steps.NOTIFY_REQUEST, after which the screen
        // moves on to step 2.
        a.onRequestPermissionsResult(Steps.NOTIFY_REQUEST,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(shown(a), shown(a).startsWith("1 OF 2 DONE"));
        assertTrue(shown(a).contains("2\nLet it run in the background"));
        tap(a, "Allow");
        // Step 2 asks the system to exempt this package, named by a package: URI.
        Intent battery = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + a.getPackageName(), battery.getDataString());

        shadowOf(app().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // The exemption is only noticed on resume, which then shows the finished page.
        c.pause().resume();
        idle();
        assertTrue(shown(a), shown(a).contains("You can close this app."));
    }

    @Test
    public void helpNamesTheDetectedAppElseTheInstalledOnesElseTheGenericWords() {
        install("com.windscribe.vpn", false);
        install("moe.nb4a", false);
        alwaysOn("ch.protonvpn.android");
        // With an always-on app that has its own help, only its row comes back: name, steps,
        // screenshot name and caption. With true, the always-on app is passed over and the
        // installed listed apps are returned, and a row may lack a screenshot and caption.
        List<String[]> rows = Steps.help(app(), false);
        assertEquals(1, rows.size());
        assertArrayEquals(new String[]{"Proton VPN", "Proton VPN: Settings > Split tunneling > "
                + "Excluded apps, then add Iran Phone and Voice SIP Agent.", "vpn_proton",
                "In Proton VPN it looks like this:"}, rows.get(0));

        rows = Steps.help(app(), true);
        assertEquals(2, rows.size());
        assertEquals("Windscribe", rows.get(0)[0]);
        assertArrayEquals(new String[]{"NekoBox", "NekoBox: Route/Settings > Apps VPN mode > "
                + "Bypass, then tick Iran Phone and Voice SIP Agent.", null, null}, rows.get(1));

        // An unlisted always-on app gives four rows: generic steps with no name first, then
        // example rows, the last being Happ.
        alwaysOn("org.example.unlisted");
        rows = Steps.help(app(), false);
        assertEquals(4, rows.size());
        assertNull(rows.get(0)[0]);
        assertTrue(rows.get(0)[1].endsWith("then add Iran Phone and Voice SIP Agent."));
        assertArrayEquals(new String[]{"Happ", null, "vpn_happ",
                "For example, in Happ it looks like this:"}, rows.get(3));
    }

    @Test
    public void vpnAppIsTheAlwaysOnOneElseMullvadElseTheOnlyOne() {
        // No VPN apps gives null, and the app's own package is not counted, so one other VPN app
        // is the answer. Two make it ambiguous, Mullvad wins among several, and an always-on app
        // overrides them all.
        assertNull(Steps.vpnApp(app()));
        install(app().getPackageName(), true);
        install("com.v2ray.ang", true);
        assertEquals("com.v2ray.ang", Steps.vpnApp(app()));
        install("app.hiddify.com", true);
        assertNull("two apps, no answer", Steps.vpnApp(app()));
        install("net.mullvad.mullvadvpn", true);
        assertEquals("net.mullvad.mullvadvpn", Steps.vpnApp(app()));
        alwaysOn("com.happproxy");
        assertEquals("com.happproxy", Steps.vpnApp(app()));
    }
}
