/*
 * Robolectric tests of the gallery bridge against a fake media store. The Media provider is
 * registered under the authority "media", so MediaStore URIs resolve to its one fixed row, and
 * shadowed metadata retrievers and extractors supply duration, size, tracks and frames for the
 * video URIs the tests set up. The tests cover the recent listing, the video permission, preparing
 * a small clip that is served with its frame, length limits and cancelling.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GalleryVideoTest {

    /** The phone's media store, holding one 3-byte, 20-second 1280 x 720 video, number 5. */
    public static class Media extends ContentProvider {
        /**
         * Every query returns one row with these values, looked up by the requested column names;
         * a column not in the map comes back null.
         */
        static final Map<String, Object> COLUMNS = Map.of(OpenableColumns.SIZE, 3L, "_id", 5L,
                "date_added", 1700000000L, "width", 1280, "height", 720, "mime_type", "video/mp4",
                "media_type", 3, "duration", 20000L);
        @Override public boolean onCreate() { return true; }
        /**
         * The Bundle form delegates to the five-argument form, so both query paths give the same
         * row.
         */
        @Override public Cursor query(Uri u, String[] p, Bundle args, CancellationSignal cancel) {
            return query(u, p, null, null, null);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            Object[] row = new Object[p.length];
            for (int i = 0; i < p.length; i++) row[i] = COLUMNS.get(p[i]);
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri u) { return "video/mp4"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void aGalleryWithVideos() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // Registered under "media", the authority of MediaStore URIs, so the app's media queries
        // reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /**
     * Records duration, width and height for the video's content URI; the duration is given as a
     * string, as the retriever returns it.
     */
    static Uri video(Application app, long id, String durationMs, int w, int h) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        DataSource source = DataSource.toDataSource(app, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        return uri;
    }

    /** A whole 20-second 720p H.264 video of 3 bytes, which is used as it is. */
    static Uri smallH264(Application app, long id) {
        Uri uri = video(app, id, "20000", 1280, 720);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), new byte[]{1, 2, 3});
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        return uri;
    }

    @Test
    public void theGalleryListsRecentPhotosAndVideos() {
        Page page = new Page();
        assertEquals("granted", page.bridge.galleryState());
        // The row's _id 5, date_added, width, height, mime_type and duration appear under i, t, w,
        // h, m and d; the mime type's slash is escaped as \/.
        assertEquals("[{\"i\":5,\"t\":1700000000,\"w\":1280,\"h\":720,\"m\":\"video\\/mp4\",\"v\":1,\"d\":20000}]",
                page.bridge.recentPhotos(30, 0));
        assertEquals(Gallery.TOKEN, page.bridge.galleryToken());
    }

    @Test
    public void videosAreAllowedOnlyWithTheVideoPermission() {
        Page page = new Page();
        assertTrue(page.bridge.videosAllowed());
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        assertFalse(page.bridge.videosAllowed());
    }

    @Test
    public void aSmallWholeClipIsReadyAndServedWithItsFrame() throws Exception {
        Uri uri = smallH264(app, 7);
        // The frame is added at 1,000,000 microseconds, one second, which matches 1000 in the
        // vframe path requested below.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, uri), 1_000_000L,
                Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        Page page = new Page();
        page.bridge.videoPrepare(7, 0, 0);
        // Preparing runs off the main thread, so the test polls until the ready event arrives.
        Page.await(() -> page.lastEvent().contains("\"e\":\"ready\""));
        String js = page.lastEvent();
        assertTrue(js, js.contains("\"size\":3,\"w\":1280,\"h\":720,\"ms\":20000"));
        // The clip URL is cut from "/__gallery/clip/" up to the size field that follows it.
        String url = js.substring(js.indexOf("/__gallery/clip/"), js.indexOf("\",\"size\""));
        assertEquals(200, page.fetch(url).getStatusCode());
        // The ready clip stays the page's after a cancel.
        page.bridge.videoCancel();
        assertEquals(200, page.fetch(url).getStatusCode());
        // A clip path that leads into another folder gets a 404 even with the right token.
        assertEquals(404, page.fetch("/__gallery/clip/..%2Fcamera%2Fx.mp4?t=" + Gallery.TOKEN).getStatusCode());
        assertEquals("image/jpeg", page.fetch("/__gallery/vframe/7-1000?t=" + Gallery.TOKEN).getMimeType());
        // A vframe path with no time after the id gets a 404.
        assertEquals(404, page.fetch("/__gallery/vframe/7?t=" + Gallery.TOKEN).getStatusCode());
    }

    @Test
    public void aClipOverTheLimitIsRefusedAsLong() {
        // A 600000 ms video, ten minutes long, so the first plain request is refused as long.
        video(app, 8, "600000", 1920, 1080);
        Page page = new Page();
        page.bridge.videoPrepare(8, 0, 0);
        assertTrue(page.lastEvent().contains("{\"e\":\"error\",\"id\":8,\"why\":\"long\"}"));
        // The page may ask for up to eight minutes, and a part of the video within that passes.
        page.bridge.videoPrepare(8, 0, 0, 600000, 0);
        assertTrue(page.lastEvent().contains("{\"e\":\"error\",\"id\":8,\"why\":\"long\"}"));
        // Asking for 60000 to 120000, a one-minute part, passes and starts with progress 0.
        page.bridge.videoPrepare(8, 60000, 120000);
        assertTrue(page.lastEvent(), page.lastEvent().contains("\"e\":\"progress\",\"id\":8,\"p\":0"));
        page.bridge.videoCancel();
    }

    @Test
    public void aCancelledShrinkSaysNothingMore() throws Exception {
        smallH264(app, 9);
        Page page = new Page();
        page.bridge.videoPrepare(9, 0, 0);
        page.bridge.videoCancel();
        // The sleep lets background work run; the last event is still the 50 progress, so nothing
        // is sent after the cancel.
        Thread.sleep(300);
        assertTrue(page.lastEvent(), page.lastEvent().contains("{\"e\":\"progress\",\"id\":9,\"p\":50}"));
    }
}
