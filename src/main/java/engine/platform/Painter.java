/*
 * Wraps a Canvas that other classes of the package assign, and draws through static helpers. These
 * share one picture Paint, one fill Paint and one Matrix. Picture draws build a transform from the
 * code tables and apply it between save and restore, so they leave the canvas state as they found
 * it. setClip instead resets the save stack to its base level and leaves a new clip in place.
 */
package engine.platform;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws on an android {@link Canvas}: the surface's canvas, which {@link GameSurface} swaps in
 * each frame, or the canvas of a {@link GameImage}. The drawing calls are static and take the
 * painter first.
 */
public final class Painter {
    /**
     * Mirror flag and clockwise rotation of the J2ME-style transform codes 0..7: 0 none,
     * 1 mirror+180, 2 mirror, 3 rotate 180, 4 mirror+270, 5 rotate 90, 6 rotate 270, 7 mirror+90.
     */
    private static final boolean[] MIRRORED = { false, true, true, false, true, false, false, true };
    private static final int[] DEGREES = { 0, 180, 0, 180, 270, 90, 270, 90 };

    /**
     * Draws the pictures; its alpha, set by setAlpha, applies to the pictures drawn next.
     */
    private static final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private static final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Matrix matrix = new Matrix();

    /**
     * Package-private, so only engine.platform classes assign it; it is null in a new Painter.
     */
    Canvas canvas;

    public Canvas getCanvas() {
        return canvas;
    }

    public static void fillRect(Painter p, int x, int y, int w, int h, int argb) {
        fillPaint.setColor(argb);
        p.canvas.drawRect(x, y, x + w, y + h, fillPaint);
    }

    /**
     * Fills the pie of the oval in the box; angles in degrees, clockwise from 3 o'clock.
     */
    public static void fillArc(Painter p, int x, int y, int w, int h, int start, int sweep, int argb) {
        fillPaint.setColor(argb);
        // useCenter true draws a pie wedge; start 270 with sweep 90 fills the top-right quarter.
        p.canvas.drawArc(x, y, x + w, y + h, start, sweep, true, fillPaint);
    }

    public static void drawImage(Painter p, GameImage img, int x, int y, int transform) {
        // Draws the whole picture; the transform must be 0..7, and any other code throws on the
        // table lookup.
        drawRegion(p, img, x, y, 0, 0, img.getWidth(), img.getHeight(), transform);
    }

    /**
     * Draws the region (sx, sy, sw, sh) of img transformed, with the top-left corner of the result
     * at (dx, dy).
     */
    public static void drawRegion(Painter p, GameImage img, int dx, int dy, int sx, int sy, int sw, int sh,
            int transform) {
        // Mirrors first and then rotates, both about the origin, matching the pairs in the tables.
        matrix.setScale(MIRRORED[transform] ? -1 : 1, 1);
        matrix.postRotate(DEGREES[transform]);
        // Mapping the source box through the mirror and rotation gives its new bounds, which may
        // be negative: the mirror of a 20x10 region spans x from -20 to 0.
        RectF bounds = new RectF(0, 0, sw, sh);
        matrix.mapRect(bounds);
        // Subtracting that corner puts the result's top-left at (dx, dy); for the mirror, 20 is
        // added, so x 0..20 maps to dx..dx+20.
        matrix.postTranslate(dx - bounds.left, dy - bounds.top);
        // save and restore keep the concatenated matrix out of later draws.
        p.canvas.save();
        p.canvas.concat(matrix);
        // The source rectangle fills (0, 0, sw, sh) in the transformed space.
        p.canvas.drawBitmap(img.getBitmap(), new Rect(sx, sy, sx + sw, sy + sh), new Rect(0, 0, sw, sh), imagePaint);
        p.canvas.restore();
    }

    /**
     * As the 9-argument drawRegion, inside clip {x, y, w, h}; a null clip draws unclipped.
     */
    public static void drawRegion(Painter p, GameImage img, int dx, int dy, int sx, int sy, int sw, int sh,
            int transform, short[] clip) {
        // save pushes a state and applies the clip, the nested draw pushes and pops its own state,
        // and the restore below pops the clip.
        save(p, clip);
        drawRegion(p, img, dx, dy, sx, sy, sw, sh, transform);
        p.canvas.restore();
    }

    public static void drawRegionClipped(Painter p, GameImage img, int dx, int dy, int sx, int sy, int sw, int sh,
            int transform, short[] clip) {
        drawRegion(p, img, dx, dy, sx, sy, sw, sh, transform, clip);
    }

    /**
     * Saves the canvas state and clips to clip {x, y, w, h} when it is not null; the caller
     * restores.
     */
    static void save(Painter p, short[] clip) {
        p.canvas.save();
        if (clip != null) {
            // clipRect intersects with the current clip, so it can only narrow it.
            p.canvas.clipRect(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
        }
    }

    /**
     * Replaces the clip of the following draws with the rectangle from (left, top) to
     * (right, bottom).
     */
    public static void setClip(Painter p, int left, int top, int right, int bottom) {
        // restoreToCount(1) pops every saved state, dropping earlier clips and any transform left
        // unrestored. The new clip therefore replaces the old one instead of being intersected
        // with it.
        p.canvas.restoreToCount(1);
        p.canvas.save();
        p.canvas.clipRect(left, top, right, bottom);
    }

    public static void clipRect(Painter p, int left, int top, int right, int bottom) {
        setClip(p, left, top, right, bottom);
    }

    /**
     * Sets the alpha (the top byte of argb) of the pictures drawn next; 0xFF000000 restores
     * opaque drawing.
     */
    public static void setAlpha(int argb) {
        // The unsigned shift keeps the byte positive: 0x80FFFFFF gives 128, not a negative number.
        imagePaint.setAlpha(argb >>> 24);
    }

    public static void setColor(int argb) {
        // Only the alpha byte of argb is used.
        setAlpha(argb);
    }
}
