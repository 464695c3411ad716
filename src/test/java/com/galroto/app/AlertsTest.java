/*
 * Robolectric tests of how a pushed alert reaches the person: as an event to the page while the
 * app is in front, as an overlay card plus a notification when overlays may be drawn, or as a
 * plain notification otherwise. Other tests send the notification's reply and mark-read broadcasts
 * and check what is posted to the HomeSite fake and what is left on screen. theDeliveryRules calls
 * AlertPolicy and GalrotoMessagingService.count directly, with no push. Alerts are pushed through
 * CallsTest.push, so they take the same service path as calls.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.RemoteInput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void inBackground() {
        // MainActivity.visible is static and outlives each test, so a Page built by an earlier
        // test would otherwise still send every alert to the page.
        MainActivity.visible = false;
    }

    /**
     * Every field is a string in a push; count "3" reaches the page as the number 3, as the first
     * test checks.
     */
    static void alert(String key, String link) {
        CallsTest.push("kind", "alert", "key", key, "title", "Sara", "body", "Hello", "link", link, "tag", "m-42", "count", "3");
    }

    /** The notification's reply action with the text the person typed. */
    Intent reply(String conversation, String tag, String text) {
        // Builds the broadcast the way the reply action would send it;
        // RemoteInput.addResultsToIntent stores the typed text under KEY_TEXT where the receiver
        // reads it.
        Intent reply = new Intent(app, ReplyReceiver.class).setAction(ReplyReceiver.ACTION)
                .putExtra(ReplyReceiver.EXTRA_CONVERSATION, conversation).putExtra(ReplyReceiver.EXTRA_TAG, tag);
        Bundle typed = new Bundle();
        typed.putCharSequence(ReplyReceiver.KEY_TEXT, text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder(ReplyReceiver.KEY_TEXT).build()}, reply, typed);
        return reply;
    }

    /**
     * Counts active notifications of any tag, so a test expects no other notification to be up at
     * that point.
     */
    int cards() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    @Test
    public void anAlertGoesToThePageWhileTheAppIsInFront() {
        Page page = new Page();
        alert("message", "/messages/42");
        String js = page.lastEvent();
        // JSONObject writes each slash as \/, which is why the expected link reads \/messages\/42.
        assertTrue(js, js.contains("galroto-push") && js.contains("\"link\":\"\\/messages\\/42\"") && js.contains("\"count\":3"));
        assertEquals(0, cards());
    }

    @Test
    public void anAlertShowsACardThatOpensItsLink() {
        ShadowSettings.setCanDrawOverlays(true);
        alert("message", "/messages/42");
        // With overlays allowed there is exactly one window view, the card, and one notification
        // alongside it.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
        assertEquals(1, views.size());
        assertEquals(1, cards());
        views.get(0).performClick();
        Page.idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("http://localhost:18765/messages/42", opened.getDataString());
        assertEquals(0, cards());
    }

    @Test
    public void withoutTheOverlayAnAlertIsAPlainNotification() {
        ShadowSettings.setCanDrawOverlays(false);
        // This test checks only that a notification is posted and no window view is added; the
        // link itself is not opened here.
        alert("order", "//elsewhere.test");
        assertEquals(1, cards());
        assertEquals(0, ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews().size());
    }

    @Test
    public void aReplyIsPostedToTheHomeSite() throws Exception {
        HomeSite.answer("/api/messages/reply", 200, "{}");
        AlertCards.post(app, "m-42", "message", "Sara", "Hello", "/messages/42", 1);
        // The typed text has spaces at both ends; the posted body holds "On my way" without them.
        app.sendBroadcast(reply("42", "m-42", " On my way "));
        // The reply is sent and the card removed asynchronously, so the test polls with Page.await
        // before checking the request log.
        Page.await(() -> cards() == 0);
        assertTrue(HomeSite.REQUESTS.contains("POST /api/messages/reply {\"conversation\":\"42\",\"text\":\"On my way\"}"));
        assertEquals(0, cards());
    }

    @Test
    public void aFailedReplyLeavesAFailureNotice() throws Exception {
        HomeSite.answer("/api/messages/reply", 500, "");
        AlertCards.post(app, "m-43", "message", "Sara", "Hello", "/messages/43", 1);
        app.sendBroadcast(reply("43", "m-43", "Hi"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // On a 500 answer the notification under the same tag "m-43" and id 0 is replaced by one
        // titled with galroto_replyFailed; the test polls until that title shows.
        Page.await(() -> app.getString(R.string.galroto_replyFailed).equals(
                shadowOf(nm).getNotification("m-43", 0).extras.getCharSequence("android.title").toString()));
        assertEquals(app.getString(R.string.galroto_replyFailed),
                shadowOf(nm).getNotification("m-43", 0).extras.getCharSequence("android.title").toString());
    }

    @Test
    public void markReadIsPostedToTheHomeSite() throws Exception {
        HomeSite.answer("/api/messages/read", 200, "{}");
        AlertCards.post(app, "m-44", "message", "Sara", "Hello", "/messages/44", 1);
        app.sendBroadcast(new Intent(app, MarkReadReceiver.class).setAction(MarkReadReceiver.ACTION)
                .putExtra("conversation", "44").putExtra("tag", "m-44"));
        Page.await(() -> cards() == 0);
        assertTrue(HomeSite.REQUESTS.contains("POST /api/messages/read {\"conversation\":\"44\"}"));
        assertEquals(0, cards());
    }

    @Test
    public void theDeliveryRules() {
        // Calls never go to the page or a card; an open page wins over a card.
        assertEquals(AlertPolicy.Way.STANDARD, AlertPolicy.decide("call_end", true, true, false, true, 1, true));
        // These two calls differ only in the second argument, and that alone turns PAGE into CARD.
        assertEquals(AlertPolicy.Way.PAGE, AlertPolicy.decide("alert", true, true, false, true, 1, true));
        assertEquals(AlertPolicy.Way.CARD, AlertPolicy.decide("alert", false, true, false, true, 1, true));
        // A locked phone, do-not-disturb or a card of another family keep the standard way.
        assertEquals(AlertPolicy.Way.STANDARD, AlertPolicy.decide("alert", false, true, true, true, 1, true));
        assertEquals(AlertPolicy.Way.STANDARD, AlertPolicy.decide("alert", false, true, false, true, 2, true));
        // cardTakenBy gives false when the card up is of another family and true when none is up.
        assertFalse(AlertPolicy.cardTakenBy("order", "message"));
        assertTrue(AlertPolicy.cardTakenBy(null, "message"));
        // With 4 as the first argument the ringer mode alone picks NONE, BUZZ or SOUND_AND_BUZZ;
        // with ringer 2, lowering the first argument to 3 gives SOUND and to 2 gives NONE.
        assertEquals(AlertPolicy.Feel.NONE, AlertPolicy.feel(4, AlertPolicy.RINGER_SILENT));
        assertEquals(AlertPolicy.Feel.BUZZ, AlertPolicy.feel(4, AlertPolicy.RINGER_VIBRATE));
        assertEquals(AlertPolicy.Feel.SOUND_AND_BUZZ, AlertPolicy.feel(4, 2));
        assertEquals(AlertPolicy.Feel.SOUND, AlertPolicy.feel(3, 2));
        assertEquals(AlertPolicy.Feel.NONE, AlertPolicy.feel(2, 2));
        // count caps at 999, so "1500" gives 999, and a string that is not a number gives 0.
        assertEquals(999, GalrotoMessagingService.count("1500"));
        assertEquals(0, GalrotoMessagingService.count("x"));
    }

    @Test
    public void aCardIsTakenDownWhenACallRings() {
        ShadowSettings.setCanDrawOverlays(true);
        alert("message", "/messages/42");
        CallsTest.push("kind", "call", "callId", CallsTest.ID, "title", "Sara");
        // The call's own strip may stand on screen; the card does not.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews())
            assertNull(v.findViewById(R.id.galroto_card));
        // The ring is cancelled at the end so it does not carry into later tests.
        assertTrue(CallRing.isRinging());
        CallKit.cancelRing(app, CallsTest.ID);
    }
}
