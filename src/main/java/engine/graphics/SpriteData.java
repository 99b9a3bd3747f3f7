/*
 * A plain data holder with public fields: visible is an int flag defaulting to 1, and commands
 * stays null unless set.
 */
package engine.graphics;

/**
 * One sprite that a map places: type 0 is a plain animation, any other type a scripted Tower;
 * position in pixels; commands are its script (the map's first entry holds the scene script).
 */
public class SpriteData {
    public int type = 0;
    public short animationId = 0;
    public int x = 0;
    public int y = 0;
    public int action = 0;
    public int frame = 0;
    public int visible = 1;
    public String[] commands = null;
}
