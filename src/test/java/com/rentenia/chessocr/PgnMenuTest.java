/*
 * Drives the PGN menu items through their dialogs: Info counts saved positions, New and Old switch
 * the file being written, Clear empties it after confirmation, and Rename moves it. savePosition
 * saves one position, because taking a board with White to move appends it to the current file.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class PgnMenuTest extends CamaraHarness {
  static final String BOARD = "8/8/8/2k5/8/8/8/2K5";

  /**
   * Each helper acts on the newest alert dialog, so a test calls them right after the menu item
   * that opens it.
   */
  static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  static void press(int button) {
    dialog().getButton(button).performClick();
    // Idling runs anything the click posted to the main looper before the test looks at files or
    // the subtitle.
    idle();
  }

  static void answer(String text) {
    ((EditText) shadowOf(dialog()).getView()).setText(text);
    press(DialogInterface.BUTTON_POSITIVE);
  }

  /** Recognises the board and taps White to Move, which saves the position. */
  void savePosition() {
    showBoard(BOARD);
    tapBand(1);
  }

  static String text(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()));
  }

  @Test
  public void infoCountsThePositions() {
    start();
    savePosition();
    savePosition();
    menu("Info");
    assertEquals("Saving in recogFigs.pgn, which contains 2 positions.", shadowOf(dialog()).getMessage().toString());
  }

  @Test
  public void newFileBecomesTheCurrentOne() throws Exception {
    start();
    menu("New");
    answer("games");
    assertEquals("Idle - Saving in games.pgn", subtitle());
    savePosition();
    assertTrue(text(appFile("games.pgn")).contains(BOARD + " w - - 0 1"));
    // recogFigs.pgn stays empty, so the position went only to the new file.
    assertEquals(0, appFile("recogFigs.pgn").length());
  }

  @Test
  public void oldFileIsPickedFromTheAppFolder() throws Exception {
    start();
    assertTrue(appFile("earlier.pgn").createNewFile());
    assertTrue(appFile("notes.txt").createNewFile());
    menu("Old");
    CharSequence[] items = shadowOf(dialog()).getItems();
    // Three files lie in the folder, counting recogFigs.pgn from the launch, so two items means
    // notes.txt is left out.
    assertEquals(2, items.length);
    // The test does not assume an item order and finds the index by name.
    int earlier = "earlier.pgn".contentEquals(items[0]) ? 0 : 1;
    shadowOf(dialog()).clickOnItem(earlier);
    idle();
    assertEquals("Idle - Saving in earlier.pgn", subtitle());
    savePosition();
    assertTrue(text(appFile("earlier.pgn")).contains(BOARD));
    for (File file : appFile("").listFiles()) {
      assertTrue(file.delete());
    }
    // With the folder itself gone, Old must show an empty list.
    assertTrue(appFile("").delete());
    menu("Old");
    assertEquals(0, shadowOf(dialog()).getItems().length);
  }

  @Test
  public void clearEmptiesTheFileOnlyWhenConfirmed() {
    start();
    savePosition();
    long saved = appFile("recogFigs.pgn").length();
    menu("Clear");
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(saved, appFile("recogFigs.pgn").length());
    menu("Clear");
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(appFile("recogFigs.pgn").exists());
    assertEquals(0, appFile("recogFigs.pgn").length());
  }

  @Test
  public void renameGivesTheCurrentFileANewName() throws Exception {
    start();
    savePosition();
    menu("Rename");
    answer("mine");
    assertEquals("Idle - Saving in mine.pgn", subtitle());
    assertFalse(appFile("recogFigs.pgn").exists());
    savePosition();
    // Splitting on "[FEN " gives one part more than there are headers. The saves before and after
    // the rename give 3 parts, so the count is 2.
    assertEquals(2, text(appFile("mine.pgn")).split("\\[FEN ").length - 1);
  }
}
