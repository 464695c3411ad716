/*
 * Plays a ringtone with a repeating vibration while the app is open, until stop() runs or 45
 * seconds pass. start() and stop() share the static ringtone and appContext under the class lock,
 * and isRinging() reports whether ringtone is set. A main-thread Handler runs CAP to stop the ring
 * after the cap and, below API 28, AGAIN to restart a ringtone that has finished. Both start and
 * stop call MainActivity.syncScreen after ringtone changes.
 */
package com.galroto.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Rings inside the app while it is open: the chosen ringtone plus a repeating vibration,
 * stopped explicitly or automatically after a fixed time.
 */
final class InAppRing {

    /** Short pulses separated by pauses, with a longer pause before the pattern repeats. A
     *  waveform because it must repeat until it is stopped. */
    private static final long[] VIBRATION =
            {0, 900, 500, 900, 500, 900, 500, 900, 1500};

    /** Ringtone usage, so the ring follows the phone's ringtone volume. */
    private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    /**
     * Posts on the main thread, whatever thread calls start or stop.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Runnable CAP = InAppRing::stop;

    /**
     * Set exactly while ringing; isRinging and AGAIN read it.
     */
    private static Ringtone ringtone;

    /**
     * Kept after stop so a later stop can still cancel the vibration.
     */
    private static Context appContext;

    private InAppRing() {}

    /** Plays the chosen ringtone — or the phone's default when a chosen one cannot be loaded —
     *  for at most 45 seconds. Returns true iff a ringtone is actually playing. */
    static synchronized boolean start(Context context) {
        // A second start neither restarts the sound nor extends the 45-second cap.
        if (ringtone != null) return true; // already ringing; the cap is still running
        try {
            appContext = context.getApplicationContext();
            Uri uri = RingChoice.playable(appContext);
            // When RingChoice.playable gives null, r is null, and the default fallback below is
            // tried only when a ringtone was chosen.
            Ringtone r = uri == null
                    ? null : RingtoneManager.getRingtone(appContext, uri);
            // A chosen ringtone that yields no Ringtone falls back to the phone's default.
            if (r == null && RingChoice.chosen(appContext) != null) {
                r = RingtoneManager.getRingtone(appContext, RingChoice.phoneDefault());
            }
            // Nothing is playing yet here, so returning false needs no unwinding.
            if (r == null) return false;
            r.setAudioAttributes(ATTRS);
            Log.i("GalrotoRing", "ringing with " + uri);
            // API 28+ loops natively; below it a Ringtone plays once, so AGAIN tops it up.
            // On throw, everything is unwound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(true);
            r.play();
            ringtone = r;
            // Runs after ringtone is assigned, so isRinging() is already true during the call.
            MainActivity.syncScreen();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) HANDLER.postDelayed(AGAIN, 1000);
            vibrate();
            RingSilence.arm(appContext);
            HANDLER.postDelayed(CAP, CallKit.RING_MS);
            return true;
        } catch (RuntimeException failed) {
            Log.w("GalrotoRing", "the phone's ringtone could not be played", failed);
            // stop() undoes whatever was set up before the throw, whether or not ringtone was
            // assigned.
            stop();
            return false;
        }
    }

    static synchronized boolean isRinging() { return ringtone != null; }

    /** Idempotent: safe to call when nothing is ringing. */
    static synchronized void stop() {
        // Cancelling both callbacks keeps a stale cap or top-up from acting on a later ring.
        HANDLER.removeCallbacks(CAP);
        HANDLER.removeCallbacks(AGAIN);
        Ringtone r = ringtone; ringtone = null;
        if (r != null) {
            Log.i("GalrotoRing", "ring stopped");
            // stop() itself can throw; the ring is being dropped either way.
            try { r.stop(); } catch (RuntimeException ignored) {}
        }
        if (appContext != null) {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.cancel();
        }
        MainActivity.syncScreen();
    }

    private static void vibrate() {
        Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index 0 replays the whole pattern: four 900 ms pulses, three 500 ms pauses
            // and a 1500 ms pause, about 6.6 seconds per cycle.
            vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0), ATTRS);
        } else {
            vibrator.vibrate(VIBRATION, 0, ATTRS);
        }
    }

    /** Below API 28 the Ringtone plays once; top it up until the cap fires. */
    private static final Runnable AGAIN = new Runnable() {
        @Override public void run() {
            // Under the class lock, so a stop on another thread cannot come between read and play.
            synchronized (InAppRing.class) {
                Ringtone r = ringtone;
                // After stop clears ringtone, the loop ends without posting itself again.
                if (r == null) return;
                if (!r.isPlaying()) r.play();
                HANDLER.postDelayed(this, 1000);
            }
        }
    };
}
