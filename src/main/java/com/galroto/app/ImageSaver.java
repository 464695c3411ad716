/*
 * Downloads one chat picture over https and writes it into the shared Pictures/Galroto gallery
 * folder through MediaStore. start() checks the address with allowed(), the token's form and the
 * Android version on the caller's thread, then runs save() on a new thread and reports the outcome
 * through MainActivity.pictureSaved. save() inserts a pending gallery row, copies the response
 * into it under a byte cap, and in its finally either publishes that row or deletes it.
 * cleanName() and extensionOf() build the display name, whose extension comes only from the served
 * content type.
 */
package com.galroto.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Saves a chat picture to the gallery through the phone's media store. Only addresses in the
 *  {@code chat-images} folder on Supabase are accepted. */
final class ImageSaver {

    /** Largest picture that is saved, whether declared by the server or counted while copying. */
    private static final long MAX_BYTES = 25L * 1024 * 1024;

    private ImageSaver() {}

    /** Only a signed chat picture on a Supabase host over https is saved — never another
     *  bucket, another path, or an overlong address. */
    static boolean allowed(String url) {
        // The length cap is checked before parsing, so an overlong address is refused without
        // building a Uri.
        if (url == null || url.length() > 2048) return false;
        Uri u = Uri.parse(url);
        String host = u.getHost();
        String path = u.getPath();
        // The host test includes the leading dot, so "x.supabase.co" passes but "mysupabase.co"
        // does not.
        return "https".equals(u.getScheme())
                && host != null && host.endsWith(".supabase.co")
                && path != null && path.startsWith("/storage/v1/object/sign/chat-images/");
    }

    /** The picture's base name: only letters, digits, '.', '_' and '-' are kept, a default is
     *  used when nothing usable remains, and any extension is dropped. */
    static String cleanName(String suggested) {
        // For example "my photo.png" becomes "myphoto.png", then loses its extension below to give
        // "myphoto".
        String n = suggested == null ? "" : suggested.replaceAll("[^A-Za-z0-9._-]", "");
        // A name that starts with a dot, such as ".png", would otherwise leave an empty base name.
        if (n.isEmpty() || n.startsWith(".")) n = "galroto-picture";
        int dot = n.lastIndexOf('.');
        // Only the last extension is dropped: "a.b.c" gives "a.b".
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /** The served mime decides the extension — the suggested name's own extension is never
     *  trusted. */
    static String extensionOf(String contentType) {
        if (contentType == null) return "jpg";
        // Prefix tests on the lowercased type, so "image/PNG; charset=x" still gives "png".
        String t = contentType.toLowerCase(Locale.ROOT);
        if (t.startsWith("image/png")) return "png";
        if (t.startsWith("image/webp")) return "webp";
        if (t.startsWith("image/gif")) return "gif";
        if (t.startsWith("image/heic")) return "heic";
        return "jpg"; // image/jpeg, empty, or anything else
    }

    /** Starts the save; returns false at once when it cannot even start (pre-Q device, bad
     *  token, or the address is not allowed). Otherwise the outcome is reported later through
     *  {@link MainActivity#pictureSaved}. */
    static boolean start(MainActivity activity, String url, String suggested, String token) {
        // The token must be one to nine digits. RELATIVE_PATH and IS_PENDING in MediaStore need
        // Android 10 (Q), hence the version gate.
        if (!allowed(url) || token == null || !token.matches("[0-9]{1,9}")
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        final String name = cleanName(suggested);
        new Thread(() -> {
            boolean saved;
            // Any Throwable becomes false, so pictureSaved is called once for each save that
            // start() accepted.
            try {
                saved = save(activity.getContentResolver(), url, name);
            } catch (Throwable failed) {
                Log.w("GalrotoSave", "the picture could not be saved", failed);
                saved = false;
            }
            MainActivity.pictureSaved(token, saved);
        }, "galroto-save").start();
        return true;
    }

    private static boolean save(ContentResolver cr, String url, String name) throws Exception {
        Uri pending = null;
        boolean complete = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(false); // never follow out of the allowed folder
            // Redirects are not followed, so a 3xx ends here with false before any gallery row
            // exists.
            if (conn.getResponseCode() != 200) return false;
            String contentType = conn.getContentType();
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) return false;

            // The length is -1 when the server sends none; that passes this check, and the copy
            // loop enforces the 25 MiB cap instead.
            long declared = conn.getContentLengthLong();
            if (declared > MAX_BYTES) return false;

            // The timestamp keeps repeated saves of the same picture apart, e.g.
            // "myphoto-<millis>.png".
            String display = name + "-" + System.currentTimeMillis()
                    + "." + extensionOf(contentType);

            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, display);
            // Parameters are cut off: "image/png; q=1" is stored as "image/png".
            v.put(MediaStore.Images.Media.MIME_TYPE, contentType.split(";")[0].trim());
            v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Galroto");
            // The row stays hidden from other apps until IS_PENDING is cleared in the finally
            // block.
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
            pending = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            // With no row, pending stays null and the finally block has nothing to publish or
            // delete.
            if (pending == null) return false;

            // Returning inside this block closes both streams before the outer finally runs, so
            // the bytes are fully written before the row is published.
            try (InputStream in = conn.getInputStream();
                 OutputStream out = cr.openOutputStream(pending)) {
                if (out == null) return false;
                byte[] buf = new byte[16 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_BYTES) return false; // declared length lied
                    out.write(buf, 0, n);
                }
                // An empty body counts as a failure, so its row is deleted.
                complete = total > 0;
                return complete;
            }
        } finally {
            // The nested finally still disconnects when update or delete throws.
            try {
                if (pending != null) {
                    if (complete) {
                        ContentValues done = new ContentValues();
                        done.put(MediaStore.Images.Media.IS_PENDING, 0);
                        cr.update(pending, done, null, null);
                    } else {
                        cr.delete(pending, null, null); // a partial picture never lingers in the gallery
                    }
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }
}
