/*
 * Carries one shot between firing and landing. It holds the source tower and target sprite, the
 * target's position and distance taken at firing, and the flight direction. It also keeps the
 * per-frame step and a pre-rendered image with its painter and rotation matrix. The animation id
 * is always 14 in the given resources.
 */
package game.lrg.td.core;

import android.graphics.Matrix;

import engine.graphics.Animation;
import engine.graphics.SceneResources;
import engine.platform.GameImage;
import engine.platform.Painter;

/**
 * A shot from a tower to an enemy. BattleScene.towerAttack draws its animation (scene.bin
 * animation 14, action 0) once into image, rotated by angle, and updateProjectiles moves it by
 * velocity px per frame until it lands.
 */
public final class Projectile extends Animation {
    public Tower source;
    public TowerSprite target;
    public int width, height;
    public boolean launched, active;
    /** Target position in pixels when fired. */
    public int[] targetPos = new int[2];
    /** Pixels from the tower to the target when fired. */
    public float distance;
    /** Degrees clockwise from up, and the quadrant of the flight (1-4). */
    public int angle, quadrant;
    /**
     * The {x, y} step applied each frame.
     */
    public float[] velocity = new float[2];
    public GameImage image;
    public Painter imagePainter;
    public Matrix matrix = new Matrix();

    public Projectile(SceneResources res) {
        super(res, (short) 14);
    }
}
