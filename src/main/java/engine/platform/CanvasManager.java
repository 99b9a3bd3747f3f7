/*
 * A single static slot that setCurrent replaces; getCurrent returns null before the first set.
 */
package engine.platform;

/**
 * Holds the {@link BaseCanvas} that receives the activity's input and lifecycle events.
 */
public final class CanvasManager {
    private static BaseCanvas current = null;

    public static BaseCanvas getCurrent() {
        return current;
    }

    public static void setCurrent(BaseCanvas canvas) {
        current = canvas;
    }
}
