/*
 * Updates the app from its home site. start asks <home>/api/app/android for the newest build,
 * {"code": <version code>, "apk": <address of the APK, absolute or relative to home>}, downloads
 * the APK when its code is above the installed one and hands it to the system installer through a
 * PackageInstaller session. state tells the page how far it got: "idle", "checking", "current",
 * "downloading <percent>", "installing", "installed" or "failed".
 */
package com.galroto.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class AppUpdater {

    /** Read by the page through GalrotoBridge.updateState. */
    static volatile String state = "idle";

    private AppUpdater() {}

    static synchronized void start(MainActivity activity, String home) {
        // One update at a time.
        if (state.equals("checking") || state.startsWith("downloading")) return;
        state = "checking";
        new Thread(() -> {
            try {
                run(activity, home);
            } catch (Exception e) {
                state = "failed";
            }
        }, "galroto-update").start();
    }

    private static void run(Activity activity, String home) throws Exception {
        URL base = new URL(home + "/");
        HttpURLConnection ask = (HttpURLConnection) new URL(base, "api/app/android").openConnection();
        JSONObject latest;
        try (InputStream in = ask.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body, -1);
            latest = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            ask.disconnect();
        }
        PackageInfo p = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        long have = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
        if (latest.getLong("code") <= have) {
            state = "current";
            return;
        }
        state = "downloading 0";
        File apk = new File(activity.getCacheDir(), "update.apk");
        HttpURLConnection get = (HttpURLConnection) new URL(base, latest.getString("apk")).openConnection();
        try (InputStream in = get.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
            if (get.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("status " + get.getResponseCode());
            copy(in, out, get.getContentLengthLong());
        } finally {
            get.disconnect();
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int id = installer.createSession(new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL));
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("galroto.apk", 0, apk.length())) {
                copy(in, out, -1);
                session.fsync(out);
            }
            // The installer fills in its status, which comes back to MainActivity and then answer.
            Intent status = new Intent(activity, MainActivity.class).setAction(MainActivity.ACTION_INSTALL)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent back = PendingIntent.getActivity(activity, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
            state = "installing";
            session.commit(back.getIntentSender());
        }
    }

    /** Copies the stream; with a known length the download's percentage goes into state. */
    private static void copy(InputStream in, OutputStream out, long length) throws java.io.IOException {
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            total += n;
            if (length > 0) state = "downloading " + (total * 100 / length);
        }
    }

    /** The installer's answer: ask the person to confirm, or record how it ended. */
    static void answer(Activity activity, Intent i) {
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) activity.startActivity(confirm);
        } else {
            state = status == PackageInstaller.STATUS_SUCCESS ? "installed" : "failed";
        }
    }
}
