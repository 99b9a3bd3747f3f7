/*
 * Drives the game to the state the other tests treat as the main menu (3). It checks the twelve
 * units and 41 items a new game builds, and that LoaderThread and WorkerThread hand steps 0 to 100
 * to their callback while their flag is still set and clear it only afterwards. It also checks
 * that recreating the activity keeps the static GameCanvas and shows its surface view again. The
 * game's statics outlive each test, so every test starts with Host.start and a wait for state 3.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Color;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A new game's roster and items come from menu.bin; the step loaders run a scene's
 * steps in order and then clear their flag; a recreated activity shows the running game. Names
 * sort the recreation first, while Robolectric still holds the receiver that the activity
 * registered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @Test
    public void rosterAndItemsFromMenuBin() {
        Host.start();
        Host.waitState(3);
        // Only unit 0 starts unlocked, and each unit's id equals its position in the vector.
        assertEquals(12, GameCanvas.units.size());
        for (int i = 0; i < 12; i++) {
            Unit unit = (Unit) GameCanvas.units.elementAt(i);
            assertEquals("unit " + i, i == 0, unit.unlocked);
            assertEquals(i, unit.id);
        }
        Unit first = (Unit) GameCanvas.units.elementAt(0); // R 1 0 3|40|1|0|300|30|110|4|||0|||1|150|织田信长
        assertEquals("织田信长 3 40 4 300", first.name + " " + first.type + " " + first.attack + " " + first.range + " " + first.hp);
        assertEquals("九鬼嘉隆", ((Unit) GameCanvas.units.elementAt(11)).name);
        assertEquals(41, GameCanvas.equipmentList.size());
        // Ids run 0 to 40 in list order, and no item starts owned.
        for (int i = 0; i < 41; i++) {
            assertEquals(i, ((Item) GameCanvas.equipmentList.elementAt(i)).id);
            assertFalse(((Item) GameCanvas.equipmentList.elementAt(i)).owned);
        }
        assertEquals("木刀 4 5 100", item(0)); // the shop's order: weapons,
        assertEquals("草鞋 5 0 100", item(15)); // boots,
        assertEquals("头巾 6 0 150", item(24)); // hats,
        assertEquals("布衣 36 0 100", item(29)); // armour,
        assertEquals("城防修缮 37 0 200", item(40)); // consumables
    }

    private static String item(int i) {
        Item item = (Item) GameCanvas.equipmentList.elementAt(i);
        return item.name + " " + item.type + " " + item.attack + " " + item.price;
    }

    @Test
    public void loadersRunStepsInOrderThenClearTheFlag() {
        Host.start();
        Host.waitState(3);
        List<Integer> expected = new ArrayList<>();
        for (int step = 0; step <= 100; step++) {
            expected.add(step);
        }
        List<Integer> loaded = new ArrayList<>();
        GameCanvas.loading = true;
        // run() is called directly, so every step runs on this thread before the assertion. The
        // callback records -1 instead of the step once the flag is cleared, so the expected 0..100
        // list proves the flag stays set through step 100 and is cleared only after it.
        new LoaderThread(step -> loaded.add(GameCanvas.loading ? step : -1)).run();
        assertEquals(expected, loaded);
        assertFalse(GameCanvas.loading);
        List<Integer> released = new ArrayList<>();
        GameCanvas.threadRunning = true;
        new WorkerThread(step -> released.add(GameCanvas.threadRunning ? step : -1)).run();
        assertEquals(expected, released);
        assertFalse(GameCanvas.threadRunning);
    }

    @Test
    public void aRecreatedActivityShowsTheRunningGame() {
        Host.start();
        Host.waitState(3);
        GameCanvas game = MainMidlet.gameCanvas;
        // recreate() replaces the activity, but the static canvas must survive. Its surface view
        // must now be the first child of the new activity's FrameLayout.
        MainMidlet midlet = Host.midlet = Host.controller.recreate().get();
        assertSame(midlet, MainMidlet.instance);
        assertSame(game, MainMidlet.gameCanvas);
        assertSame(game.getSurfaceView(), ((FrameLayout) midlet.findViewById(R.id.FrameLayout)).getChildAt(0));
        // The screen is erased under the holder's monitor, so any colour later found at 400,240
        // comes from a frame drawn after the recreation.
        synchronized (game.getSurfaceView().getHolder()) {
            DisplayShadow.screen.eraseColor(Color.TRANSPARENT);
        }
        Host.waitFor(() -> DisplayShadow.screen.getPixel(400, 240) != Color.TRANSPARENT, 3000);
    }
}
