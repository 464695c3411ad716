/*
 * Gives the WebView access to device photos and videos. It reports the read-permission state,
 * lists recent media as compact JSON, and answers intercepted requests under PATH that carry the
 * process-wide TOKEN. A page uses the ids from recent to request paths such as PATH +
 * "thumb/42?t=TOKEN". serve checks the token and read access, passes clip and vframe paths to
 * VideoShrink, and returns thumbnails or full files for the rest. Thumbnails come from the
 * platform thumbnail loader on API 29 and later, and from a sampled, EXIF-rotated decode on older
 * versions.
 */
package com.galroto.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Size;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Gallery {

    /**
     * A new random value each time the class loads; serve refuses any request whose t parameter
     * differs from it.
     */
    static final String TOKEN = UUID.randomUUID().toString();
    static final String PATH = "/__gallery/";
    private static final int THUMB = 360;

    private Gallery() {
    }

    /**
     * Yields "granted", "partial", "denied" or "ask". On 33+ only the image permission counts as
     * full access, and the user-selected grant on 34+ counts as partial; galleryDenied then
     * separates a refusal from a case that has not yet been asked.
     */
    static String state(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                return "granted";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED) {
                return "partial";
            }
        } else {
            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return "granted";
            }
        }
        return activity.galleryDenied() ? "denied" : "ask";
    }

    static boolean canRead(MainActivity activity) {
        String state = state(activity);
        return "granted".equals(state) || "partial".equals(state);
    }

    /**
     * On 34+ the user-selected permission is included so that the system can offer partial access,
     * which state then reports as "partial".
     */
    static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED};
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Below 33, storage read access covers videos too. On 33+ the video permission is needed, or
     * on 34+ partial access.
     */
    static boolean videosAllowed(MainActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !canRead(activity)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && "partial".equals(state(activity));
        }
        return true;
    }

    static String mainPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Returns a JSON array string of 1 to 200 entries, newest first, with _id breaking ties so
     * paging by skip stays stable. For example number 0 gives 1, number 500 gives 200, and skip -5
     * gives offset 0. Keys are i id, t date added, w and h size, m MIME type, and for videos v=1
     * and d duration. If the query fails, the entries gathered so far are returned, possibly "[]".
     */
    static String recent(Context context, int number, int skip, boolean includeVideos) {
        JSONArray list = new JSONArray();
        int count = Math.max(1, Math.min(number, 200));
        int offset = Math.max(0, skip);
        Uri collection;
        String[] columns;
        String where;
        if (includeVideos) {
            // Column order matters because the loop reads columns by index 0 to 6; the where
            // clause keeps only the listed image and video types.
            collection = MediaStore.Files.getContentUri("external");
            columns = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DURATION};
            where = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " in ('image/jpeg','image/png','image/webp'))"
                    + " OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + " AND " + MediaStore.Files.FileColumns.MIME_TYPE + " in ('video/mp4','video/3gpp','video/quicktime','video/webm','video/x-matroska'))";
        } else {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.MIME_TYPE};
            where = MediaStore.Images.Media.MIME_TYPE + " in ('image/jpeg','image/png','image/webp')";
        }
        // From API 30 the limit and offset go in as query arguments through select, since the media
        // provider ignores them before that; older versions append them to the sort-order string.
        try (Cursor cursor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? context.getContentResolver().query(collection, columns, select(where, "date_added DESC, _id DESC", count, offset), null)
                : context.getContentResolver().query(collection, columns, where, null, "date_added DESC, _id DESC LIMIT " + count + " OFFSET " + offset)) {
            while (cursor != null && cursor.moveToNext()) {
                JSONObject entry = new JSONObject();
                entry.put("i", cursor.getLong(0));
                entry.put("t", cursor.getLong(1));
                entry.put("w", cursor.getInt(2));
                entry.put("h", cursor.getInt(3));
                entry.put("m", cursor.getString(4));
                // Column 5 exists only in the video projection, so includeVideos is tested first.
                if (includeVideos && cursor.getInt(5) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                    entry.put("v", 1);
                    entry.put("d", cursor.getLong(6));
                }
                list.put(entry);
            }
        } catch (Exception ignored) {
        }
        return list.toString();
    }

    // Query arguments for one sorted page of results.
    private static Bundle select(String where, String order, int limit, int offset) {
        Bundle bundle = new Bundle();
        bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
        bundle.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order);
        bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
        bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
        return bundle;
    }

    static String recent(Context context, int number, int skip) {
        return recent(context, number, skip, false);
    }

    /**
     * Order of checks: token and read access, then clip (passed on as is), vframe (needs video
     * access), then thumb, vthumb or full with a numeric id from the last path segment. For
     * example "/__gallery/thumb/42" gives the JPEG thumbnail of image 42.
     */
    static WebResourceResponse serve(MainActivity activity, Uri request) {
        String path = request.getPath() == null ? "" : request.getPath();
        if (!TOKEN.equals(request.getQueryParameter("t")) || !canRead(activity)) {
            return refuse(403, "Forbidden");
        }
        if (path.startsWith(PATH + "clip/")) {
            return VideoShrink.serve(activity, path);
        }
        if (path.startsWith(PATH + "vframe/")) {
            return videosAllowed(activity) ? VideoShrink.frame(activity, path) : refuse(403, "Forbidden");
        }
        boolean isVideo = path.startsWith(PATH + "vthumb/");
        boolean isThumb = isVideo || path.startsWith(PATH + "thumb/");
        if (!isThumb && !path.startsWith(PATH + "full/")) {
            return refuse(404, "Not Found");
        }
        long id;
        try {
            // A non-numeric last segment, as in "/__gallery/full/abc", gives 404.
            id = Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return refuse(404, "Not Found");
        }
        if (isVideo && !videosAllowed(activity)) {
            return refuse(403, "Forbidden");
        }
        // vthumb looks the id up among videos, thumb and full among images.
        Uri item = ContentUris.withAppendedId(isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        try {
            Map<String, String> headers = new HashMap<>();
            // Private cache for an hour, so repeated thumbnails are not rebuilt for the same
            // WebView.
            headers.put("Cache-Control", "private, max-age=3600");
            if (isThumb) {
                return new WebResourceResponse("image/jpeg", null, 200, "OK", headers,
                        new ByteArrayInputStream(thumbnail(activity, item)));
            }
            // A full file is streamed from the provider; a null type falls back to image/jpeg.
            String type = activity.getContentResolver().getType(item);
            InputStream stream = activity.getContentResolver().openInputStream(item);
            if (stream == null) {
                return refuse(404, "Not Found");
            }
            return new WebResourceResponse(type == null ? "image/jpeg" : type, null, 200, "OK", headers, stream);
        } catch (Exception e) {
            return refuse(404, "Not Found");
        }
    }

    /**
     * An empty plain-text body with the given status and no headers.
     */
    private static WebResourceResponse refuse(int code, String text) {
        return new WebResourceResponse("text/plain", "utf-8", code, text,
                new HashMap<String, String>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Re-encodes as JPEG at quality 82 and recycles the bitmap, since only the bytes are returned.
     */
    private static byte[] thumbnail(Context context, Uri item) throws IOException {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bitmap = context.getContentResolver().loadThumbnail(item, new Size(THUMB, THUMB), null);
        } else {
            bitmap = decode(context, item);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /**
     * Opens the item three times: bounds only, sampled decode, then EXIF. The sample doubles while
     * the longest side halved again is still at least 360. For example 4000 px goes 2, 4, 8, then
     * stops because 4000/16 = 250, giving about 500 px. Unreadable bounds leave sample at 1, and a
     * null decode throws.
     */
    private static Bitmap decode(Context context, Uri item) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = context.getContentResolver().openInputStream(item)) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream stream = context.getContentResolver().openInputStream(item)) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }
        if (bitmap == null) {
            throw new IOException("unreadable");
        }
        int turn = 0;
        // Unreadable EXIF counts as no rotation; flipped and transposed orientations also map to
        // 0.
        try (InputStream stream = context.getContentResolver().openInputStream(item)) {
            int rotation = new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            turn = rotation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : rotation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : rotation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception ignored) {
        }
        if (turn == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(turn);
        // Filtered rotation into a new bitmap; the unrotated source is recycled afterwards.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }
}
