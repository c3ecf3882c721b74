/*
 * Defines the setup checklist as steps, each pairing a live check with an action that opens the
 * matching prompt or settings screen. allDone runs every check and decides whether the boot
 * receiver starts the helper. The rest builds VPN help: it guesses which VPN app is in use, picks
 * split-tunnelling instructions and screenshot names from the table, and opens that app or the
 * system VPN settings.
 */
package com.dravibex.iranphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The things setup must leave in place, each with a live check and a fix,
 * plus the split-tunnelling help for VPN users.
 */
final class Steps {

    interface Check { boolean done(Context c); }
    interface Fix { void run(Activity a); }
    interface Words { String get(Context c); }

    static final class Step {
        final String title;
        final Words why;
        final Words button;
        final Check check;
        final Fix fix;
        /**
         * Wraps fixed strings in Words lambdas that ignore the context; the other constructor
         * takes text that can vary with the context, such as the setup mode.
         */
        Step(String title, String why, String button, Check check, Fix fix) {
            this(title, c -> why, c -> button, check, fix);
        }
        Step(String title, Words why, Words button, Check check, Fix fix) {
            this.title = title; this.why = why; this.button = button;
            this.check = check; this.fix = fix;
        }
    }

    /** {package, name, split-tunnelling path ("%s" = the apps to leave out),
     *  screenshot drawable name or ""} for each known VPN app. */
    static final String[][] VPNS = {
        {"net.mullvad.mullvadvpn", "Mullvad",
         "Settings (the gear) > Split tunneling > turn it on > tap + next to %s.", "vpn_mullvad"},
        {"ch.protonvpn.android", "Proton VPN",
         "Settings > Split tunneling > Excluded apps, then add %s.", "vpn_proton"},
        {"com.windscribe.vpn", "Windscribe",
         "Preferences > Split tunneling > choose Exclusive mode, then add %s.", "vpn_windscribe"},
        {"com.v2ray.ang", "v2rayNG",
         "Settings > Per-app proxy: turn it on, choose Bypass mode, then tick %s.", "vpn_v2rayng"},
        {"com.happproxy", "Happ",
         "Settings > Per-app proxy > Bypass, then tick %s.", "vpn_happ"},
        {"app.hiddify.com", "Hiddify",
         "Settings > Per-app proxy > Exclude selected apps, then tick %s.", "vpn_hiddify"},
        {"moe.nb4a", "NekoBox",
         "Route/Settings > Apps VPN mode > Bypass, then tick %s.", ""},
    };

    /** The apps the VPN must leave out, by setup mode. */
    static String apps(Context c) {
        // Client mode names one pair of apps; any other mode, including none saved, names the
        // other pair.
        if (Conf.CLIENT.equals(Conf.mode(c))) return "Iran Phone and Linphone";
        return "Iran Phone and Voice SIP Agent";
    }

    static String explain(Context c) {
        return "Calls must go straight to our server inside Iran. A VPN sends "
                + "them abroad and back, so they break up. The fix is "
                + "\"split tunnelling\": telling the VPN to leave some apps "
                + "out. Leave out " + apps(c) + ".";
    }

    /**
     * Any lookup failure, including a missing package, counts as not installed.
     */
    private static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * Linear search of the table; returns null when the package is not listed.
     */
    private static String[] known(String pkg) {
        for (String[] vpn : VPNS) if (vpn[0].equals(pkg)) return vpn;
        return null;
    }

    /** The VPN help rows: just the detected VPN app when it is a known one
     *  (unless {@code noDetect}), else the known ones installed, else the
     *  generic instruction followed by a few examples. */
    static List<String[]> help(Context c, boolean noDetect) {
        // There are three outcomes. A listed detected app gives one row. No detected app gives one
        // row per listed app that is installed. Otherwise the generic text is followed by three
        // sample rows.
        String split = apps(c);
        List<String[]> rows = new ArrayList<>();
        String live = noDetect ? null : vpnApp(c);
        if (live != null && known(live) != null) {
            String[] vpn = known(live);
            rows.add(entry(vpn, split, "In " + vpn[1] + " it looks like this:"));
            return rows;
        }
        // A detected but unlisted app skips the installed scan and goes straight to the generic
        // rows.
        if (live == null) {
            for (String[] vpn : VPNS)
                if (installed(c, vpn[0]))
                    rows.add(entry(vpn, split, "In " + vpn[1] + " it looks like this:"));
            if (!rows.isEmpty()) return rows;
        }
        // The generic row has only text: its name, screenshot and caption are null.
        rows.add(new String[]{null, "In your VPN app look for \"Split tunnelling\", "
                + "\"Excluded apps\" or \"Per-app proxy\" (pick \"Bypass\"), "
                + "then add " + split + ".", null, null});
        // Every sample is in the table with a screenshot name, so known() never returns null here
        // and vpn[3] is never empty.
        String[] sample = {"net.mullvad.mullvadvpn", "ch.protonvpn.android", "com.happproxy"};
        for (String pkg : sample) {
            String[] vpn = known(pkg);
            // Sample rows carry no instruction text, only a name, a screenshot and a caption.
            rows.add(new String[]{vpn[1], null, vpn[3],
                    "For example, in " + vpn[1] + " it looks like this:"});
        }
        return rows;
    }

