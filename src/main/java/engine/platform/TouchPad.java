package engine.platform;

/**
 * A touch region that turns a touch point into a game key (see {@link BaseCanvas}).
 */
public interface TouchPad {
    /**
     * The game key at (x, y), or -1 for none.
     */
    int keyAt(int x, int y);
}
