/*
 * Shows one ringing-call strip at a time as an overlay window across the top of the screen, and
 * takes it down again. The static show, remove and muted entry points never touch views directly.
 * Each one posts its work to the main-thread handler, so the shared shown reference and the views
 * are only handled on that thread. show builds the view tree, adds it to the window manager just
 * below the status bar and schedules a timed removal. The button listeners send the caller's
 * pending intents and, except for mute, remove the strip. A call whose strip throws while being
 * drawn is recorded, and allowed refuses it afterwards.
 */
package com.galroto.app;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A strip drawn over other apps at the top of the screen while a call is
 * ringing, with answer, mute-ring and decline buttons.
 */
final class CallStrip {

    /**
     * Main-thread handler: every static entry point posts through it, which keeps shown and the
     * views on one thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    // Calls whose strip could not be drawn; they are not offered a strip again.
    private static final Set<String> FAILED = Collections.synchronizedSet(new HashSet<String>());

    private final Context ctx;
    private final WindowManager wm;
    private final float density;
    private final String callId;

    /**
     * Set by build and used by add and remove. It stays null if build throws, and remove then
     * skips the window manager.
     */
    private FrameLayout root;
    private ImageView muteBtn;
    /**
     * Makes remove idempotent, so the timed removal, a button tap and the static remove can all
     * reach the same strip without removing the view twice.
     */
    private boolean gone;

    /**
     * The strip on screen, or null. It is replaced in show and cleared by remove only while it
     * still points at the strip being removed.
     */
    private static CallStrip shown;

    private CallStrip(Context ctx, String callId) {
        this.ctx = ctx;
        this.callId = callId;
        density = ctx.getResources().getDisplayMetrics().density;
        // Fixed at construction, so add and remove go through the same window manager.
        wm = windowManager(ctx);
    }

    /**
     * Whether the strip may be drawn for this call: the overlay permission is
     * granted and drawing it has not failed before.
     */
    static boolean allowed(Context ctx, String callId) {
        // A runtime exception from the permission check counts as not allowed.
        try {
            return Settings.canDrawOverlays(ctx) && !FAILED.contains(callId);
        } catch (RuntimeException e) {
            return false;
        }
    }

    static void show(Context ctx, final String callId, String who,
                     PendingIntent open, PendingIntent accept, PendingIntent decline,
                     PendingIntent mute, boolean muted, final Runnable onFailed) {
        // Keeps the application context rather than the caller's, because the strip and its views
        // live on after show returns.
        final Context app = ctx.getApplicationContext();
        UI.post(() -> {
            try {
                // Only one strip at a time.
                if (shown != null) shown.remove();

                CallStrip s = new CallStrip(app, callId);
                s.build(who, open, accept, decline, mute, muted);
                // add relies on root, which build sets, so build must run first. If either throws,
                // shown is left as it was and the call id goes into FAILED.
                s.add();
                // shown is set only after add succeeds. The timed removal below fires after 47000
                // ms, that is 47 seconds. If a newer strip has replaced this one by then, remove
                // on this strip does nothing because gone is already set.
                shown = s;

                // Take the strip down on its own if nothing else does.
                UI.postDelayed(s::remove, 47000);
            } catch (Throwable t) {
                // Any Throwable is caught so the posted task never breaks the main thread.
                // onFailed, when given, runs on the main thread after the call id is recorded.
                Log.w("GalrotoStrip", "the strip could not be drawn", t);
                FAILED.add(callId);
                if (onFailed != null) onFailed.run();
            }
        });
    }

    static void remove(String callId) {
        UI.post(() -> {
            // A null callId removes whatever strip is showing; otherwise only the strip for that
            // call is removed.
            if (shown != null && (callId == null || callId.equals(shown.callId))) {
                shown.remove();
            }
        });
    }

