/*
 * Checks that the settings screen drops the flash and continuous-video options the camera lacks
 * and lists its ISO values and preview sizes. It also checks that a camera offering both options
 * keeps them and uses the chosen values.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends CamaraHarness {
  /**
   * Robolectric only records the started intent, so this resolves its action to the preference
   * activity and builds that activity directly.
   */
  preference openSettings() {
    menu("Settings");
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("com.rentenia.chessocr.PREFERENCE", intent.getAction());
    String target = activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    assertEquals(preference.class.getName(), target);
    return Robolectric.buildActivity(preference.class, intent).setup().get();
  }

  @Test
  public void settingsDropMissingCameraOptionsAndListIsoAndSizes() {
    // Setting parameters first makes start skip registerCamera, which would clear the shadow's
    // stored parameters and undo the edit below.
    parameters = registerCamera(90);
    parameters.remove("flash-mode");
    start();
    preference settings = openSettings();
    assertNull(settings.findPreference("flashmode"));
    assertNull(settings.findPreference("continvidauto"));
    // The entries mark auto as the default, while the values stay plain.
    ListPreference iso = (ListPreference) settings.findPreference("isovalue");
    assertArrayEquals(new CharSequence[] {"auto- default", "100", "200"}, iso.getEntries());
    assertArrayEquals(new CharSequence[] {"auto", "100", "200"}, iso.getEntryValues());
    ListPreference size = (ListPreference) settings.findPreference("videosize");
    assertArrayEquals(new CharSequence[] {"320x240", "640x480- default"}, size.getEntries());
    // The stored videosize is 640x480, the size chosen at launch.
    assertEquals("640x480", size.getValue());
    for (String key : new String[] {"doubleRecog", "toastHelp", "savePgn", "dumpPictures", "smoothing", "longpresscolouraction"}) {
      assertNotNull(key, settings.findPreference(key));
    }
  }

  @Test
  public void cameraWithFlashAndVideoFocusKeepsThemAndUsesTheChoice() {
    parameters = registerCamera(90);
    parameters.set("focus-mode-values", "auto,continuous-video");
    settings().putBoolean("continvidauto", true).putString("flashmode", "on").commit();
    start();
    // With continuous-video now offered, continvidauto takes effect.
    assertEquals("continuous-video", camera.getParameters().getFocusMode());
    assertEquals("on", camera.getParameters().getFlashMode());
    preference settings = openSettings();
    assertNotNull(settings.findPreference("flashmode"));
    assertNotNull(settings.findPreference("continvidauto"));
  }
}
