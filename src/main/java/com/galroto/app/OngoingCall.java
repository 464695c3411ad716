/*
 * Builds the notification shown during a call, using two custom layouts: a compact row and an
 * expanded view with end, mute and message buttons. build makes sure the channel exists and
 * renders both layouts through view with the same name and start time. It then wires the caller's
 * PendingIntents to the expanded view's buttons and returns an ongoing, call-category
 * notification. A positive since switches the text from connecting to a running timer.
 */
package com.galroto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

// The notification shown while a call is in progress.
final class OngoingCall {

    /**
     * ensureChannel returns early once a channel with this id exists, so changed channel settings
     * reach existing installs only under a new id.
     */
    static final String CHANNEL = "galroto_ongoing_v2";

    /**
     * A fixed id, so each rebuilt notification replaces the previous one.
     */
    static final int ID = 2000;

    private OngoingCall() {}

    // Creates the silent ongoing-call channel once.
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns without creating anything when the manager is unavailable or the channel
            // already exists.
            if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
            // Default importance, but with sound and vibration removed and no badge.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                    c.getString(R.string.galroto_ongoingChannel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    private static RemoteViews view(Context c, int layout,
                                    String name, long since, float dp) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), layout);
        rv.setImageViewBitmap(R.id.galroto_lead,
                AlertCards.lead(c, Families.of("call"), name, Math.round(40 * dp)));
        rv.setTextViewText(R.id.galroto_title, name);
        rv.setTextColor(R.id.galroto_title, c.getColor(R.color.galroto_text_primary));
        rv.setTextColor(R.id.galroto_text, c.getColor(R.color.galroto_text_secondary));
        rv.setTextColor(R.id.galroto_timer, c.getColor(R.color.galroto_text_secondary));

        // since is the answer time in wall-clock milliseconds; zero or less means the call is
        // still connecting.
        if (since > 0) {
            // Answered: show a running timer based on the answer time.
            rv.setTextViewText(R.id.galroto_text,
                    c.getString(R.string.galroto_callOngoing) + " ·");
            rv.setTextViewCompoundDrawablesRelative(R.id.galroto_text,
                    R.drawable.galroto_dot_green, 0, 0, 0);
            rv.setViewVisibility(R.id.galroto_timer, View.VISIBLE);
            // The chronometer base is in elapsedRealtime, so the call's wall-clock age is
            // subtracted. Answered 90000 ms ago, the base is elapsed now minus 90000, and the
            // timer starts at 1:30.
            rv.setChronometer(R.id.galroto_timer,
                    SystemClock.elapsedRealtime()
                            - (System.currentTimeMillis() - since),
                    null, true);
        } else {
            rv.setTextViewText(R.id.galroto_text, c.getString(R.string.galroto_callConnecting));
            rv.setViewVisibility(R.id.galroto_timer, View.GONE);
        }
        return rv;
    }

    static android.app.Notification build(
            Context c, String name, long since, boolean muted, boolean canMessage,
            PendingIntent open, PendingIntent end, PendingIntent msg, PendingIntent mute) {
        ensureChannel(c);
        float dp = c.getResources().getDisplayMetrics().density;
        RemoteViews bar = view(c, R.layout.galroto_call_ongoing_row, name, since, dp);
        RemoteViews round = view(c, R.layout.galroto_call_ongoing_round, name, since, dp);

        round.setOnClickPendingIntent(R.id.galroto_btn_end, end);
        round.setOnClickPendingIntent(R.id.galroto_btn_mute, mute);
        // Without messaging, the message button is hidden and msg goes unused.
        if (canMessage) {
            round.setOnClickPendingIntent(R.id.galroto_btn_msg, msg);
        } else {
            round.setViewVisibility(R.id.galroto_btn_msg, View.GONE);
        }
        // The mute button reflects the current mute state.
        round.setImageViewResource(R.id.galroto_btn_mute,
                muted ? R.drawable.galroto_ic_mic_off_s : R.drawable.galroto_ic_mic_off_n);
        round.setInt(R.id.galroto_btn_mute, "setBackgroundResource",
                muted ? R.drawable.galroto_oval_selected : R.drawable.galroto_oval_neutral);
        round.setContentDescription(R.id.galroto_btn_mute, c.getString(
                muted ? R.string.galroto_callUnmute : R.string.galroto_callMute));

        // setOnlyAlertOnce keeps rebuilds for mute or timer changes from alerting again.
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once when a foreground service
        // uses it.
        return new NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(AlertCards.BRAND)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setGroup("galroto_ongoing_call")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setContentIntent(open)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(bar)
                .setCustomBigContentView(round)
                .build();
    }
}
