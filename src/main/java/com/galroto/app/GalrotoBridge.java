/*
 * Exposes native features to the page's JavaScript. WebView calls these methods on a background
 * thread, not the main thread. Each method first checks ours(). If that fails, it returns a
 * neutral value ("", "[]", "no" or false) or does nothing. Work that touches the activity, its
 * camera or its dialogs is posted with runOnUiThread. Queries return their answer straight to the
 * calling script. The ring methods share lateRing and a main-looper Handler, guarded by the
 * bridge's own monitor, so startRing can schedule a delayed ring that stopRing can drop.
 */
package com.galroto.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

// The object exposed to the page's JavaScript. Every entry point only acts
// when the page currently shown belongs to one of our own hosts.
final class GalrotoBridge {

    /**
     * Every camera, shrink, dialog and call action is routed through this activity.
     */
    private final MainActivity activity;

    GalrotoBridge(MainActivity activity) {
        this.activity = activity;
    }

    // True for galroto.com, its subdomains, and the host of the configured home page.
    private boolean ours() {
        // The host is read on each call, so the check follows the page shown at that moment, not
        // when the bridge was made. For example, "a.galroto.com" passes the suffix test, while
        // "xmuwaj.com" fails both of the first two checks because the suffix needs the leading
        // dot.
        String host = MainActivity.host;
        return host.equals("galroto.com")
                || host.endsWith(".galroto.com")
                || host.equals(Uri.parse(activity.getString(R.string.galrotoHome)).getHost());
    }

    @JavascriptInterface
    public String fcmToken() {
        // An empty string means either a foreign host or no token saved yet, since the stored
        // value defaults to "".
        return ours() ? GalrotoMessagingService.token(activity) : "";
    }

    @JavascriptInterface
    public boolean canNotify() {
        return ours() && NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }

    @JavascriptInterface
    public void askNotifications() {
        // JavaScript calls arrive off the UI thread, so the permission request is queued onto it
        // instead of run here.
        if (ours()) activity.runOnUiThread(activity::askNotifications);
    }

    @JavascriptInterface
    public String galleryState() {
        return ours() ? Gallery.state(activity) : "no";
    }

    @JavascriptInterface
    public void askGallery() {
        if (ours()) activity.runOnUiThread(activity::askGallery);
    }

    @JavascriptInterface
    public String recentPhotos(int count, int offset) {
        // count and offset go to Gallery.recent unchanged. The videos flag is read again on every
        // call, so a changed setting applies to the next page. An empty JSON array covers both a
        // foreign host and missing read access.
        return !ours() || !Gallery.canRead(activity)
                ? "[]"
                : Gallery.recent(activity, count, offset, Gallery.videosAllowed(activity));
    }

    @JavascriptInterface
    public boolean cameraSupported() {
        return ours() && NativeCamera.supported(activity);
    }

    // Coordinates arrive from the page as doubles and are rounded to pixels.
    @JavascriptInterface
    public void cameraStart(boolean front, double left, double top, double right, double bottom) {
        // Math.round rounds halves upward, so 10.5 becomes 11 and -0.5 becomes 0; the long result
        // is then narrowed to int.
        if (ours()) activity.runOnUiThread(() -> activity
                .cam().start(front, (int) Math.round(left), (int) Math.round(top),
                        (int) Math.round(right), (int) Math.round(bottom)));
    }

    @JavascriptInterface
    public void cameraStartHold(boolean front, double left, double top, double right, double bottom) {
        // Uses the same rectangle conversion as cameraStart and differs only in calling startHold.
        if (ours()) activity.runOnUiThread(() -> activity
                .cam().startHold(front, (int) Math.round(left), (int) Math.round(top),
                        (int) Math.round(right), (int) Math.round(bottom)));
    }

