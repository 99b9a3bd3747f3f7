/*
 * Creates script runners sized to a command count; each call gives a new ScriptRunner with that
 * many empty command slots.
 */
package engine.script;

/**
 * Makes the {@link ScriptRunner}s of a resource pack.
 */
public class ScriptFactory {
    public ScriptRunner create(int count) {
        return new ScriptRunner(count);
    }

    /**
     * The factory keeps nothing of its own, so there is nothing to free.
     */
    public void release() {
    }
}
