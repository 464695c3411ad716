/*
 * The full-screen incoming-call screen that CallRing opens over the lock screen. It shows the
 * caller on the galroto_call layout with answer, decline and mute-ring buttons, answers and
 * declines through CallActionActivity.act, and closes when CallKit reports the call ended.
 * isShowing tells CallRing whether the screen for a call is up.
 */
package com.galroto.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The static field showing is shared by every instance of this screen, so isShowing can answer for
 * CallRing without holding a reference to the activity.
 */
public class CallScreenActivity extends Activity {

    /** The call whose screen is in front, or null. */
    private static volatile String showing;

    /**
     * bind fills these from the launching intent and replaces them on every new intent. name falls
     * back to the unknown-caller text, so it is non-null after bind, while callId and token may
     * still be null.
     */
    private String callId, name, token;

    /**
     * Registered in onCreate for ACTION_ENDED and ACTION_MUTED, and unregistered in onDestroy. An
     * end broadcast without a call id closes any screen, and one with an id closes only the
     * matching screen. The other action, muted, disables the mute button only when its id matches
     * this call.
     */
    private final BroadcastReceiver ended = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CallKit.ACTION_ENDED.equals(intent.getAction())) {
                if (intent.getStringExtra(CallKit.EXTRA_CALL_ID) == null
                        || intent.getStringExtra(CallKit.EXTRA_CALL_ID).equals(callId)) finish();
            } else if (callId != null && callId.equals(intent.getStringExtra(CallKit.EXTRA_CALL_ID))) {
                findViewById(R.id.galroto_btn_mute).setEnabled(false);
            }
        }
    };

    /**
     * A null id never matches, even when no screen is up.
     */
    static boolean isShowing(String callId) {
        return callId != null && callId.equals(showing);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // From O_MR1 on, the activity methods replace the window flags. The else branch keeps the
        // flags for older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.galroto_call);
        IntentFilter f = new IntentFilter(CallKit.ACTION_ENDED);
        f.addAction(CallKit.ACTION_MUTED);
        // On TIRAMISU and later the receiver is registered as not exported, so broadcasts from
        // other apps don't reach it. The call that takes a flags argument is used only there,
        // which is why there are two calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(ended, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(ended, f);
        bind(getIntent());
        // The buttons read the fields when they are clicked. After onNewIntent they therefore act
        // on the newest call, not on the call the screen opened with.
        findViewById(R.id.galroto_btn_accept).setOnClickListener(v -> {
            CallActionActivity.act(this, callId, token, CallKit.ACT_ANSWER);
            finish();
        });
        findViewById(R.id.galroto_btn_decline).setOnClickListener(v -> {
            CallActionActivity.act(this, callId, token, CallKit.ACT_DECLINE);
            finish();
        });
        // Mute leaves the screen open. The button is disabled later, when a matching ACTION_MUTED
        // broadcast arrives.
        findViewById(R.id.galroto_btn_mute).setOnClickListener(v -> CallRing.mute(this, callId, token, name));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the fields that bind is about to set.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent i) {
        callId = i.getStringExtra(CallKit.EXTRA_CALL_ID);
        name = i.getStringExtra(CallKit.EXTRA_NAME);
        token = i.getStringExtra(CallKit.EXTRA_TOKEN);
        // A missing name becomes the unknown-caller text, and both the title and the lead picture
        // then use it. The lead is 96dp in pixels, for example 240 at a density of 2.5.
        if (name == null) name = getString(R.string.galroto_unknownCaller);
        ((TextView) findViewById(R.id.galroto_title)).setText(name);
        ((TextView) findViewById(R.id.galroto_text)).setText(R.string.galroto_callIncoming);
        ((ImageView) findViewById(R.id.galroto_lead)).setImageBitmap(AlertCards.lead(this, Families.of("call"),
                name, Math.round(96 * getResources().getDisplayMetrics().density)));
        // The button starts enabled only if this call's ring is not yet muted, so a screen
        // reopened after muting shows it disabled.
        findViewById(R.id.galroto_btn_mute).setEnabled(!CallRing.isMuted(callId));
        findViewById(R.id.galroto_btn_mute).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showing = callId;
    }

    @Override
    protected void onStop() {
        // showing is cleared only while it still names this call. Stopping an older screen after a
        // newer one has started leaves the newer id in place.
        if (callId != null && callId.equals(showing)) showing = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(ended);
        super.onDestroy();
    }
}
