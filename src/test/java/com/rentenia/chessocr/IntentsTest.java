package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class IntentsTest extends CamaraHarness {
  static final String FEN = "8/8/8/8/8/8/8/K6k w - - 0 1";

  /** An installed app whose activity takes this action and type. */
  void install(String action, String type) throws Exception {
    // Registers one activity under a made-up package and gives it a filter for the action, the
    // default category and the type, so implicit intents of that kind resolve to it.
    ComponentName component = new ComponentName("org.example.viewer", "org.example.viewer.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
    IntentFilter filter = new IntentFilter(action);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType(type);
    // View intents carry the PGN file as a file: Uri, so the filter also names that scheme.
    if (Intent.ACTION_VIEW.equals(action)) {
      filter.addDataScheme("file");
    }
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
  }

  void installChessBase() {
    // Only a package entry is installed, with no activity, so the app is expected to look the
    // package up by name.
    PackageInfo chessBase = new PackageInfo();
    chessBase.packageName = "chessbase.android.chessdb";
    shadowOf(activity.getPackageManager()).installPackage(chessBase);
  }

  static Intent started() {
    // Takes the next recorded intent off the queue, or null when none was started, so each call
    // sees a new one.
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void longPressOnASideSendsTheFenToAnAnalysisAppElseTheStore() throws Exception {
    start();
    showBoard("7k/8/8/8/8/8/8/K7");
    longPressBand(1);
    assertFalse(activity.dv.getDrawBoard());
    // No app takes ACTION_SEND with the FEN type yet, so the long press opens a store page.
    assertEquals("market://details?id=org.scid.android", started().getDataString());
    install(Intent.ACTION_SEND, "application/x-chess-fen");
    showBoard("7k/8/8/8/8/8/8/K7");
    longPressBand(2);
    Intent sent = started();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("7k/8/8/8/8/8/8/K7 b - - 0 1", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void longPressOnTheCancelRegionHandsNothingOn() {
    start();
    showBoard("7k/8/8/8/8/8/8/K7");
    longPress(width / 2f, height / 4f);
    assertFalse(activity.dv.getDrawBoard());
    // Null means the long press started no activity at all.
    assertNull(started());
  }

  @Test
  public void longPressOpensTheFenInChessBaseElseTheStore() {
    settings().putString("longpresscolouraction", "urifenintent").commit();
    start();
    showBoard("7k/8/8/8/8/8/8/K7");
    longPressBand(1);
    assertEquals("market://details?id=chessbase.android.chessdb", started().getDataString());
    installChessBase();
    showBoard("7k/8/8/8/8/8/8/K7");
    longPressBand(1);
    assertEquals("fen://7k/8/8/8/8/8/8/K7 w - - 0 1", started().getDataString());
  }

  @Test
  public void analyseSendsTheClipboardFenElseTheStore() throws Exception {
    start();
    clipboard().setText(FEN);
    menu("Analyse");
    assertEquals("market://details?id=org.scid.android", started().getDataString());
    install(Intent.ACTION_SEND, "application/x-chess-fen");
    menu("Analyse");
    Intent sent = started();
    assertEquals("application/x-chess-fen", sent.getType());
    assertEquals(FEN, sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void chessBaseGetsTheClipboardFenElseTheStore() {
    start();
    clipboard().setText(FEN);
    menu("ChessBase");
    assertEquals("market://details?id=chessbase.android.chessdb", started().getDataString());
    installChessBase();
    menu("ChessBase");
    Intent view = started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("fen://" + FEN, view.getDataString());
  }

  @Test
  public void openShowsThePgnFileInAViewerElseTheStore() throws Exception {
    start();
    menu("Open");
    assertEquals("market://details?id=org.petero.droidfish", started().getDataString());
    install(Intent.ACTION_VIEW, "application/x-chess-pgn");
    menu("Open");
    Intent view = started();
    // The viewer gets the current PGN file as a file: Uri with the PGN type.
    assertEquals(Uri.fromFile(appFile("recogFigs.pgn")), view.getData());
    assertEquals("application/x-chess-pgn", view.getType());
  }

  @Test
  public void shareOffersThePgnFile() {
    start();
    menu("Share");
    Intent chooser = started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The chooser wraps the send intent, which carries the file as EXTRA_STREAM.
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/plain", send.getType());
    assertEquals(Uri.fromFile(appFile("recogFigs.pgn")), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }
}
