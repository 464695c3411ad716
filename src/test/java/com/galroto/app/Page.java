/*
 * Test helper: the app opened on its home page as a person sees it, and what reached the page.
 */
package com.galroto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

final class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final GalrotoBridge bridge;

    Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        WebView found = null;
        for (int i = 0; i < activity.root.getChildCount(); i++)
            if (activity.root.getChildAt(i) instanceof WebView) found = (WebView) activity.root.getChildAt(i);
        web = found;
        bridge = (GalrotoBridge) shadowOf(web).getJavascriptInterface("GalrotoBridge");
        show(MainActivity.home(activity));
    }

    Page() {
        this(null);
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** The WebView starts showing this address, as when the person follows a link. */
    void show(String url) {
        client().onPageStarted(web, url, null);
    }

    /** What the app answers when the page asks for this path of the home site. */
    WebResourceResponse fetch(String path) {
        return client().shouldInterceptRequest(web, MainActivityTest.mainFrame(MainActivity.home(activity) + path));
    }

    /** The last script the app ran in the page, once the main thread is idle. */
    String lastEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to five seconds for a background thread's result. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
