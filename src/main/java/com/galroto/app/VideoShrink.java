/*
 * Turns a gallery video, looked up by its media store id, into an MP4 clip in a cache folder and
 * reports each step to the activity as a small JSON event string. start reads the video's
 * metadata, checks the chosen range against the length limit, then either copies a whole small
 * H.264 file in a background thread or runs a Media3 Transformer export that clips, scales and
 * re-encodes it. Progress, "ready" and "error" events come from a polling task, the export
 * listener or the copy thread. The shared jobId counter makes every callback of a job that has
 * since been cancelled or replaced do nothing. The static serve and frame methods answer WebView
 * requests for finished clips and for JPEG preview frames.
 */
package com.galroto.app;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VideoShrink {
  /**
   * Default duration and size limits; start clamps any requested limit so it is no lower than
   * these and no higher than the LONG_ values below.
   */
  static final long MAX_MS = 120_000;
  static final long MAX_BYTES = 24L * 1024 * 1024;
  static final long LONG_MS = 480_000;
  static final long LONG_BYTES = 96L * 1024 * 1024;
  // A whole H.264 file of at most 720p and this size is copied
  // as it is instead of being re-encoded.
  private static final long KEEP_BYTES = 12L * 1024 * 1024;

  private final MainActivity activity;
  private final File dir;
  /**
   * The copy thread and the progress poller post their work to the main thread through this
   * handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private Transformer transformer;
  private Runnable pollTask;
  private File pendingFile;
  /**
   * Raised by every cancel and start; each async callback captures its job's value and returns
   * early once it no longer matches, so a superseded job can never report.
   */
  private long jobId;

  /**
   * Set on every start; done compares the finished file's size against limitBytes.
   */
  private long limitMs = MAX_MS;
  private long limitBytes = MAX_BYTES;

  VideoShrink(MainActivity activity) {
    this.activity = activity;
    this.dir = new File(activity.getCacheDir(), "clips");
  }

  private void say(String js) { activity.emitVideo(js); }

  /**
   * Stops polling, drops the transformer and deletes the partly written output before sending the
   * error event with a reason code such as "fail", "long" or "big".
   */
  private void fail(long id, String why) {
    stopPolling();
    transformer = null;
    if (pendingFile != null) pendingFile.delete();
    say("{\"e\":\"error\",\"id\":" + id + ",\"why\":\"" + why + "\"}");
  }

  /**
   * jobId is raised before anything else, so callbacks already posted by the running job find a
   * stale id and do nothing.
   */
  void cancel() {
    jobId++;
    stopPolling();
    if (transformer != null) {
      try { transformer.cancel(); } catch (Exception ignored) {}
      transformer = null;
    }
    if (pendingFile != null) pendingFile.delete();
  }

  private void stopPolling() {
    if (pollTask != null) {
      handler.removeCallbacks(pollTask);
      pollTask = null;
    }
  }

  /**
   * A range of 0 to 0 has no valid end, so start falls back to the full duration and treats the
   * video as whole.
   */
  void start(long id) { start(id, 0, 0); }

  // The range is in milliseconds. A missing or out-of-range end
  // means the whole video.
  void start(long id, long rangeStartMs, long rangeEndMs) {
    start(id, rangeStartMs, rangeEndMs, MAX_MS, MAX_BYTES);
  }

  void start(long id, long rangeStartMs, long rangeEndMs,
             long maxMs, long maxBytes) {
    // Example: a maxMs of 0 becomes 120000, 600000 becomes 480000, and 300000 is kept as it is.
    limitMs = Math.max(MAX_MS, Math.min(LONG_MS, maxMs));
    limitBytes = Math.max(MAX_BYTES, Math.min(LONG_BYTES, maxBytes));
    // The old job does not come back to life after its wait.
    cancel();
    final long mine = ++jobId;

    dir.mkdirs();
    // Before the new clip is written, any clip in the folder older than one hour is deleted.
    deleteOldClips();

    Uri uri = ContentUris.withAppendedId(
        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

    long durationMs, size;
    int width, height, rotation;

    MediaMetadataRetriever meta;
    try {
      meta = new MediaMetadataRetriever();
    } catch (Exception e) {
      fail(id, "fail");
      return;
    }
    try {
      meta.setDataSource(activity, uri);
      // parse turns a missing or non-numeric value into 0, so an unknown duration or size reaches
      // the checks below as 0.
      durationMs = parse(meta.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_DURATION));
      width = (int) parse(meta.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      height = (int) parse(meta.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      rotation = (int) parse(meta.extractMetadata(
          MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
    } catch (Exception e) {
      try { meta.release(); } catch (Exception ignored) {}
      fail(id, "fail");
      return;
    }
    try {
      meta.release();
    } catch (Exception e) {
      fail(id, "fail");
      return;
    }

    try (Cursor c = activity.getContentResolver()
             .query(uri, new String[]{OpenableColumns.SIZE},
                    null, null, null)) {
      // An unknown size stays 0, and that rules out the direct copy.
      size = (c != null && c.moveToFirst()) ? c.getLong(0) : 0;
    } catch (Exception e) { size = 0; }

    final long s = Math.max(0, rangeStartMs);
    // With a 60000 ms video, an end of 0 or of 70000 gives 60000, and an end of 30000 with a start
    // of 10000 gives a 20000 ms clip. If the duration is unknown, any end after the start is used.
    final long e = (rangeEndMs > s && (durationMs <= 0 || rangeEndMs < durationMs))
        ? rangeEndMs : durationMs;
    // The range still counts as the whole video if it stops up to 200 ms short of the end; for
    // example, 0 to 59850 of a 60000 ms video.
    final boolean whole = (s == 0 && e >= durationMs - 200);
    // Half a second over the limit is still accepted.
    final long len = e - s;
    // With the 120000 ms limit, a 120400 ms range passes and a 120600 ms range fails.
    if (len > limitMs + 500) {
      fail(id, "long");
      return;
    }

    final int shortSide = Math.min(width, height);
    // For a rotation of 90 or 270 the stored size is swapped to get the size as displayed; for
    // example, 1920x1080 becomes 1080x1920.
    final int dispW = (rotation == 90 || rotation == 270) ? height : width;
    final int dispH = (rotation == 90 || rotation == 270) ? width : height;
    // Example: a short side of 1080 gives a scale of 0.6667, so a 1920x1080 display becomes
    // 1280x720. Each side is rounded to an even number of at least 2.
    final float scale = shortSide > 720 ? 720f / shortSide : 1f;
    final int outW = Math.max(2, Math.round(dispW * scale / 2f) * 2);
    final int outH = Math.max(2, Math.round(dispH * scale / 2f) * 2);

    // The name has the form clip-<id>-<millis>.mp4, which is the only form serve accepts.
    final File target = new File(dir,
        "clip-" + id + "-" + System.currentTimeMillis() + ".mp4");
    // Kept so that cancel and fail can delete this file.
    pendingFile = target;

    // A whole, small H.264 file of at most 720p is used as it is;
    // the file does not need to be changed.
    final boolean canDirect = whole && shortSide > 0 && shortSide <= 720
                              && size > 0 && size <= KEEP_BYTES && isH264(uri);
    if (canDirect) {
      // Copies the file in 64 KB chunks off the main thread, then posts the result back. The
      // result is dropped if another start or a cancel came in meanwhile.
      new Thread(() -> {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(target)) {
          byte[] buf = new byte[65536];
          int n;
          while (in != null && (n = in.read(buf)) > 0) os.write(buf, 0, n);
          handler.post(() -> {
            if (mine != jobId) return;
            done(id, target, outW, outH, len);
          });
        } catch (Exception ex) {
          handler.post(() -> { if (mine == jobId) fail(id, "fail"); });
        }
      }).start();
      // The copy has no measured progress, so a fixed 50 is reported at once.
      say("{\"e\":\"progress\",\"id\":" + id + ",\"p\":50}");
      return;
    }

    try {
      // Re-encode at a fixed 1.4 Mbps.
      VideoEncoderSettings settings =
          new VideoEncoderSettings.Builder()
              .setBitrate(1_400_000)
              .build();
      DefaultEncoderFactory encoderFactory =
          new DefaultEncoderFactory.Builder(activity)
              .setRequestedVideoEncoderSettings(settings)
              .build();

      // H.264 video with AAC audio.
      // The listener only acts for the current job; done then checks the size of the exported
      // file.
      transformer = new Transformer.Builder(activity)
          .setVideoMimeType("video/avc")
          .setAudioMimeType("audio/mp4a-latm")
          .setEncoderFactory(encoderFactory)
          .addListener(new Transformer.Listener() {
            @Override public void onCompleted(Composition c, ExportResult r) {
              if (mine == jobId) done(id, target, outW, outH, len);
            }
            @Override public void onError(Composition c, ExportResult r,
                                          ExportException ex) {
              if (mine == jobId) fail(id, "fail");
            }
          })
          .build();

      MediaItem.Builder mediaItem = new MediaItem.Builder().setUri(uri);
      // The clipping range is set only for a part of the video; a whole video is exported without
      // one.
      if (!whole) {
        mediaItem.setClippingConfiguration(
            new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(s)
                .setEndPositionMs(e)
                .build());
      }

      // Scale down only when the short side is over 720.
      Effects effects = new Effects(
          Collections.emptyList(),
          scale < 1f
              ? Collections.singletonList(Presentation.createForWidthAndHeight(
                    outW, outH, Presentation.LAYOUT_SCALE_TO_FIT))
              : Collections.emptyList()
      );

      EditedMediaItem edited =
          new EditedMediaItem.Builder(
              mediaItem.build())
              .setEffects(effects)
              .build();

      transformer.start(edited, target.getAbsolutePath());
      // Progress starts at 0 as soon as the export is started.
      say("{\"e\":\"progress\",\"id\":" + id + ",\"p\":0}");

      final ProgressHolder holder = new ProgressHolder();
      // Runs every 250 ms and posts itself again until stopPolling removes it. It stops on its own
      // once the job is stale or the transformer is gone. A progress event is sent only when the
      // transformer reports a value.
      pollTask = new Runnable() {
        @Override public void run() {
          if (mine != jobId || transformer == null) return;
          int st = transformer.getProgress(holder);
          if (st == Transformer.PROGRESS_STATE_AVAILABLE) {
            say("{\"e\":\"progress\",\"id\":" + id + ",\"p\":" + holder.progress + "}");
          }
          handler.postDelayed(this, 250);
        }
      };
      handler.postDelayed(pollTask, 250);
    } catch (Exception ex) {
      fail(id, "fail");
    }
  }

  /**
   * An empty output fails as "fail" and one over limitBytes fails as "big"; in both cases fail
   * deletes pendingFile. Otherwise the ready event carries a URL that serve resolves, plus the
   * size, the output width and height and the clip length in ms.
   */
  private void done(long id, File target, int w, int h, long ms) {
    stopPolling();
    transformer = null;
    long size = target.length();
    if (size <= 0) { fail(id, "fail"); return; }
    if (size > limitBytes) { fail(id, "big"); return; }
    pendingFile = null;
    say("{\"e\":\"ready\",\"id\":" + id
        + ",\"url\":\"/__gallery/clip/" + target.getName()
        + "?t=" + Gallery.TOKEN + "\",\"size\":" + size
        + ",\"w\":" + w + ",\"h\":" + h + ",\"ms\":" + ms + "}");
  }

  // True when the first video track is H.264.
  private boolean isH264(Uri uri) {
    MediaExtractor ex = new MediaExtractor();
    try {
      ex.setDataSource(activity, uri, null);
      for (int i = 0; i < ex.getTrackCount(); i++) {
        String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video/"))
          return MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime);
      }
      return false;
    } catch (Exception e) { return false; }
    finally { ex.release(); }
  }

  private static long parse(String s) {
    if (s == null) return 0;
    try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
  }

  /**
   * Deletes files in the clips folder whose modification time is more than 3600000 ms (one hour)
   * in the past.
   */
  private void deleteOldClips() {
    long limit = System.currentTimeMillis() - 3600_000L;
    File[] fs = dir.listFiles();
    if (fs != null) for (File f : fs)
      if (f.lastModified() < limit) f.delete();
  }

  static WebResourceResponse serve(Context context, String path) {
    // Only the last path segment is used, and it must match the clip name pattern that start
    // writes, so nothing outside the clips folder is opened. The response may be cached privately
    // for 600 seconds.
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (!name.matches("clip-\\d+-\\d+\\.mp4")) return refuse(404, "Not Found");
    File f = new File(new File(context.getCacheDir(), "clips"), name);
    if (!f.isFile()) return refuse(404, "Not Found");
    try {
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "private, max-age=600");
      return new WebResourceResponse("video/mp4", null, 200, "OK", headers,
          new FileInputStream(f));
    } catch (Exception e) { return refuse(404, "Not Found"); }
  }

  // The name must be "<video id>-<time in ms>"; anything else gets a 404.
  static WebResourceResponse frame(Context context, String path) {
    // The time is converted from ms to microseconds, and the frame returned is the nearest sync
    // frame. An unparseable number or any other exception ends in a 404.
    String name = path.substring(path.lastIndexOf('/') + 1);
    Matcher m = Pattern
        .compile("(\\d+)-(\\d+)").matcher(name);
    if (!m.matches()) return refuse(404, "Not Found");
    try {
      MediaMetadataRetriever r = new MediaMetadataRetriever();
      try {
        Uri video = ContentUris.withAppendedId(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(m.group(1)));
        r.setDataSource(context, video);
        Bitmap bmp = r.getFrameAtTime(
            Long.parseLong(m.group(2)) * 1000L,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bmp == null) return refuse(404, "Not Found");
        // The long side is capped at 360 pixels.
        float f = Math.min(1f, 360f / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (f < 1f) bmp = Bitmap.createScaledBitmap(
            bmp, Math.round(bmp.getWidth() * f), Math.round(bmp.getHeight() * f), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "private, max-age=600");
        return new WebResourceResponse("image/jpeg", null, 200, "OK", h,
            new ByteArrayInputStream(out.toByteArray()));
      } finally { r.release(); }
    } catch (Exception e) {
      return refuse(404, "Not Found");
    }
  }

  /**
   * Returns an empty plain-text body with the given status code and message.
   */
  private static WebResourceResponse refuse(int code, String msg) {
    return new WebResourceResponse("text/plain", "utf-8",
        code, msg, new HashMap<>(), new ByteArrayInputStream(new byte[0]));
  }
}
