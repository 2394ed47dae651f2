/*
 * Starts CamaraView for a GET_CONTENT request of type application/x-chess-fen. It checks that the
 * recognised FEN comes back as the result and the activity finishes, or that it cancels when left
 * without a FEN.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import org.junit.Test;

public class FenProviderTest extends CamaraHarness {
  static final String BOARD = "k7/8/8/8/8/8/8/7K";

  CamaraView startForFen() {
    return start(new Intent(Intent.ACTION_GET_CONTENT).setType("application/x-chess-fen"), 90);
  }

  void assertResult(String fen) {
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals(fen, shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void tapAfterTheFenHandsItBack() {
    startForFen();
    Menu menu = optionsMenu();
    // In this mode the menu shrinks to four items and drops Analyse and Open.
    assertEquals(4, menu.size());
    assertNull(find(menu, "Analyse"));
    assertNull(find(menu, "Open"));
    showBoard(BOARD);
    tapBand(1);
    assertResult(BOARD + " w - - 0 1");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void longPressHandsTheFenBack() {
    startForFen();
    showBoard(BOARD);
    // A long press hands the FEN back as well, with band 2 giving Black to move.
    longPressBand(2);
    assertResult(BOARD + " b - - 0 1");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void exitOrBackWithoutAFenCancels() {
    startForFen();
    menu("Exit");
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
    // parameters is already set, so this second start skips registering the camera again.
    startForFen();
    activity.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }
}
