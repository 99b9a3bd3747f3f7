/*
 * Checks the battle's rules one tick at a time. Each test calls enter, which brings level 0 or 9
 * up through the real loader, sets GameCanvas.paused so the game thread stops ticking the scene,
 * and restarts the level with resetLevel. From then on only the test moves the scene, through
 * tick, touch (one update after every touch event) or b.update directly, so ticks, gold and health
 * come out exact. Private BattleScene methods such as spawnEnemy, spawnTower, hitEnemy and
 * rewardKill are reached by reflection through call. Field positions are pixels in 24.8 fixed
 * point, so the centre of tile (tx, ty) is (tx*40+20) << 8.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import engine.graphics.Display;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the battle's jobs rest on (route tracing, placement, damage and kill
 * rewards, wave timing, the upgrade chain, the result). Each test enters a level through the
 * loader, holds the game loop and then ticks BattleScene.update itself, so ticks are counted
 * exactly; touches go in through the activity as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleRulesTest {
    @Test
    public void routesRunTileByTileFromEachEntryToTheCastle() throws Exception {
        BattleScene b = enter(0);
        List<String> route = route(b, 0); // one entrance at (0,11)
        // Route 0 runs 53 tiles, from the entrance (0,11) to (37,12), with every step checked
        // inside route.
        assertEquals(53, route.size());
        assertEquals("0,11", route.get(0));
        assertEquals("37,12", route.get(52));
        assertEquals(0, b.pathGrid[1][0][0]);
        b = enter(9); // three entrances; tiles 14 at (16,14) and (24,14) force a move right
        String[] starts = {"0,7", "16,0", "24,23"};
        for (int entry = 0; entry < 3; entry++) {
            List<String> tiles = route(b, entry);
            // Each route begins at its own entrance and ends on (37,8).
            assertEquals(starts[entry] + " 37,8", tiles.get(0) + " " + tiles.get(tiles.size() - 1));
            // Every route takes (25,14) right after (24,14), so the tile there turns it right
            // instead of letting it go on.
            assertEquals("25,14", tiles.get(tiles.indexOf("24,14") + 1));
            // Entries 0 and 1 also pass (16,14) and step right from it, while entry 2's route
            // reaches row 14 further on.
            if (entry < 2) { // entry 2 joins after (16,14)
                assertEquals("17,14", tiles.get(tiles.indexOf("16,14") + 1));
            }
        }
        assertEquals(0, b.pathGrid[3][0][0]);
    }

    @Test
    public void buildSpotTakesTowerAndCost_pathOccupiedOrUnaffordableRefuses() throws Exception {
        // Screen to tile: add the view's (400,240), take off the 40 px the finger offset gives,
        // then divide by 40. Screen (140,180) gives ((140+400-40)/40, (180+240-40)/40) = (12,9).
        BattleScene b = enter(0); // view at map (400,240): a finger builds one tile up-left of it
        drop(b, 140, 180); // tile (12,9) is path
        assertEquals(0, b.units.size());
        assertEquals(200, b.gold);
        drop(b, 180, 180); // tile (13,9) is a build spot
        assertEquals(1, b.units.size());
        Tower tower = (Tower) b.units.elementAt(0);
        // The + binds tighter than <<, so this is (13*40+20) << 8, which is 540 << 8, the centre
        // of tile (13,9).
        assertEquals(13 * 40 + 20 << 8, tower.getX());
        assertEquals(9 * 40 + 20 << 8, tower.getY());
        // These are the 足轻 build entry's type and price.
        assertEquals("20 60", tower.typeId + " " + tower.cost);
        assertEquals(200 - 60, b.gold);
        // A second drop on the same tile builds nothing, and gold stays at 140.
        drop(b, 180, 180); // occupied
        assertEquals(1, b.units.size());
        // One gold short of the 60 the tower costs, so the next drop is refused and takes no gold.
        b.gold = 59;
        drop(b, 220, 180); // tile (14,9) is free, but 足轻 costs 60
        assertEquals(1, b.units.size());
        assertEquals(59, b.gold);
    }

    @Test
    public void hitTakesAttackTimesGroundPercent_critIs130_dodgeMisses_killPaysOnce() throws Exception {
        BattleScene b = enter(0);
        TowerSprite enemy = spawn(b, 18, 0); // 杂兵 of level 2: health 67, bounty 11, score 20
        assertEquals(74, enemy.health); // grown once by the difficulty's 110 % and 105 %
        assertEquals(12, enemy.bounty);
        // The tower is made from record row 2 of table 0 at map pixel (540,380) and is appended to
        // units.
        call(b, "spawnTower", b.sceneData.getRecord(0, 2), 540, 380, 0, 0, 0);
        Tower tower = (Tower) b.units.lastElement(); // 足轻3: attack 60, 100 % on the ground
        tower.critChance = 0;
        // With dodge at 100 the hit misses, so health stays at 74.
        enemy.dodgeChance = 100;
        call(b, "hitEnemy", tower, enemy, true);
        assertEquals(74, enemy.health);
        enemy.dodgeChance = 0;
        // 74 - 60 = 14: the whole attack lands, because ground damage is 100 %.
        call(b, "hitEnemy", tower, enemy, true);
        assertEquals(14, enemy.health);
        int gold = b.gold;
        int kills = b.killCount;
        // A certain crit makes the hit 60 * 130 / 100 = 78, so health drops to 14 - 78 = -64 and
        // the enemy dies.
        tower.critChance = 100;
        call(b, "hitEnemy", tower, enemy, true);
        assertEquals(14 - 78, enemy.health);
        assertFalse(enemy.alive);
        // A hit on an enemy that is already dead pays nothing more. Gold rises by the bounty of 12
        // once, score by 20, and killCount by one.
        call(b, "hitEnemy", tower, enemy, true);
        assertEquals(gold + 12, b.gold);
        assertEquals(20, b.score);
        assertEquals(kills + 1, b.killCount);
    }

    @Test
    public void firstWaveAfterItsDelay_countAndSpacingFromTheRecord() throws Exception {
        BattleScene b = enter(0); // R 12 0: 5 of @1.0 (speed 2), 50 px apart, after 6 s = 120 ticks
        // After 120 ticks the delay is used up but nothing has spawned yet; the first enemy comes
        // on tick 121.
        tick(b, 120);
        assertEquals(0, b.enemies.size());
        tick(b, 1);
        assertEquals(1, b.enemies.size());
        TowerSprite first = (TowerSprite) b.enemies.elementAt(0);
        // x 20 and y 460 are map pixels, the centre of tile (0,11).
        assertEquals((20 << 8) + " " + (460 << 8), first.getX() + " " + first.getY()); // entry tile (0,11)
        tick(b, 24);
        assertEquals(1, b.enemies.size());
        // Spawns fall on ticks 121, 146, 171, 196 and 221, so this tick, 146, brings the second
        // enemy.
        tick(b, 1); // 25 ticks at 2 px make the 50 px
        assertEquals(2, b.enemies.size());
        // 146 + 75 = 221 brings the fifth and last.
        tick(b, 75);
        assertEquals(5, b.enemies.size());
        // On the next tick the wave counts as sent. waveIndex moves to 1 and waveTimer starts
        // again at 120.
        tick(b, 1);
        assertEquals("1 120", b.waveIndex + " " + b.waveTimer); // R 12 0 col 3 again: 6 s to wave 2
    }

    @Test
    public void upgradeFollowsCol21AndCostsItsUpgradeCost_lastLevelCannot() throws Exception {
        BattleScene b = enter(0);
        drop(b, 180, 180); // 足轻1 (row 0) on tile (13,9), seen at screen (140,140): gold 140
        int[] rows = {1, 2};
        for (int row : rows) {
            // Each pass first taps the tower at screen (140,140) to open its panel, then taps the
            // upgrade arrow, which charges the row's upgrade cost.
            tap(b, 140, 140); // select
            tap(b, 180, 140); // the panel's upgrade arrow
            tick(b, 20); // the upgrade effect plays once, then the next row replaces the tower
            Tower tower = (Tower) b.units.lastElement();
            assertEquals(1, b.units.size());
            // The replacing tower takes its typeId from column 0 of the next row, and its level is
            // row + 1, so the levels go 2 and then 3.
            assertEquals(b.sceneData.getRecord(0, row).getInt(0), tower.typeId);
            assertEquals(row + 1, tower.level);
        }
        Tower last = (Tower) b.units.elementAt(0);
        assertEquals("0 200 -1", b.gold + " " + last.cost + " " + last.nextTypeId); // 140 - 50 - 90; 60 + 50 + 90
        b.gold = 1000;
        // At the last level, with gold to spare, the arrow neither starts an upgrade nor takes any
        // gold.
        tap(b, 140, 140);
        tap(b, 180, 140);
        assertFalse(last.upgrading);
        assertEquals(1000, b.gold);
    }

    @Test
    public void enemyAtTheRoutesEndCostsLife_noLifeLeftIsDefeat() throws Exception {
        BattleScene b = enter(0);
        // With one life left, the first enemy to reach the end costs the last one.
        b.life = 1;
        TowerSprite enemy = spawn(b, 12, 0); // @1.0 costs the castle 1 life
        // Ticks until update marks the enemy dead at the route's end. The 1200-tick bound makes a
        // stuck enemy fail the asserts below instead of hanging the test.
        for (int i = 0; i < 1200 && enemy.alive; i++) {
            b.update();
        }
        // The enemy stops on the centre of (37,12), route 0's last tile.
        assertEquals((37 * 40 + 20 << 8) + " " + (12 * 40 + 20 << 8), enemy.getX() + " " + enemy.getY());
        assertEquals(0, b.life);
        // Life reaches 0 on one tick; defeat is set only on the following update, which also
        // pauses the scene.
        assertFalse(b.defeat);
        b.update();
        assertTrue(b.defeat);
        assertTrue(BattleScene.paused);
        assertFalse(BattleScene.victory);
    }

    @Test
    public void allWavesKilledIsVictory_unlocksNextLevel_resultTapSharesExperience() throws Exception {
        BattleScene b = enter(0);
        // Locks level 1 again so the unlock can be seen.
        GameCanvas.unlockedLevels[1] = 0;
        Tower killer = killer(b);
        // On each tick the off-field killer hits every enemy on the field, so each wave dies as it
        // spawns. The loop ends at victory or after 3000 ticks.
        for (int i = 0; i < 3000 && !BattleScene.victory; i++) {
            b.update();
            for (Object enemy : b.enemies) {
                call(b, "hitEnemy", killer, enemy, true);
            }
        }
        assertTrue(BattleScene.victory);
        // The castle keeps all 10 of its lives.
        assertEquals("16 348 185 10", b.killCount + " " + b.gold + " " + b.score + " " + b.life); // 11 @1.0, 5 @1.1
        assertEquals(1, GameCanvas.unlockedLevels[1]);
        assertTrue(((Unit) GameCanvas.units.elementAt(1)).unlocked);
        Unit card = (Unit) GameCanvas.units.elementAt(0); // the team's one card, in slot 0
        int level = card.level;
        // The card gets one experience short of its threshold, levelCost(level) * 480, so any
        // share of the result lifts it a level.
        card.experience = BattleScene.levelCost(level) * 480 - 1;
        // Lets the game thread run again, so the result screen's timer advances in real time.
        GameCanvas.paused = false;
        Host.waitFor(() -> b.resultTimer > 65, 20000);
        // 1000 + 16 * 3 + 348 + 185 = 1581.
        assertEquals(1000 + 16 * 3 + 348 + 185, b.finalScore);
        // resultRect is measured from the screen centre (400,240), so the tap lands in its middle;
        // it leads to state 12.
        Host.tap(400 + b.resultRect[0] + b.resultRect[2] / 2, 240 + b.resultRect[1] + b.resultRect[3] / 2);
        Host.waitState(12);
        assertEquals(level + 1, card.level);
        // The card held threshold - 1 and receives finalScore * 2 / unlockedSlots. The threshold
        // is spent on the level-up, which leaves the share - 1.
        assertEquals(b.finalScore * 2 / b.unlockedSlots - 1, card.experience);
    }

    @Test
    public void aHerosEquipmentCritCounts_aLevelUpGrowsAttack21PercentPlusItsBonus() throws Exception {
        BattleScene b = enter(0);
        Unit unit = (Unit) GameCanvas.units.elementAt(0);
        // The finally below puts back the empty slot, -1, so later tests spawn an unequipped hero.
        unit.equipIds[1] = 24; // 头巾: crit +3
        try {
            call(b, "spawnTower", b.sceneData.getRecord(4, 0).getChild(2), 540, 380, 0, 0, 0);
        } finally {
            unit.equipIds[1] = -1;
        }
        Tower hero = (Tower) b.units.lastElement();
        // The hero's crit is the row's column 9 plus the 3 from the equipment.
        assertEquals(b.sceneData.getRecord(4, 0).getChild(2).getInt(9) + 3, hero.critChance);
        hero.baseAttack = 200;
        hero.attackBonus = 10;
        hero.attack = 220;
        // One experience short of the next level, so rewardKill on a fresh @1.0 enemy raises the
        // hero a level.
        hero.experience = BattleScene.levelCost(hero.level) * 480 - 1;
        call(b, "rewardKill", spawn(b, 12, 0), hero);
        // 242 is the base of 200 grown by 21 % (200 * 121 / 100); the added 24 is the part the
        // test's name puts down to the bonus.
        assertEquals(242 + 24, hero.attack);
    }

    @Test
    public void aScaledScreenScalesTheTilesOnce_aSecondBattleKeepsThem() {
        BattleScene b = enter(0);
        int width = GameCanvas.screenWidth;
        // A width of 600 is 800 * 0.75, matching the 0.75 scale set below.
        GameCanvas.screenWidth = 600; // as a 600x360 screen, drawn through the offscreen buffer
        GameCanvas.useOffscreenBuffer = true;
        GameCanvas.scaleX = GameCanvas.scaleY = 0.75F;
        try {
            // loadStep(1) runs twice to show that the tiles are scaled only once: 40 * 0.75 = 30,
            // where a second scaling would shrink them again.
            b.loadStep(1);
            b.loadStep(1);
            assertEquals("30 30", BattleScene.tileWidth + " " + BattleScene.tileHeight);
        } finally {
            // Restores the screen settings and the 40-pixel tiles. These are statics, so every
            // later test would otherwise see them.
            GameCanvas.screenWidth = width;
            GameCanvas.useOffscreenBuffer = false;
            GameCanvas.scaleX = GameCanvas.scaleY = 1;
            BattleScene.tileWidth = BattleScene.tileHeight = 40;
        }
    }

    /** Enters the level through the loader (if not in it), holds the game loop and restarts it. */
    private static BattleScene enter(int level) {
        Host.start();
        GameCanvas.paused = false;
        // The level is loaded again only when the battle is not already on it; otherwise
        // resetLevel alone restarts it.
        if (GameCanvas.currentState != 5 || GameCanvas.selectedLevel != level) {
            // From a battle or from state 12, it first fades back to state 3, where the level
            // settings below are set before fading into the battle.
            if (GameCanvas.currentState == 5 || GameCanvas.currentState == 12) {
                GameCanvas.fadeToState(3);
            }
            Host.waitState(3);
            GameCanvas.selectedLevel = level;
            GameCanvas.difficulty = 0;
            BattleScene2.mapCode[1] = 0;
            BattleScene.tutorialMode = false;
            ((Unit) GameCanvas.units.elementAt(0)).inTeam = true; // as the team screen leaves it
            GameCanvas.fadeToState(5);
            Host.waitState(5);
        }
        // From here the game thread no longer ticks the scene, so only this test's update calls
        // move it. The 200 ms let the looper and the thread settle first.
        GameCanvas.paused = true;
        Host.idle(200);
        BattleScene b = MainMidlet.gameCanvas.gameScreen;
        // Every test starts from the restarted level, whether or not an earlier test played it.
        b.resetLevel();
        return b;
    }

    private static void tick(BattleScene b, int ticks) {
        for (int i = 0; i < ticks; i++) {
            b.update();
        }
    }

    /** Drags 足轻 from the build bar to screen (x,y), one tick per touch event. */
    private static void drop(BattleScene b, int x, int y) {
        // (376,416) is the 足轻 slot of the build bar.
        touch(b, MotionEvent.ACTION_DOWN, 376, 416);
        touch(b, MotionEvent.ACTION_MOVE, x, y);
        touch(b, MotionEvent.ACTION_UP, x, y);
    }

    private static void tap(BattleScene b, int x, int y) {
        touch(b, MotionEvent.ACTION_DOWN, x, y);
        touch(b, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(BattleScene b, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        Host.midlet.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Each event gets its own tick, so the scene handles down, move and up one after another.
        b.update();
    }

    /** The tiles of an entry's route up to the {0,0} row where update stops an enemy. */
    private static List<String> route(BattleScene b, int entry) {
        int[][] grid = b.pathGrid[entry];
        int n = 0;
        // Rows hold map pixels; n counts rows up to the first row with both values 0.
        while (grid[n][0] > 0 || grid[n][1] > 0) {
            n++;
        }
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // tileAt takes fixed-point coordinates, hence the << 8.
            int code = Display.tileAt(grid[i][0] << 8, grid[i][1] << 8);
            assertTrue("tile " + code, code > 0 && code != 97 && code != 98);
            // No tile on the way may be 0, 97 or 98, and code 99 appears on the last tile only.
            assertEquals(i == n - 1, code == 99);
            if (i > 0) {
                // Neighbouring rows differ by exactly one 40-pixel step along x or along y, so a
                // route never jumps or goes diagonally.
                assertEquals(40, Math.abs(grid[i][0] - grid[i - 1][0]) + Math.abs(grid[i][1] - grid[i - 1][1]));
            }
            // Pixels to tile index, for example x 460 / 40 = 11.
            tiles.add(grid[i][0] / 40 + "," + grid[i][1] / 40);
        }
        return tiles;
    }

    private static TowerSprite spawn(BattleScene b, int table, int row) throws Exception {
        // spawnEnemy appends the new enemy to enemies, which is why the last element is returned.
        call(b, "spawnEnemy", b.sceneData.getRecord(table, row));
        return (TowerSprite) b.enemies.lastElement();
    }

    /** A tower off the field that kills with any hit. */
    private static Tower killer(BattleScene b) {
        Tower tower = new Tower(b.resources, (short) 20, b);
        // An attack of a million at 100 % on both ground and air kills any enemy in one hit.
        tower.attack = 1000000;
        tower.groundDamage = 100;
        tower.airDamage = 100;
        return tower;
    }

    private static void call(BattleScene b, String name, Object... args) throws Exception {
        // Finds the method by name alone, so private methods can be called. invoke checks the
        // argument types and wraps anything the method throws in InvocationTargetException.
        for (Method method : BattleScene.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(b, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
