/*
 * Implemented by screens that build in steps; one call per step lets progress follow the build.
 */
package game.lrg.td.core;

/**
 * A screen that builds its resources in numbered steps; LoaderThread calls loadStep for each
 * step in ascending order.
 */
public interface Loader {
    void loadStep(int step);
}
