/*
 * Robolectric tests of the incoming-call path and of the ongoing call. A "call" push makes
 * GalrotoMessagingService post a notification tagged "call-" plus the call id and start CallRing
 * while the app is in the background, and leaves the call to the page when it is in front. The
 * call screen, the action activity, the mute receiver, a call_end push and the screen turning off
 * each stop or quiet that ring. The page's bridge starts and ends CallService and switches the
 * speaker. Ring state is static, so @Before and @After reset it around each test.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.WindowManagerGlobal;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /**
     * The call id most tests use; tests that push other ids cancel those themselves.
     */
    static final String ID = "0b7c1e2a-1111-4222-8333-944455556666";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void inBackground() {
        MainActivity.visible = false;
    }

    /**
     * Cancels the ring, the in-app ring and the screen-off silencing after each test so no static
     * state leaks into the next one.
     */
    @After
    public void forget() {
        CallKit.cancelRing(app, ID);
        InAppRing.stop();
        RingSilence.disarm(app);
    }

    /**
     * Builds a fresh service for each push and idles the main looper afterwards, so work the
     * service posts has run before the caller asserts.
     */
    static void push(String... pairs) {
        Robolectric.setupService(GalrotoMessagingService.class).onMessageReceived(message(pairs));
        Page.idle();
    }

    /**
     * Pairs alternate key and value, so ("kind", "call") adds kind=call; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    static RemoteMessage message(String... pairs) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("galroto@fcm.googleapis.com");
        for (int i = 0; i < pairs.length; i += 2) b.addData(pairs[i], pairs[i + 1]);
        return b.build();
    }

    /**
     * The strip is found by the name of its window root; the names are joined into one string and
     * searched for "galroto-call-strip".
     */
    static boolean stripUp() {
        return Arrays.asList(WindowManagerGlobal.getInstance().getViewRootNames()).toString().contains("galroto-call-strip");
    }

    /**
     * Returns this test's ring notification by its tag "call-" plus ID, or null when none is
     * active.
     */
    StatusBarNotification ring() {
        for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications())
            if (("call-" + ID).equals(s.getTag())) return s;
        return null;
    }

    @Test
    public void aCallPushRingsAndTheInAppRingWhenVisible() {
        // No Page exists yet, so the app counts as in the background and the push rings.
        push("kind", "call", "callId", ID, "token", "abcdef0123", "title", "مكالمة · Sara");
        assertNotNull(ring());
        assertTrue(CallRing.isRinging());

        // With the app in front the push leaves the call to the page, which rings in the app.
        CallKit.cancelRing(app, ID);
        Page page = new Page();
        // A Page now exists and the app is in front, so this push posts no ring notification.
        push("kind", "call", "callId", ID, "title", "Sara");
        assertNull(ring());
        // The host has no playable ringtone, so the answer is whether one really plays.
        assertEquals(InAppRing.isRinging(), page.bridge.startRing());
        page.bridge.stopRing();
        assertFalse(InAppRing.isRinging());
    }

    @Test
    public void theCallScreenAnswers() {
        push("kind", "call", "callId", ID, "token", "abcdef0123", "title", "Sara");
        // The screen is built from the same intent CallRing makes, with token "abcdef0123"; Answer
        // opens /call/<id>?act=answer with that token, finishes the screen and removes the ring.
        Activity screen = Robolectric.buildActivity(CallScreenActivity.class,
                CallRing.intent(app, CallScreenActivity.class, ID, "Sara", "abcdef0123", null)).setup().get();
        assertTrue(CallScreenActivity.isShowing(ID));
        screen.findViewById(R.id.galroto_btn_accept).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals("http://localhost:18765/call/" + ID + "?act=answer&token=abcdef0123", opened.getDataString());
        assertTrue(screen.isFinishing());
        assertNull(ring());
    }

    @Test
    public void theNotificationsDeclineButtonDeclines() {
        push("kind", "call", "callId", ID, "token", "abcdef0123", "title", "Sara");
        // The action activity does its work as it is set up and finishes at once, without any
        // click.
        Activity action = Robolectric.buildActivity(CallActionActivity.class,
                CallRing.intent(app, CallActionActivity.class, ID, "Sara", "abcdef0123", CallKit.ACT_DECLINE)).setup().get();
        assertTrue(action.isFinishing());
        assertEquals("http://localhost:18765/call/" + ID + "?act=decline&token=abcdef0123",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertNull(ring());
        assertFalse(CallRing.isRinging());
    }

    @Test
    public void callEndStopsTheRingAndClosesTheScreen() {
        push("kind", "call", "callId", ID, "title", "Sara");
        Activity screen = Robolectric.buildActivity(CallScreenActivity.class,
                CallRing.intent(app, CallScreenActivity.class, ID, "Sara", "", null)).setup().get();
        // The call_end push must silence the ring, remove its notification and finish a screen
        // that is already open.
        push("kind", "call_end", "callId", ID);
        assertNull(ring());
        assertFalse(CallRing.isRinging());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theMuteButtonSilencesTheRing() {
        push("kind", "call", "callId", ID, "token", "abcdef0123", "title", "Sara");
        Intent mute = new Intent(app, CallMuteReceiver.class).setAction(CallKit.ACT_MUTE)
                .putExtra(CallKit.EXTRA_CALL_ID, ID).putExtra(CallKit.EXTRA_TOKEN, "abcdef0123");
        // The receiver is invoked directly, so the mute happens synchronously with no broadcast or
        // looper step.
        new CallMuteReceiver().onReceive(app, mute);
        assertTrue(CallRing.isMuted(ID));
        assertFalse(CallRing.isRinging());
        // Answer and Decline stay, on the quiet channel.
        assertEquals(CallKit.CH_QUIET, ring().getNotification().getChannelId());
    }

    @Test
    public void theStripLeavesWithItsCall() {
        ShadowSettings.setCanDrawOverlays(true);
        push("kind", "call", "callId", ID, "title", "Sara");
        assertTrue(stripUp());
        push("kind", "call_end", "callId", ID);
        assertFalse(stripUp());
        // A second call before the first strip's layout pass leaves only its own strip.
        String other = "0b7c1e2a-4444-4222-8333-944455556666";
        // Both pushes go to one service with no idle between them, so the second strip arrives
        // before the first has been laid out.
        GalrotoMessagingService fcm = Robolectric.setupService(GalrotoMessagingService.class);
        fcm.onMessageReceived(message("kind", "call", "callId", ID, "title", "Sara"));
        fcm.onMessageReceived(message("kind", "call", "callId", other, "title", "Omar"));
        Page.idle();
        // Only the second call is cancelled, yet no strip is left afterwards.
        CallKit.cancelRing(app, other);
        Page.idle();
        assertFalse(stripUp());
    }

    @Test
    public void theScreenTurningOffSilencesEveryRing() {
        String first = "0b7c1e2a-2222-4222-8333-944455556666", second = "0b7c1e2a-3333-4222-8333-944455556666";
        push("kind", "call", "callId", first, "title", "Sara");
        push("kind", "call", "callId", second, "title", "Omar");
        // Declining one call leaves the other to be silenced.
        CallActionActivity.act(app, second, "", CallKit.ACT_DECLINE);
        // The broadcast is handled on the main looper, so Page.idle runs before the first call is
        // checked as muted.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Page.idle();
        assertTrue(CallRing.isMuted(first));
        assertFalse(CallRing.isRinging());
        CallKit.cancelRing(app, first);
    }

    @Test
    public void anOngoingCallShowsItsNotificationUntilItEnds() {
        Page page = new Page();
        page.bridge.callBegin("Sara", false);
        Page.idle();
        // Robolectric only records started services, so the test builds CallService from the
        // recorded intent and runs its start command itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        CallService service = Robolectric.buildService(CallService.class, started).create().startCommand(0, 1).get();
        assertEquals(OngoingCall.ID, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(CallService.isRunning());
        page.bridge.callAnswered(System.currentTimeMillis());
        page.bridge.callMuted(true);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(OngoingCall.ID));
        // callEnded stops the service through the main looper, hence the idle before the check.
        page.bridge.callEnded();
        Page.idle();
        assertFalse(CallService.isRunning());
    }

    @Test
    public void aCallEndsWithTheApp() {
        Page page = new Page();
        page.bridge.callBegin("Sara", false);
        Page.idle();
        // Taking the activity through pause, stop and destroy must stop CallService as well.
        page.controller.pause().stop().destroy();
        assertFalse(CallService.isRunning());
    }

    @Test
    public void theSpeakerTurnsOnAndOff() {
        Page page = new Page();
        page.bridge.setSpeaker(true);
        assertTrue(page.bridge.speakerOn());
        page.bridge.setSpeaker(false);
        assertFalse(page.bridge.speakerOn());
        // When the call is over the speaker is off and the phone's mode normal again.
        page.bridge.setSpeaker(true);
        page.bridge.callEnded();
        Page.idle();
        assertFalse(page.bridge.speakerOn());
        assertEquals(AudioManager.MODE_NORMAL, app.getSystemService(AudioManager.class).getMode());
    }
}
