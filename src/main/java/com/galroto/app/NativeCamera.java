/*
 * The camera behind the page: a Camera2 preview in a TextureView laid under the WebView at the
 * page rectangle GalrotoBridge hands on (the page leaves that part of itself clear). Photos
 * (shoot: a still capture, snap: the preview's frame) and clips (MediaRecorder) are written to the
 * cache's camera folder and served to the page under PATH with Gallery.TOKEN, as Gallery serves
 * its files. Every result reaches the page as a "galroto-camera" event whose detail names it in
 * "e": open, photo, snap, recording, clip, code (a scanned code's text), closed or error.
 * All members run on the main thread; the camera's callbacks come back on it too.
 */
package com.galroto.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds at most one preview, device and session at a time; begin, open and session
 * each tear down what came before, so the fields below describe only the newest camera.
 */
final class NativeCamera {

    /**
     * Requests whose path starts here go to serve; url builds every link the page gets from this
     * prefix, the file name and the token.
     */
    static final String PATH = "/__camera/";

    private final MainActivity activity;
    /**
     * Camera, session and reader callbacks are all given this handler, and worker threads post
     * their results through it, so the fields are only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final File dir;

    /** The preview's frame (its border and corners) and the preview itself. */
    private FrameLayout box;
    private TextureView view;
    private SurfaceTexture texture;

    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder request;
    /**
     * still takes full-size JPEGs for shoot and exists except in video mode; frames takes small
     * YUV frames and exists only while scanning.
     */
    private ImageReader still, frames;
    private MediaRecorder recorder;
    /**
     * clip is the file the current recorder writes to; clipStart is the elapsed-realtime start of
     * the clip under way, and 0 means none is recording.
     */
    private File clip;
    private long clipStart;
    /**
     * Characteristics of the camera last chosen by open; orientation, crop, fit and focus all read
     * them.
     */
    private CameraCharacteristics traits;

    /** Bumped on every open and stop, so callbacks of an older camera do nothing. */
    private int generation;
    /** Set by the start calls, cleared by stop(false); a pause keeps it so resume reopens. */
    private boolean running, paused;
    /**
     * hold keeps a prepared recorder beside the still reader, so a photo session can also record;
     * decoding is true while a worker reads a frame.
     */
    private boolean front, video, hold, torch, scanning, decoding;
    /**
     * The preview's rectangle on the page as last given to begin or move; focus and fit do nothing
     * while it is empty or inverted.
     */
    private int left, top, right, bottom;
    private float zoom = 1f;
    private int jpegQuality = 90, videoHeight = 720, limitSeconds;

    NativeCamera(MainActivity activity) {
        this.activity = activity;
        dir = new File(activity.getCacheDir(), "camera");
    }

    static boolean supported(Context c) {
        try {
            // The package manager must report a camera and the camera service must list at least
            // one id; any failure while asking counts as no camera.
            return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    && c.getSystemService(CameraManager.class).getCameraIdList().length > 0;
        } catch (CameraAccessException | RuntimeException e) {
            return false;
        }
    }

