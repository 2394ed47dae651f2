/*
 * Checks the Help and Hints dialogs, the result that Exit and Back leave, and the help lines drawn
 * on the first start when toastHelp is set.
 */
package com.rentenia.chessocr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HelpTest extends CamaraHarness {
  /**
   * Only the newest dialog is inspected. It passes when its message uses LinkMovementMethod and
   * holds at least one URLSpan, so the links respond to taps.
   */
  static void assertLinksClickable() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    TextView message = dialog.findViewById(android.R.id.message);
    assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
    Spanned text = (Spanned) message.getText();
    assertTrue(text.getSpans(0, text.length(), URLSpan.class).length > 0);
  }

  @Test
  public void helpAndHintsShowClickableLinks() {
    start();
    menu("Help");
    assertLinksClickable();
    assertTrue(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString().startsWith("ChessOcr"));
    menu("Hints");
    assertLinksClickable();
  }

  @Test
  public void exitAndBackSetTheResultAndFinish() {
    start();
    showBoard("8/8/8/8/8/8/8/k1K5");
    tapBand(1);
    menu("Exit");
    // Exit after a taken position returns that FEN with RESULT_OK, while Back below gives
    // RESULT_CANCELED.
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("8/8/8/8/8/8/8/k1K5 w - - 0 1", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    assertTrue(activity.isFinishing());
    start();
    activity.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void helpLinesShowUntilTheNextTap() {
    settings().putBoolean("toastHelp", true).commit();
    start();
    assertTrue(activity.dv.getDrawHelp());
    // The first tap only hides the help lines, and the subtitle stays Idle until the second tap
    // starts the search.
    tap();
    assertFalse(activity.dv.getDrawHelp());
    assertEquals("Idle - Saving in recogFigs.pgn", subtitle());
    tap();
    assertEquals("Searching - Saving in recogFigs.pgn", subtitle());
  }
}
