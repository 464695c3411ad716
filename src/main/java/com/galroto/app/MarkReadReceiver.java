/*
 * Marks a conversation read from a notification action, off the main thread. onReceive reads the
 * conversation and tag extras, keeps the broadcast alive with goAsync, and POSTs {"conversation":
 * id} with the WebView's cookie for the home address. On a 200 it cancels the notification and
 * refreshes AlertCards' summary.
 */
package com.galroto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Handles the notification's "Mark as read" button without opening the app: it posts to the
 * /api/messages/read route with the app's own login cookie. Only on success is the
 * notification dismissed and the summary updated.
 */
public class MarkReadReceiver extends BroadcastReceiver {

    static final String ACTION = "com.galroto.app.MARK_READ";

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        final String conversationId = intent.getStringExtra("conversation");
        final String tag = intent.getStringExtra("tag");
        // Without both extras no request is made and the notification stays.
        if (conversationId == null || tag == null) return;
        // The pending result must be finished once; the thread does so after every outcome.
        final PendingResult pending = goAsync();
        new Thread(() -> {
            boolean ok = false;
            HttpURLConnection conn = null;
            try {
                String base = ctx.getString(R.string.galrotoHome);
                conn = (HttpURLConnection) new URL(base + "/api/messages/read").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                // The cookie is read for the same base address the request targets; with none, the
                // request goes out without it.
                String cookie = CookieManager.getInstance().getCookie(base);
                if (cookie != null) conn.setRequestProperty("Cookie", cookie);
                byte[] body = new JSONObject()
                        .put("conversation", conversationId).toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = conn.getOutputStream()) { out.write(body); }
                // Only 200 counts; any other status or any exception leaves ok false and the
                // notification in place.
                ok = conn.getResponseCode() == 200;
            } catch (Throwable e) {
                ok = false;
            } finally {
                if (conn != null) conn.disconnect();
            }
            if (ok) {
                // Cancels by the extra's tag with id 0.
                NotificationManagerCompat.from(ctx).cancel(tag, 0);
                AlertCards.updateSummary(ctx);
            }
            pending.finish();
        }, "galroto-mark-read").start();
    }
}
