/*
 * Checks the status screen a configured phone shows with both steps done. It covers the finish
 * card with its masked password and Copy buttons, opening Linphone and its fallbacks, the Voice
 * SIP Agent settings file written to Downloads, the VPN warning and help, and reset. Each test
 * starts from status() in Host, which saves the setup, allows both steps and launches; text is
 * read through shown() and taps go by visible label.
 */
package com.dravibex.iranphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8, 9 and 11: the status screen's finish card, settings file, VPN help and reset. */
public class StatusTest extends Host {

    @Test
    public void finishCardShowsCopiesAndHidesTheValues() {
        MainActivity a = status(CLIENT);
        String page = shown(a);
        assertTrue(page, page.contains("Finish setup\nAdd a “third-party SIP account” in Linphone with these."
                + " Tap Copy, then paste.\nUsername\nalice\nCopy\nPassword\n••••••••\nCopy\nDomain\nsip.example"));
        assertFalse(page.contains("secret"));
        ((ViewGroup) Screen.find(screen(a), "••••••••").getParent().getParent()).getChildAt(1).performClick();
        ClipData clip = a.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("secret", clip.getItemAt(0).getText().toString());
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        // tap() takes the first Copy shown, which belongs to the username.
        tap(a, "Copy");
        assertEquals("alice", a.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());

        // Done hides the card, and the link beneath brings it back.
        tap(a, "Done");
        assertFalse(shown(a).contains("Finish setup"));
        tap(a, "Show the finish-setup values again");
        assertTrue(shown(a).contains("Finish setup"));
    }

    @Test
    public void openTheOtherAppElseItsDownloadPageElseSaySo() {
        MainActivity a = status(CLIENT);
        tap(a, "Open Linphone");
        // Without Linphone installed and with no DOWNLOAD_PAGE value, only a toast appears.
        assertEquals("Install Linphone first", ShadowToast.getTextOfLatestToast());

        // Adding DOWNLOAD_PAGE to the saved body makes the button open that page; once a launcher
        // activity for org.linphone resolves, it opens Linphone instead.
        Conf.save(a, "client", Conf.body(a) + "DOWNLOAD_PAGE=https://get.example/linphone\n");
        tap(a, "Open Linphone");
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://get.example/linphone", page.getDataString());

        ResolveInfo r = new ResolveInfo();
        r.activityInfo = new ActivityInfo();
        r.activityInfo.packageName = "org.linphone";
        r.activityInfo.name = "org.linphone.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.linphone"), r);
        tap(a, "Open Linphone");
        assertEquals("org.linphone", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void settingsFileReplacesTheEarlierCopyInDownloads() throws Exception {
        MainActivity a = status(SERVER);
        ContentResolver resolver = a.getContentResolver();
        Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        // An earlier copy, as Android's media store keeps it: the folder with a trailing slash.
        ContentValues earlier = new ContentValues();
        earlier.put(MediaStore.Downloads.DISPLAY_NAME, "Iran Phone - Voice SIP Agent settings.json");
        earlier.put(MediaStore.Downloads.RELATIVE_PATH, "Download/");
        // An earlier copy sits under Download/; saving must leave exactly one row of that name
        // with a new id, so the old row is replaced rather than reused.
        Uri old = resolver.insert(downloads, earlier);

        tap(a, "Save settings file for Voice SIP Agent");
        assertTrue(shown(a).contains("Saved in Downloads. In Voice SIP Agent: Settings tab > "
                + "Configuration file > Import from file, pick it, confirm."));
        try (Cursor c = resolver.query(downloads, new String[] {MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=?",
                new String[] {"Iran Phone - Voice SIP Agent settings.json"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertNotEquals(ContentUris.parseId(old), c.getLong(0));
            Uri file = ContentUris.withAppendedId(downloads, c.getLong(0));
            JSONObject json;
            try (InputStream in = resolver.openInputStream(file)) {
                json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            JSONObject sip = json.getJSONObject("sip");
            // The port comes out as the JSON number 5060, not as the text from the code.
            assertEquals(5060, sip.get("port"));
            assertEquals("sip.example.net bob hunter2",
                    sip.get("server") + " " + sip.get("user") + " " + sip.get("password"));
            assertEquals("alice", json.getJSONObject("routing").get("target"));
        }
    }

    @Test
    public void noSettingsFileWithoutANumericPort() {
        // VSA_PORT=50x is not numeric: the finish card still shows, but the save button does not.
        MainActivity a = status(code("MODE=server", "S24_PASSWORD=s", "VSA_SERVER=h", "VSA_PORT=50x",
                "VSA_USER=u", "VSA_PASSWORD=p", "VSA_TARGET=t"));
        assertTrue(shown(a).contains("Finish setup"));
        assertFalse(shown(a).contains("Save settings file for Voice SIP Agent"));
    }

    @Test
    public void onAVpnTheWarningNamesTheAppElseTheNoteHasTheHowPanel() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        // The always-on setting names Proton VPN, so the warning gives its exact steps, a
        // screenshot and a button to the system VPN settings.
        StepsTest.alwaysOn("ch.protonvpn.android");
        MainActivity a = status(SERVER);
        String page = shown(a);
        assertTrue(page, page.contains("YOUR VPN IS IN THE WAY\nCalls will break up"));
        assertTrue(page.contains("Proton VPN: Settings > Split tunneling > Excluded apps, then add "
                + "Iran Phone and Voice SIP Agent.\nIn Proton VPN it looks like this:"));
        assertFalse(page.contains("Using a VPN?"));
        ImageView shot = Screen.first(screen(a), ImageView.class);
        assertNotNull(shot);
        tap(a, "Open Proton VPN");
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // Once the network has no VPN transport, 2 s of looper time swaps the warning for the
        // short note, whose How panel lists the generic steps and example screenshots.
        later(java.time.Duration.ofSeconds(2));
        page = shown(a);
        assertFalse(page.contains("YOUR VPN IS IN THE WAY"));
        assertTrue(page.contains("Using a VPN?\nLeave Iran Phone out of it (split tunnelling), or calls can break up."));
        tap(a, "How");
        page = shown(a);
        assertTrue(page, page.contains("then add Iran Phone and Voice SIP Agent.\nFor example, in Mullvad it looks like this:\n"
                + "For example, in Proton VPN it looks like this:\nFor example, in Happ it looks like this:"));
    }

    @Test
    public void resetStopsTheServiceAndShowsSetupAgain() {
        MainActivity a = status(CLIENT);
        tap(a, "Reset setup");
        assertTrue(dialogText().startsWith("Reset this phone's setup?"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(Conf.configured(a));
        // Reset clears the saved setup, asks Android to stop CallService, then shows the setup
        // screen.
        assertEquals(CallService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(shown(a).contains("Let's set up this phone"));
    }
}
