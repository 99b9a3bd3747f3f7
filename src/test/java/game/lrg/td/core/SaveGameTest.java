/*
 * Changes a unit, items, gold and level progress away from their new-game values and writes them
 * with GameCanvas.saveGame. It then wipes the statics as a fresh start would and reloads them by
 * calling GameCanvas's private loadGame and refreshUnitInfo through reflection, in run()'s order.
 * A text snapshot of the roster, the five item lists and the progress arrays must be the same
 * before the save and after the reload.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The save file that saveGame writes reads back through the start's own load path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveGameTest {
    @Test
    public void progressSurvivesRestart() throws Exception {
        Host.start();
        Host.waitState(3);
        // paused stays set while the statics are changed, saved and wiped, and is cleared only
        // before the final snapshot.
        GameCanvas.paused = true;
        Unit unit = (Unit) GameCanvas.units.elementAt(3);
        // Unit 3 starts locked and item 5 unowned in a new game, so these values can only come
        // back through the save.
        unit.unlocked = unit.inTeam = true;
        unit.slot = 2;
        unit.level = 4;
        unit.experience = 77;
        unit.equipIds[0] = 5;
        ((Item) GameCanvas.equipmentList.elementAt(5)).owned = true;
        GameCanvas.equippedWeapons.add(new Item(7));
        GameCanvas.gold = 4321;
        GameCanvas.unlockedLevels[4] = 1;
        GameCanvas.levelStars[3] = 3;
        GameCanvas.bestScores[3] = 999;
        String before = snapshot();
        GameCanvas.saveGame();

        // A restart: empty roster, lists and progress, then what run() does when a save exists.
        GameCanvas.units.clear();
        for (Vector<?> list : lists()) list.clear();
        GameCanvas.gold = 500;
        Arrays.fill(GameCanvas.unlockedLevels, (byte) 0);
        Arrays.fill(GameCanvas.levelStars, (byte) 0);
        Arrays.fill(GameCanvas.bestScores, 0);
        // loadGame must report a save found by returning true.
        assertTrue((Boolean) call("loadGame"));
        call("refreshUnitInfo", MainMidlet.gameCanvas.menuReader);
        GameCanvas.paused = false;
        assertEquals(before, snapshot());
    }

    private static Vector<?>[] lists() {
        return new Vector<?>[] { GameCanvas.equipmentList, GameCanvas.equippedWeapons, GameCanvas.equippedArmor,
                GameCanvas.equippedHats, GameCanvas.equippedBoots };
    }

    private static String snapshot() {
        StringBuilder s = new StringBuilder();
        for (Object o : GameCanvas.units) {
            Unit u = (Unit) o;
            s.append(String.join(",", u.name, "" + u.id, "" + u.unlocked, "" + u.inTeam, "" + u.slot, "" + u.level,
                    "" + u.experience, "" + u.attack, "" + u.hp, Arrays.toString(u.equipIds))).append('\n');
        }
        for (Vector<?> list : lists()) {
            for (Object o : list) {
                Item i = (Item) o;
                s.append(String.join(",", i.name, "" + i.id, "" + i.owned, "" + i.price, "" + i.icon, "" + i.hp)).append('\n');
            }
            // The separator after each list means an item that moved to another list changes the
            // snapshot.
            s.append("--\n");
        }
        return s + Arrays.toString(GameCanvas.unlockedLevels) + Arrays.toString(GameCanvas.levelStars)
                + Arrays.toString(GameCanvas.bestScores) + " gold " + GameCanvas.gold;
    }

    /** GameCanvas's private static load steps, as run() calls them at the start. */
    private static Object call(String name, Object... args) throws Exception {
        // The first declared method with this name is taken, whatever its parameters. invoke gets
        // null as its target because the steps are static.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
