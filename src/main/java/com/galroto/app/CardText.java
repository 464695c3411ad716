/*
 * Builds the strings and colours that go on a notification card from raw notification data. split
 * and when produce the title, body and time stamp. They fold whitespace with flat and guard
 * "#<digit>" runs with bidiSafe. For missed calls, split peels the call words off the title and
 * passes them through missedWords, which rewrites old wordings. avatarBackground and avatarInk
 * hash a name with hue(String) into 0–359 degrees and convert it with hsl, so one name always
 * yields the same pair of colours. peerOf and conversationOf pull ids out of an action route, and
 * every member is static with no shared state.
 */
package com.galroto.app;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for notification cards: message counts, the words on the open
 * button, the missed-call wording, and the avatar colours.
 */
final class CardText {
    private CardText() {}

    /** Stamp shown on a card unless a message count replaces it. */
    static final String NOW = "الآن";

    /**
     * Count wording for a message card, following Arabic number agreement: 1 or less gives the
     * plain channel word and 2 the dual phrase. 3 to 10 take one plural noun and 11 upwards
     * another, so 5 yields "5 رسائل جديدة" and 12 yields "12 رسالة جديدة".
     */
    static String messagesLabel(int n) {
        if (n <= 1) return "الرسائل";
        if (n == 2) return "رسالتان جديدتان";
        return n + (n <= 10 ? " رسائل" : " رسالة") + " جديدة";
    }

    /** Label of the open button for a card of the given kind, or null when the
     *  kind has none. */
    static String openLabel(String kind) {
        if (kind == null) return null;
        // Kinds are the Families keys; call, message, verify, admin and general, like any unknown
        // kind, reach default and get no button.
        switch (kind) {
            case "order":
            case "orderNew":
                return "عرض الطلب";
            case "outbid":
            case "auction":
                return "عرض المزاد";
            case "missed":
                return "فتح";
            case "social":
            case "store":
            case "job":
            case "ad":
                return "عرض";
            case "assistant":
                return "فتح المحادثة";
            default:
                return null;
        }
    }

    /** Puts a left-to-right mark before an ASCII "#" that is followed by a
     *  digit, so the number stays attached to its "#" in right-to-left text.
     *  Idempotent, so already-protected text is untouched. */
    static String bidiSafe(String s) {
        if (s == null) return "";
        return s.replaceAll("(^|[^\u200E])#(\\d)", "$1\u200E#$2");
    }

