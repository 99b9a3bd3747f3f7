/*
 * Adds an attack shape and a near/far range to an Animation built from the given resources and id.
 * Until they are set, shape is 0 (cross) and both ranges are 0.
 */
package game.lrg.td.core;

import engine.graphics.Animation;
import engine.graphics.SceneResources;

/**
 * The placement ghost shown while a tower or hero is dragged from the build bar: the tower's
 * animation with its attack shape and range, from which BattleScene.draw paints the range preview.
 */
public final class FloatText extends Animation {
    /** Attack shape: 0 cross, 1 square ring. */
    public byte shape;
    /** Near and far range in tiles. */
    public int[] range = new int[2];

    public FloatText(SceneResources res, short id) {
        super(res, id);
    }
}
