/*
 * The start command (README): launches MainActivity under Robolectric and shows what its
 * WebView loads, with the bridge attached.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Launches MainActivity and prints the address its WebView loaded and the attached bridge. It then
 * asserts that the address is the galrotoHome string resource and that the bridge is present.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startsOnTheHomePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is taken as the root's first child; Page searches for it instead.
        WebView web = (WebView) activity.root.getChildAt(0);
        String url = Shadows.shadowOf(web).getLastLoadedUrl();
        System.out.println("Galroto started: " + url + " with bridge "
                + Shadows.shadowOf(web).getJavascriptInterface("GalrotoBridge"));
        assertEquals(activity.getString(R.string.galrotoHome), url);
        assertNotNull(Shadows.shadowOf(web).getJavascriptInterface("GalrotoBridge"));
    }
}