    /**
     * Stable hue for a name: a base-31 rolling hash reduced modulo 360 at every step, so it stays
     * in 0–359 and cannot overflow, since 359*31 plus a char is far below int range. For "ab" it
     * gives 97, then (97*31+98)%360 = 225; a null or empty name gives 0.
     */
    static int hue(String name) {
        String s = name == null ? "" : name;
        int h = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            // For a character outside the BMP only its high surrogate feeds the hash, while the
            // loop still advances past the whole code point.
            char[] chars = Character.toChars(cp);
            h = (h * 31 + chars[0]) % 360;
        }
        return h;
    }

    /** The single glyph that stands for a person: the first code point of the
     *  trimmed name (so a non-BMP character is never split), upper-cased, or
     *  "؟" when the name is blank. */
    static String letter(String name) {
        String s = name == null ? "" : name.trim();
        if (s.isEmpty()) return "؟";
        return new String(Character.toChars(s.codePointAt(0))).toUpperCase(Locale.ROOT);
    }

    /** HSL (degrees, percent, percent) → packed opaque ARGB. */
    static int hsl(int h, int s, int l) {
        // The double modulo wraps any hue, negative included, into 0–359 before scaling to 0..1,
        // so -30 becomes 330. s and l are not clamped, and the shown callers pass values inside
        // 0–100.
        float hh = ((h % 360) + 360) % 360 / 360f;
        float ss = s / 100f, ll = l / 100f;
        // q and p are the upper and lower channel bounds of the standard HSL conversion, and red,
        // green and blue sample the hue ramp at hh+1/3, hh and hh-1/3. For hue 0, s 80, l 90: q =
        // 0.98 and p = 0.82, giving red about 250 and green and blue about 209.
        float q = ll < 0.5f ? ll * (1 + ss) : ll + ss - ll * ss;
        float p = 2 * ll - q;
        return 0xFF000000
                | (Math.round(hue(p, q, hh + 1f / 3) * 255f) << 16)
                | (Math.round(hue(p, q, hh) * 255f) << 8)
                | Math.round(hue(p, q, hh - 1f / 3) * 255f);
    }

    /**
     * Piecewise ramp for one channel: t is wrapped into 0..1, rises from p to q over the first
     * sixth and holds q until one half. It then falls back to p by two thirds and stays at p after
     * that.
     */
    private static float hue(float p, float q, float t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f / 6) return p + (q - p) * 6 * t;
        if (t < 1f / 2) return q;
        if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
        return p;
    }

    /** The name's own tinted badge: a pale ground and the matching darker ink,
     *  both derived from the same hue. */
    static int avatarBackground(String name) { return hsl(hue(name), 80, 90); }

    /**
     * Same hue as avatarBackground, but at lower saturation and lightness 28, so the ink is dark
     * against the ground of lightness 90.
     */
    static int avatarInk(String name) { return hsl(hue(name), 60, 28); }

    /**
     * Generic missed-call words; missedWords replaces them with the fallback, and shadeText adds
     * nothing for them.
     */
    static final String DEFAULT_MISSED_WORDS = "حاول الاتصال بك";
    /**
     * Old and current wordings for a call missed while busy and during quiet time; missedWords
     * maps the old ones to the new, and shadeText recognises all four.
     */
    private static final String OLD_BUSY = "حاول الاتصال بك وأنت في مكالمة";
    private static final String OLD_QUIET = "حاول الاتصال بك في وقت الهدوء";
    private static final String NEW_BUSY = "مكالمة فائتة أثناء مكالمة أخرى";
    private static final String NEW_QUIET = "مكالمة فائتة في وقت الهدوء";

    /** The missed-call words of a preview, with the old wordings rewritten to
     *  the current ones; the fallback when the preview is empty or only the
     *  default words. */
    static String missedWords(String preview, String fallback) {
        String raw = flat(preview);
        // The fallback is returned as given, even when it is empty or null.
        if (raw.isEmpty() || DEFAULT_MISSED_WORDS.equals(raw)) return fallback;
        // NEW_BUSY has no case of its own and reaches default, which returns it unchanged, just as
        // NEW_QUIET is returned by its shared case.
        switch (raw) {
            case OLD_BUSY:
                return NEW_BUSY;
            case NEW_QUIET:
            case OLD_QUIET:
                return NEW_QUIET;
            default:
                return raw;
        }
    }

    /** A single line of text with every whitespace run folded to one space and
     *  trimmed. */
    static String flat(String s) { return s == null ? "" : s.replaceAll("\\s+", " ").trim(); }

    /** The sender id of a "from=" query parameter holding one whole UUID, or
     *  null. */
    static String peerOf(String action) {
        if (action == null) return null;
        // find lets the parameter sit anywhere after ? or &, and the trailing (?:&|$) rejects an
        // id followed by more characters. "/chat?x=1&from=" plus an 8-4-4-4-12 hex id returns the
        // id, while adding a 37th hex digit returns null.
        Matcher m = FROM.matcher(action);
        return m.find() ? m.group(1) : null;
    }

    /** The conversation id of an exact "/messages/<id>" route, or null. */
    static String conversationOf(String action) {
        if (action == null) return null;
        Matcher m = CHAT.matcher(action);
        // matches requires the whole action to be the route, so a query string or trailing slash
        // gives null.
        return m.matches() ? m.group(1) : null;
    }

    /**
     * The id class takes any 36 hex digits and hyphens in any arrangement, while FROM demands the
     * 8-4-4-4-12 grouping.
     */
    private static final Pattern CHAT =
            Pattern.compile("^/messages/([0-9a-fA-F-]{36})$");
    private static final Pattern FROM =
            Pattern.compile("[?&]from=([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})(?:&|$)");

    /** Appends the missed-call words to a subtitle: a short tag for the busy
     *  and quiet-time wordings, the words themselves otherwise. */
    static String shadeText(String subtitle, String callerName) {
        String name = flat(callerName);
        // A blank caller text or one of the generic missed-call phrases adds nothing, so the
        // subtitle is returned as is.
        if (name.isEmpty() || DEFAULT_MISSED_WORDS.equals(name) || "مكالمة فائتة".equals(name)) return subtitle;
        if (OLD_BUSY.equals(name) || NEW_BUSY.equals(name)) return subtitle + " · أثناء مكالمة أخرى";
        if (OLD_QUIET.equals(name) || NEW_QUIET.equals(name)) return subtitle + " · في وقت الهدوء";
        // trim drops the joining space when the subtitle is empty.
        return (subtitle + " " + name).trim();
    }

    /** The time stamp of a card: a message count for two or more messages,
     *  otherwise {@link #NOW}. */
    static String when(String channelKey, int absorbed) {
        // Counts appear only on the message channel; every other channel, and a message card that
        // absorbed 0 or 1 messages, shows NOW. For example, absorbed 3 on "message" gives "3 رسائل
        // جديدة".
        if (!"message".equals(channelKey) || absorbed < 2) return NOW;
        return messagesLabel(absorbed);
    }

    /** Title and body of a card, whitespace folded. A missed-call title
     *  "<words> · <title>" is split at the dot, and the part before it becomes
     *  the fallback words of the body. An empty message or missed-call title
     *  falls back to the channel label. */
    static String[] split(String channelKey, String title, String snapBody, String channelLabel) {
        String t = flat(title);
        String b = flat(snapBody);
        if ("missed".equals(channelKey)) {
            // Only the first dot splits: for "X · Alice" the title becomes "Alice", and X becomes
            // the fallback words for the body. A title with no dot stays whole, and the body is
            // not rewritten.
            int dot = t.indexOf('·');
            if (dot >= 0) {
                String shade = t.substring(0, dot).trim();
                t = t.substring(dot + 1).trim();
                b = missedWords(b, shade);
            }
        }
        // Both elements go through bidiSafe, so the array always holds two non-null strings, even
        // when channelLabel is null.
        return new String[] {
            bidiSafe(t.isEmpty() && ("message".equals(channelKey) || "missed".equals(channelKey))
                ? channelLabel : t),
            bidiSafe(b)
        };
    }
}
