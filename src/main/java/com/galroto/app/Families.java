/*
 * Holds a fixed table of fifteen notification families, each a Style keyed by a short string, and
 * looks one up by key. A Style bundles the channel's needs: its id derived from the key, its
 * display label and its importance. It also carries per-notification values: the colour tone, the
 * small-icon drawable, whether it concerns a person, the category and a generic lock-screen title.
 * The table is built once in a static array and never modified, so lookups need no setup or
 * ordering.
 */
package com.galroto.app;

import android.app.NotificationManager;

/**
 * The notification family of every surface: its label, tone, glyph, channel
 * importance, category and lock-screen title.
 */
final class Families {
    private Families() {}

    private static final int LOW = NotificationManager.IMPORTANCE_LOW;
    private static final int DEFAULT = NotificationManager.IMPORTANCE_DEFAULT;
    private static final int HIGH = NotificationManager.IMPORTANCE_HIGH;

    /**
     * Immutable description of one family; every field is final and set only by the constructor.
     */
    static final class Style {
        final String key;
        final String label;
        final Tone tone;
        final int glyph;
        /**
         * True only for the call, message and missed families.
         */
        final boolean person;
        /**
         * One of NotificationManager's importance levels, for this family's channel.
         */
        final int importance;
        /**
         * Plain strings equal to the values of Android's Notification.CATEGORY_* constants, such
         * as "msg" for messages and "sys" for system notices.
         */
        final String category;
        /**
         * Generic title naming only the kind of event, with no sender or content.
         */
        final String lockTitle;

        Style(String key,
              String label,
              Tone tone,
              int glyph,
              boolean person,
              int importance,
              String category,
              String lockTitle) {
            this.key = key;
            this.label = label;
            this.tone = tone;
            this.glyph = glyph;
            this.person = person;
            this.importance = importance;
            this.category = category;
            this.lockTitle = lockTitle;
        }

        /**
         * Channel id built from the key, so orderNew gives "galroto_orderNew_v1". Android leaves a
         * created channel's importance to the user, so a changed importance reaches existing
         * installs only under a new id.
         */
        String channelId() {
            return "galroto_" + key + "_v1";
        }
    }

    /**
     * Keys are unique across all fifteen entries, which of relies on. Call, message, orderNew and
     * outbid get high importance; missed, order, auction, verify and assistant get default; the
     * rest get low. orderNew and order share a glyph and category but differ in importance, as do
     * outbid and auction.
     */
    private static final Style[] ALL =
            new Style[] {
                new Style(
                        "call",
                        "المكالمات",
                        Tone.GREEN,
                        R.drawable.galroto_gi_call,
                        true,
                        NotificationManager.IMPORTANCE_HIGH,
                        "call",
                        "مكالمة واردة"),
                new Style(
                        "message",
                        "الرسائل",
                        Tone.BRAND,
                        R.drawable.galroto_gi_message,
                        true,
                        NotificationManager.IMPORTANCE_HIGH,
                        "msg",
                        "رسالة جديدة"),
                new Style(
                        "missed",
                        "المكالمات الفائتة",
                        Tone.RED,
                        R.drawable.galroto_gi_missed,
                        true,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        "missed_call",
                        "مكالمة فائتة"),
                new Style(
                        "orderNew",
                        "الطلبات الجديدة",
                        Tone.BRAND,
                        R.drawable.galroto_gi_order,
                        false,
                        NotificationManager.IMPORTANCE_HIGH,
                        "status",
                        "طلب جديد"),
                new Style(
                        "order",
                        "الطلبات",
                        Tone.BRAND,
                        R.drawable.galroto_gi_order,
                        false,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        "status",
                        "تحديث على طلب"),
                new Style(
                        "outbid",
                        "المزايدة عليك",
                        Tone.AMBER,
                        R.drawable.galroto_gi_auction,
                        false,
                        NotificationManager.IMPORTANCE_HIGH,
                        "event",
                        "تحديث على مزاد"),
                new Style(
                        "auction",
                        "المزادات",
                        Tone.AMBER,
                        R.drawable.galroto_gi_auction,
                        false,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        "event",
                        "تحديث على مزاد"),
                new Style(
                        "job",
                        "الوظائف",
                        Tone.BLUE,
                        R.drawable.galroto_gi_job,
                        false,
                        NotificationManager.IMPORTANCE_LOW,
                        "recommendation",
                        "تحديث في الوظائف"),
                new Style(
                        "store",
                        "المتجر",
                        Tone.PURPLE,
                        R.drawable.galroto_gi_store,
                        false,
                        NotificationManager.IMPORTANCE_LOW,
                        "social",
                        "تحديث في المتجر"),
                new Style(
                        "verify",
                        "التوثيق",
                        Tone.CYAN,
                        R.drawable.galroto_gi_verify,
                        false,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        "status",
                        "تحديث في التوثيق"),
                new Style(
                        "social",
                        "الأصدقاء",
                        Tone.BLUE,
                        R.drawable.galroto_gi_users,
                        false,
                        NotificationManager.IMPORTANCE_LOW,
                        "social",
                        "تحديث في الأصدقاء"),
                new Style(
                        "ad",
                        "الإعلانات",
                        Tone.PINK,
                        R.drawable.galroto_gi_ad,
                        false,
                        NotificationManager.IMPORTANCE_LOW,
                        "promo",
                        "تحديث في الإعلانات"),
                new Style(
                        "assistant",
                        "مساعد المتجر",
                        Tone.CYAN,
                        R.drawable.galroto_gi_sparkles,
                        false,
                        NotificationManager.IMPORTANCE_DEFAULT,
                        "status",
                        "رسالة من المساعد"),
                new Style(
                        "admin",
                        "الإدارة",
                        Tone.SLATE,
                        R.drawable.galroto_gi_system,
                        false,
                        NotificationManager.IMPORTANCE_LOW,
                        "sys",
                        "إشعار من الإدارة"),
                new Style(
                        "general",
                        "عام",
                        Tone.SLATE,
                        R.drawable.galroto_gi_system,
                        false,
                        NotificationManager.IMPORTANCE_LOW,
                        "status",
                        "إشعار جديد")
            };

    /**
     * Linear scan over the table; an unknown or null key returns null, because equals with a null
     * argument is false, so callers must handle null.
     */
    static Style of(String key) {
        for (Style s : ALL) {
            if (s.key.equals(key)) return s;
        }
        return null;
    }
}
