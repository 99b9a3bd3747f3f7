/*
 * Wraps a Bitmap that is either decoded from a PNG asset or freshly allocated. It hands out a
 * lazily made Painter whose Canvas draws into that bitmap. Failed loads give null instead of
 * throwing, so callers must check the result.
 */
package engine.platform;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import java.io.IOException;
import java.io.InputStream;

/**
 * A picture held as an android {@link Bitmap}: a PNG asset, or a blank image to draw into.
 */
public final class GameImage {
    /**
     * The quality setting, set by the game before it loads its packs.
     */
    public static boolean highQuality = true;

    private final Bitmap bitmap;
    /**
     * Made on the first getPainter and reused, so all drawing into this image goes through one
     * Painter.
     */
    private Painter painter = null;

    private GameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Reads the asset name + ".png" (name may hold a folder, e.g. "menu/btn"); null when it is
     * missing or not a picture.
     */
    public static GameImage load(String name) {
        try (InputStream in = AFAPP.getInstance().getAssets().open(name + ".png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it cannot decode, and that is passed on as null.
            return bitmap != null ? new GameImage(bitmap) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A transparent w x h image that getPainter draws into.
     */
    public static GameImage create(int w, int h) {
        // ARGB_8888 keeps per-pixel alpha, so pixels that are never drawn stay transparent.
        return new GameImage(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    public Painter getPainter() {
        if (painter == null) {
            painter = new Painter();
            painter.canvas = new Canvas(bitmap);
        }
        return painter;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * Frees the pixels; getBitmap().isRecycled() is then true.
     */
    public void release() {
        // After this the bitmap must not be drawn.
        bitmap.recycle();
    }
}
