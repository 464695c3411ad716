/*
 * Keeps the user's call ringtone choice, a content URI and a display name, in private preferences,
 * and maps it to a notification channel whose sound is that tone. A channel's sound is fixed once
 * it is created, so channelId derives a distinct id from the URI. set and clear then delete the
 * other per-tone channels, leaving only the current one and its "_screen" twin. playable falls
 * back to the phone default and forgets a choice that no longer opens. setFromPicker stores a
 * picker result, while setFromFile first copies a picked file into the shared Ringtones folder
 * through MediaStore.
 */
package com.galroto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The incoming-call ringtone, chosen by the user from their phone (picker) or
 * imported from a file.
 */
final class RingChoice {

    private static final String PREFS = "galroto_ring";
    /**
     * Prefix shared by the per-tone channel ids. dropOtherChannels deletes only ids with this
     * prefix, so it never touches the stock "galroto_calls_v1" channel or unrelated channels.
     */
    private static final String CH_PREFIX = "galroto_calls_r_";

    /** Largest ringtone file accepted (12 MB). */
    static final long MAX_BYTES = 12L * 1024 * 1024;

    private RingChoice() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The user's chosen ringtone, or null for the phone's default. */
    static Uri chosen(Context ctx) {
        String s = prefs(ctx).getString("uri", null);
        // An empty stored string is treated like a missing one; both mean the phone default.
        return (s == null || s.isEmpty()) ? null : Uri.parse(s);
    }

    /** The phone's default ringtone — what "no ringtone chosen" means. */
    static Uri phoneDefault() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    /**
     * What should actually play: the chosen tone while it still opens,
     * otherwise the phone's default. A chosen tone that can no longer be
     * opened is forgotten.
     */
    static Uri playable(Context ctx) {
        Uri u = chosen(ctx);
        if (u == null) return phoneDefault();
        try {
            // Opening and closing a descriptor checks that the tone can still be reached. A null
            // descriptor or any exception, for example after the file was deleted, falls through
            // to clear.
            AssetFileDescriptor afd =
                    ctx.getContentResolver().openAssetFileDescriptor(u, "r");
            if (afd != null) {
                afd.close();
                return u;
            }
        } catch (Exception ignored) {
            // fall through to the default
        }
        // After clearing, later calls skip the stale URI and channelId returns the stock id.
        clear(ctx);
        return phoneDefault();
    }

    /** Human name for the settings row ("Phone ringtone" until one is chosen). */
    static String name(Context ctx) {
        String saved = prefs(ctx).getString("name", null);
        // Uses the phone-default label when nothing is chosen or the saved name is empty. set
        // stores an empty name when it is given null.
        if (chosen(ctx) == null || saved == null || saved.isEmpty()) {
            // Nothing chosen: name the phone's default ringtone when it has a title.
            String phoneName = null;
            try {
                Ringtone def =
                        RingtoneManager.getRingtone(ctx, phoneDefault());
                if (def != null) phoneName = def.getTitle(ctx);
            } catch (RuntimeException ignored) {
                // no readable default — generic label
            }
            String base = ctx.getString(R.string.galroto_ringPhone);
            // For example, a default tone titled "Chimes" gives the base label followed by "
            // (Chimes)". A missing or empty title gives the base label alone.
            return (phoneName != null && !phoneName.isEmpty())
                    ? base + " (" + phoneName + ")" : base;
        }
        return saved;
    }

    /**
     * Stores the URI and the name, then deletes the per-tone channels that don't match the new id.
     * apply updates the in-memory preferences at once, so channelId already sees the new URI.
     */
    static void set(Context ctx, Uri uri, String name) {
        prefs(ctx).edit()
                .putString("uri", uri.toString())
                .putString("name", name == null ? "" : name)
                .apply();
        // Retire the channels of other tones so the new one is used.
        dropOtherChannels(ctx, channelId(ctx));
    }

    static void clear(Context ctx) {
        prefs(ctx).edit().remove("uri").remove("name").apply();
        // "galroto_calls_v1" lacks the per-tone prefix, so no prefixed id equals it and every
        // per-tone channel is deleted, screen twins included.
        dropOtherChannels(ctx, CallKit.CH_CALLS);
    }

    /**
     * The calls channel to use: per-tone when a ringtone is set, else the
     * stock one. A channel's sound can't change once created, hence a new id.
     */
    static String channelId(Context ctx) {
        Uri u = chosen(ctx);
        if (u == null) return CallKit.CH_CALLS;
        // Different URIs give ids from their string hash in hex. Integer.toHexString prints
        // negative values in two's complement, so a hash of -1 yields "galroto_calls_r_ffffffff".
        return CH_PREFIX + Integer.toHexString(u.toString().hashCode());
    }

    /** Create (idempotently) and return the calls channel matching the choice. */
    static String ensureChannel(Context ctx, long[] pattern) {
        return make(ctx, channelId(ctx), NotificationManager.IMPORTANCE_HIGH, pattern,
                R.string.galroto_callsChannel);
    }

    static String ensureScreenChannel(Context ctx, long[] pattern) {
        // The same id plus "_screen", at default importance. It follows the chosen tone and is
        // kept by dropOtherChannels alongside the main id.
        return make(ctx, channelId(ctx) + "_screen",
                NotificationManager.IMPORTANCE_DEFAULT, pattern, R.string.galroto_callsChannelScreen);
    }

