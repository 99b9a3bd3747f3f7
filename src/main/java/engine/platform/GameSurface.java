package engine.platform;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that draws the frames of its {@link BaseCanvas}.
 */
public final class GameSurface extends SurfaceView {
    private SurfaceHolder holder;
    final BaseCanvas gameCanvas;

    /**
     * Uses AFAPP.getInstance() as its context, so a BaseCanvas, which builds one in a field
     * initializer, must be created after AFAPP.onCreate.
     */
    public GameSurface(BaseCanvas gameCanvas) {
        super(AFAPP.getInstance());
        this.holder = getHolder();
        this.gameCanvas = gameCanvas;
    }

    public static void prepare() {
    }

    /**
     * Locks the surface canvas, renders the current frame, and posts it to
     * the display.
     */
    public final void drawFrame() {
        // lockCanvas returns null while the surface is not ready; that frame is then skipped.
        android.graphics.Canvas canvas = holder.lockCanvas(null);
        if (canvas != null) {
            synchronized (holder) {
                onDraw(canvas);
            }
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Delegates to the game canvas for actual painting.
     */
    @Override
    protected final void onDraw(android.graphics.Canvas drawCanvas) {
        BaseCanvas gc = this.gameCanvas;
        // The painter's target is swapped in on each frame before paint.
        gc.graphics.canvas = drawCanvas;
        gc.paint(gc.graphics);
    }
}