    @JavascriptInterface
    public void cameraStartRecorder(boolean front, double left, double top, double right, double bottom) {
        // Uses the same rectangle conversion and calls startRecorder.
        if (ours()) activity.runOnUiThread(() -> activity
                .cam().startRecorder(front, (int) Math.round(left), (int) Math.round(top),
                        (int) Math.round(right), (int) Math.round(bottom)));
    }

    @JavascriptInterface
    public void cameraStop() {
        // This entry point always passes false to stop.
        if (ours()) activity.runOnUiThread(() -> activity.cam().stop(false));
    }

    @JavascriptInterface
    public void cameraFlip() {
        if (ours()) activity.runOnUiThread(() -> activity.cam().flip());
    }

    @JavascriptInterface
    public void cameraTorch(boolean on) {
        if (ours()) activity.runOnUiThread(() -> activity.cam().torch(on));
    }

    @JavascriptInterface
    public void cameraFocus(double x, double y) {
        // The page's doubles are narrowed to float, so precision beyond float is dropped.
        if (ours()) activity.runOnUiThread(() -> activity.cam().focus((float) x, (float) y));
    }

    @JavascriptInterface
    public void cameraZoom(double level) {
        if (ours()) activity.runOnUiThread(() -> activity.cam().zoom((float) level));
    }

    @JavascriptInterface
    public void cameraQuality(int kind, int level) {
        if (ours()) activity.runOnUiThread(() -> activity.cam().quality(kind, level));
    }

    @JavascriptInterface
    public void cameraStartBox(boolean front, double left, double top, double right, double bottom, double arc, int vivid) {
        // The rectangle is rounded like the other starts; arc is narrowed to float and vivid is
        // passed through unchanged.
        if (ours()) activity.runOnUiThread(() -> activity
                .cam().startBox(front, (int) Math.round(left), (int) Math.round(top),
                        (int) Math.round(right), (int) Math.round(bottom), (float) arc, vivid));
    }

    @JavascriptInterface
    public void cameraMove(double left, double top, double right, double bottom) {
        // Repositions with the same rounding but takes no front flag.
        if (ours()) activity.runOnUiThread(() -> activity
                .cam().move((int) Math.round(left), (int) Math.round(top),
                        (int) Math.round(right), (int) Math.round(bottom)));
    }

    @JavascriptInterface
    public void cameraScan(boolean on) {
        if (ours()) activity.runOnUiThread(() -> activity.cam().scan(on));
    }

    @JavascriptInterface
    public void cameraShoot() {
        if (ours()) activity.runOnUiThread(() -> activity.cam().shoot());
    }

    @JavascriptInterface
    public boolean cameraVideoSupported() {
        return ours() && NativeCamera.videoSupported(activity);
    }

    @JavascriptInterface
    public void cameraMode(boolean video) {
        if (ours()) activity.runOnUiThread(() -> activity.cam().mode(video));
    }

    @JavascriptInterface
    public void cameraAskMic() {
        if (ours()) activity.runOnUiThread(activity::askMicForVideo);
    }

    @JavascriptInterface
    public void cameraVideoStart() {
        if (ours()) activity.runOnUiThread(() -> activity.cam().videoStart());
    }

    @JavascriptInterface
    public void cameraVideoLimit(int seconds) {
        // seconds is forwarded unchanged, with no range check here.
        if (ours()) activity.runOnUiThread(() -> activity.cam().clipLimit(seconds));
    }

    @JavascriptInterface
    public void cameraVideoStop() {
        if (ours()) activity.runOnUiThread(() -> activity.cam().videoStop());
    }

    @JavascriptInterface
    public void cameraLook(String face) {
        if (ours()) activity.runOnUiThread(() -> activity.cam().look(face));
    }

    @JavascriptInterface
    public void cameraSnap() {
        if (ours()) activity.runOnUiThread(() -> activity.cam().snap());
    }

    @JavascriptInterface
    public String shareItems(String token) {
        // Runs on the calling bridge thread with no UI hop.
        return ours() ? ShareIntake.items(token) : "";
    }

