/*
 * Wraps one parsed pack record as an array of column values and reads them with fallbacks.
 * References resolve through the owning SceneData, so a child lookup sees whatever records that
 * pack holds at the time of the call.
 */
package engine.data;

/**
 * One record of a pack: its fields by column, each an Integer, a text, or null when absent. A
 * text "@table.row" is a reference to another record of the same pack.
 */
public class BitReader {
    private final Object[] fields;
    private final SceneData data;

    BitReader(Object[] fields, SceneData data) {
        this.fields = fields;
        this.data = data;
    }

    private Object field(int col) {
        // A column past the stored fields counts as absent, so a short record reads as 0 or ""
        // there.
        return col < fields.length ? fields[col] : null;
    }

    /**
     * The field as an int; 0 when it is absent or not an integer.
     */
    public int getInt(int col) {
        Object f = field(col);
        return f instanceof Integer ? (Integer) f : 0;
    }

    /**
     * The field's text; "" when it is absent.
     */
    public String getString(int col) {
        Object f = field(col);
        return f == null ? "" : f.toString();
    }

    /**
     * The record a reference field names; null for an absent field; for any other field a
     * record holding that one value.
     */
    public BitReader getChild(int col) {
        Object f = field(col);
        if (f == null) {
            return null;
        }
        // Only the exact form @digits.digits resolves; "@3.7" splits into table 3 and row 7, which
        // may give null when that row is missing. Any other text, including a malformed reference,
        // falls through to a one-field record.
        if (f instanceof String && ((String) f).matches("@\\d+\\.\\d+")) {
            String[] ref = ((String) f).substring(1).split("\\.");
            return data.getRecord(Integer.parseInt(ref[0]), Integer.parseInt(ref[1]));
        }
        // Wrapping a plain value as field 0 lets getValue read it the same way as a referenced
        // record.
        return new BitReader(new Object[] { f }, data);
    }

    /**
     * Field 0, the value of a child record.
     */
    public int getValue() {
        return getInt(0);
    }
}
