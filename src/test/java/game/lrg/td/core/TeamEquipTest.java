/*
 * Reaches the team screen (13) from stage select and drives it with drags and taps at fixed
 * points, checking BattleScene2's placedSlots and the units' inTeam flag. A tap on a filled slot
 * opens that unit's equipment screen (14). There the test steps through units and tabs and moves a
 * weapon between the unit and the strip of owned items. Leaving the screen writes the save file,
 * which is then checked byte by byte.
 */
package game.lrg.td.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import engine.platform.FileStore;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The team screen (five slots above, the roster below) and the equipment screen of one
 * unit (four slots, four tabs, the owned items of the tab below).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamEquipTest {
    /** Slot 0 of the team and the first card of the roster. */
    static final int[] SLOT0 = {120, 180}, CARD0 = {120, 340};
    /** In saveGame's file: 15 level bytes, the unit count, then unit 0: two flags, type, id, slot, equipIds. */
    static final int SAVED_WEAPON_OF_UNIT0 = 24;

    @Test
    public void teamSetupDragsAUnitOutAndInAndATapOpensItsEquipment() throws Exception {
        toTeam();
        BattleScene2 team = MenuTest.screen();
        Unit first = unit(0);
        assertEquals(0, team.placedSlots[0]);
        Host.drag(SLOT0[0], SLOT0[1], CARD0[0], CARD0[1]);
        // -1 marks an empty slot.
        assertEquals(-1, team.placedSlots[0]);
        assertFalse(first.inTeam);
        Host.drag(CARD0[0], CARD0[1], SLOT0[0], SLOT0[1]);
        assertEquals(0, team.placedSlots[0]);
        assertEquals(1, team.slotData[0][1]);
        Host.shot("team");
        Host.tap(SLOT0[0], SLOT0[1]);
        Host.waitState(14);
        assertTrue(first.inTeam);
        assertSame(first, MenuTest.screen().selectedUnit);
    }

    @Test
    public void equipmentStepsUnitsAndTabsEquipsAndUnequipsByDraggingAndSaves() throws Exception {
        // Unit 3 is unlocked so the next-unit tap has somewhere to go. The sword must be both
        // owned and in equippedWeapons, the list the strip shows, to appear there.
        unit(3).unlocked = true;
        Item sword = (Item) GameCanvas.equipmentList.elementAt(0);
        sword.owned = true;
        GameCanvas.equippedWeapons.add(sword);
        toTeam();
        Host.tap(SLOT0[0], SLOT0[1]);
        Host.waitState(14);
        BattleScene2 equip = MenuTest.screen();
        Host.tap(385, 120);
        assertSame(unit(3), equip.selectedUnit);
        Host.tap(185, 120);
        assertSame(unit(0), equip.selectedUnit);
        for (int tab = 3; tab >= 0; tab--) {
            Host.tap(75 + 125 * tab, 330);
            assertEquals(tab, equip.selectedTab);
        }
        // These are the pixels of the attack readout before equipping; the wait below passes once
        // they are redrawn with different values.
        int[] attack = MenuTest.region(620, 205, 150, 40);
        Host.drag(130, 415, 130, 240); // the first weapon of the strip onto the unit
        assertEquals(sword.id, unit(0).equipIds[0]);
        // Equipping takes the item out of the list, and unequipping puts it back.
        assertEquals(0, GameCanvas.equippedWeapons.size());
        Host.waitFor(() -> !Arrays.equals(attack, MenuTest.region(620, 205, 150, 40)), 2000);
        Host.drag(60, 240, 60, 420); // from the weapon slot down into the strip
        assertEquals(-1, unit(0).equipIds[0]);
        assertEquals(sword.id, ((Item) GameCanvas.equippedWeapons.elementAt(0)).id);
        Host.drag(130, 415, 130, 240);
        Host.tap(55, 30);
        Host.waitState(13);
        // 24 is 15 level bytes, a four-byte count and five single bytes. The sword's id is 0 and
        // an empty slot is -1, so this byte tells the two apart.
        assertEquals(sword.id, FileStore.read("Sengoku")[SAVED_WEAPON_OF_UNIT0]);
    }

    private static Unit unit(int i) {
        return (Unit) GameCanvas.units.elementAt(i);
    }

    private static void toTeam() {
        MenuTest.open(0, 12);
        Host.tap(745, 30);
        Host.waitState(13);
    }
}
