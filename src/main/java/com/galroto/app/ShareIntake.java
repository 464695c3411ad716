/*
 * Keeps what other apps share into Galroto until the page takes it. take reads an ACTION_SEND or
 * ACTION_SEND_MULTIPLE intent (text and images) and files its items under a new token; the page
 * opened at /share?token=... reads them with items and drops them with clear. Each item is
 * {"type": mime, "text": ...} for text or {"type": mime, "name": ..., "data": data URL} for a file.
 */
package com.galroto.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ShareIntake {

    private static final Map<String, JSONArray> ITEMS = new ConcurrentHashMap<>();

    private ShareIntake() {}

    /** Files the shared items under a new token and returns it. */
    static String take(Context ctx, Intent intent) {
        String token = UUID.randomUUID().toString();
        JSONArray items = new JSONArray();
        try {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text != null) items.put(new JSONObject().put("type", "text/plain").put("text", text));
            ArrayList<Uri> streams = new ArrayList<>();
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (many != null) streams.addAll(many);
            } else {
                Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (one != null) streams.add(one);
            }
            for (Uri uri : streams) {
                try {
                    String type = ctx.getContentResolver().getType(uri);
                    if (type == null) type = intent.getType() == null ? "application/octet-stream" : intent.getType();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                        if (in == null) continue;
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
                    }
                    items.put(new JSONObject().put("type", type).put("name", nameOf(ctx, uri))
                            .put("data", "data:" + type + ";base64,"
                                    + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
                } catch (Exception e) {
                    android.util.Log.w("GalrotoShare", "a shared item could not be read", e);
                }
            }
        } catch (Exception e) {
            android.util.Log.w("GalrotoShare", "a shared item could not be read", e);
        }
        ITEMS.put(token, items);
        return token;
    }

    private static String nameOf(Context ctx, Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (RuntimeException ignored) {
        }
        return uri.getLastPathSegment() == null ? "shared" : uri.getLastPathSegment();
    }

    /** The items filed under token as a JSON array; "[]" for an unknown token. */
    static String items(String token) {
        JSONArray a = token == null ? null : ITEMS.get(token);
        return a == null ? "[]" : a.toString();
    }

    static void clear(MainActivity activity, String token) {
        if (token != null) ITEMS.remove(token);
    }
}
