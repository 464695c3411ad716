/*
 * Builds and posts every alert card from a family name, title, text and link, then keeps the
 * message group summary and the conversation shortcuts in step. post resolves the family's Style
 * and makes sure its channel exists, plus the quiet one when asked. It then picks the lead image
 * and style, adds reply, mark-read or call-back actions, and notifies under the given tag with id
 * 0. Message cards rebuild their recent history from the active card with the same tag before
 * replacing it. Each post that has a conversation id refreshes the summary, which lives under its
 * own tag with id 1. clearOpened and updateSummary read back the active notifications, finding
 * cards by the stored link extra or by the group.
 */
package com.galroto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.LocusIdCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts every alert card, so they share the family style, the brand tint, the
 * person's avatar as the lead image for personal alerts, and a conversation
 * (MessagingStyle, shortcut, reply and mark-read actions) for messages.
 *
 * `tag` is the notification tag; `link` is the page the card opens and is
 * also stored as an extra so opened cards can be cleared by it.
 */
final class AlertCards {
    /** Brand tint for the small icon. */
    static final int BRAND = 0xFF0F766E;
    /** The group every message card files under; the summary sits above it. */
    static final String GROUP = "galroto-messages";
    /**
     * Quiet channel for alerts raised while the app is open: low importance,
     * no sound and no vibration. Created on demand with the app's own name.
     */
    static final String CH_CARD = "galroto_card_v1";
    private static final int KEEP = 7;
    /**
     * Tag of the group summary; it is posted with id 1, so the id-0 checks in earlier and
     * clearOpened never pick it up as a card.
     */
    private static final String SUMMARY_TAG = "galroto-summary";
    /**
     * Extras key under which each card stores its link for clearOpened to compare against.
     */
    private static final String LINK_EXTRA = "galroto_link";
    /** A message body that fits one line renders inline; longer expands. */
    private static final int ONE_LINE = 40;
    /** Share of the large-icon slot the glyph tile fills. */
    static final float TILE_IN_SLOT = 0.83f;
    /** Vibration pattern for high-importance channels. */
    private static final long[] VIBRATION = { 0, 250, 200, 250 };

    /**
     * Only static members; no instance is ever made.
     */
    private AlertCards() {
    }

    /**
     * Convenience form that passes quietInApp as false, so the family's own channel and priority
     * always apply.
     */
    static void post(Context context, String tag, String family, String title,
                     String text, String link, int number) {
        post(context, tag, family, title, text, link, number, false);
    }

