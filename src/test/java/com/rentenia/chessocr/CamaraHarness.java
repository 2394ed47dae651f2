package com.rentenia.chessocr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Does the host's part for the tests: a device with a back camera whose sensor is turned by
 * {@code orientation}, CamaraView launched as the launcher does, the preview surface appearing,
 * and the user's taps and the camera's callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CamaraHarness {
  static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
  static final String PIECES = " PNBRQKpnbrqk";

  CamaraView activity;
  Camera.Parameters parameters;
  Camera camera;
  int width, height;

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  /** A back camera with the given sensor orientation; parameters as the shadow gives them, plus ISO. */
  static Camera.Parameters registerCamera(int orientation) {
    ShadowCamera.clearCameraInfo();
    ReflectionHelpers.<Map<?, ?>>getStaticField(ShadowCamera.class, "cameraParameters").clear();
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = orientation;
    ShadowCamera.addCameraInfo(0, info);
    Camera.Parameters parameters = Camera.open(0).getParameters();
    parameters.set("iso", "auto");
    parameters.set("iso-values", "auto,100,200");
    return parameters;
  }

  CamaraView start() {
    return start(launcher(), 90);
  }

  CamaraView start(Intent intent, int orientation) {
    if (parameters == null) {
      parameters = registerCamera(orientation);
    }
    activity = Robolectric.buildActivity(CamaraView.class, intent).setup().get();
    camera = ReflectionHelpers.getField(activity.cv, "mCamera");
    width = activity.cv.getWidth();
    height = activity.cv.getHeight();
    ((ShadowSurfaceViewWithSurface) Shadow.extract(activity.cv)).getFakeSurfaceHolder()
        .emitSurfaceChanged(0, width, height);
    idle();
    return activity;
  }

  /** The settings screen's store, to set before the start as the user would have. */
  static SharedPreferences.Editor settings() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.alParent.dispatchTouchEvent(event);
    event.recycle();
  }

  void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
    idle();
  }

  void tap() {
    tap(width / 2f, height / 4f);
  }

  /** The middle of one of the four bands the overlay draws beside the board, 0 to 3 from the top. */
  float[] band(int i) {
    int rotate = ReflectionHelpers.getField(activity.cv, "rotate");
    if (rotate == 90 || rotate == 270) {
      return new float[] {width / 2f, height / 2f + height * (2 * i + 1) / 16f};
    }
    return new float[] {width * 3 / 4f, height * (2 * i + 1) / 8f};
  }

  void tapBand(int i) {
    float[] p = band(i);
    tap(p[0], p[1]);
  }

  /** Holds a finger on the point until the long press fires. */
  void longPress(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
    touch(MotionEvent.ACTION_UP, x, y);
    idle();
  }

  void longPressBand(int i) {
    float[] p = band(i);
    longPress(p[0], p[1]);
  }

  /**
   * An NV21 preview frame with the diagram drawn in grey levels as the stand-in reads
   * them, upright as seen on the screen: 40-pixel squares on a white background.
   */
  byte[] frame(String placement) {
    int rotate = ReflectionHelpers.getField(activity.cv, "rotate");
    byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 3 / 2];
    Arrays.fill(frame, (byte) 255);
    Arrays.fill(frame, FRAME_WIDTH * FRAME_HEIGHT, frame.length, (byte) 128);
    String squares = placement.replaceAll("/", "");
    for (int n = 8; n > 0; n--) {
      squares = squares.replace(String.valueOf(n), " ".repeat(n));
    }
    for (int y = 0; placement.length() > 0 && y < 320; y++) {
      for (int x = 0; x < 320; x++) {
        int grey = PIECES.indexOf(squares.charAt(y / 40 * 8 + x / 40)) * 20 + 10;
        int index = rotate == 90 ? (FRAME_HEIGHT - 1 - (x + 40)) * FRAME_WIDTH + y + 40 : (y + 40) * FRAME_WIDTH + x + 40;
        frame[index] = (byte) grey;
      }
    }
    return frame;
  }

  /** The camera focuses and hands one preview frame on. */
  void focusAndCapture(byte[] frame) {
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    shadowOf(camera).invokePreviewCallback(frame);
    idle();
  }

  /** Starts the search and lets the camera see the diagram until the board is drawn. */
  void showBoard(String placement) {
    tap();
    byte[] frame = frame(placement);
    for (int i = 0; i < 2 && !activity.dv.getDrawBoard(); i++) {
      focusAndCapture(frame);
    }
  }

  /** The options menu as the activity builds it in the framework's menu. */
  Menu optionsMenu() {
    Menu menu = new MenuBuilder(activity);
    activity.onCreateOptionsMenu(menu);
    return menu;
  }

  /** Picks the options-menu item with this title, as the user does. */
  void menu(String title) {
    activity.onOptionsItemSelected(find(optionsMenu(), title));
    idle();
  }

  /** The item with this title, in a submenu too, or null. */
  static MenuItem find(Menu menu, String title) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
      if (found != null) {
        return found;
      }
      if (title.contentEquals(item.getTitle())) {
        return item;
      }
    }
    return null;
  }

  ClipboardManager clipboard() {
    return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  String subtitle() {
    return String.valueOf(activity.getActionBar().getSubtitle());
  }

  static File appFile(String name) {
    return new File(Environment.getExternalStorageDirectory(), "ChessOcr/" + name);
  }
}
