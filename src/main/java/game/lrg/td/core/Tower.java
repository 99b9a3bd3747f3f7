/*
 * Extends Animation with a tower's combat stats, equipment, auras and two skill slots, and layers
 * effect animations over its own sprite. Only the three-argument constructor creates the two
 * effects; the two-argument one leaves them null, and update, draw and release all check for null
 * so either kind works. update rewinds the upgrade effect each frame unless the tower is
 * upgrading. draw paints the tower, then the upgrade, stun and extra effects on top in that order.
 * release frees the effects before the tower itself.
 */
package game.lrg.td.core;

import engine.graphics.Animation;
import engine.graphics.SceneResources;
import engine.platform.Painter;

/**
 * A tower or hero the player built (kind 0 or 1), or a scripted map sprite. BattleScene.spawnTower
 * fills the stats from its tower record; the tower draws its own upgrade/level-up effect
 * (effects[0], scene.bin animation 8, played once) and stun effect (effects[1], animation 7).
 */
public final class Tower extends Animation {
    public boolean active, readyToFire, upgrading, leveledUp, delayedHit, pendingHit, stunned;
    public boolean specialEffect, reducedBounty;
    public short typeId;
    /** 0 tower, 1 hero. */
    public byte kind;
    public byte level, attackShape, hitsAir, splashType, nextTypeId, baseCrit, critChance;
    public byte statusType, statusChance, projectileType, direction, slot, unitId;
    public int baseAttack, attack, bonusAttack, attackBonus, speedBonus, speedGrowth;
    public int attackInterval, attackDelay, cooldown, cost, upgradeCost, experience, stunTimer;
    public int groundDamage, airDamage;
    /** Near and far range in tiles. */
    public int[] range = new int[2];
    /** Item ids of the hero's equipment; -1 is empty. */
    public short[] equipment = {-1, -1, -1, -1};
    /** Aura (scene.bin table 6 row) this tower gives towers within auraRange tiles, and those it got. */
    public int auraId, auraRange = 1;
    public int[] receivedAuras = new int[4];
    /**
     * Skill ids from the tower record, kept alongside the built SkillSlot objects in skills.
     */
    public byte[] skillIds = new byte[2];
    public SkillSlot[] skills = new SkillSlot[2];
    public boolean[] skillActive = new boolean[2];
    public TowerSprite pendingTarget;
    public Animation[] effects = new Animation[2];
    public Animation extraEffect;

    /**
     * Builds a sprite without effect animations, so effects[0] and effects[1] stay null.
     */
    public Tower(SceneResources res, short id) {
        super(res, id);
    }

    public Tower(SceneResources res, short id, BattleScene scene) {
        super(res, id);
        // Each effect is its own Animation, so its frame advances independently of the tower's.
        effects[0] = new Animation(res, (short) 8);
        effects[1] = new Animation(res, (short) 7);
    }

    /**
     * Keeps the upgrade effect at its first frame while the tower is not upgrading, so each
     * upgrade or level-up plays it from the start.
     */
    @Override
    public void update(boolean advance) {
        super.update(advance);
        if (!upgrading && effects[0] != null) {
            effects[0].setAction(0);
        }
    }

    @Override
    public void draw(Painter p, int x, int y, boolean flip, short[] clip) {
        super.draw(p, x, y, flip, clip);
        // Effects are drawn at the tower's position after the tower, so they appear on top, and
        // are never mirrored.
        if (upgrading && effects[0] != null) {
            effects[0].draw(p, x, y, false, clip);
        }
        if (stunned && effects[1] != null) {
            effects[1].draw(p, x, y, false, clip);
        }
        // Drawn whenever set, with no flag to switch it off.
        if (extraEffect != null) {
            extraEffect.draw(p, x, y, false, clip);
        }
    }

    @Override
    public void release() {
        for (int i = 0; i < effects.length; i++) {
            if (effects[i] != null) {
                effects[i].release();
                // Nulling each entry makes a second release skip it and keeps update and draw from
                // using a released effect.
                effects[i] = null;
            }
        }
        // The tower's own resources are freed last, after its effects.
        super.release();
    }
}
