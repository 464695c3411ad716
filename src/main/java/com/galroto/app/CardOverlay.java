/*
 * The in-app card drawn over other apps for an alert that arrives while the app is not in front.
 * wayFor gathers the phone's state and hands it to AlertPolicy.decide; show draws one card at a
 * time at the top of the screen (the galroto_person_small layout), opens its link when tapped,
 * takes it down after a few seconds and gives it the sound and buzz AlertPolicy.feel picks.
 * When the card can't be drawn, onFailed runs on the main thread.
 */
package com.galroto.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

final class CardOverlay {

    private CardOverlay() {}

    /** One alert as the card shows it. */
    static final class Notice {
        /**
         * key selects the Families style and becomes shownKey while the card is up. link is opened
         * on tap and then passed to AlertCards.clearOpened.
         */
        final String tag, key, title, body, link;
        final int count;

        Notice(String tag, String key, String title, String body, String link, int count) {
            this.tag = tag;
            this.key = key;
            this.title = title;
            this.body = body;
            this.link = link;
            this.count = count;
        }
    }

    /**
     * Every card operation is posted here, so shown and shownKey change only on the main thread
     * that owns the overlay window.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    /** How long a card stays up on its own. */
    private static final long SHOWN_MS = 6000;

    /** The card on screen and the family key it holds; only touched on the main thread. */
    private static View shown;
    private static String shownKey;

    /**
     * Each input is read fresh on every call: whether the activity is visible, the overlay
     * permission, the lock, whether the screen is on (treated as on when there is no
     * PowerManager), the Do Not Disturb filter, and whether the card already up holds this key.
     */
    static AlertPolicy.Way wayFor(Context ctx, String kind, String key) {
        KeyguardManager km = ctx.getSystemService(KeyguardManager.class);
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return AlertPolicy.decide(kind, MainActivity.visible, Settings.canDrawOverlays(ctx),
                km != null && km.isKeyguardLocked(), pm == null || pm.isInteractive(),
                nm.getCurrentInterruptionFilter(), AlertPolicy.cardTakenBy(shownKey, key));
    }

    static void show(Context ctx, Notice n, Runnable onFailed) {
        final Context app = ctx.getApplicationContext();
        UI.post(() -> {
            try {
                // Any card already up is taken down first, so at most one card is on screen.
                remove();
                Families.Style style = Families.of(n.key);
                // A key that Families does not know falls back to the general style.
                if (style == null) style = Families.of("general");
                WindowManager wm = app.getSystemService(WindowManager.class);
                View card = LayoutInflater.from(app).inflate(R.layout.galroto_person_small, null);
                // 12dp of padding, which is 36px at a density of 3.
                int pad = Math.round(12 * app.getResources().getDisplayMetrics().density);
                card.setPadding(pad, pad, pad, pad);
                card.setBackground(new ColorDrawable(0xFFFFFFFF));
                // Person families get a drawn circle made from the title. All other families get a
                // tinted glyph tile. Both are CardArt.LEAD dp across.
                int size = Math.round(CardArt.LEAD * app.getResources().getDisplayMetrics().density);
                ((ImageView) card.findViewById(R.id.galroto_lead)).setImageBitmap(style.person
                        ? AlertCards.lead(app, style, n.title, size)
                        : Leads.tileInSlot(app, style.tone, style.glyph, size, AlertCards.TILE_IN_SLOT));
                TextView title = card.findViewById(R.id.galroto_title);
                title.setText(n.title);
                title.setTextColor(app.getColor(R.color.galroto_text_primary));
                TextView body = card.findViewById(R.id.galroto_text);
                body.setText(n.body);
                body.setTextColor(app.getColor(R.color.galroto_text_secondary));
                // A tap takes the card down before opening the page, then clears the shown alerts
                // that belong to that link.
                card.setOnClickListener(v -> {
                    remove();
                    app.startActivity(MainActivity.openIntent(app, n.link));
                    AlertCards.clearOpened(app, n.link);
                });
                // The card spans the full width and is as tall as its content. It is not focusable
                // and not touch-modal, so touches outside it and key presses still reach the app
                // underneath. TYPE_PHONE is used before O, where the overlay type does not exist.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                : WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                lp.gravity = Gravity.TOP;
                lp.setTitle("galroto-card");
                // If the window can't be added, addView throws. The card is then never recorded
                // and the catch below runs onFailed.
                wm.addView(card, lp);
                shown = card;
                shownKey = n.key;
                // The timer compares identity, so a card that was replaced or removed within the
                // six seconds is not taken down by an older timer.
                UI.postDelayed(() -> {
                    if (shown == card) remove();
                }, SHOWN_MS);
                // Sound and buzz come only after the card is up, so a card that failed to draw
                // stays silent.
                feel(app, style.importance);
            } catch (Throwable t) {
                Log.w("GalrotoCard", "the card could not be drawn", t);
                if (onFailed != null) onFailed.run();
            }
        });
    }

    /** Takes down the card on screen, if any. */
    static void dismiss() {
        UI.post(CardOverlay::remove);
    }

    private static void remove() {
        // The state is cleared before removal, so even if removeView throws, the card no longer
        // counts as shown and cardTakenBy sees a free slot.
        View card = shown;
        shown = null;
        shownKey = null;
        if (card == null) return;
        try {
            // The view's context is the application context it was inflated with, which gives the
            // same WindowManager that added it.
            card.getContext().getSystemService(WindowManager.class).removeView(card);
        } catch (RuntimeException e) {
            Log.w("GalrotoCard", "the card was gone already", e);
        }
    }

    private static void feel(Context app, int importance) {
        AudioManager am = app.getSystemService(AudioManager.class);
        // feel combines the family's importance with the current ringer mode. Only the SOUND and
        // BUZZ values below produce any effect.
        AlertPolicy.Feel f = AlertPolicy.feel(importance, am.getRingerMode());
        if (f == AlertPolicy.Feel.SOUND || f == AlertPolicy.Feel.SOUND_AND_BUZZ) {
            Ringtone r = RingtoneManager.getRingtone(app,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            // A null ringtone means no default notification sound could be loaded, and it is
            // skipped.
            if (r != null) r.play();
        }
        if (f == AlertPolicy.Feel.BUZZ || f == AlertPolicy.Feel.SOUND_AND_BUZZ) {
            Vibrator v = app.getSystemService(Vibrator.class);
            // The pattern waits 0 ms, buzzes 250, pauses 200 and buzzes 250 again; a repeat of -1
            // plays it once. Before O, VibrationEffect does not exist, so there is no buzz.
            if (v != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createWaveform(new long[]{0, 250, 200, 250}, -1));
        }
    }
}