    static boolean videoSupported(Context c) {
        return supported(c) && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /** Serves a photo or clip of the camera folder to the page; the token must be Gallery's. */
    static WebResourceResponse serve(MainActivity activity, Uri request) {
        String name = request.getLastPathSegment();
        File f = new File(new File(activity.getCacheDir(), "camera"), name == null ? "" : name);
        // A wrong or missing token, a name other than photo-, snap- or clip- with digits and the
        // matching extension, or a file that no longer exists all get the same empty 404.
        if (!Gallery.TOKEN.equals(request.getQueryParameter("t"))
                || name == null || !name.matches("(photo|snap)-\\d+\\.jpg|clip-\\d+\\.mp4")
                || !f.isFile()) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    new HashMap<>(), new ByteArrayInputStream(new byte[0]));
        }
        try {
            Map<String, String> headers = new HashMap<>();
            // The page may reuse a response for ten minutes; each name carries its millisecond, so
            // a newer file gets a new address.
            headers.put("Cache-Control", "private, max-age=600");
            return new WebResourceResponse(name.endsWith(".mp4") ? "video/mp4" : "image/jpeg",
                    null, 200, "OK", headers, new FileInputStream(f));
        } catch (Exception e) {
            return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                    new HashMap<>(), new ByteArrayInputStream(new byte[0]));
        }
    }

    // The start calls: photo, photo with a hold-to-record shutter, video, and a framed box.
    void start(boolean front, int l, int t, int r, int b) { begin(front, l, t, r, b, false, false, 0, 0); }

    void startHold(boolean front, int l, int t, int r, int b) { begin(front, l, t, r, b, false, true, 0, 0); }

    void startRecorder(boolean front, int l, int t, int r, int b) { begin(front, l, t, r, b, true, false, 0, 0); }

    void startBox(boolean front, int l, int t, int r, int b, float arc, int vivid) {
        begin(front, l, t, r, b, false, false, arc, vivid);
    }

    private void begin(boolean front, int l, int t, int r, int b, boolean video, boolean hold,
                       float arc, int vivid) {
        // Stopping first removes any earlier preview and emits closed for it, so a second start
        // replaces rather than stacks.
        stop(false);
        this.front = front;
        this.video = video;
        this.hold = hold;
        running = true;
        box = new FrameLayout(activity);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(arc);
        // The border is 2 density-independent pixels and at least 1 pixel, e.g. density 2.75 gives
        // round(5.5) = 6; a vivid of 0 draws no border.
        if (vivid != 0) frame.setStroke(Math.max(1, Math.round(2 * activity.getResources().getDisplayMetrics().density)), vivid);
        box.setBackground(frame);
        // Clipping to the outline cuts the preview to the drawable's rounded corners.
        box.setClipToOutline(true);
        view = new TextureView(activity);
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                texture = s;
                // open needs both a surface and the permission; whichever arrives last, this
                // callback or permitted, is the one that opens.
                open();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) { fit(); }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                texture = null;
                close();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
        box.addView(view);
        // Index 0 puts the box beneath every other child of the root, so the page draws over it.
        activity.root.addView(box, 0);
        move(l, t, r, b);
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without permission only the request is made; the answer comes to permitted, and the
            // box stays empty until then.
            activity.askCamera();
        }
    }

    /** The person answered the camera permission asked for by a start. */
    void permitted(boolean granted) {
        // An answer arriving after stop is ignored, so a late grant never reopens a closed
        // preview.
        if (!running) return;
        if (granted) open();
        else stop(false);
    }

    void move(int l, int t, int r, int b) {
        left = l; top = t; right = r; bottom = b;
        if (box == null) return;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(0, r - l), Math.max(0, b - t));
        lp.leftMargin = l;
        lp.topMargin = t;
        box.setLayoutParams(lp);
        fit();
    }

    /** Closes the camera; a pause keeps the preview's place so resume opens it again. */
    void stop(boolean paused) {
        // A clip under way is finished first, so its file is complete and its clip or error event
        // is sent before closeSession releases the recorder.
        if (recorder != null && clip != null) videoStop();
        close();
        // Pausing while nothing runs leaves paused false, so a later resume does nothing.
        this.paused = paused && running;
        if (paused) return;
        running = false;
        if (box != null) {
            activity.root.removeView(box);
            box = null;
            view = null;
            texture = null;
            emit("closed", null);
        }
    }

    void resume() {
        // If the surface was destroyed during the pause, open returns and the next
        // onSurfaceTextureAvailable opens instead.
        if (paused) {
            paused = false;
            open();
        }
    }

    void flip() {
        front = !front;
        open();
    }

    void look(String face) {
        // Any value other than user means the back camera.
        boolean user = "user".equals(face);
        if (user != front) flip();
    }

    void torch(boolean on) {
        torch = on;
        repeat();
    }

    void zoom(float level) {
        // The level is stored as given; crop clamps it between 1 and the camera's maximum digital
        // zoom.
        zoom = level;
        repeat();
    }

    /** Focuses and meters on a point of the page, given like the preview's rectangle. */
    void focus(float x, float y) {
        if (request == null || traits == null || right <= left || bottom <= top) return;
        // The point becomes a fraction of the preview rectangle, clamped to 0..1: with left 100,
        // right 500 and x 200, fx is 0.25.
        float fx = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        float fy = Math.max(0f, Math.min(1f, (y - top) / (bottom - top)));
        if (front) fx = 1f - fx;
        float sx = fx, sy = fy;
        // The screen fraction is turned into sensor coordinates by the same turn that makes the
        // picture upright: at 90, the point (0.25, 0.1) becomes (0.1, 0.75).
        int turn = orientation();
        if (turn == 90) { sx = fy; sy = 1f - fx; }
        else if (turn == 180) { sx = 1f - fx; sy = 1f - fy; }
        else if (turn == 270) { sx = 1f - fy; sy = fx; }
        Rect a = crop();
        // The spot is a square a tenth of the zoomed area's width: for a crop 4000 wide, half is
        // 200 and the square 400 by 400, pushed inside the left and top edges.
        int half = Math.max(1, a.width() / 20);
        int cx = a.left + Math.round(sx * a.width()), cy = a.top + Math.round(sy * a.height());
        MeteringRectangle[] spot = {new MeteringRectangle(Math.max(a.left, cx - half),
                Math.max(a.top, cy - half), half * 2, half * 2, MeteringRectangle.METERING_WEIGHT_MAX)};
        request.set(CaptureRequest.CONTROL_AF_REGIONS, spot);
        request.set(CaptureRequest.CONTROL_AE_REGIONS, spot);
        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        try {
            // The start trigger goes out in one single capture; setting it back to idle keeps the
            // repeating request from triggering again on every frame.
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(request.build(), null, ui);
            request.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (CameraAccessException | RuntimeException e) {
            Log.w("GalrotoCamera", "focus failed", e);
        }
        repeat();
    }

    /** kind 0 sets the photo's JPEG quality (1 to 100), any other kind the clip's height in lines. */
    void quality(int kind, int level) {
        // Values are clamped: quality(0, 150) gives 100 and quality(1, 100) gives 144 lines; the
        // height reaches only recorders prepared after this.
        if (kind == 0) jpegQuality = Math.max(1, Math.min(100, level));
        else videoHeight = Math.max(144, level);
    }

    /** Reads codes (QR and the other kinds ZXing knows) from the preview while on. */
    void scan(boolean on) {
        // The frame reader is an output fixed when a session is built, so turning scanning on or
        // off rebuilds the session.
        if (scanning == on) return;
        scanning = on;
        if (device != null) session();
    }

    void mode(boolean video) {
        if (this.video == video) return;
        this.video = video;
        if (device != null) session();
    }

    void clipLimit(int seconds) {
        // Negative seconds become 0, no limit; the limit is set when a recorder is prepared, so
        // renew rebuilds to apply it.
        int limit = Math.max(0, seconds);
        if (limitSeconds == limit) return;
        limitSeconds = limit;
        renew();
    }

    /** The recorder is prepared with the clip limit and the microphone; a change reaches the next clip. */
    void renew() {
        // During a clip nothing is rebuilt; the change waits for the session videoStop builds
        // afterwards.
        if (device != null && recorder != null && clipStart == 0) session();
    }

    void shoot() {
        // Video mode has no still reader, so a shoot there answers with an error at once.
        if (session == null || still == null) {
            emit("error", "photo");
            return;
        }
        try {
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            b.addTarget(still.getSurface());
            b.set(CaptureRequest.JPEG_QUALITY, (byte) jpegQuality);
            b.set(CaptureRequest.JPEG_ORIENTATION, orientation());
            b.set(CaptureRequest.SCALER_CROP_REGION, crop());
            // This request is made from the still template rather than the preview request, so the
            // torch is set on it separately.
            if (torch) b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            session.capture(b.build(), null, ui);
        } catch (CameraAccessException | RuntimeException e) {
            emit("error", "photo");
        }
    }

    /** The preview's frame as it stands, with no shutter. */
    void snap() {
        // getBitmap gives the TextureView's content at the view's size, so a snap has the
        // on-screen resolution rather than the sensor's.
        Bitmap frame = view == null ? null : view.getBitmap();
        if (frame == null) {
            emit("error", "snap");
            return;
        }
        File f = file("snap-", ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            emit("snap", url(f));
        } catch (Exception e) {
            emit("error", "snap");
        }
    }

    void videoStart() {
        // A clip needs a prepared recorder (video or hold mode), a configured session and no clip
        // already running.
        if (recorder == null || session == null || clipStart != 0) {
            emit("error", "clip");
            return;
        }
        try {
            // The recorder surface joins the repeating request only now, so the encoder gets
            // frames only while recording; repeat is in place before start.
            request.addTarget(recorder.getSurface());
            repeat();
            recorder.start();
            clipStart = SystemClock.elapsedRealtime();
            emit("recording", null);
        } catch (RuntimeException e) {
            // Rebuilding the session drops the recorder target from the request and prepares a
            // fresh recorder.
            emit("error", "clip");
            session();
        }
    }

    void videoStop() {
        if (recorder == null || clipStart == 0) return;
        // Elapsed realtime ignores wall-clock changes: started at 10000 and stopped at 13500 gives
        // ms 3500.
        long ms = SystemClock.elapsedRealtime() - clipStart;
        // Clearing clipStart first makes a second call, such as the limit listener firing as stop
        // is pressed, return at once.
        clipStart = 0;
        File done = clip;
        boolean ok;
        try {
            // MediaRecorder.stop throws when nothing valid was recorded; that and an empty file
            // both count as failure.
            recorder.stop();
            ok = done.length() > 0;
        } catch (RuntimeException e) {
            ok = false;
        }
        if (ok) {
            emit("clip", "{\"e\":\"clip\",\"url\":" + JSONObject.quote(url(done)) + ",\"ms\":" + ms + "}");
        } else {
            done.delete();
            emit("error", "clip");
        }
        // A MediaRecorder records once; the next clip needs a new one and so a new session.
        if (device != null) session();
    }

    // Opens the chosen camera once there is both a surface and the permission.
    private void open() {
        close();
        if (!running || paused || texture == null
                || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        CameraManager cm = activity.getSystemService(CameraManager.class);
        // onOpened compares this number, so a device that arrives after a later open, flip or stop
        // is closed at once.
        final int mine = ++generation;
        try {
            String id = null;
            for (String c : cm.getCameraIdList()) {
                Integer facing = cm.getCameraCharacteristics(c).get(CameraCharacteristics.LENS_FACING);
                boolean isFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                // The first id is kept in case no camera faces the wanted way; the loop stops at
                // the first that does.
                if (id == null || isFront == front) {
                    id = c;
                    if (isFront == front) break;
                }
            }
            traits = cm.getCameraCharacteristics(id);
            cm.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice d) {
                    if (mine != generation) { d.close(); return; }
                    device = d;
                    session();
                }
                @Override public void onDisconnected(CameraDevice d) {
                    d.close();
                    if (mine == generation) device = null;
                }
                @Override public void onError(CameraDevice d, int error) {
                    d.close();
                    if (mine != generation) return;
                    device = null;
                    emit("error", "open");
                }
            }, ui);
        } catch (CameraAccessException | RuntimeException e) {
            emit("error", "open");
        }
    }

    // (Re)builds the capture session for the mode: preview, still photo, recorder and scan frames.
    private void session() {
        // A new generation makes any session still being configured close itself in onConfigured.
        final int mine = ++generation;
        // A session's outputs are fixed, so the old session, readers and recorder are closed
        // before new ones are made.
        closeSession();
        StreamConfigurationMap map = traits.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size preview = pick(map == null ? null : map.getOutputSizes(SurfaceTexture.class), 1080);
        // The texture's buffer size is set before the Surface is made from it, so the preview
        // stream uses that size.
        texture.setDefaultBufferSize(preview.getWidth(), preview.getHeight());
        fit();
        List<Surface> outs = new ArrayList<>();
        Surface shown = new Surface(texture);
        outs.add(shown);
        try {
            request = device.createCaptureRequest(video || hold
                    ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(shown);
            if (!video) {
                // The reader holds two images, so a second shot can land while the first is still
                // being copied.
                Size big = pick(map == null ? null : map.getOutputSizes(ImageFormat.JPEG), 4000);
                still = ImageReader.newInstance(big.getWidth(), big.getHeight(), ImageFormat.JPEG, 2);
                still.setOnImageAvailableListener(this::photo, ui);
                outs.add(still.getSurface());
            }
            if (video || hold) {
                // videoHeight limits the short side: with 720 among 1920x1080 and 1280x720,
                // 1280x720 is chosen.
                Size size = pick(map == null ? null : map.getOutputSizes(MediaRecorder.class), videoHeight);
                outs.add(recorder(size));
            }
            if (scanning) {
                frames = ImageReader.newInstance(640, 480, ImageFormat.YUV_420_888, 2);
                frames.setOnImageAvailableListener(this::decode, ui);
                outs.add(frames.getSurface());
                // Scan frames are a target of the repeating request, so each preview frame also
                // feeds decode; the still reader is only targeted by shoot.
                request.addTarget(frames.getSurface());
            }
            device.createCaptureSession(outs, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) {
                    if (mine != generation) { s.close(); return; }
                    session = s;
                    repeat();
                    emit("open", "{\"e\":\"open\",\"front\":" + front + ",\"video\":" + video
                            + ",\"torch\":" + Boolean.TRUE.equals(traits.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) + "}");
                }
                @Override public void onConfigureFailed(CameraCaptureSession s) {
                    if (mine == generation) emit("error", "open");
                }
            }, ui);
        } catch (Exception e) {
            Log.w("GalrotoCamera", "no session", e);
            emit("error", "open");
        }
    }

    private Surface recorder(Size size) throws Exception {
        dir.mkdirs();
        clip = file("clip-", ".mp4");
        recorder = new MediaRecorder();
        boolean mic = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Audio is recorded only with the microphone permission; otherwise the clip is silent.
        if (mic) recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // MediaRecorder needs its sources set before the output format and its encoders after it,
        // with prepare last.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(clip.getAbsolutePath());
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (mic) recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(size.getWidth(), size.getHeight());
        recorder.setVideoFrameRate(30);
        // Five bits per pixel per second: 1280 x 720 gives 4,608,000 bits per second.
        recorder.setVideoEncodingBitRate(size.getWidth() * size.getHeight() * 5);
        recorder.setOrientationHint(orientation());
        // A limit of 0 gives a maximum duration of 0, which MediaRecorder takes as no limit.
        recorder.setMaxDuration(limitSeconds * 1000);
        // The clip limit ends the clip as the stop button would.
        recorder.setOnInfoListener((r, what, extra) -> {
            // Posting runs videoStop on the main thread with every other member.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) ui.post(this::videoStop);
        });
        recorder.prepare();
        return recorder.getSurface();
    }

    // Puts torch, zoom and the targets in force on the preview.
    private void repeat() {
        if (session == null || request == null) return;
        // Torch and crop are written on every repeat, so changing either only needs a fresh
        // repeating request, which replaces the old one.
        request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        request.set(CaptureRequest.SCALER_CROP_REGION, crop());
        try {
            session.setRepeatingRequest(request.build(), null, ui);
        } catch (CameraAccessException | RuntimeException e) {
            Log.w("GalrotoCamera", "preview failed", e);
        }
    }

    private void photo(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        // The bytes are copied and the image closed at once, freeing the reader's slot before the
        // slow write on the worker.
        image.close();
        File f = file("photo-", ".jpg");
        new Thread(() -> {
            boolean ok;
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(jpeg);
                ok = true;
            } catch (Exception e) {
                ok = false;
            }
            boolean saved = ok;
            // The result is posted back so emit runs on the main thread.
            ui.post(() -> {
                if (saved) emit("photo", url(f));
                else emit("error", "photo");
            });
        }, "galroto-photo").start();
    }

    // One frame at a time is read on a worker thread; frames that come meanwhile are dropped.
    private void decode(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        // While a frame is being read, newer ones are closed unread, so at most one worker runs;
        // acquireLatestImage also skips older queued frames.
        if (decoding) {
            image.close();
            return;
        }
        Image.Plane luma = image.getPlanes()[0];
        int w = image.getWidth(), h = image.getHeight(), stride = luma.getRowStride();
        // Only the luma plane is copied, row stride included: 640 stride by 480 rows is 307,200
        // bytes; the copy stops at the buffer's end, as the last row may be shorter.
        byte[] y = new byte[stride * h];
        ByteBuffer buffer = luma.getBuffer();
        buffer.get(y, 0, Math.min(y.length, buffer.remaining()));
        image.close();
        decoding = true;
        new Thread(() -> {
            String text = null;
            try {
                // Giving stride as the data width and w as the crop width skips the padding at
                // each row's end.
                text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new PlanarYUVLuminanceSource(y, stride, h, 0, 0, w, h, false)))).getText();
            } catch (ReaderException | RuntimeException ignored) {
                // no code in this frame
            }
            String found = text;
            ui.post(() -> {
                decoding = false;
                // A code found after scanning was turned off is dropped.
                if (found != null && scanning)
                    emit("code", "{\"e\":\"code\",\"text\":" + JSONObject.quote(found) + "}");
            });
        }, "galroto-scan").start();
    }

    private void closeSession() {
        if (session != null) session.close();
        session = null;
        if (recorder != null) recorder.release();
        recorder = null;
        // A clip file with nothing in it, as when a session is rebuilt before any recording, is
        // removed.
        if (clip != null && clip.length() == 0) clip.delete();
        clip = null;
        clipStart = 0;
        if (still != null) still.close();
        still = null;
        if (frames != null) frames.close();
        frames = null;
    }

    private void close() {
        // Bumping the generation first makes callbacks of the device or session being torn down do
        // nothing.
        generation++;
        closeSession();
        request = null;
        if (device != null) device.close();
        device = null;
    }

    // The clockwise turn that puts the sensor's picture upright on the screen.
    private int orientation() {
        Integer sensor = traits == null ? null : traits.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // getRotation gives 0 to 3 quarter turns, so screen is 0, 90, 180 or 270 degrees.
        int screen = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        int s = sensor == null ? 0 : sensor;
        // The front lens is mirrored, so the screen turn adds: back sensor 90 at screen 90 gives
        // 0; front sensor 270 at screen 90 gives (270 + 90) % 360 = 0.
        return front ? (s + screen) % 360 : (s - screen + 360) % 360;
    }

    // The sensor's area the zoom keeps, centred.
    private Rect crop() {
        Rect a = traits == null ? null : traits.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Without traits a 1920 by 1080 area is assumed.
        if (a == null) a = new Rect(0, 0, 1920, 1080);
        Float most = traits == null ? null : traits.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        float z = Math.max(1f, Math.min(most == null ? 1f : most, zoom));
        // Zoom 2 on a 4000 by 3000 area from 0 gives w 2000, h 1500, x 1000, y 750; a zoom below 1
        // keeps the whole area.
        int w = Math.round(a.width() / z), h = Math.round(a.height() / z);
        int x = a.left + (a.width() - w) / 2, y = a.top + (a.height() - h) / 2;
        return new Rect(x, y, x + w, y + h);
    }

    // Scales the preview so that it fills its rectangle without being stretched.
    private void fit() {
        // session calls fit again once traits exist, so an early call here does nothing.
        if (view == null || right <= left || bottom <= top || traits == null) return;
        StreamConfigurationMap map = traits.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size p = pick(map == null ? null : map.getOutputSizes(SurfaceTexture.class), 1080);
        float vw = right - left, vh = bottom - top;
        boolean turned = orientation() % 180 != 0;
        // A quarter turn swaps the buffer's width and height on screen.
        float bw = turned ? p.getHeight() : p.getWidth(), bh = turned ? p.getWidth() : p.getHeight();
        float scale = Math.max(vw / bw, vh / bh);
        Matrix m = new Matrix();
        // The TextureView stretches the buffer to the view, so the matrix corrects that: a
        // 1080x1440 view with a turned 1920x1080 buffer gets scale max(1, 0.75) = 1, and y is
        // scaled by 1920/1440 ≈ 1.33 about the centre, the box clipping top and bottom.
        m.setScale(bw * scale / vw, bh * scale / vh, vw / 2, vh / 2);
        view.setTransform(m);
    }

    // The largest size whose short side is at most this many lines; 1280 x 720 when none is known.
    private static Size pick(Size[] sizes, int lines) {
        Size best = null;
        if (sizes != null) for (Size s : sizes) {
            // Limit 1080 among 3840x2160, 1920x1080 and 1280x720 skips the first and keeps
            // 1920x1080 by area; areas are multiplied as long to avoid int overflow.
            if (Math.min(s.getWidth(), s.getHeight()) > lines) continue;
            if (best == null || (long) s.getWidth() * s.getHeight() > (long) best.getWidth() * best.getHeight()) best = s;
        }
        return best != null ? best : new Size(1280, 720);
    }

    private File file(String prefix, String suffix) {
        dir.mkdirs();
        // The name's digits are the current millisecond, which serve's pattern expects.
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    private static String url(File f) {
        return PATH + f.getName() + "?t=" + Gallery.TOKEN;
    }

    // An event with only a name and a value: an error's cause, or the url of a photo.
    private void emit(String e, String value) {
        // A value starting with { is sent unchanged as the whole detail; otherwise an error's
        // value becomes why and any other value url, so emit("error", "photo") sends
        // {"e":"error","why":"photo"} and a null value gives only e.
        String detail = value != null && value.startsWith("{") ? value
                : "{\"e\":\"" + e + "\"" + (value == null ? "" : "error".equals(e)
                ? ",\"why\":" + JSONObject.quote(value) : ",\"url\":" + JSONObject.quote(value)) + "}";
        activity.emit("galroto-camera", detail);
    }
}
