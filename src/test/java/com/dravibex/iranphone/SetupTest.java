package com.dravibex.iranphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: setting the phone up with a code or a link, and the rules of a setup code. */
public class SetupTest extends Host {

    /**
     * The code goes in as the c query parameter, and codes are URL-safe Base64, so no escaping is
     * needed.
     */
    private static Intent link(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("iranphone://setup?c=" + code));
    }

    @Test
    public void pastedCodeIsConfirmedSavedAndTheScreenMovesOn() {
        MainActivity a = launch();
        // The clip has spaces and a newline around the code, and it is still accepted.
        app().getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText("code", "  " + CLIENT + "\n"));
        tap(a, "Paste code");
        tap(a, "Use this code");
        assertEquals("Use this setup?\nThis phone will be the phone you carry.\nCancel\nUse it",
                dialogText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("client", Conf.mode(a));
        assertEquals("sip.example", Conf.value(a, "LINPHONE_DOMAIN"));
        // After saving, the screen moves to the steps, with none of the two done.
        assertTrue(shown(a), shown(a).contains("0 OF 2 DONE\nAlmost ready"));
    }

    @Test
    public void emptyClipboardAndBadCodeShowTheirErrorLine() {
        MainActivity a = launch();
        app().getSystemService(ClipboardManager.class).clearPrimaryClip();
        tap(a, "Paste code");
        assertTrue(shown(a).contains("Nothing copied yet. Copy the setup code first, then tap Paste."));
        Screen.first(screen(a), EditText.class).setText("not-a-code");
        tap(a, "Use this code");
        assertTrue(shown(a).contains("That code doesn't work. Check it, or ask for a new one."));
        // No dialog and no saved mode: a bad code stops before confirmation.
        assertNull(dialog());
        assertNull(Conf.mode(a));
    }

    @Test
    public void linkAtLaunchIsConfirmedAndSaved() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link(SERVER)).setup().get();
        assertTrue(dialogText().startsWith("Use this setup?\nThis phone will be the phone with the Iran SIM."));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("server", Conf.mode(a));
        assertEquals("hunter2", Conf.value(a, "VSA_PASSWORD"));
        assertTrue(shown(a).contains("Almost ready"));
    }

    @Test
    public void badLinkSaysSo() {
        // A server code without S24_PASSWORD fails parsing, as parseRefusesBadCodes shows, so the
        // link is refused.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link(code("MODE=server")))
                .setup().get();
        assertTrue(dialogText().startsWith("This setup link doesn't work"));
        assertNull(Conf.mode(a));
    }

    @Test
    public void linkWhileRunningReplacesTheStatusPage() {
        MainActivity a = status(CLIENT);
        assertTrue(shown(a).contains("This is the phone you carry."));
        // A link that reaches the running activity replaces the client status with the server one
        // after confirmation, and the client's values no longer show.
        a.onNewIntent(link(SERVER));
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        String page = shown(a);
        assertTrue(page, page.contains("This is the phone with the Iran SIM."));
        assertTrue(page, page.contains("sip.example.net\nCopy\nPort\n5060\nCopy\nUsername\nbob"));
        assertTrue(page, !page.contains("alice\nCopy\nPassword"));
    }

    @Test
    public void parseRefusesBadCodes() {
        assertNull("not base64", Conf.parse("%%%", new StringBuilder()));
        assertNull("garbage line", Conf.parse(code("MODE=client", "hello"), new StringBuilder()));
        assertNull("server without S24_PASSWORD", Conf.parse(code("MODE=server", "VSA_PORT=1"), new StringBuilder()));
        assertNull("no mode", Conf.parse(code("LINPHONE_USER=a"), new StringBuilder()));
        assertNull("unknown mode", Conf.parse(code("MODE=relay"), new StringBuilder()));
        StringBuilder body = new StringBuilder();
        // Comment lines and blank lines are dropped, MODE lines stay out of the body, and the last
        // MODE is the one returned.
        assertEquals("later MODE wins", "client",
                Conf.parse(code("MODE=server", "# note", "", "MODE=client", "A=1"), body));
        assertEquals("A=1\n", body.toString());
    }

    @Test
    public void valueTakesTheFirstExactKey() {
        // Keys match the whole name before '=': USER_NAME is not USER, USE matches nothing, the
        // first USER wins, and a blank value reads as null.
        Conf.save(app(), "client", "USER_NAME=long\nUSER=first\nUSER=second\nEMPTY=  \n");
        assertEquals("first", Conf.value(app(), "USER"));
        assertNull(Conf.value(app(), "EMPTY"));
        assertNull(Conf.value(app(), "USE"));
    }
}
