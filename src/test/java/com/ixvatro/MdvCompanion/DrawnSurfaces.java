package com.ixvatro.MdvCompanion;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView has a holder without a surface (getSurface() is null), so no draw
 * thread of a SurfaceView can ever draw. This shadow gives each SurfaceView a holder over a
 * valid Robolectric Surface, as a device's compositor would (@Config(shadows = DrawnSurfaces.class)).
 */
@Implements(SurfaceView.class)
public class DrawnSurfaces extends ShadowSurfaceView {

    /**
     * One holder per shadowed view, so getHolder always returns the same holder and the same
     * surface.
     */
    private final Holder holder = new Holder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    static class Holder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Canvas lockCanvas() {
            // A null dirty rectangle locks the whole surface.
            return surface.lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return surface.lockCanvas(dirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // A canvas from lockCanvas has to be posted here before the surface can be locked
            // again.
            surface.unlockCanvasAndPost(canvas);
        }
    }
}