    private static String make(Context ctx, String id, int importance, long[] pattern, int nameRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel that already exists is left as it is, so its sound, vibration pattern and
            // importance stay as first created and the pattern passed now is ignored. Below API 26
            // nothing is created and only the id is returned.
            if (nm != null && nm.getNotificationChannel(id) == null) {
                NotificationChannel ch = new NotificationChannel(id, ctx.getString(nameRes), importance);
                ch.setDescription(ctx.getString(R.string.galroto_callsChannelInfo));
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // The sound comes through playable, so an unreadable chosen tone is cleared and
                // the channel gets the phone default instead.
                ch.setSound(playable(ctx), attrs);
                ch.enableVibration(true);
                ch.setVibrationPattern(pattern);
                ch.enableLights(true);
                ch.setLightColor(AlertCards.BRAND);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        }
        return id;
    }

    /** Channels are immutable: when the tone changes, retire the stale ringtone
     *  channels so they don't accumulate one per pick. */
    private static void dropOtherChannels(Context ctx, String keep) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            for (NotificationChannel ch : nm.getNotificationChannels()) {
                if (ch.getId().startsWith(CH_PREFIX)
                        && !ch.getId().equals(keep)
                        && !ch.getId().equals(keep + "_screen")) {
                    nm.deleteNotificationChannel(ch.getId());
                }
            }
        } catch (RuntimeException ignored) {
            // a stale channel lingering harms nothing
        }
    }

    /** The picker returned: store the picked tone, or clear for the default. */
    static void setFromPicker(Context ctx, Uri picked) {
        // A null result, the generic default-ringtone URI, or the URI the phone reports as its
        // default all clear the choice. Picking the current default is therefore stored as no
        // choice rather than as a fixed tone.
        if (picked == null || picked.equals(Settings.System.DEFAULT_RINGTONE_URI)
                || picked.equals(RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE))) {
            // "Default", nothing, or the phone's current default tone.
            clear(ctx);
            return;
        }
        String name = null;
        try {
            Ringtone ring = RingtoneManager.getRingtone(ctx, picked);
            if (ring != null) name = ring.getTitle(ctx);
        } catch (RuntimeException ignored) {
        }
        set(ctx, picked, name != null && !name.isEmpty() ? name : ctx.getString(R.string.galroto_ringChosen));
    }

    /**
     * Copy an audio file the user picked into MediaStore (Ringtones/Galroto)
     * and choose it. Returns false — leaving the current tone untouched —
     * when it can't be read or is larger than MAX_BYTES.
     */
    static boolean setFromFile(Context ctx, Uri src) {
        // RELATIVE_PATH and IS_PENDING exist only from Android 10 (Q). Earlier versions and a null
        // source return false with nothing changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || src == null) return false;
        // Display name and size of the picked file, when the provider reports them.
        String fileName = "ring";
        // -1 marks an unknown size. It passes the check below, and the copy loop enforces
        // MAX_BYTES instead.
        long size = -1;
        try (Cursor c = ctx.getContentResolver().query(src, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int iName = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int iSize = c.getColumnIndex(OpenableColumns.SIZE);
                if (iName >= 0 && c.getString(iName) != null) fileName = c.getString(iName);
                if (iSize >= 0 && !c.isNull(iSize)) size = c.getLong(iSize);
            }
        } catch (RuntimeException ignored) {
            // unqueryable — we still try the stream below
        }
        // MAX_BYTES is 12 × 1024 × 1024 = 12,582,912 bytes; a reported size even one byte larger
        // is refused before anything is written.
        if (size > MAX_BYTES) return false;
        String mime = ctx.getContentResolver().getType(src);
        if (mime == null || !mime.startsWith("audio/")) mime = "audio/mpeg";
        // Strips a final extension of one to five letters or digits. "song.mp3" becomes "song" and
        // "a.tar.gz" becomes "a.tar", while "voice.longext" is unchanged because seven characters
        // follow the dot.
        String title = fileName.replaceAll("\\.[A-Za-z0-9]{1,5}$", "");
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "galroto-ring-" + System.currentTimeMillis() + "-" + fileName);
        cv.put(MediaStore.Audio.Media.TITLE, title);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/Galroto");
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        // The row stays pending, and hidden from other apps, until the copy finishes and the
        // update below clears the flag.
        cv.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri out = ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv);
        if (out == null) return false;
        try (InputStream in = ctx.getContentResolver().openInputStream(src);
             OutputStream os = ctx.getContentResolver().openOutputStream(out)) {
            if (in == null || os == null) throw new IOException("no stream");
            byte[] buf = new byte[16384];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Counting while copying catches sources whose size was unknown or misreported;
                // going past the cap aborts the copy.
                if (total > MAX_BYTES) throw new IOException("too big");
                os.write(buf, 0, n);
            }
        } catch (Exception e) {
            // Deleting the inserted row on any failure leaves no half-written file behind. The
            // stored choice stays unchanged because set is never reached.
            ctx.getContentResolver().delete(out, null, null);
            return false;
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        ctx.getContentResolver().update(out, done, null, null);
        set(ctx, out, title);
        return true;
    }
}
