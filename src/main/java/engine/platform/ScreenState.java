/*
 * Gives the draw loop one visibility check, asking the canvas's SurfaceView through View.isShown
 * on each call.
 */
package engine.platform;

/**
 * Tells the game loop whether frames may be drawn.
 */
public final class ScreenState {
    /**
     * True while the canvas's surface view is shown: added to a window, and it and its parents
     * visible.
     */
    public static boolean canDraw(BaseCanvas canvas) {
        return canvas.getSurfaceView().isShown();
    }
}
