/*
 * Plays real battles through Host input. Three build-bar drags place towers, then a tap at (130,
 * 436) runs the battle. The test waits up to 90 s for the outcome and then for the result screen's
 * timer to pass 65 before tapping continue at (685, 390). Victory is checked with full castle life
 * and a card one point short of levelling; defeat is checked with no towers.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.platform.FileStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The end of a battle played in real time at double speed: victory with three towers,
 * defeat with none; the result screen's continue shares experience, saves and goes back to stage
 * select.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleEndTest {
    @Test
    public void victoryLevelsUpTheTeamUnlocksTheNextLevelAndSaves() throws Exception {
        BattleScene b = BattleTest.fresh();
        Host.drag(BattleTest.FOOT[0], BattleTest.FOOT[1], 180, 180);
        Host.drag(BattleTest.ARCHER[0], BattleTest.ARCHER[1], 180, 220);
        Host.drag(BattleTest.FOOT[0], BattleTest.FOOT[1], 100, 220);
        Host.tap(130, 436);
        Host.waitFor(() -> BattleScene.victory, 90000);
        Host.waitFor(() -> b.resultTimer > 65, 10000);
        Host.shot("battle_victory");
        assertEquals(10, b.life);
        Unit card = (Unit) GameCanvas.units.elementAt(0);
        int level = card.level;
        // levelCost(level) * 480 is the experience for the next level, so any share of at least
        // one point reaches it.
        card.experience = BattleScene.levelCost(level) * 480 - 1; // one point short of its next level
        Host.tap(685, 390); // continue
        Host.waitState(12);
        assertEquals(level + 1, card.level);
        // Victory also unlocks the second card and level 1, and the save 'Sengoku' records 1 at
        // index 1.
        assertTrue(((Unit) GameCanvas.units.elementAt(1)).unlocked);
        assertEquals(1, GameCanvas.unlockedLevels[1]);
        assertEquals(1, FileStore.read("Sengoku")[1]);
    }

    @Test
    public void enemiesAtTheCastleTakeItsLifeToDefeat() throws Exception {
        BattleScene b = BattleTest.fresh();
        Host.tap(130, 436);
        Host.waitFor(() -> b.life < 10, 60000);
        // Losing life does not end the battle; defeat comes only once life reaches 0.
        assertFalse(b.defeat);
        Host.waitFor(() -> b.defeat, 90000);
        Host.waitFor(() -> b.resultTimer > 65, 10000);
        Host.shot("battle_defeat");
        assertEquals(0, b.life);
        assertFalse(BattleScene.victory);
        Unit card = (Unit) GameCanvas.units.elementAt(0);
        int experience = card.experience;
        Host.tap(685, 390);
        Host.waitState(12);
        // Defeat still shares the final score across the unlocked slots, e.g. 300 over 3 slots
        // gives 100 each; integer division drops any remainder.
        assertEquals(experience + b.finalScore / b.unlockedSlots, card.experience);
    }
}
