/*
 * Holds one static antialiased Paint for all text, so a size set by setTextSize applies to every
 * later measure, wrap and draw. wrapText fits lines with that Paint's breakText. The draw calls
 * offset by the ascent so callers place text by its top edge. The instance exists only for the
 * per-frame update hook; all the work is done in static methods.
 */
package engine.platform;

import android.graphics.Paint;
import java.util.ArrayList;

/**
 * Draws, measures and wraps text with one android {@link Paint}, whose text size the game sets.
 */
public final class TextRenderer {
    /**
     * Set by init; BaseCanvas calls its update after every frame.
     */
    public static TextRenderer instance = null;

    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static void init() {
        instance = new TextRenderer();
    }

    /**
     * Called after every frame; nothing is kept between frames, so there is nothing to do.
     */
    public void update() {
    }

    public static void setTextSize(float size) {
        paint.setTextSize(size);
    }

    /**
     * Splits text into lines at most width pixels wide. '|' starts a new line. A line breaks at
     * its last space when it has one, else between characters (as Chinese text does).
     */
    public static String[] wrapText(String text, int width) {
        ArrayList<String> lines = new ArrayList<String>();
        // The -1 limit keeps empty segments, so "a||b" gives a blank line between a and b.
        for (String rest : text.split("\\|", -1)) {
            do {
                // breakText counts how many leading characters fit within width.
                int end = paint.breakText(rest, true, width, null);
                int next = end;
                if (end < rest.length()) {
                    // Searches back from the cut for a space: for "ab cd" cut at 4, the space at 2
                    // gives the line "ab", and the next line starts at "cd".
                    int space = rest.lastIndexOf(' ', end);
                    // A space at index 0 is not used as a break point.
                    if (space > 0) {
                        end = space;
                        next = space + 1;
                    } else if (end == 0) {
                        end = 1;
                        next = 1;
                    }
                }
                lines.add(rest.substring(0, end));
                rest = rest.substring(next);
            } while (rest.length() > 0);
        }
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Draws s in colour argb with the top of its line at y.
     */
    public static void drawText(Painter p, String s, int x, int y, int argb) {
        paint.setColor(argb);
        // Canvas.drawText puts the baseline at y. The ascent is negative, so subtracting it lowers
        // the baseline until the top of the line sits at y.
        p.canvas.drawText(s, x, y - paint.ascent(), paint);
    }

    /**
     * As drawText, inside clip {x, y, w, h}.
     */
    public static void drawText(Painter p, String s, int x, int y, int argb, short[] clip) {
        // save pushes a state and clips; the restore after the draw drops that clip.
        Painter.save(p, clip);
        drawText(p, s, x, y, argb);
        p.canvas.restore();
    }

    public static void drawString(Painter p, String s, int x, int y, int argb) {
        drawText(p, s, x, y, argb);
    }

    public static void drawStringClipped(Painter p, String s, int x, int y, int argb, short[] clip) {
        drawText(p, s, x, y, argb, clip);
    }

    public static int measureText(String s) {
        // The float width is truncated toward zero.
        return (int) paint.measureText(s);
    }

    public static int stringWidth(String s) {
        return measureText(s);
    }

    /**
     * The distance between two lines of text, in pixels.
     */
    public static int lineHeight() {
        // Rounded up, so the step between lines is never less than the font's spacing.
        return (int) Math.ceil(paint.getFontSpacing());
    }
}
