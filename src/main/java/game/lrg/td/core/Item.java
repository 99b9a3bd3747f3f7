/*
 * Holds one item's stats and texts. An item either starts empty through the no-argument
 * constructor or is filled from its menu.bin row by index. The indexed constructor reads every
 * column once and narrows the small stats to byte, so a value outside -128..127 in those columns
 * wraps. Price, hp, value and the percentages stay int.
 */
package game.lrg.td.core;

import engine.data.BitReader;

/**
 * A piece of equipment or a shop consumable. Item i (0..40, in the shop's order: weapons,
 * boots, hats, armour, consumables) is built from menu.bin table 2 row i:
 * 0 type (4 weapon, 36 armour, 6 hat, 5 boots, 37 consumable), 1 attack, 2 level, 3 defense,
 * 4 hp, 5 hp %, 6 speed, 7 range, 8 critical, 9 dodge, 10 icon (index within its shop page),
 * 11 attack %, 12 category, 13 value, 14 special effect (1 = on), 15 name, 16 price,
 * 17 description, 18 effect text, 19 reduces bounty (1 = on), 20 aura id (scene.bin table 6 row).
 * The save file keeps only the fields loadGame reads back.
 */
public final class Item {
    public short id;
    public byte type, attack, defense, speed, range, critical, dodge, level, category, icon;
    public int price, value, hp, hpPercent, attackPercent, specialEffect, reducesBounty, auraId;
    public String name = "", description = "", effect = "";
    public boolean owned;

    /**
     * Leaves every number at 0 and the strings empty rather than null, for callers that fill
     * fields themselves.
     */
    public Item() {
    }

    public Item(int i) {
        // Goes through MainMidlet.gameCanvas, so the canvas and its menuReader must exist before
        // an item is built by index.
        BitReader data = MainMidlet.gameCanvas.menuReader.getRecord(2, i);
        // The row index becomes the id, so item i always carries id i.
        id = (short) i;
        type = (byte) data.getInt(0);
        attack = (byte) data.getInt(1);
        level = (byte) data.getInt(2);
        defense = (byte) data.getInt(3);
        hp = data.getInt(4);
        hpPercent = data.getInt(5);
        speed = (byte) data.getInt(6);
        range = (byte) data.getInt(7);
        critical = (byte) data.getInt(8);
        dodge = (byte) data.getInt(9);
        icon = (byte) data.getInt(10);
        attackPercent = data.getInt(11);
        category = (byte) data.getInt(12);
        value = data.getInt(13);
        specialEffect = data.getInt(14);
        name = data.getString(15);
        price = data.getInt(16);
        description = data.getString(17);
        effect = data.getString(18);
        reducesBounty = data.getInt(19);
        auraId = data.getInt(20);
    }
}
