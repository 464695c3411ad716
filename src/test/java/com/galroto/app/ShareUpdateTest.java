/*
 * Robolectric tests for content shared into the app, the share shortcuts the page sets, and the
 * in-app update. The share test opens a Page with a multi-item share intent, then reads the items
 * through the bridge. It uses the token carried in the /share address the WebView loads. The
 * update tests set HomeSite answers for the version endpoint and the package, start the update and
 * poll updateState while background work runs. An install result then arrives as a new intent.
 * HomeSite answers persist across tests, so each test sets the paths it relies on.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareUpdateTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharedTextAndImagesReachThePageUntilCleared() throws Exception {
        Uri a = Uri.parse("content://photos/a.png"), b = Uri.parse("content://photos/b.png");
        // No stream is registered for this address, so it drops out: the three items are the text,
        // a and b.
        Uri gone = Uri.parse("content://photos/deleted.png");
        shadowOf(app.getContentResolver()).registerInputStream(a, new ByteArrayInputStream(new byte[]{1, 2}));
        shadowOf(app.getContentResolver()).registerInputStream(b, new ByteArrayInputStream(new byte[]{3}));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "Look at these")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(a, gone, b)));
        Page page = new Page(share);
        Uri opened = Uri.parse(shadowOf(page.web).getLastLoadedUrl());
        assertEquals("/share", opened.getPath());
        // shareItems and shareClear need this token; it is read from the loaded /share address.
        String token = opened.getQueryParameter("token");
        JSONArray items = new JSONArray(page.bridge.shareItems(token));
        assertEquals(3, items.length());
        assertEquals("Look at these", items.getJSONObject(0).getString("text"));
        assertEquals("a.png", items.getJSONObject(1).getString("name"));
        // The image arrives as a base64 data URL with its MIME type.
        assertEquals("data:image/png;base64,AQI=", items.getJSONObject(1).getString("data"));
        assertEquals("b.png", items.getJSONObject(2).getString("name"));
        page.bridge.shareClear(token);
        // After clearing, the same token yields an empty array.
        assertEquals("[]", page.bridge.shareItems(token));
    }

    @Test
    public void thePageSetsItsShareTargets() {
        Page page = new Page();
        assertTrue(page.bridge.setShareTargets("[{\"id\":\"c1\",\"name\":\"Sara\"},{\"id\":\"c2\",\"name\":\"Omar\"}]"));
        // Each accepted list replaces the earlier one, which drops c1.
        assertTrue(page.bridge.setShareTargets("[{\"id\":\"c2\",\"name\":\"Omar\"}]"));
        // An entry without a name leaves c2 in place; this call's return value is not checked.
        page.bridge.setShareTargets("[{\"id\":\"c3\"}]");
        ArrayList<String> ids = new ArrayList<>();
        for (ShortcutInfoCompat s : ShortcutManagerCompat.getDynamicShortcuts(app)) ids.add(s.getId());
        assertEquals(Arrays.asList("share-c2"), ids);
    }

    @Test
    public void anUpdateIsFetchedAndInstalled() throws Exception {
        // The version answer gives code 999 and a package path relative to the site.
        HomeSite.answer("/api/app/android", 200, "{\"code\":999,\"apk\":\"/galroto.apk\"}");
        HomeSite.answer("/galroto.apk", 200, new byte[]{80, 75, 3, 4});
        Page page = new Page();
        page.bridge.updateStart("http://localhost:18765");
        // await returns after at most about five seconds whether or not the state arrives, so the
        // assertion below is what fails on a timeout.
        Page.await(() -> page.bridge.updateState().equals("installing"));
        assertEquals("installing", page.bridge.updateState());
        // The installer status arrives as a new intent with ACTION_INSTALL, which turns the state
        // to installed.
        page.controller.newIntent(new Intent(app, MainActivity.class).setAction(MainActivity.ACTION_INSTALL)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("installed", page.bridge.updateState());
    }

    @Test
    public void anUpdateSaysWhenItIsCurrentOrFails() throws Exception {
        Page page = new Page();
        // Code 0 makes the update report current without fetching a package.
        HomeSite.answer("/api/app/android", 200, "{\"code\":0,\"apk\":\"/galroto.apk\"}");
        page.bridge.updateStart("http://localhost:18765");
        Page.await(() -> page.bridge.updateState().equals("current"));
        assertEquals("current", page.bridge.updateState());
        // No answer is set for /missing.apk, so HomeSite returns 404 and the update ends as
        // failed.
        HomeSite.answer("/api/app/android", 200, "{\"code\":999,\"apk\":\"/missing.apk\"}");
        page.bridge.updateStart("http://localhost:18765");
        Page.await(() -> page.bridge.updateState().equals("failed"));
        assertEquals("failed", page.bridge.updateState());
    }
}
