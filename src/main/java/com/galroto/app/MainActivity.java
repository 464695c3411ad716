/*
 * The app's start: one WebView showing the Galroto web app, with GalrotoBridge attached. The
 * WebViewClient keeps host current with the page shown, serves the gallery, clip and camera files
 * that the page asks for, opens other sites outside the app and shows the offline page when the
 * main page fails to load. Native events reach the page as window events through emit; the static
 * entry points post them to the live activity on the main thread.
 */
package com.galroto.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /** Host of the page shown; GalrotoBridge answers only while it is one of ours. */
    static volatile String host = "";
    /** True between onResume and onPause. */
    static volatile boolean visible;

    /** Action of the notification buttons of an ongoing call (end, mute, msg), handed to the page. */
    static final String ACTION_CALL = "com.galroto.app.CALL_BUTTON";
    /** Action of the installer's answer to AppUpdater. */
    static final String ACTION_INSTALL = "com.galroto.app.INSTALL";

    /**
     * The request codes tell onRequestPermissionsResult and onActivityResult which request is
     * being answered. Permission codes and picker codes never overlap.
     */
    private static final int ASK_NOTIFICATIONS = 1, ASK_GALLERY = 2, ASK_MIC = 3, ASK_CAMERA = 4;
    private static final int PICK_RING = 5, PICK_RING_FILE = 6;
    /**
     * Static entry points post here, so current is read only on the main thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** The live activity; only read and written on the main thread. */
    private static MainActivity current;

    private WebView web;
    private ImageView cover;
    private LinearLayout offline;
    /**
     * Set by onReceivedError for a failed main-frame load. Retry loads it when it is set and
     * otherwise loads home.
     */
    private String failedUrl;
    /**
     * Created lazily by cam() and shrink(), so they stay null until the page first needs them.
     * That is why the lifecycle methods check for null before using them.
     */
    private NativeCamera camera;
    private VideoShrink shrink;
    /**
     * Holds, from bottom to top, the WebView, the splash cover and the offline panel. The order in
     * which they are added decides which one covers the others.
     */
    FrameLayout root;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // current is set first. Posted static events still run only after onCreate returns,
        // because both run on the main thread, so web exists by then.
        current = this;
        root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.addJavascriptInterface(new GalrotoBridge(this), "GalrotoBridge");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new WebChromeClient() {
            // The page's calls need the microphone and camera; only our own pages get them.
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Hosts that inApp accepts are granted every resource they ask for. Any other
                // origin is denied outright.
                if (inApp(request.getOrigin().getHost())) request.grant(request.getResources());
                else request.deny();
            }
        });
        // The camera's preview lies under the page, which leaves its place clear.
        root.setBackgroundColor(Color.WHITE);
        web.setBackgroundColor(Color.TRANSPARENT);
        root.addView(web);

        cover = new ImageView(this);
        cover.setImageResource(R.drawable.splash_lockup);
        cover.setScaleType(ImageView.ScaleType.CENTER);
        cover.setBackgroundColor(Color.WHITE);
        // The cover is hidden by default. handle shows it for an answered call, and hideCover or
        // callOver hides it again.
        cover.setVisibility(View.GONE);
        root.addView(cover);

        offline = new LinearLayout(this);
        offline.setOrientation(LinearLayout.VERTICAL);
        offline.setGravity(Gravity.CENTER);
        offline.setBackgroundColor(Color.WHITE);
        offline.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText(R.string.offlineTitle);
        title.setTextSize(20);
        title.setTextColor(getColor(R.color.galroto_text_primary));
        TextView body = new TextView(this);
        body.setText(R.string.offlineBody);
        body.setTextColor(getColor(R.color.galroto_text_secondary));
        body.setGravity(Gravity.CENTER);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(v -> {
            offline.setVisibility(View.GONE);
            // Retry hides the panel first. If the load fails again, onReceivedError shows the
            // panel once more.
            web.loadUrl(failedUrl != null ? failedUrl : home(this));
        });
        offline.addView(title);
        offline.addView(body);
        offline.addView(retry);
        offline.setVisibility(View.GONE);
        root.addView(offline);
        setContentView(root);

        // A launch intent that loads a page replaces the home load; otherwise home is loaded once.
        if (!handle(getIntent())) web.loadUrl(home(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, nothing is loaded here when handle returns false, so the page already
        // shown stays.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible feeds CardOverlay.wayFor, which decides whether an alert shows as a card over
        // other apps.
        visible = true;
        if (camera != null) camera.resume();
    }

    @Override
    protected void onPause() {
        visible = false;
        // Pause and destroy stop the camera with different arguments. Resume restarts it only if
        // it already exists.
        if (camera != null) camera.stop(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Destroying the activity also ends any call: the service stops and the audio goes back to
        // normal.
        callOver();
        // current is cleared only when no newer instance has replaced it.
        if (current == this) current = null;
        if (camera != null) camera.stop(false);
        if (shrink != null) shrink.cancel();
        web.destroy();
        super.onDestroy();
    }

    static String home(Context c) {
        return c.getString(R.string.galrotoHome);
    }

    /** Pages of galroto.com, its subdomains and the home page's host open inside the app. */
    static boolean inApp(String h) {
        // For example, galroto.com and blog.galroto.com pass, while evilgalroto.com and
        // galroto.com.example.org fail. With no live activity the home host comes from an empty
        // Uri, which is null, so only the galroto.com checks can pass.
        return h != null && (h.equals("galroto.com") || h.endsWith(".galroto.com")
                || h.equals(Uri.parse(current == null ? "" : home(current)).getHost()));
    }

    /** The Intent that opens the app at this path of the home site. */
    static Intent openIntent(Context c, String path) {
        // A null path opens the home root. NEW_TASK lets a non-activity context start it, and
        // CLEAR_TOP removes any activities above an existing MainActivity in its task.
        return new Intent(c, MainActivity.class)
                .setData(Uri.parse(home(c) + (path == null ? "/" : path)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Acts on an intent; false when it names nothing to load. */
    private boolean handle(Intent i) {
        if (i == null) return false;
        String action = i.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // The token from ShareIntake.take goes into the share page's query. A direct-share
            // shortcut id, when present, is encoded and added as to.
            String token = ShareIntake.take(this, i);
            String to = i.getStringExtra(androidx.core.content.pm.ShortcutManagerCompat.EXTRA_SHORTCUT_ID);
            web.loadUrl(home(this) + "/share?token=" + token
                    + (to == null ? "" : "&to=" + Uri.encode(to)));
            return true;
        }
        if (ACTION_CALL.equals(action)) {
            emit("galroto-call", JSONObject.quote(i.getStringExtra(CallKit.EXTRA_ACT)));
            // The event is emitted right away, but emit drops it unless the page's host is ours.
            // This returns true only once a page has loaded, so on a cold start onCreate still
            // loads home.
            return web.getUrl() != null;
        }
        if (ACTION_INSTALL.equals(action)) {
            AppUpdater.answer(this, i);
            return web.getUrl() != null;
        }
        Uri data = i.getData();
        // Links with no host or a foreign host are not loaded. When the launch came through
        // onCreate, home is loaded instead.
        if (data == null || !inApp(data.getHost())) return false;
        // The path keeps its encoding and query, for example /call/abc?act=answer&token=x. The
        // same string is used both for the answer check and for clearing the opened alerts.
        String path = data.getEncodedPath() + (data.getEncodedQuery() == null ? "" : "?" + data.getEncodedQuery());
        // A call being answered keeps the cover up until the page says the call is shown.
        if (path.startsWith("/call/") && CallKit.ACT_ANSWER.equals(data.getQueryParameter("act"))) {
            cover.setVisibility(View.VISIBLE);
        }
        web.loadUrl(data.toString());
        AlertCards.clearOpened(this, path);
        return true;
    }

    private final class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
            String h = Uri.parse(url).getHost();
            // host follows the start of every main-frame page, so emit and the bridge judge the
            // page actually being loaded. An address with no host leaves host empty, which inApp
            // rejects.
            host = h == null ? "" : h;
            offline.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri u = request.getUrl();
            // Our own hosts stay in the WebView and everything else goes to an outside app. If no
            // app can open it, the navigation is simply dropped.
            if (inApp(u.getHost())) return false;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            } catch (RuntimeException ignored) {
                // nothing can open it
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The WebView calls this on a background thread. Requests whose path starts with the
            // gallery or camera prefix are answered by the app itself; the rest return null and go
            // to the network.
            Uri u = request.getUrl();
            String path = u.getPath() == null ? "" : u.getPath();
            if (path.startsWith(Gallery.PATH)) return Gallery.serve(MainActivity.this, u);
            if (path.startsWith(NativeCamera.PATH)) return NativeCamera.serve(MainActivity.this, u);
            return null;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed images, scripts or frames are ignored; only a failed page shows the offline
            // panel.
            if (!request.isForMainFrame()) return;
            failedUrl = request.getUrl().toString();
            offline.setVisibility(View.VISIBLE);
        }
    }

    /** Dispatches a window event of this type with the given JSON detail to the page, if it is ours. */
    void emit(String type, String detail) {
        // runOnUiThread makes emit callable from any thread. detail is spliced into the script as
        // raw JavaScript, so callers must pass valid JSON, such as a quoted string or an object.
        runOnUiThread(() -> {
            if (inApp(host)) web.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + type
                    + "',{detail:" + detail + "}))", null);
        });
    }

    private static void toPage(String type, String detail) {
        UI.post(() -> {
            // Events posted while no activity is alive are dropped.
            if (current != null) current.emit(type, detail);
        });
    }

    static void forwardPush(String detail) { toPage("galroto-push", detail); }

    static void tokenChanged() {
        UI.post(() -> {
            // The token is read when the post runs, so the page receives the latest token.
            if (current != null) current.emit("galroto-token",
                    JSONObject.quote(GalrotoMessagingService.token(current)));
        });
    }

    static void pictureSaved(String token, boolean ok) {
        // For example, token abc saved successfully sends {"token":"abc","ok":true}.
        toPage("galroto-saved", "{\"token\":" + JSONObject.quote(token) + ",\"ok\":" + ok + "}");
    }

    static void ringMutedFromNative() { toPage("galroto-ring-muted", "true"); }

    void emitVideo(String js) { emit("galroto-video", js); }

    /** Keeps the screen on while a call runs or the app rings. */
    static void syncScreen() {
        UI.post(() -> {
            if (current == null) return;
            // Both sources are checked each time, so the flag is cleared only after both the call
            // and the ring have stopped.
            if (CallService.isRunning() || InAppRing.isRinging()) {
                current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    private void answer(String kind, boolean granted) {
        // kind is inserted without quoting or escaping, so callers pass only fixed plain words.
        emit("galroto-permission", "{\"kind\":\"" + kind + "\",\"granted\":" + granted + "}");
    }

    private boolean has(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    void askNotifications() {
        // Before TIRAMISU there is no runtime notification permission. In that case, and when the
        // permission is already granted, the page gets the current enabled state at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK_NOTIFICATIONS);
        } else {
            answer("notifications", NotificationManagerCompat.from(this).areNotificationsEnabled());
        }
    }

    void askGallery() {
        // The outcome arrives in onRequestPermissionsResult under ASK_GALLERY.
        requestPermissions(Gallery.permissions(), ASK_GALLERY);
    }

    boolean galleryDenied() {
        return getSharedPreferences("galroto", MODE_PRIVATE).getBoolean("galleryDenied", false);
    }

    void askMicForVideo() {
        if (has(Manifest.permission.RECORD_AUDIO)) answer("mic", true);
        else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, ASK_MIC);
    }

    void askCamera() {
        requestPermissions(new String[]{Manifest.permission.CAMERA}, ASK_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Only the first result counts. An empty array, which an interrupted request returns,
        // counts as denied.
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (code == ASK_NOTIFICATIONS) {
            answer("notifications", granted);
        } else if (code == ASK_GALLERY) {
            // The gallery answer uses Gallery's own read check rather than granted, and also
            // reports Gallery.state. The outcome is stored so that galleryDenied returns it later,
            // even across restarts.
            boolean read = Gallery.canRead(this);
            getSharedPreferences("galroto", MODE_PRIVATE).edit().putBoolean("galleryDenied", !read).apply();
            emit("galroto-permission", "{\"kind\":\"gallery\",\"granted\":" + read
                    + ",\"state\":\"" + Gallery.state(this) + "\"}");
        } else if (code == ASK_MIC) {
            answer("mic", granted);
            if (granted && camera != null) camera.renew();
        } else if (code == ASK_CAMERA) {
            answer("camera", granted);
            // cam() creates the camera if none exists yet, so the answer always has a camera to
            // reach.
            cam().permitted(granted);
        }
    }

    NativeCamera cam() {
        if (camera == null) camera = new NativeCamera(this);
        return camera;
    }

    VideoShrink shrink() {
        if (shrink == null) shrink = new VideoShrink(this);
        return shrink;
    }

    void hideCover() {
        cover.setVisibility(View.GONE);
    }

    void callOver() {
        CallService.stop(this);
        CallAudio.reset();
        // Volume keys go back to controlling the default stream.
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        hideCover();
        // syncScreen is posted and checks both the service and the ring again, so the screen-on
        // flag drops only when nothing else needs it.
        syncScreen();
    }

    /** Offers the phone's tones, a file or the default; the choice is kept by RingChoice. */
    void chooseRingtone() {
        String[] items = {getString(R.string.galroto_ringPickPhone),
                getString(R.string.galroto_ringPickFile), getString(R.string.galroto_ringPickDefault)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.galroto_ringTitle)
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        startActivityForResult(new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.galroto_ringTitle))
                                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingChoice.chosen(this)), PICK_RING);
                    } else if (which == 1) {
                        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"), PICK_RING_FILE);
                    } else {
                        RingChoice.setFromPicker(this, null);
                        ringtoneChanged();
                    }
                })
                .show();
    }

    private void ringtoneChanged() {
        emit("galroto-ringtone", JSONObject.quote(RingChoice.name(this)));
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled picker or missing data changes nothing and sends no event.
        if (result != RESULT_OK || data == null) return;
        if (code == PICK_RING) {
            RingChoice.setFromPicker(this, data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
            ringtoneChanged();
        } else if (code == PICK_RING_FILE) {
            Uri picked = data.getData();
            // setFromFile runs on its own thread. Its result returns to the main thread for the
            // toast, and the event is sent even on failure so the page shows whichever choice is
            // now in force.
            new Thread(() -> {
                boolean ok = RingChoice.setFromFile(this, picked);
                runOnUiThread(() -> {
                    if (!ok) Toast.makeText(this, R.string.galroto_ringFailed, Toast.LENGTH_LONG).show();
                    ringtoneChanged();
                });
            }, "galroto-ring-file").start();
        }
    }
}
