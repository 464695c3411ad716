/*
 * Receives the mute broadcast built by CallRing.mutePendingIntent and passes its call ID, token
 * and title to CallRing.mute; an intent without a call ID is ignored.
 */
package com.galroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mutes the ringing call named in the intent.
 */
public class CallMuteReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context ctx, Intent intent) {
    String callId = intent.getStringExtra(CallKit.EXTRA_CALL_ID);
    if (callId == null) return;
    CallRing.mute(
        ctx,
        callId,
        intent.getStringExtra(CallKit.EXTRA_TOKEN),
        intent.getStringExtra(CallKit.EXTRA_TITLE));
  }
}
