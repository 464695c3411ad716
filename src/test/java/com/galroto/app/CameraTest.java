/*
 * Robolectric tests of the camera the page drives through its bridge. Starting the camera puts a
 * FrameLayout holding a TextureView at the root's first position; once its surface is available
 * the camera opens and reports to the page through evaluated JavaScript events. Flip, torch and
 * stop act on that session, and the recorder variant takes a duration limit and a microphone
 * before it is prepared. A finished clip is served from a /__camera/ URL that needs its token, and
 * refusing the camera permission closes the box.
 */
package com.galroto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaRecorder;
import android.view.TextureView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a fake camera with the given lens facing in the shadowed CameraManager.
     */
    static void camera(Application app, String id, int facing) {
        CameraCharacteristics traits = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) org.robolectric.shadow.api.Shadow.extract(traits))
                .set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, traits);
    }

    @Before
    public void aPhoneWithTwoCameras() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        camera(app, "0", CameraCharacteristics.LENS_FACING_BACK);
        camera(app, "1", CameraCharacteristics.LENS_FACING_FRONT);
    }

    /** Starts the camera in the page's rectangle and hands it a surface, as the screen would. */
    static FrameLayout open(Page page) {
        FrameLayout box = (FrameLayout) page.activity.root.getChildAt(0);
        TextureView view = (TextureView) box.getChildAt(0);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        Page.idle();
        return box;
    }

    @Test
    public void theCameraIsSupportedOnlyWhereThePhoneHasOne() {
        Page page = new Page();
        assertTrue(page.bridge.cameraSupported());
        // Video also needs the microphone feature, which is off at first, so it is unsupported
        // until that is set.
        assertFalse(page.bridge.cameraVideoSupported());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        assertTrue(page.bridge.cameraVideoSupported());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertFalse(page.bridge.cameraSupported());
        assertFalse(page.bridge.cameraVideoSupported());
    }

    @Test
    public void theCameraOpensUnderThePageFlipsLightsAndCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page();
        // The box width asserted below is 100, the gap between the 10 and 110 given here.
        page.bridge.cameraStart(false, 10, 20, 110, 220);
        Page.idle();
        FrameLayout box = open(page);
        assertEquals(100, box.getLayoutParams().width);
        assertTrue(page.lastEvent(), page.lastEvent().contains("\"e\":\"open\",\"front\":false"));
        page.bridge.cameraFlip();
        assertTrue(page.lastEvent(), page.lastEvent().contains("\"e\":\"open\",\"front\":true"));
        page.bridge.cameraTorch(true);
        Page.idle();
        // The capture request is a private field of cam(), read by reflection to check the torch
        // flash mode.
        CaptureRequest.Builder request = ReflectionHelpers.getField(page.activity.cam(), "request");
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        page.bridge.cameraStop();
        assertTrue(page.lastEvent().contains("\"e\":\"closed\""));
        // Stopping removes the box, so the root's first child is another view afterwards.
        assertNotEquals(box, page.activity.root.getChildAt(0));
    }

    @Test
    public void aClipStopsAtItsLimitAndIsServedToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Page page = new Page();
        page.bridge.cameraStartRecorder(true, 0, 0, 100, 100);
        Page.idle();
        open(page);
        // The limit and a microphone granted now are in the recorder before it is prepared.
        page.bridge.cameraVideoLimit(3);
        page.bridge.cameraAskMic();
        Page.idle();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The grant is set in the shadow and then reported to the activity the way the system
        // would after cameraAskMic asks.
        page.activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Page.idle();
        MediaRecorder recorder = ReflectionHelpers.getField(page.activity.cam(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadow.getState());
        assertEquals(3000, shadow.getMaxDuration());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        page.bridge.cameraVideoStart();
        assertTrue(page.lastEvent().contains("\"e\":\"recording\""));
        // Writes a few bytes to the recorder's output file so that there is a clip to serve.
        try (FileOutputStream out = new FileOutputStream(shadow.getOutputPath())) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        // Stands in for the recorder hitting its 3-second limit, which ends the clip.
        shadow.getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // The clip's event comes first; a new session for the next clip follows it.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        String js = shadowOf(page.web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"e\":\"clip\""));
        // Removes the \/ escapes, then cuts the URL from "/__camera/" up to the ms field that
        // follows it.
        js = js.replace("\\/", "/");
        String url = js.substring(js.indexOf("/__camera/"), js.indexOf("\",\"ms\""));
        Page.idle();
        assertEquals(200, page.fetch(url).getStatusCode());
        // The same URL with its t= value replaced by "guess" gets a 404.
        assertEquals(404, page.fetch(url.replaceAll("t=.*", "t=guess")).getStatusCode());
    }

    @Test
    public void aRefusedCameraIsToldToThePageAndTheBoxGoes() {
        Page page = new Page();
        // No CAMERA permission is granted in this test, so the box is up while the camera waits
        // for the answer.
        page.bridge.cameraStart(false, 0, 0, 100, 100);
        Page.idle();
        assertEquals(FrameLayout.class, page.activity.root.getChildAt(0).getClass());
        // No photo can be taken while the camera waits for the answer.
        page.bridge.cameraShoot();
        assertTrue(page.lastEvent().contains("{\"e\":\"error\",\"why\":\"photo\"}"));
        // Answering with a denial closes the camera: a "closed" event reaches the page and the box
        // is removed.
        page.activity.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Page.idle();
        assertTrue(shadowOf(page.web).getLastEvaluatedJavascript().contains("\"e\":\"closed\""));
        assertFalse(page.activity.root.getChildAt(0) instanceof FrameLayout);
    }
}
