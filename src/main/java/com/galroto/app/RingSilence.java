/*
 * Stops ringing when the screen turns off. arm registers one screen-off receiver on the
 * application context and keeps it in a static field, and disarm unregisters it. silence stops the
 * in-app ring, calls CallRing.muteAll, and disarms the receiver when neither step muted anything.
 */
package com.galroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Screen-off while ringing stops the ring. Armed while something rings,
 * disarmed once there is nothing left to silence.
 */
final class RingSilence {

    private RingSilence() {
    }

    private static BroadcastReceiver receiver;

    static synchronized void arm(Context ctx) {
        // A second arm while the receiver is registered does nothing, so at most one receiver
        // exists.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                silence(context);
            }
        };
        // Registered at runtime — ACTION_SCREEN_OFF cannot be declared in the manifest.
        ctx.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    static synchronized void disarm(Context ctx) {
        if (receiver == null) return;
        try {
            ctx.getApplicationContext().unregisterReceiver(receiver);
        } catch (RuntimeException ignored) {
            // not registered
        }
        // Cleared even when unregistering throws, so the next arm registers a fresh receiver.
        receiver = null;
    }

    private static void silence(Context ctx) {
        boolean muted = false;
        if (InAppRing.isRinging()) {
            InAppRing.stop();
            MainActivity.ringMutedFromNative();
            muted = true;
        }
        // The non-short-circuit |= still calls muteAll after the in-app ring has been stopped.
        muted |= CallRing.muteAll(ctx);
        if (!muted) {
            // Nothing to silence means there is nothing left to arm for.
            disarm(ctx);
        }
    }
}
