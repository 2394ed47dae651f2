/*
 * Gives each shadowed SurfaceView one holder with a Surface, handed out both by getHolder and by
 * getFakeSurfaceHolder, so app code and tests share it.
 */
package com.rentenia.chessocr;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part: Robolectric's surface holder has no Surface; this one has, as a device's does. */
@Implements(SurfaceView.class)
public class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
  private final Holder holder = new Holder();

  @Implementation
  @Override
  protected SurfaceHolder getHolder() {
    return holder;
  }

  @Override
  public FakeSurfaceHolder getFakeSurfaceHolder() {
    return holder;
  }

  public static class Holder extends FakeSurfaceHolder {
    /**
     * Made once per holder, so repeated getSurface calls return the same Surface.
     */
    private final Surface surface = new Surface();

    @Override
    public Surface getSurface() {
      return surface;
    }
  }
}
