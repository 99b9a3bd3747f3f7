/*
 * Animated sprite for a battle unit that draws, on top of its base Animation, an optional aura, a
 * fade, a health bar and status overlays. It also holds the tower and enemy state fields that
 * BattleScene reads and writes. showHitEffect marks a status slot, and draw later turns each
 * marked slot into an overlay Animation built on first use. release frees the base animation,
 * overlays and aura; after it, neither draw nor showHitEffect may be called.
 */
package game.lrg.td.core;

import engine.data.BitReader;
import engine.platform.Painter;
import engine.graphics.Animation;
import engine.graphics.SceneResources;

public final class TowerSprite extends Animation
{
  BattleScene battleScene;
  /**
   * Twelve slots; [i][0] holds status i+1 once marked and 0 while free.
   */
  public short[][] statusEffects = new short[12][2];
  /**
   * When true, slot 8's overlay is built but not drawn.
   */
  public boolean skipSlot8 = false;

  public boolean showHealthBar = false;
  public int animTick = 0;
  public byte phase = 0;

  public byte targetType = 0;

  public byte alignment = 0;
  public byte tier = 0;
  public byte laneIndex = 0;
  public byte groupId = 0;
  public byte slotIndex = 0;
  public byte spriteKind = 0;
  public byte spawnState = 0;
  public byte pathPhase = 0;
  public int pathIndex = 0;
  public byte rotation = 0;
  public byte soundId = 0;
  public int fireRate = 1;
  public int ammo = 0;
  public int castleDamage = 0;
  public int health = 0;
  public int rangeX = 0;
  public int rangeY = 0;
  public int maxHealth = 0;
  public byte kind = 0;
  public int baseSpeed = 0;
  public int speed = 0;
  public int spawnCount = 0;
  public boolean hasStatus = false;
  public byte[] auraIds = new byte[4];
  public Animation effectSprite;
  public byte auraId;
  public int[] anchorX = new int[2];
  public int[] anchorY = new int[2];
  public int[] cachedCounts = new int[2];
  public int scoreValue = 0;
  public boolean isBuilt = false;
  public byte stage = 1;
  public byte rank = 0;
  public int cost = 0;

  public boolean isLocked = false;
  public byte animState = 0;
  public byte frame = 0;
  /**
   * Direction of the fade in draw: true fades down to 51, false back up to 255. fadeDone must be
   * cleared to start another fade.
   */
  public boolean blinkHidden = false;
  public boolean fadeDone = false;
  /**
   * Draw alpha, kept between 51 and 255 by fade steps of 51.
   */
  public int alpha = 255;
  /**
   * Frames since the last fade step; a step happens on the third.
   */
  public byte fadeTicks = 0;

  public boolean isSelected = false;
  public boolean isHighlighted = false;
  public int minDamage = 0;
  public int maxDamage = 0;
  public byte[] statusBytes = new byte[2];
  /**
   * Sized in the constructor to match statusEffects and filled lazily by draw.
   */
  public Animation[] slotSprites;
  public boolean isDisabled = false;

  // Enemy state that BattleScene reads and writes (spawnEnemy, hitEnemy, update). Positions are
  // pixel << 8; baseSpeed/speed hold the base and current speed in px per tick.
  public short typeId = 0;
  public byte level = 0;
  public boolean alive = false, targetable = false, stunned = false, statusImmune = false, burrowed = false;
  public int[] position = new int[2], fromPoint = new int[2], toPoint = new int[2];
  public byte flying = 0, moveType = 0, moveDirection = 0, burrowDirection = 0;
  public int pathStep = 0, moveCounter = 0, overshoot = 0, distanceMoved = 0;
  public int baseHealth = 0, initialHealth = 0, pendingHealth = 0, bounty = 0;
  public byte dodgeChance = 0, baseDodge = 0, armorChance = 0, shieldChance = 0, parryChance = 0;
  /** [0] boss skill id - 1 (7: a hit may stun every tower), [1] ticks since it fired (recharge 400). */
  public int[] bossSkill = new int[2];
  public boolean bossSkillReady = false;
  public byte bossSkillChance = 0;

  public TowerSprite(SceneResources sceneResources, short id, BattleScene battleScene)
  {
    super(sceneResources, id);
    // Both arrays must have the same length, since draw and release index them with the same i.
    this.slotSprites = new Animation[this.statusEffects.length];
    this.battleScene = battleScene;
  }

