/*
 * Builds and posts each incoming-call notification and keeps per-call ring state in three static
 * collections: MUTED, RINGING with each call's token and title, and SINCE with its start time.
 * Each post picks one presentation from the call's mute state, whether CallService already runs,
 * the screen rule and CallStrip: quiet, call-waiting, full call screen, minimised strip or a plain
 * heads-up. An alerting post records the call in RINGING and SINCE before notifying; isRinging,
 * muteAll and openScreen's fallback checks read that record. mute and forget undo it, and
 * CallKit.cancelRing calls forget when a ring ends.
 */
package com.galroto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the incoming-call notification and decides whether the call is also shown on the
 * full call screen or as the minimised strip.
 */
final class CallRing {

  private CallRing() {}

  /**
   * Platform vibration format of a delay followed by alternating on and off times: start at once,
   * then four 900 ms pulses with 500 ms gaps. The ringing channels use it, and before API 26 the
   * notification itself does.
   */
  private static final long[] VIBRATION = {0, 900, 500, 900, 500, 900, 500, 900};

  // Calls the person has silenced.
  private static final java.util.Set<String> MUTED =
      java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

  // Token and title of each call that is currently ringing.
  private static final java.util.Map<String, String[]> RINGING =
      new java.util.concurrent.ConcurrentHashMap<>();

  // When each ringing call was posted (elapsed realtime).
  private static final java.util.Map<String, Long> SINCE =
      new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Set a little above CallKit.RING_MS (50 s against 45 s), so isRinging stops counting a call
   * shortly after its notification times out.
   */
  private static final long FRESH_MS = 50_000L;

  /**
   * Main-thread handler that openScreen uses for its delayed check when it is called on the main
   * thread.
   */
  private static final android.os.Handler HANDLER =
      new android.os.Handler(android.os.Looper.getMainLooper());

  static void post(Context ctx, String callId, String token, String title) {
    // The silent flag comes from MUTED rather than from the caller, so reposting a muted call
    // keeps it quiet.
    post(ctx, callId, token, title, MUTED.contains(callId));
  }

  static boolean isMuted(String callId) {
    // Null-safe: a null ID is never reported as muted.
    return callId != null && MUTED.contains(callId);
  }

  static boolean isRinging() {
    // A call counts as ringing only while it is still tracked and was posted recently;
    // stale timestamps are dropped on the way.
    long now = SystemClock.elapsedRealtime();
    boolean any = false;
    // Iterates a copy because entries are removed inside the loop. Only SINCE is walked, so a call
    // in RINGING without a timestamp does not count. Example: posted at elapsed 10,000 ms and
    // checked at 61,000 ms gives 51,000 > 50,000, so the entry is removed.
    for (java.util.Map.Entry<String, Long> e : new java.util.ArrayList<>(SINCE.entrySet())) {
      if (now - e.getValue() <= FRESH_MS && RINGING.containsKey(e.getKey())) any = true;
      else SINCE.remove(e.getKey());
    }
    return any;
  }

  /**
   * Drops every piece of ring state kept for this call, including its strip.
   */
  static void forget(String callId) {
    // MUTED is left as it is, so a later public post for the same call ID still comes out silent.
    CallStrip.remove(callId);
    RINGING.remove(callId);
    SINCE.remove(callId);
  }

  /**
   * Mutes every call that is ringing; {@code false} when nothing was ringing.
   */
  static boolean muteAll(Context ctx) {
    boolean any = false;
    // Snapshot, because mute removes each entry from RINGING. The array holds the token at index 0
    // and the title at index 1, as post stores them.
    for (java.util.Map.Entry<String, String[]> e : new java.util.ArrayList<>(RINGING.entrySet())) {
      mute(ctx, e.getKey(), e.getValue()[0], e.getValue()[1]);
      any = true;
    }
    return any;
  }

