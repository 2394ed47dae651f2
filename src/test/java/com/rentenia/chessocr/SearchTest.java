/*
 * Follows the search from a tap through focus and preview frames. A position counts once it is
 * recognised twice, a frame without a board only asks for focus again, and the timing preferences
 * feed the average shown in a toast.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class SearchTest extends CamaraHarness {
  @Test
  public void tapStartsAndStopsTheSearch() {
    settings().putBoolean("toastHelp", true).commit();
    start();
    tap(); // dismisses the help lines
    tap();
    assertEquals("Searching - Saving in recogFigs.pgn", subtitle());
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    assertTrue(ShadowToast.showedToast("Searching for a chess diagram"));
    assertTrue(ShadowToast.showedToast("The position is taken once it is recognised twice"));
    tap();
    assertEquals("Idle - Saving in recogFigs.pgn", subtitle());
    assertEquals("Stopping the search", ShadowToast.getTextOfLatestToast());
    // Four recognitions in 6 seconds give the 1.5-second average in the next toast, since 6 / 4 =
    // 1.5.
    activity.getPreferences(0).edit().putInt("totalRecogs", 4).putFloat("totalDuration", 6f).commit();
    tap();
    assertEquals("Recognition runs when the autofocus stops, on average 1.5 seconds", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void recognisedTwiceDrawsTheBoardAndStops() {
    start();
    tap();
    byte[] frame = frame("8/8/3k4/8/8/3K4/8/6Q1");
    focusAndCapture(frame);
    // After one match the box is drawn and focus is requested again for a second frame.
    assertEquals("One recognition", subtitle());
    assertTrue(ReflectionHelpers.<Boolean>getStaticField(OverlayView.class, "mdrawBox"));
    assertFalse(activity.dv.getDrawBoard());
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    focusAndCapture(frame);
    assertTrue(activity.dv.getDrawBoard());
    assertEquals("8/8/3k4/8/8/3K4/8/6Q1", activity.cv.getmyFen());
    assertEquals("Idle - Saving in recogFigs.pgn", subtitle());
    // Once the board is taken the search stops, so no further autofocus is requested.
    assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    tap(); // dismisses the board
    tap(); // searches again
    assertEquals(1, activity.getPreferences(0).getInt("totalRecogs", 0));
  }

  @Test
  public void noBoardFocusesAgain() {
    start();
    tap();
    // An empty placement skips the drawing loop, which leaves an all-white frame with neutral
    // chroma.
    focusAndCapture(frame(""));
    assertFalse(activity.dv.getDrawBoard());
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    assertEquals("Searching - Saving in recogFigs.pgn", subtitle());
  }

  @Test
  public void doubleRecognitionLooksAtTheLastFiveOnly() {
    start();
    tap();
    byte[] first = frame("1n6/8/8/8/8/8/8/6N1");
    focusAndCapture(first);
    for (int i = 0; i < 5; i++) {
      focusAndCapture(frame("2n5/8/8/8/8/8/8/" + i + "N" + (7 - i)));
    }
    // The first position now lies six frames back, beyond the five compared, so this frame does
    // not count as a second match.
    focusAndCapture(first);
    assertFalse(activity.dv.getDrawBoard());
    // This frame matches the one just before it.
    focusAndCapture(first);
    assertTrue(activity.dv.getDrawBoard());
  }

  @Test
  public void dumpPicturesSavesTheFrameAsJpeg() throws Exception {
    settings().putBoolean("dumpPictures", true).commit();
    start();
    showBoard("8/8/8/3b4/8/8/8/8");
    assertTrue(activity.dv.getDrawBoard());
    File[] jpegs = appFile("").listFiles((dir, name) -> name.endsWith(".jpg"));
    assertTrue(jpegs.length > 0);
    // A JPEG file starts with the byte 0xFF.
    assertEquals((byte) 0xFF, Files.readAllBytes(jpegs[0].toPath())[0]);
  }
}
