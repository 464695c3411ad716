/*
 * Handles the quick-reply action of a message notification. onReceive reads the typed text and the
 * conversation, tag and link extras, then on a background thread POSTs the text as JSON to the
 * home address plus /api/messages/reply, sending the WebView cookie for that address. goAsync
 * keeps the broadcast alive until the thread calls finish. A 200 response cancels the notification
 * under the tag; any other outcome posts a failure notice under the same tag that opens the
 * conversation through AlertCards.openPending.
 */
package com.galroto.app;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Quick-reply from a message notification. The typed text is POSTed to
 * /api/messages/reply in the background with the login cookie; the
 * notification is cancelled only when it sent, otherwise a failure notice
 * that opens the conversation takes its place.
 */
public class ReplyReceiver extends BroadcastReceiver {

    static final String ACTION = "com.galroto.app.REPLY";
    /**
     * The RemoteInput result key read in onReceive. The reply action that starts this receiver
     * must attach its RemoteInput under this same key, or the text arrives as null and nothing is
     * sent.
     */
    static final String KEY_TEXT = "reply";
    static final String EXTRA_CONVERSATION = "conversation";
    static final String EXTRA_LINK = "link";
    static final String EXTRA_TAG = "tag";

    /** Conversation id from a card's link. */
    static String conversationOf(String link) {
        return CardText.conversationOf(link);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        final CharSequence text = results == null ? null : results.getCharSequence(KEY_TEXT);
        final String conversation = intent.getStringExtra(EXTRA_CONVERSATION);
        final String tag = intent.getStringExtra(EXTRA_TAG);
        final String link = intent.getStringExtra(EXTRA_LINK);
        // Blank input, such as only spaces, or a missing conversation or tag returns before
        // goAsync, so nothing is posted and the original notification stays as it is.
        if (text == null || text.toString().trim().isEmpty() || conversation == null || tag == null) {
            return;
        }
        final String body = text.toString().trim();
        // goAsync lets the network work outlive onReceive; the thread must reach pending.finish at
        // its end to release the broadcast.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            boolean sent = false;
            HttpURLConnection conn = null;
            try {
                String home = context.getString(R.string.galrotoHome);
                conn = (HttpURLConnection) new URL(home + "/api/messages/reply").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // Sends the session cookie the WebView holds for the home address, so the server
                // sees the same login as the web pages. With no cookie, the request goes out
                // without one.
                String cookie = CookieManager.getInstance().getCookie(home);
                if (cookie != null) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                byte[] json = new JSONObject()
                        .put("conversation", conversation)
                        .put("text", body)
                        .toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json);
                }
                // Only status 200 counts as sent. A 201 or 204, a timeout after 5 s connecting or
                // 8 s reading, or any thrown error all lead to the failure notice.
                sent = conn.getResponseCode() == 200;
            } catch (Throwable ignored) {
                sent = false;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            if (sent) {
                // Removes the notification under this tag with id 0. The failure branch posts
                // under the same pair, so its notice takes that entry's place.
                nm.cancel(tag, 0);
            } else {
                Families.Style fam = Families.of("message");
                Notification failed = new NotificationCompat.Builder(context, fam.channelId())
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setColor(AlertCards.BRAND)
                        .setContentTitle(context.getString(R.string.galroto_replyFailed))
                        .setContentText(context.getString(R.string.galroto_replyFailedBody))
                        .setAutoCancel(true)
                        .setContentIntent(AlertCards.openPending(context, tag, link))
                        .build();
                // A SecurityException from posting is dropped so control still reaches
                // pending.finish.
                try {
                    nm.notify(tag, 0, failed);
                } catch (SecurityException ignored) {
                }
            }
            pending.finish();
        }, "galroto-reply").start();
    }
}
