/*
 * Checks a fixed JSON address for a newer version, downloads the apk it names into the cache while
 * hashing it, and commits that apk through a PackageInstaller session. The calls run in order:
 * check, then download with the returned Info, then install with the returned File. Each step
 * deletes the cached apk when it fails, and install deletes it in every case. Failures the user
 * should see are thrown as Fail with readable text, and the installer's final verdict arrives
 * later as a broadcast.
 */
package com.dravibex.iranphone;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/**
 * In-app updates: fetches update.json, downloads the apk it names, verifies
 * it against the published SHA-256 and hands it to the system package
 * installer.
 */
final class Update {

    static final String UPDATE_URL = "https://updates.example/app/update.json";

    /** Action of the broadcast the installer sends its result with. */
    static final String ACTION_RESULT = "com.dravibex.iranphone.UPDATE_RESULT";

    /**
     * Applies to connecting and to each read, so a stalled server fails after 10 seconds instead
     * of blocking the caller.
     */
    private static final int TIMEOUT_MS = 10000;
    /** Upper limit on a downloaded apk, so a wrong address can't fill the
        disk. */
    private static final long MAX_BYTES = 200L << 20;

    /**
     * These are read and written from different threads; volatile makes each write visible to the
     * others without locking.
     */
    static volatile Info pending;
    static volatile String lastError;
    static volatile Runnable hook;

    /**
     * Every stored value below shares this one private file; apply() writes asynchronously, so a
     * new value is visible in memory at once but may not be on disk yet.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    static long lastCheck(Context ctx) {
        return prefs(ctx).getLong("last", 0);
    }

    static void setLastCheck(Context ctx, long t) {
        prefs(ctx).edit().putLong("last", t).apply();
    }

    /**
     * Returns 0 while nothing has been stored yet.
     */
    static int notifiedCode(Context ctx) {
        return prefs(ctx).getInt("notified", 0);
    }

    static void setNotifiedCode(Context ctx, int code) {
        prefs(ctx).edit().putInt("notified", code).apply();
    }

    /** The version code of what is installed; Integer.MAX_VALUE if it can't
        be read, so no update is offered then. */
    static int installedCode(Context ctx) {
        try {
            return (int) ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    static final class Info {
        int code;
        String name, apk, sha256, notes;
    }

    /** A refusal the user should actually be told about, in words. */
    static final class Fail extends Exception {
        Fail(String m) { super(m); }
    }

    /**
     * Both update.json and the apk are fetched through here, so the https rule and timeouts apply
     * to each; caches are off so a stale update.json is never reused.
     */
    private static HttpURLConnection open(String url) throws Exception {
        // https only, refused with a message the user can read.
        if (url == null || !url.startsWith("https://"))
            throw new Fail("That update address isn't secure, so it was refused.");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setUseCaches(false);
        return c;
    }

    /** Fetches update.json and decides whether it is newer. null = you are
        up to date. Throws if the file can't be fetched or parsed. */
    static Info check(Context ctx) throws Exception {
        HttpURLConnection c = open(UPDATE_URL);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + c.getResponseCode());
            // getURL() reports the final address after redirects are followed, so this catches a
            // redirect that left https.
            if (!"https".equals(c.getURL().getProtocol()))
                throw new IOException("redirected off https");
            StringBuilder sb = new StringBuilder();
            // The reader decodes across reads, so a character split between two stays whole.
            try (Reader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                char[] b = new char[4096];
                int n;
                // Text stops growing once it reaches 64 KiB; the chunk read at that point is
                // dropped and the loop ends, so an oversized response is cut short before parsing.
                while ((n = in.read(b)) > 0 && sb.length() < 65536)
                    sb.append(b, 0, n);
            }
            JSONObject j = new JSONObject(sb.toString());
            Info i = new Info();
            // getInt and getString throw when a key is missing or mistyped, so an incomplete file
            // makes check throw rather than return null.
            i.code = j.getInt("versionCode");
            i.name = j.optString("versionName", String.valueOf(i.code));
            i.apk = j.getString("apk");
            i.sha256 = j.getString("sha256").trim().toLowerCase(Locale.US);
            i.notes = j.optString("notes", "");
            // The digest must be exactly 64 lowercase hex characters, the form hex produces from a
            // 32-byte SHA-256.
            if (!i.apk.startsWith("https://") || !i.sha256.matches("[0-9a-f]{64}"))
                return null; // a malformed file means "no update", not "install this"
            // Only a strictly greater code counts; an equal code means the installed build is
            // current.
            return i.code > installedCode(ctx) ? i : null;
        } finally {
            c.disconnect();
        }
    }

