/*
 * Holds the broadcast actions, intent extra keys, channel IDs and ring timeout that the call
 * classes share, plus two helpers keyed on a call ID. noticeUp checks whether an active
 * notification carries the call's tag. cancelRing works in three steps: it clears the in-memory
 * ring state through CallRing.forget, cancels every matching notification, then broadcasts
 * ACTION_ENDED within the app's own package.
 */
package com.galroto.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

// Shared call constants and the helpers that find or clear a call's notifications.
final class CallKit {

  private CallKit() {}

  // Whether a notification for this call is still showing; assumes it is when that can't be checked.
  static boolean noticeUp(Context ctx, String callId) {
    NotificationManager mgr =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr == null) return true;
    try {
      // getActiveNotifications lists only this app's notifications; the match is the whole tag
      // "call-42" that CallRing posts for call 42, so call 4 does not count it.
      for (StatusBarNotification s : mgr.getActiveNotifications()) {
        if (("call-" + callId).equals(s.getTag())) return true;
      }
      return false;
    } catch (Throwable ignored) {
      return true;
    }
  }

  // Broadcast sent when a call's ring has been cancelled.
  static final String ACTION_ENDED = "com.galroto.app.CALL_ENDED";

  // Broadcast sent when a call's ring has been muted.
  static final String ACTION_MUTED = "com.galroto.app.CALL_MUTED";

  /**
   * Ring length in milliseconds (45 s); CallRing passes it to setTimeoutAfter, so an unanswered
   * call notification removes itself.
   */
  static final long RING_MS = 45_000L;

  static final String SITE = "https://app.example";

  static final String CH_CALLS = "galroto_calls_v1";

  static final String CH_WAITING = "galroto_calls_waiting_v1";
  static final String CH_QUIET = "galroto_calls_quiet_v1";
  static final String CH_MESSAGES = "galroto_messages_v1";

  static final String EXTRA_CALL_ID = "callId";
  static final String EXTRA_NAME = "name";
  static final String EXTRA_TOKEN = "token";
  static final String EXTRA_ACT = "act";
  static final String EXTRA_TITLE = "title";
  static final String ACT_ANSWER = "answer";
  static final String ACT_DECLINE = "decline";
  static final String ACT_MUTE = "com.galroto.app.CALL_MUTE";

  static void cancelRing(Context ctx, String callId) {
    // Drop the in-memory ring state together with the notification.
    CallRing.forget(callId);
    NotificationManager mgr =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (mgr != null) {
      try {
        for (StatusBarNotification s : mgr.getActiveNotifications()) {
          String tag = s.getTag();
          // Cancelling needs both the tag and the ID the notification was posted with; CallRing
          // posts with tag "call-" plus the call ID and ID 1000.
          if (("call-" + callId).equals(tag)) mgr.cancel(tag, s.getId());
        }
      } catch (Throwable ignored) {
        // Best effort; the timeout set on the notification is the backstop.
      }
    }
    // Tell the app's own components that this call has ended.
    ctx.sendBroadcast(
        new Intent(ACTION_ENDED).setPackage(ctx.getPackageName()).putExtra(EXTRA_CALL_ID, callId));
  }
}
