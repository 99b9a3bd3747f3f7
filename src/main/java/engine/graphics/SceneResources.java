/*
 * Parses a resource pack asset line by line in the constructor, so an instance is fully loaded or
 * the constructor throws. Records go through SceneData.add. Actions are built as Animation.Action
 * under id << 16 | action. M lines create layouts and T lines fill them row by row, so each T line
 * must come after its M line. Other classes read these public tables directly; imageCache starts
 * empty and fills as animations draw.
 */
package engine.graphics;

import engine.data.SceneData;
import engine.platform.AFAPP;
import engine.platform.GameImage;
import engine.script.ScriptFactory;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A resource pack read from an asset: its records (sceneData), animations (animationData), map
 * layouts (mapData), the pictures its animations have loaded (imageCache) and a script factory.
 * The pack is UTF-8 text, one entry a line; '#' starts a comment line, blank lines are skipped:
 * <pre>
 * R table row f0|f1|...                 a record (see SceneData.add)
 * A id action once|loop frame ...       an action; frame = pic:dx:dy[+pic:dx:dy...] or -
 * M map cols rows tileW tileH           a map layout, then its rows:
 * T map row c0 c1 ...                   tile codes of one row
 * L level map                           the layout a level uses
 * </pre>
 */
public class SceneResources {
    public SceneData sceneData;
    public Pack mapData = new Pack();
    public Pack animationData = new Pack();
    public Pack imageCache = new Pack();
    public ScriptFactory scriptFactory = new ScriptFactory();

    /**
     * Reads the asset name; hq is the quality setting, which the pictures do not depend on.
     */
    public SceneResources(String name, boolean hq) {
        // Built while this.sceneData is still null, so it gets its own record map rather than
        // sharing one.
        sceneData = new SceneData(this);
        // try-with-resources closes the asset stream however the parse ends.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                AFAPP.getInstance().getAssets().open(name), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] t = line.split("\\s+");
                switch (t[0]) {
                    case "R":
                        // R lines are split again with a limit of 4, so the field text keeps any
                        // spaces it contains.
                        t = line.split("\\s+", 4);
                        // A record line with no field text gets a single absent field.
                        sceneData.add(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t.length > 3 ? t[3] : "");
                        break;
                    case "A":
                        // The key matches the one Animation.find uses; a repeated id and action
                        // replaces the earlier entry.
                        animationData.put(Integer.parseInt(t[1]) << 16 | Integer.parseInt(t[2]), new Animation.Action(t));
                        break;
                    case "M":
                        // Layouts are keyed by the map name as a String and levels by Integer, so
                        // both share one table without clashing.
                        mapData.put(t[1], new Display.Layout(Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                                Integer.parseInt(t[4]), Integer.parseInt(t[5])));
                        break;
                    case "T":
                        // The row's length is the column count from the M line; extra tokens are
                        // ignored and missing ones throw.
                        int[] row = ((Display.Layout) mapData.get(t[1])).tiles[Integer.parseInt(t[2])];
                        for (int c = 0; c < row.length; c++) {
                            row[c] = Integer.parseInt(t[c + 3]);
                        }
                        break;
                    case "L":
                        // Maps the level to the layout name, which Display.loadMap then follows.
                        mapData.put(Integer.valueOf(t[1]), t[2]);
                        break;
                    // Unknown tags are ignored.
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // Read failures surface as an unchecked exception; malformed numbers throw
            // NumberFormatException as well.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One table of a pack; release() empties it and frees the pictures it holds.
     */
    public static final class Pack extends HashMap<Object, Object> {
        public void release() {
            // Only GameImage values are recycled, and a null cached for a missing picture is
            // skipped by instanceof; clear then drops every entry.
            for (Object value : values()) {
                if (value instanceof GameImage) {
                    ((GameImage) value).release();
                }
            }
            clear();
        }
    }
}