    @JavascriptInterface
    public void shareClear(String token) {
        // Also runs directly on the bridge thread.
        if (ours()) ShareIntake.clear(activity, token);
    }

    @JavascriptInterface
    public boolean videosAllowed() {
        return ours() && Gallery.videosAllowed(activity);
    }

    @JavascriptInterface
    public void videoPrepare(long id, double rangeStartMs, double rangeEndMs) {
        // The videos check is repeated here, so the call is ignored when videos are off. The long
        // casts truncate toward zero: a range end of 1280.9 ms becomes 1280.
        if (ours() && Gallery.videosAllowed(activity))
            activity.runOnUiThread(() -> activity.shrink().start(id, (long) rangeStartMs, (long) rangeEndMs));
    }

    @JavascriptInterface
    public void videoPrepare(long id, double rangeStartMs, double rangeEndMs, double maxMs, double maxBytes) {
        // This overload also carries the longest clip and the largest file, truncated the same
        // way, so 29.97 ms becomes 29.
        if (ours() && Gallery.videosAllowed(activity))
            activity.runOnUiThread(() -> activity.shrink()
                    .start(id, (long) rangeStartMs, (long) rangeEndMs, (long) maxMs, (long) maxBytes));
    }

    @JavascriptInterface
    public void videoCancel() {
        if (ours()) activity.runOnUiThread(() -> activity.shrink().cancel());
    }

    @JavascriptInterface
    public String galleryToken() {
        // Gives out Gallery.TOKEN only when the host is ours and read access is granted.
        return !ours() || !Gallery.canRead(activity) ? "" : Gallery.TOKEN;
    }

    @JavascriptInterface
    public void callShown() {
        if (ours()) activity.runOnUiThread(activity::hideCover);
    }

    // Starts the in-app ring. While the activity is not visible, the in-app ring
    // is only started after a delay, and only if the system ring has not begun by then.
    @JavascriptInterface
    public boolean startRing() {
        if (!ours()) return false;
        // If the system ring is already going, reports success without adding an in-app ring on
        // top.
        if (CallRing.isRinging()) return true;
        if (!MainActivity.visible) {
            // Cancel and reassign happen under one lock, so two quick calls leave at most one
            // delayed ring queued. cancelLateRing locks the same monitor, which Java allows to
            // re-enter.
            synchronized (this) {
                cancelLateRing();
                // The runnable clears the field before ringing, so a later cancel does not chase a
                // callback that already ran. It also checks CallRing again when it runs, so a
                // system ring that began during the 2500 ms wait wins.
                lateRing = () -> {
                    synchronized (this) { lateRing = null; }
                    if (!CallRing.isRinging()) InAppRing.start(activity);
                };
                late.postDelayed(lateRing, LATE_RING_MS);
            }
            // Here true means the ring was scheduled, not that anything is ringing yet.
            return true;
        }
        // With the activity visible, rings at once and reports InAppRing.start's own result.
        return InAppRing.start(activity);
    }

    // The pending delayed ring, if any.
    private Runnable lateRing;

    /**
     * The callback must be removed before the field is nulled; otherwise the queued runnable would
     * stay posted and ring later.
     */
    private synchronized void cancelLateRing() {
        if (lateRing != null) late.removeCallbacks(lateRing);
        lateRing = null;
    }

    /**
     * The delay applies only when the activity is not visible.
     */
    private static final long LATE_RING_MS = 2500;
    /**
     * Bound to the main looper, so the delayed ring runs on the main thread whichever bridge
     * thread scheduled it.
     */
    private final Handler late = new Handler(Looper.getMainLooper());

    @JavascriptInterface
    public String ringtoneName() {
        return ours() ? RingChoice.name(activity) : "";
    }

    @JavascriptInterface
    public void chooseRingtone() {
        if (ours()) activity.runOnUiThread(activity::chooseRingtone);
    }

    @JavascriptInterface
    public void setSpeaker(boolean on) {
        // Runs directly on the bridge thread, unlike the UI-bound calls.
        if (ours()) CallAudio.setSpeaker(activity, on);
    }

