package engine.script;

/**
 * Marks an object that a scene script may address; it declares no methods.
 */
public interface MessageListener {
}
