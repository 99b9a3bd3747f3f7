/*
 * Indexes pack records by one int key, with the table in the high 16 bits and the row in the low
 * ones. The map may be shared with an earlier SceneData of the same pack. add parses a field line
 * into values and stores a BitReader bound to this SceneData.
 */
package engine.data;

import engine.graphics.SceneResources;
import java.util.HashMap;

/**
 * The records of a resource pack by table and row. Every SceneData made over one pack shares
 * that pack's records, so releasing one releases them all.
 */
public class SceneData {
    final HashMap<Integer, BitReader> records;

    public SceneData(SceneResources res) {
        // Reusing res.sceneData's map is what makes instances share records. The SceneResources
        // constructor builds its first SceneData while that field is still null, so that one gets
        // a fresh map.
        records = res.sceneData != null ? res.sceneData.records : new HashMap<>();
    }

    /**
     * The record, or null when the pack has no such row.
     */
    public BitReader getRecord(int table, int row) {
        // Table 2, row 5 gives key 0x20005; rows must stay below 65536 to keep keys distinct.
        return records.get(table << 16 | row);
    }

    /**
     * Adds the record of a pack line "R table row f0|f1|...": a field is an integer, a
     * "@table.row" reference, a text, or empty (absent).
     */
    public void add(int table, int row, String fields) {
        // The -1 limit keeps trailing empty fields, so "5||" gives three fields: 5, absent,
        // absent.
        String[] texts = fields.split("\\|", -1);
        Object[] values = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String s = texts[i];
            // Only an optional minus sign followed by digits becomes an Integer; a number beyond
            // int range throws NumberFormatException.
            values[i] = s.isEmpty() ? null : s.matches("-?\\d+") ? (Object) Integer.valueOf(s) : s;
        }
        // A later line with the same table and row replaces the earlier record.
        records.put(table << 16 | row, new BitReader(values, this));
    }

    public void release() {
        records.clear();
    }
}
