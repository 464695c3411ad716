/*
 * Pure decision rules for a new alert: decide picks page, card or standard delivery, and feel
 * picks sound and vibration for a landed card. Plain int constants restate the platform's
 * importance, ringer and filter values.
 */
package com.galroto.app;

/**
 * The decisions a fresh alert faces: how it is delivered and how it feels.
 */
final class AlertPolicy {

    private AlertPolicy() {
    }

    /** Channel importance levels, matching NotificationManager. */
    static final int IMPORTANCE_DEFAULT = 3;
    static final int IMPORTANCE_HIGH = 4;
    static final int IMPORTANCE_LOW = 2;

    /** The person's ringer mode, matching AudioManager. */
    static final int RINGER_SILENT = 0;
    static final int RINGER_VIBRATE = 1;
    @SuppressWarnings("unused")
    static final int RINGER_NORMAL = 2;

    /** Interruption filter that lets everything through. */
    static final int FILTER_ALL = 1;

    /**
     * Both call start and call end count as calls, so neither can be held in the page or shown as
     * a card.
     */
    static boolean isCall(String kind) {
        return "call".equals(kind) || "call_end".equals(kind);
    }

    /**
     * Calls always take the standard path; anything else arriving while the
     * app is open stays in the page; otherwise a card is used only when every
     * condition allows it.
     */
    static Way decide(String kind, boolean pageOpen, boolean cardAllowed,
                      boolean locked, boolean screenOn, int interruptionFilter,
                      boolean cardFree) {
        if (isCall(kind)) {
            return Way.STANDARD;
        }
        // This check comes before the card conditions, so an open page wins even when a card would
        // be allowed.
        if (silentWhileOpen(pageOpen)) {
            return Way.PAGE;
        }
        // All five must hold; a locked screen, or any filter other than FILTER_ALL, sends the
        // alert the standard way.
        if (cardAllowed && !locked && screenOn
                && interruptionFilter == FILTER_ALL && cardFree) {
            return Way.CARD;
        }
        return Way.STANDARD;
    }

    /** A card slot is taken by {@code tag} when it is empty or already holds it. */
    static boolean cardTakenBy(String current, String tag) {
        // Example: an empty slot with "a" gives true, "a" with "a" gives true, and "b" with "a"
        // gives false.
        return current == null || current.equals(tag);
    }

    /**
     * Whether a landed card buzzes or beeps: nothing below default importance
     * or on a silent phone, a buzz on a vibrating one, otherwise sound, with a
     * buzz as well at high importance.
     */
    static Feel feel(int importance, int ringer) {
        // Example: importance 4 with ringer 2 gives SOUND_AND_BUZZ, importance 3 with ringer 1
        // gives BUZZ, and importance 2 gives NONE with any ringer.
        if (importance < IMPORTANCE_DEFAULT
                || ringer == RINGER_SILENT) {
            return Feel.NONE;
        }
        if (ringer == RINGER_VIBRATE) {
            return Feel.BUZZ;
        }
        return importance >= IMPORTANCE_HIGH
                ? Feel.SOUND_AND_BUZZ : Feel.SOUND;
    }

    static boolean silentWhileOpen(boolean pageOpen) {
        return pageOpen;
    }

    enum Way { PAGE, CARD, STANDARD }

    enum Feel { NONE, SOUND, SOUND_AND_BUZZ, BUZZ }
}
