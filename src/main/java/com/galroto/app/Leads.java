/*
 * Draws the bitmaps shown for leads with a Canvas. tileGradient paints a rounded square with a
 * diagonal two-tone gradient and a centred white glyph; tileInSlot shrinks that tile and centres
 * it in a transparent square; withBadge copies a picture and punches a round coloured badge into
 * its bottom-right corner. drawGlyph tints and places a drawable in a square around a centre
 * point, and mix blends two colours channel by channel.
 */
package com.galroto.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Builds the bitmaps shown for leads: round tiles with a glyph on a gradient ground, and
 * pictures with a glyph badge in the corner.
 */
final class Leads {

    private Leads() {}

    /** A round profile picture for a lead. */
    static Bitmap person(Context ctx, String name, int sizePx) {
        return Avatars.circle(ctx, name, sizePx);
    }

    /** The gradient tile, scaled by {@code fraction} and centred in a transparent square slot. */
    static Bitmap tileInSlot(Context ctx, Tone tone, int glyphRes, int slotPx, float fraction) {
        // For a 100 px slot and fraction 0.8 the tile is 80 px with a 10 px margin on each side.
        int tile = Math.round(slotPx * fraction);
        Bitmap slot = Bitmap.createBitmap(slotPx, slotPx, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(slot);
        Bitmap source = tileGradient(ctx, tone, glyphRes, tile);
        float margin = (slotPx - tile) / 2f;
        canvas.drawBitmap(source, margin, margin, null);
        return slot;
    }

    /** A rounded tile with a diagonal gradient of the tone's colour behind a white glyph. */
    static Bitmap tileGradient(Context ctx, Tone tone, int glyphRes, int sizePx) {
        Bitmap out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from the top-left corner, the tone lightened 16% toward white, to the
        // bottom-right corner, darkened 18% toward black.
        paint.setShader(new android.graphics.LinearGradient(0, 0, sizePx, sizePx,
                mix(tone.tile, android.graphics.Color.WHITE, 0.16f),
                mix(tone.tile, android.graphics.Color.BLACK, 0.18f),
                android.graphics.Shader.TileMode.CLAMP));
        // A 100 px tile gets 30 px corner radii.
        float corner = sizePx * SQUIRCLE;
        canvas.drawRoundRect(new android.graphics.RectF(0, 0, sizePx, sizePx),
                corner, corner, paint);
        float centre = sizePx / 2f;
        // The glyph's box is half the tile's side.
        drawGlyph(ctx, canvas, glyphRes, android.graphics.Color.WHITE,
                centre, centre, sizePx * 0.5f);
        return out;
    }

    /** A copy of the picture with a round glyph badge at the bottom-right corner, cut out of
     *  the picture by a thin transparent ring. */
    static Bitmap withBadge(Context ctx, Bitmap photo, Tone tone, int glyphRes) {
        // The width is used for both sides, so the picture is expected to be square.
        int size = photo.getWidth();
        Bitmap out = photo.copy(Bitmap.Config.ARGB_8888, true);
        android.graphics.Canvas canvas = new android.graphics.Canvas(out);
        float density = ctx.getResources().getDisplayMetrics().density;
        // For a 200 px picture the badge radius is 44 and its centre sits at 154, so the badge
        // reaches 198 and stays inside the edge.
        float badge = size * 0.22f, centre = size - badge - size * 0.01f;
        Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
        halo.setXfermode(new android.graphics.PorterDuffXfermode(
                android.graphics.PorterDuff.Mode.CLEAR));
        // CLEAR erases the picture in a circle 2 dp wider than the badge, leaving a transparent
        // ring once the badge is drawn over it.
        canvas.drawCircle(centre, centre, badge + density * 2f, halo);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(tone.tile);
        canvas.drawCircle(centre, centre, badge, fill);
        // The glyph box is 1.15 times the radius, a little over half the badge's diameter.
        drawGlyph(ctx, canvas, glyphRes, android.graphics.Color.WHITE,
                centre, centre, badge * 1.15f);
        return out;
    }

    private static void drawGlyph(Context ctx, android.graphics.Canvas canvas, int res,
                                  int color, float cx, float cy, float size) {
        Drawable glyph = ctx.getDrawable(res);
        if (glyph == null) return;
        // mutate() gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        glyph = glyph.mutate();
        glyph.setTint(color);
        // The bounds form a square of side twice half, centred on the rounded (cx, cy).
        int half = Math.round(size / 2f);
        glyph.setBounds(Math.round(cx) - half, Math.round(cy) - half,
                Math.round(cx) + half, Math.round(cy) + half);
        glyph.draw(canvas);
    }

    /**
     * Linear blend per channel with an opaque result: red 200 toward white at t 0.16 gives 200 +
     * 55 × 0.16 = 208.8, rounded to 209.
     */
    private static int mix(int a, int b, float t) {
        return android.graphics.Color.rgb(
                Math.round(android.graphics.Color.red(a)
                        + (android.graphics.Color.red(b) - android.graphics.Color.red(a)) * t),
                Math.round(android.graphics.Color.green(a)
                        + (android.graphics.Color.green(b) - android.graphics.Color.green(a)) * t),
                Math.round(android.graphics.Color.blue(a)
                        + (android.graphics.Color.blue(b) - android.graphics.Color.blue(a)) * t));
    }

    /** Corner radius of a tile, as a fraction of its size. */
    private static final float SQUIRCLE = 0.3f;
}
