/*
 * Holds the single current battle map as static state. loadMap copies a layout's grid and tile
 * size from a pack and derives the map size in pixels. tileAt maps fixed-point positions to tile
 * codes. A view rectangle, sized by prepare and moved by setViewport, is tested against sprites'
 * current frames through Animation.overlaps.
 */
package engine.graphics;

import engine.platform.BaseCanvas;
import java.util.Vector;

/**
 * The battle map: its tile grid from a pack's layouts, its size in pixels, and the view (origin
 * in map pixels, screen-sized) that decides which sprites are worth drawing.
 */
public final class Display {
    /**
     * Map size in pixels, 0 until loadMap runs.
     */
    public static int width = 0;
    public static int height = 0;
    public static int scale = 1;
    private static int[][] tiles = null;
    private static int tileWidth = 0;
    private static int tileHeight = 0;
    private static int viewX = 0;
    private static int viewY = 0;
    private static int viewWidth = 0;
    /**
     * Only prepare sets the view size; reset leaves it as it is.
     */
    private static int viewHeight = 0;

    /**
     * A map layout of a pack: rows x cols tile codes of tileWidth x tileHeight pixels.
     */
    static final class Layout {
        final int[][] tiles;
        final int tileWidth;
        final int tileHeight;

        Layout(int cols, int rows, int tileWidth, int tileHeight) {
            // Indexed [row][col], so tiles.length is the row count.
            tiles = new int[rows][cols];
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    /**
     * Forgets the map and the view origin.
     */
    public static void reset() {
        tiles = null;
        width = 0;
        height = 0;
        viewX = 0;
        viewY = 0;
    }

    /**
     * Loads the layout of level from mapData (the packs have one layout per level, whatever the
     * subLevel). bg and fg get no sprites; sprites gets one entry, the holder of the scene
     * script, with no commands.
     */
    public static void loadMap(int level, int subLevel, Vector<Object> bg, Vector<Object> fg, Vector<Object> sprites,
            SceneResources.Pack mapData) {
        // Two lookups: the level's Integer key gives a layout name, and that name gives the
        // Layout. A level with no L line, or one naming a missing layout, leaves layout null, and
        // the next line throws.
        Layout layout = (Layout) mapData.get(mapData.get(level));
        tiles = layout.tiles;
        tileWidth = layout.tileWidth;
        tileHeight = layout.tileHeight;
        // The width comes from row 0; 20 columns of 16 pixels give a width of 320.
        width = tiles[0].length * tileWidth;
        height = tiles.length * tileHeight;
        // The added SpriteData keeps its defaults; only its commands are set, to an empty array.
        SpriteData script = new SpriteData();
        script.commands = new String[0];
        sprites.addElement(script);
    }

    /**
     * The code of the tile under the fixed-point map position (pixel << 8); -1 off the map.
     */
    public static int tileAt(int fx, int fy) {
        // The shift drops the 8 fraction bits: fx 0x1480 is pixel 20, which is column 1 for
        // 16-pixel tiles.
        int x = fx >> 8;
        int y = fy >> 8;
        // Negative pixels are caught here, before integer division would round them toward zero
        // into tile 0.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return -1;
        }
        return tiles[y / tileHeight][x / tileWidth];
    }

    /**
     * Moves the view's top-left corner to map pixel (x, y).
     */
    public static void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Whether a picture of the sprite's current frame lies in the view.
     */
    public static boolean isVisible(Animation sprite) {
        // The view is in map pixels, which matches the pixel position overlaps computes from the
        // sprite's fixed-point one.
        return sprite.overlaps(viewX, viewY, viewX + viewWidth, viewY + viewHeight);
    }

    /**
     * Sizes the view to the screen, before the battle starts.
     */
    public static void prepare() {
        // Copies the screen size at call time; later screen changes need another call.
        viewWidth = BaseCanvas.screenWidth;
        viewHeight = BaseCanvas.screenHeight;
    }

    public static void release() {
        reset();
    }
}
