/*
 * Drives the board overlay through the harness: showBoard feeds a diagram until the board is
 * drawn, then tapBand hits one of the four bands beside it. Band 0 inverts the board, 1 takes it
 * with White to move, 2 with Black to move, and 3 searches again. A tap over the board dismisses
 * it.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

public class BoardTest extends CamaraHarness {
  static final String CASTLING = "r3k2r/pppq1ppp/2n5/8/8/2N5/PPPQ1PPP/R3K2R";

  String copied() {
    return clipboard().getText().toString();
  }

  @Test
  public void boardRegionsCancelInvertAndRepeat() {
    start();
    showBoard("7k/8/8/8/8/8/8/KQ6");
    tapBand(0);
    // Inverting is a half turn, which here is the placement read backwards: "7k/…/KQ6" gives
    // "6QK/…/k7".
    assertEquals("6QK/8/8/8/8/8/8/k7", activity.cv.getmyFen());
    assertTrue(activity.dv.getDrawBoard());
    tap(width / 2f, height / 4f);
    assertFalse(activity.dv.getDrawBoard());
    assertEquals("Idle - Saving in recogFigs.pgn", subtitle());
    showBoard("7k/8/8/8/8/8/8/KQ6");
    tapBand(3);
    assertFalse(activity.dv.getDrawBoard());
    assertEquals("Searching - Saving in recogFigs.pgn", subtitle());
    assertTrue(shadowOf(camera).hasRequestedAutoFocus());
  }

  @Test
  public void whiteToMoveCopiesSavesAndCountsDown() throws Exception {
    start();
    showBoard(CASTLING);
    tapBand(1);
    String fen = CASTLING + " w KQkq - 0 1";
    assertEquals(fen, copied());
    assertFalse(activity.dv.getDrawBoard());
    String pgn = new String(Files.readAllBytes(appFile("recogFigs.pgn").toPath()));
    assertTrue(pgn.startsWith("[Event \"ChessOcr"));
    assertTrue(pgn.contains("[SetUp \"1\"]\n[FEN \"" + fen + "\"]\n"));
    // Launch writes 25 to both stats and demo_count, so one taken position lowers both to 24.
    assertArrayEquals(new byte[] {24}, Files.readAllBytes(appFile("stats").toPath()));
    assertEquals(24, activity.getPreferences(0).getInt("demo_count", -1));
    assertEquals(1, activity.getPreferences(0).getInt("totalRecogs", 0));
    assertEquals("FEN copied to the clipboard. Demo positions left: 24", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void checkOverridesSideAndCastlingNeedsKingAndRook() {
    start();
    showBoard("4k3/8/8/8/8/8/8/4RK2");
    tapBand(1);
    // White was asked for, but the rook on e1 checks the king on e8, so Black moves.
    assertEquals("4k3/8/8/8/8/8/8/4RK2 b - - 0 1", copied());
    showBoard("r3k3/8/8/8/8/8/3q4/4K2R");
    tapBand(2);
    // The queen on d2 checks White's king, which gives w. K needs the king on e1 with a rook on
    // h1, and q needs the king on e8 with a rook on a8.
    assertEquals("r3k3/8/8/8/8/8/3q4/4K2R w Kq - 0 1", copied());
    showBoard("r3k2r/8/8/8/8/8/8/R3K1R1");
    tapBand(2);
    // With the rook on g1 rather than h1, White keeps only Q.
    assertEquals("r3k2r/8/8/8/8/8/8/R3K1R1 b Qkq - 0 1", copied());
  }

  @Test
  public void landscapeRegionsLieBesideTheBoard() {
    start(launcher(), 0);
    showBoard("4k3/8/8/8/8/8/8/4K3");
    // In this layout the bands sit at three quarters of the width, so this point lies off them and
    // dismisses the board.
    tap(width / 4f, height * 7 / 8f);
    assertFalse(activity.dv.getDrawBoard());
    showBoard("4k3/8/8/8/8/8/8/4K3");
    tapBand(2);
    assertEquals("4k3/8/8/8/8/8/8/4K3 b - - 0 1", copied());
  }

  @Test
  public void lastDemoPositionGivesSampleAndStorePage() {
    // Activity.getPreferences stores under the activity's class name, so this seeds the demo_count
    // the app reads, with one position left.
    RuntimeEnvironment.getApplication().getSharedPreferences("CamaraView", 0).edit().putInt("demo_count", 1).commit();
    start();
    showBoard(CASTLING);
    tapBand(1);
    assertEquals("r2qr1k1/p4pbp/bp3np1/3p4/8/BPN1P1P1/P1Q1NnBP/R2R2K1 w KQkq - 0 1", copied());
    Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals("market://details?id=com.rentenia.chessocrpro", store.getDataString());
    showBoard(CASTLING);
    tapBand(1);
    assertEquals("ChessOcr - demo used up", activity.getActionBar().getTitle().toString());
  }
}