    /**
     * tag must be non-null, because openPending and the action request codes call tag.hashCode().
     * Every card posts with id 0, so reposting the same tag replaces the earlier card. A number
     * above zero sets the badge count; zero or less leaves it unset.
     */
    static void post(Context context, String tag, String family, String title,
                     String text, String link, int number,
                     boolean quietInApp) {
        // An unknown family, for which of returns null, falls back to the general style.
        Families.Style style = Families.of(family);
        if (style == null) {
            style = Families.of("general");
        }
        // Null title or text become empty strings, so the trims, indexOf and length checks below
        // never see null.
        title = title == null ? "" : title.trim();
        text = text == null ? "" : text.trim();
        String who = null;
        if (style.person) {
            boolean missed = "missed".equals(family);
            // For a missed call the caller is the part after the middle dot: a title "X · Y" gives
            // who "Y". With no dot, or for other person families, the whole title is the name, and
            // an empty name becomes the unknown-caller string.
            int dot = title.indexOf('\u00B7');
            who = missed && dot >= 0 ? title.substring(dot + 1).trim() : title;
            if (who.isEmpty()) {
                who = context.getString(R.string.galroto_unknownCaller);
            }
            // A missed call swaps its title for the fixed missed-call string, so the caller is
            // folded into the body through CardText.shadeText instead.
            if (missed) {
                title = context.getString(R.string.galroto_missedCall);
                text = CardText.shadeText(who, text);
            }
        }
        // The family channel is ensured before the builder names it. On API 26+, a card posted to
        // a channel that does not exist is not shown.
        ensureChannel(context, style);
        // Only kinds that would otherwise make sound are moved to the quiet channel.
        boolean quiet = quietInApp && style.importance >= NotificationManager.IMPORTANCE_DEFAULT;
        if (quiet) {
            ensureQuietChannel(context);
        }
        // The large icon is 64 dp in pixels: at density 2.75 that is round(176.0) = 176 px, used
        // for avatars and glyph tiles alike.
        float density = context.getResources().getDisplayMetrics().density;
        int large = Math.round(64 * density);
        // Quiet cards also drop to PRIORITY_LOW, which is what pre-O systems use in place of
        // channel importance. The public version from lockScreen hides title and text on a locked
        // screen.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context,
                quiet ? CH_CARD : style.channelId())
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(AlertCards.BRAND)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                // A person's card is titled with the sender, except a missed call.
                .setContentTitle(style.person && !"missed".equals(family)
                        ? who : title)
                .setContentText(text)
                .setContentIntent(openPending(context, tag, link))
                .setCategory(style.category)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(lockScreen(context, style))
                .setPriority(quiet
                        ? NotificationCompat.PRIORITY_LOW : priority(style));
        // The link rides the notification so clearOpened can find this card by it.
        Bundle extras = new Bundle();
        extras.putString(LINK_EXTRA, link);
        b.addExtras(extras);
        if (number > 0) {
            b.setNumber(number);
        }
        // Only message cards look up a conversation id from the link. A null convo means no
        // shortcut, no reply or mark-read actions and no summary refresh.
        String convo = "message".equals(family)
                ? ReplyReceiver.conversationOf(link) : null;
        if (style.person) {
            // One avatar bitmap serves as the large icon, the sender's Person icon and the
            // shortcut icon.
            Bitmap avatar = Avatars.circle(context, who, large);
            b.setLargeIcon(avatar);
            if ("message".equals(family)) {
                Person personFrom = new Person.Builder().setName(who)
                        .setIcon(IconCompat.createWithBitmap(avatar))
                        .build();
                // The local user is a Person with only the localized "you" name; MessagingStyle is
                // built around this user.
                Person me = new Person.Builder()
                        .setName(context.getString(R.string.galroto_you))
                        .build();
                NotificationCompat.MessagingStyle ms =
                        new NotificationCompat.MessagingStyle(me);
                // A replacement posts the conversation again; fold the active
                // thread underneath this message so the grouped card keeps its
                // recent history instead of replacing it with the newest line.
                for (NotificationCompat.MessagingStyle.Message prior
                        : earlier(context, tag)) {
                    ms.addMessage(prior);
                }
                // The new line is added last, so it reads as the latest after up to six
                // carried-over messages.
                ms.addMessage(text, System.currentTimeMillis(), personFrom);
                // GROUP_ALERT_CHILDREN lets each message card alert while the group summary stays
                // silent.
                b.setStyle(ms)
                        .setGroup(GROUP)
                        .setGroupAlertBehavior(
                                NotificationCompat.GROUP_ALERT_CHILDREN);
                // Only message cards with a conversation id get a shortcut and locus id; other
                // person cards never do.
                if (convo != null) {
                    conversationShortcut(context, b, convo, link, who, personFrom, avatar);
                }
            }
        } else {
            // Non-person kinds lead with the family's glyph tile.
            b.setLargeIcon(Leads.tileInSlot(context, style.tone, style.glyph,
                    large, TILE_IN_SLOT));
            // With ONE_LINE at 40, a 41-character body gets BigTextStyle and can expand; 40
            // characters or fewer stay as plain content text.
            if (text.length() > ONE_LINE) {
                b.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }
        }
        if (convo != null) {
            // ReplyReceiver.KEY_TEXT is the RemoteInput result key under which the typed text
            // reaches ReplyReceiver.
            RemoteInput reply = new RemoteInput.Builder(ReplyReceiver.KEY_TEXT)
                    .setLabel(context.getString(R.string.galroto_replyHint))
                    .build();
            Intent ri = new Intent(context, ReplyReceiver.class)
                    .setAction(ReplyReceiver.ACTION)
                    .putExtra(ReplyReceiver.EXTRA_CONVERSATION, convo)
                    .putExtra(ReplyReceiver.EXTRA_TAG, tag)
                    .putExtra(ReplyReceiver.EXTRA_LINK, link);
            // On API 31+ the reply PendingIntent must be mutable so the system can add the typed
            // text. FLAG_UPDATE_CURRENT refreshes its extras when the same tag reposts with a new
            // link.
            PendingIntent pi = PendingIntent.getBroadcast(context, tag.hashCode(), ri,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0));
            b.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.galroto_gi_message,
                    context.getString(R.string.galroto_reply), pi)
                    .addRemoteInput(reply)
                    .setSemanticAction(
                            NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .build());
            // Mark read without opening the app.
            Intent mi = new Intent(context, MarkReadReceiver.class)
                    .setAction(MarkReadReceiver.ACTION)
                    .putExtra("conversation", convo)
                    .putExtra("tag", tag);
            // Each of this card's PendingIntents uses tag.hashCode() XORed with a different
            // constant, keeping their request codes apart. Mark-read takes no input, so it stays
            // immutable.
            PendingIntent mpi = PendingIntent.getBroadcast(context, tag.hashCode() ^ 0x5eed, mi,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.galroto_gi_message,
                    context.getString(R.string.galroto_markRead), mpi)
                    .setSemanticAction(
                            NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false)
                    .build());
        }
        // Call back or message back; the peer comes from the link.
        if ("missed".equals(family)) {
            // A link with no peer gets no call-back or message-back actions. Otherwise both open
            // in-app paths built from the peer.
            String peer = CardText.peerOf(link);
            if (peer != null) {
                b.addAction(new NotificationCompat.Action.Builder(
                        R.drawable.galroto_gi_call,
                        context.getString(R.string.galroto_cardCall), PendingIntent.getActivity(context,
                        tag.hashCode() ^ 0xca11,
                        MainActivity.openIntent(context, "/messages/call/" + peer),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE))
                        .build());
                b.addAction(new NotificationCompat.Action.Builder(
                        R.drawable.galroto_gi_message,
                        context.getString(R.string.galroto_cardMessage), PendingIntent.getActivity(context,
                        tag.hashCode() ^ 0xce55,
                        MainActivity.openIntent(context, "/messages/with/" + peer),
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE))
                        .build());
            }
        }
        // Quiet cards skip the defaults, so in-app alerts stay silent on pre-O systems too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && style.importance
                >= NotificationManager.IMPORTANCE_DEFAULT && !quiet) {
            // Pre-O has no channels, so the card asks for the default sound and
            // vibration itself.
            b.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        // The tag is the key and the id is always 0; earlier and clearOpened only match id 0.
        NotificationManagerCompat.from(context).notify(tag, 0, b.build());
        // The summary refresh runs after the card is posted, and only for message cards with a
        // conversation.
        if (convo != null) {
            updateSummary(context);
        }
    }

    /**
     * Returns up to the last six messages of the active card with this tag and id 0. It returns an
     * empty list when there is no such card, when the tag is null, or when the lookup throws.
     * Example: a thread of 9 messages yields indices 3 to 8.
     */
    private static List<NotificationCompat.MessagingStyle.Message> earlier(
            Context context, String tag) {
        List<NotificationCompat.MessagingStyle.Message> out =
                new ArrayList<NotificationCompat.MessagingStyle.Message>();
        if (tag == null) {
            return out;
        }
        // Any failure just leaves the history empty, and the card still posts with the new message
        // alone.
        try {
            // getActiveNotifications lists only this app's own notifications, so tags are matched
            // within the app.
            for (StatusBarNotification sbn
                    : context.getSystemService(NotificationManager.class)
                    .getActiveNotifications()) {
                if (sbn.getId() != 0 || !tag.equals(sbn.getTag())) {
                    continue;
                }
                NotificationCompat.MessagingStyle prior =
                        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                                sbn.getNotification());
                // A card without MessagingStyle, such as a non-message card reusing the tag,
                // contributes nothing.
                if (prior != null) {
                    List<NotificationCompat.MessagingStyle.Message> msgs =
                            prior.getMessages();
                    out.addAll(msgs.subList(Math.max(0, msgs.size() - 6),
                            msgs.size()));
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * The person opened this link in the page: clear the cards that carry it,
     * then refresh the group summary if any card was cleared.
     */
    static void clearOpened(Context context, String link) {
        // A null or empty link matches no card and returns at once.
        if (link == null || link.isEmpty()) {
            return;
        }
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            boolean any = false;
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                // Only tagged id-0 cards are considered, and group summaries are skipped even if
                // they carry extras.
                if (sbn.getId() != 0 || sbn.getTag() == null
                        || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    continue;
                }
                // The stored link must equal this one exactly. Every match is cancelled, so two
                // cards opening the same page both go.
                if (link.equals(n.extras.getString(LINK_EXTRA))) {
                    nm.cancel(sbn.getTag(), 0);
                    any = true;
                }
            }
            // The summary is rebuilt only when something was actually cancelled.
            if (any) {
                updateSummary(context);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts the group summary once two or more message cards are live, counting
     * their messages and conversations.
     */
    static void updateSummary(Context context) {
        try {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            int messages = 0;
            int conversations = 0;
            // Each non-summary notification in GROUP counts as one conversation. Its messages are
            // the MessagingStyle list size, or 1 when no style can be read; cards holding 3 and 2
            // messages give messages 5, conversations 2.
            for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                Notification n = sbn.getNotification();
                if (!GROUP.equals(n.getGroup())
                        || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
                    continue;
                }
                conversations++;
                NotificationCompat.MessagingStyle ms =
                        NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
                messages += ms == null ? 1 : ms.getMessages().size();
            }
            // With fewer than two group cards it returns without posting a summary.
            if (conversations < 2) {
                return;
            }
            // The summary posts on the message family's channel, which post ensures before any
            // message card is built.
            Families.Style message = Families.of("message");
            Notification summary = new NotificationCompat.Builder(context,
                    message.channelId())
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setColor(AlertCards.BRAND)
                    .setGroup(GROUP)
                    .setGroupSummary(true)
                    .setNumber(messages)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(
                            context.getString(R.string.galroto_summary, messages, conversations)))
                    .build();
            // The fixed tag and id 1 make each refresh replace the one summary rather than add
            // another.
            NotificationManagerCompat.from(context).notify(SUMMARY_TAG, 1, summary);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pushes a long-lived conversation shortcut for this thread, with the person
     * and a LocusId, and ties the card to it. Tap opens the thread. A failure
     * only logs; it never breaks the card.
     */
    private static void conversationShortcut(Context context,
            NotificationCompat.Builder b, String convo, String link, String who,
            Person personFrom, Bitmap avatar) {
        try {
            // The shortcut id and LocusId both derive from the conversation id, so repeat posts
            // for a thread push the same shortcut id again.
            String sid = "chat-" + convo;
            // ACTION_VIEW is set because a shortcut's intent must carry an action.
            Intent open = MainActivity.openIntent(context, link).setAction(Intent.ACTION_VIEW);
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(context, sid)
                    .setShortLabel(who)
                    .setLongLived(true)
                    .setIntent(open)
                    .setPerson(personFrom)
                    .setIcon(IconCompat.createWithBitmap(avatar))
                    .setLocusId(new LocusIdCompat(sid))
                    .build();
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcut);
            // The card is tied to the shortcut only after the push returns; a throw skips this
            // line and leaves the card unlinked.
            b.setShortcutId(sid).setLocusId(new LocusIdCompat(sid));
        } catch (Throwable t) {
            Log.w("GalrotoAlerts", "no conversation shortcut", t);
        }
    }

    static PendingIntent openPending(Context context, String tag, String link) {
        // The request code is tag.hashCode(), so each tag keeps one content intent, and
        // FLAG_UPDATE_CURRENT swaps in the latest link on repost.
        return PendingIntent.getActivity(context, tag.hashCode(),
                MainActivity.openIntent(context, link),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The shared call card body: a badged portrait lead, the title, and the
     * status line with a green dot in front.
     */
    static RemoteViews callCard(Context context, Families.Style style, String who,
                                String title, String line, float density,
                                int layout) {
        // layout must contain the galroto_lead, galroto_title and galroto_text views. The lead is 40 dp
        // in pixels, for example 120 px at density 3.
        RemoteViews v = new RemoteViews(context.getPackageName(), layout);
        v.setImageViewBitmap(R.id.galroto_lead,
                lead(context, style, who, Math.round(40 * density)));
        v.setTextViewText(R.id.galroto_title, title);
        v.setTextViewText(R.id.galroto_text, line);
        v.setTextColor(R.id.galroto_title,
                context.getColor(R.color.galroto_text_primary));
        v.setTextColor(R.id.galroto_text,
                context.getColor(R.color.galroto_text_secondary));
        // The green dot is the start drawable, so it sits before the status line and moves to the
        // right in right-to-left layouts.
        v.setTextViewCompoundDrawablesRelative(R.id.galroto_text,
                R.drawable.galroto_dot_green, 0, 0, 0);
        return v;
    }

    /** A person lead with the topic's glyph and tone on a corner badge. */
    static Bitmap lead(Context context, Families.Style style, String who, int size) {
        // Builds the plain person bitmap first, then lays the family's tone and glyph on it as a
        // corner badge.
        return Leads.withBadge(context, Leads.person(context, who, size), style.tone, style.glyph);
    }

    /** The redacted version shown on the lock screen: the kind and a hint only. */
    private static Notification lockScreen(Context context, Families.Style style) {
        // Built on the family channel with no content intent; only the family's lock title and a
        // generic hint are visible.
        return new NotificationCompat.Builder(context, style.channelId())
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setColor(AlertCards.BRAND)
                .setContentTitle(style.lockTitle)
                .setContentText(context.getString(R.string.galroto_lockHint))
                .build();
    }

    /**
     * Maps channel importance to pre-O priority: 4 or above gives PRIORITY_HIGH, 3 gives
     * PRIORITY_DEFAULT, and anything lower gives PRIORITY_LOW.
     */
    private static int priority(Families.Style style) {
        return style.importance >= NotificationManager.IMPORTANCE_HIGH
                ? NotificationCompat.PRIORITY_HIGH
                : style.importance >= NotificationManager.IMPORTANCE_DEFAULT
                ? NotificationCompat.PRIORITY_DEFAULT
                : NotificationCompat.PRIORITY_LOW;
    }

    /**
     * The quiet in-app channel: low importance, badge on, no sound and no
     * vibration. Created once and reused.
     */
    private static void ensureQuietChannel(Context context) {
        // Channels exist only from API 26; earlier systems skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel returns early, so its settings are never rewritten here.
        if (nm == null || nm.getNotificationChannel(CH_CARD) != null) {
            return;
        }
        NotificationChannel quiet = new NotificationChannel(CH_CARD,
                context.getString(R.string.galroto_cardChannel),
                NotificationManager.IMPORTANCE_LOW);
        quiet.setDescription(context.getString(R.string.galroto_cardChannelInfo));
        quiet.setShowBadge(true);
        // A null sound with null attributes removes the channel's sound.
        quiet.setSound(null, null);
        quiet.enableVibration(false);
        nm.createNotificationChannel(quiet);
    }

    /**
     * Creates the family's channel if it does not exist yet. Default importance
     * and above get the notification sound; high importance also vibrates.
     */
    private static void ensureChannel(Context context, Families.Style style) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns early when the channel id already exists, so label or importance changes in a
        // Style never reach a channel already made.
        if (nm == null || nm.getNotificationChannel(style.channelId()) != null) {
            return;
        }
        NotificationChannel ch = new NotificationChannel(style.channelId(),
                style.label, style.importance);
        ch.setShowBadge(true);
        // Example: importance 3 gets the default notification sound only, 4 gets the sound and the
        // VIBRATION pattern, and 2 gets neither.
        if (style.importance >= NotificationManager.IMPORTANCE_DEFAULT) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    attrs);
        }
        if (style.importance >= NotificationManager.IMPORTANCE_HIGH) {
            ch.enableVibration(true);
            ch.setVibrationPattern(VIBRATION);
        }
        nm.createNotificationChannel(ch);
    }
}
