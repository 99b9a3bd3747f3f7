/*
 * Holds a fixed number of command slots filled by index, a position that prepare rewinds to 0, and
 * a target object. release drops both the commands and the target.
 */
package engine.script;

/**
 * Runs one script: the commands given with setCommand, from the first one after prepare, on the
 * object given to attach. Made by {@link ScriptFactory#create}.
 */
public class ScriptRunner {
    private String[] commands;
    /**
     * Index of the next command; only prepare changes it here.
     */
    private int next = 0;
    private Object target = null;

    ScriptRunner(int count) {
        // count fixes the slots, so an index outside 0..count-1 in setCommand throws.
        commands = new String[count];
    }

    public void setCommand(int index, String command) {
        commands[index] = command;
    }

    /**
     * Rewinds to the first command.
     */
    public void prepare() {
        next = 0;
    }

    /**
     * The object the commands act on: a Tower, or the BattleScene for the scene's own script.
     */
    public void attach(Object target) {
        this.target = target;
    }

    public void release() {
        // After this, setCommand throws because commands is null.
        commands = null;
        target = null;
    }
}
