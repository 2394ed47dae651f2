/*
 * Stands in for YuvImage's JPEG compression under Robolectric: the luminance bytes inside the
 * rectangle are copied, one per pixel, into a grey image that ImageIO encodes into the caller's
 * stream.
 */
package com.rentenia.chessocr;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/** The host's part: Robolectric has no JPEG encoder behind YuvImage; this one writes the luminance as a grey JPEG. */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
  @RealObject private YuvImage yuvImage;

  @Implementation
  protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
    BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_BYTE_GRAY);
    byte[] data = yuvImage.getYuvData();
    for (int y = 0; y < rectangle.height(); y++) {
      for (int x = 0; x < rectangle.width(); x++) {
        // Rows span the whole image width, so a 10-pixel-wide image cropped at left 2, top 1 reads
        // byte 12 first; masking turns the signed byte into 0 to 255.
        image.getRaster().setSample(x, y, 0, data[(rectangle.top + y) * yuvImage.getWidth() + rectangle.left + x] & 0xff);
      }
    }
    try {
      return ImageIO.write(image, "jpg", stream);
    } catch (IOException e) {
      return false;
    }
  }
}
