/*
 * Drives the battle HUD by tapping screen points through Host, starting each test from
 * BattleTest.fresh. The pause button at (43, 436) opens a column at x 400: resume at y 120,
 * restart 190, help 260, quit 330. Restart and quit ask through an Android dialog; its title is
 * read with Robolectric's shadow before Host.answer confirms it. Other taps cover the minimap
 * toggle at (217, 436) and the HUD items at (300, 40) and (475, 40).
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle's menus through the start: the pause menu (resume, restart, help pages, quit
 * the level), the minimap and the gold-bag and armour items. The help pages page forward
 * past page 0 and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleMenuTest {
    @Test
    public void pauseMenuResumes() throws Exception {
        BattleTest.fresh();
        Host.tap(43, 436);
        Host.shot("battle_menu");
        assertTrue(BattleScene.menuOpen);
        assertTrue(BattleScene.paused);
        Host.tap(400, 120);
        assertFalse(BattleScene.menuOpen);
        assertFalse(BattleScene.paused);
    }

    @Test
    public void pauseMenuRestartsTheLevelAfterAsking() throws Exception {
        BattleScene b = BattleTest.fresh();
        Host.drag(BattleTest.FOOT[0], BattleTest.FOOT[1], 180, 180);
        // Placing the foot tower spends 60 of the starting 200 gold.
        assertEquals(140, b.gold);
        Host.tap(43, 436);
        Host.tap(400, 190);
        assertEquals("是否重新开始？", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(true);
        // Restart removes the placed unit and puts gold back to 200.
        assertEquals(0, b.units.size());
        assertEquals(200, b.gold);
        assertFalse(BattleScene.menuOpen);
        assertFalse(BattleScene.paused);
    }

    @Test
    public void helpPagesPageForwardAndBackThenSkip() throws Exception {
        BattleScene b = BattleTest.fresh();
        Host.tap(43, 436);
        Host.tap(400, 260);
        assertTrue(b.introActive);
        // A swipe from x 600 to 200 moves forward one page; two reach page 2, and one the other
        // way returns to page 1.
        swipe(b, 600, 200);
        swipe(b, 600, 200);
        Host.shot("battle_help");
        assertEquals(2, b.introPage);
        swipe(b, 200, 600);
        assertEquals(1, b.introPage);
        Host.tap(770, 450); // skip
        assertFalse(b.introActive);
        Host.tap(400, 120);
        assertFalse(BattleScene.menuOpen);
    }

    @Test
    public void pauseMenuQuitsTheLevelToStageSelect() throws Exception {
        BattleTest.fresh();
        Host.tap(43, 436);
        Host.tap(400, 330);
        assertEquals("是否退出当前关卡？", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(true);
        Host.waitState(12);
    }

    @Test
    public void minimapOpensScrollsTheViewAndCloses() throws Exception {
        BattleScene b = BattleTest.fresh();
        Host.tap(217, 436);
        assertTrue(BattleScene.miniMapOpen);
        // The minimap pauses the battle, so the drag below moves only the view.
        assertTrue(BattleScene.paused);
        Host.drag(400, 240, 380, 230);
        Host.shot("battle_minimap");
        assertEquals(320, b.scrollOffset[0]);
        assertEquals(200, b.scrollOffset[1]);
        Host.tap(217, 436);
        assertFalse(BattleScene.miniMapOpen);
    }

    @Test
    public void goldBagAndArmourAreUsedFromTheHudAndSaved() throws Exception {
        BattleScene b = BattleTest.fresh();
        GameCanvas.goldBags = 1;
        GameCanvas.armorCount = 1;
        Host.tap(300, 40);
        // The gold bag lifts battle gold from 200 to 2700, and the remaining count of 0 is written
        // to save index 20.
        assertEquals(2700, b.gold);
        assertEquals(0, GameCanvas.goldBags);
        assertEquals(0, PurchaseTest.saved(20));
        Host.tap(475, 40);
        // Armour lifts castle life from 10 to 20, and its count of 0 is written to save index 24.
        assertEquals(20, b.life);
        assertEquals(0, GameCanvas.armorCount);
        assertEquals(0, PurchaseTest.saved(24));
        Host.tap(300, 40); // none left
        assertEquals(2700, b.gold);
    }

    /** Swipes across the help pages and waits for the page to settle. */
    private static void swipe(BattleScene b, int fromX, int toX) {
        Host.drag(fromX, 240, toX, 240);
        // Waiting for both slide flags to clear lets the next swipe or assertion see a settled
        // page; at most 3 s.
        Host.waitFor(() -> !b.introSlideForward && !b.introSlideBack, 3000);
    }
}
