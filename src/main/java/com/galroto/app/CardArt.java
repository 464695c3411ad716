/*
 * Paints square notification-card bitmaps, sized in pixels from dp constants times the display
 * density. It draws a circle with an initial for people, a rounded tile or a ringed circular badge
 * with a white glyph, and a ringed badge with the app mark. Avatar colours come from CardText and
 * tile colours from the given Tone, while glyph picks the drawable for a card kind. Every bitmap
 * is ARGB_8888 and drawn with an anti-aliased paint, and drawGlyph centres and tints a mutated
 * drawable on the canvas.
 */
package com.galroto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * Draws the bitmaps used on notification cards: avatars, tiles and badges.
 * Sizes are in dp.
 */
final class CardArt {

    /**
     * Side in dp of the person and tile bitmaps.
     */
    static final float LEAD = 56f;

    /**
     * Ring width in dp around the mark and tone badges; it is added twice to their bitmap side.
     */
    static final float RING = 2f;

    static final float OUT = 4f;

    private static final float TILE_GLYPH = 26.4f;

    private static final float MARK_BADGE = 20.8f;

    private static final float TONE_BADGE = 22.4f;

    private static final float TONE_GLYPH = 12f;

    private static final float TILE_RADIUS = 20f;

    private CardArt() {
    }

    // Glyph for a card kind, or the fallback for any other kind.
    static int glyph(String kind, int fallback) {
        // Both order kinds share one glyph. Null or any unlisted kind returns fallback.
        if ("orderNew".equals(kind) || "order".equals(kind)) {
            return R.drawable.galroto_ci_clipboard;
        }
        if ("admin".equals(kind)) {
            return R.drawable.galroto_ci_shield;
        }
        if ("missed".equals(kind)) {
            return R.drawable.galroto_ci_phone_off;
        }
        return fallback;
    }

    /**
     * Not rounded here: callers round only the bitmap side, so inner shapes keep fractional sizes.
     */
    private static float px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * On API 28+ it asks for weight 800; older versions get the bold style.
     */
    static Typeface heavy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Typeface.create(Typeface.DEFAULT, 800, false);
        }
        return Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    }

    // A coloured circle with the name's initial.
    static Bitmap person(Context context, String name) {
        int size = Math.round(px(context, LEAD));
        Bitmap bmp = Bitmap.createBitmap(size, size,
            Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(CardText.avatarBackground(name));
        float half = size / 2f;
        c.drawCircle(half, half, half, p);

        p.setColor(CardText.avatarInk(name));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(heavy());
        p.setTextSize(px(context, 24));
        // Centre the text vertically on the circle.
        float baseline = half - (p.descent() + p.ascent()) / 2f;
        c.drawText(CardText.letter(name), half, baseline, p);
        return bmp;
    }

    // A rounded square in the tone's colour with a white glyph.
    static Bitmap tile(Context context, Tone tone, int icon) {
        int size = Math.round(px(context, LEAD));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(tone.tile);
        // The corner radius is a fixed 20 dp, not a share of the side.
        float r = px(context, TILE_RADIUS);
        c.drawRoundRect(new RectF(0, 0, size, size), r, r, p);
        drawGlyph(context, c, icon, 0xffffffff, size / 2f, size / 2f,
            px(context, TILE_GLYPH));
        return bmp;
    }

    // The app mark on a teal square, framed by a ring in the given tint.
    static Bitmap markBadge(Context context, int tint) {
        float side = px(context, MARK_BADGE);
        float ring = px(context, RING);
        // The bitmap is the mark side plus a ring on each side. At density 2 the side is 41.6 px,
        // the ring 4 px and the bitmap round(49.6) = 50 px.
        int size = Math.round(px(context, MARK_BADGE + 2 * RING));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        float radius = 0.25f * side;
        p.setColor(tint);
        RectF outer = new RectF(0, 0, size, size);
        // The outer radius is the inner radius plus the ring width, so the ring stays even around
        // the corners: at density 2, 10.4 + 4 = 14.4 px.
        c.drawRoundRect(outer, radius + ring, radius + ring, p);

        p.setColor(AlertCards.BRAND);
        RectF hole = new RectF(ring, ring, side + ring, side + ring);
        c.drawRoundRect(hole, radius, radius, p);

        Drawable mark = context.getDrawable(R.drawable.galroto_ic_mark);
        // Without the drawable the badge is still returned, with an empty inner square.
        if (mark != null) {
            mark.setBounds(Math.round(hole.left), Math.round(hole.top),
                Math.round(hole.right), Math.round(hole.bottom));
            mark.draw(c);
        }
        return bmp;
    }

    // A circle in the tone's colour with a white glyph, framed by a ring in the rim colour.
    static Bitmap toneBadge(Context context, Tone tone, int glyph, int rim) {
        int size = Math.round(px(context, TONE_BADGE + 2 * RING));
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        float half = size / 2f;
        p.setColor(rim);
        c.drawCircle(half, half, half, p);

        p.setColor(tone.tile);
        float inner = px(context, TONE_BADGE);
        // The inner circle's diameter is TONE_BADGE, so the rim shows as a band RING wide around
        // it.
        c.drawCircle(half, half, inner / 2f, p);

        drawGlyph(context, c, glyph, 0xffffffff, half, half,
            px(context, TONE_GLYPH));
        return bmp;
    }

    private static void drawGlyph(Context context, Canvas c, int icon, int color,
                                  float cx, float cy, float side) {
        Drawable d = context.getDrawable(icon);
        // A missing drawable leaves the canvas unchanged.
        if (d == null) return;
        // mutate gives this drawable its own state, so the tint does not carry over to other
        // drawables loaded from the same resource.
        Drawable mine = d.mutate();
        mine.setTint(color);
        // The bounds are a square of side 2*w around the rounded centre. At density 2 the 52.8 px
        // tile glyph gives w = 26 and a 52 px square.
        int w = Math.round(side / 2f);
        mine.setBounds(Math.round(cx) - w, Math.round(cy) - w,
            Math.round(cx) + w, Math.round(cy) + w);
        mine.draw(c);
    }

}
