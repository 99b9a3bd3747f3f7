/*
 * Holds one roster card's stats, team state and equipment. The constructor takes its menu.bin row
 * from the current size of GameCanvas.units, so each card must be added before the next is built.
 * If that row is missing, hp, attackDelay and growth stay 0 and description stays empty.
 */
package game.lrg.td.core;

import engine.data.BitReader;

/**
 * A hero card of the roster (GameCanvas.units). GameCanvas.loadUnits and the save file fill the
 * base stats; the constructor reads the rest of the card from menu.bin table 1 (hp col 4, attack
 * delay col 5, growth col 6, description col 17). Both loadUnits and loadGame build the roster in
 * order and add each card right after building it, so the row is the card's roster index.
 */
public final class Unit {
    public byte id, type, level, rank;
    /** Roster slot in the team bar, 0..4. */
    public byte slot;
    /** Level-up growth rate: 70, 90 or 110 (see BattleScene.upgradeCard). */
    public byte growth;
    public int attack, defense, range, hp, experience;
    /** Hero cost in battle gold. */
    public int price;
    /** Ticks between attacks. */
    public int attackDelay;
    public String name = "", description = "";
    public boolean unlocked, inTeam, deployed;
    /** Item ids of weapon, armour, hat and boots; -1 is an empty slot. */
    public short[] equipIds = {-1, -1, -1, -1};
    /**
     * Item objects for the four slots, beside the ids in equipIds; all four start null.
     */
    public Item[] equipment = new Item[4];

    public Unit() {
        // With three cards already in units this reads row 3, the index the new card will take.
        BitReader data = MainMidlet.gameCanvas.menuReader.getRecord(1, GameCanvas.units.size());
        if (data != null) {
            hp = data.getInt(4);
            attackDelay = data.getInt(5);
            growth = (byte) data.getInt(6);
            description = data.getString(17);
        }
    }
}
