/*
 * The foreground service behind a call in the page. begin starts it with the peer's name; it shows
 * OngoingCall's notification and rebuilds it when the call is answered (timer from that moment) or
 * muted. The notification's end, mute and message buttons go back to the page through MainActivity
 * (ACTION_CALL); stop ends the service when the call is over.
 */
package com.galroto.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class CallService extends Service {

    /**
     * These fields are static so that begin, answered, setMuted and refresh work without the
     * service instance. notice reads name, since and muted each time it builds the notification.
     */
    private static volatile boolean running;
    private static volatile String name = "";
    private static volatile long since;
    private static volatile boolean muted;
    private static volatile Context app;

    static void begin(MainActivity activity, String peer, boolean video) {
        // The application context is kept so that refresh can post notices after the activity that
        // began the call is gone.
        app = activity.getApplicationContext();
        name = peer == null || peer.isEmpty() ? activity.getString(R.string.galroto_unknownCaller) : peer;
        // A since of 0 marks a call not yet answered. answered later sets the epoch milliseconds
        // the timer counts from.
        since = 0;
        muted = false;
        // running is set before the service starts, so an answered or setMuted call that arrives
        // before onStartCommand already refreshes the notification.
        running = true;
        ContextCompat.startForegroundService(activity, new Intent(activity, CallService.class));
    }

    static void answered(long epochMs) {
        since = epochMs;
        refresh();
    }

    static void setMuted(boolean on) {
        muted = on;
        refresh();
    }

    static boolean isRunning() {
        return running;
    }

    static void stop(Context ctx) {
        // running drops at once, so refresh stops posting notices before onDestroy runs.
        running = false;
        ctx.stopService(new Intent(ctx, CallService.class));
    }

    private static void refresh() {
        Context c = app;
        // With no running call or no saved context there is nothing to update. Otherwise notify
        // reuses OngoingCall.ID and replaces the foreground notification in place.
        if (!running || c == null) return;
        try {
            NotificationManagerCompat.from(c).notify(OngoingCall.ID, notice(c));
        } catch (SecurityException ignored) {
            // notifications are off
        }
    }

    /**
     * Each button needs its own request code (end 1, msg 2, mute 3). The intents differ only in
     * their extras, so with one shared code FLAG_UPDATE_CURRENT would merge them into one
     * PendingIntent and every button would carry the last act.
     */
    private static PendingIntent button(Context c, String act, int code) {
        return PendingIntent.getActivity(c, code, new Intent(c, MainActivity.class)
                        .setAction(MainActivity.ACTION_CALL).putExtra(CallKit.EXTRA_ACT, act)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification notice(Context c) {
        // Request code 0 keeps the open-app intent apart from the three buttons.
        PendingIntent open = PendingIntent.getActivity(c, 0, new Intent(c, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return OngoingCall.build(c, name, since, muted, true, open,
                button(c, "end", 1), button(c, "msg", 2), button(c, "mute", 3));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Q on, the phone-call foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(OngoingCall.ID, notice(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(OngoingCall.ID, notice(this));
        }
        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
