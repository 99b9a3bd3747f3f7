/*
 * Drives the battle as a player would, in real time. Tests reach a fresh level 0 through fresh (or
 * through the team screen, for the tutorial), then act only through Host's taps and drags while
 * the game thread keeps ticking, and they wait on the scene's fields with Host.waitFor. Nothing
 * holds the loop here, so the asserts check outcomes and bounds rather than exact tick counts, and
 * screenshots go under target.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle's jobs through the start: entering a level, the tutorial, building, heroes,
 * the tower panel, skills, waves and kills, the speed toggle and pause. Level 0's view starts at
 * map (400,240): a finger at (180,180) drops on build spot (13,9), whose tower stands at (140,140).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
    /**
     * Screen points of the build bar's 足轻, archer and hero slots, where drags start.
     */
    static final int[] FOOT = {376, 416}, ARCHER = {470, 416}, HERO = {752, 416};

    @Test
    public void teamScreenStartGoesThroughDialogueAndLoadingIntoTheBattle() throws Exception {
        toTeamScreenStart();
        // Starting the level from the team screen first asks whether to play the tutorial.
        assertEquals("是否进入教程？", shadowOf(Host.dialog()).getTitle().toString());
        Host.answer(false);
        Host.waitState(16);
        Host.tap(760, 40); // the dialogue's skip
        // Waits until the fade into the battle has run over 20 frames, so the shot catches the
        // loading screen.
        Host.waitFor(() -> MainMidlet.gameCanvas.fadeWaitFrames > 20 && GameCanvas.nextState == 5, 10000);
        Host.shot("battle_loading");
        Host.waitState(5);
        Host.shot("battle_start");
        BattleScene b = battle();
        assertFalse(BattleScene.tutorialMode);
        assertEquals(200, b.gold);
        assertEquals(10, b.life);
        // The view starts 400 map pixels across.
        assertEquals(400, b.scrollOffset[0]);
    }

    @Test
    public void tutorialTeachesTheHudThenBuildSelectUpgradeAndStartsTheLevel() throws Exception {
        toTeamScreenStart();
        Host.answer(true);
        Host.waitState(16);
        Host.tap(760, 40);
        Host.waitState(5);
        BattleScene b = battle();
        assertTrue(BattleScene.tutorialMode);
        Host.shot("battle_tutorial_tip");
        int dimmed = DisplayShadow.screen.getPixel(700, 200); // the tip's dim overlay spans the screen
        // A pixel counts as dimmed when each of its channels is under 64.
        assertTrue(Color.red(dimmed) < 64 && Color.green(dimmed) < 64 && Color.blue(dimmed) < 64);
        // Six taps step through the HUD tips and leave tutorialStep at 1, the building lesson.
        for (int tip = 1; tip <= 6; tip++) {
            Host.tap(400, 240);
        }
        assertEquals(1, b.tutorialStep);
        Host.drag(FOOT[0], FOOT[1], 180, 180);
        Host.shot("battle_tutorial");
        // tutorialSub counts the lesson's actions: 1 after building, 2 after selecting, 3 after
        // upgrading.
        assertEquals(1, b.tutorialSub);
        Host.tap(140, 140);
        assertEquals(2, b.tutorialSub);
        Host.tap(190, 140); // upgrade
        assertEquals(3, b.tutorialSub);
        // The last tap ends the tutorial and starts the level afresh: the lesson's tower is gone
        // and gold is back at 200.
        Host.tap(400, 240);
        assertFalse(BattleScene.tutorialMode);
        assertEquals(0, b.units.size());
        assertEquals(200, b.gold);
    }

    @Test
    public void draggingFromTheBuildBarBuildsOnBuildSpotsOnly() throws Exception {
        BattleScene b = fresh();
        Host.drag(FOOT[0], FOOT[1], 140, 180); // a path tile
        assertEquals(0, b.units.size());
        assertEquals(200, b.gold);
        Host.drag(FOOT[0], FOOT[1], 180, 180);
        Host.shot("battle_built");
        assertEquals(1, b.units.size());
        Tower tower = (Tower) b.units.elementAt(0);
        // Map pixels 540 and 380 are 13*40+20 and 9*40+20, the centre of tile (13,9); the >> 8
        // drops the fixed-point fraction.
        assertEquals(540, tower.getX() >> 8);
        assertEquals(380, tower.getY() >> 8);
        // 200 - 60.
        assertEquals(140, b.gold);
    }

    @Test
    public void aBuildPreviewWiderThanHighIsDrawn() throws Exception {
        BattleScene b = fresh();
        BattleScene.tileWidth = 48; // as on a screen scaled more across than down
        try {
            Host.touch(MotionEvent.ACTION_DOWN, FOOT[0], FOOT[1]);
            Host.idle(100);
            Host.touch(MotionEvent.ACTION_MOVE, 300, 200);
            Host.idle(300);
            // While the drag is held, the preview fills placements.
            assertTrue(b.placements.size() > 0);
            int frames = GameCanvas.frameCount;
            Host.idle(300);
            assertTrue(GameCanvas.frameCount > frames); // the game loop goes on drawing
            Host.touch(MotionEvent.ACTION_UP, 300, 200);
            Host.idle(150);
        } finally {
            // tileWidth is static, so it is put back for the tests that follow.
            BattleScene.tileWidth = 40;
        }
    }

    @Test
    public void heroModePlacesATeamHero() throws Exception {
        BattleScene b = fresh();
        Tower hero = placeHero(b);
        Host.shot("battle_hero");
        // unitId 0 ties the tower to the team's card in slot 0, which placing marks as deployed.
        assertEquals(0, hero.unitId);
        assertTrue(((Unit) GameCanvas.units.elementAt(0)).deployed);
        // The hero took 150 of the 200 gold.
        assertEquals(50, b.gold);
    }

    @Test
    public void aHerosSkillRaisesItsAttackAndCoolsDown() throws Exception {
        BattleScene b = fresh();
        Tower hero = placeHero(b);
        int attack = hero.attack;
        Host.tap(140, 140);
        assertTrue(b.unitPanelOpen);
        Host.shot("battle_skills");
        Host.tap(190, 190); // skill 2, down-right of the hero: attack +30%
        // Skill 2 multiplies attack by 130 / 100 in integer arithmetic, starts the skill's
        // cooldown and closes the panel.
        assertEquals(attack * 130 / 100, hero.attack);
        assertTrue(hero.skills[1].cooling);
        assertFalse(b.unitPanelOpen);
    }

    @Test
    public void aTowerIsSelectedUpgradedAndSold() throws Exception {
        BattleScene b = fresh();
        Host.drag(FOOT[0], FOOT[1], 180, 180);
        Host.tap(140, 140);
        Host.shot("battle_panel");
        assertTrue(b.unitPanelOpen);
        Host.tap(190, 140); // upgrade, 50
        // 140 - 50.
        assertEquals(90, b.gold);
        // The upgrade replaces the tower once its effect has played, so the test looks for the
        // active tower again instead of keeping the old reference.
        Host.waitFor(() -> active(b) != null && active(b).level == 2, 10000);
        // 60 + 50: cost adds up everything paid for the tower.
        assertEquals(110, active(b).cost);
        Host.tap(140, 140);
        Host.tap(80, 140); // sell for a third
        assertNull(active(b));
        // Selling pays 110 / 3 = 36, so gold ends at 126.
        assertEquals(90 + 110 / 3, b.gold);
    }

    @Test
    public void wavesWalkTheRouteAndTowersKillThemForGoldAndScore() throws Exception {
        BattleScene b = fresh();
        Host.drag(FOOT[0], FOOT[1], 180, 180);
        Host.drag(ARCHER[0], ARCHER[1], 180, 220);
        // Waits out the first wave's delay in real time.
        Host.waitFor(() -> b.enemies.size() > 0, 10000);
        TowerSprite first = (TowerSprite) b.enemies.elementAt(0);
        int x = first.getX() >> 8;
        assertTrue(x < 80 && first.getY() >> 8 == 460); // the entry, tile (0,11)
        Host.idle(1000);
        // One second later the enemy has walked right along the route.
        assertTrue(first.getX() >> 8 > x);
        Host.waitFor(() -> b.killCount > 0, 30000);
        Host.shot("battle_kill");
        // The kills have paid: gold and score have both risen.
        assertTrue(b.gold > 60);
        assertTrue(b.score > 0);
    }

    @Test
    public void theSpeedToggleRunsTwoTicksAFrame() throws Exception {
        BattleScene b = fresh();
        // (130,436) is the speed button.
        Host.tap(130, 436);
        assertEquals(2, b.gameSpeed);
        int timer = b.waveTimer, frames = GameCanvas.frameCount;
        Host.idle(500);
        // The wave timer drops by more ticks than the frames drawn in the meantime, as two ticks a
        // frame would give.
        assertTrue(timer - b.waveTimer > GameCanvas.frameCount - frames);
        Host.tap(130, 436);
        assertEquals(1, b.gameSpeed);
    }

    @Test
    public void pauseStopsTheBattleAndResumes() throws Exception {
        BattleScene b = fresh();
        // (43,43) is the pause button; a second tap resumes.
        Host.tap(43, 43);
        assertTrue(BattleScene.paused);
        int timer = b.waveTimer;
        Host.idle(500);
        Host.shot("battle_paused");
        // No ticks run while paused.
        assertEquals(timer, b.waveTimer);
        Host.tap(43, 43);
        assertFalse(BattleScene.paused);
        // After resuming, the timer counts down again.
        assertTrue(b.waveTimer < timer);
    }

    /** The running battle. */
    static BattleScene battle() {
        return MainMidlet.gameCanvas.gameScreen;
    }

    /** A fresh level 0: restarted through the restart dialog, or entered as the team screen does. */
    static BattleScene fresh() {
        Host.start();
        if (GameCanvas.currentState == 5) {
            // In a battle, message 5 raises the restart dialog, and answering yes restarts level
            // 0.
            MainMidlet.postMessage(5);
            Host.answer(true);
        } else {
            // Otherwise it waits for a settled screen past the splash, then sets the level and
            // fades into the battle as the team screen would.
            Host.waitFor(() -> GameCanvas.currentState >= 3 && !GameCanvas.fadingOut && !GameCanvas.loading
                    && !GameCanvas.threadRunning, 20000);
            GameCanvas.selectedLevel = 0;
            GameCanvas.difficulty = BattleScene2.mapCode[1] = 0;
            BattleScene.tutorialMode = false;
            ((Unit) GameCanvas.units.elementAt(0)).inTeam = true; // as the team screen leaves it
            GameCanvas.fadeToState(5);
            Host.waitState(5);
        }
        return battle();
    }

    /** Switches the build bar to heroes and drags the team's hero onto spot (13,9). */
    static Tower placeHero(BattleScene b) {
        // (756,322) switches the build bar to heroes, which sets buildMode.
        Host.tap(756, 322);
        assertTrue(b.buildMode);
        Host.drag(HERO[0], HERO[1], 180, 180);
        Tower hero = (Tower) b.units.elementAt(0);
        // kind 1 is what a placed hero carries.
        assertEquals(1, hero.kind);
        return hero;
    }

    private static Tower active(BattleScene b) {
        for (Object o : b.units) {
            // Returns the first tower with active set, or null once the tower has been sold.
            if (((Tower) o).active) {
                return (Tower) o;
            }
        }
        return null;
    }

    /** From wherever the game is, through stage select and the team screen to its start. */
    private static void toTeamScreenStart() {
        Host.start();
        if (GameCanvas.currentState == 5) {
            // From a battle: the pause button, then the pause menu's quit, confirmed with yes.
            Host.tap(43, 436);
            Host.tap(400, 330); // the pause menu's quit
            Host.answer(true);
        }
        Host.waitFor(() -> GameCanvas.currentState == 3 || GameCanvas.currentState == 12, 20000);
        // From the menu, start on tab 0 opens stage select, state 12.
        if (GameCanvas.currentState == 3) {
            Host.waitState(3);
            Host.tap(400, 335);
        }
        Host.waitState(12);
        // (745,30) on stage select leads to state 13; the same spot there starts the level, which
        // raises the tutorial question.
        Host.tap(745, 30);
        Host.waitState(13);
        Host.tap(745, 30);
    }
}
