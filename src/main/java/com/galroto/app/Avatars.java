/*
 * Round person pictures for cards and leads: CardArt's initial circle for the name, scaled to the
 * size asked for. A picture address gets the same drawn circle; nothing is fetched.
 */
package com.galroto.app;

import android.content.Context;
import android.graphics.Bitmap;

final class Avatars {

    private Avatars() {}

    static Bitmap circle(Context ctx, String nameOrUrl, int size) {
        return Bitmap.createScaledBitmap(CardArt.person(ctx, nameOrUrl), size, size, true);
    }
}
