package com.rentenia.chessocr;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: as on a device, Camera.open() gives the first back-facing camera, or null, and
 * autoFocus fails while no preview runs.
 */
@Implements(Camera.class)
public class ShadowBackCamera extends ShadowCamera {
  @Implementation
  protected static Camera open() {
    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(i, info);
      if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        return ShadowCamera.open(i);
      }
    }
    return null;
  }

  @Implementation
  @Override
  protected void autoFocus(Camera.AutoFocusCallback callback) {
    if (!isPreviewing()) {
      throw new RuntimeException("autoFocus failed");
    }
    super.autoFocus(callback);
  }
}