  /**
   * Silences the call and reposts its notification quietly, so Answer and Decline stay available.
   */
  static void mute(Context ctx, String callId, String token, String title) {
    // MUTED is set first so the repost below and any later post see the call as silent. Removing
    // it from RINGING and SINCE makes isRinging and muteAll skip it.
    MUTED.add(callId);
    RINGING.remove(callId);
    SINCE.remove(callId);
    InAppRing.stop();
    CallStrip.muted(callId);
    // With silent true the repost uses the quiet channel, opens no screen or strip, gets no
    // insistent flag and does not record the call as ringing again. The tag and ID match the
    // earlier post, so it replaces that notification.
    post(ctx, callId, token, title, true);
    // Limited to this app's package, like CallKit's ended broadcast.
    ctx.sendBroadcast(
        new Intent(CallKit.ACTION_MUTED)
            .setPackage(ctx.getPackageName())
            .putExtra(CallKit.EXTRA_CALL_ID, callId));
  }

  /**
   * Shows the minimised call strip with its screen, answer, decline and mute actions.
   *
   * @param silent whether the strip starts muted.
   */
  static void showStrip(
      Context ctx,
      String callId,
      String peerName,
      String token,
      String title,
      boolean silent) {
    // The application context is captured by the repost callback below, which may run after ctx is
    // gone.
    Context app = ctx.getApplicationContext();
    // All three use request code 0. intent() gives each a distinct data URI, so they don't replace
    // one another's extras.
    PendingIntent callTap =
        PendingIntent.getActivity(ctx, 0, intent(ctx, CallScreenActivity.class, callId, peerName, token, null), flags());
    PendingIntent decline =
        PendingIntent.getActivity(ctx, 0, intent(ctx, CallActionActivity.class, callId, peerName, token, CallKit.ACT_DECLINE), flags());
    PendingIntent answer =
        PendingIntent.getActivity(ctx, 0, intent(ctx, CallActionActivity.class, callId, peerName, token, CallKit.ACT_ANSWER), flags());
    // The final callback reposts the notification without the call screen. It reads MUTED when it
    // runs, so a mute made in the meantime is kept.
    CallStrip.show(
        ctx,
        callId,
        peerName,
        callTap,
        answer,
        decline,
        mutePendingIntent(ctx, callId, token, title),
        silent || MUTED.contains(callId),
        () -> post(app, callId, token, title, MUTED.contains(callId), false));
  }

  /**
   * {@code false} when the strip is not allowed for this call.
   */
  static boolean minimise(Context ctx, String callId, String peerName, String token) {
    if (!CallStrip.allowed(ctx, callId)) return false;
    String[] ring = RINGING.get(callId);
    // The title comes from the ring record while the call still rings; otherwise it is "", which
    // callerName turns into the unknown-caller text.
    showStrip(ctx, callId, peerName, token, ring != null ? ring[1] : "", false);
    return true;
  }

  private static void post(
      Context ctx, String callId, String token, String title, boolean silent) {
    // Ordinary posts may open the call screen.
    post(ctx, callId, token, title, silent, true);
  }

