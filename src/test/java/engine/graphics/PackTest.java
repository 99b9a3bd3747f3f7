/*
 * Checks scene.bin through SceneResources, SceneData, Animation and Display the way the battle
 * uses them. Setup starts MainMidlet under Robolectric only once per process, then loads scene.bin
 * afresh for every test. The tests cover record fields and child references, button rectangles,
 * and when play-once and looping actions report their end. They also cover tile lookups on the
 * maps of levels 0 and 4.
 */
package engine.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.data.BitReader;
import engine.data.SceneData;
import engine.platform.AFAPP;
import game.lrg.td.core.MainMidlet;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Scene.bin, read as the battle reads it, gives its records, references, animation
 * rects and action ends, and the tile under a point of a level's map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackTest {
    private SceneResources scene;

    @Before
    public void load() {
        // Once AFAPP has an instance the activity is not rebuilt, so the app is set up once for
        // all tests.
        if (AFAPP.getInstance() == null) {
            // Gives every media source a 1000 ms length so players prepared from assets have media
            // info under the shadow.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            Robolectric.buildActivity(MainMidlet.class).setup();
        }
        scene = new SceneResources("scene.bin", true);
    }

    @Test
    public void recordsAndReferences() {
        SceneData data = new SceneData(scene);
        BitReader hero = data.getRecord(4, 0); // R 4 0 0|织田信长|@2.0
        assertEquals("织田信长", hero.getString(1));
        BitReader tower = hero.getChild(2); // R 2 0 80|40|...|24|||织田信长||150|0|1|10|-1||0
        assertEquals(80, tower.getInt(0));
        assertEquals(-1, tower.getInt(21));
        assertEquals("织田信长", tower.getString(15));
        // getChild follows a column's reference; here column 1 resolves to the value 40.
        assertEquals(40, tower.getChild(1).getValue());
        // An empty column has no child and reads as an empty string.
        assertNull(tower.getChild(13));
        assertEquals("", tower.getString(13));
        // A text column read as a number gives 0.
        assertEquals(0, tower.getInt(15));
        assertNull(hero.getChild(3));
        // A row beyond the table gives null rather than throwing.
        assertNull(data.getRecord(4, 999));
    }

    @Test
    public void rectsOfButtons() {
        Animation anim = new Animation(scene, (short) 64);
        int[] rect = new int[4];
        anim.getRect(rect, 1); // the result screen's continue button
        assertArrayEquals(new int[] { 210, 120, 150, 60 }, rect);
        new Animation(scene, (short) 77).copyBounds(rect, 2); // pause menu, first picture of a frame of five
        assertArrayEquals(new int[] { -120, -80, 240, 60 }, rect);
        // An index the animation lacks overwrites the array with zeros, replacing the earlier
        // rect.
        anim.getRect(rect, 9);
        assertArrayEquals(new int[4], rect);
    }

    @Test
    public void onceActionFinishesLoopNever() {
        Animation tower = new Animation(scene, (short) 20);
        tower.playSequence(0); // attack: 4 frames, once
        // Three updates step through frames 1 to 3 of 4; the end is reported only on the fourth
        // frame, and it stays reported after a further update.
        for (int tick = 0; tick < 3; tick++) {
            assertFalse(finished(tower));
            tower.update(true);
        }
        assertTrue(finished(tower));
        tower.update(true);
        assertTrue(finished(tower));
        tower.setAction(8); // idle: 1 frame, loop
        // A looping action is never reported finished, even with a single frame.
        for (int tick = 0; tick < 5; tick++) {
            assertFalse(finished(tower));
            tower.update(true);
        }
        Animation status = new Animation(scene, (short) 0); // 10 frames, loop: wraps to the first
        // Nine updates bring a 10-frame loop to its last frame; the tenth wraps to the first and
        // clears isFrameEnd.
        for (int tick = 0; tick < 9; tick++) {
            status.update(true);
        }
        assertTrue(status.isFrameEnd());
        status.update(true);
        assertFalse(status.isFrameEnd());
    }

    /** What the battle takes for "a play-once action has finished". */
    private static boolean finished(Animation a) {
        return a.isFrameEnd() && a.getFrameCount() == 1;
    }

    @Test
    public void tileAtReadsTheLevelMap() {
        Vector<Object> sprites = new Vector<>();
        // Level 0's map holds one sprite and is 40 by 24 tiles of 40 px, so 1600 by 960 pixels.
        Display.loadMap(0, 0, new Vector<>(), new Vector<>(), sprites, scene.mapData);
        assertEquals(1, sprites.size());
        assertEquals(40 * 40, Display.width);
        assertEquals(24 * 40, Display.height);
        assertEquals(0, Display.tileAt(0, 0));
        // tileAt takes pixels shifted left by 8 bits; x 39, y 479 lies in column 0, row 11.
        assertEquals(1, Display.tileAt(39 << 8, (11 * 40 + 39) << 8)); // the road at the left edge
        assertEquals(98, Display.tileAt(40 << 8, 400 << 8)); // a build spot beside it
        // Pixel (1500, 500) is the centre of column 37, row 12.
        assertEquals(99, Display.tileAt((37 * 40 + 20) << 8, (12 * 40 + 20) << 8)); // the castle
        // Negative coordinates and the far edges, x 1600 or y 960, give -1.
        assertEquals(-1, Display.tileAt(-1, 0));
        assertEquals(-1, Display.tileAt(1600 << 8, 0));
        assertEquals(-1, Display.tileAt(0, 960 << 8));
        Display.loadMap(4, 0, new Vector<>(), new Vector<>(), sprites, scene.mapData); // level 4 uses map 1
        // Pixel (40, 120) is column 1, row 3 of map 1.
        assertEquals(98, Display.tileAt(40 << 8, 120 << 8));
    }
}
