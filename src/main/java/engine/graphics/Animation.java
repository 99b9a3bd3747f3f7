/*
 * Plays one animation id from a resource pack. The current action and frame index select an Action
 * stored in the pack's animationData under id << 16 | action. Its picture names become GameImages
 * lazily through the pack's imageCache. Frames advance only through update, so drawAnimated draws
 * the current frame before it steps. The fixed-point position set by setPosition is read only by
 * overlaps for view tests, while draw takes a plain pixel anchor from its caller. After release
 * clears the pack, lookups return null and nothing draws or overlaps.
 */
package engine.graphics;

import engine.platform.GameImage;
import engine.platform.Painter;
import engine.script.ScriptRunner;

/**
 * An animation of a resource pack: numbered actions, each a list of frames that play once (and
 * stay on the last frame) or loop; a frame is pictures drawn at offsets from the anchor. One
 * frame a tick, advanced by update(true), setAnimating(true) or drawAnimated. Positions are
 * fixed point (pixel << 8).
 */
public class Animation {
    public int type = 0;
    public byte layer = 0;
    /**
     * What the battle passes to update each tick; sprites animate unless told otherwise.
     */
    public boolean animating = true;
    /**
     * The script a map gave this sprite, or null.
     */
    public ScriptRunner script = null;
    /**
     * Nulled by release; find checks it before any lookup.
     */
    private SceneResources res;
    private final short id;
    private int action = 0;
    /**
     * Index into the current Action's frames; setPhase can move it past the end, and draw and
     * overlaps then show nothing.
     */
    private int frame = 0;
    /**
     * Fixed-point map position (pixel << 8), read by overlaps.
     */
    private int x = 0;
    private int y = 0;
    private boolean visible = true;

    /**
     * One action: whether it plays once, and per frame its pictures and their (dx, dy) offsets.
     */
    static final class Action {
        final boolean once;
        final String[][] pictures;
        final int[][] offsets;

        /**
         * Reads the tokens of a pack line "A id action once|loop frame ...".
         */
        Action(String[] tokens) {
            // Tokens 0 to 2 are the tag, the animation id and the action number, and frames start
            // at token 4. A line with no frame tokens therefore gives an action with zero frames.
            once = tokens[3].equals("once");
            pictures = new String[tokens.length - 4][];
            offsets = new int[tokens.length - 4][];
            for (int f = 0; f < pictures.length; f++) {
                // A lone - is a frame with no pictures. Otherwise parts split on +, so
                // "hero:3:-2+fx:0:0" gives pictures {hero, fx} and offsets {3, -2, 0, 0}.
                String[] parts = tokens[f + 4].equals("-") ? new String[0] : tokens[f + 4].split("\\+");
                pictures[f] = new String[parts.length];
                // Offsets are flat pairs, with dx at 2k and dy at 2k+1 for picture k.
                offsets[f] = new int[parts.length * 2];
                for (int k = 0; k < parts.length; k++) {
                    // A part that lacks :dx:dy throws while the pack loads.
                    String[] p = parts[k].split(":");
                    pictures[f][k] = p[0];
                    offsets[f][2 * k] = Integer.parseInt(p[1]);
                    offsets[f][2 * k + 1] = Integer.parseInt(p[2]);
                }
            }
        }
    }

    public Animation(SceneResources res, short id) {
        this.res = res;
        this.id = id;
    }

    /**
     * Action a of this animation; null when the pack does not define it or is released.
     */
    private Action find(int a) {
        // All animations of a pack share one table; id 3, action 1 gives key 0x30001.
        return res == null || res.animationData == null ? null : (Action) res.animationData.get(id << 16 | a);
    }

    /**
     * The picture, loaded on first use and kept in the pack's imageCache; null when missing.
     */
    private GameImage image(String picture) {
        // The cache belongs to the pack, so the animations of one pack load each picture name
        // once.
        SceneResources.Pack cache = res.imageCache;
        if (cache == null) {
            return null;
        }
        // Locking the cache keeps the check and the put together for threads that lock the same
        // cache.
        synchronized (cache) {
            // Tested with containsKey rather than a null check, so a missing picture is cached as
            // null and not loaded again.
            if (!cache.containsKey(picture)) {
                cache.put(picture, GameImage.load(picture));
            }
            return (GameImage) cache.get(picture);
        }
    }

    /**
     * Selects action a from its first frame.
     */
    public void setAction(int a) {
        // Restarts at frame 0 even when a is already the current action.
        action = a;
        frame = 0;
    }

    public void setState(int a) {
        setAction(a);
    }

    public void setFrame(int a) {
        setAction(a);
    }

    public int getState() {
        return action;
    }

    /**
     * Returns the action number, the same value as getState.
     */
    public int getFrame() {
        return getState();
    }

