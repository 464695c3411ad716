/*
 * Stores the FCM registration token and routes each data message by its kind field. A call_end
 * with a well-formed id stops both rings. A call posts a system ring unless MainActivity is
 * visible. Any other message becomes an alert: link, tag and count are normalized first. The alert
 * is then posted straight away while a call rings in the background, or else goes to the page, a
 * card overlay plus notification, or a plain AlertCards post, as CardOverlay.wayFor decides.
 * Exceptions during routing are logged and swallowed, so one bad message does not fail the
 * handler.
 */
package com.galroto.app;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

// Handles incoming FCM data messages: call rings, call cancellations and alerts.
public class GalrotoMessagingService extends FirebaseMessagingService {

    /**
     * Accepts exactly 36 characters drawn from hex digits and '-', the length of a dashed UUID.
     */
    private static final Pattern ID = Pattern.compile("^[0-9a-fA-F-]{36}$");
    /**
     * Allows only lowercase hex, 8 to 64 characters long.
     */
    private static final Pattern PROOF = Pattern.compile("^[0-9a-f]{8,64}$");

    static String token(Context c) {
        // Stored in the private "galroto" preferences under "fcm"; "" when none has been saved.
        return c.getSharedPreferences("galroto", MODE_PRIVATE).getString("fcm", "");
    }

    static void save(Context c, String t) {
        // Null or empty tokens are ignored, so a saved token is never replaced by nothing.
        if (t == null || t.isEmpty()) return;
        // The old value is read before the write so the comparison sees the previous token;
        // apply() updates the in-memory preferences at once.
        String old = token(c);
        c.getSharedPreferences("galroto", MODE_PRIVATE).edit().putString("fcm", t).apply();
        // Let the page know only when the token actually changed.
        if (!t.equals(old)) MainActivity.tokenChanged();
    }

    @Override public void onNewToken(@NonNull String token) { save(this, token); }

    @Override public void onMessageReceived(@NonNull RemoteMessage m) {
        String kind = m.getData().get("kind");
        try {
            String callId = m.getData().get("callId");
            // A call_end whose id is missing or malformed does not return here and falls through
            // to the alert path.
            if ("call_end".equals(kind) && callId != null && ID.matcher(callId).matches()) {
                CallKit.cancelRing(this, callId);
                InAppRing.stop();
                return;
            }
            // Incoming call: ring only when the app is not in front.
            if ("call".equals(kind) && callId != null
                    && ID.matcher(callId).matches()) {
                if (MainActivity.visible) return;
                String token = m.getData().get("token");
                // A token failing PROOF is replaced by "" rather than dropping the call.
                CallRing.post(this, callId,
                        token != null && PROOF.matcher(token).matches()
                                ? token : "",
                        m.getData().get("title"));
                return;
            }
            // Only same-site relative links are accepted.
            String target = m.getData().get("link");
            if (target == null || !target.startsWith("/") || target.startsWith("//"))
                target = "/";
            String tag = m.getData().get("tag");
            if (tag == null || tag.isEmpty() || tag.length() > 64)
                tag = "k-general-" + Integer.toHexString(target.hashCode());
            String key = m.getData().get("key");
            String mtitle = m.getData().get("title");
            String mbody = m.getData().get("body");
            int count = count(m.getData().get("count"));

            if (!MainActivity.visible) {
                // During a ringing call, alerts go straight to the notification shade.
                if (CallRing.isRinging()) {
                    AlertCards.post(this, tag, key, mtitle, mbody, target, count, true);
                    return;
                }
            }
            AlertPolicy.Way way = CardOverlay.wayFor(this, kind, key);
            if (way == AlertPolicy.Way.PAGE) {
                MainActivity.forwardPush(pageDetail(kind, key, m.getData().get("type"),
                        mtitle, mbody, target, tag, count));
                return;
            }
            if (way == AlertPolicy.Way.CARD) {
                // tag and target are reassigned above, so they are not effectively final; these
                // copies let the lambda capture them.
                final String cardTag = tag, cardLink = target;
                // The alert is posted with true before the overlay shows. The overlay's callback
                // posts the same alert again with false, using the application context.
                AlertCards.post(this, cardTag, key, mtitle, mbody, cardLink, count, true);
                CardOverlay.show(this,
                        new CardOverlay.Notice(cardTag, key, mtitle, mbody, cardLink, count),
                        () -> AlertCards.post(getApplicationContext(),
                                cardTag, key, mtitle, mbody, cardLink, count, false));
                return;
            }
            // Any other way uses the shorter AlertCards.post overload.
            AlertCards.post(this, tag, key, mtitle, mbody, target, count);
        } catch (Throwable e) {
            Log.w("GalrotoAlerts", "an alert could not be shown", e);
        }
    }

    // Parses a badge count, clamped to 0..999; anything unparsable is 0.
    static int count(String raw) {
        // " 12 " gives 12, "1500" gives 999 and "-3" gives 0; null becomes "", which throws and so
        // gives 0.
        try { return Math.max(0, Math.min(999, Integer.parseInt(raw == null ? "" : raw.trim()))); }
        catch (NumberFormatException e) { return 0; }
    }

    // JSON detail handed to the page; missing values and a zero count become null.
    static String pageDetail(String kind, String key, String type, String title,
            String body, String link, String tag, int count) throws JSONException {
        // Putting JSONObject.NULL keeps the key, so the page always receives all eight keys, with
        // null where a value is absent.
        return new JSONObject()
                .put("kind", kind == null ? JSONObject.NULL : kind)
                .put("key", key == null ? JSONObject.NULL : key)
                .put("type", type == null ? JSONObject.NULL : type)
                .put("title", title == null ? JSONObject.NULL : title)
                .put("body", body == null ? JSONObject.NULL : body)
                .put("link", link == null ? JSONObject.NULL : link)
                .put("tag", tag == null ? JSONObject.NULL : tag)
                .put("count", count > 0 ? count : JSONObject.NULL)
                .toString();
    }
}
