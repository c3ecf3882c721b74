/*
 * Builds every screen of the app in code and switches between three of them: a setup page that
 * takes a setup code, a steps page that walks through the unfinished entries of Steps.ALL, and a
 * status page for a running CallService. render() picks the screen from Conf and the step checks,
 * and rebuilds the page only when the screen key changes. A 2-second tick then refreshes the
 * status disc, the VPN cards and the log in place. An update card, filled from Update.pending and
 * Update.lastError through background threads and the Update.hook callback, stays pinned above
 * whichever screen is shown.
 */
package com.dravibex.iranphone;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The whole UI. One screen at a time, built in code — no XML, no fragments.
 *
 *  setup  : waiting for a link
 *  steps  : guiding through the remaining steps one by one
 *  status : steps done, calls flowing
 */
public class MainActivity extends Activity {

    /**
     * Display name of the JSON settings file in Downloads; saveVsaFile also uses it to find and
     * delete an earlier copy before writing a new one.
     */
    private static final String VSA_FILE    = "Iran Phone - Voice SIP Agent settings.json";
    /**
     * Package names for openOtherApp: the first is used in server mode, the second in client mode.
     */
    private static final String VSA_PKG     = "io.github.sparkcyf.voicesipagent";
    private static final String LINPHONE_PKG= "org.linphone";

    // Palette
    private static final int CARD      = 0xFF171C22;
    private static final int CARD_LINE = 0xFF242B33;
    private static final int TEXT      = 0xFFF2F5F7;
    private static final int MUTED     = 0xFF9AA4AF;
    private static final int FAINT     = 0xFF7D8896;
    /**
     * The ACCENT pair is the gradient of primary buttons and of the status disc when ready;
     * refreshStatus swaps in the WARN pair when not ready.
     */
    private static final int ACCENT    = 0xFF34D399;
    private static final int ACCENT_DEEP=0xFF10B981;
    private static final int ON_ACCENT = 0xFF052E22;
    private static final int WARN      = 0xFFF5B657;   // warning
    private static final int WARN_DEEP = 0xFFD97706;
    private static final int ERROR     = 0xFFF87171;
    private static final int BG_TOP    = 0xFF101418;
    private static final int BG_BOTTOM = 0xFF0B0E11;
    private static final int GLOW      = 0x3322C3A6;   // soft glow behind the page

    /**
     * Main-thread handler: the update threads post their UI changes through it, and it carries the
     * repeating tick and the delayed refresh after Reconnect.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout page;
    /**
     * Screen key last built by render(): "setup", "status" or "steps:" plus the done mask. Setting
     * it to "" forces the next render() to rebuild even if the key is unchanged.
     */
    private String shown = "";       // which screen is built right now
    /**
     * Reset to null on every rebuild, so the first updateVpnCards() call after a rebuild always
     * fills the empty VPN slots.
     */
    private Boolean lastOnVpn;       // last VPN state in the VPN cards (null = not built yet)

    // The page is rebuilt (and the entrance replayed) only when the structure of
    // the screen changes; smaller refreshes update views in place.

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Bars are made transparent and content is drawn under them, so the insets listener below
        // must add the top and bottom room by hand.
        Window w = getWindow();
        w.setStatusBarColor(0x00000000);
        w.setNavigationBarColor(0x00000000);
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        else w.getDecorView().setSystemUiVisibility(0x00000700); // edge-to-edge

