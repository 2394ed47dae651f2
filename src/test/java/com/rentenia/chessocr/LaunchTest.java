/*
 * Checks the first start: the title and Idle subtitle, the running preview, the views under
 * alParent, an empty PGN file and the stats byte. It also checks the camera settings applied once
 * the surface appears, a start without a camera, and a pause before the surface exists.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

public class LaunchTest extends CamaraHarness {
  @Test
  public void launchOpensCameraScreenInDemoMode() throws Exception {
    start();
    assertEquals("Idle - Saving in recogFigs.pgn", subtitle());
    assertEquals("ChessOcr", activity.getTitle().toString());
    assertTrue(shadowOf(camera).isPreviewing());
    assertSame(activity.alParent, activity.cv.getParent());
    assertSame(activity.alParent, activity.dv.getParent());
    assertEquals(0, appFile("recogFigs.pgn").length());
    // The stats file holds the single byte 25, matching the demo_count that BoardTest sees drop to
    // 24.
    assertArrayEquals(new byte[] {25}, Files.readAllBytes(appFile("stats").toPath()));
  }

  @Test
  public void launchWithoutSavingSaysSo() {
    settings().putBoolean("savePgn", false).commit();
    start();
    assertEquals("Idle - Not saving PGN", subtitle());
  }

  @Test
  public void noCameraToastsAndFinishes() {
    // With no camera registered, ShadowBackCamera.open finds no back camera and returns null.
    ShadowCamera.clearCameraInfo();
    CamaraView noCamera = Robolectric.buildActivity(CamaraView.class, launcher()).setup().get();
    assertEquals("No camera found", ShadowToast.getTextOfLatestToast());
    assertTrue(noCamera.isFinishing());
  }

  @Test
  public void pauseBeforeThePreviewReleasesTheCamera() {
    registerCamera(90);
    // setup alone never emits surfaceChanged, so the pause comes before any preview starts.
    ActivityController<CamaraView> controller = Robolectric.buildActivity(CamaraView.class, launcher()).setup();
    Camera camera = ReflectionHelpers.getField(controller.get().cv, "mCamera");
    controller.pause();
    assertTrue(shadowOf(camera).isReleased());
  }

  @Test
  public void surfaceSetsUpAndStartsPreview() {
    settings().putBoolean("toastHelp", true).putString("isovalue", "200").commit();
    start();
    Camera.Parameters p = camera.getParameters();
    assertEquals("auto", p.getFocusMode());
    assertEquals("200", p.get("iso"));
    assertEquals("off", p.getFlashMode());
    assertEquals(640, p.getPreviewSize().width);
    // start registers the sensor at 90, and the preview is turned by the same 90.
    assertEquals(90, shadowOf(camera).getDisplayOrientation());
    assertEquals("640x480", activity.sp.getString("videosize", null));
    // The names come from iso-values "auto,100,200", with auto, the value registerCamera sets,
    // marked as default.
    assertArrayEquals(new String[] {"auto- default", "100", "200"}, CamaraPreview.getallisoValuesNames());
    assertArrayEquals(new String[] {"320x240", "640x480- default"}, CamaraPreview.getallvideoSizesNames());
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals("Tap the screen to start the search", ShadowToast.getTextOfLatestToast());
  }
}
