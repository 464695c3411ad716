/*
 * The colour families of card tiles and badges; tile is the tone's solid ARGB colour.
 */
package com.galroto.app;

enum Tone {
    GREEN(0xFF16A34A),
    BRAND(AlertCards.BRAND),
    RED(0xFFDC2626),
    AMBER(0xFFD97706),
    BLUE(0xFF2563EB),
    PURPLE(0xFF7C3AED),
    CYAN(0xFF0891B2),
    PINK(0xFFDB2777),
    SLATE(0xFF475569);

    final int tile;

    Tone(int tile) {
        this.tile = tile;
    }
}
