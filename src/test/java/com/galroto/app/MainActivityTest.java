/*
 * Robolectric tests that drive MainActivity through Page and check what it loads into its WebView,
 * what the bridge returns, which intents it starts and which script events it runs in the page.
 * Each test plays the page or the system: it calls bridge methods and WebViewClient callbacks
 * directly, or delivers permission results, activity results and new intents. It then reads shadow
 * state. Events reach the page through the main looper, so they are read with Page.lastEvent or
 * after Page.idle.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a minimal main-frame GET request with no redirect, gesture or headers, so
     * WebViewClient callbacks can be called directly with any chosen URL.
     */
    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void opensTheHomePageWithTheBridge() {
        Page page = new Page();
        assertEquals("http://localhost:18765", shadowOf(page.web).getLastLoadedUrl());
        assertNotNull(page.bridge);
        // appVersion answers with JSON whose first field is the code.
        assertTrue(page.bridge.appVersion().startsWith("{\"code\":"));
    }

    @Test
    public void aForeignPageGetsNoAnswersAndOpensOutside() {
        Page page = new Page();
        // Once the WebView starts a foreign address, the bridge answers with empty strings or
        // false.
        page.show("https://elsewhere.test/page");
        assertEquals("", page.bridge.appVersion());
        assertEquals("", page.bridge.galleryToken());
        assertFalse(page.bridge.setShareTargets("[]"));
        // A token saved while the foreign page is shown must not be run into it.
        GalrotoMessagingService.save(page.activity, "token-2");
        assertFalse(String.valueOf(page.lastEvent()).contains("token-2"));
        // True means the app handles the link itself, here by starting an ACTION_VIEW intent
        // outside the app.
        assertTrue(page.client().shouldOverrideUrlLoading(page.web, mainFrame("https://elsewhere.test/x")));
        Intent outside = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // A galroto.com subdomain returns false, so the WebView loads it itself.
        assertFalse(page.client().shouldOverrideUrlLoading(page.web, mainFrame("https://shop.galroto.com/")));
    }

    @Test
    public void aFailedPageShowsTheOfflinePageAndRetries() {
        Page page = new Page();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "offline"; }
        };
        page.client().onReceivedError(page.web, mainFrame("http://localhost:18765/orders"), error);
        // The offline view is taken as the root's last child.
        LinearLayout offline = (LinearLayout) page.activity.root.getChildAt(page.activity.root.getChildCount() - 1);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Another page that loads hides it; Retry then loads what failed last.
        page.controller.newIntent(MainActivity.openIntent(page.activity, "/orders/9"));
        // Starting the newly loaded address is what hides the offline view.
        page.show(shadowOf(page.web).getLastLoadedUrl());
        assertEquals(View.GONE, offline.getVisibility());
        page.client().onReceivedError(page.web, mainFrame("http://localhost:18765/orders/9"), error);
        ((Button) offline.getChildAt(2)).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals("http://localhost:18765/orders/9", shadowOf(page.web).getLastLoadedUrl());
    }

    @Test
    public void permissionAnswersReachThePage() {
        Page page = new Page();
        page.bridge.askNotifications();
        Page.idle();
        // The test reads the request only after idling, so the permission request is made on the
        // main looper.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 must match the code MainActivity uses for notifications.
        page.activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(page.lastEvent().contains("{\"kind\":\"notifications\",\"granted\":false}"));

        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone is already granted, so the answer reaches the page without a permission
        // result.
        page.bridge.cameraAskMic();
        assertTrue(page.lastEvent().contains("{\"kind\":\"mic\",\"granted\":true}"));

        page.bridge.askGallery();
        Page.idle();
        // Request code 2 is taken as the gallery request, with the permissions Gallery.permissions
        // lists.
        page.activity.onRequestPermissionsResult(2, Gallery.permissions(), new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(page.lastEvent().contains("\"kind\":\"gallery\",\"granted\":false"));
        // The denial is remembered by the activity after the event is sent.
        assertTrue(page.activity.galleryDenied());
    }

    @Test
    public void aNewTokenReachesThePage() {
        Page page = new Page();
        GalrotoMessagingService.save(page.activity, "token-1");
        // The token is sent as a galroto-token event whose detail is a JSON string.
        assertTrue(page.lastEvent().contains("galroto-token',{detail:\"token-1\"}"));
    }

    @Test
    public void aLinkFromACardOpensThatPathAndClearsTheCard() {
        Page page = new Page();
        AlertCards.post(page.activity, "order-7", "order", "Order 7", "Shipped", "/orders/7", 0);
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        assertEquals(1, nm.getActiveNotifications().length);
        // Opening the card's path loads home plus that path and cancels the posted notification.
        page.controller.newIntent(MainActivity.openIntent(page.activity, "/orders/7"));
        assertEquals("http://localhost:18765/orders/7", shadowOf(page.web).getLastLoadedUrl());
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void aRingtoneChosenFromThePhoneIsKeptAndToldToThePage() {
        Page page = new Page();
        page.bridge.chooseRingtone();
        Page.idle();
        // Item 0 of the dialog opens the system ringtone picker.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent picker = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/12");
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone, RingChoice.chosen(page.activity));
        // The tone's name is sent JSON-quoted as the galroto-ringtone event detail.
        assertTrue(page.lastEvent().contains("galroto-ringtone',{detail:" + JSONObject.quote(page.bridge.ringtoneName())));
        assertTrue(RingChoice.channelId(page.activity).startsWith("galroto_calls_r_"));
        // Picking the tone the phone has as its default clears the choice.
        Uri phoneTone = Uri.parse("content://media/internal/audio/media/7");
        // The picked tone now equals the phone's default ringtone setting, so choosing it stores
        // no choice.
        Settings.System.putString(page.activity.getContentResolver(), Settings.System.RINGTONE, phoneTone.toString());
        shadowOf(page.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, phoneTone));
        assertNull(RingChoice.chosen(page.activity));
    }

    @Test
    public void anEventGoesToTheCalendar() {
        Page page = new Page();
        // Times are milliseconds as doubles: start 1.7e12 plus 3.6e6 gives the end
        // 1,700,003,600,000 checked below.
        assertTrue(page.bridge.addToCalendar("Meeting", "Room 2", 1.7e12, 1.7e12 + 3.6e6));
        Intent insert = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Meeting", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1_700_003_600_000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // A NaN start is refused with false.
        assertFalse(page.bridge.addToCalendar("Meeting", "", Double.NaN, 0));
    }

    @Test
    public void savingTakesOnlyChatFilesAndTellsThePageHowItWent() {
        Page page = new Page();
        // The savers fetch only the chat buckets' signed addresses, with a numeric token.
        assertFalse(page.bridge.saveImage("https://elsewhere.test/storage/v1/object/sign/chat-images/a.png", "a", "12"));
        // This address is refused because its token "x" is not numeric.
        assertFalse(page.bridge.saveFile("https://x.supabase.co/storage/v1/object/sign/chat-files/a.pdf", "a", "x"));
        // The result goes to the page as a galroto-saved event carrying the token and the ok flag.
        MainActivity.pictureSaved("12", true);
        assertTrue(page.lastEvent().contains("galroto-saved',{detail:{\"token\":\"12\",\"ok\":true}}"));
    }
}