        // --- Backdrop: dark vertical gradient with a soft radial glow from the top corner.
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        // Two layers: the dark top-to-bottom gradient, with the radial glow drawn over it.
        GradientDrawable back = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {BG_TOP, BG_BOTTOM});
        GradientDrawable bloom = new GradientDrawable();
        bloom.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        bloom.setColors(new int[] {GLOW, 0x00000000});
        bloom.setGradientRadius(dp(420));
        // The glow's centre sits at 85% of the width on the top edge, so it spreads from near the
        // top-right corner.
        bloom.setGradientCenter(0.85f, 0f);
        root.setBackground(new LayerDrawable(new Drawable[] {back, bloom}));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        // This padding holds only until the first insets arrive; the listener below replaces top
        // and bottom.
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(22), dp(48), dp(22), dp(28));
        // Created once and kept for the activity's life; render() re-adds it as the first child
        // after each page.removeAllViews(), so the update card survives rebuilds.
        updateHolder = new LinearLayout(this);
        updateHolder.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(page);
        // Keep the last row clear of the nav bar and of the keyboard.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            // On API 30+ the bottom is the larger of the system-bar and keyboard insets, so an
            // open keyboard pushes the last row up. Example: a 48 px nav bar with a 700 px
            // keyboard gives 700 + dp(28).
            int bottom = insets.getSystemWindowInsetBottom();
            if (Build.VERSION.SDK_INT >= 30) {
                bottom = Math.max(
                        insets.getInsets(WindowInsets.Type.systemBars()).bottom,
                        insets.getInsets(WindowInsets.Type.ime()).bottom);
            }
            // The top padding follows the status bar plus 20dp, and the bottom follows the chosen
            // inset plus 28dp; left and right stay fixed at 22dp.
            page.setPadding(dp(22), insets.getSystemWindowInsetTop() + dp(20),
                    dp(22), bottom + dp(28));
            return insets;
        });
        root.addView(scroll);
        setContentView(root);
        // Light system bar icons on the dark backdrop.
        if (Build.VERSION.SDK_INT >= 30) w.getInsetsController()
                .setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);

        // Runs after setContentView because accepting a link calls render(), which needs page and
        // updateHolder to exist.
        handleLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link opened while the activity is alive arrives here instead of onCreate.
        handleLink(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is re-chosen on every return, because steps may have been completed in system
        // settings while the app was away.
        render();
        Update.cleanup(this);
        // Watch the update for as long as this screen is up.
        Update.hook = this::installResult;
        // Applies an installer result that was delivered while the hook was null, before the card
        // is redrawn.
        installResult();

        showUpdate();
        // Set when the user was sent to the install-permission toggle. The update resumes only if
        // the permission is now granted and an update is still pending; otherwise the flag is
        // simply dropped.
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false;
            if (getPackageManager().canRequestPackageInstalls() && Update.pending != null) {
                runUpdate(Update.pending);
            }
        }
        // Throttled inside checkForUpdate, so resuming often does not hit the network each time.
        checkForUpdate();
    }

    @Override
    protected void onPause() {
        // Stop listening — app-scope callbacks must not hold an Activity.
        Update.hook = null;
        // Stops the 2-second refresh chain; render() restarts it on the next resume if the status
        // page is shown.
        ui.removeCallbacks(tick);
        if (breathe != null) breathe.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        // Re-renders whatever the grant result, so a denied permission keeps the matching step
        // active and a granted one moves on.
        render();   // a grant may be missing -> back to the steps page
    }

    // ---- screen selection ----

    private void handleLink(Intent intent) {
        // Only a data URI with a "c" query parameter counts as a setup link; anything else leaves
        // the screen as it is.
        android.net.Uri u = intent == null ? null : intent.getData();
        if (u == null || u.getQueryParameter("c") == null) return;
        // Drop the code from the intent so a recreated activity doesn't offer it again.
        setIntent(new Intent(this, MainActivity.class));
        offer(u.getQueryParameter("c"));
    }

    /** Ask before taking a setup from anyone. */
    private void offer(String code) {
        StringBuilder parsed = new StringBuilder();
        // Conf.parse returns the mode, or null when the code is unusable, and writes into parsed
        // the text that apply() saves.
        String mode = Conf.parse(code, parsed);
        if (mode == null) {
            dialog().setTitle("This setup link doesn't work")
                    .setMessage("Ask for a new one.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        dialog().setTitle("Use this setup?")
                .setMessage("This phone will be " + modeLabel(mode) + ".")
                .setPositiveButton("Use it", (d, w) -> apply(mode, parsed.toString()))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Themed alert in the Material dark style. */
    private AlertDialog.Builder dialog() {
        // Every dialog goes through this, so all of them share the dark Material alert theme.
        return new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert);
    }

    /**
     * True between opening the install-permission settings and the next onResume().
     */
    private boolean awaitingInstallPermission;
    /**
     * The status page's halo animation; cancelled on rebuild and paused in onPause so it never
     * runs on views that are gone or hidden.
     */
    private AnimatorSet breathe;
    /**
     * Refreshes, then re-posts itself every 2000 ms. render() removes any pending copy before
     * posting, so only one chain ever runs.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            refreshStatus();
            ui.postDelayed(this, 2000);
        }
    };

    private void apply(String mode, String code) {
        // The saved configuration replaces any earlier one; the following render() then leaves the
        // setup screen.
        Conf.save(this, mode, code);
        // A new setup replaces the old one: restart a running call service so it
        // picks up the new settings.
        if (CallService.alive) {
            startService(new Intent(this, CallService.class).setAction(CallService.RESTART));
        }
        shown = "";
        render();
    }

    private static String modeLabel(String mode) {
        // Any mode other than "server", including null, is described as the carried phone.
        return Conf.SERVER.equals(mode) ? "the phone with the Iran SIM" : "the phone you carry";
    }

    /** Index of the first step not done yet, or -1 when all are done. */
    private int currentStep() {
        // Steps are checked in order and the first failing one wins, so later steps are never
        // shown as active before earlier ones pass.
        for (int i = 0; i < Steps.ALL.length; i++) {
            if (!Steps.ALL[i].check.done(this)) return i;
        }
        return -1;
    }

    /** Which of the steps are already done — the page rebuilds once this changes. */
    private String doneMask() {
        // One character per step. Example with three steps: first done, others not, gives "100".
        StringBuilder d = new StringBuilder();
        for (Steps.Step s : Steps.ALL) d.append(s.check.done(this) ? '1' : '0');
        return d.toString();
    }

    private void render() {
        String screen;
        // Order matters: an unconfigured phone always gets setup, whatever the steps report. The
        // steps key includes the mask, so "steps:100" becoming "steps:110" rebuilds the page with
        // the next step active.
        if (!Conf.configured(this)) screen = "setup";
        else if (currentStep() >= 0) screen = "steps:" + doneMask();
        else screen = "status";

        // Make sure the call service is running whenever the status page is shown.
        if (screen.equals("status")) CallService.start(this);

        // A same-key render skips the rebuild and keeps open panels and typed text as they are.
        if (!screen.equals(shown)) {
            // Tear the old page down; animations must not outlive their views.
            ui.removeCallbacks(tick);
            if (breathe != null) breathe.cancel();
            page.removeAllViews();
            // Keep the update card pinned to the top of the rebuilt page.
            page.addView(updateHolder);
            // Nulling these views makes refreshStatus and updateVpnCards do nothing until the new
            // screen creates them again; only renderStatus does.
            statusTitle = null;          // before building status (on re-render)
            lastReady = null;            // -> first refresh sets colour + icon
            lastOnVpn = null;
            vpnNoteSlot = null;
            vpnWarnSlot = null;
            if (screen.equals("setup")) renderSetup();
            else if (screen.equals("status")) renderStatus();
            else renderSteps(currentStep());
            shown = screen;
            // The entrance animation plays only after a real rebuild.
            enter();
        }
        if (screen.equals("status")) {
            if (breathe != null) breathe.resume();
            // Removing before posting keeps one tick chain when render() is called repeatedly on
            // the status page.
            ui.removeCallbacks(tick);
            ui.post(tick);       // refresh now + every 2s while visible
        }
    }

    // ---- setup : just the paste box, full-page ----

    private void renderSetup() {
        // The setup screen: a code field, Paste, and Use. Both buttons report problems in the same
        // error line.
        page.addView(eyebrow("IRAN PHONE", ACCENT));
        page.addView(title("Let's set up this phone"));
        page.addView(gap(8));
        page.addView(body("Open the setup link you were sent. Or paste the setup code below."));
        page.addView(gap(24));

        LinearLayout card = card();
        EditText code = new EditText(this);
        code.setHint("Setup code");
        code.setHintTextColor(FAINT);
        code.setTextColor(TEXT);
        code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        code.setSingleLine(true);
        code.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The field background reuses the card hairline colour at a 14dp radius.
        code.setBackground(round(0xFF0F1318, 14, CARD_LINE));
        code.setPadding(dp(16), dp(14), dp(16), dp(14));
        card.addView(code);

        TextView err = text("", 14, ERROR, false);
        err.setPadding(0, dp(10), 0, 0);
        err.setVisibility(View.GONE);
        card.addView(err);

        card.addView(gap(14));
        card.addView(secondary("Paste code", v -> {
            // Take the first clipboard item as text.
            ClipboardManager cb = getSystemService(ClipboardManager.class);
            ClipData clip = cb.getPrimaryClip();
            // coerceToText turns a URI or intent clip into text too; an empty clipboard gives null
            // and shows the hint instead.
            CharSequence text = (clip != null && clip.getItemCount() > 0)
                    ? clip.getItemAt(0).coerceToText(this) : null;
            // Whitespace-only clips count as empty; accepted text is trimmed before it fills the
            // field.
            if (text == null || text.toString().trim().isEmpty()) {
                err.setText("Nothing copied yet. Copy the setup code first, then tap Paste.");
                err.setVisibility(View.VISIBLE);
                return;
            }
            code.setText(text.toString().trim());
            err.setVisibility(View.GONE);
        }));

        card.addView(gap(10));
        card.addView(primary("Use this code", v -> {
            String s = code.getText().toString().trim();
            StringBuilder sink = new StringBuilder();
            // Parsed here only to validate, into a throwaway builder; offer() parses again and
            // keeps that result.
            if (Conf.parse(s, sink) == null) {
                err.setText("That code doesn't work. Check it, or ask for a new one.");
                err.setVisibility(View.VISIBLE);
            } else {
                // Even a valid typed code must still be confirmed in the dialog before it is
                // saved.
                offer(s);
            }
        }));
        page.addView(card);
    }

    // ---- steps : the active step as a card, the others as rows ----

    private void renderSteps(int active) {
        // Counts done steps on its own pass, so the header shows the total done, not the active
        // index. Example: steps 1 and 3 done of four, step 2 active, gives "2 OF 4 DONE".
        int n = Steps.ALL.length;
        int done = 0;
        for (Steps.Step s : Steps.ALL) if (s.check.done(this)) done++;

        page.addView(eyebrow(done + " OF " + n + " DONE", ACCENT));
        page.addView(gap(2));
        page.addView(progress(done, n));
        page.addView(gap(22));

        page.addView(title("Almost ready"));
        page.addView(gap(6));
        page.addView(body("A few things to allow. Each one is checked before you can go on."));
        page.addView(gap(22));

        // active must be a valid index; render() only calls this when currentStep() is not -1.
        Steps.Step step = Steps.ALL[active];
        LinearLayout card = card();
        card.addView(badge(String.valueOf(active + 1), Badge.ACTIVE));
        card.addView(gap(14));
        card.addView(text(step.title, 21, TEXT, true));
        card.addView(gap(6));
        card.addView(body(step.why.get(this)));
        card.addView(gap(20));
        // Each step supplies its own title, reason, button label and fix action; the fix typically
        // leaves the app, and onResume() re-checks on return.
        card.addView(primary(step.button.get(this), v -> step.fix.run(this)));
        page.addView(card);

        page.addView(gap(18));
        // All other steps are listed as rows in their original order, with a tick when done and
        // their number otherwise.
        for (int i = 0; i < n; i++) {
            if (i == active) continue;
            boolean d = Steps.ALL[i].check.done(this);
            page.addView(stepRow(i + 1, Steps.ALL[i].title, d));
        }
    }

    // ---- status : ready, and calls flow ----

    private View statusDot;      // gradient disc: accent when ready, warning colours otherwise
    private ImageView statusIcon;
    private View statusHalo;     // soft glow + breathing animation
    private TextView statusTitle;
    private TextView statusLog;

    /**
     * Status is a state disc, a short message and a log. One VPN card is shown
     * at a time, swapped in place as the VPN state changes.
     */
    private void renderStatus() {
        // The status screen. The disc colour, title and VPN cards are filled later by
        // refreshStatus, which runs once at the end and then on every tick.
        TextView badgePlain = eyebrow("IRAN PHONE", FAINT);
        badgePlain.setGravity(Gravity.CENTER);
        page.addView(badgePlain);

        // Hero: one large state disc with a soft glow behind it.
        LinearLayout hero = new LinearLayout(this);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(0, dp(18), 0, 0);
        hero.setClipChildren(false);

        // Stacks halo, disc and icon centred in one 132dp frame. Clipping is off here and on hero
        // so the halo, scaled up to 1.06, is not cut at the edges.
        android.widget.FrameLayout dotWrap = new android.widget.FrameLayout(this);
        dotWrap.setClipChildren(false);
        statusHalo = new View(this);
        dotWrap.addView(statusHalo, new android.widget.FrameLayout.LayoutParams(dp(132), dp(132)));
        statusDot = new View(this);
        // refreshStatus recolours this drawable through a cast to GradientDrawable, so the disc
        // background must stay a GradientDrawable.
        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[] {ACCENT, ACCENT_DEEP});
        face.setShape(GradientDrawable.OVAL);
        statusDot.setBackground(face);
        dotWrap.addView(statusDot, new android.widget.FrameLayout.LayoutParams(dp(72), dp(72),
                Gravity.CENTER));
        statusIcon = new ImageView(this);
        statusIcon.setScaleType(ImageView.ScaleType.CENTER);
        dotWrap.addView(statusIcon,
                new android.widget.FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));
        hero.addView(dotWrap, new LinearLayout.LayoutParams(dp(132), dp(132)));
        hero.addView(gap(12));

        // Left empty; refreshStatus sets the text on its first run.
        statusTitle = text("", 28, TEXT, true);
        statusTitle.setGravity(Gravity.CENTER);
        hero.addView(statusTitle);
        hero.addView(gap(6));
        TextView modeNote = body("This is " + modeLabel(Conf.mode(this)) + ".");
        modeNote.setGravity(Gravity.CENTER);
        hero.addView(modeNote);
        page.addView(hero);
        page.addView(gap(26));

        // Holds the VPN warning, filled by updateVpnCards().
        vpnWarnSlot = new LinearLayout(this);
        // Placed above the finish-setup card, so a VPN warning is the first thing seen under the
        // disc.
        vpnWarnSlot.setOrientation(LinearLayout.VERTICAL);
        page.addView(vpnWarnSlot);

        // Adds nothing when there are no values to show or when they were marked done.
        addFinishSetup();

        // The normal state — plain and quiet, nothing to fix.
        LinearLayout ready = card();
        ready.addView(text("You can close this app.", 17, TEXT, true));
        ready.addView(gap(4));
        // Only "server" gets the first text; any other mode gets the second.
        ready.addView(body(Conf.SERVER.equals(Conf.mode(this))
            ? "It stays ready in the background, even after a restart. Calls to this SIM ring on your other phone."
            : "It stays ready in the background, even after a restart. Calls to your Iran SIM ring here in Linphone."));
        page.addView(ready);

        // Holds the "Using a VPN?" note, filled by updateVpnCards().
        page.addView(gap(14));
        // Placed below the ready card; updateVpnCards fills only one of the two slots at a time.
        vpnNoteSlot = new LinearLayout(this);
        vpnNoteSlot.setOrientation(LinearLayout.VERTICAL);
        page.addView(vpnNoteSlot);

        // Log, details & reset — out of the way of the happy path.
        LinearLayout details = card();
        // Tight padding so the header's own ripple reaches almost to the card edge.
        details.setPadding(dp(8), dp(8), dp(8), dp(8));

        // The whole header is the button: ripple feedback and a 48dp target.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setMinimumHeight(dp(48));
        head.setPadding(dp(12), 0, dp(12), 0);
        // The zero stroke colour means no outline; the shape only bounds the ripple.
        head.setBackground(ripple(round(0, 16, 0)));
        head.addView(text("Technical details", 15, MUTED, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView chev = new ImageView(this);
        chev.setImageResource(R.drawable.ic_chevron);
        head.addView(chev);
        details.addView(head);

        // Hidden until opened; refreshStatus reads this visibility to decide whether to reload the
        // log.
        LinearLayout logWrap = new LinearLayout(this);
        logWrap.setOrientation(LinearLayout.VERTICAL);
        logWrap.setPadding(dp(12), dp(6), dp(12), dp(12));
        logWrap.setVisibility(View.GONE);

        // The log and its buttons stay hidden until the panel is opened.
        LinearLayout logButtons = new LinearLayout(this);
        TextView copy = secondary("Copy log", v -> {
            // The copied log is the last 200 lines, which makes tail read its larger 60,000-byte
            // window.
            getSystemService(ClipboardManager.class).setPrimaryClip(
                    ClipData.newPlainText("Iran Phone log", tail(Conf.log(this), 200)));
            Toast.makeText(this, "Log copied", Toast.LENGTH_SHORT).show();
        });
        TextView restart = secondary("Reconnect", v -> {
            // Restart the call service so it connects again.
            startService(new Intent(this, CallService.class).setAction(CallService.RESTART));
            Toast.makeText(this, "Restarting the connection…", Toast.LENGTH_SHORT).show();
            // A delayed refresh lets the title reflect the restart without waiting up to 2 s for
            // the next tick.
            ui.postDelayed(this::refreshStatus, 300);
        });
        logButtons.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // Both buttons have weight 1, so they split the row evenly, with a 10dp gap before the
        // second.
        rl.leftMargin = dp(10);
        logButtons.addView(restart, rl);
        logWrap.addView(logButtons);
        logWrap.addView(gap(12));

        // Monospace keeps the shortened timestamps aligned line to line.
        statusLog = text("", 12, MUTED, false);
        statusLog.setTypeface(Typeface.MONOSPACE);
        statusLog.setLineSpacing(dp(2), 1f);
        statusLog.setBackground(round(0xFF0F1318, 14, CARD_LINE));
        statusLog.setPadding(dp(12), dp(10), dp(12), dp(10));
        logWrap.addView(statusLog);
        details.addView(logWrap);

        // Toggles the panel, turns the chevron half a turn, and loads the last 6 lines when it
        // opens.
        head.setOnClickListener(v -> {
            boolean open = logWrap.getVisibility() != View.VISIBLE;
            logWrap.setVisibility(open ? View.VISIBLE : View.GONE);
            chev.animate().rotation(open ? 180 : 0).setDuration(160).start();
            if (open) statusLog.setText(tail(Conf.log(this), 6));
        });
        page.addView(details);
        page.addView(gap(22));

        // Once the finish-setup values are marked done they are hidden; this
        // brings them back.
        if (Conf.finishDone(this) && finishFields().length > 0) {
            TextView showAgain = text("Show the finish-setup values again", 15, MUTED, false);
            showAgain.setGravity(Gravity.CENTER);
            showAgain.setMinHeight(dp(48));
            showAgain.setBackground(ripple(round(0, 14, 0)));
            showAgain.setOnClickListener(v -> {
                Conf.setFinishDone(this, false);
                // The screen key stays "status", so clearing shown is what forces the rebuild that
                // re-adds the finish card.
                shown = "";
                render();
            });
            page.addView(showAgain);
        }

        TextView reset = text("Reset setup", 15, MUTED, false);
        reset.setGravity(Gravity.CENTER);
        // Subtle but with a real target — this is a destructive action.
        reset.setMinHeight(dp(48));
        reset.setBackground(ripple(round(0, 14, 0)));
        // The Reset button is coloured after show(), since getButton returns null before the
        // dialog exists.
        reset.setOnClickListener(v ->
                dialog().setTitle("Reset this phone's setup?")
                        .setMessage("Calls stop reaching this phone until you set it up again.")
                        .setPositiveButton("Reset", (d, w) -> {
                            // Stop the service before the setup it runs on is cleared.
                            stopService(new Intent(this, CallService.class));
                            // After the clear, the render() below finds no configuration and shows
                            // the setup screen.
                            Conf.clear(this);
                            render();
                        })
                        .setNegativeButton("Cancel", null)
                        .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ERROR));
        page.addView(reset);

        // Slow breathing glow
        android.animation.ObjectAnimator a = android.animation.ObjectAnimator
                .ofFloat(statusHalo, View.ALPHA, 0.45f, 1f);
        // Alpha 0.45 to 1 and scale 0.94 to 1.06, each reversing forever; the set's 2200 ms is the
        // length of each half-cycle.
        android.animation.ObjectAnimator sx = android.animation.ObjectAnimator
                .ofFloat(statusHalo, View.SCALE_X, 0.94f, 1.06f);
        android.animation.ObjectAnimator sy = android.animation.ObjectAnimator
                .ofFloat(statusHalo, View.SCALE_Y, 0.94f, 1.06f);
        for (android.animation.ObjectAnimator o : new android.animation.ObjectAnimator[] {a, sx, sy}) {
            o.setRepeatMode(android.animation.ValueAnimator.REVERSE);
            o.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        }
        breathe = new AnimatorSet();
        breathe.playTogether(a, sx, sy);
        breathe.setDuration(2200);
        breathe.start();

        // Draws the first state at once instead of waiting for the tick.
        refreshStatus();
    }

    /** Checks for a newer build at most once a minute (see {@link Update}). */
    private long lastUpdateCheck;
    /**
     * Runs Update.check off the main thread and, when something is found, stores it as
     * Update.pending and redraws the card.
     */
    private void checkForUpdate() {
        // No new check while an update is running, so the pending info stays the one being
        // installed.
        if (updating) return;
        // Throttle by time, not by success: the gate is set before trying, so a
        // failing check isn't retried on every resume.
        long now = android.os.SystemClock.elapsedRealtime();
        // A zero gate means never checked, so the first call always runs. Example: a check at 30 s
        // blocks calls until 90 s.
        if (lastUpdateCheck != 0 && now - lastUpdateCheck < 60_000) return;
        lastUpdateCheck = now;
        // A failed or empty check is silent; the card simply stays as it was.
        new Thread(() -> {
            try {
                Update.Info f = Update.check(getApplicationContext());
                if (f != null) ui.post(() -> {
                    // The activity may be gone, or an update may have started, by the time the
                    // result arrives; either way it is dropped.
                    if (isDestroyed() || updating) return;
                    Update.pending = f; // keep it so "Update" can find it too
                    showUpdate();
                });
            } catch (Exception ignored) { }
        }, "update-check").start();
    }

    // ---- the one-tap update card ----
    // Shown at the top of the page whenever a newer build exists.

    private LinearLayout updateHolder;
    /**
     * Null whenever no card is built; setUpdateNote then does nothing.
     */
    private TextView updateNote;        // progress / error, set while working
    /**
     * Set when a download or install fails; it turns the button into "Try again" and is cleared
     * when the next attempt starts.
     */
    private String updateError;         // last failure, shown on the card
    /**
     * True from runUpdate until a failure or an installer result; it hides the button and blocks a
     * second start or a new check.
     */
    private boolean updating;

    private void showUpdate() {
        // The card is always rebuilt from scratch, so any state change just calls this again.
        updateHolder.removeAllViews();
        updateNote = null;
        Update.Info f = Update.pending;
        // No card when nothing is pending or the pending build is not newer than the installed
        // one, for example an update that has already been installed.
        if (f == null || f.code <= Update.installedCode(this)) return;

        LinearLayout card = card();
        // A tinted outline marks this card apart from the plain ones.
        card.setBackground(round(CARD, 22, 0x6634D399));
        card.addView(eyebrow("UPDATE AVAILABLE", ACCENT));
        card.addView(gap(6));
        card.addView(text("Version " + f.name, 20, TEXT, true));
        if (!f.notes.isEmpty()) {
            card.addView(gap(4));
            card.addView(body(f.notes));
        }

        updateNote = body("");
        updateNote.setPadding(0, dp(10), 0, 0);
        updateNote.setVisibility(View.GONE);
        card.addView(updateNote);
        // A stored error wins over the in-progress note; with neither, the note stays hidden.
        if (updateError != null) setUpdateNote(updateError, true);
        else if (updating) setUpdateNote("Starting…", false);

        // No button while updating, so a second tap cannot start a parallel download.
        if (!updating) {
            card.addView(gap(16));
            card.addView(primary(updateError != null ? "Try again" : "Update",
                    v -> startUpdate()));
        }
        updateHolder.addView(card);
        updateHolder.addView(gap(14));
    }

    private void setUpdateNote(String text, boolean error) {
        // Safe to call when no card is shown; the text is then simply dropped.
        if (updateNote == null) return;
        updateNote.setText(text);
        updateNote.setTextColor(error ? ERROR : MUTED);
        updateNote.setVisibility(View.VISIBLE);
    }

    private void startUpdate() {
        // Ignored while working, or when the pending info is gone.
        if (updating || Update.pending == null) return;
        // Without the install permission, open its toggle; onResume() picks the
        // update back up once it is granted.
        if (!getPackageManager().canRequestPackageInstalls()) {
            // Without the permission the install cannot go ahead, so the user is sent to the
            // system toggle first.
            dialog().setTitle("Allow updates")
                    .setMessage("Android needs your OK once, so Iran Phone can install "
                            + "its own updates.")
                    .setPositiveButton("Open settings", (d, w) -> {
                        // Set just before leaving, so onResume() knows to retry runUpdate once the
                        // user comes back.
                        awaitingInstallPermission = true;
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                android.net.Uri.parse("package:" + getPackageName())));
                    })
                    .setNegativeButton("Not now", null).show();
            return;
        }
        // Both this path and onResume() go through runUpdate, whose updating flag stops a double
        // start.
        runUpdate(Update.pending);
    }

    private void runUpdate(Update.Info f) {
        // Guards the onResume() path as well as the button.
        if (updating) return;
        updating = true;
        updateError = null;
        Update.lastError = null; // don't re-report an old failure
        showUpdate();
        setUpdateNote("Downloading…", false);

        // Work on the application context: this must finish even if the screen
        // goes away mid-download.
        android.content.Context ctx = getApplicationContext();
        // Downloads, then hands the file to Update.install on a background thread; every UI change
        // is posted back to ui.
        new Thread(() -> {
            String err = null;
            try {
                File apk = Update.download(ctx, f,
                        pct -> ui.post(() -> {
                            // A negative value means no percentage is known, so the bare text is
                            // shown. Progress arriving after a failure is ignored because updating
                            // is false by then.
                            if (updating) setUpdateNote(pct >= 0
                                    ? "Downloading… " + pct + "%" : "Downloading…", false);
                        }));
                // Shown while Update.install runs, before the installer itself appears.
                ui.post(() -> setUpdateNote("Checking the download…", false));
                Update.install(ctx, apk);
            } catch (Exception e) {
                // Update.Fail messages are shown to the user as they are; any other exception
                // becomes one generic message.
                err = e instanceof Update.Fail ? e.getMessage()
                        : "The update didn't work. Try again later.";
            }
            // The installer's own outcome arrives later through installResult().
            final String failure = err;
            // On success updating stays true, and the final outcome comes from installResult()
            // later.
            ui.post(() -> {
                if (failure != null) {
                    updating = false;
                    updateError = failure;
                    showUpdate();
                } else if (updating) {
                    setUpdateNote("Almost done. Tap Update if Android asks you to confirm.", false);
                }
            });
        }, "update-install").start();
    }

    /** What the installer reported, delivered through Update.hook. */
    private void installResult() {
        String err = Update.lastError;
        // Only acts while an update is in progress, so an old or foreign lastError does not show
        // up on an idle card.
        if (err == null || !updating) return;
        // Cleared before use, so the same failure is not applied again on the next resume.
        Update.lastError = null;
        updating = false;
        updateError = err;
        showUpdate();
    }

    // ---- the values to enter in the other app ----

    /** The values the other app asks for, limited to those the setup provided. */
    private String[][] finishFields() {
        String[][] wanted;
        // Each pair is a Conf key and the label shown beside its value; server and client modes
        // ask for different values.
        if (Conf.SERVER.equals(Conf.mode(this))) wanted = new String[][] {
            {"VSA_SERVER", "Server"}, {"VSA_PORT", "Port"},
            {"VSA_USER", "Username"}, {"VSA_PASSWORD", "Password"},
            {"VSA_TARGET", "Send incoming calls to"}};
        else wanted = new String[][] {
            {"LINPHONE_USER", "Username"}, {"LINPHONE_PASSWORD", "Password"},
            {"LINPHONE_DOMAIN", "Domain"}};
        java.util.ArrayList<String[]> out = new java.util.ArrayList<>();
        // Keys with no value are left out, so the card never shows an empty row.
        for (String[] f : wanted) if (Conf.value(this, f[0]) != null) out.add(f);
        return out.toArray(new String[0][]);
    }

    /** Fields come from whatever was given; nothing invented when they were not. */
    private void addFinishSetup() {
        String[][] fields = finishFields();
        // Both an empty field list and the done flag hide the card entirely.
        if (fields.length == 0 || Conf.finishDone(this)) return;
        boolean server = Conf.SERVER.equals(Conf.mode(this));
        String app = server ? "Voice SIP Agent" : "Linphone";

        LinearLayout card = card();
        card.addView(text("Finish setup", 20, TEXT, true));
        card.addView(gap(4));
        card.addView(body(server
            ? "Easiest: save the settings file below and import it in " + app
              + ". Or type these in yourself: tap Copy next to each one, then paste it there."
            : "Add a “third-party SIP account” in " + app + " with these. Tap Copy, then paste."));

        // Offer the settings file only when every field is present and the port
        // is numeric.
        if (server && vsaFileReady()) {
            // In server mode, and only when vsaFileReady passes, a one-tap file export is offered
            // above the manual rows.
            card.addView(gap(14));
            TextView saved = body("");
            card.addView(primary("Save settings file for Voice SIP Agent", v -> {
                // The result line is reused, so each tap replaces the previous message.
                boolean ok = saveVsaFile();
                saved.setText(ok
                    ? "Saved in Downloads. In Voice SIP Agent: Settings tab > Configuration file > Import from file, pick it, confirm."
                    : "Couldn't save the file. Use the Copy buttons below instead.");
                saved.setTextColor(ok ? MUTED : ERROR);
                saved.setVisibility(View.VISIBLE);
            }));
            saved.setPadding(0, dp(10), 0, 0);
            saved.setVisibility(View.GONE);
            card.addView(saved);
        }

        card.addView(gap(8));
        for (String[] f : fields) {
            String value = Conf.value(this, f[0]);
            // Any key ending in PASSWORD is treated as secret: masked on screen and flagged as
            // sensitive when copied.
            boolean secret = f[0].endsWith("PASSWORD");
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(8), 0, dp(8));

            LinearLayout labels = new LinearLayout(this);
            labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(text(f[1], 12, FAINT, false));
            // Passwords are masked on screen; Copy still copies the real value.
            labels.addView(text(secret ? "••••••••" : value, 16, TEXT, false));
            // Labels take all the leftover width, pushing the Copy button to the right edge.
            row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // Uses a 40dp minimum height instead of the 48 or 54 of the full buttons.
            TextView copy = pressable(text("Copy", 14, TEXT, true),
                    round(0x0DFFFFFF, 12, 0xFF2C343E), v -> {
                // The field label becomes the clip label, and the real value is copied even when
                // the screen shows dots.
                ClipData clip = ClipData.newPlainText(f[1], value);
                if (secret) {
                    // Mark the copied password as sensitive for the clipboard UI.
                    android.os.PersistableBundle extra = new android.os.PersistableBundle();
                    // This is the extra key that Android reads to hide the copied text in its
                    // clipboard preview.
                    extra.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    clip.getDescription().setExtras(extra);
                }
                getSystemService(ClipboardManager.class).setPrimaryClip(clip);
                Toast.makeText(this, f[1] + " copied", Toast.LENGTH_SHORT).show();
            }, 40);
            // Replaces the full-width params that pressable set, so the button sits beside the
            // labels at its own width.
            copy.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            copy.setMinWidth(dp(72));
            row.addView(copy);
            card.addView(row);
        }

        card.addView(gap(4));
        card.addView(body(server
            ? "Transport: UDP. Leave SRTP off."
            : "Transport: UDP."));
        card.addView(gap(16));
        // The launch target follows the mode, the same way the card text does.
        card.addView(primary("Open " + app, v -> openOtherApp(
                server ? VSA_PKG : LINPHONE_PKG, app)));

        // A text link reads as disabled; this is a real action.
        TextView done = text("Done", 15, MUTED, true);
        done.setGravity(Gravity.CENTER);
        done.setMinHeight(dp(48));
        done.setBackground(ripple(round(0, 14, 0)));
        done.setOnClickListener(v -> {
            // Saved in Conf, so the card stays hidden across restarts until the Show again link
            // clears it.
            Conf.setFinishDone(this, true);
            shown = "";
            render();
        });
        card.addView(done);
        page.addView(card);
        page.addView(gap(14));
    }

    /** Every field present, and the port made of digits. */
    private boolean vsaFileReady() {
        // Any missing key means no file; saveVsaFile needs all five.
        for (String k : new String[] {"VSA_SERVER", "VSA_PORT", "VSA_USER",
                "VSA_PASSWORD", "VSA_TARGET"})
            if (Conf.value(this, k) == null) return false;
        // This check lets parseInt in saveVsaFile succeed. Example: "5060" passes, while "5060 "
        // or "abc" fail and hide the button.
        return Conf.value(this, "VSA_PORT").matches("[0-9]{1,5}");
    }

    /**
     * A file Voice SIP Agent imports in one step — the same settings, no typing.
     * Written from Conf's values; everything else is fixed.
     */
    private boolean saveVsaFile() {
        try {
            // Only server, port, user, password and target come from Conf; the stack, transport,
            // SRTP, empty domain and hold flag are fixed values.
            org.json.JSONObject sip = new org.json.JSONObject()
                .put("stack", "pjsua2")
                .put("server", Conf.value(this, "VSA_SERVER"))
                .put("port", Integer.parseInt(Conf.value(this, "VSA_PORT")))
                .put("transport", "udp").put("srtp", "off").put("domain", "")
                .put("user", Conf.value(this, "VSA_USER"))
                .put("password", Conf.value(this, "VSA_PASSWORD"))
                .put("holdWhenNotReady", true);
            // The SIP block goes inside a wrapper object that also holds the format, version,
            // exporter and routing target.
            String json = new org.json.JSONObject()
                .put("format", "voice-sip-agent-config").put("version", 1)
                .put("exportedBy", "Iran Phone")
                .put("sip", sip)
                .put("routing", new org.json.JSONObject()
                        .put("target", Conf.value(this, "VSA_TARGET")))
                .toString();

            // Remove any earlier copy in Downloads, then write a fresh one.
            android.content.ContentResolver resolver = getContentResolver();
            // Writes through MediaStore, so no storage permission is requested here.
            android.net.Uri collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            String where = android.provider.MediaStore.Downloads.DISPLAY_NAME + "=? AND "
                    + android.provider.MediaStore.Downloads.RELATIVE_PATH + "=?";
            // The folder is matched with a trailing slash in the lookup, while insert below is
            // given the bare folder name.
            String[] args = {VSA_FILE, Environment.DIRECTORY_DOWNLOADS + "/"};
            try (android.database.Cursor c = resolver.query(collection,
                    new String[] {android.provider.MediaStore.Downloads._ID}, where, args, null)) {
                // Each match is deleted on its own; one failed delete does not stop the others or
                // the write.
                while (c != null && c.moveToNext()) {
                    try { resolver.delete(android.content.ContentUris.withAppendedId(
                            collection, c.getLong(0)), null, null); } catch (Exception ignored) { }
                }
            }

            android.content.ContentValues v = new android.content.ContentValues();
            v.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, VSA_FILE);
            v.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/json");
            v.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            // A null URI means the insert failed, which is reported as a failed save.
            android.net.Uri out = resolver.insert(collection, v);
            if (out == null) return false;
            // "wt" truncates, so the file holds only this JSON.
            try (java.io.OutputStream os = resolver.openOutputStream(out, "wt")) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /** Open the other app, or — if it is not installed — its download page. */
    private void openOtherApp(String pkg, String name) {
        // A null launch intent means the app is not installed or has no launcher entry.
        Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
        if (i != null) { startActivity(i); return; }
        String url = Conf.value(this, "DOWNLOAD_PAGE");
        // Only http and https values are opened, and a failure to open falls through to the toast.
        if (url != null && (url.startsWith("https://") || url.startsWith("http://"))) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                return;
            } catch (Exception ignored) { }
        }
        // Reached when the app is missing and there is no usable download page, or it could not be
        // opened.
        Toast.makeText(this, "Install " + name + " first", Toast.LENGTH_LONG).show();
    }

    /** Last state drawn by refreshStatus() (null = not drawn yet). */
    private Boolean lastReady;
    /** The two VPN slots: only these get rebuilt in place. */
    private LinearLayout vpnNoteSlot;   // "Using a VPN?" note — filled when the warning is not shown
    private LinearLayout vpnWarnSlot;   // warning — filled when the VPN is in the way
    /**
     * Rebuilds the VPN cards in place, and only when the VPN state changes.
     */

    private void updateVpnCards() {
        // Both slots exist only on the status page, so the call does nothing on the other screens.
        if (vpnWarnSlot == null || vpnNoteSlot == null) return;
        // Steps.notOnVpn decides; this keeps its negation.
        boolean onVpn = !Steps.notOnVpn(this);
        // Only act on a real change.
        if (lastOnVpn != null && lastOnVpn == onVpn) return;
        // Remembering the state before rebuilding stops the 2-second tick from rebuilding the
        // cards and closing the How panel on every run.
        lastOnVpn = onVpn;
        vpnWarnSlot.removeAllViews();
        vpnNoteSlot.removeAllViews();

        if (onVpn) { // the VPN is in the way — the fix is one tap
            LinearLayout warn = card();
            // The warning card gets an amber outline in place of the usual hairline.
            warn.setBackground(round(CARD, 22, 0x88F5B657));
            warn.addView(eyebrow("YOUR VPN IS IN THE WAY", WARN));
            warn.addView(gap(6));
            warn.addView(text("Calls will break up", 20, TEXT, true));
            warn.addView(gap(6));
            warn.addView(body(Steps.explain(this)));
            // false is passed as noDetect here; the folded How panel below passes true, so
            // Steps.help can give different entries to each.
            warn.addView(gap(10)); addVpnHelp(warn, false);
            warn.addView(gap(16));
            warn.addView(primary(Steps.openVpnLabel(this), v -> Steps.openVpn(this)));
            vpnWarnSlot.addView(warn);
            vpnWarnSlot.addView(gap(14));
        } else { // say how a VPN should be used, without alarm
            LinearLayout note = card();
            note.setPadding(dp(8), dp(8), dp(8), dp(8));
            note.addView(text("Using a VPN?", 15, TEXT, true), pad(dp(12), dp(8), dp(12), 0));
            // In client mode the line also names the second app to leave out of the VPN.
            TextView line = body("Leave Iran Phone"
                    + (Conf.CLIENT.equals(Conf.mode(this)) ? " and Linphone" : "")
                    + " out of it (split tunnelling), or calls can break up.");
            // Slightly smaller than the usual 15sp body text.
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            note.addView(line, pad(dp(12), dp(2), dp(12), dp(4)));

            // The how-to stays folded until opened; it is built on first open.
            LinearLayout head = new LinearLayout(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setMinimumHeight(dp(44));
            head.setPadding(dp(12), 0, dp(12), 0);
            head.setBackground(ripple(round(0, 16, 0)));
            head.addView(text("How", 15, ACCENT, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageView chev = new ImageView(this);
            chev.setImageResource(R.drawable.ic_chevron);
            head.addView(chev);
            note.addView(head);

            // Left empty until first opened, so the help images are not loaded unless asked for.
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(dp(12), dp(2), dp(12), dp(12));
            body.setVisibility(View.GONE);
            note.addView(body);

            head.setOnClickListener(v -> {
                boolean open = body.getVisibility() != View.VISIBLE;
                // Populate only this inner body, once.
                if (open && body.getChildCount() == 0) {
                    // The child-count check makes this run once; later toggles only show and hide.
                    body.addView(body(Steps.explain(this)));
                    addVpnHelp(body, true);
                }
                body.setVisibility(open ? View.VISIBLE : View.GONE);
                chev.animate().rotation(open ? 180 : 0).setDuration(160).start();
            });
            vpnNoteSlot.addView(note);
            vpnNoteSlot.addView(gap(14));
        }
    }

    /** Each entry: {name, text, drawable name, caption}. */
    private void addVpnHelp(LinearLayout card, boolean noDetect) {
        // Entry fields by index: 0 is the name used in the image description, 1 is optional text,
        // 2 is a drawable name or null, 3 is the caption.
        for (String[] s : Steps.help(this, noDetect)) {
            card.addView(gap(12));
            if (s[1] != null) card.addView(body(s[1]));
            // getIdentifier returns 0 for an unknown name, so a missing drawable is treated like
            // no drawable.
            int img = (s[2] == null) ? 0
                    : getResources().getIdentifier(s[2], "drawable", getPackageName());
            // No picture: the text stands alone, without caption or frame.
            if (img == 0) continue;
            card.addView(gap(8));
            card.addView(text(s[3], 13, FAINT, false));
            card.addView(gap(6));
            ImageView shot = new ImageView(this);
            shot.setImageResource(img);
            shot.setAdjustViewBounds(true);
            shot.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Gives screen readers a description for the screenshot.
            shot.setContentDescription(s[0] + " split tunnelling screen");
            // Round the picture's corners.
            final int r = dp(14);
            // The outline takes the view's size at draw time, and clipToOutline then rounds the
            // image corners.
            shot.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override public void getOutline(View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
                }
            });
            shot.setClipToOutline(true);
            card.addView(shot, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Full-width params with margins, used for rows inside the padded VPN note.
     */
    private static LinearLayout.LayoutParams pad(int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(l, t, r, b);
        return p;
    }

    /**
     * Updates the VPN cards, the state label, disc and open log; runs every 2 s
     * while the status page is up.
     */
    private void refreshStatus() {
        // Runs before the check below, so the VPN cards keep updating even if the title view is
        // null.
        updateVpnCards();   // independent of the ready label below
        // statusTitle is set only by renderStatus and nulled on each rebuild, so this marks
        // whether the status page is built.
        if (statusTitle == null) return;  // not on the status page
        // The first 3 s after a (re)start still count as starting.
        boolean starting = android.os.SystemClock.elapsedRealtime() - CallService.startedAt < 3000;
        // Ready means the service is alive and was started at least 3000 ms ago. Example: alive
        // and started 1 s ago gives "Starting…"; not alive gives "Reconnecting…".
        boolean ready = CallService.alive && !starting;

        // While not ready the title is rewritten on every tick, because it can move between
        // "Starting…" and "Reconnecting…" without the ready flag changing.
        if (lastReady == null || lastReady != ready || !ready) {
            statusTitle.setText(ready ? "Ready for calls"
                    : CallService.alive ? "Starting…" : "Reconnecting…");
        }
        // Repaint the dot/halo only when the state actually flips.
        if (lastReady == null || lastReady != ready) {
            // Set first, so later ticks in the same state skip the repaint.
            lastReady = ready;
            statusIcon.setImageResource(ready ? R.drawable.ic_check : R.drawable.ic_refresh);
            // Recolours the existing disc drawable in place, while the halo gets a new radial
            // drawable each time.
            GradientDrawable fill = (GradientDrawable) statusDot.getBackground();
            fill.setColors(ready ? new int[] {ACCENT, ACCENT_DEEP} : new int[] {WARN, WARN_DEEP});
            GradientDrawable glow = new GradientDrawable();
            glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            glow.setColors(ready ? new int[] {0x5534D399, 0x00000000}
                                 : new int[] {0x44F5B657, 0x00000000});
            glow.setGradientRadius(dp(66));
            statusHalo.setBackground(glow);
        }
        // Only reloads while its panel is open, so a closed panel costs no file reads.
        if (statusLog.getParent() != null) {
            // Refresh the log only while its panel is open.
            boolean open = ((View) statusLog.getParent()).getVisibility() == View.VISIBLE;
            if (open) statusLog.setText(tail(Conf.log(this), 6));
        }
    }

    /**
     * The last lines of the log. Stamps of the form {@code yyyy/MM/dd HH:mm:ss}
     * are shortened to {@code MM/dd HH:mm}.
     */
    private static String tail(File f, int lines) {
        // Any failure to open or read, including a missing file, falls back to "Nothing yet.".
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            // Read a fixed window from the end, so the allocation stays flat.
            long len = raf.length();
            // Byte window: 60,000 when more than 20 lines are asked for, 4,096 otherwise, never
            // more than the file size. Example: a 1,000-byte file with 6 lines asked reads all
            // 1,000 bytes.
            int want = (int) Math.min(len, lines > 20 ? 60_000 : 4_096);
            byte[] b = new byte[want];
            // Reads the window ending at the end of the file, so the start of the buffer can fall
            // partway through a line.
            raf.seek(len - want);
            raf.readFully(b);
            // A window start in the middle of a multi-byte character decodes as a replacement
            // character; it only affects that first fragment.
            String[] all = new String(b, StandardCharsets.UTF_8).split("\n");
            StringBuilder out = new StringBuilder();
            // Takes at most the last lines entries of the split; fewer lines in the window just
            // means fewer output.
            for (int i = Math.max(0, all.length - lines); i < all.length; i++) {
                String l = all[i];
                // Only lines longer than 20 characters with '/' at index 4 and ':' at index 13 are
                // treated as stamped. Then characters 5 to 15 (MM/dd HH:mm) are kept, seconds and
                // the year are dropped, and the text from index 19 on is appended after a space.
                if (l.length() > 20 && l.charAt(4) == '/' && l.charAt(13) == ':') {
                    l = l.substring(5, 16) + " " + l.substring(19);
                }
                out.append(l).append('\n');
            }
            String s = out.toString().trim();
            // Trimming removes the final newline; a log of only blank lines also shows "Nothing
            // yet.".
            return s.isEmpty() ? "Nothing yet." : s;
        } catch (Exception e) { return "Nothing yet."; }
    }

    // ---- entrance ----

    private void enter() {
        // Every child, the update holder included, fades and slides up from 12dp.
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            v.setAlpha(0f);
            v.setTranslationY(dp(12));
            // The delay grows 25 ms per child and stops growing at the seventh. Example: child 2
            // starts at 50 ms, and children 6 and later all start at 150 ms.
            v.animate().alpha(1f).translationY(0f)
             .setStartDelay(Math.min(i, 6) * 25L)
             .setDuration(180).setInterpolator(new android.view.animation.DecelerateInterpolator())
             .start();
        }
    }

    // ---- view helpers ----

    private enum Badge { ACTIVE, DONE, LATER }

    /**
     * Standard card: vertical, 20dp padding, 22dp radius with a hairline edge and a 2dp elevation.
     */
    private LinearLayout card() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        // Large radius + hairline edge.
        c.setBackground(round(CARD, 22, CARD_LINE));
        c.setPadding(dp(20), dp(20), dp(20), dp(20));
        c.setElevation(dp(2));
        return c;
    }

    /**
     * One bar of equal-weight segments: the first done segments get the gradient and the rest the
     * flat dark fill. Example: done 2 of 4 gives two coloured and two grey segments.
     */
    private View progress(int done, int total) {
        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < total; i++) {
            View seg = new View(this);
            seg.setBackground(i < done ? grad(new int[] {ACCENT, 0xFF2BB5D8}, 3) : round(0xFF262D36, 3, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(5), 1);
            // The 6dp gap goes before every segment but the first.
            if (i > 0) lp.leftMargin = dp(6);
            row.addView(seg, lp);
        }
        row.setPadding(0, dp(8), 0, 0);
        return row;
    }

    private View stepRow(int number, String name, boolean done) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(10), dp(4), dp(10));
        row.addView(badge(done ? "✓" : String.valueOf(number),
                done ? Badge.DONE : Badge.LATER));
        TextView label = text(name, 16, done ? MUTED : FAINT, false);
        label.setPadding(dp(14), 0, 0, 0);
        row.addView(label);
        return row;
    }

    /**
     * ACTIVE is a filled 36dp disc with dark text; DONE a tinted 28dp disc with accent text; LATER
     * an outlined 28dp circle with faint text.
     */
    private View badge(String label, Badge kind) {
        boolean active = kind == Badge.ACTIVE;
        int size = active ? 36 : 28;
        TextView b = text(label, active ? 16 : 13, active ? ON_ACCENT : kind == Badge.DONE ? ACCENT : FAINT, true);
        b.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        if (active) shape.setColor(ACCENT);
        else if (kind == Badge.DONE) shape.setColor(0x2434D399);
        else shape.setStroke(dp(1), 0xFF323A44);
        b.setBackground(shape);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return b;
    }

    /**
     * Full-width gradient button with a 54dp minimum height.
     */
    private TextView primary(String label, View.OnClickListener action) {
        return pressable(text(label, 16, ON_ACCENT, true),
                grad(new int[] {ACCENT, ACCENT_DEEP}, 16), action, 54);
    }

    /**
     * Full-width outlined button with a 48dp minimum height.
     */
    private TextView secondary(String label, View.OnClickListener action) {
        return pressable(text(label, 15, TEXT, true),
                round(0x0DFFFFFF, 14, 0xFF2C343E), action, 48);
    }

    /**
     * Button styling: ripple background, full width, a minimum target height
     * and a slight press-in scale.
     */
    private TextView pressable(TextView view, GradientDrawable shape,
                               View.OnClickListener action, int minHeight) {
        view.setGravity(Gravity.CENTER);
        view.setBackground(ripple(shape));
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setMinHeight(dp(minHeight));
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        view.setOnClickListener(action);
        // Press in on touch, let go when the touch ends; moving keeps it pressed.
        view.setOnTouchListener((v, e) -> {
            // Only scales the view; returning false leaves click handling and scrolling to the
            // normal paths.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90).start();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break; // finger drifting is not the user deciding otherwise
                default: // UP / CANCEL — the tap is over; let go
                    v.animate().scaleX(1f).scaleY(1f).setDuration(140).start();
            }
            return false; // never consume, so clicks and scrolling still work
        });
        return view;
    }

    private Drawable ripple(GradientDrawable shape) {
        // The shape serves as both content and mask, so the ripple stays inside its rounded
        // corners.
        return new RippleDrawable(ColorStateList.valueOf(0x22FFFFFF), shape, shape);
    }

    private GradientDrawable grad(int[] colors, int cornerDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        g.setCornerRadius(dp(cornerDp));
        return g;
    }

    /**
     * Zero for the stroke colour means no stroke at all; a value of 0 for color gives a
     * transparent fill.
     */
    private GradientDrawable round(int color, int cornerDp, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(cornerDp));
        if (strokeColor != 0) g.setStroke(dp(1), strokeColor);
        return g;
    }

    private TextView eyebrow(String s, int color) {
        // Small, letter-spaced bold label used for section headers and badges.
        TextView t = text(s, 12, color, true);
        t.setLetterSpacing(0.12f);
        return t;
    }

    private TextView title(String s) {
        TextView t = text(s, 30, TEXT, true);
        t.setLetterSpacing(-0.01f);
        t.setPadding(0, dp(6), 0, 0);
        return t;
    }

    private TextView body(String s) {
        return text(s, 15, MUTED, false);
    }

    private TextView text(String s, int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Bold maps to the sans-serif-medium family rather than a bold style.
        t.setTypeface(Typeface.create("sans-serif" + (bold ? "-medium" : ""), Typeface.NORMAL));
        t.setLineSpacing(0, 1.35f);
        return t;
    }

    private View gap(int dpHeight) {
        View v = new View(this);
        // A 1px-wide spacer; only its height matters in the vertical layouts it is placed in.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(dpHeight)));
        return v;
    }

    private int dp(int v) {
        // Rounds the dp value times screen density. Example: density 2.75 turns dp(22) into 60.5,
        // which rounds to 61 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
