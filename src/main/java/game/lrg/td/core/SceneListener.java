/*
 * Implemented by screens that release in steps; one call per step lets progress follow the
 * release.
 */
package game.lrg.td.core;

/**
 * A screen that frees its resources in numbered steps; WorkerThread calls releaseStep for each
 * step in ascending order.
 */
public interface SceneListener {
    void releaseStep(int step);
}