  @Override
  public final void draw(Painter painter, int x, int y, boolean flipped, short[] clip)
  {
    // Built once, from the aura record auraId of table 6; a later change of auraId keeps the
    // first sprite.
    if (this.auraId > 0) {
      if (this.effectSprite == null) {
        BitReader aura = this.battleScene.sceneData.getRecord(6, this.auraId);
        this.effectSprite = new Animation(this.battleScene.resources, (short)aura.getValue());
        this.effectSprite.setAction(0);
      }
      this.effectSprite.draw(painter, x, y, false, null);
    }
    // With blinkHidden set, alpha drops by 51 every third frame, 255 to 204, 153, 102, 51, and stays at
    // 51.
    if (this.blinkHidden) {
      if (!this.fadeDone) {
        this.fadeTicks = (byte)(this.fadeTicks + 1);
        if ((this.alpha > 51) && (this.fadeTicks >= 3)) {
          this.alpha -= 51;
          this.fadeTicks = 0;
        } else if (this.alpha <= 51) {
          this.alpha = 51;
          this.fadeDone = true;
        }
      }
      // setAlpha takes alpha in the top byte, so alpha is shifted left by 24; -16777216 is
      // 0xFF000000, full alpha again after the draw.
      Painter.setAlpha(this.alpha << 24);
      super.draw(painter, x, y, flipped, clip);
      Painter.setAlpha(-16777216);
    } else {
      // Fading back up goes by 51 every third frame, e.g. 51 to 102, 153, 204, 255, then stops;
      // from the start (alpha 255, fadeDone false) the first frame only sets fadeDone.
      if (!this.fadeDone) {
        this.fadeTicks = (byte)(this.fadeTicks + 1);
        if ((this.alpha < 255) && (this.fadeTicks >= 3)) {
          this.alpha += 51;
          this.fadeTicks = 0;
        } else if (this.alpha >= 255) {
          this.alpha = 255;
          this.fadeDone = true;
        }
      }
      Painter.setAlpha(this.alpha << 24);

      super.draw(painter, x, y, flipped, clip);
      Painter.setAlpha(-16777216);
    }
    // 480x320 screens get a bar 20 px wide just above the sprite, other sizes one 40 px wide
    // further up; at full health no bar is drawn.
    if ((GameCanvas.screenWidth == 480) && (GameCanvas.screenHeight == 320))
    {
      if ((this.health != this.maxHealth) && (this.showHealthBar))
      {
        Painter.fillRect(painter, x - 10, y - 20, 20, 4, -16776961);
        Painter.fillRect(painter, x - 9, y - 19, 19, 2, -16777216);

        // Fill width is health scaled to 19 px by integer division, e.g. health 30 of 60 gives 570
        // / 60 = 9 px.
        Painter.fillRect(painter, x - 9, y - 19, this.health * 19 / this.maxHealth, 2, -65536);
      }
    }
    else if ((this.health != this.maxHealth) && (this.showHealthBar)) {
      Painter.fillRect(painter, x - 20, y - 60, 40, 6, -16776961);
      Painter.fillRect(painter, x - 19, y - 59, 38, 4, -16777216);

      // Same scaling to 38 px, e.g. health 30 of 60 gives 19 px.
      Painter.fillRect(painter, x - 19, y - 59, this.health * 38 / this.maxHealth, 4, -65536);
    }

    // Each marked slot gets its overlay on the first draw, from the animation id its index maps
    // to, and keeps it until release.
    for (int i = 0; i < this.statusEffects.length; i++) {
      if (this.statusEffects[i][0] != 0) {
        if (this.slotSprites[i] == null) {
          int ID = 0;
          switch (i) {
          case 0:
            ID = 3;
            break;
          case 1:
            ID = 4;
            break;
          case 2:
            ID = 5;
            break;
          case 3:
            ID = 2;
            break;
          case 4:
            ID = 7;
            break;
          case 5:
            ID = 1;
            break;
          case 6:
            ID = 12;
            break;
          case 7:
            ID = 13;
            break;
          case 8:
            ID = 0;
          }
          this.slotSprites[i] = new Animation(this.battleScene.resources, (short)ID);
          this.slotSprites[i].setAction(0);
        }
        // Slot 8 is drawn unless skipSlot8 is set; slots below 8 are drawn whenever marked.
        if ((i == 8) && (!this.skipSlot8))
          this.slotSprites[i].draw(painter, x, y, false, null);
        else if (i < 8) {
          this.slotSprites[i].draw(painter, x, y, false, null);
        }
      }
    }
  }

  /**
   * status is 1-based (1 to 12) and is stored as the slot marker. A slot already unlocked restarts its
   * animation instead.
   */
  public final void showHitEffect(int status) {
    // A status outside 1 to 12 throws ArrayIndexOutOfBoundsException; a second hit before draw has
    // built the overlay changes nothing.
    if (this.statusEffects[(status - 1)][0] == 0) {
      this.statusEffects[(status - 1)][0] = (short)status;
      this.hasStatus = true;
    } else if ((this.statusEffects[(status - 1)][0] == status) && (this.slotSprites[(status - 1)] != null)) {
      this.slotSprites[(status - 1)].setAction(0);
    }
  }

  /**
   * After this, statusEffects and slotSprites are null, so the sprite must not be drawn or unlocked again.
   * BattleScene may release an enemy twice (resetLevel, then clearSprites); the second call does nothing.
   */
  public final void release() {
    // The null check must come before super.release so that a second call frees nothing twice.
    if (this.statusEffects == null) return;
    super.release();
    for (int i = 0; i < this.statusEffects.length; i++) {
      if (this.slotSprites[i] != null) {
        this.slotSprites[i].release();
        this.slotSprites[i] = null;
      }
    }
    this.slotSprites = null;
    this.statusEffects = null;
    if (this.effectSprite != null) {
      this.effectSprite.release();
      this.effectSprite = null;
    }
    this.showHealthBar = false;
    System.gc();
  }
}