    /** {name, the words, screenshot (or null), screenshot title} for one VPN. */
    private static String[] entry(String[] vpn, String split, String shot) {
        // The path's %s is filled with the apps to leave out. An empty screenshot name yields null
        // for both the screenshot and its caption.
        return new String[]{vpn[1], vpn[1] + ": "
                + String.format(vpn[2], split), vpn[3].isEmpty() ? null : vpn[3],
                vpn[3].isEmpty() ? null : shot};
    }

    /** The button label naming the detected VPN app when it is a known one. */
    static String openVpnLabel(Context c) {
        String pkg = vpnApp(c);
        String[] vpn = pkg == null ? null : known(pkg);
        // Gives the listed name, a generic label when an unlisted app is detected, or the settings
        // label when none is.
        if (vpn != null) return "Open " + vpn[1];
        return pkg != null ? "Open your VPN app" : "Open VPN settings";
    }

    /** Opens the detected VPN app, or Android's VPN settings otherwise. */
    static void openVpn(Activity a) {
        String pkg = vpnApp(a);
        // Falls back to the system VPN settings when no app is detected or it has no launcher
        // activity.
        Intent launch = pkg == null ? null : a.getPackageManager().getLaunchIntentForPackage(pkg);
        a.startActivity(launch != null ? launch : new Intent(Settings.ACTION_VPN_SETTINGS));
    }

    /** True when the active network has no VPN transport. */
    static boolean notOnVpn(Context c) {
        ConnectivityManager cm = c.getSystemService(ConnectivityManager.class);
        Network net = cm.getActiveNetwork();
        // With no active network or no capabilities, this reports not on a VPN.
        NetworkCapabilities caps = net == null ? null : cm.getNetworkCapabilities(net);
        return caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /** The package of the VPN app in use when it can be told: the always-on
     *  app, else Mullvad if installed, else the only other VPN-service app,
     *  else null. */
    static String vpnApp(Context c) {
        try {
            // Reads the always-on VPN setting by its raw key; when access is denied, the
            // installed-app scan decides.
            String always = Settings.Secure.getString(
                    c.getContentResolver(), "always_on_vpn_app");
            if (always != null && !always.isEmpty()) return always;
        } catch (SecurityException ignored) { }
        String only = null;
        boolean several = false;
        // Scans every app that offers a VpnService, skipping this app. The package of the table's
        // first entry wins wherever it is in the list; otherwise a second distinct package means
        // no answer. Example: services from A and A give A; from A and B give null.
        for (ResolveInfo r : c.getPackageManager().queryIntentServices(
                new Intent(VpnService.SERVICE_INTERFACE), 0)) {
            String pkg = r.serviceInfo.packageName;
            if (pkg.equals(c.getPackageName())) continue;
            if ("net.mullvad.mullvadvpn".equals(pkg)) return pkg;
            // Several services from the same package still count as one app.
            if (only != null && !only.equals(pkg)) several = true; // several, no answer
            only = pkg;
        }
        return several ? null : only;
    }

    static boolean allDone(Context c) {
        // Stops at the first failing check; it returns true only when every check passes.
        for (Step s : ALL) if (!s.check.done(c)) return false;
        return true;
    }

    /**
     * Request code passed with the notification permission prompt so the result callback can match
     * it.
     */
    static final int NOTIFY_REQUEST = 1;

    /** Order = the order the user meets them in setup. */
    static final Step[] ALL = {
            new Step("Allow notifications",
                    "Iran Phone shows one quiet status notification so Android "
                            + "won't turn it off. You can hide it later.",
                    "Allow",
                    c -> Build.VERSION.SDK_INT < 33
                            || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED,
                    a -> {
                        // Ask with the system prompt twice; after that only the
                        // app's notification settings can turn it on.
                        int asked = a.getSharedPreferences("steps", Context.MODE_PRIVATE).getInt("notifyAsked", 0);
                        // The count lives in the "steps" preferences, separate from setup, so
                        // clearing the setup does not reset it. Example: the first two taps show
                        // the system prompt (asked 0, then 1); the third and later open the app's
                        // notification settings. Below API 33 the check passes without a runtime
                        // permission.
                        if (asked < 2) {
                            // The count is saved before asking, so a dismissed prompt still uses
                            // up one of the two tries.
                            a.getSharedPreferences("steps", Context.MODE_PRIVATE).edit()
                                    .putInt("notifyAsked", asked + 1).apply();
                            a.requestPermissions(
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_REQUEST);
                            return;
                        }
                        // Opens the notification settings for this app's own package.
                        a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
                    }),

            new Step("Let it run in the background",
                    "Otherwise the phone puts Iran Phone to sleep and calls stop "
                            + "coming through. Tap Allow on the next screen.",
                    "Allow",
                    c -> c.getSystemService(PowerManager.class)
                            .isIgnoringBatteryOptimizations(c.getPackageName()),
                    a -> {
                        try {
                            // The direct prompt may not open on some devices, so any failure falls
                            // back to the full battery optimization list, where the user finds the
                            // app themselves.
                            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + a.getPackageName())));
                        } catch (Exception e) {
                            // no direct prompt here: open the battery list instead
                            a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        }
                    }),
    };
}
