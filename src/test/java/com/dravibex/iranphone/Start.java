/*
 * The start: runs the app in Robolectric as Android launches it and prints what the screen shows.
 * mvn -B test -Dtest=Start [-Dlink=iranphone://setup?c=CODE]
 */
package com.dravibex.iranphone;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // With no -Dlink, or when Maven passes the property unexpanded as ${...}, the app starts
        // from its launcher intent; otherwise the link is opened as a VIEW intent.
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() || link.startsWith("${")
                ? RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage("com.dravibex.iranphone")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() brings the activity to resumed and visible before the screen is read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("== screen ==");
        for (String s : Screen.texts(a.getWindow().getDecorView())) System.out.println(s);
        // A dialog the launch opened is printed after the screen, but only while it is still
        // showing.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            System.out.println("== dialog ==");
            for (String s : Screen.texts(d.getWindow().getDecorView())) System.out.println(s);
        }
    }
}