  // `canScreen` is false when this post is a fallback for a call screen that did not come up.
  private static void post(
      Context ctx,
      String callId,
      String token,
      String title,
      boolean silent,
      boolean canScreen) {
    String name = callerName(ctx, title);
    boolean waiting = false;
    // A non-silent call that arrives while CallService runs is handled as a waiting second call:
    // no screen, no strip, and its own channel.
    if (!silent && CallService.isRunning()) waiting = true; // second call waiting
    // Example: screen off, overlay permission granted, not muted and no call running gives screen
    // true and strip false. The same call with the screen on and unlocked fails screenRule, so it
    // gets the strip if CallStrip allows it, otherwise the ringing channel at max priority.
    boolean screen = canScreen && !silent && !waiting && screenRule(ctx, callId);
    boolean strip = !screen && !silent && !waiting && CallStrip.allowed(ctx, callId);
    // Precedence: silent beats waiting, which beats screen or strip.
    String channel =
        silent
            ? ensureQuietChannel(ctx)
            : waiting
                ? ensureWaitingChannel(ctx)
                : (screen || strip)
                    ? RingChoice.ensureScreenChannel(ctx, VIBRATION)
                    : ensureChannel(ctx);

    Families.Style s = Families.of("call");
    // Density turns dp into pixels for the cards and icons; the font scale decides below whether
    // the call layout is used.
    float dp = ctx.getResources().getDisplayMetrics().density;
    float scale = ctx.getResources().getConfiguration().fontScale;
    String sub = ctx.getString(waiting ? R.string.galroto_callWaiting : R.string.galroto_callIncoming);

    // full serves as both the tap target and the full-screen intent, even when the screen or strip
    // is also chosen.
    PendingIntent full = PendingIntent.getActivity(ctx, 0,
        intent(ctx, CallScreenActivity.class, callId, name, token, null), flags());
    PendingIntent declineAction = PendingIntent.getActivity(ctx, 0,
        intent(ctx, CallActionActivity.class, callId, name, token, CallKit.ACT_DECLINE), flags());
    PendingIntent answerAction = PendingIntent.getActivity(ctx, 0,
        intent(ctx, CallActionActivity.class, callId, name, token, CallKit.ACT_ANSWER), flags());

    // Ongoing and not auto-cancelled, so it stays until cancelled or until CallKit.RING_MS passes;
    // setOnlyAlertOnce(silent) keeps silent reposts from alerting again.
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(name)
            .setContentText(sub)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(screen || strip ? NotificationCompat.PRIORITY_DEFAULT
                                         : NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(silent)
            .setTimeoutAfter(CallKit.RING_MS)
            .setColor(AlertCards.BRAND)
            .setContentIntent(full)
            .setFullScreenIntent(full, true);

    // Small person card, used as the big content view when the call layout is not used.
    RemoteViews expanded =
        AlertCards.callCard(ctx, s, name, name, sub, dp, R.layout.galroto_person_small);
    // Some OEMs hide parts of custom notification views; those get standard actions instead.
    boolean bareViews = cutsCustomPopup();
    // The custom call layout is used only at moderate font scales.
    boolean callLayout = scale <= 1.15f && !bareViews;
    PendingIntent mutePending = mutePendingIntent(ctx, callId, token, title);
    RemoteViews custom;
    // With the call layout, Answer, Decline and Mute are its own buttons, so no notification
    // actions are added further down.
    if (callLayout) {
      custom =
          AlertCards.callCard(
              ctx, s, name, name, waiting ? sub : ctx.getString(R.string.galroto_callRinging), dp, R.layout.galroto_call);
      custom.setOnClickPendingIntent(R.id.galroto_btn_accept, answerAction);
      custom.setOnClickPendingIntent(R.id.galroto_btn_decline, declineAction);
      custom.setOnClickPendingIntent(R.id.galroto_btn_mute, mutePending);
      // Mute is hidden for silent and waiting calls, since neither rings.
      custom.setViewVisibility(
          R.id.galroto_btn_mute, silent || waiting ? View.GONE : View.VISIBLE);
    } else {
      custom = null;
    }
    if (bareViews) {
      // Standard actions with coloured, bold labels and the caller's picture as large icon.
      b.setLargeIcon(AlertCards.lead(ctx, s, name, Math.round(dp * 48f)));
      android.text.SpannableString answerAccent =
          new android.text.SpannableString(ctx.getString(R.string.galroto_callAnswer));
      answerAccent.setSpan(new android.text.style.ForegroundColorSpan(0xFF15803D), 0, answerAccent.length(), 0);
      answerAccent.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, answerAccent.length(), 0);
      android.text.SpannableString declineAccent =
          new android.text.SpannableString(ctx.getString(R.string.galroto_callDecline));
      declineAccent.setSpan(new android.text.style.ForegroundColorSpan(0xFFDC2626), 0, declineAccent.length(), 0);
      declineAccent.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, declineAccent.length(), 0);

      boolean rtl =
          ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      NotificationCompat.Action answer =
          new NotificationCompat.Action(R.drawable.galroto_ic_call, answerAccent, answerAction);
      NotificationCompat.Action decline =
          new NotificationCompat.Action(R.drawable.galroto_ic_call_end, declineAccent, declineAction);
      // Only an alerting call gets a mute action.
      NotificationCompat.Action mute =
          !silent && !waiting
              ? new NotificationCompat.Action(
                  R.drawable.galroto_ic_bell_off,
                  ctx.getString(R.string.galroto_callMuteShort),
                  mutePending)
              : null;
      // Mute sits between the other two; the order is mirrored for right-to-left layouts.
      if (rtl) {
        b.addAction(answer);
        if (mute != null) b.addAction(mute);
        b.addAction(decline);
      } else {
        b.addAction(decline);
        if (mute != null) b.addAction(mute);
        b.addAction(answer);
      }
    } else {
      // With callLayout false on other devices, e.g. font scale 1.3, the small card becomes the
      // expanded view and the caller's picture the large icon. Otherwise the call layout serves as
      // both the collapsed and the heads-up view.
      if (custom == null) b.setCustomBigContentView(expanded);
      if (custom == null) b.setLargeIcon(AlertCards.lead(ctx, s, name, Math.round(dp * 48f)));
      else b.setCustomContentView(custom).setCustomHeadsUpContentView(custom);
    }
    // Actions (Decline left / Answer right, mirrored for right-to-left layouts), only when
    // neither the custom layout nor the OEM actions above provide them.
    NotificationCompat.Action declineAct =
        new NotificationCompat.Action(
            R.drawable.galroto_ic_call_end, ctx.getString(R.string.galroto_callDecline), declineAction);
    NotificationCompat.Action answerAct =
        new NotificationCompat.Action(
            R.drawable.galroto_ic_call, ctx.getString(R.string.galroto_callAnswer), answerAction);
    boolean rtl =
        ctx.getResources().getConfiguration().getLayoutDirection()
            == View.LAYOUT_DIRECTION_RTL;
    // This happens only in the large-font case above, since that case has neither custom buttons
    // nor OEM actions.
    if (custom == null && !bareViews) {
      b.addAction(rtl ? answerAct : declineAct).addAction(rtl ? declineAct : answerAct);
    }

