/*
 * Publishes the page's share targets, a JSON array of {"id": ..., "name": ...}, as dynamic sharing
 * shortcuts in the share-target category that xml/shortcuts declares. Once the list is read, the
 * previous targets are replaced; other dynamic shortcuts, such as AlertCards' conversations, stay.
 */
package com.galroto.app;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each target that publish builds gets PREFIX plus the page's id, CATEGORY as its only category,
 * and a bare ACTION_SEND intent aimed at MainActivity.
 */
final class ShareTargets {

    static final String CATEGORY = "com.galroto.app.category.SHARE_TARGET";
    /**
     * Marks the ids publish owns, so an id of 7 becomes share-7; only shortcuts with this prefix
     * are removed, which is why other dynamic shortcuts survive.
     */
    private static final String PREFIX = "share-";

    private ShareTargets() {}

    /**
     * json must parse as an array of objects with string id and name. Any error is logged and ends
     * the call, and because the whole list is built before anything is removed, a bad entry leaves
     * the previous targets in place.
     */
    static void publish(Context ctx, String json) {
        try {
            JSONArray list = new JSONArray(json);
            // The icon side is 48 dp in pixels: at density 2.75 that is round(132.0) = 132.
            int size = Math.round(48 * ctx.getResources().getDisplayMetrics().density);
            List<ShortcutInfoCompat> targets = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                String name = t.getString("name");
                targets.add(new ShortcutInfoCompat.Builder(ctx, PREFIX + t.getString("id"))
                        .setShortLabel(name)
                        .setLongLived(true)
                        .setIcon(IconCompat.createWithBitmap(Avatars.circle(ctx, name, size)))
                        .setCategories(Collections.singleton(CATEGORY))
                        .setIntent(new Intent(Intent.ACTION_SEND, null, ctx, MainActivity.class))
                        .build());
            }
            // Removing every prefixed id before adding drops targets that left the list, while ids
            // still in it come back with a fresh label and icon.
            List<String> old = new ArrayList<>();
            for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(ctx)) {
                if (s.getId().startsWith(PREFIX)) old.add(s.getId());
            }
            ShortcutManagerCompat.removeDynamicShortcuts(ctx, old);
            // An empty array still removes the old targets and adds none.
            ShortcutManagerCompat.addDynamicShortcuts(ctx, targets);
        } catch (Exception e) {
            Log.w("GalrotoShare", "the share targets could not be published", e);
        }
    }
}