    @JavascriptInterface
    public boolean speakerOn() {
        return ours() && CallAudio.isSpeaker();
    }

    @JavascriptInterface
    public void stopRing() {
        // Also drops a delayed ring that has not started yet.
        cancelLateRing();
        InAppRing.stop();
    }

    @JavascriptInterface
    public void callBegin(String name, boolean video) {
        if (!ours()) return;
        // Volume keys control the call stream during the call.
        activity.runOnUiThread(() -> activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL));
        // The stream change is only queued, so CallService.begin and syncScreen may run before it
        // takes effect.
        CallService.begin(activity, name, video);
        MainActivity.syncScreen();
    }

    @JavascriptInterface
    public void callAnswered(double epoch) {
        // The page's number is cast to long, dropping any fraction.
        if (ours()) CallService.answered((long) epoch);
    }

    @JavascriptInterface
    public void callMuted(boolean muted) {
        if (ours()) CallService.setMuted(muted);
    }

    @JavascriptInterface
    public void callEnded() {
        // Ending the call is posted, so callOver runs on the UI thread.
        if (ours()) activity.runOnUiThread(activity::callOver);
    }

    // Version code and name of the installed app as a JSON object.
    @JavascriptInterface
    public String appVersion() {
        if (!ours()) return "";
        try {
            PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices fall back to the int
            // versionCode.
            long c = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? p.getLongVersionCode() : p.versionCode;
            // Code 42 with name "1.2" yields {"code":42,"name":"1.2"}.
            return "{\"code\":" + c + ",\"name\":\"" + p.versionName + "\"}";
        } catch (Exception e) {
            // Any failure, such as the package lookup throwing, yields "", the same as a foreign
            // host.
            return "";
        }
    }

    @JavascriptInterface
    public void updateStart(String home) {
        // home is passed through to AppUpdater unchanged.
        if (ours()) activity.runOnUiThread(() -> AppUpdater.start(activity, home));
    }

    @JavascriptInterface
    public String updateState() {
        // The static state is read directly from the bridge thread.
        return ours() ? AppUpdater.state : "";
    }

    @JavascriptInterface
    public boolean saveImage(String url, String name, String id) {
        return ours() && ImageSaver.start(activity, url, name, id);
    }

    @JavascriptInterface
    public boolean saveFile(String url, String name, String id) {
        return ours() && FileSaver.start(activity, url, name, id);
    }

    @JavascriptInterface
    public boolean setShareTargets(String json) {
        // Null input and payloads over 20000 characters are refused before publishing. The
        // application context is handed on so the publish holds no reference to the activity.
        if (!ours() || json == null || json.length() > 20000) return false;
        ShareTargets.publish(activity.getApplicationContext(), json);
        return true;
    }

    // Opens the calendar's insert screen; begin and end are epoch milliseconds.
    @JavascriptInterface
    public boolean addToCalendar(String title, String description, double begin, double end) {
        // The form !(begin > 0) also rejects NaN, because every comparison with NaN is false.
        // 8.64e15 ms is the largest time value a JavaScript Date can hold.
        if (!ours() || !(begin > 0) || begin > 8.64e15) return false;
        Intent i = new Intent(Intent.ACTION_INSERT)
                .setDataAndType(CalendarContract.Events.CONTENT_URI,
                        "vnd.android.cursor.dir/event")
                .putExtra(CalendarContract.Events.TITLE, title == null ? "" : title)
                .putExtra(CalendarContract.Events.DESCRIPTION,
                        description == null ? "" : description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) begin);
        // An end is attached only when it is strictly after begin and within the same bound;
        // otherwise only the begin time is sent.
        if (end > begin && end <= 8.64e15)
            i.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) end);
        try {
            activity.startActivity(i);
            return true;
        } catch (RuntimeException e) {
            // No app can handle the insert.
            return false;
        }
    }
}
