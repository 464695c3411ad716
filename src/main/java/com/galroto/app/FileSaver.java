/*
 * Downloads a chat file from a signed HTTPS storage URL on a background thread and saves it into
 * shared MediaStore storage on Android 10 and later. start checks the URL, a numeric id and the
 * API level, cleans the file name, then runs save on a new thread and reports the result through
 * MainActivity.pictureSaved. save chooses the MIME type from the response header or the name's
 * extension, and that type picks both the collection and the folder. The file is written into a
 * pending row, which is published once the copy finishes or deleted if it fails.
 */
package com.galroto.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

final class FileSaver {

    /**
     * 200 MiB (209,715,200 bytes), checked against the declared Content-Length and again against
     * the running byte count during the copy.
     */
    private static final long MAX_BYTES = 200L * 1024L * 1024L;

    private FileSaver() {
    }

    /**
     * True only for https URLs of at most 2048 characters whose host has the suffix shown and
     * whose path lies under the signed prefix of the chat-files bucket; null is refused before any
     * connection opens.
     */
    static boolean allowed(String target) {
        if (target == null || target.length() > 2048) {
            return false;
        }
        Uri uri = Uri.parse(target);
        String host = uri.getHost();
        String path = uri.getPath();
        return "https".equals(uri.getScheme())
                && host != null
                && host.endsWith(".supabase.co")
                && path != null
                && path.startsWith("/storage/v1/object/sign/chat-files/");
    }

    /**
     * Removes every character other than letters, digits, dot, underscore, space and hyphen, then
     * trims. Long names keep their last 120 characters so the extension survives. For example
     * "../a<b>.pdf" becomes "..ab.pdf", which starts with a dot and so falls back to "galroto-file".
     */
    static String cleanName(String raw) {
        String name = "";
        if (raw != null) {
            name = raw.replaceAll("[^\\p{L}\\p{N}._ -]", "").trim();
        }
        if (name.length() > 120) {
            name = name.substring(name.length() - 120);
        }
        return name.isEmpty() || name.startsWith(".") ? "galroto-file" : name;
    }

    /**
     * "Image/PNG; charset=x" gives "image/png". The extension is used only when the header is
     * missing or is octet-stream. A name with no dot, or only a leading one, has no extension and
     * ends as octet-stream.
     */
    static String mimeOf(String header, String name) {
        String mime = header == null ? "" : header.split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (mime.isEmpty() || mime.equals("application/octet-stream")) {
            int dot = name.lastIndexOf('.');
            String extension = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
            mime = extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mime == null) {
                mime = "application/octet-stream";
            }
        }
        return mime;
    }

    /**
     * Must use the same prefix tests as folderOf so that RELATIVE_PATH names a folder that belongs
     * to the chosen collection.
     */
    static Uri collectionOf(String mime) {
        if (mime.startsWith("video/")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (mime.startsWith("image/")) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    }

    static String folderOf(String mime) {
        if (mime.startsWith("video/")) {
            return Environment.DIRECTORY_MOVIES + "/Galroto";
        }
        if (mime.startsWith("image/")) {
            return Environment.DIRECTORY_PICTURES + "/Galroto";
        }
        return Environment.DIRECTORY_DOWNLOADS + "/Galroto";
    }

    /**
     * Returns whether a save was started, not whether it succeeded; the outcome arrives later
     * through pictureSaved, called on the worker thread. API 29 is required for RELATIVE_PATH,
     * IS_PENDING and the Downloads collection.
     */
    static boolean start(final MainActivity activity, final String url, String name, final String id) {
        if (!allowed(url) || id == null || !id.matches("[0-9]{1,9}") || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        final String fileName = cleanName(name);
        new Thread(() -> {
            boolean saved = false;
            try {
                saved = save(activity.getContentResolver(), url, fileName);
            } catch (Throwable error) {
                Log.w("GalrotoSave", "the file could not be saved", error);
            }
            MainActivity.pictureSaved(id, saved);
        }, "galroto-save-file").start();
        return true;
    }

    private static boolean save(ContentResolver resolver, String url, String name) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        // A redirect is not 200, so the save fails instead of fetching from a host that allowed
        // did not check.
        connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // An unknown length gives -1 and passes here; the copy loop then enforces the cap.
            if (connection.getContentLengthLong() > MAX_BYTES) {
                return false;
            }
            String mime = mimeOf(connection.getContentType(), name);
            ContentValues details = new ContentValues();
            details.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            details.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            details.put(MediaStore.MediaColumns.RELATIVE_PATH, folderOf(mime));
            // A pending row stays hidden from other apps until the finally block clears the flag
            // or deletes the row.
            details.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri target = resolver.insert(collectionOf(mime), details);
            if (target == null) {
                return false;
            }
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = resolver.openOutputStream(target)) {
                if (out == null) {
                    return false;
                }
                byte[] buffer = new byte[32768];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    if (total > MAX_BYTES) {
                        // Returning here leaves complete false, so the partly written row is
                        // deleted.
                        return false;
                    }
                    out.write(buffer, 0, read);
                }
                // An empty body counts as a failure, so its row is deleted too.
                complete = total > 0;
                return complete;
            } finally {
                if (complete) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(target, done, null, null);
                } else {
                    resolver.delete(target, null, null);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
