package com.rentenia.chessocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Starts the app under Robolectric, its host here: a back camera, CamaraView launched as the
 * launcher does, the preview surface appearing. Writes the window to target/launch.png.
 * Run with: mvn -q test -Dtest=Launch
 */
public class Launch extends CamaraHarness {
  @Test
  public void launch() throws Exception {
    start();
    System.out.println("ChessOcr: " + activity.getTitle() + " - " + subtitle());
    System.out.println("App folder: " + Arrays.toString(appFile("").list()));
    View window = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    File png = new File("target/launch.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