    /** The ring has been turned off; the strip has to say so. */
    static void muted(String callId) {
        UI.post(() -> {
            // Does nothing when no strip is showing for this call. Otherwise it applies the same
            // faded, disabled look that build gives a strip created already muted.
            if (shown != null && callId.equals(shown.callId) && shown.muteBtn != null) {
                shown.muteBtn.setAlpha(0.4f);
                shown.muteBtn.setEnabled(false);
            }
        });
    }

    private static WindowManager windowManager(Context ctx) {
        // On API 30+ use an overlay window context bound to the default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Display d = ((DisplayManager) ctx.getSystemService(Context.DISPLAY_SERVICE))
                        .getDisplay(Display.DEFAULT_DISPLAY);
                Context c = ctx.createDisplayContext(d)
                        .createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
                return c.getSystemService(WindowManager.class);
            } catch (Throwable t) {
                Log.w("GalrotoStrip", "no window context", t);
            }
        }
        // Fallback for API levels below 30 and for any failure above: the window manager of the
        // given context.
        return (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Rounds to whole pixels. At density 2.625, dp(56) is 147 and dp(10) is 26.
     */
    private int dp(float v) {
        return Math.round(v * density);
    }

    /**
     * True only when the night bits of the current configuration say night mode is on.
     */
    private boolean night() {
        return (ctx.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Builds a circular button: an oval background in the given colour, the drawable tinted with
     * glyph through a colour filter, 10 dp padding, and a square side given in dp.
     */
    private ImageView round(int drawable, int color, int glyph, int size) {
        ImageView v = new ImageView(ctx);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        v.setBackground(d);
        v.setImageResource(drawable);
        v.setColorFilter(glyph);
        v.setPadding(dp(10), dp(10), dp(10), dp(10));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        return v;
    }

    private void tap(View v, PendingIntent what) {
        tap(v, what, true);
    }

    /**
     * Sends the intent if there is one and only logs a cancelled one. It then removes the strip
     * when removeAfter is set, even if sending failed.
     */
    private void tap(View v, PendingIntent what, boolean removeAfter) {
        v.setOnClickListener(view -> {
            if (what != null) {
                try {
                    what.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w("GalrotoStrip", "the button's intent is gone", e);
                }
            }
            if (removeAfter) remove();
        });
    }

    private void build(String who, PendingIntent open, PendingIntent accept,
                       PendingIntent decline, PendingIntent mute, boolean muted) {
        // Colours are chosen once, here. A night-mode change while the strip is up does not
        // recolour it.
        boolean dark = night();
        int bar = dark ? 0xff1e2b29 : 0xffe5edeb;
        int ink = dark ? 0xfff1f5f4 : 0xff0f1f1d;
        int teal = dark ? 0xff6ee7b7 : 0xff065f46;

        LinearLayout shell = new LinearLayout(ctx);
        shell.setOrientation(LinearLayout.HORIZONTAL);
        shell.setGravity(Gravity.CENTER_VERTICAL);
        // RTL layout direction lays children out from the right. The caption, added first, sits at
        // the right edge, and the accept, mute and decline buttons follow leftwards. The start
        // margins set below therefore fall on each button's right side.
        shell.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        shell.setBackgroundColor(bar);
        shell.setPadding(dp(12), 0, dp(12), 0);

        // Caller name, a dot and the "ringing" word in one row.
        LinearLayout caption = new LinearLayout(ctx);
        caption.setOrientation(LinearLayout.HORIZONTAL);
        caption.setGravity(Gravity.CENTER);

        TextView name = new TextView(ctx);
        name.setText(who);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        name.setTextColor(ink);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        // Long names are cut to one line with an ellipsis at 160 dp, which leaves room for the
        // separator and the ringing word.
        name.setMaxWidth(dp(160));
        name.setTextDirection(View.TEXT_DIRECTION_ANY_RTL);

        TextView sep = new TextView(ctx);
        sep.setText(" \u00B7 ");
        sep.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        sep.setTextColor(ink);

        TextView ringing = new TextView(ctx);
        ringing.setText(ctx.getString(R.string.galroto_callRingingShort));
        ringing.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ringing.setTextColor(teal);
        ringing.setTypeface(Typeface.DEFAULT_BOLD);
        ringing.setSingleLine(true);

        caption.addView(name);
        caption.addView(sep);
        caption.addView(ringing);
        // A tap anywhere on the caption sends the open intent and removes the strip.
        tap(caption, open);

        // Zero width with weight 1 gives the caption all the width the three 40 dp buttons leave.
        shell.addView(caption, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        ImageView acceptBtn = round(R.drawable.galroto_ic_call, 0xff047857, 0xffffffff, 40);
        acceptBtn.setContentDescription(ctx.getString(R.string.galroto_callAnswer));
        tap(acceptBtn, accept);

        ImageView muteBtn = round(R.drawable.galroto_ic_bell_off, dark ? 0x24ffffff : 0x12000000, ink, 40);
        muteBtn.setContentDescription(ctx.getString(R.string.galroto_callMuteRing));
        // Muting the ring keeps the strip up: the call is still ringing.
        tap(muteBtn, mute, false);
        ((LinearLayout.LayoutParams) muteBtn.getLayoutParams()).setMarginStart(dp(8));
        // Kept in the field so muted can fade it later.
        this.muteBtn = muteBtn;
        if (muted) {
            muteBtn.setAlpha(0.4f);
            muteBtn.setEnabled(false);
        }

        ImageView declineBtn = round(R.drawable.galroto_ic_call_end, 0xffdc2626, 0xffffffff, 40);
        declineBtn.setContentDescription(ctx.getString(R.string.galroto_callDecline));
        tap(declineBtn, decline);
        ((LinearLayout.LayoutParams) declineBtn.getLayoutParams()).setMarginStart(dp(8));

        shell.addView(acceptBtn);
        shell.addView(muteBtn);
        shell.addView(declineBtn);

        FrameLayout frame = new FrameLayout(ctx);
        // root is set here, before add needs it.
        root = frame;
        frame.addView(shell, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        // A thin line under the strip.
        View bottom = new View(ctx);
        bottom.setBackgroundColor(dark ? 0x59000000 : 0x1a0a2826);
        FrameLayout.LayoutParams line = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(2));
        // The line starts where the 56 dp row ends, so the frame wraps to 58 dp in all.
        line.topMargin = dp(56);
        frame.addView(bottom, line);
    }

    /**
     * Returns the top offset in pixels. On API 30+ it uses the top inset of the status bar and
     * display cutout, read even when they are hidden. If that inset is zero or the call throws, it
     * uses the platform status_bar_height dimension, and failing that, 24 dp.
     */
    private int statusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                int t = wm.getCurrentWindowMetrics().getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.statusBars()
                                | WindowInsets.Type.displayCutout()).top;
                if (t > 0) return t;
            } catch (Throwable ignored) {
            }
        }
        int res = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return res > 0 ? ctx.getResources().getDimensionPixelSize(res) : dp(24);
    }

    private void add() {
        // Full width, with the height taken from the content. NOT_FOCUSABLE leaves key input with
        // the windows below, and NOT_TOUCH_MODAL passes touches outside the strip to the windows
        // behind it. Before O the window type is TYPE_PHONE instead of the overlay type.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With top gravity, y pushes the strip down by the status bar height so it sits just below
        // it.
        lp.y = statusBar();
        lp.windowAnimations = 0;

        lp.setTitle("galroto-call-strip");
        wm.addView(root, lp);
    }

    private void remove() {
        if (gone) return;
        gone = true;
        // Cleared only while this is still the current strip, so a late timed removal of an old
        // strip does not drop a newer one.
        if (shown == this) shown = null;
        try {
            // Skipped when root was never built or never added; addView gives it its parent at
            // once, before its first layout pass attaches it. An exception here is only logged,
            // since gone is already true.
            if (root != null && root.getParent() != null) wm.removeView(root);
        } catch (RuntimeException e) {
            Log.w("GalrotoStrip", "the strip was gone already", e);
        }
    }
}