    /**
     * Moves to the next frame when advance is set: a looping action wraps to its first frame,
     * one that plays once stays on its last.
     */
    public void update(boolean advance) {
        // An undefined action never advances, so the frame stays where it is.
        Action act = find(action);
        if (advance && act != null) {
            // With 3 frames the index goes 0, 1, 2; a looping action then returns to 0, and an
            // action that plays once stays at 2.
            if (frame < act.pictures.length - 1) {
                frame++;
            } else if (!act.once) {
                frame = 0;
            }
        }
    }

    /**
     * Stores animating and, when it is true, advances one frame.
     */
    public void setAnimating(boolean animating) {
        // Passing false stores the flag and leaves the frame unchanged.
        this.animating = animating;
        update(animating);
    }

    public void drawAnimated(Painter p, int x, int y) {
        // The frame drawn is the one before the advance, unflipped and unclipped.
        draw(p, x, y, false, null);
        update(true);
    }

    /**
     * Restarts action a and marks the sprite animating without advancing a frame.
     */
    public void playSequence(int a) {
        setAction(a);
        animating = true;
    }

    /**
     * True on the last frame of the action.
     */
    public boolean isFrameEnd() {
        // An undefined action is never at its end, and an action with no frames always is.
        Action act = find(action);
        return act != null && frame >= act.pictures.length - 1;
    }

    public boolean isDone() {
        return isFrameEnd();
    }

    /**
     * 1 for an action that plays once, 0 for one that loops (or is not defined).
     */
    public int getFrameCount() {
        Action act = find(action);
        return act != null && act.once ? 1 : 0;
    }

    /**
     * The same value as getFrameCount, not the frame index.
     */
    public int getPhase() {
        return getFrameCount();
    }

    /**
     * Shows frame n of the action.
     */
    public void setPhase(int n) {
        // n is not range-checked. Past the last frame, draw shows nothing, and update moves a
        // looping action back to 0 while one that plays once stays put.
        frame = n;
    }

    /**
     * Draws the current frame's pictures at anchor (x, y), in order; flip mirrors them about x;
     * clip {x, y, w, h} or null.
     */
    public void draw(Painter p, int x, int y, boolean flip, short[] clip) {
        Action act = find(action);
        if (!visible || act == null || frame >= act.pictures.length) {
            return;
        }
        int[] offsets = act.offsets[frame];
        for (int k = 0; k < act.pictures[frame].length; k++) {
            GameImage img = image(act.pictures[frame][k]);
            if (img != null) {
                int w = img.getWidth();
                int h = img.getHeight();
                // When flipped, the picture's right edge lands at x - dx: with x 100, dx 10 and
                // width 20, it is drawn at 70.
                int dx = flip ? x - offsets[2 * k] - w : x + offsets[2 * k];
                // Transform 2 is the plain mirror; the clip is applied to each picture separately.
                Painter.drawRegion(p, img, dx, y + offsets[2 * k + 1], 0, 0, w, h, flip ? 2 : 0, clip);
            }
        }
    }

    /**
     * Whether a picture of the current frame, placed at the position, overlaps the map
     * rectangle from (left, top) to (right, bottom).
     */
    boolean overlaps(int left, int top, int right, int bottom) {
        Action act = find(action);
        if (!visible || act == null || frame >= act.pictures.length) {
            return false;
        }
        for (int k = 0; k < act.pictures[frame].length; k++) {
            GameImage img = image(act.pictures[frame][k]);
            // The position is shifted out of fixed point; offsets are not mirrored here, so the
            // test uses the unflipped layout.
            int l = (x >> 8) + act.offsets[frame][2 * k];
            int t = (y >> 8) + act.offsets[frame][2 * k + 1];
            // Edges are exclusive: a picture ending exactly at left does not count. A missing
            // picture never overlaps.
            if (img != null && l < right && l + img.getWidth() > left && t < bottom && t + img.getHeight() > top) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills out with {dx, dy, w, h} of the first picture of action n's first frame, relative
     * to the anchor; all 0 when there is none.
     */
    public void getRect(int[] out, int n) {
        // Looks up action n directly, not the current action.
        Action act = find(n);
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        // Needs a first frame with at least one picture, or the rect stays all zero. A missing
        // image keeps the offset but leaves the size at 0.
        if (act != null && act.pictures.length > 0 && act.pictures[0].length > 0) {
            out[0] = act.offsets[0][0];
            out[1] = act.offsets[0][1];
            GameImage img = image(act.pictures[0][0]);
            if (img != null) {
                out[2] = img.getWidth();
                out[3] = img.getHeight();
            }
        }
    }

    public void copyBounds(int[] out, int n) {
        getRect(out, n);
    }

    /**
     * Fixed point: pixel 12 is 12 << 8 = 3072.
     */
    public void setPosition(int fx, int fy) {
        x = fx;
        y = fy;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Ends and frees the sprite's script, if it has one.
     */
    public void stopScript() {
        // Nulling the field after release makes a second call do nothing.
        if (script != null) {
            script.release();
            script = null;
        }
    }

    /**
     * Lets go of the pack; the animation draws nothing after this.
     */
    public void release() {
        // The pack itself is not freed; its tables stay with the SceneResources.
        res = null;
    }
}
