/*
 * Replaces SurfaceView's holder under Robolectric so that each lockCanvas returns a fresh Canvas
 * on the one static screen bitmap. Frames overwrite the bitmap in place, and tests read pixels and
 * screenshots from it.
 */
package game.lrg.td.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's display under Robolectric, whose SurfaceView holder gives no canvas: every frame the
 * game locks is drawn into one 800x480 bitmap, which screenshots are taken from.
 */
@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowSurfaceView {
    /**
     * One bitmap shared by every SurfaceView and every test; readers synchronize on the holder.
     */
    static final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(screen);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        // Always returns the same holder, so Host.shot and MenuTest.region lock the same object
        // the game draws under.
        return holder;
    }
}
