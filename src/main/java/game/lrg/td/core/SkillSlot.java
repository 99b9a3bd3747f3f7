/*
 * Builds one skill's state from its record and keeps its timers. Both cooldown entries and both
 * duration entries start at the record's values, so a new slot begins with its full cooldown
 * remaining. The record's attack % goes into attackBuffer[1], and slot 0 is left for the attack
 * saved when the buff starts.
 */
package game.lrg.td.core;

import engine.data.BitReader;

/**
 * One hero skill and its timers. Skill records are scene.bin table 5, row = skill id (heroes'
 * tower records name them in cols 19 and 20; ids id+1 and id+2 are the same skill's tiers for
 * hero levels above 6 and 13): 0 id, 1 type (1-36, see BattleScene.triggerSkill), 2 icon id
 * (animation 51 + icon id), 3 cooldown ticks, 4 duration ticks (0 = instant), 5 damage %,
 * 6 status or slow chance %, 7 attack %, 8 speed value (per 50 a tick of attack delay; negative
 * makes the hero faster), 9 crit bonus %, 10 status type.
 */
public final class SkillSlot {
    public byte type, iconId, damagePercent, statusChance, critBonus, statusType;
    /**
     * All start false; the constructor sets only hasDuration.
     */
    public boolean cooling, active, hasDuration;
    /** 1 while an exp (31-33) or gold (34-36) skill runs. */
    public byte expBoost, goldBoost;
    /** {full, remaining} ticks. */
    public int[] cooldown = new int[2], duration = new int[2];
    /** {attack before the buff, attack %}. */
    public int[] attackBuffer = new int[2];
    public int speedValue;

    public SkillSlot(byte skillId, BattleScene scene) {
        // Reads the battle's sceneData, so the scene must be loaded first; since skillId is a
        // byte, ids above 127 cannot be passed.
        BitReader data = scene.sceneData.getRecord(5, skillId);
        type = (byte) data.getInt(1);
        iconId = (byte) data.getInt(2);
        cooldown[0] = cooldown[1] = data.getInt(3);
        duration[0] = duration[1] = data.getInt(4);
        // A duration of 0 marks an instant skill: 0 gives false, 120 gives true.
        hasDuration = duration[0] > 0;
        damagePercent = (byte) data.getInt(5);
        statusChance = (byte) data.getInt(6);
        // Only the percentage is read here; attackBuffer[0] stays 0 until a buff stores the
        // attack.
        attackBuffer[1] = data.getInt(7);
        speedValue = data.getInt(8);
        critBonus = (byte) data.getInt(9);
        statusType = (byte) data.getInt(10);
    }
}