    interface Progress { void percent(int p); /* -1 = length unknown */ }

    /** Downloads into the cache and verifies the SHA-256 before returning.
        The file is deleted on any failure, so a half-checked apk is never
        left where an installer could find it. */
    static File download(Context ctx, Info info, Progress prog) throws Exception {
        // A fixed name means each download replaces the previous one and cleanup can find it; the
        // delete removes any leftover first.
        File out = new File(ctx.getCacheDir(), "iran-phone-update.apk");
        out.delete();
        HttpURLConnection c = open(info.apk);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new Fail("The update file couldn't be downloaded. Try again later.");
            if (!"https".equals(c.getURL().getProtocol()))
                // A redirect off https is refused.
                throw new Fail("That update address isn't secure, so it was refused.");
            // This is -1 when the server sends no length, which makes every progress report -1.
            long total = c.getContentLengthLong();
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = c.getInputStream();
                 OutputStream w = new FileOutputStream(out)) {
                byte[] b = new byte[32768];
                long got = 0;
                int n, last = -1;
                while ((n = in.read(b)) > 0) {
                    w.write(b, 0, n);
                    md.update(b, 0, n);
                    got += n;
                    // Checked after the write, so up to one 32 KiB buffer past the
                    // 209,715,200-byte limit can reach disk before the file is deleted.
                    if (got > MAX_BYTES)
                        throw new Fail("The update file is too big, so it was refused.");
                    // Example: 52,428,800 of 104,857,600 bytes gives 50. The callback fires only
                    // when the value changes, so a known length gives at most about 101 calls and
                    // an unknown one a single -1 call.
                    int p = total > 0 ? (int) (got * 100 / total) : -1;
                    if (p != last && prog != null) prog.percent(last = p);
                }
            }
            if (!hex(md.digest()).equals(info.sha256)) {
                out.delete();
                throw new Fail("The update file didn't pass its safety check, "
                        + "so it wasn't installed.");
            }
            return out;
        } catch (Fail f) {
            out.delete();
            throw f;
        } catch (Exception e) {
            out.delete();
            throw new Fail("The update couldn't be downloaded. "
                    + "Check your connection and try again.");
        } finally {
            c.disconnect();
        }
    }

    /** Hands a verified file to a package installer session and commits it.
        The result arrives at UpdateReceiver. The file is deleted afterwards
        either way. */
    static void install(Context ctx, File apk) throws Exception {
        try {
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            // Sessions left over from earlier attempts are abandoned first.
            for (PackageInstaller.SessionInfo s : pi.getMySessions()) {
                // Failures here are ignored so one stuck session can't block a fresh attempt.
                try { pi.abandonSession(s.getSessionId()); } catch (Exception ignored) {}
            }
            PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            p.setAppPackageName(ctx.getPackageName());
            p.setSize(apk.length());
            // From API 31 the session asks to update without the confirm screen; where the system
            // still insists, the receiver gets STATUS_PENDING_USER_ACTION instead.
            if (Build.VERSION.SDK_INT >= 31)
                p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int id = pi.createSession(p);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream w = s.openWrite("iran-phone.apk", 0, apk.length())) {
                    byte[] b = new byte[65536];
                    int n;
                    while ((n = in.read(b)) > 0) w.write(b, 0, n);
                    // Forces the written bytes to storage before the session is committed.
                    s.fsync(w);
                }
                // Using the session id as request code keeps each session's PendingIntent
                // distinct, and FLAG_MUTABLE lets the installer add its status extras to the
                // intent.
                PendingIntent cb = PendingIntent.getBroadcast(ctx, id,
                        new Intent(ctx, UpdateReceiver.class).setAction(ACTION_RESULT),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                // The watchdog is armed before the commit.
                CallService.armWatchdog(ctx, 20000L);
                s.commit(cb.getIntentSender());
            }
        } catch (Exception e) {
            // Every exception, including one from the session itself, becomes the same readable
            // Fail; the original cause is not kept.
            throw new Fail("Android wouldn't start the update. Try again.");
        } finally {
            // Runs on success too, because once written the session holds its own copy of the
            // bytes.
            apk.delete();
        }
    }

    /**
     * Uses the same fixed name download writes to.
     */
    static void cleanup(Context ctx) {
        new File(ctx.getCacheDir(), "iran-phone-update.apk").delete();
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // %02x on a byte prints its unsigned value, so -1 becomes ff and 32 digest bytes give 64
        // lowercase characters.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