    // Before API 26 the sound is set on the notification rather than on the channel.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && waiting) {
      // A waiting call gets the short default notification sound instead of the ringtone.
      b.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !silent) {
      // The chosen ringtone plays on the ring stream, together with the shared vibration pattern.
      b.setSound(RingChoice.playable(ctx), android.media.AudioManager.STREAM_RING);
      b.setVibrate(VIBRATION);
    }
    // Set last, so it overrides the priority chosen above and silences the notification whatever
    // the channel allows.
    if (silent) b.setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW);

    android.app.Notification n = b.build();
    boolean alerting = !silent && !waiting;
    // The record is made before notify and before openScreen, whose checks treat a missing RINGING
    // entry as a call that has ended.
    if (alerting) {
      // Insistent: the sound repeats until the notification is cancelled or the notification shade
      // is opened.
      n.flags |= android.app.Notification.FLAG_INSISTENT;
      // Remember the ringing call's token and title, and when it started ringing.
      RINGING.put(callId, new String[] {token == null ? "" : token, title != null ? title : ""});
      SINCE.put(callId, SystemClock.elapsedRealtime());
      InAppRing.stop();
      CardOverlay.dismiss();
      wake(ctx);
      RingSilence.arm(ctx);
    }
    // The fixed tag and ID mean each repost replaces the call's previous notification, and CallKit
    // finds it by its tag.
    NotificationManagerCompat.from(ctx).notify("call-" + callId, 1000, n);

    // screen and strip are exclusive, because strip requires !screen.
    if (screen) {
      openScreen(ctx, callId, name, token, title);
    } else if (strip) {
      showStrip(ctx, callId, name, token, title, silent);
    }
  }

  /**
   * Whether this device's maker is one whose notification popups cut custom layouts.
   */
  static boolean cutsCustomPopup() {
    // Manufacturer and brand are joined and lowercased with the root locale, so the check does not
    // depend on the device language.
    String d = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(java.util.Locale.ROOT);
    return d.contains("xiaomi") || d.contains("redmi") || d.contains("poco");
  }

  /**
   * Whether the full call screen should be opened: only with overlay permission, outside
   * do-not-disturb "none"/"alarms only", and while the screen is off or locked.
   */
  static boolean screenRule(Context ctx, String callId) {
    // A screen already showing for this call wins before any permission or state check.
    if (CallScreenActivity.isShowing(callId)) return true;
    try {
      if (!android.provider.Settings.canDrawOverlays(ctx)) return false;
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null) {
        // Example: with do-not-disturb set to alarms only, the call stays in the notification and
        // no screen is opened.
        int f = nm.getCurrentInterruptionFilter();
        if (f == NotificationManager.INTERRUPTION_FILTER_NONE
            || f == NotificationManager.INTERRUPTION_FILTER_ALARMS) return false;
      }
      android.os.PowerManager pm =
          (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      android.app.KeyguardManager km =
          (android.app.KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
      if (pm == null) return false;
      // Example: screen on and unlocked gives false; screen on but locked gives true.
      return !pm.isInteractive() || (km != null && km.isKeyguardLocked());
    } catch (RuntimeException e) {
      // Any runtime failure while reading these settings means no screen.
      return false;
    }
  }

  // Starts the call screen; if it fails to start or doesn't show up in time while the call is
  // still ringing, the notification is reposted without the screen.
  private static void openScreen(
      Context ctx, String callId, String name, String token, String title) {
    Context app = ctx.getApplicationContext();
    Intent i = intent(ctx, CallScreenActivity.class, callId, name, token, null);
    try {
      ctx.startActivity(i);
    } catch (RuntimeException e) {
      // Fallback with canScreen false, so the repost cannot try to open the screen again; it may
      // still show the strip.
      post(app, callId, token, title, MUTED.contains(callId), false);
      return;
    }
    // The wait is 1.5 s on API 35 and above and 2.5 s below that.
    long deadline = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? 1_500L : 2_500L;
    // Off the main thread the wait may block. On the main thread it must not, so one delayed check
    // is posted instead.
    if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
      // Off the main thread: poll until the screen shows, the ring ends, or time runs out.
      long end = SystemClock.elapsedRealtime() + deadline;
      while (SystemClock.elapsedRealtime() < end) {
        if (!RINGING.containsKey(callId) || CallScreenActivity.isShowing(callId)) return;
        try {
          // Steps of 120 ms, so a 2.5 s deadline allows about 21 checks.
          Thread.sleep(120);
        } catch (InterruptedException e) {
          // Restores the interrupt flag and falls through to the final check.
          Thread.currentThread().interrupt();
          break;
        }
      }
      if (RINGING.containsKey(callId) && !CallScreenActivity.isShowing(callId))
        post(app, callId, token, title, MUTED.contains(callId), false);
      return;
    }
    HANDLER.postDelayed(
        () -> {
          if (RINGING.containsKey(callId) && !CallScreenActivity.isShowing(callId))
            post(app, callId, token, title, MUTED.contains(callId), false);
        },
        deadline);
  }

  /**
   * Turns the screen on for ten seconds when it is off.
   */
  private static void wake(Context ctx) {
    try {
      android.os.PowerManager pm =
          (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      // Nothing to do while the screen is already on.
      if (pm == null || pm.isInteractive()) return;
      android.os.PowerManager.WakeLock lock =
          pm.newWakeLock(
              android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                  | android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP
                  | android.os.PowerManager.ON_AFTER_RELEASE,
              "galroto:callwake");
      // A timed acquire releases itself after 10 s, so the lock needs no later release.
      lock.acquire(10_000L);
    } catch (RuntimeException ignored) {
      // Best effort.
    }
  }

  private static int flags() {
    // UPDATE_CURRENT makes a repost refresh the extras of a matching PendingIntent. A mutability
    // flag must be given from API 31 on, and IMMUTABLE stops receivers from altering the intent.
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }

  /**
   * Broadcast to {@link CallMuteReceiver} that mutes this call.
   */
  private static PendingIntent mutePendingIntent(
      Context ctx, String callId, String token, String title) {
    return PendingIntent.getBroadcast(
        ctx,
        0,
        new Intent(ctx, CallMuteReceiver.class)
            .setAction(CallKit.ACT_MUTE)
            .setData(android.net.Uri.parse("galroto-call://" + callId + "/mute"))
            .putExtra(CallKit.EXTRA_CALL_ID, callId)
            .putExtra(CallKit.EXTRA_TOKEN, token)
            .putExtra(CallKit.EXTRA_TITLE, title),
        flags());
  }

  // Intent for a call activity; the data URI keeps each call's and action's PendingIntent distinct.
  static Intent intent(
      Context ctx, Class<?> target, String callId, String name, String token, String action) {
    Intent i = new Intent(ctx, target);
    String base = "galroto-call://" + callId + "/";
    i.setData(android.net.Uri.parse(base + (action == null ? "screen" : action)));
    i.putExtra(CallKit.EXTRA_CALL_ID, callId);
    i.putExtra(CallKit.EXTRA_NAME, name);
    i.putExtra(CallKit.EXTRA_TOKEN, token);
    if (action != null) i.putExtra(CallKit.EXTRA_ACT, action);
    // NEW_TASK is required because ctx may be a service or the application context. CLEAR_TOP
    // closes any activities above an existing instance of the target.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return i;
  }

  /**
   * The caller's name: the part of the title after the '·' separator, or the unknown-caller
   * text when that is empty.
   */
  static String callerName(Context ctx, String title) {
    String t = title == null ? "" : title.trim();
    int mid = t.indexOf('·');
    // Example: "A · B" gives "B"; a title of just " · " leaves "", so the unknown-caller text is
    // returned.
    if (mid >= 0) t = t.substring(mid + 1).trim();
    return t.isEmpty() ? ctx.getString(R.string.galroto_unknownCaller) : t;
  }

  /** Channel for a call that arrives while another call is in progress. */
  static String ensureWaitingChannel(Context ctx) {
    // Channels exist only from API 26. Earlier the ID is still returned, and post sets the sound
    // on the notification itself.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      // Created only once; Android keeps an existing channel's sound and vibration, so edits here
      // reach only installs that lack the channel.
      if (nm != null && nm.getNotificationChannel(CallKit.CH_WAITING) == null) {
        NotificationChannel w =
            new NotificationChannel(
                CallKit.CH_WAITING,
                ctx.getString(R.string.galroto_callWaitingChannel),
                NotificationManager.IMPORTANCE_HIGH);
        android.media.AudioAttributes aa =
            new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        w.setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), aa);
        w.enableVibration(true);
        // Two 250 ms pulses, 150 ms apart.
        w.setVibrationPattern(new long[] {0, 250, 150, 250});
        w.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        w.setShowBadge(false);
        nm.createNotificationChannel(w);
      }
    }
    return CallKit.CH_WAITING;
  }

  /**
   * Channel for a muted incoming call: no sound and no vibration.
   */
  static String ensureQuietChannel(Context ctx) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm =
          (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null && nm.getNotificationChannel(CallKit.CH_QUIET) == null) {
        NotificationChannel q =
            new NotificationChannel(
                CallKit.CH_QUIET,
                ctx.getString(R.string.galroto_callQuietChannel),
                NotificationManager.IMPORTANCE_LOW);
        q.setSound(null, null);
        q.enableVibration(false);
        q.setShowBadge(false);
        q.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(q);
      }
    }
    return CallKit.CH_QUIET;
  }

  /**
   * The ringing call channel.
   */
  static String ensureChannel(Context ctx) {
    // Channel creation and sound choice are left to RingChoice, which is given the same vibration
    // pattern as the other ringing paths.
    return RingChoice.ensureChannel(ctx, VIBRATION);
  }
}
