/*
 * Keeps the setup in private preferences as a mode plus a conf body of KEY=value lines, parsed
 * from a pasted base64 setup code. The body can be saved, queried by key and written out as the
 * file the native helper reads. A saved mode is what counts as configured, and saving a new setup
 * resets the finishing-checklist flag.
 */
package com.dravibex.iranphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The stored client.conf / sipmini.conf lines and whether setup is complete. */
final class Conf {

    static final String SERVER = "server";
    static final String CLIENT = "client";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("setup", Context.MODE_PRIVATE);
    }

    static boolean configured(Context c) { return mode(c) != null; }
    static String mode(Context c) { return prefs(c).getString("mode", null); }
    static String body(Context c) { return prefs(c).getString("body", ""); }

    /** Validates a pasted setup code; returns the mode, or null if invalid.
        Appends the non-MODE lines (the conf body) to {@code body}. */
    static String parse(String code, StringBuilder body) {
        String text;
        try {
            text = new String(Base64.decode(code.trim(),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        String mode = null;
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("MODE=")) {
                // A later MODE= line overrides an earlier one.
                mode = line.substring("MODE=".length());
            } else if (line.matches("[A-Z0-9_]+=.*")) {
                body.append(line).append('\n');
            } else {
                return null; // garbage line — refuse the whole code
            }
        }
        if (SERVER.equals(mode) && body.indexOf("S24_PASSWORD=") < 0) return null;
        if (!SERVER.equals(mode) && !CLIENT.equals(mode)) return null;
        return mode;
    }

    static void save(Context c, String mode, String body) {
        // Removing finish_done makes a newly saved setup go through the finishing checklist again.
        prefs(c).edit().putString("mode", mode).putString("body", body).remove("finish_done").apply();
    }

    /** The value of one key in the saved config body, or null if missing or empty. */
    static String value(Context c, String key) {
        // The first matching line wins. Matching uses key plus "=" as a prefix, so a key never
        // matches a longer name that only starts with it.
        for (String line : body(c).split("\\r?\\n")) {
            if (line.startsWith(key + "=")) {
                String v = line.substring(key.length() + 1).trim();
                return v.isEmpty() ? null : v;
            }
        }
        return null;
    }

    /** Whether the finishing checklist was completed. */
    static boolean finishDone(Context c) {
        return prefs(c).getBoolean("finish_done", false);
    }

    /** Saves the finishing checklist outcome. */
    static void setFinishDone(Context c, boolean done) {
        prefs(c).edit().putBoolean("finish_done", done).apply();
    }

    /** Forgets the whole setup. */
    static void clear(Context c) {
        prefs(c).edit().clear().apply();
    }

    /** Writes the conf file the helper reads; returns it. */
    static File writeFile(Context c) throws IOException {
        // The file name depends on the mode, and each call replaces the whole file with the
        // current body.
        File f = new File(c.getFilesDir(), SERVER.equals(mode(c)) ? "sipmini.conf" : "client.conf");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(body(c).getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    static File log(Context c) { return new File(c.getFilesDir(), "sipmini.log"); }
}
