/*
 * Runs one tower-defence battle in four parts: staged loading through loadStep, a per-frame update
 * that moves towers, enemies, projectiles and waves and reads touch input, a draw pass for map,
 * sprites, HUD and overlays, and staged teardown through releaseStep. Sprite positions are fixed
 * point with 8 fraction bits, so pixel values are shifted left by 8 when stored and right by 8
 * when read. Enemies follow routes that initLevel builds into pathGrid from tile codes. Towers
 * attack the first enemy in range in list order. Damage goes into pendingHealth first and reaches
 * health at once, when a projectile arrives, or when an attack animation ends. loadStep 1, 50 and
 * 96 must run before update, draw or resetLevel, which read sceneData and mapTiles.
 */
package game.lrg.td.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import engine.data.BitReader;
import engine.data.SceneData;
import engine.graphics.Animation;
import engine.graphics.Display;
import engine.graphics.SceneResources;
import engine.graphics.SpriteData;
import engine.platform.GameImage;
import engine.platform.Painter;
import engine.platform.TextRenderer;
import engine.script.MessageListener;
import engine.script.ScriptRunner;
import engine.util.RandomUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Keeps the battle in instance fields, but several flags that other screens read or set (paused,
 * menuOpen, miniMapOpen, victory, buildable, snapshot, tutorialMode) are static. They outlive an
 * instance, so resetLevel clears most of them when a level starts.
 */
public final class BattleScene implements MessageListener, SceneListener, Loader {
	/**
	 * Tile size in pixels. loadStep 1 rescales both values on narrow screens. Every range, reach
	 * and cell calculation multiplies by these: a range of 2 tiles is 80 pixels at the default 40.
	 */
	public static int tileWidth = 40;
	public static int tileHeight = 40;
	public static boolean paused = false;
	// 按深度排序后的绘制顺序
	private static int[][] renderOrder;
	/**
	 * Set elsewhere to ask for a screen capture. The next draw renders background, HUD and weather
	 * into an offscreen image, stores the PNG bytes in snapshot and clears the flag. Tutorial mode
	 * postpones the capture.
	 */
	public static boolean snapshotPending;
	public static byte[] snapshot;
	/**
	 * Set by draw once the result timer reaches 20. From that point the score panel is drawn.
	 */
	static boolean resultShown;
	public static boolean menuOpen;
	public static boolean miniMapOpen;
	/**
	 * Recomputed by update while a placement preview exists. It is true only when the cell one
	 * tile up and left of the cursor centre is tile 97 or 98 and no tower stands there.
	 */
	public static boolean buildable;
	public static boolean victory;
	public static boolean tutorialMode;
	Animation upgradeMenu;
	Animation waveBanner;
	Animation resultBanner;
	Animation resultPanel;
	/**
	 * Seven rectangles read from hudSprite frames in loadStep 94.
	 */
	public int[][] hudRects;
	public GameImage minimap;
	public Painter minimapCanvas;
	public GameImage arrowImage;
	public GameImage rangeImage;
	public Painter rangeCanvas;
	public GameImage screenImage;
	public Painter screenCanvas;
	GameImage holyLightImage;
	Matrix holyLightMatrix;
	Animation bannerEffect;
	Animation panelEffect;
	/**
	 * Wrapped text of the 17 help cards from table 27, three per help page and two on the last. It
	 * is non-null only while the help pages are open; releaseHelp drops it.
	 */
	String[][] cardTexts;
	/**
	 * Enemy count of the current wave record, refreshed each frame while waves are still due.
	 */
	public int waveEnemyCount;
	public int width;
	public int height;
	GameCanvas gameCanvas = null;
	/**
	 * Spendable money. Kills add to it, and building, upgrading and the gold-bag icon change it.
	 */
	public int gold = 0;
	/**
	 * Starts equal to the level's starting gold and grows by each kill reward. Spending never
	 * lowers it, and it feeds the final score.
	 */
	public int goldGained = 0;
	/**
	 * Sum of the bounties of every enemy spawned since the last reset.
	 */
	public int bountyTotal = 0;
	public final int hudWidth;
	public int score;
	public int life;
	/**
	 * Prices of the five basic tower slots, read from table 10 by initLevel.
	 */
	public int[] unitCosts;
	public int waveCount;
	/**
	 * Per-difficulty percentages from table 11, indexed by GameCanvas.difficulty. scaleByRate and
	 * spawnEnemy read them.
	 */
	public int[] healthRate;
	public int[] damageRate;
	public int[] rangeRate;
	public int[] speedRate;
	public int[] costRate;
	/**
	 * True while a tower is being dragged for placement. Like paused, it stops tower, enemy,
	 * projectile and wave updates until the drag ends.
	 */
	public boolean spawnLocked;
	public final int maxLife;
	GameImage[] mapTiles; // 地图块
	GameImage selectIcon;
	GameImage scoreDigitsB;
	GameImage scoreDigitsA;
	GameImage warningImage;
	Animation[] skillIcons;
	public SceneResources resources;
	public SceneData sceneData; // 所有关卡的数据
	/**
	 * During loading these vectors hold SpriteData entries, which createSprite replaces in place
	 * with Animations. Afterwards sprites holds every live Tower and TowerSprite, and drawList is
	 * rebuilt each update with the visible ones.
	 */
	public Vector backgroundSprites;
	public Vector foregroundSprites;
	public Vector sprites;
	public Vector visibleSprites;
	public Vector drawList;
	ScriptRunner scriptRunner;
	/**
	 * Limits the release of dead sprites to one per update call. Other dead sprites wait in
	 * sprites for a later frame.
	 */
	boolean removedThisFrame;
	/**
	 * Three cloud lanes. Each has an x position, a speed and a visibility flag.
	 */
	int[] cloudX;
	int[] cloudSpeed;
	boolean[] cloudVisible;
	boolean bannerActive;
	int bannerY;
	int bannerHold;
	byte bannerFrame;
	/**
	 * State of the victory/defeat overlay. The bar grows to 132 px, the banner slides in by
	 * resultSlide, and resultTimer paces the rows of the score panel.
	 */
	int resultBarHeight;
	int resultSlide;
	int resultTimer;
	int finalScore;
	/**
	 * Hidden while a placement preview is shown and restored when the drag ends.
	 */
	public boolean hudVisible;
	public int[] cursorCell;
	Paint clearPaint;
	public Animation hudSprite;
	public Animation[] unitIcons;
	public Animation menuSprite;
	/**
	 * Menu button chosen last, 1 to 4. update reads the menu sprite's state instead of this field.
	 */
	public byte menuChoice;
	/**
	 * Side length of the square HUD buttons. initLevel builds the pause, menu, speed and minimap
	 * rectangles from it.
	 */
	public byte buttonSize;
	int blinkCounter;
	public boolean touchActive;
	/**
	 * Touch points as {x, y, ...}. All are set to -1000 on release as a "no touch" marker.
	 * touchStart and lastTouch point at the same array right after a new press.
	 */
	public long[] touchStart;
	public long[] lastTouch;
	public long[] currentTouch;
	/**
	 * View offset into the map in pixels. Every scroll path clamps it to 0..Display.width - width
	 * and 0..Display.height - height.
	 */
	public int[] scrollOffset;
	/**
	 * Hit rectangles as {x, y, width, height}, tested with touchInRect. menuButtonRects and
	 * resultRect are relative to the screen centre and are tested with touchInCenteredRect
	 * instead.
	 */
	public int[] pauseRect;
	public int[] menuRect;
	public int[] miniMapRect;
	public int[] buildModeRect;
	public int[] speedRect;
	public int[][] commandRects;
	public int[] mapDragRect;
	public int[] resultRect;
	public int[][] menuButtonRects;
	public boolean buildMode;
	/**
	 * 1 or 2. update runs the tower and enemy simulation this many times per frame and scales
	 * timers by it.
	 */
	public byte gameSpeed;
	/**
	 * Command-bar index 0 to 4, with 4 the rightmost button. In build mode it maps to a hero slot
	 * through unlockedSlots.
	 */
	public byte selectedSlot;
	public boolean dragging;
	/**
	 * Set once a press has triggered an action and cleared on release, so holding a finger down
	 * acts only once.
	 */
	public boolean inputConsumed;
	public int[] slotBarRect;
	public boolean unitPanelOpen;
	public Tower selectedUnit;
	/**
	 * Half-size of the tap area around the selected tower; initLevel sets it to 80.
	 */
	public int unitRadius;
	public boolean showSelectRing;
	/**
	 * Pixel centre of the selected tower, copied when the panel opens so that drawing does not
	 * depend on later moves.
	 */
	public int[] selectedPos;
	public boolean menuPending;
	/**
	 * Set while a finger rests on a tower. The release branch of handleInput then selects the
	 * tower whose centre equals cursorCell.
	 */
	public boolean tapPending;
	public boolean scrolling;
	GameImage helpImage;
	boolean introActive;
	boolean introSlideForward;
	boolean introSlideBack;
	GameImage[] backgroundImages;
	byte introPage;
	int introOffset;
	int introOffsetSaved;
	/**
	 * FloatText previews of the tower being dragged. draw reads only the first one.
	 */
	public Vector placements;
	/**
	 * Placed towers. Every spawned enemy sits in enemies and in exactly one of flyingEnemies or
	 * groundEnemies, and the dead-enemy branch of update removes it from both.
	 */
	public Vector units;
	public Vector flyingEnemies;
	public Vector groundEnemies;
	public Vector enemies;
	/**
	 * Number of live boss enemies that spawned with an aura. While it is above zero, each new
	 * enemy also runs applyAura.
	 */
	byte auraCount;
	/**
	 * Waves started so far, shown on the HUD next to waveCount.
	 */
	public byte waveProgress;
	public byte spawnedInWave;
	public byte waveIndex;
	/**
	 * Countdown in ticks to the next wave. It drops by gameSpeed per frame, and the warning icon
	 * blinks while it is under 98.
	 */
	public int waveTimer;
	public boolean waveSpawning;
	/**
	 * Spawn spacing of the current wave in fixed point. spawnDistance grows by spawnStep each
	 * frame until it reaches this value.
	 */
	public int spawnInterval;
	public boolean allWavesSpawned;
	public boolean defeat;
	public int spawnedCount;
	public int killCount;
	private int spawnDistance;
	private int spawnStep;
	/**
	 * Route tables as [route 0..6][step][x, y] in pixel tile centres. initLevel fills them, and
	 * each route ends with a {-1, -1} entry.
	 */
	public final short maxPathLength;
	public int[][][] pathGrid;
	/**
	 * Draws a short edge flash for three frames after an enemy reaches the end of its route.
	 */
	boolean flashActive;
	byte flashFrames;
	boolean expBoostActive;
	boolean goldBoostActive;
	public Matrix scaleMatrix;
	public Vector projectiles;
	/**
	 * Projectile travel per frame in pixels at speed 1. towerAttack divides the shot distance by
	 * it times gameSpeed.
	 */
	public int projectileSpeed;
	/**
	 * Price per hero slot, filled by initLevel from the team units.
	 */
	int[] heroCosts;
	boolean[] slotFlags;
	/**
	 * Map pixel position of the next wave's first route point, clamped so the warning icon stays
	 * inside the map.
	 */
	int[] warningPos;
	/**
	 * Number of team units. It sets how many hero buttons show in build mode and divides the
	 * result-screen experience share.
	 */
	byte unlockedSlots;
	/**
	 * Level flags from the level record. Holy light replaces the clouds with a pulsing overlay,
	 * and night mode loads the night cloud images.
	 */
	boolean holyLight;
	boolean nightMode;
	Paint pulsePaint;
	/**
	 * Alpha of the holy-light overlay. It moves by pulseStep (±25) each drawn frame and reverses
	 * at 0 and 255.
	 */
	int pulseAlpha;
	int pulseStep;
	GameImage[] cloudImages;
	/**
	 * Tutorial stage. Step 0 walks through HUD buttons with sub 0 to 5. Step 1 covers building,
	 * selecting and upgrading with sub 0 to 3.
	 */
	public byte tutorialStep;
	public byte tutorialSub; // 第几个说明
	public String[] tutorialText;
	String[] tutorialText2;
	byte blinkPhase;

	static {
		// The initial depth table has 300 rows; update replaces it when more sprites are visible.
		int[] dims = {300, 5};
		renderOrder = (int[][]) Array.newInstance(int.class, dims);
		snapshotPending = false;
		snapshot = null;
		resultShown = false;
		menuOpen = false;
		miniMapOpen = false;
		buildable = false;
		victory = false;
		tutorialMode = false;
	}

	/**
	 * Only allocates and zeroes state; nothing is read from data until loadStep runs. slotBarRect
	 * is fixed to the screen size at construction time, 470 by 128 px in the lower-right corner.
	 */
	public BattleScene(GameCanvas canvas) {
		hudWidth = 130;
		score = 0;
		life = 0;
		unitCosts = new int[5];
		waveCount = 0;
		healthRate = new int[4];
		damageRate = new int[4];
		rangeRate = new int[4];
		speedRate = new int[4];
		costRate = new int[4];
		spawnLocked = false;
		maxLife = 20;
		mapTiles = new GameImage[16];
		selectIcon = null;
		scoreDigitsB = null;
		scoreDigitsA = null;
		warningImage = null;
		skillIcons = new Animation[10];
		resources = null;
		sceneData = null;
		backgroundSprites = new Vector<>();
		foregroundSprites = new Vector<>();
		sprites = new Vector<>();
		visibleSprites = new Vector<>();
		drawList = new Vector<>();
		scriptRunner = null;
		removedThisFrame = false;
		cloudX = new int[3];
		cloudSpeed = new int[3];
		cloudVisible = new boolean[3];
		bannerActive = false;
		bannerY = 0;
		bannerHold = 0;
		bannerFrame = 0;
		resultBarHeight = 0;
		resultSlide = 0;
		resultTimer = 0;
		finalScore = 0;
		hudVisible = true;
		cursorCell = new int[2];
		clearPaint = new Paint();
		hudSprite = null;
		unitIcons = new Animation[5];
		menuSprite = null;
		menuChoice = 0;
		buttonSize = 87;
		blinkCounter = 0;
		touchActive = false;
		touchStart = new long[3];
		lastTouch = new long[3];
		currentTouch = new long[3];
		scrollOffset = new int[2];
		pauseRect = new int[4];
		menuRect = new int[4];
		miniMapRect = new int[4];
		buildModeRect = new int[4];
		speedRect = new int[4];
		// Five command-bar rectangles of {x, y, w, h}. initLevel fills them, and they are zero
		// until then.
		int[] commandDims = {5, 4};
		commandRects = (int[][]) Array.newInstance(int.class, commandDims);
		mapDragRect = new int[4];
		resultRect = new int[4];
		int[] menuDims = {5, 4};
		menuButtonRects = (int[][]) Array.newInstance(int.class, menuDims);
		buildMode = false;
		gameSpeed = 1;
		selectedSlot = 0;
		dragging = false;
		inputConsumed = false;
		slotBarRect = new int[]{GameCanvas.screenWidth - 470, GameCanvas.screenHeight - 128, 470, 128};
		unitPanelOpen = false;
		selectedUnit = null;
		unitRadius = 0;
		showSelectRing = false;
		selectedPos = new int[2];
		menuPending = false;
		tapPending = false;
		scrolling = false;
		helpImage = null;
		introActive = false;
		introSlideForward = false;
		introSlideBack = false;
		backgroundImages = new GameImage[4];
		introPage = 0;
		introOffset = 0;
		introOffsetSaved = 0;
		placements = new Vector<>();
		units = new Vector<>();
		flyingEnemies = new Vector<>();
		groundEnemies = new Vector<>();
		enemies = new Vector<>();
		auraCount = 0;
		waveProgress = 0;
		spawnedInWave = 0;
		waveIndex = 0;
		waveTimer = 0;
		waveSpawning = false;
		spawnInterval = 0;
		allWavesSpawned = false;
		defeat = false;
		spawnedCount = 0;
		killCount = 0;
		spawnDistance = 0;
		spawnStep = 0;
		// Seven routes of up to 150 steps of {x, y}. A route longer than that does not fit the
		// array.
		maxPathLength = 150;
		int[] pathDims = {7, maxPathLength, 2};
		pathGrid = (int[][][]) Array.newInstance(int.class, pathDims);
		flashActive = false;
		flashFrames = 0;
		expBoostActive = false;
		goldBoostActive = false;
		scaleMatrix = new Matrix();
		projectiles = new Vector<>();
		projectileSpeed = 40;
		heroCosts = new int[5];
		slotFlags = new boolean[5];
		warningPos = new int[2];
		unlockedSlots = 0;
		holyLight = false;
		nightMode = false;
		pulsePaint = new Paint();
		pulseAlpha = 0;
		pulseStep = -25;
		cloudImages = new GameImage[3];
		tutorialStep = 0;
		tutorialSub = 0;
		tutorialText = null;
		tutorialText2 = null;
		blinkPhase = 0;
		gameCanvas = canvas;
	}

	/**
	 * Returns rate percent of value. The product is divided as integers before 0.5 is added, so
	 * the result is truncated. Example: value 12 at rate 90 gives 1080 / 100 = 10, then 10.5,
	 * which casts back to 10.
	 */
	private static int percentOf(int value, int rate) {
		if (rate == 70) {
			rate = 70;
		} else if (rate == 90) {
			rate = 90;
		} else if (rate == 110) {
			rate = 110;
		}
		return (int) (rate * value / 100 + 0.5F);
	}

	/**
	 * Applies a difficulty rate once for each level above 1. kind 1 uses healthRate, 2 damageRate
	 * and 4 rangeRate, and any other kind returns the value unchanged. Example: value 100, times
	 * 3, kind 1 at healthRate 110 gives 100 × 1.1 × 1.1 = 121 after rounding. With times 1 the
	 * value comes back untouched.
	 */
	private int scaleByRate(int value, int times, int kind) {
		if (times != 1) {
			float scaled = value;
			for (int i = 0; i < times - 1; i++) {
				if (kind == 1) {
					scaled *= healthRate[GameCanvas.difficulty] / 100.0F;
				} else if (kind == 2) {
					scaled *= damageRate[GameCanvas.difficulty] / 100.0F;
				} else if (kind == 4) {
					scaled *= rangeRate[GameCanvas.difficulty] / 100.0F;
				}
			}
			value = (int) (scaled + 0.5F);
			return value;
		}
		return value;
	}

	/**
	 * Turns a loaded SpriteData into a live sprite at the same index of the same vector. Map
	 * positions are shifted into fixed point, and layer records which loading stage made the
	 * sprite.
	 */
	private Animation createSprite(SpriteData data, Vector list, int index, byte layer) {
		Animation sprite;
		// Type 0 is a plain Animation. Any other type becomes a Tower, which can also carry a
		// command script.
		if (data.type == 0) {
			sprite = new Animation(resources, data.animationId);
			sprite.setPosition(data.x << 8, data.y << 8);
			sprite.type = data.type;
			sprite.setAction(data.action);
			sprite.setFrame(data.frame);
			sprite.setVisible(data.visible == 1);
			sprite.layer = layer;
			list.setElementAt(sprite, index);
		} else {
			Tower tower = new Tower(resources, data.animationId);
			tower.setPosition(data.x << 8, data.y << 8);
			tower.type = data.type;
			tower.setAction(data.action);
			tower.setFrame(data.frame);
			tower.setVisible(data.visible == 1);
			tower.layer = layer;
			if (data.commands != null) {
				// Copies the commands into a new script runner and prepares it before attaching,
				// so the script runs against the new tower.
				tower.script = resources.scriptFactory.create(data.commands.length);
				for (int i = 0; i < data.commands.length; i++) {
					tower.script.setCommand(i, data.commands[i]);
				}
				tower.script.prepare();
				tower.script.attach(tower);
			}
			list.setElementAt(tower, index);
			sprite = tower;
		}
		return sprite;
	}

	public static String asText(String text) {
		return text;
	}

	/**
	 * Creates one enemy from a wave record and adds it to sprites, enemies and either
	 * flyingEnemies or groundEnemies. Child 0 of the wave is the enemy type record; the wave
	 * itself supplies the route number in field 4.
	 */
	private void spawnEnemy(BitReader wave) {
		spawnedCount++;
		BitReader info = wave.getChild(0);
		short typeId = (short) info.getInt(0);
		TowerSprite enemy = new TowerSprite(resources, typeId, this);
		enemy.typeId = typeId;
		enemy.setAction(3);
		enemy.setFrame(0);
		enemy.setVisible(true);
		enemy.alive = true;
		// Route numbers in wave data start at 1, so 1 selects pathGrid[0].
		enemy.pathIndex = wave.getInt(4) - 1;
		enemy.baseSpeed = info.getInt(7);
		enemy.speed = enemy.baseSpeed;
		enemy.targetable = true;
		// The enemy starts on step 0 of its route, heading for step 1, in fixed point: tile centre
		// 140 becomes 140 << 8 = 35840.
		enemy.position[0] = pathGrid[enemy.pathIndex][0][0] << 8;
		enemy.position[1] = pathGrid[enemy.pathIndex][0][1] << 8;
		enemy.fromPoint[0] = pathGrid[enemy.pathIndex][0][0] << 8;
		enemy.fromPoint[1] = pathGrid[enemy.pathIndex][0][1] << 8;
		enemy.toPoint[0] = pathGrid[enemy.pathIndex][1][0] << 8;
		enemy.toPoint[1] = pathGrid[enemy.pathIndex][1][1] << 8;
		enemy.setPosition(enemy.position[0], enemy.position[1]);
		enemy.kind = (byte) info.getInt(3);
		enemy.castleDamage = info.getInt(1);
		enemy.level = (byte) info.getInt(5);
		enemy.baseHealth = info.getInt(4);
		// Health is scaled by the difficulty's speedRate, then for kind 0 enemies once per level
		// above 1 by healthRate. Example: base 100 at speedRate 100, level 3, healthRate 110 gives
		// 121.
		enemy.baseHealth = enemy.baseHealth * speedRate[GameCanvas.difficulty] / 100;
		if (enemy.kind == 0) {
			enemy.baseHealth = scaleByRate(enemy.baseHealth, enemy.level, 1);
		}
		// All four health fields start equal. Hits lower pendingHealth first, and health follows
		// when the hit is committed.
		enemy.initialHealth = enemy.baseHealth;
		enemy.health = enemy.baseHealth;
		enemy.pendingHealth = enemy.health;
		enemy.maxHealth = enemy.initialHealth;
		enemy.dodgeChance = (byte) info.getInt(14);
		enemy.baseDodge = enemy.dodgeChance;
		BitReader skill = info.getChild(8);
		// Skill 8 is stored as 7 and is ready at once; skill 9 is stored as 8 and waits. hitEnemy
		// uses the stored 7 for the tower-stunning skill.
		if (skill != null) {
			int skillId = skill.getValue();
			if (skillId == 8) {
				enemy.bossSkill[0] = (byte) (skillId - 1);
				enemy.bossSkillReady = true;
			} else if (skillId == 9) {
				enemy.bossSkill[0] = (byte) (skillId - 1);
			}
			enemy.bossSkillChance = (byte) info.getInt(9);
		}
		int bounty = info.getInt(2);
		// Kind 0 bounties grow per level through scaleByRate kind 4, which reads rangeRate. Other
		// kinds keep the raw bounty.
		if (enemy.kind == 0) {
			enemy.bounty = scaleByRate(bounty, enemy.level, 4);
		} else {
			enemy.bounty = bounty;
		}
		bountyTotal += enemy.bounty;
		enemy.scoreValue = info.getInt(13);
		enemy.flying = (byte) info.getInt(12);
		enemy.moveType = (byte) info.getInt(6);
		enemy.moveCounter = 0;
		// A new enemy applies its own aura list to every other enemy while any aura-carrying boss
		// is alive.
		if (auraCount > 0) {
			applyAura(enemy);
		}
		// A boss with an aura record counts towards auraCount. The dead-enemy branch of update
		// lowers the count again when that boss is removed.
		if (enemy.kind == 1) {
			BitReader aura = info.getChild(10);
			if (aura != null) {
				enemy.auraId = (byte) aura.getValue();
				auraCount++;
				applyAura(enemy);
			}
		}
		sprites.addElement(enemy);
		if (enemy.flying == 1) {
			flyingEnemies.addElement(enemy);
		} else {
			groundEnemies.add(enemy);
		}
		enemies.add(enemy);
	}

	/**
	 * Builds a tower from a record of table 0 (basic) or a hero record, places it at pixel (x, y)
	 * and links auras with nearby towers. cost is what the player paid; selling returns a third of
	 * it. slot is the command index and unitId the hero's id, or 0.
	 */
	private void spawnTower(BitReader data, int x, int y, int slot, int cost, int unitId) {
		short typeId = (short) data.getInt(0);
		Tower tower = new Tower(resources, typeId, this);
		// Types 30 and 45 hold their damage until the attack animation ends (see the delayed-hit
		// step in update).
		if (typeId == 30 || typeId == 45) {
			tower.delayedHit = true;
		}
		tower.typeId = typeId;
		tower.readyToFire = true;
		tower.setPosition(x << 8, y << 8);
		tower.setVisible(true);
		tower.active = true;
		tower.attackShape = (byte) data.getInt(10);
		// Shape 0 attacks in a straight cross and starts in action 6. Other shapes cover a square
		// and start in action 12.
		if (tower.attackShape == 0) {
			tower.setAction(6);
		} else {
			tower.setAction(12);
		}
		tower.animating = true;
		tower.upgrading = false;
		tower.leveledUp = false;
		tower.hitsAir = (byte) data.getInt(4);
		tower.upgradeCost = data.getInt(18);
		tower.splashType = (byte) data.getInt(11);
		tower.range[0] = data.getInt(7);
		tower.range[1] = data.getInt(8);
		tower.groundDamage = data.getInt(5);
		tower.airDamage = data.getInt(6);
		tower.level = (byte) data.getInt(2);
		tower.kind = (byte) data.getInt(3);
		tower.baseAttack = data.getInt(1);
		// -1 marks an empty equipment slot.
		tower.equipment[3] = -1;
		tower.equipment[2] = -1;
		tower.equipment[1] = -1;
		tower.equipment[0] = -1;
		tower.attackInterval = data.getInt(12);
		tower.nextTypeId = (byte) data.getInt(21);
		tower.cost = cost;
		tower.baseCrit = (byte) data.getInt(9);
		tower.critChance = tower.baseCrit;
		BitReader status = data.getChild(13);
		if (status != null && status.getValue() > 0) {
			tower.statusType = (byte) status.getValue();
		}
		tower.statusChance = (byte) data.getInt(14);
		tower.speedGrowth = data.getInt(23);
		// Heroes (kind 1) take their stats from the persistent Unit in GameCanvas.units, not from
		// the record, and can have up to two skills.
		if (tower.kind == 1) {
			tower.cost = cost;
			tower.slot = (byte) slot;
			tower.unitId = (byte) unitId;
			BitReader firstSkill = data.getChild(19);
			BitReader secondSkill = data.getChild(20);
			if (firstSkill != null) {
				tower.skillIds[0] = (byte) firstSkill.getValue();
			}
			if (secondSkill != null) {
				tower.skillIds[1] = (byte) secondSkill.getValue();
			}
			// A skill id moves up by one after level 6 and by two after level 13, so stronger
			// variants follow the hero's level.
			if (tower.skillIds[0] > 0) {
				if (tower.level > 13) {
					tower.skillIds[0] += 2;
				} else if (tower.level > 6) {
					tower.skillIds[0]++;
				}
				tower.skills[0] = new SkillSlot(tower.skillIds[0], this);
				// Skill icons are stored per command index, two each, so index 4 uses entries 8
				// and 9 of the 10-entry array. Animation id is the skill's iconId + 51.
				skillIcons[slot * 2] = new Animation(resources, (short) (tower.skills[0].iconId + 51));
				skillIcons[slot * 2].update(false);
			}
			if (tower.skillIds[1] > 0) {
				if (tower.level > 13) {
					tower.skillIds[1] += 2;
				} else if (tower.level > 6) {
					tower.skillIds[1]++;
				}
				tower.skills[1] = new SkillSlot(tower.skillIds[1], this);
				skillIcons[slot * 2 + 1] = new Animation(resources, (short) (tower.skills[1].iconId + 51));
				skillIcons[slot * 2 + 1].update(false);
			}
			// Scans the first 12 units for the team member with this id, so GameCanvas.units needs
			// at least 12 entries unless a match comes earlier.
			for (int i = 0; i < 12; i++) {
				Unit unit = (Unit) GameCanvas.units.elementAt(i);
				if (unit.inTeam && unit.id == tower.unitId) {
					tower.baseAttack = unit.attack;
					tower.level = unit.level;
					tower.range[1] = unit.range;
					tower.attackInterval = unit.attackDelay;
					tower.experience = unit.experience;
					tower.equipment[0] = unit.equipIds[0];
					tower.equipment[1] = unit.equipIds[1];
					tower.equipment[2] = unit.equipIds[2];
					tower.equipment[3] = unit.equipIds[3];
					// Each equipped item adds flat attack, attack percent, crit and speed. Slot 2
					// can grant the special-effect and reduced-bounty flags, and slot 3 can grant
					// an aura.
					for (int j = 0; j < unit.equipment.length; j++) {
						if (unit.equipIds[j] >= 0) {
							unit.equipment[j] = (Item) GameCanvas.equipmentList.elementAt(unit.equipIds[j]);
							tower.bonusAttack += unit.equipment[j].attack;
							tower.attackBonus += unit.equipment[j].attackPercent;
							tower.baseCrit += unit.equipment[j].critical;
							tower.speedBonus += unit.equipment[j].speed;
							if (j == 2 && unit.equipment[2].specialEffect == 1) {
								tower.specialEffect = true;
							}
							if (j == 2 && unit.equipment[2].reducesBounty == 1) {
								tower.reducedBounty = true;
							}
							if (j == 3 && unit.equipment[j].auraId > 0) {
								tower.auraId = unit.equipment[j].auraId;
							}
						}
					}
					// Attack is base plus the percentage bonus in integer arithmetic: base 100
					// with attackBonus 15 gives 115.
					tower.attack = tower.baseAttack + tower.baseAttack * tower.attackBonus / 100;
					tower.critChance = tower.baseCrit;
					break;
				}
			}
		} else {
			// Kind 0 towers scale base attack by the difficulty's costRate, then per level above 1
			// by damageRate.
			if (tower.kind == 0) {
				tower.baseAttack = costRate[GameCanvas.difficulty] * tower.baseAttack / 100;
				tower.baseAttack = scaleByRate(tower.baseAttack, tower.level, 2);
			}
			tower.attack = tower.baseAttack;
		}
		// Equipment speed lowers the delay between shots, but never below 12 ticks.
		tower.attackDelay = tower.attackInterval - tower.speedBonus;
		if (tower.attackDelay < 12) {
			tower.attackDelay = 12;
		}
		// Type 25 fires projectile type 1, types 36 and 39 fire type 2, and all others hit without
		// a projectile.
		if (typeId == 25) {
			tower.projectileType = 1;
		} else if (typeId != 39 && typeId != 36) {
			tower.projectileType = 0;
		} else {
			tower.projectileType = 2;
		}
		sprites.addElement(tower);
		units.addElement(tower);
		int towerX = tower.getX() >> 8;
		int towerY = tower.getY() >> 8;
		// Auras reach auraRange tiles plus half a tile in each axis: auraRange 1 at 40 px gives a
		// 60 px half-width box.
		int reachX = tileWidth * tower.auraRange + tileWidth / 2;
		int reachY = tileHeight * tower.auraRange + tileHeight / 2;
		// 与周围的塔互相叠加光环
		for (int i = 0; i < units.size(); i++) {
			Tower other = (Tower) units.elementAt(i);
			if (other != tower) {
				int otherX = other.getX() >> 8;
				int otherY = other.getY() >> 8;
				if (otherX >= towerX - reachX && otherX <= towerX + reachX && otherY >= towerY - reachY && otherY <= towerY + reachY) {
					if (other.auraId > 0) {
						// Puts the neighbour's aura in the first empty slot of receivedAuras
						// unless it is already there, then recomputes stats. A full list takes no
						// more. The same is then done the other way round.
						for (int j = 0; j < tower.receivedAuras.length; j++) {
							if (tower.receivedAuras[j] == 0) {
								tower.receivedAuras[j] = other.auraId;
								recalcAuras(tower);
								break;
							}
							if (tower.receivedAuras[j] == other.auraId) {
								break;
							}
						}
					}
					if (tower.auraId > 0) {
						for (int j = 0; j < other.receivedAuras.length; j++) {
							if (other.receivedAuras[j] == 0) {
								other.receivedAuras[j] = tower.auraId;
								recalcAuras(other);
								break;
							}
							if (other.receivedAuras[j] == tower.auraId) {
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a non-negative integer from a horizontal strip of digitCount glyphs, where glyph d
	 * starts at d × glyph width. Each glyph advances by its width plus one pixel. align 1
	 * right-aligns the number so it ends at x.
	 */
	public static void drawNumber(Painter painter, int value, GameImage digits, int digitCount, int x, int y, int align) {
		Vector parts = new Vector<>();
		// Collects digits from least significant up and then reverses them: 305 gives parts 5, 0,
		// 3 and figures 3, 0, 5. A value under 10 produces one digit.
		for (; value >= 10; value /= 10) {
			int[] part = new int[2];
			part[0] = value % 10;
			parts.addElement(part);
		}
		int[] last = new int[2];
		last[0] = value % 10;
		parts.addElement(last);
		int[] figures = new int[parts.size()];
		for (int i = 0; i < parts.size(); i++) {
			figures[i] = ((int[]) parts.elementAt(parts.size() - 1 - i))[0];
		}
		// Glyph width is the strip width divided by digitCount: a 130 px strip of 13 glyphs gives
		// 10 px per digit.
		int digitWidth = digits.getWidth() / digitCount;
		int digitHeight = digits.getHeight();
		if (align == 1) {
			x -= figures.length * digitWidth;
		}
		// The loop runs backwards, but each digit's x comes from its index, so the result reads
		// left to right.
		for (int i = figures.length - 1; i >= 0; i--) {
			// Adds viewOffsetX/viewOffsetY, so callers subtract them to draw in screen space.
			Painter.drawRegion(painter, digits, GameCanvas.viewOffsetX + x + (digitWidth + 1) * i, GameCanvas.viewOffsetY + y,
					digitWidth * figures[i], 0, digitWidth, digitHeight, 0);
		}
	}

	/**
	 * Applies every aura listed by source to all other enemies. Each aura record of table 6 is
	 * matched by an if-else chain on fields 3, 8, 6 and 7, so only the first matching branch acts
	 * for each aura.
	 */
	private void applyAura(TowerSprite source) {
		// The four values are cleared for each enemy and overwritten by each aura record in turn.
		byte[] values = new byte[4];
		for (int i = 0; i < enemies.size(); i++) {
			values[3] = 0;
			values[2] = 0;
			values[1] = 0;
			values[0] = 0;
			TowerSprite other = (TowerSprite) enemies.elementAt(i);
			if (other != source) {
				for (int j = 0; j < source.auraIds.length; j++) {
					BitReader aura = sceneData.getRecord(6, source.auraIds[j]);
					values[0] = (byte) aura.getInt(3);
					values[1] = (byte) aura.getInt(8);
					values[2] = (byte) aura.getInt(6);
					values[3] = (byte) aura.getInt(7);
					if (values[0] == 10) {
						other.baseDodge += values[0];
					} else if (values[1] == 0) {
						other.statusImmune = true;
					} else if (values[2] == 25) {
						// Health gains 25 % and pendingHealth follows it. maxHealth gains 25 % of
						// the new health: 200 becomes 250, and maxHealth rises by 62.
						other.pendingHealth = other.health += other.health * values[2] / 100;
						other.maxHealth += other.health * values[2] / 100;
					} else if (values[3] == 40) {
						// Speed rises by 2 when it is already 4 or more, otherwise by 1, capped at
						// 8.
						if (other.speed >= 4) {
							other.speed += 2;
						} else {
							other.speed++;
						}
						if (other.speed > 8) {
							other.speed = 8;
						}
					}
				}
			}
		}
	}

	/**
	 * Marks an enemy dead and pays score and gold. If a hero below level 20 made the kill, it also
	 * grants experience and can raise one level. Callers check health <= 0 and alive first, so
	 * each enemy pays once.
	 */
	private void rewardKill(TowerSprite enemy, Tower tower) {
		float bonus;
		if (tower.kind == 1) {
			if (tower.level < 20) {
				float gain = 0.0F;
				// Gain is 0.3 per enemy level above 1, plus 1 for a boss, 1 with the special item
				// and 0.5 during an experience skill.
				for (int i = 1; i < enemy.level; i++) {
					gain += 0.3F;
				}
				if (enemy.kind == 1) {
					gain += 1.0F;
				}
				if (GameCanvas.hasSpecialItem) {
					gain += 1.0F;
				}
				if (expBoostActive) {
					gain += 0.5F;
				}
				// Experience is 480 × gain + 480, with 0.5 more gain when equipment slot 2 is
				// filled. Example: a plain level-3 enemy gives gain 0.6, so about 768.
				float exp = 480.0F * (tower.equipment[2] > 0 ? gain + 0.5F : gain) + 480.0F;
				// Full gain up to level 10. Levels 11 to 15 get full gain only on difficulty 2 or
				// more, otherwise half. Above 15 the gain is full on difficulty 3, half when
				// selectedLevel is 2, otherwise a quarter.
				if (tower.level <= 10) {
					tower.experience = (int) (exp + tower.experience);
				} else if (tower.level > 10 && tower.level <= 15) {
					if (GameCanvas.difficulty >= 2) {
						tower.experience = (int) (exp + tower.experience);
					} else {
						tower.experience = (int) (exp / 2.0F + tower.experience);
					}
				} else if (GameCanvas.difficulty == 3) {
					tower.experience = (int) (exp + tower.experience);
				} else if (GameCanvas.selectedLevel == 2) {
					tower.experience = (int) (exp / 2.0F + tower.experience);
				} else {
					tower.experience = (int) (exp / 4.0F + tower.experience);
				}
				// The threshold is levelCost(level) × 480: level 1 needs 57 × 480 = 27360. At most
				// one level is gained per kill, and the surplus carries over.
				int needed = (int) (levelCost(tower.level) * 480.0F);
				if (tower.experience >= needed) {
					tower.leveledUp = true;
					tower.upgrading = true;
					tower.experience -= needed;
					// A level-up raises attackInterval by percentOf(level, speedGrowth),
					// recomputes the delay with the 12-tick floor and raises base attack by 21 %:
					// 100 becomes 121.
					tower.attackInterval += percentOf(tower.level, tower.speedGrowth);
					tower.attackDelay = tower.attackInterval - tower.speedBonus;
					if (tower.attackDelay < 12) {
						tower.attackDelay = 12;
					}
					tower.baseAttack *= 121;
					tower.baseAttack /= 100;
					tower.attack = tower.baseAttack + tower.baseAttack * tower.attackBonus / 100;
					tower.level++;
				}
			}
			// A hero whose slot-2 item reduces bounty earns half gold. Other towers and heroes
			// earn full gold.
			if (tower.equipment[2] > 0 && tower.reducedBounty) {
				bonus = 0.5F;
			} else {
				bonus = 1.0F;
			}
		} else {
			bonus = 1.0F;
		}
		killCount++;
		enemy.alive = false;
		enemy.setVisible(false);
		score += enemy.scoreValue;
		if (goldBoostActive) {
			bonus += 0.5F;
		}
		// Gold is bounty × bonus, truncated: bounty 30 during a gold skill (bonus 1.5) pays 45.
		gold = (int) (gold + enemy.bounty * bonus);
		goldGained = (int) (bonus * enemy.bounty + goldGained);
	}

	/**
	 * Rebuilds attack, crit chance and attack delay from base values plus the aura records in
	 * receivedAuras (table 6 fields 1, 2 and 4). Any attack, crit or delay change made directly by
	 * triggerSkill is overwritten at that moment.
	 */
	private void recalcAuras(Tower tower) {
		int speedBonus = 0;
		int critBonus = 0;
		int attackBonus = 0;
		for (int i = 0; i < tower.receivedAuras.length; i++) {
			if (tower.receivedAuras[i] > 0) {
				BitReader aura = sceneData.getRecord(6, tower.receivedAuras[i]);
				int attackValue = aura.getInt(1);
				if (attackValue != 0) {
					attackBonus += attackValue;
				}
				int critValue = aura.getInt(2);
				if (critValue != 0) {
					critBonus += critValue;
				}
				int speedValue = aura.getInt(4);
				if (speedValue != 0) {
					speedBonus += speedValue;
				}
			}
		}
		int baseAttack = tower.baseAttack;
		// Aura attack percent and equipment percent are added before scaling: base 100, aura 10
		// and equipment 15 give 125.
		tower.attack = baseAttack + (attackBonus + tower.attackBonus) * baseAttack / 100;
		tower.critChance = (byte) (tower.baseCrit + critBonus);
		tower.attackDelay = tower.attackInterval - tower.speedBonus - speedBonus;
		if (tower.attackDelay < 12) {
			tower.attackDelay = 12;
		}
	}

	/**
	 * Starts (start true) or ends (start false) skill index of a hero. Start marks the skill
	 * cooling, and active if it has a duration. update counts both timers down and calls this with
	 * false when the duration expires.
	 */
	private void triggerSkill(Tower tower, int index, boolean start) {
		int towerX = tower.getX() >> 8;
		int towerY = tower.getY() >> 8;
		if (start) {
			tower.skills[index].cooling = true;
			if (tower.skills[index].hasDuration) {
				tower.skills[index].active = true;
			}
		}
		// The skill type selects the effect in ranges of ids: 1–9 area damage, 10–12 attack, 13–15
		// speed, 16–18 crit, 19–30 status on hit, 31–33 experience, 34–36 gold.
		switch (tower.skills[index].type) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				if (start) {
					byte damagePercent = tower.skills[index].damagePercent;
					byte slowChance = tower.skills[index].statusChance;
					for (int i = 0; i < groundEnemies.size(); i++) {
						TowerSprite enemy = (TowerSprite) groundEnemies.elementAt(i);
						if (enemy.targetable) {
							int enemyX = enemy.getX() >> 8;
							int enemyY = enemy.getY() >> 8;
							// Hits every targetable ground enemy within 2.5 tiles of the tower in
							// each axis, which is 100 px at 40 px tiles.
							int reachX = tileWidth * 2 + tileWidth / 2;
							int reachY = tileHeight * 2 + tileHeight / 2;
							if (enemyX >= towerX - reachX && enemyX <= reachX + towerX && enemyY >= towerY - reachY && enemyY <= towerY + reachY) {
								// The damage goes straight into pendingHealth and health, so it
								// counts at once: attack 200 at 50 % removes 100.
								enemy.pendingHealth -= (tower.attack + tower.bonusAttack) * damagePercent / 100;
								enemy.health = enemy.pendingHealth;
								if (enemy.health <= 0 && enemy.alive) {
									rewardKill(enemy, tower);
								}
								// Each enemy hit may also be slowed, using the skill's
								// statusChance as the percentage.
								if (rollChance(slowChance)) {
									enemy.hasStatus = true;
									enemy.statusEffects[0][0] = 1;
								}
							}
						}
					}
				}
				break;
			// Saves the attack and raises it by the percentage in attackBuffer[1]; ending restores
			// the saved value. Example: 200 at 30 % becomes 260, then 200 again.
			case 10:
			case 11:
			case 12: {
				if (!start) {
					tower.attack = tower.skills[index].attackBuffer[0];
					break;
				}
				tower.skills[index].attackBuffer[0] = tower.attack;
				int percent = tower.skills[index].attackBuffer[1];
				tower.attack = percent * tower.attack / 100 + tower.attack;
				break;
			}
			// speedValue / 50 is taken off speedBonus at start and given back at the end: 300
			// gives 6. The delay keeps the 12-tick floor.
			case 13:
			case 14:
			case 15: {
				int speed = tower.skills[index].speedValue / 50;
				if (!start) {
					tower.speedBonus = speed + tower.speedBonus;
					tower.attackDelay = tower.attackInterval - tower.speedBonus;
				} else {
					tower.speedBonus -= speed;
					tower.attackDelay = tower.attackInterval - tower.speedBonus;
				}
				if (tower.attackDelay < 12) {
					tower.attackDelay = 12;
				}
				break;
			}
			// Crit bonus is added at start and subtracted at the end.
			case 16:
			case 17:
			case 18: {
				byte critBonus = tower.skills[index].critBonus;
				if (!start) {
					tower.critChance -= critBonus;
					break;
				}
				tower.critChance = (byte) (critBonus + tower.critChance);
				break;
			}
			// While active, the tower uses the skill's status type and chance. Ending sets both to
			// 0, including any status the tower had from its record.
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
				if (!start) {
					tower.statusType = 0;
					tower.statusChance = 0;
					break;
				}
				tower.statusType = tower.skills[index].statusType;
				tower.statusChance = tower.skills[index].statusChance;
				break;
			// Only the start path turns the shared flag on; update turns it off when this skill's
			// duration ends.
			case 31:
			case 32:
			case 33:
				if (!start) {
					tower.skills[index].expBoost = 0;
					break;
				}
				tower.skills[index].expBoost = 1;
				// expBoostActive adds 0.5 exp gain in rewardKill. update clears it when the duration
				// ends.
				expBoostActive = true;
				break;
			case 34:
			case 35:
			case 36:
				if (!start) {
					tower.skills[index].goldBoost = 0;
					break;
				}
				tower.skills[index].goldBoost = 1;
				// goldBoostActive adds 0.5 to the gold bonus in rewardKill.
				goldBoostActive = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Fires one attack at target: turns the tower to face it, plays a sound, fires or holds the
	 * hit, then applies the tower's splash pattern. readyToFire stays false until update's
	 * cooldown sets it again.
	 */
	private void towerAttack(Tower tower, TowerSprite target) {
		int towerX = tower.getX() >> 8;
		int towerY = tower.getY() >> 8;
		tower.readyToFire = false;
		int targetX = target.getX() >> 8;
		int targetY = target.getY() >> 8;
		int selfX = tower.getX() >> 8;
		int selfY = tower.getY() >> 8;
		// Cross-shaped towers face the direction isInRange stored for this target.
		if (tower.attackShape == 0) {
			tower.setState(tower.direction - 1);
			if (tower.typeId != 41 && tower.typeId != 33 && tower.typeId != 21) {
				GameCanvas.soundPlayer.play(1);
			} else {
				GameCanvas.soundPlayer.play(0);
			}
		} else {
			if (tower.typeId != 25 && tower.typeId != 39 && tower.typeId != 36 && tower.typeId != 47 && tower.typeId != 86
					&& tower.typeId != 108 && tower.typeId != 104) {
				if (tower.typeId != 45 && tower.typeId != 30) {
					GameCanvas.soundPlayer.play(0);
				}
			} else {
				GameCanvas.soundPlayer.play(4);
			}
			// Square-range towers pick one of eight facing states: straight down 4, up 0, right 6,
			// left 2, down-right 5, up-right 7, down-left 3, up-left 1.
			if (targetX == selfX) {
				if (targetY >= selfY) {
					tower.setState(4);
				} else {
					tower.setState(0);
				}
			} else if (targetY == selfY) {
				if (targetX >= selfX) {
					tower.setState(6);
				} else {
					tower.setState(2);
				}
			} else if (targetX > selfX) {
				if (targetY > selfY) {
					tower.setState(5);
				} else {
					tower.setState(7);
				}
			} else if (targetX < selfX) {
				if (targetY > selfY) {
					tower.setState(3);
				} else {
					tower.setState(1);
				}
			}
		}
		// A projectile tower creates the shot unlaunched. update launches it when the attack
		// animation ends, and updateProjectiles commits the damage when it arrives.
		if (tower.projectileType > 0) {
			Projectile shot = new Projectile(resources);
			shot.target = target;
			shot.source = tower;
			shot.width = 48;
			shot.height = 48;
			shot.launched = false;
			shot.active = true;
			shot.setAction(0);
			shot.setVisible(true);
			shot.targetPos[0] = target.getX() >> 8;
			shot.targetPos[1] = target.getY() >> 8;
			int[] from = {tower.getX() >> 8, tower.getY() >> 8};
			int[] to = {target.getX() >> 8, target.getY() >> 8};
			// Angle is derived from asin of the vertical share of the distance. From (100,100) to
			// (400,500) the distance is 500 and asin(0.8) is 53°. Moving right and down adds 90,
			// giving 143 in quadrant 1.
			shot.distance = (float) Math.hypot(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1]));
			int angle = (int) Math.toDegrees(Math.asin(Math.abs(to[1] - from[1]) / shot.distance));
			// Steps is the number of frames to arrive, at least 1: 500 / (40 × 1) = 12.5, so the
			// velocity is (24, 32) px per frame.
			float steps = shot.distance / (projectileSpeed * gameSpeed);
			if (steps < 1.0F) {
				steps = 1.0F;
			}
			if (from[0] < to[0]) {
				if (from[1] < to[1]) {
					angle += 90;
					shot.angle = angle;
					shot.quadrant = 1;
					shot.velocity[0] = (to[0] - from[0]) / steps;
					shot.velocity[1] = (to[1] - from[1]) / steps;
				} else if (from[1] > to[1]) {
					shot.angle = 90 - angle;
					shot.quadrant = 2;
					shot.velocity[0] = (to[0] - from[0]) / steps;
					shot.velocity[1] = -(Math.abs(to[1] - from[1]) / steps);
				} else if (from[1] == to[1]) {
					shot.angle = 90;
					shot.quadrant = 1;
					shot.velocity[0] = (to[0] - from[0]) / steps;
					shot.velocity[1] = 0.0F;
				}
			} else if (from[0] > to[0]) {
				if (from[1] < to[1]) {
					shot.angle = 270 - angle;
					shot.quadrant = 3;
					shot.velocity[0] = -(Math.abs(to[0] - from[0]) / steps);
					shot.velocity[1] = (to[1] - from[1]) / steps;
				} else if (from[1] > to[1]) {
					angle += 270;
					shot.angle = angle;
					shot.quadrant = 4;
					shot.velocity[0] = -(Math.abs(to[0] - from[0]) / steps);
					shot.velocity[1] = -(Math.abs(to[1] - from[1]) / steps);
				} else if (from[1] == to[1]) {
					shot.angle = 270;
					shot.quadrant = 4;
					shot.velocity[0] = -(Math.abs(to[0] - from[0]) / steps);
					shot.velocity[1] = 0.0F;
				}
			} else if (from[0] == to[0]) {
				if (from[1] < to[1]) {
					shot.angle = 180;
					shot.velocity[0] = 0.0F;
					shot.velocity[1] = (to[1] - from[1]) / steps;
				} else {
					shot.angle = 0;
					shot.velocity[0] = 0.0F;
					shot.velocity[1] = -(Math.abs(to[1] - from[1]) / steps);
				}
			}
			// The shot starts two steps along its path, (148, 164) in the example, then is stored
			// in fixed point.
			shot.setPosition((int) ((from[0] * 100 + shot.velocity[0] * 2.0F * 100.0F) / 100.0F) << 8,
					(int) ((from[1] * 100 + shot.velocity[1] * 2.0F * 100.0F) / 100.0F) << 8);
			if (shot.image == null) {
				shot.image = GameImage.create(shot.width, shot.height);
				shot.imagePainter = shot.image.getPainter();
			}
			// Renders the projectile frame into a temporary 48 × 48 image and draws it rotated by
			// shot.angle into the shot's own image, which updateProjectiles then blits unrotated.
			GameImage frame = GameImage.create(shot.width, shot.height);
			shot.draw(frame.getPainter(), frame.getWidth() / 2, frame.getHeight() / 2, false, null);
			shot.matrix.postRotate(shot.angle, frame.getWidth() / 2, frame.getHeight() / 2);
			shot.imagePainter.getCanvas().drawBitmap(frame.getBitmap(), shot.matrix, null);
			projectiles.addElement(shot);
			// Lowers pendingHealth now without committing, so later targeting in update skips
			// enemies whose pending health is already 0.
			hitEnemy(tower, target, false);
		} else if (tower.delayedHit) {
			hitEnemy(tower, target, false);
			tower.pendingHit = true;
			tower.pendingTarget = target;
		} else {
			hitEnemy(tower, target, true);
		}
		// Splash 1 hits every other ground enemy in the same straight band that isInRange uses for
		// the tower's current direction.
		if (tower.splashType == 1) {
			for (int i = 0; i < groundEnemies.size(); i++) {
				TowerSprite enemy = (TowerSprite) groundEnemies.elementAt(i);
				if (enemy.targetable && enemy.alive && enemy != target) {
					int enemyX = enemy.getX() >> 8;
					int enemyY = enemy.getY() >> 8;
					int far = tower.range[1] * tileWidth;
					int near = tower.range[0] * tileWidth;
					int half = tileWidth / 2;
					switch (tower.direction) {
						case 1:
							if (enemyX >= towerX - half && enemyX <= towerX + half && enemyY >= towerY - far - half && enemyY <= towerY - near - half) {
								hitEnemy(tower, enemy, true);
							}
							break;
						case 2:
							if (enemyY >= towerY - half && enemyY <= towerY + half && enemyX >= towerX - far - half && enemyX <= towerX - near - half) {
								hitEnemy(tower, enemy, true);
							}
							break;
						case 3:
							if (enemyX >= towerX - half && enemyX <= towerX + half && enemyY >= towerY + near + half && enemyY <= towerY + far + half) {
								hitEnemy(tower, enemy, true);
							}
							break;
						case 4:
							if (enemyY >= towerY - half && enemyY <= towerY + half && enemyX >= towerX + near + half && enemyX <= towerX + far + half) {
								hitEnemy(tower, enemy, true);
							}
							break;
						default:
							break;
					}
				}
			}
			return;
		}
		// Splash 2 hits others within 1.5 tiles of the tower (60 px at 40 px tiles); splash 4 uses
		// the same box centred on the target.
		if (tower.splashType == 2) {
			for (int i = 0; i < groundEnemies.size(); i++) {
				TowerSprite enemy = (TowerSprite) groundEnemies.elementAt(i);
				if (enemy.targetable && enemy.alive && enemy != target) {
					int enemyX = enemy.getX() >> 8;
					int enemyY = enemy.getY() >> 8;
					int reach = tileWidth * 3 / 2;
					if (enemyX >= towerX - reach && enemyX <= towerX + reach && enemyY >= towerY - reach && enemyY <= towerY + reach) {
						hitEnemy(tower, enemy, true);
					}
				}
			}
		} else if (tower.splashType == 4) {
			for (int i = 0; i < groundEnemies.size(); i++) {
				TowerSprite enemy = (TowerSprite) groundEnemies.elementAt(i);
				if (enemy.targetable && enemy.alive && enemy != target) {
					int enemyX = enemy.getX() >> 8;
					int enemyY = enemy.getY() >> 8;
					int centerX = target.getX() >> 8;
					int centerY = target.getY() >> 8;
					int reach = tileWidth * 3 / 2;
					if (enemyX >= centerX - reach && enemyX <= centerX + reach && enemyY >= centerY - reach && enemyY <= centerY + reach) {
						hitEnemy(tower, enemy, true);
					}
				}
			}
		} else if (tower.splashType == 3) {
			for (int i = 0; i < groundEnemies.size(); i++) {
				TowerSprite enemy = (TowerSprite) groundEnemies.elementAt(i);
				if (enemy.targetable && enemy.alive && enemy != target) {
					int enemyX = enemy.getX() >> 8;
					int enemyY = enemy.getY() >> 8;
					int centerX = target.getX() >> 8;
					int centerY = target.getY() >> 8;
					int reach = tileWidth * 2;
					if (enemyX >= towerX - reach && enemyX <= towerX + reach && enemyY >= towerY - reach && enemyY <= towerY + reach && (enemyX >= centerX - reach
							&& enemyX <= centerX + reach && enemyY == centerY || enemyX == centerX && enemyY >= centerY - reach && enemyY <= centerY + reach)) {
						hitEnemy(tower, enemy, true);
					}
				}
			}
		}
	}

	/**
	 * Applies one hit unless the enemy is dead or dodges. applyNow false only lowers
	 * pendingHealth. true also commits health, then pays the kill or tries the tower's status
	 * effect.
	 */
	private void hitEnemy(Tower tower, TowerSprite enemy, boolean applyNow) {
		if (enemy.alive && !rollChance(enemy.dodgeChance)) {
			// A ready boss with stored skill 7 may answer a hit by stunning every tower, which
			// update releases after 80 ticks. The skill then recharges over 400 ticks.
			if (enemy.kind == 1 && enemy.bossSkill[0] == 7 && enemy.bossSkillReady && rollChance(enemy.bossSkillChance)) {
				enemy.statusEffects[7][0] = 7;
				enemy.hasStatus = true;
				enemy.bossSkill[1] = 0;
				enemy.bossSkillReady = false;
				for (int i = 0; i < units.size(); i++) {
					Tower other = (Tower) units.elementAt(i);
					other.stunned = true;
					other.stunTimer = 0;
				}
			}
			int power = tower.attack + tower.bonusAttack;
			byte crit = tower.critChance;
			int damage;
			// Normal damage scales attack plus bonus by the ground or air percentage: 100 at
			// groundDamage 80 gives 80.
			if (enemy.flying == 0) {
				damage = power * tower.groundDamage / 100;
			} else {
				damage = power * tower.airDamage / 100;
			}
			// A crit replaces that with 130 % of attack plus bonus, ignoring the ground/air
			// percentage: 100 becomes 130.
			if (rollChance(crit)) {
				damage = (tower.attack + tower.bonusAttack) * 130 / 100;
			}
			// At most one defence applies, tried in order: armour keeps 10 %, shield keeps 50 %,
			// and parry only shows its effect while the damage stays.
			if (rollChance(enemy.armorChance)) {
				damage = (int) (damage * 0.1F);
				enemy.showHitEffect(2);
			} else if (rollChance(enemy.shieldChance)) {
				damage = (int) (damage * 0.5F);
				enemy.showHitEffect(3);
			} else if (rollChance(enemy.parryChance)) {
				enemy.showHitEffect(4);
			}
			// Status type 10 doubles the final damage when its chance rolls.
			int finalDamage = tower.statusType == 10 && rollChance(tower.statusChance) ? damage * 2 : damage;
			enemy.pendingHealth -= finalDamage;
			if (applyNow) {
				enemy.health = enemy.pendingHealth;
				if (enemy.health <= 0 && enemy.alive) {
					rewardKill(enemy, tower);
				} else if (tower.statusType > 0 && !enemy.statusImmune) {
					applyStatus(tower, enemy);
				}
			}
		}
	}

	/**
	 * Raises a saved unit by one level when its experience reaches levelCost × 480. It first
	 * subtracts percentOf(level, growth) from attack, then multiplies by 121, 119 or 118 % for
	 * growth 70, 90 or 110. Example: attack 200, level 5, growth 90 gives 200 - 4 = 196, then 233.
	 */
	private static void upgradeCard(Unit unit) {
		int needed = (int) (levelCost(unit.level) * 480.0F);
		if (unit.experience >= needed) {
			unit.experience -= needed;
			unit.attack -= percentOf(unit.level, unit.growth);
			int attack = unit.attack;
			byte rate = unit.growth;
			if (rate == 70) {
				rate = 121;
			} else if (rate == 90) {
				rate = 119;
			} else if (rate == 110) {
				rate = 118;
			}
			unit.attack = (int) (rate * attack / 100 + 0.5F);
			unit.level++;
		}
	}

	/**
	 * Handles a tap on a command button. For a hero slot it starts dragging if affordable and not
	 * deployed, or opens the panel of that hero's tower if deployed. For a basic slot it starts
	 * dragging if affordable. Returns true only when a drag starts.
	 */
	private boolean trySummon(int slot, boolean hero) {
		boolean summoned = false;
		if (hero) {
			Unit unit = null;
			for (int i = 0; i < GameCanvas.units.size(); i++) {
				unit = (Unit) GameCanvas.units.elementAt(i);
				if (unit.slot == slot) {
					break;
				}
			}
			if (unit != null) {
				// A hero's cost comes from its record, not from Unit.price.
				int cost = sceneData.getRecord(4, unit.id).getChild(2).getInt(17);
				// Starting a drag sets spawnLocked, so the battle freezes until the finger lifts.
				if (gold >= cost && !unit.deployed && !inputConsumed) {
					inputConsumed = true;
					dragging = true;
					spawnLocked = true;
					showPlacement(unit.id, true);
					return true;
				}
				// tower.slot holds the command index given when it was placed, so it is compared
				// with selectedSlot.
				if (unit.deployed && !unitPanelOpen && !inputConsumed) {
					inputConsumed = true;
					for (int i = 0; i < units.size(); i++) {
						Tower tower = (Tower) units.elementAt(i);
						if (tower.slot == selectedSlot) {
							selectedUnit = tower;
							selectedPos[0] = selectedUnit.getX() >> 8;
							selectedPos[1] = selectedUnit.getY() >> 8;
							unitPanelOpen = true;
							showSelectRing = true;
							inputConsumed = true;
						}
					}
					return summoned;
				}
			}
			return summoned;
		}
		if (gold >= unitCosts[slot]) {
			inputConsumed = true;
			dragging = true;
			spawnLocked = true;
			// Basic slot s uses record s × 3 of table 0, the same record handleInput builds from
			// on release.
			showPlacement(slot * 3, false);
			summoned = true;
		}
		return summoned;
	}

	/**
	 * Edges are excluded: with rect {0, 0, 87, 87}, a touch at x 0 or x 87 misses.
	 */
	private static boolean touchInRect(long[] touch, int[] rect) {
		return touch[0] > rect[0] && touch[0] < rect[0] + rect[2] && touch[1] > rect[1] && touch[1] < rect[1] + rect[3];
	}

	/**
	 * Experience units for the next level: next × 1700 / 750 + 13 × next² + 0.5, truncated. Level
	 * 1 gives 4.53 + 52 + 0.5, which is 57.
	 */
	public static int levelCost(int level) {
		int next = level + 1;
		return (int) (next * 1700.0F / 750.0F + 13.0F * next * next + 0.5F);
	}

	/**
	 * Converts pixel coordinates to the fixed point that Display.tileAt reads.
	 */
	private static int tileAt(int x, int y) {
		return Display.tileAt(x << 8, y << 8);
	}

	/**
	 * Creates the range preview shown while dragging. Hero ids read child 2 of table 4, and basic
	 * ids read table 0 directly. Only range and shape are copied, since the preview draws nothing
	 * else.
	 */
	private void showPlacement(int id, boolean hero) {
		if (hero) {
			BitReader data = sceneData.getRecord(4, id).getChild(2);
			FloatText placement = new FloatText(resources, (short) data.getInt(0));
			placement.setVisible(true);
			placement.update(false);
			placement.shape = (byte) data.getInt(10);
			if (placement.shape == 0) {
				placement.setAction(6);
			} else {
				placement.setAction(12);
			}
			placement.range[0] = data.getInt(7);
			placement.range[1] = data.getInt(8);
			placements.add(placement);
		} else {
			BitReader data = sceneData.getRecord(0, id);
			FloatText placement = new FloatText(resources, (short) data.getInt(0));
			placement.setVisible(true);
			placement.update(false);
			placement.shape = (byte) data.getInt(10);
			if (placement.shape == 0) {
				placement.setAction(6);
			} else {
				placement.setAction(12);
			}
			placement.range[0] = data.getInt(7);
			placement.range[1] = data.getInt(8);
			placements.add(placement);
		}
	}

	/**
	 * Moves and draws three cloud lanes at y 50, 150 and 250. A lane starts after the previous
	 * lane's cloud (2 before 0, 0 before 1, 1 before 2) has moved more than its own width. When
	 * all are hidden, a random lane starts. A cloud past the right edge plus 100 px goes back to
	 * minus its width.
	 */
	private void drawClouds(Painter painter) {
		if (!cloudVisible[0] && cloudVisible[2] && cloudX[2] > cloudImages[2].getWidth()) {
			cloudSpeed[0] = RandomUtil.random(1, 4);
			cloudVisible[0] = true;
		}
		if (!cloudVisible[1] && cloudVisible[0] && cloudX[0] > cloudImages[0].getWidth()) {
			cloudSpeed[1] = RandomUtil.random(1, 4);
			cloudVisible[1] = true;
		}
		if (!cloudVisible[2] && cloudVisible[1] && cloudX[1] > cloudImages[1].getWidth()) {
			cloudSpeed[2] = RandomUtil.random(1, 4);
			cloudVisible[2] = true;
		}
		if (!cloudVisible[0] && !cloudVisible[1] && !cloudVisible[2]) {
			int first = RandomUtil.random(3);
			cloudVisible[first] = true;
			cloudSpeed[first] = RandomUtil.random(1, 4);
		}
		if (cloudVisible[0]) {
			Painter.drawImage(painter, cloudImages[0], cloudX[0], 50, 0);
			cloudX[0] += cloudSpeed[0];
			if (cloudX[0] > GameCanvas.viewOffsetX + GameCanvas.designWidth + 100) {
				cloudVisible[0] = false;
				cloudX[0] = -cloudImages[0].getWidth();
			}
		}
		if (cloudVisible[1]) {
			Painter.drawImage(painter, cloudImages[1], cloudX[1], 150, 0);
			cloudX[1] += cloudSpeed[1];
			if (cloudX[1] > GameCanvas.viewOffsetX + GameCanvas.designWidth + 100) {
				cloudVisible[1] = false;
				cloudX[1] = -cloudImages[1].getWidth();
			}
		}
		if (cloudVisible[2]) {
			Painter.drawImage(painter, cloudImages[2], cloudX[2], 250, 0);
			cloudX[2] += cloudSpeed[2];
			if (cloudX[2] > GameCanvas.viewOffsetX + GameCanvas.designWidth + 100) {
				cloudVisible[2] = false;
				cloudX[2] = -cloudImages[2].getWidth();
			}
		}
	}

	/**
	 * Tests whether the tower can hit the enemy. Cross towers (shape 0) also store the hit
	 * direction in tower.direction: 1 up, 2 left, 3 down, 4 right. Flying enemies count only for
	 * towers with hitsAir set, and untargetable enemies never count.
	 */
	private static boolean isInRange(Tower tower, TowerSprite enemy) {
		boolean inRange = false;
		if ((tower.hitsAir != 0 || enemy.flying != 1) && enemy.targetable) {
			int enemyX = enemy.getX() >> 8;
			int enemyY = enemy.getY() >> 8;
			int towerX = tower.getX() >> 8;
			int towerY = tower.getY() >> 8;
			int far = tower.range[1] * tileWidth;
			int near = tower.range[0] * tileWidth;
			if (tower.attackShape == 0) {
				// The enemy must be within half a tile of the tower's column, then between near
				// and far tiles away. Tower at (220,220), range [1,2], 40 px tiles: the upward
				// band is y 120..160.
				if (enemyX >= towerX - tileWidth / 2 && enemyX <= tileWidth / 2 + towerX) {
					if (enemyY >= towerY - far - tileHeight / 2 && enemyY <= towerY - near - tileHeight / 2) {
						tower.direction = 1;
						inRange = true;
					} else if (enemyY >= towerY + near + tileHeight / 2 && enemyY <= towerY + far + tileHeight / 2) {
						tower.direction = 3;
						inRange = true;
					}
				} else if (enemyY >= towerY - tileHeight / 2 && enemyY <= towerY + tileHeight / 2) {
					if (enemyX >= towerX - far - tileWidth / 2 && enemyX <= towerX - near - tileWidth / 2) {
						tower.direction = 2;
						inRange = true;
					} else if (enemyX >= towerX + near + tileWidth / 2 && enemyX <= towerX + far + tileWidth / 2) {
						tower.direction = 4;
						inRange = true;
					}
				}
			} else if (enemyX >= towerX - far - tileWidth / 2 && enemyX <= towerX + far + tileWidth / 2 && enemyY >= towerY - far - tileHeight / 2
					&& enemyY <= far + towerY + tileHeight / 2 && (enemyX <= towerX - near - tileWidth / 2 || enemyX >= towerX + near + tileWidth / 2
					|| enemyY <= towerY - near - tileHeight / 2 || enemyY >= towerY + near + tileHeight / 2)) {
				inRange = true;
			}
		}
		return inRange;
	}

	/**
	 * The rect is an offset from the screen centre, so {-50, 20, 100, 40} on an 800×480 screen
	 * covers x 350..450 and y 260..300, edges excluded.
	 */
	private static boolean touchInCenteredRect(long[] touch, int[] rect) {
		return touch[0] > GameCanvas.screenWidth / 2 + rect[0] && touch[0] < GameCanvas.screenWidth / 2 + rect[0] + rect[2] && touch[1] > GameCanvas.screenHeight / 2 + rect[1]
				&& touch[1] < GameCanvas.screenHeight / 2 + rect[1] + rect[3];
	}

	/**
	 * Draws the help pager: the background, a help image as page 0 and six card pages spaced one
	 * screen width apart. Only pages within one of introPage are drawn. introOffset shifts them
	 * all, so page k appears at (k - introPage) screen widths while at rest.
	 */
	private void drawHelp(Painter painter) {
		if (this.helpImage == null) {
			this.helpImage = GameImage.load("help");
		}
		int centerX = GameCanvas.screenWidth / 2;
		int centerY = GameCanvas.screenHeight / 2;
		short[] clip = {0, 0, (short) GameCanvas.screenWidth, (short) GameCanvas.screenHeight};
		Painter.drawImage(painter, backgroundImages[0], 0, GameCanvas.viewOffsetY, 0);
		Painter.drawImage(painter, backgroundImages[1], backgroundImages[1].getWidth(), GameCanvas.viewOffsetY, 0);
		Painter.drawImage(painter, backgroundImages[2], 0, GameCanvas.viewOffsetY + backgroundImages[2].getHeight(), 0);
		Painter.drawImage(painter, backgroundImages[3], backgroundImages[3].getWidth(), GameCanvas.viewOffsetY + backgroundImages[3].getHeight(), 0);
		int pageWidth = GameCanvas.screenWidth;
		if (introPage <= 1) {
			Painter.drawRegion(painter, this.helpImage, introOffset + GameCanvas.viewOffsetX, GameCanvas.viewOffsetY + 0, 0, 0, this.helpImage.getWidth(), this.helpImage.getHeight(), 0, clip);
		}
		if (introPage <= 2) {
			panelEffect.setAction(0);
			panelEffect.draw(painter, introOffset + centerX + pageWidth * 1, centerY, false, clip);
			// Each card page shows three cards of wrapped lines, 155 px apart, from consecutive
			// cardTexts entries. The last page shows only two.
			for (int row = 0; row < 3; row++) {
				for (int line = 0; line < cardTexts[row].length; line++) {
					TextRenderer.drawText(painter, cardTexts[row][line], GameCanvas.viewOffsetX + 260 + introOffset + pageWidth * 1, GameCanvas.viewOffsetY + 25 + row * 155 + line * 30, -1, clip);
				}
			}
		}
		if (introPage > 0 && introPage <= 3) {
			panelEffect.setAction(1);
			panelEffect.draw(painter, introOffset + centerX + pageWidth * 2, centerY, false, clip);
			for (int row = 0; row < 3; row++) {
				for (int line = 0; line < cardTexts[row + 3].length; line++) {
					TextRenderer.drawText(painter, cardTexts[row + 3][line], GameCanvas.viewOffsetX + 260 + introOffset + pageWidth * 2, GameCanvas.viewOffsetY + 25 + row * 155 + line * 30, -1, clip);
				}
			}
		}
		if (introPage >= 2 && introPage <= 4) {
			panelEffect.setAction(2);
			panelEffect.draw(painter, introOffset + centerX + pageWidth * 3, centerY, false, clip);
			for (int row = 0; row < 3; row++) {
				for (int line = 0; line < cardTexts[row + 6].length; line++) {
					TextRenderer.drawText(painter, cardTexts[row + 6][line], GameCanvas.viewOffsetX + 260 + introOffset + pageWidth * 3, GameCanvas.viewOffsetY + 25 + row * 155 + line * 30, -1, clip);
				}
			}
		}
		if (introPage >= 3 && introPage <= 5) {
			panelEffect.setAction(3);
			panelEffect.draw(painter, introOffset + centerX + pageWidth * 4, centerY, false, clip);
			for (int row = 0; row < 3; row++) {
				for (int line = 0; line < cardTexts[row + 9].length; line++) {
					TextRenderer.drawText(painter, cardTexts[row + 9][line], GameCanvas.viewOffsetX + 260 + introOffset + pageWidth * 4, GameCanvas.viewOffsetY + 25 + row * 155 + line * 30, -1, clip);
				}
			}
		}
		if (introPage >= 4 && introPage <= 6) {
			panelEffect.setAction(4);
			panelEffect.draw(painter, introOffset + centerX + pageWidth * 5, centerY, false, clip);
			for (int row = 0; row < 3; row++) {
				for (int line = 0; line < cardTexts[row + 12].length; line++) {
					TextRenderer.drawText(painter, cardTexts[row + 12][line], GameCanvas.viewOffsetX + 260 + introOffset + pageWidth * 5, GameCanvas.viewOffsetY + 25 + row * 155 + line * 30, -1,
							clip);
				}
			}
		}
		if (introPage >= 5 && introPage <= 7) {
			panelEffect.setAction(5);
			panelEffect.draw(painter, introOffset + centerX + pageWidth * 6, centerY, false, clip);
			for (int row = 0; row < 2; row++) {
				for (int line = 0; line < cardTexts[row + 15].length; line++) {
					TextRenderer.drawText(painter, cardTexts[row + 15][line], GameCanvas.viewOffsetX + 260 + introOffset + pageWidth * 6, GameCanvas.viewOffsetY + 25 + row * 155 + line * 30, -1,
							clip);
				}
			}
		}
		bannerEffect.setAction(introPage + 1);
		bannerEffect.draw(painter, centerX, centerY, false, null);
	}

	/**
	 * On a successful roll, stores status type n at index n - 1 with its timer at 0; update runs
	 * and expires it. Types 6 and 7 also bite at once: pendingHealth 300 under type 6 becomes 270,
	 * and type 7 removes 5 % of maxHealth.
	 */
	private static void applyStatus(Tower tower, TowerSprite enemy) {
		if (enemy.alive && rollChance(tower.statusChance)) {
			enemy.hasStatus = true;
			enemy.statusEffects[tower.statusType - 1][0] = tower.statusType;
			enemy.statusEffects[tower.statusType - 1][1] = 0;
			switch (tower.statusType) {
				case 6:
					enemy.pendingHealth = (int) (enemy.pendingHealth - enemy.pendingHealth * 0.1F);
					break;
				case 7:
					enemy.pendingHealth = (int) (enemy.pendingHealth - enemy.maxHealth * 0.05F);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Route tiles for routes 0–3: anything except -1, 0, 97, 98 and codes 20–29.
	 */
	private static boolean isPathTile(int tile) {
		return tile != -1 && tile != 0 && tile != 98 && tile != 97 && (tile < 20 || tile >= 30);
	}

	/**
	 * Stops scripts and releases every sprite in all five vectors, then empties them together with
	 * units and the three enemy lists. Background and foreground sprites are gone afterwards too.
	 */
	private void clearSprites() {
		for (int i = 0; i < backgroundSprites.size(); i++) {
			((Animation) backgroundSprites.elementAt(i)).release();
		}
		for (int i = 0; i < foregroundSprites.size(); i++) {
			((Animation) foregroundSprites.elementAt(i)).release();
		}
		for (int i = 0; i < sprites.size(); i++) {
			Object object = sprites.elementAt(i);
			if (object instanceof TowerSprite) {
				TowerSprite enemy = (TowerSprite) object;
				enemy.alive = false;
				enemy.stopScript();
				enemy.release();
			} else if (object instanceof Tower) {
				Tower tower = (Tower) object;
				tower.active = false;
				tower.stopScript();
				tower.release();
			}
		}
		for (int i = 0; i < drawList.size(); i++) {
			Object object = drawList.elementAt(i);
			if (object instanceof TowerSprite) {
				TowerSprite enemy = (TowerSprite) object;
				enemy.alive = false;
				enemy.release();
			} else if (object instanceof Tower) {
				Tower tower = (Tower) object;
				tower.active = false;
				tower.release();
			}
		}
		for (int i = 0; i < visibleSprites.size(); i++) {
			((Animation) visibleSprites.elementAt(i)).release();
		}
		units.removeAllElements();
		enemies.removeAllElements();
		flyingEnemies.removeAllElements();
		groundEnemies.removeAllElements();
		backgroundSprites.removeAllElements();
		foregroundSprites.removeAllElements();
		sprites.removeAllElements();
		visibleSprites.removeAllElements();
		drawList.removeAllElements();
	}

	/**
	 * Draws a quarter-scale map with a dot per active tower and live enemy and a white frame for
	 * the current view. The scaled map image is built once and kept until the minimap is closed
	 * from its own button.
	 */
	private void drawMinimap(Painter painter) {
		if (minimap == null) {
			minimap = GameImage.create((int) (Display.width * 0.25F), (int) (Display.height * 0.25F));
			minimapCanvas = minimap.getPainter();
			for (int row = 0; row < 4; row++) {
				for (int col = 0; col < 4; col++) {
					scaleMatrix.reset();
					scaleMatrix.setScale(0.25F, 0.25F);
					// Tile images are scaled to a quarter and placed by their column and row in
					// the 4 × 4 grid.
					scaleMatrix.postTranslate(mapTiles[row].getWidth() / 4 * col, mapTiles[row].getHeight() / 4 * row);
					minimapCanvas.getCanvas().drawBitmap(mapTiles[row * 4 + col].getBitmap(), scaleMatrix, null);
				}
			}
		}
		int left = GameCanvas.screenWidth / 2 - minimap.getWidth() / 2;
		int top = GameCanvas.screenHeight / 2 - minimap.getHeight() / 2;
		Painter.drawImage(painter, minimap, left, top, 0);
		for (int i = 0; i < sprites.size(); i++) {
			Object object = sprites.elementAt(i);
			if (object instanceof Tower) {
				Tower tower = (Tower) object;
				if (tower.active) {
					// Basic towers and heroes get different dot colours, and so do normal enemies
					// and bosses.
					int color = tower.kind == 0 ? -16776961 : -10549590;
					Painter.fillArc(painter, (tower.getX() >> 8) / 4 + left, top + (tower.getY() >> 8) / 4, 4, 4, 0, 360, color);
				}
			} else if (object instanceof TowerSprite) {
				TowerSprite enemy = (TowerSprite) object;
				if (enemy.alive) {
					int color = enemy.kind == 0 ? -65536 : -16777216;
					Painter.fillArc(painter, (enemy.getX() >> 8) / 4 + left, top + (enemy.getY() >> 8) / 4, 4, 4, 0, 360, color);
				}
			}
		}
		if (arrowImage == null) {
			arrowImage = GameImage.load("Arrow");
		}
		BattleScene2.drawArrows(painter, arrowImage, GameCanvas.screenWidth / 2 - minimap.getWidth() / 2, GameCanvas.screenHeight / 2 - minimap.getHeight() / 2);
		Painter.setClip(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(-16777216);
		int mapWidth = Display.width;
		int mapHeight = Display.height;
		int frameX = GameCanvas.screenWidth / 2 - mapWidth / 4 / 2;
		int frameY = GameCanvas.screenHeight / 2 - mapHeight / 4 / 2;
		painter.getCanvas().drawRect(frameX, frameY, mapWidth / 4 + frameX, mapHeight / 4 + frameY, paint);
		painter.getCanvas().drawRect(frameX - 1, frameY - 1, frameX + 1 + mapWidth / 4, frameY + 1 + mapHeight / 4, paint);
		painter.getCanvas().drawRect(frameX - 2, frameY - 2, frameX + 2 + mapWidth / 4, frameY + 2 + mapHeight / 4, paint);
		painter.getCanvas().drawRect(frameX - 3, frameY - 3, frameX + 3 + mapWidth / 4, frameY + 3 + mapHeight / 4, paint);
		paint.setColor(-1);
		// The view frame is the scroll offset and screen size divided by 4, matching the minimap
		// scale.
		painter.getCanvas().drawRect(scrollOffset[0] / 4 + left, scrollOffset[1] / 4 + top, scrollOffset[0] / 4 + left + GameCanvas.screenWidth / 4,
				scrollOffset[1] / 4 + top + GameCanvas.screenHeight / 4, paint);
		painter.getCanvas().drawRect(scrollOffset[0] / 4 + left - 1, scrollOffset[1] / 4 + top - 1, scrollOffset[0] / 4 + left - 1 + GameCanvas.screenWidth / 4 + 2,
				scrollOffset[1] / 4 + top - 1 + GameCanvas.screenHeight / 4 + 2, paint);
	}

	/**
	 * Reads the touch state once per frame, when no menu choice is pending. Intro slides run first
	 * and end the call while moving. Release performs drops, tower taps and intro swipes. A held
	 * press drives the tutorial, the menu, the minimap, the HUD buttons, the tower panel,
	 * scrolling or the result screen, in that order.
	 */
	private void handleInput() {
		// MainMidlet.mode 1 starts a slide back and mode 2 a slide forward, unless the pager is
		// already at page 0 or page 6.
		if (introActive) {
			if (!introSlideForward && !introSlideBack) {
				if (MainMidlet.mode == 1) {
					if (introPage != 0) {
						introSlideBack = true;
					}
				} else if (MainMidlet.mode == 2 && introPage != 6) {
					introSlideForward = true;
				}
			}
			if (introSlideForward) {
				// Slides 50 px per frame and snaps at the next page: on an 800 px screen, leaving
				// page 0 takes 17 frames and stops at -800. Pending touches are cleared so the
				// swipe does not act twice.
				introOffset -= 50;
				if (introOffset < -(introPage + 1) * GameCanvas.screenWidth) {
					introOffset = -(introPage + 1) * GameCanvas.screenWidth;
					introPage++;
					introSlideForward = false;
					gameCanvas.clearTouchEvents();
				}
				return;
			}
			if (introSlideBack) {
				introOffset += 50;
				if (introOffset > -((introPage - 1) * GameCanvas.screenWidth)) {
					introOffset = -((introPage - 1) * GameCanvas.screenWidth);
					introPage--;
					introSlideBack = false;
					gameCanvas.clearTouchEvents();
				}
				return;
			}
		}
		boolean touching = gameCanvas.isTouchPressed();
		Vector points = gameCanvas.getTouchEvents();
		if (!touching) {
			touchActive = false;
			if (points != null && points.size() != 0) {
				gameCanvas.clearTouchEvents();
				points.removeAllElements();
			}
			// Finger lifted during a drag: builds if the pixel one tile up-left of the touch lies
			// on tile 97 or 98. The tower sits at cursorCell minus one tile, matching update's
			// buildable test.
			if (dragging) {
				if (tileAt((int) (currentTouch[0] - tileWidth + scrollOffset[0]), (int) (currentTouch[1] - tileHeight + scrollOffset[1])) == 98
						|| tileAt((int) (currentTouch[0] - tileWidth + scrollOffset[0]), (int) (currentTouch[1] - tileHeight + scrollOffset[1])) == 97) {
					// With sprites empty the buildable check is skipped.
					if (sprites.size() == 0) {
						if (buildMode) {
							Unit unit = null;
							for (int i = 0; i < GameCanvas.units.size(); i++) {
								unit = (Unit) GameCanvas.units.elementAt(i);
								// Hero buttons are right-aligned, so command index i maps to hero
								// slot i - (5 - unlockedSlots). With 3 unlocked, index 4 is slot 2
								// and index 2 is slot 0.
								if (unit.slot == selectedSlot - (4 - (unlockedSlots - 1))) {
									break;
								}
							}
							if (unit != null) {
								BitReader data = sceneData.getRecord(4, unit.id).getChild(2);
								gold -= unit.price;
								unit.deployed = true;
								spawnTower(data, cursorCell[0] - tileWidth, cursorCell[1] - tileHeight, selectedSlot, unit.price, unit.id);
							}
						} else {
							BitReader data = sceneData.getRecord(0, selectedSlot * 3);
							gold -= unitCosts[selectedSlot];
							spawnTower(data, cursorCell[0] - tileWidth, cursorCell[1] - tileHeight, selectedSlot, unitCosts[selectedSlot], 0);
							if (tutorialMode) {
								tutorialSub = 1;
							}
						}
					} else if (buildable) {
						if (buildMode) {
							Unit unit = null;
							for (int i = 0; i < GameCanvas.units.size(); i++) {
								unit = (Unit) GameCanvas.units.elementAt(i);
								if (unit.slot == selectedSlot - (4 - (unlockedSlots - 1))) {
									break;
								}
							}
							if (unit != null) {
								BitReader data = sceneData.getRecord(4, unit.id).getChild(2);
								gold -= unit.price;
								unit.deployed = true;
								spawnTower(data, cursorCell[0] - tileWidth, cursorCell[1] - tileHeight, selectedSlot, unit.price, unit.id);
							}
						} else {
							BitReader data = sceneData.getRecord(0, selectedSlot * 3);
							gold -= unitCosts[selectedSlot];
							spawnTower(data, cursorCell[0] - tileWidth, cursorCell[1] - tileHeight, selectedSlot, unitCosts[selectedSlot], 0);
						}
					}
				}
				// Every drag end restores the HUD, clears the slot, unfreezes the battle and
				// releases the preview, whether or not a tower was built.
				hudVisible = true;
				dragging = false;
				selectedSlot = 0;
				spawnLocked = false;
				for (int i = 0; i < placements.size(); i++) {
					((FloatText) placements.elementAt(i)).release();
				}
				placements.removeAllElements();
			}
			// A tap that rested on a tower opens its panel, unless the tower is upgrading or a
			// panel is already open.
			if (tapPending) {
				tapPending = false;
				for (int i = 0; i < units.size(); i++) {
					Tower tower = (Tower) units.elementAt(i);
					if (tower.getX() >> 8 == cursorCell[0] && tower.getY() >> 8 == cursorCell[1] && !inputConsumed && !tower.upgrading && !unitPanelOpen) {
						selectedUnit = tower;
						inputConsumed = true;
						selectedPos[0] = selectedUnit.getX() >> 8;
						selectedPos[1] = selectedUnit.getY() >> 8;
						unitPanelOpen = true;
						showSelectRing = true;
						break;
					}
				}
			}
			// On release, a swipe right of more than 1 px pages back and a swipe left of more than
			// 10 px pages forward.
			if (introActive) {
				introOffsetSaved = introOffset;
				if (!introSlideBack && currentTouch[0] - touchStart[0] > 1L && introPage != 0) {
					introSlideBack = true;
				} else if (!introSlideForward && currentTouch[0] - touchStart[0] < -10L && introPage != 6) {
					introSlideForward = true;
				}
			}
			// -1000 marks "no touch". The press branch tests touchStart > 0, and update's cursor
			// cell is computed from these values.
			inputConsumed = false;
			scrolling = false;
			lastTouch[1] = -1000L;
			lastTouch[0] = -1000L;
			touchStart[1] = -1000L;
			touchStart[0] = -1000L;
			currentTouch[1] = -1000L;
			currentTouch[0] = -1000L;
		} else if (touching) {
			// The first point of a new press becomes both touchStart and lastTouch. currentTouch
			// follows the latest point of a drag or stays at the start.
			if (!touchActive && points != null && points.size() > 0) {
				touchActive = true;
				lastTouch = touchStart = (long[]) points.elementAt(0);
			}
			if (touchStart[0] > 0L || touchStart[1] > 0L) {
				if (points != null && points.size() > 1) {
					currentTouch = (long[]) points.lastElement();
				} else {
					currentTouch = touchStart;
				}
				if (tutorialMode) {
					// In tutorial step 0 each new press shows the next hint; after the fifth, step
					// 1 begins with the building hint.
					if (tutorialStep == 0 && !inputConsumed) {
						inputConsumed = true;
						tutorialSub++;
						if (tutorialSub == 1) {
							tutorialText = TextRenderer.wrapText("\u5982\u679c\u89c9\u5f97\u5fd9\u4e0d\u8fc7\u6765\uff0c\u53ef\u4ee5\u6309\u4e0b\u6682\u505c\u6309\u94ae\uff0c\u5728\u6682\u505c\u72b6\u6001\u4e0b\u4e5f\u53ef\u4ee5\u8fdb\u884c\u5e03\u5175\u548c\u5347\u7ea7\u7684\u64cd\u4f5c\u3002",
									600);
						} else if (tutorialSub == 2) {
							tutorialText = TextRenderer.wrapText("\u5982\u679c\u89c9\u5f97\u8282\u594f\u8fc7\u7f13\uff0c\u8bf7\u70b9\u51fb\u52a0\u901f\u6309\u94ae\u6765\u63d0\u9ad8\u6e38\u620f\u901f\u5ea6\u3002",
									600);
						} else if (tutorialSub == 3) {
							tutorialText = TextRenderer.wrapText("\u65f6\u5e38\u67e5\u770b\u7f29\u7565\u5730\u56fe\uff0c\u53ef\u4ee5\u66f4\u597d\u7684\u8fd0\u7b79\u5e37\u5e44\u3002",
									600);
						} else if (tutorialSub == 4) {
							tutorialText = TextRenderer.wrapText("\u5f53\u5927\u5224\u4e0d\u8db3\u65f6\u65e0\u6cd5\u5efa\u9020\u5175\u79cd\uff0c\u53ef\u4ee5\u901a\u8fc7\u5728\u5546\u57ce\u8d2d\u4e70\u5927\u5224\u91d1\u6216\u8005\u6d88\u706d\u654c\u519b\u6765\u83b7\u5f97\u5927\u5224\uff0c\u82e5\u8d2d\u4e70\u540e\u53ef\u4ee5\u70b9\u51fb\u5927\u5224\u56fe\u6807\u589e\u52a0\u5927\u5224\u3002",
									600);
						} else if (tutorialSub == 5) {
							tutorialText = TextRenderer.wrapText("\u57ce\u6c60\u7684\u8840\u91cf\u53d8\u4e3a0\u7684\u65f6\u5019\u5224\u5b9a\u5173\u5361\u6311\u6218\u5931\u8d25\uff0c\u53ef\u4ee5\u901a\u8fc7\u8d2d\u4e70\u5fa1\u7532\u6765\u6062\u590d\uff0c\u82e5\u8d2d\u4e70\u540e\u53ef\u4ee5\u70b9\u51fb\u57ce\u6c60\u56fe\u6807\u6062\u590d\u8840\u91cf\u3002",
									600);
						}
						if (tutorialSub > 5) {
							tutorialStep = 1;
							tutorialSub = 0;
							tutorialText = TextRenderer.wrapText("\u70b9\u51fb\u5e76\u4e14\u62d6\u52a8\u5934\u50cf\uff0c\u53ef\u4ee5\u5efa\u9020\u58eb\u5175\uff0c\u5175\u79cd\u811a\u4e0b\u7684\u84dd\u8272\u90e8\u5206\u4ee3\u8868\u5175\u79cd\u7684\u653b\u51fb\u8303\u56f4\uff0c\u6bcf\u4e2a\u5175\u79cd\u7684\u653b\u51fb\u8303\u56f4\u662f\u4e0d\u540c\u7684,\u6ce8\uff1a\u53ea\u80fd\u5728\u653b\u51fb\u8303\u56f4\u663e\u793a\u4e3a\u84dd\u8272\u7684\u70b9\u4e0a\u5efa\u9020\u58eb\u5175.",
									600);
						}
					} else if (tutorialStep == 1) {
						// In step 1, sub 0 only the leftmost command button (slot 0) works;
						// dropping a tower moves the tutorial to sub 1.
						if (tutorialSub == 0) {
							if (!showSelectRing && touchInRect(touchStart, commandRects[0])) {
								unitPanelOpen = false;
								showSelectRing = false;
								selectedSlot = 0;
								trySummon(selectedSlot, false);
							}
						} else {
							// Sub 1 waits for a press on a placed tower and then opens its panel.
							// Every branch here returns, so none of the normal input below runs.
							if (tutorialSub == 1) {
								for (int i = 0; i < units.size(); i++) {
									Animation sprite = (Tower) units.elementAt(i);
									int cellX = (sprite.getX() >> 8) - scrollOffset[0];
									int cellY = (sprite.getY() >> 8) - scrollOffset[1];
									if (touchStart[0] > cellX - tileWidth && touchStart[0] <= cellX + tileWidth && touchStart[1] > cellY - tileHeight
											&& touchStart[1] <= cellY + tileHeight) {
										for (int j = 0; j < units.size(); j++) {
											Tower tower = (Tower) units.elementAt(j);
											if (tower.getX() >> 8 == cursorCell[0] && tower.getY() >> 8 == cursorCell[1] && !inputConsumed && !tower.upgrading && !unitPanelOpen) {
												selectedUnit = tower;
												inputConsumed = true;
												selectedPos[0] = selectedUnit.getX() >> 8;
												selectedPos[1] = selectedUnit.getY() >> 8;
												unitPanelOpen = true;
												showSelectRing = true;
												tutorialSub = 2;
												tutorialText = TextRenderer.wrapText("\u5de6\u8fb9\u7684\u5927\u5224\u662f\u4f4e\u4ef7\u5356\u51fa\u5f53\u524d\u5175\u79cd\uff0c\u53f3\u8fb9\u7684\u7bad\u5934\u662f\u5347\u7ea7\u5175\u79cd\uff0c\u4e0d\u540c\u7684\u5175\u79cd\u5347\u7ea7\u4ef7\u683c\u662f\u4e0d\u7b49\u7684.",
														600);
												tutorialText2 = TextRenderer.wrapText("\u5347\u7ea7\u53ef\u4ee5\u63d0\u5347\u653b\u51fb\u529b\u4e0e\u653b\u51fb\u8303\u56f4\u3001\u6700\u591a\u80fd\u5347\u7ea7\u4e24\u6b21\uff0c\u8bf7\u70b9\u51fb\u5347\u7ea7\u5f53\u524d\u5175\u79cd.",
														600);
												return;
											}
										}
										return;
									}
								}
								return;
							}
							// Sub 2 accepts only the upgrade area, 10 to 80 px right of the tower,
							// and moves to sub 3 once paid.
							if (tutorialSub == 2) {
								int panelX = (selectedUnit.getX() >> 8) - scrollOffset[0];
								int panelY = (selectedUnit.getY() >> 8) - scrollOffset[1];
								if (selectedUnit.level != 3 && currentTouch[0] > panelX + 10) {
									long touchX = currentTouch[0];
									panelX += 80;
									if (touchX < panelX && currentTouch[1] > panelY - 60 && currentTouch[1] < panelY + 60 && gold >= selectedUnit.upgradeCost && selectedUnit.level < 3) {
										gold -= selectedUnit.upgradeCost;
										selectedUnit.upgrading = true;
										unitPanelOpen = false;
										showSelectRing = false;
										tutorialSub = 3;
										inputConsumed = true;
									}
								}
							} else if (tutorialSub == 3 && !inputConsumed) {
								inputConsumed = true;
								tutorialMode = false;
								resetLevel();
							}
						}
					}
				} else if (!victory && !defeat || inputConsumed) {
					if (!victory && !defeat) {
						// The help pager closes only through a 75 px button in the lower-right
						// corner.
						if (introActive && !introSlideForward && !introSlideBack) {
							if (touchStart[0] > GameCanvas.screenWidth - GameCanvas.viewOffsetX - 75 && touchStart[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
									&& touchStart[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 75 && touchStart[1] < GameCanvas.screenHeight - GameCanvas.viewOffsetY) {
								GameCanvas.soundPlayer.play(2);
								introActive = false;
								menuSprite.setAction(0);
								releaseHelp();
							}
						} else if (!introActive && !menuPending) {
							if (menuOpen && !inputConsumed) {
								inputConsumed = true;
								// Buttons 0, 2 and 3 set menuPending so update applies the choice
								// next frame. Button 1 posts message 5 at once.
								if (touchInCenteredRect(touchStart, menuButtonRects[0])) {
									GameCanvas.soundPlayer.play(2);
									menuSprite.setAction(1);
									menuChoice = 1;
									menuPending = true;
								} else if (touchInCenteredRect(touchStart, menuButtonRects[1])) {
									GameCanvas.soundPlayer.play(2);
									menuSprite.setAction(2);
									MainMidlet.postMessage(5);
								} else if (touchInCenteredRect(touchStart, menuButtonRects[2])) {
									GameCanvas.soundPlayer.play(2);
									menuSprite.setAction(3);
									menuChoice = 3;
									menuPending = true;
								} else if (touchInCenteredRect(touchStart, menuButtonRects[3])) {
									GameCanvas.soundPlayer.play(2);
									menuSprite.setAction(4);
									menuChoice = 4;
									menuPending = true;
								}
							} else if (!menuOpen) {
								if (miniMapOpen) {
									if (touchInRect(touchStart, miniMapRect) && !inputConsumed) {
										inputConsumed = true;
										boolean open;
										// A press on the minimap button while the map is open
										// closes it and drops the cached image so it is rebuilt
										// next time.
										if (miniMapOpen) {
											open = false;
										} else {
											open = true;
										}
										miniMapOpen = open;
										if (!open && minimap != null) {
											minimap = null;
										}
									}
									if (touchInRect(touchStart, mapDragRect) && points != null && points.size() > 1) {
										// Dragging inside the minimap moves the view four times as
										// far, since the map is drawn at a quarter scale.
										scrollOffset[0] += (int) (currentTouch[0] - lastTouch[0]) * 4;
										scrollOffset[1] += (int) (currentTouch[1] - lastTouch[1]) * 4;
										if (scrollOffset[0] < 0) {
											scrollOffset[0] = 0;
										}
										if (scrollOffset[0] > Display.width - width) {
											scrollOffset[0] = Display.width - width;
										}
										if (scrollOffset[1] < 0) {
											scrollOffset[1] = 0;
										}
										if (scrollOffset[1] > Display.height - height) {
											scrollOffset[1] = Display.height - height;
										}
										lastTouch = currentTouch;
									}
								} else {
									// HUD buttons are tested in a fixed order, and the first hit
									// consumes the press. Pause, menu and minimap also close any
									// tower panel.
									if (touchInRect(touchStart, pauseRect) && !inputConsumed) {
										unitPanelOpen = false;
										showSelectRing = false;
										inputConsumed = true;
										paused = !paused;
										blinkCounter = 0;
									} else if (touchInRect(touchStart, menuRect) && !inputConsumed) {
										unitPanelOpen = false;
										showSelectRing = false;
										inputConsumed = true;
										menuOpen = true;
										paused = true;
										if (menuSprite != null) {
											menuSprite.setAction(0);
										}
									} else if (touchInRect(touchStart, miniMapRect) && !inputConsumed) {
										unitPanelOpen = false;
										showSelectRing = false;
										inputConsumed = true;
										paused = true;
										miniMapOpen = !miniMapOpen;
									} else if (touchInRect(touchStart, speedRect) && !inputConsumed) {
										unitPanelOpen = false;
										showSelectRing = false;
										inputConsumed = true;
										// Speed toggles between 1 and 2. Returning to 1 resets
										// projectileSpeed to 40.
										if (gameSpeed == 1) {
											projectileSpeed *= gameSpeed;
											gameSpeed = 2;
										} else {
											projectileSpeed = 40;
											gameSpeed = 1;
										}
									} else if (touchInRect(touchStart, buildModeRect) && !inputConsumed) {
										unitPanelOpen = false;
										showSelectRing = false;
										inputConsumed = true;
										buildMode = !buildMode;
									} else if (touchInRect(touchStart, commandRects[4]) && !showSelectRing) {
										unitPanelOpen = false;
										showSelectRing = false;
										if (buildMode) {
											selectedSlot = 4;
											if (unlockedSlots > 0) {
												trySummon(selectedSlot - (4 - (unlockedSlots - 1)), true);
											}
										} else {
											selectedSlot = 4;
											trySummon(selectedSlot, false);
										}
									} else if (touchInRect(touchStart, commandRects[3]) && !showSelectRing) {
										unitPanelOpen = false;
										showSelectRing = false;
										if (buildMode) {
											selectedSlot = 3;
											if (unlockedSlots >= 2) {
												trySummon(selectedSlot - (4 - (unlockedSlots - 1)), true);
											}
										} else {
											selectedSlot = 3;
											trySummon(selectedSlot, false);
										}
									} else if (touchInRect(touchStart, commandRects[2]) && !showSelectRing) {
										unitPanelOpen = false;
										showSelectRing = false;
										if (buildMode) {
											selectedSlot = 2;
											if (unlockedSlots >= 3) {
												trySummon(selectedSlot - (4 - (unlockedSlots - 1)), true);
											}
										} else {
											selectedSlot = 2;
											trySummon(selectedSlot, false);
										}
									} else if (touchInRect(touchStart, commandRects[1]) && !showSelectRing) {
										unitPanelOpen = false;
										showSelectRing = false;
										if (buildMode) {
											selectedSlot = 1;
											if (unlockedSlots >= 4) {
												trySummon(selectedSlot - (4 - (unlockedSlots - 1)), true);
											}
										} else {
											selectedSlot = 1;
											trySummon(selectedSlot, false);
										}
									} else if (touchInRect(touchStart, commandRects[0]) && !showSelectRing) {
										unitPanelOpen = false;
										showSelectRing = false;
										if (buildMode) {
											selectedSlot = 0;
											if (unlockedSlots >= 5) {
												trySummon(selectedSlot - (4 - (unlockedSlots - 1)), true);
											}
										} else {
											selectedSlot = 0;
											trySummon(selectedSlot, false);
										}
									}
									// 点击大判或城池图标使用道具
									if (!inputConsumed && touchStart[0] >= GameCanvas.viewOffsetX + 270 && touchStart[0] < GameCanvas.viewOffsetX + 270 + 80
											&& touchStart[1] >= GameCanvas.viewOffsetY && touchStart[1] < GameCanvas.viewOffsetY + 80 && GameCanvas.goldBags > 0) {
										inputConsumed = true;
										gold += 2500;
										GameCanvas.goldBags--;
										GameCanvas.soundPlayer.play(2);
										GameCanvas.saveGame();
									} else if (!inputConsumed && touchStart[0] >= GameCanvas.screenWidth - GameCanvas.viewOffsetX - 300 - 50
											&& touchStart[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX - 300 + 40 && touchStart[1] >= GameCanvas.viewOffsetY
											&& touchStart[1] < GameCanvas.viewOffsetY + 80 && GameCanvas.armorCount > 0 && life < 50) {
										inputConsumed = true;
										life += 10;
										if (life > 50) {
											life = 50;
										}
										GameCanvas.armorCount--;
										GameCanvas.soundPlayer.play(2);
										GameCanvas.saveGame();
									}
									// With a panel open, any press is consumed. Presses outside
									// 1.5 × unitRadius of the tower close the panel.
									if (unitPanelOpen && !inputConsumed && !scrolling) {
										inputConsumed = true;
										int panelX = (selectedUnit.getX() >> 8) - scrollOffset[0];
										int panelY = (selectedUnit.getY() >> 8) - scrollOffset[1];
										if (currentTouch[0] > panelX - unitRadius * 3 / 2 && currentTouch[0] < unitRadius * 3 / 2 + panelX
												&& currentTouch[1] > panelY - unitRadius * 3 / 2 && currentTouch[1] < unitRadius * 3 / 2 + panelY) {
											// The sell area is 20 to 105 px left of the tower. It
											// refunds a third of cost and frees the hero for
											// redeploying.
											if (currentTouch[0] > panelX - 105 && currentTouch[0] < panelX - 20 && currentTouch[1] > panelY - 50
													&& currentTouch[1] < panelY + 50) {
												selectedUnit.setVisible(false);
												selectedUnit.active = false;
												for (int i = 0; i < GameCanvas.units.size(); i++) {
													Unit unit = (Unit) GameCanvas.units.elementAt(i);
													if (selectedUnit.kind == 1 && selectedUnit.unitId == unit.id) {
														unit.deployed = false;
														break;
													}
												}
												unitPanelOpen = false;
												showSelectRing = false;
												gold += selectedUnit.cost / 3;
												return;
											}
											if (selectedUnit.kind == 1) {
												// Skill 1 uses a 104 px square above-right of the
												// tower and skill 2 one below-right. A skill still
												// cooling ignores the press.
												if (selectedUnit.skillIds[0] > 0 && currentTouch[0] > selectedPos[0] - scrollOffset[0] && currentTouch[0] < selectedPos[0] - scrollOffset[0] + 104
														&& currentTouch[1] > selectedPos[1] - scrollOffset[1] - 104 && currentTouch[1] < selectedPos[1] - scrollOffset[1]) {
													System.out.println("Scene.PointLogic(\u653e\u6280\u80fd1)");
													if (!selectedUnit.skills[0].cooling) {
														selectedUnit.skillActive[0] = true;
														triggerSkill(selectedUnit, 0, true);
														GameCanvas.soundPlayer.play(7);
														unitPanelOpen = false;
														showSelectRing = false;
													}
												}
												if (selectedUnit.skillIds[1] > 0 && currentTouch[0] > selectedPos[0] - scrollOffset[0] && currentTouch[0] < selectedPos[0] - scrollOffset[0] + 104
														&& currentTouch[1] > selectedPos[1] - scrollOffset[1] && currentTouch[1] < selectedPos[1] - scrollOffset[1] + 104) {
													System.out.println("Scene.PointLogic(\u653e\u6280\u80fd2)"
															+ (int) selectedUnit.skills[1].iconId);
													if (!selectedUnit.skills[1].cooling) {
														selectedUnit.skillActive[1] = true;
														triggerSkill(selectedUnit, 1, true);
														GameCanvas.soundPlayer.play(7);
														unitPanelOpen = false;
														showSelectRing = false;
													}
												}
											} else {
												// The upgrade area is 10 to 80 px right of the
												// tower. Upgrades are offered below level 3 when
												// gold covers upgradeCost; update swaps in the next
												// tower type when the effect ends.
												if (selectedUnit.level != 3 && currentTouch[0] > panelX + 10) {
													long touchX = currentTouch[0];
													panelX += 80;
													if (touchX < panelX && currentTouch[1] > panelY - 60 && currentTouch[1] < panelY + 60) {
														if (gold >= selectedUnit.upgradeCost && selectedUnit.level < 3) {
															gold -= selectedUnit.upgradeCost;
															selectedUnit.upgrading = true;
															unitPanelOpen = false;
															showSelectRing = false;
														}
														return;
													}
												}
												if (unitPanelOpen) {
													unitPanelOpen = false;
													showSelectRing = false;
												}
											}
										} else if (unitPanelOpen) {
											unitPanelOpen = false;
											showSelectRing = false;
										}
									} else {
										// A press that lands on a tower marks a tap instead of
										// scrolling.
										if (!tapPending && placements.size() == 0 && !unitPanelOpen && !scrolling) {
											for (int i = 0; i < units.size(); i++) {
												Animation sprite = (Tower) units.elementAt(i);
												int cellX = (sprite.getX() >> 8) - scrollOffset[0];
												int cellY = (sprite.getY() >> 8) - scrollOffset[1];
												if (touchStart[0] > cellX - tileWidth && touchStart[0] <= cellX + tileWidth
														&& touchStart[1] > cellY - tileHeight && touchStart[1] <= cellY + tileHeight) {
													tapPending = true;
													break;
												}
											}
										}
										// Dragging elsewhere scrolls the map against the finger,
										// clamped to the map bounds.
										if (!tapPending && touching && !inputConsumed && !tapPending && points != null && points.size() > 1) {
											scrolling = true;
											scrollOffset[0] -= (int) (currentTouch[0] - lastTouch[0]);
											scrollOffset[1] -= (int) (currentTouch[1] - lastTouch[1]);
											if (scrollOffset[0] < 0) {
												scrollOffset[0] = 0;
											}
											if (scrollOffset[0] > Display.width - width) {
												scrollOffset[0] = Display.width - width;
											}
											if (scrollOffset[1] < 0) {
												scrollOffset[1] = 0;
											}
											if (scrollOffset[1] > Display.height - height) {
												scrollOffset[1] = Display.height - height;
											}
											lastTouch = currentTouch;
										}
									}
								}
							}
						}
					}
				} else {
					inputConsumed = true;
					// Result taps count only after 65 result frames. Each team unit gets an equal
					// share: a win with finalScore 2000 and 4 units gives 1000 each, doubled with
					// the special item. A loss gives finalScore / units.
					if (resultTimer > 65 && touchInCenteredRect(touchStart, resultRect)) {
						GameCanvas.soundPlayer.play(2);
						if (unlockedSlots > 0) {
							int share;
							if (victory) {
								if (GameCanvas.hasSpecialItem) {
									share = finalScore * 4 / unlockedSlots;
								} else {
									share = finalScore * 2 / unlockedSlots;
								}
							} else if (defeat) {
								share = finalScore / unlockedSlots;
							} else {
								share = 0;
							}
							for (int i = 0; i < GameCanvas.units.size(); i++) {
								Unit unit = (Unit) GameCanvas.units.elementAt(i);
								if (unit.inTeam && !unit.deployed) {
									unit.experience += share;
									upgradeCard(unit);
								}
								// Deployed heroes first copy their battle stats back into the
								// saved Unit, so levels gained in battle persist before the share
								// is added.
								if (unit.inTeam && unit.deployed) {
									for (int j = 0; j < units.size(); j++) {
										Tower tower = (Tower) units.elementAt(j);
										if (tower.kind == 1 && unit.id == tower.unitId) {
											unit.attack = tower.baseAttack;
											unit.range = tower.range[1];
											unit.attackDelay = tower.attackInterval;
											unit.experience = tower.experience;
											unit.equipIds[0] = tower.equipment[0];
											unit.equipIds[1] = tower.equipment[1];
											unit.equipIds[2] = tower.equipment[2];
											unit.equipIds[3] = tower.equipment[3];
											unit.level = tower.level;
											unit.experience += share;
											upgradeCard(unit);
											break;
										}
									}
								}
							}
						}
						GameCanvas.saveGame();
						GameCanvas.fadeToState(12);
					}
				}
			}
		}
	}

	/**
	 * Draws the map and sprites into the offscreen screen image, then copies it to the painter.
	 * The 4 × 4 tiles are placed by their image size minus the scroll offset, and sprites follow
	 * the depth order update built.
	 */
	private void drawBackground(Painter painter) {
		clearPaint.setColor(-16777216);
		screenCanvas.getCanvas().drawRect(0.0F, 0.0F, screenImage.getWidth(), screenImage.getHeight(), clearPaint);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				Painter.drawImage(screenCanvas, mapTiles[row * 4 + col], mapTiles[row].getWidth() * col - scrollOffset[0], mapTiles[row].getHeight() * row - scrollOffset[1], 0);
			}
		}
		for (int i = 0; i < drawList.size(); i++) {
			Object object = drawList.elementAt(renderOrder[i][4]);
			if (object instanceof Tower) {
				Tower tower = (Tower) object;
				if (tower.active) {
					tower.draw(screenCanvas, (tower.getX() >> 8) - scrollOffset[0], (tower.getY() >> 8) - scrollOffset[1], false, null);
				}
			} else if (object instanceof TowerSprite) {
				TowerSprite enemy = (TowerSprite) object;
				if (enemy.alive) {
					enemy.draw(screenCanvas, (enemy.getX() >> 8) - scrollOffset[0], (enemy.getY() >> 8) - scrollOffset[1], false, null);
				}
			}
		}
		scaleMatrix.reset();
		scaleMatrix.postTranslate(0.0F, 0.0F);
		painter.getCanvas().save();
		painter.getCanvas().drawBitmap(screenImage.getBitmap(), scaleMatrix, null);
		painter.getCanvas().restore();
	}

	/**
	 * Route tiles for routes 4–6: any code from 20 up except 98.
	 */
	private static boolean isBuildTile(int tile) {
		return tile != -1 && tile != 0 && tile != 98 && tile >= 20;
	}

	/**
	 * Sets up a level after the map, tiles and HUD are loaded: resets state, lays out touch
	 * rectangles, reads the level record, builds all routes, sets the first wave timer and loads
	 * rates, prices and team slots. resetLevel runs first, so mapTiles and sceneData must already
	 * exist.
	 */
	private void initLevel() {
		if (tutorialMode) {
			tutorialStep = 0;
			tutorialSub = 0;
		}
		resetLevel();
		Display.scale = 1;
		width = GameCanvas.screenWidth;
		height = GameCanvas.screenHeight;
		unitRadius = 80;
		resultSlide = width / 2;
		// Pause sits top-left, and menu, speed and minimap sit left to right along the bottom,
		// each buttonSize square. The build-mode toggle sits above the right end of the command
		// bar.
		pauseRect[1] = 0;
		pauseRect[0] = 0;
		pauseRect[2] = pauseRect[3] = buttonSize;
		menuRect[0] = 0;
		menuRect[1] = height - buttonSize;
		menuRect[2] = menuRect[3] = buttonSize;
		buildModeRect[0] = width - buttonSize;
		buildModeRect[1] = height - 128 - 60;
		buildModeRect[2] = buttonSize;
		buildModeRect[3] = 60;
		speedRect[0] = buttonSize;
		speedRect[1] = height - buttonSize;
		speedRect[2] = speedRect[3] = buttonSize;
		miniMapRect[0] = buttonSize * 2;
		miniMapRect[1] = height - buttonSize;
		miniMapRect[2] = miniMapRect[3] = buttonSize;
		mapDragRect[0] = width / 2 - (int) (Display.width * 0.25F) / 2;
		mapDragRect[1] = height / 2 - (int) (Display.height * 0.25F) / 2;
		mapDragRect[2] = (int) (Display.width * 0.25F);
		mapDragRect[3] = (int) (Display.height * 0.25F);
		// Command buttons are 94 px apart and right-aligned: on an 800 × 480 screen, index 0 is at
		// x 330 and index 4 at x 706, both at y 352.
		for (int i = 0; i < 5; i++) {
			commandRects[i][0] = width - 94 - (4 - i) * 94;
			commandRects[i][1] = height - 128;
			commandRects[i][2] = 93;
			commandRects[i][3] = 128;
		}
		// Level record fields: 0–13 route start tiles, 14 life, 15 gold, 17 wave count, 18 holy
		// light, 19 night mode.
		BitReader level = sceneData.getRecord(3, GameCanvas.selectedLevel);
		waveCount = level.getInt(17);
		life = level.getInt(14);
		gold = level.getInt(15);
		if (level.getInt(18) == 1) {
			holyLight = true;
		}
		if (level.getInt(19) == 1) {
			nightMode = true;
		}
		goldGained = gold;
		int[] start = new int[2];
		// 7各不同的传送点
		for (int path = 0; path < 7; path++) {
			// Start tiles are tile coordinates; a negative coordinate leaves that route unused.
			start[0] = level.getInt(path * 2);
			start[1] = level.getInt(path * 2 + 1);
			if (start[0] >= 0 && start[1] >= 0) {
				// Addition binds before the shift, so tile 3 becomes (3 × 40 + 20) << 8, which is
				// pixel 140 in fixed point.
				start[0] = start[0] * tileWidth + tileWidth / 2 << 8;
				start[1] = start[1] * tileHeight + tileHeight / 2 << 8;
				int[][][] grid = this.pathGrid;
				int[] previous = new int[2];
				int[] routeDims = {maxPathLength, 2};
				int[][] route = (int[][]) Array.newInstance(int.class, routeDims);
				route[0][0] = start[0] >> 8;
				route[0][1] = start[1] >> 8;
				int tile = tileAt(route[0][0], route[0][1]);
				int step = 0;
				// Walks the route one tile at a time until the current tile is 99, storing each
				// step's tile centre.
				while (tile != 99) {
					if (step != 0) {
						previous = route[step - 1];
					}
					int nextStep = step + 1;
					int[] current = route[step];
					int[] next = new int[2];
					// Tiles 11/21/41 force a step up, 12/22/42 left, 13/23/43 down and 14/24/44
					// right, whatever the neighbours are.
					if (tileAt(current[0], current[1]) != 11 && tileAt(current[0], current[1]) != 21 && tileAt(current[0], current[1]) != 41) {
						if (tileAt(current[0], current[1]) != 12 && tileAt(current[0], current[1]) != 22 && tileAt(current[0], current[1]) != 42) {
							if (tileAt(current[0], current[1]) != 13 && tileAt(current[0], current[1]) != 23 && tileAt(current[0], current[1]) != 43) {
								if (tileAt(current[0], current[1]) != 14 && tileAt(current[0], current[1]) != 24 && tileAt(current[0], current[1]) != 44) {
									int up = 0;
									int down = 0;
									int left = 0;
									int right;
									// On other tiles the neighbour the walk came from is left out,
									// and the first passable neighbour is taken in the order up,
									// down, left, right. A step with no passable neighbour leaves
									// next at (0, 0).
									if (previous[0] == 0 && previous[1] == 0) {
										up = tileAt(current[0], current[1] - tileHeight);
										down = tileAt(current[0], current[1] + tileHeight);
										left = tileAt(current[0] - tileWidth, current[1]);
										right = tileAt(current[0] + tileWidth, current[1]);
									} else {
										if (current[0] != previous[0] || current[1] - tileHeight != previous[1]) {
											up = tileAt(current[0], current[1] - tileHeight);
										}
										if (current[0] != previous[0] || current[1] + tileHeight != previous[1]) {
											down = tileAt(current[0], current[1] + tileHeight);
										}
										if (current[0] - tileWidth != previous[0] || current[1] != previous[1]) {
											left = tileAt(current[0] - tileWidth, current[1]);
										}
										if (current[0] + tileWidth == previous[0] && current[1] == previous[1]) {
											right = 0;
										} else {
											right = tileAt(current[0] + tileWidth, current[1]);
										}
									}
									// Routes 0–3 follow isPathTile codes and routes 4–6 follow
									// isBuildTile codes.
									if (path >= 0 && path <= 3) {
										if (isPathTile(up)) {
											next[0] = current[0];
											next[1] = current[1] - tileHeight;
										} else if (isPathTile(down)) {
											next[0] = current[0];
											next[1] = current[1] + tileHeight;
										} else if (isPathTile(left)) {
											next[0] = current[0] - tileWidth;
											next[1] = current[1];
										} else if (isPathTile(right)) {
											next[0] = current[0] + tileWidth;
											next[1] = current[1];
										}
									} else if (path >= 4 && path <= 6) {
										if (isBuildTile(up)) {
											next[0] = current[0];
											next[1] = current[1] - tileHeight;
										} else if (isBuildTile(down)) {
											next[0] = current[0];
											next[1] = current[1] + tileHeight;
										} else if (isBuildTile(left)) {
											next[0] = current[0] - tileWidth;
											next[1] = current[1];
										} else if (isBuildTile(right)) {
											next[0] = current[0] + tileWidth;
											next[1] = current[1];
										}
									}
								} else {
									next[0] = current[0] + tileWidth;
									next[1] = current[1];
								}
							} else {
								next[0] = current[0];
								next[1] = current[1] + tileHeight;
							}
						} else {
							next[0] = current[0] - tileWidth;
							next[1] = current[1];
						}
					} else {
						next[0] = current[0];
						next[1] = current[1] - tileHeight;
					}
					route[nextStep] = next;
					tile = tileAt(route[step][0], route[step][1]);
					step++;
				}
				// The entry after the last stored step is set to -1, -1 to mark the route end.
				route[step + 1][1] = -1;
				route[step + 1][0] = -1;
				grid[path] = route;
			}
		}
		// Wave table is 12 + selectedLevel for levels 0 to 14; other levels fall back to 12.
		int table = 12;
		switch (GameCanvas.selectedLevel) {
			case 0:
				table = 12;
				break;
			case 1:
				table = 13;
				break;
			case 2:
				table = 14;
				break;
			case 3:
				table = 15;
				break;
			case 4:
				table = 16;
				break;
			case 5:
				table = 17;
				break;
			case 6:
				table = 18;
				break;
			case 7:
				table = 19;
				break;
			case 8:
				table = 20;
				break;
			case 9:
				table = 21;
				break;
			case 10:
				table = 22;
				break;
			case 11:
				table = 23;
				break;
			case 12:
				table = 24;
				break;
			case 13:
				table = 25;
				break;
			case 14:
				table = 26;
				break;
			default:
				break;
		}
		// The first wave's field 3 × 1000 / 50 gives the countdown in ticks: 5 gives 100.
		waveTimer = sceneData.getRecord(table, 0).getInt(3) * 1000 / 50;
		for (int i = 0; i < 5; i++) {
			BitReader costs = sceneData.getRecord(10, i);
			unitCosts[i] = costs.getInt(0);
		}
		for (int i = 0; i < 4; i++) {
			BitReader rates = sceneData.getRecord(11, i);
			healthRate[i] = rates.getInt(0);
			damageRate[i] = rates.getInt(1);
			rangeRate[i] = rates.getInt(2);
			speedRate[i] = rates.getInt(3);
			costRate[i] = rates.getInt(4);
		}
		// Each team unit fills its slot's hero price and adds one unlocked slot.
		unlockedSlots = 0;
		for (int i = 0; i < GameCanvas.units.size(); i++) {
			Unit unit = (Unit) GameCanvas.units.elementAt(i);
			if (unit.inTeam) {
				heroCosts[unit.slot] = unit.price;
				unlockedSlots++;
			}
		}
	}

	/**
	 * Draws the HUD and, if open, the pause menu. Numbers go through drawNumber, which adds the
	 * view offsets, so their x and y subtract them here.
	 */
	private void drawHud(Painter painter) {
		if (hudSprite != null) {
			// While paused the pause button shows action 7 on every fifth frame and 18 otherwise,
			// unless another overlay or a message is showing.
			if (paused) {
				blinkCounter++;
				if (blinkCounter % 5 == 0 && !miniMapOpen && !victory && !defeat && !menuOpen && !MainMidlet.messageInFlight) {
					hudSprite.setAction(7);
				} else {
					hudSprite.setAction(18);
				}
			} else {
				hudSprite.setAction(8);
			}
			hudSprite.draw(painter, buttonSize / 2, buttonSize / 2, false, null);
			hudSprite.setAction(13);
			hudSprite.draw(painter, GameCanvas.viewOffsetX + 100, buttonSize / 2, false, null);
			hudSprite.setAction(12);
			hudSprite.draw(painter, GameCanvas.screenWidth - GameCanvas.viewOffsetX - 300 - 10, buttonSize / 2, false, null);
			Painter.drawRegion(painter, scoreDigitsA, width - GameCanvas.viewOffsetX - 280 - 10 - 10, 10, scoreDigitsA.getWidth() - scoreDigitsA.getWidth() / 13 * 2, 0, scoreDigitsA.getWidth() / 13, scoreDigitsA.getHeight(), 0);
			drawNumber(painter, GameCanvas.armorCount, scoreDigitsA, 13, width - GameCanvas.viewOffsetX * 2 - 280 + 5 - 10, 10 - GameCanvas.viewOffsetY, 0);
			hudSprite.setAction(17);
			hudSprite.draw(painter, GameCanvas.screenWidth - 190 - 10, buttonSize / 2, false, null);
			hudSprite.setAction(14);
			hudSprite.draw(painter, GameCanvas.viewOffsetX + 100 + 160 + 50, buttonSize / 2, false, null);
			Painter.drawRegion(painter, scoreDigitsA, GameCanvas.viewOffsetX + 100 + 160 + 50 + 10 + 12, 10, scoreDigitsA.getWidth() - scoreDigitsA.getWidth() / 13 * 2, 0, scoreDigitsA.getWidth() / 13, scoreDigitsA.getHeight(), 0);
			drawNumber(painter, GameCanvas.goldBags, scoreDigitsA, 13, 347, 10 - GameCanvas.viewOffsetY, 0);
			if (!buildMode) {
				hudSprite.setAction(20);
			} else {
				hudSprite.setAction(19);
			}
			hudSprite.draw(painter, width - buttonSize / 2, GameCanvas.screenHeight - 128 - 30, false, null);
			hudSprite.setAction(16);
			hudSprite.draw(painter, buttonSize / 2, GameCanvas.screenHeight - buttonSize / 2, false, null);
			if (gameSpeed == 1) {
				hudSprite.setAction(5);
			} else {
				hudSprite.setAction(15);
			}
			hudSprite.draw(painter, buttonSize * 3 / 2, GameCanvas.screenHeight - buttonSize / 2, false, null);
			if (!miniMapOpen) {
				hudSprite.setAction(9);
			} else {
				hudSprite.setAction(10);
			}
			hudSprite.draw(painter, buttonSize * 5 / 2, GameCanvas.screenHeight - buttonSize / 2, false, null);
			// In build mode one button per team unit is drawn, right-aligned by slot. Deployed or
			// unaffordable heroes are tinted by the translucent paint colour, which is reset to
			// opaque black after each one.
			if (buildMode) {
				for (int i = 0; i < GameCanvas.units.size(); i++) {
					Unit unit = (Unit) GameCanvas.units.elementAt(i);
					if (unit.inTeam) {
						if (unit.deployed || gold < heroCosts[unit.slot]) {
							Painter.setColor(-2013265920);
						}
						hudSprite.setAction(6);
						hudSprite.draw(painter, width - 47 - (unlockedSlots - 1 - unit.slot) * 94, GameCanvas.screenHeight - 64, false, null);
						// Hero icons are created on first use from animation unit.id + 65 and kept
						// until releaseStep 70.
						if (unitIcons[unit.slot] == null) {
							unitIcons[unit.slot] = new Animation(resources, (short) (unit.id + 65));
						}
						unitIcons[unit.slot].draw(painter, width - 47 - (unlockedSlots - 1 - unit.slot) * 94, GameCanvas.screenHeight - 64, false, null);
					}
					Painter.setColor(-16777216);
				}
			} else if (tutorialMode && tutorialSub <= 0) {
				for (int i = 0; i < 5; i++) {
					hudSprite.setAction(4 - i);
					hudSprite.draw(painter, width - 47 - i * 94, GameCanvas.screenHeight - 64, false, null);
				}
			} else if (!tutorialMode) {
				// Basic slots are drawn from the right: loop i shows slot 4 - i, tinted when gold
				// is short.
				for (int i = 0; i < 5; i++) {
					if (gold < unitCosts[4 - i]) {
						Painter.setColor(-2013265920);
					}
					hudSprite.setAction(4 - i);
					hudSprite.draw(painter, width - 47 - i * 94, GameCanvas.screenHeight - 64, false, null);
					Painter.setColor(-16777216);
				}
			}
			if (scoreDigitsA != null) {
				int digitWidth = scoreDigitsA.getWidth() / 13;
				drawNumber(painter, life, scoreDigitsB, 11, width - GameCanvas.viewOffsetX * 2 - 265 - 10, buttonSize / 3 - GameCanvas.viewOffsetY, 0);
				Painter.drawRegion(painter, scoreDigitsB, width - 130 - 10, buttonSize / 3, scoreDigitsB.getWidth() - 20, 0, 20, scoreDigitsB.getHeight(), 0);
				drawNumber(painter, waveProgress, scoreDigitsB, 11, width - GameCanvas.viewOffsetX - 95 - 35 - 11, buttonSize / 3 - 4 - GameCanvas.viewOffsetY, 1);
				drawNumber(painter, waveCount, scoreDigitsB, 11, width - GameCanvas.viewOffsetX - 110 - 10, buttonSize / 3 + 4 - GameCanvas.viewOffsetY, 0);
				if (buildMode) {
					for (int i = 0; i < GameCanvas.units.size(); i++) {
						Unit unit = (Unit) GameCanvas.units.elementAt(i);
						if (unit.inTeam) {
							if (!unit.deployed && gold >= heroCosts[unit.slot]) {
								drawNumber(painter, heroCosts[unit.slot], scoreDigitsA, 13, width - GameCanvas.viewOffsetX - 94 - (unlockedSlots - 1 - unit.slot) * 94 + 26, GameCanvas.screenHeight - GameCanvas.viewOffsetY - 30, 0);
							} else {
								Painter.drawRegion(painter, scoreDigitsA, width - 94 - (unlockedSlots - 1 - unit.slot) * 94 + 26 + 13, GameCanvas.screenHeight - 30, scoreDigitsA.getWidth() - digitWidth, 0,
										digitWidth, scoreDigitsA.getHeight(), 0);
							}
						}
					}
				} else if (tutorialMode && tutorialSub <= 0) {
					for (int i = 0; i < 5; i++) {
						if (gold >= unitCosts[4 - i]) {
							// Costs under 100 shift 6 px right so two digits stay centred.
							// Unaffordable slots show a single glyph from near the end of the
							// strip instead of a number.
							if (unitCosts[4 - i] < 100) {
								drawNumber(painter, unitCosts[4 - i], scoreDigitsA, 13, width - 94 - i * 94 + 27 + 6 - GameCanvas.viewOffsetX, GameCanvas.screenHeight - GameCanvas.viewOffsetY - 30, 0);
							} else {
								drawNumber(painter, unitCosts[4 - i], scoreDigitsA, 13, width - 94 - i * 94 + 27 - GameCanvas.viewOffsetX, GameCanvas.screenHeight - GameCanvas.viewOffsetY - 30, 0);
							}
						} else {
							Painter.drawRegion(painter, scoreDigitsA, width - 94 - i * 94 + 26 + 13, GameCanvas.screenHeight - 30, scoreDigitsA.getWidth() - digitWidth, 0, digitWidth, scoreDigitsA.getHeight(), 0);
						}
					}
				} else if (!tutorialMode) {
					for (int i = 0; i < 5; i++) {
						if (gold >= unitCosts[4 - i]) {
							if (unitCosts[4 - i] < 100) {
								drawNumber(painter, unitCosts[4 - i], scoreDigitsA, 13, width - 94 - i * 94 + 27 + 6 - GameCanvas.viewOffsetX, GameCanvas.screenHeight - GameCanvas.viewOffsetY - 30, 0);
							} else {
								drawNumber(painter, unitCosts[4 - i], scoreDigitsA, 13, width - 94 - i * 94 + 27 - GameCanvas.viewOffsetX, GameCanvas.screenHeight - GameCanvas.viewOffsetY - 30, 0);
							}
						} else {
							Painter.drawRegion(painter, scoreDigitsA, width - 94 - i * 94 + 26 + 13, GameCanvas.screenHeight - 30, scoreDigitsA.getWidth() - digitWidth, 0, digitWidth, scoreDigitsA.getHeight(), 0);
						}
					}
				}
			}
			if (scoreDigitsB != null) {
				drawNumber(painter, gold, scoreDigitsB, 11, 350, buttonSize / 3 - GameCanvas.viewOffsetY, 0);
				drawNumber(painter, score, scoreDigitsB, 11, 140, buttonSize / 3 - GameCanvas.viewOffsetY, 0);
			}
		}
		// The menu sprite is created on first open, and its four button rectangles are read from
		// its frames. handleInput tests these relative to the screen centre.
		if (menuOpen) {
			if (menuSprite == null) {
				menuSprite = new Animation(resources, (short) 77);
				menuSprite.setVisible(true);
				menuSprite.update(false);
				menuSprite.setAction(0);
				menuSprite.getRect(menuButtonRects[0], 1);
				menuSprite.getRect(menuButtonRects[1], 2);
				menuSprite.getRect(menuButtonRects[2], 3);
				menuSprite.getRect(menuButtonRects[3], 4);
			}
			menuSprite.draw(painter, width / 2, height / 2, false, null);
		}
	}

	/**
	 * chance is a percentage tested against RandomUtil.random(0, 100). Zero or negative chances
	 * never succeed.
	 */
	private static boolean rollChance(int chance) {
		return chance > 0 && RandomUtil.random(0, 100) < chance;
	}

	/**
	 * Draws launched shots and moves them while the battle runs. A shot within 35 px of its stored
	 * distance commits the target's pending damage, then pays the kill or applies status and
	 * deactivates. Inactive shots are released and removed.
	 */
	private void updateProjectiles(Painter painter) {
		for (int i = 0; i < projectiles.size(); i++) {
			Projectile shot = (Projectile) projectiles.elementAt(i);
			if (shot.active) {
				if (shot.launched) {
					int[] position = {shot.getX() >> 8, shot.getY() >> 8};
					Painter.drawImage(painter, shot.image, position[0] - shot.image.getWidth() / 2 - scrollOffset[0], position[1] - shot.image.getHeight() / 2 - scrollOffset[1], 0);
					if (!paused && !spawnLocked) {
						if ((float) Math.hypot(Math.abs(position[0] - (shot.source.getX() >> 8)), Math.abs(position[1] - (shot.source.getY() >> 8)))
								>= shot.distance - 35.0F) {
							shot.target.health = shot.target.pendingHealth;
							// On a kill the shot stays active this frame. On the next pass the
							// target is no longer alive, so the other branch deactivates it, and
							// applyStatus ignores dead enemies.
							if (shot.target.health <= 0 && shot.target.alive) {
								rewardKill(shot.target, shot.source);
							} else {
								if (shot.source.statusType > 0 && !shot.target.statusImmune) {
									applyStatus(shot.source, shot.target);
								}
								shot.active = false;
							}
						} else {
							shot.setPosition((int) (position[0] + shot.velocity[0]) << 8, (int) (position[1] + shot.velocity[1]) << 8);
						}
					}
				}
			} else {
				shot.image = null;
				shot.matrix = null;
				shot.release();
				// Removing at i shifts the next shot into i, and the loop then steps past it, so
				// that shot is skipped this frame.
				projectiles.remove(i);
			}
		}
	}

	private void drawTutorial(Painter painter) {
		int line = 0;
		switch (tutorialStep) {
			case 0:
				// blinkPhase cycles 0 to 10, so the highlighted button is hidden on 3 frames of
				// every 11 (phases 0, 5 and 10).
				blinkPhase++;
				if (blinkPhase > 10) {
					blinkPhase = 0;
				}
				switch (tutorialSub) {
					case 0:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (blinkPhase % 5 != 0) {
							hudSprite.setAction(16);
							hudSprite.draw(painter, buttonSize / 2, GameCanvas.screenHeight - buttonSize / 2, false, null);
						}
						TextRenderer.drawText(painter, "\u70b9\u51fb\u53ef\u4ee5\u6253\u5f00\u83dc\u5355\u754c\u9762\u3002",
								GameCanvas.screenWidth / 2
								- TextRenderer.measureText("\u70b9\u51fb\u53ef\u4ee5\u6253\u5f00\u83dc\u5355\u754c\u9762\u3002")
								/ 2, GameCanvas.screenHeight / 2, -1);
						break;
					case 1:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (blinkPhase % 5 != 0) {
							hudSprite.setAction(8);
							hudSprite.draw(painter, buttonSize / 2, buttonSize / 2, false, null);
						}
						for (; line < tutorialText.length; line++) {
							TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.screenHeight / 2 + line * 30, -1);
						}
						break;
					case 2:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (blinkPhase % 5 != 0) {
							hudSprite.setAction(5);
							hudSprite.draw(painter, buttonSize * 3 / 2, GameCanvas.screenHeight - buttonSize / 2, false, null);
						}
						for (; line < tutorialText.length; line++) {
							TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.screenHeight / 2 + line * 30, -1);
						}
						break;
					case 3:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (blinkPhase % 5 != 0) {
							hudSprite.setAction(9);
							hudSprite.draw(painter, buttonSize * 5 / 2, GameCanvas.screenHeight - buttonSize / 2, false, null);
						}
						for (; line < tutorialText.length; line++) {
							TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.screenHeight / 2 + line * 30, -1);
						}
						break;
					case 4:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (blinkPhase % 5 != 0) {
							hudSprite.setAction(14);
							hudSprite.draw(painter, GameCanvas.viewOffsetX + 100 + 160 + 50, buttonSize / 2, false, null);
						}
						for (; line < tutorialText.length; line++) {
							TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.screenHeight / 2 + line * 30, -1);
						}
						break;
					case 5:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						if (blinkPhase % 5 != 0) {
							hudSprite.setAction(12);
							hudSprite.draw(painter, GameCanvas.screenWidth - GameCanvas.viewOffsetX - 20 - 100 - 80 - 100, buttonSize / 2, false, null);
						}
						for (; line < tutorialText.length; line++) {
							TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.screenHeight / 2 + line * 30, -1);
						}
						break;
					default:
						break;
				}
				TextRenderer.drawText(painter, "\u754c\u9762\u7684\u57fa\u672c\u529f\u80fd",
						GameCanvas.screenWidth / 2 - TextRenderer.measureText("\u754c\u9762\u7684\u57fa\u672c\u529f\u80fd") / 2, 100, -65536);
				break;
			case 1:
				switch (tutorialSub) {
					case 0:
						// The first building hint hides as soon as a drag starts, so the preview
						// is visible.
						if (!dragging) {
							Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
							hudSprite.setAction(0);
							hudSprite.draw(painter, width - 47 - 376, GameCanvas.screenHeight - 64, false, null);
							for (; line < tutorialText.length; line++) {
								TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.screenHeight / 2 - 30 + line * 30, -1);
							}
							TextRenderer.drawText(painter, "\u57fa\u672c\u9020\u5175\u65b9\u5f0f",
									GameCanvas.screenWidth / 2 - TextRenderer.measureText("\u57fa\u672c\u9020\u5175\u65b9\u5f0f") / 2, 100,
									-65536);
						}
						break;
					case 1:
						Painter.fillRect(painter, 0, GameCanvas.screenHeight - 100 - GameCanvas.viewOffsetY, GameCanvas.screenWidth, GameCanvas.viewOffsetY + 100, -939524096);
						TextRenderer.drawText(painter, "\u8bf7\u70b9\u51fb\u5f53\u524d\u5efa\u9020\u7684\u8db3\u8f7b.",
								GameCanvas.screenWidth / 2
								- TextRenderer.measureText("\u8bf7\u70b9\u51fb\u5f53\u524d\u5efa\u9020\u7684\u8db3\u8f7b.") / 2,
								GameCanvas.screenHeight - GameCanvas.viewOffsetY - 80, -1);
						break;
					case 2:
						Painter.fillRect(painter, 0, GameCanvas.screenHeight - 100 - GameCanvas.viewOffsetY, GameCanvas.screenWidth, GameCanvas.viewOffsetY + 100, -939524096);
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.viewOffsetY + 100, -939524096);
						for (int i = 0; i < tutorialText2.length; i++) {
							TextRenderer.drawText(painter, tutorialText2[i], 100, GameCanvas.screenHeight - GameCanvas.viewOffsetY - tutorialText2.length * 30 - 10 + i * 30, -1);
						}
						for (; line < tutorialText.length; line++) {
							TextRenderer.drawText(painter, tutorialText[line], 100, GameCanvas.viewOffsetY + 10 + line * 30, -1);
						}
						break;
					case 3:
						Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -939524096);
						TextRenderer.drawText(painter, "\u4ecb\u7ecd\u5b8c\u6bd5!\u70b9\u51fb\u5f00\u59cb\u65b0\u6e38\u620f.",
								GameCanvas.screenWidth / 2
								- TextRenderer.measureText("\u4ecb\u7ecd\u5b8c\u6bd5!\u70b9\u51fb\u5f00\u59cb\u65b0\u6e38\u620f.") / 2,
								GameCanvas.screenHeight / 2, -1);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		Painter.setColor(-16777216);
	}

	/**
	 * Advances one frame while life remains or the game is paused; otherwise it records the
	 * defeat. Each pass checks victory, steps towers and enemies gameSpeed times, rebuilds the
	 * depth order, applies a pending menu choice or reads input, spawns waves and updates the
	 * cursor cell and build check.
	 */
	public final void update() {
		if (life > 0 || paused) {
			Display.setViewport(scrollOffset[0], scrollOffset[1]);
			visibleSprites.removeAllElements();
			drawList.removeAllElements();
			for (int i = 0; i < backgroundSprites.size(); i++) {
				Animation sprite = (Animation) backgroundSprites.elementAt(i);
				sprite.update(sprite.animating);
				if (Display.isVisible(sprite)) {
					visibleSprites.addElement(sprite);
				}
			}
			// Victory needs all waves spawned, no enemies left and life above 0. It also awards
			// stars from BattleScene2.mapCode, unlocks the next of levels 0–14 and unlocks a unit
			// after levels 0 and 1.
			if (allWavesSpawned && !victory && enemies.size() == 0 && life > 0) {
				victory = true;
				paused = true;
				if (BattleScene2.mapCode[1] == 1 && GameCanvas.levelStars[GameCanvas.selectedLevel] < 2) {
					GameCanvas.levelStars[GameCanvas.selectedLevel] = 2;
				} else if (BattleScene2.mapCode[1] == 2) {
					GameCanvas.levelStars[GameCanvas.selectedLevel] = 3;
				}
				if (GameCanvas.selectedLevel < 14 && GameCanvas.unlockedLevels[GameCanvas.selectedLevel + 1] == 0) {
					GameCanvas.unlockedLevels[GameCanvas.selectedLevel + 1] = 1;
				}
				if (GameCanvas.selectedLevel == 0) {
					((Unit) GameCanvas.units.elementAt(1)).unlocked = true;
				} else if (GameCanvas.selectedLevel == 1) {
					((Unit) GameCanvas.units.elementAt(2)).unlocked = true;
				}
			}
			removedThisFrame = false;
			// removedThisFrame is reset once before these passes, so at most one dead sprite is
			// released per frame even at speed 2.
			for (int speedStep = 0; speedStep < gameSpeed; speedStep++) {
				int index = 0;
				while (index < sprites.size()) {
					Object object = sprites.elementAt(index);
					if (object != null) {
						if (object instanceof Tower) {
							Tower tower = (Tower) object;
							if (tower.active) {
								if (!paused && !spawnLocked) {
									int towerX = tower.getX() >> 8;
									int towerY = tower.getY() >> 8;
									int towerState = tower.getState();
									// Skill timers drop by gameSpeed per pass. Cooldown refills
									// and clears cooling; an expiring duration clears the shared
									// boost flags and calls triggerSkill with false.
									for (int s = 0; s < tower.skills.length; s++) {
										if (tower.skills[s] != null) {
											if (tower.skills[s].cooling) {
												tower.skills[s].cooldown[1] -= gameSpeed;
												if (tower.skills[s].cooldown[1] <= 0) {
													tower.skills[s].cooldown[1] = tower.skills[s].cooldown[0];
													tower.skills[s].cooling = false;
												}
											}
											if (tower.skills[s].active) {
												tower.skills[s].duration[1] -= gameSpeed;
												if (tower.skills[s].duration[1] <= 0) {
													tower.skills[s].duration[1] = tower.skills[s].duration[0];
													tower.skills[s].active = false;
													if (tower.skills[s].expBoost == 1) {
														tower.skills[s].expBoost = 0;
														expBoostActive = false;
													}
													if (tower.skills[s].goldBoost == 1) {
														tower.skills[s].goldBoost = 0;
														goldBoostActive = false;
													}
													if (tower.skills[s].hasDuration) {
														tower.skillActive[s] = false;
													}
													triggerSkill(tower, s, false);
												}
											}
										}
									}
									// When the attack animation ends, the state moves up by 4
									// (cross) or 8 (square). The cooldown below only counts in
									// those upper states.
									if (tower.isFrameEnd() && tower.getFrameCount() == 1) {
										if (tower.attackShape == 0) {
											tower.setState(towerState + 4);
										} else {
											tower.setState(towerState + 8);
											// Launches the first unlaunched shot in the list,
											// whichever tower fired it.
											if (tower.projectileType == 1 || tower.projectileType == 2) {
												for (int p = 0; p < projectiles.size(); p++) {
													Projectile shot = (Projectile) projectiles.elementAt(p);
													if (!shot.launched) {
														shot.launched = true;
														break;
													}
												}
											}
											// Delayed-hit towers commit the held damage to their
											// saved target here and pay the kill or apply status.
											if (tower.delayedHit && tower.pendingHit && (tower.typeId == 45 || tower.typeId == 30)) {
												GameCanvas.soundPlayer.play(5);
												tower.pendingHit = false;
												tower.pendingTarget.health = tower.pendingTarget.pendingHealth;
												if (tower.pendingTarget.health <= 0 && tower.pendingTarget.alive) {
													rewardKill(tower.pendingTarget, tower);
												} else if (tower.statusType > 0 && !tower.pendingTarget.statusImmune) {
													applyStatus(tower, tower.pendingTarget);
												}
											}
										}
									}
									// Boss stuns last 80 passes, during which the tower neither
									// cools down nor fires.
									if (tower.stunned) {
										tower.stunTimer++;
										if (tower.effects[1] != null) {
											tower.effects[1].update(true);
										}
										if (tower.stunTimer > 80) {
											tower.stunned = false;
										}
									}
									// Basic towers stop firing while upgrading; heroes keep firing
									// during their level-up effect.
									if ((!tower.upgrading || tower.kind == 1) && !tower.stunned) {
										if ((tower.attackShape == 0 && tower.getState() > 3 || tower.attackShape == 1 && tower.getState() > 7) && !tower.readyToFire) {
											tower.cooldown++;
										}
										// Example: attackDelay 30 at speed 2 counts 2 per frame,
										// so the tower fires every 15 frames.
										if (tower.cooldown >= tower.attackDelay) {
											tower.cooldown = 0;
											tower.readyToFire = true;
										}
										if (tower.readyToFire) {
											// Air-capable towers look at flying enemies first,
											// then at ground enemies if still ready. The first
											// enemy in list order that is in range and has pending
											// health left is attacked.
											if (tower.hitsAir == 1) {
												for (int e = 0; e < flyingEnemies.size(); e++) {
													TowerSprite enemy = (TowerSprite) flyingEnemies.elementAt(e);
													if (enemy.flying != 0 && enemy.alive && enemy.targetable && isInRange(tower, enemy) && enemy.pendingHealth > 0) {
														towerAttack(tower, enemy);
														break;
													}
												}
											}
											if (tower.readyToFire) {
												for (int e = 0; e < groundEnemies.size(); e++) {
													TowerSprite enemy = (TowerSprite) groundEnemies.elementAt(e);
													if (enemy.alive && enemy.targetable && isInRange(tower, enemy) && enemy.pendingHealth > 0) {
														towerAttack(tower, enemy);
														break;
													}
												}
											}
										}
									}
									// When a basic tower's upgrade effect ends, it is replaced by
									// the next type at the same spot, carrying cost plus upgrade
									// cost for the sell price. Heroes only end the effect.
									if (tower.upgrading && tower.effects[0] != null) {
										tower.effects[0].update(true);
										if (tower.effects[0].isFrameEnd() && tower.effects[0].getFrameCount() == 1) {
											GameCanvas.soundPlayer.play(3);
											if (tower.kind == 0) {
												if (tower.nextTypeId != -1) {
													BitReader next = sceneData.getRecord(0, tower.nextTypeId);
													spawnTower(next, towerX, towerY, 0, tower.upgradeCost + tower.cost, 0);
													tower.setVisible(false);
													tower.active = false;
												}
											} else if (tower.kind == 1) {
												tower.upgrading = false;
											}
										}
									}
									tower.update(tower.animating);
									if (tower.extraEffect != null) {
										tower.extraEffect.update(true);
									}
								}
								index++;
							} else {
								// An inactive tower leaves units at once, but only the first dead
								// sprite per frame is also released and removed from sprites.
								// Later ones are stepped over and handled in a later frame.
								units.remove(tower);
								if (!removedThisFrame) {
									removedThisFrame = true;
									tower.stopScript();
									tower.release();
									sprites.remove(tower);
									tower = null;
								} else {
									index++;
								}
							}
							if (tower != null && Display.isVisible(tower)) {
								drawList.addElement(tower);
							}
						} else if (object instanceof TowerSprite) {
							TowerSprite enemy = (TowerSprite) object;
							if (enemy.alive) {
								if (!paused && !spawnLocked) {
									// A stunned enemy (slot 4) skips its animation update.
									if (enemy.statusEffects[4][0] == 0) {
										enemy.update(enemy.animating);
									}
									int path = enemy.pathIndex;
									if (enemy.alive) {
										// A boss whose skill fired regains it after 400 passes.
										if (enemy.kind == 1 && !enemy.bossSkillReady) {
											enemy.bossSkill[1]++;
											if (enemy.bossSkill[1] > 400) {
												enemy.bossSkill[1] = 0;
												enemy.bossSkillReady = true;
											}
										}
										// speed holds the enemy's own speed. Status effects
										// change only the local speed for this tick.
										int speed = enemy.speed;
										if (enemy.hasStatus) {
											// Slow lasts 80 passes: speed 6 drops to 4, other
											// speeds drop by 1 with a floor of 2. The enemy's
											// stored speed is untouched.
											if (enemy.statusEffects[0][0] == 1) {
												enemy.statusEffects[0][1]++;
												if (enemy.speed == 6) {
													speed = enemy.speed - 2;
												} else {
													speed = enemy.speed - 1;
													if (speed <= 2) {
														speed = 2;
													}
												}
												if (enemy.statusEffects[0][1] >= 80) {
													enemy.statusEffects[0][1] = 0;
													enemy.statusEffects[0][0] = 0;
													speed = enemy.speed;
												}
											}
											// Status slot 3 speeds the enemy up for 120 passes:
											// speed 4 becomes 6, others gain 1 up to 7.
											if (enemy.statusEffects[3][0] == 4) {
												enemy.statusEffects[3][1]++;
												if (enemy.speed == 4) {
													speed = enemy.speed + 2;
												} else {
													speed = enemy.speed + 1;
													if (speed > 7) {
														speed = 7;
													}
												}
												if (enemy.statusEffects[3][1] >= 120) {
													enemy.statusEffects[3][1] = 0;
													enemy.statusEffects[3][0] = 0;
													speed = enemy.speed;
												}
											}
											// Stun lasts 40 passes.
											if (enemy.statusEffects[4][0] == 5) {
												enemy.statusEffects[4][1]++;
												enemy.stunned = true;
												if (enemy.statusEffects[4][1] >= 40) {
													enemy.statusEffects[4][1] = 0;
													enemy.statusEffects[4][0] = 0;
													enemy.stunned = false;
												}
											}
											// Type 6 removes 10 % of pending health every 20
											// passes for 80 passes. A tick that would reach 0
											// leaves 1 and ends the effect, so it never kills.
											if (enemy.statusEffects[5][0] == 6) {
												enemy.statusEffects[5][1]++;
												if (enemy.statusEffects[5][1] % 20 == 0) {
													enemy.pendingHealth -= (int) (enemy.pendingHealth * 0.1F);
													if (enemy.pendingHealth <= 0) {
														enemy.pendingHealth = 1;
														enemy.statusEffects[5][0] = 0;
														enemy.statusEffects[5][1] = 0;
													}
												}
												if (enemy.statusEffects[5][1] >= 80) {
													enemy.statusEffects[5][0] = 0;
													enemy.statusEffects[5][1] = 0;
												}
											}
											// Type 7 removes 5 % of maxHealth every 20 passes for
											// 80 passes, with the same floor of 1.
											if (enemy.statusEffects[6][0] == 7) {
												enemy.statusEffects[6][1]++;
												if (enemy.statusEffects[6][1] % 20 == 0) {
													enemy.pendingHealth = (int) (enemy.pendingHealth - enemy.maxHealth * 0.05F);
													if (enemy.pendingHealth <= 0) {
														enemy.pendingHealth = 1;
														enemy.statusEffects[6][0] = 0;
														enemy.statusEffects[6][1] = 0;
													}
												}
												if (enemy.statusEffects[6][1] >= 80) {
													enemy.statusEffects[6][0] = 0;
													enemy.statusEffects[6][1] = 0;
												}
											}
											// Type 9 toggles targetability every 100 passes.
											if (enemy.statusEffects[8][0] == 9) {
												enemy.statusEffects[8][1]++;
												if (enemy.statusEffects[8][1] >= 100) {
													enemy.statusEffects[8][1] = 0;
													enemy.targetable = !enemy.targetable;
												}
											}
										}
										// A burrowed enemy waits for its burrow animation to end,
										// then resurfaces untargetable and restarts its move
										// counter.
										if (enemy.moveType == 2 && enemy.burrowed) {
											if (enemy.isFrameEnd() && enemy.getFrameCount() == 1) {
												enemy.burrowed = false;
												enemy.targetable = false;
												enemy.setState(enemy.getState() - 4);
												enemy.moveCounter = 0;
											}
										} else {
											// A move-type-1 enemy that has been hidden for 32
											// counts becomes visible again.
											if (enemy.moveType == 1 && enemy.moveCounter == 32 && enemy.blinkHidden) {
												enemy.moveCounter = 0;
												enemy.blinkHidden = false;
												enemy.fadeDone = false;
											}
											if (!enemy.burrowed && !enemy.stunned) {
												int[][] route = pathGrid[path];
												// A target of x <= 0 with y 0 counts as reaching the
												// end of the route, and the enemy's castleDamage
												// comes off life.
												if (enemy.toPoint[0] <= 0 && enemy.toPoint[1] == 0) {
													// 到达城池
													enemy.alive = false;
													life -= enemy.castleDamage;
													flashActive = true;
												} else {
													// Addition binds before the shift, so the shift
													// distance is overshoot + 8. With overshoot 0, speed
													// 3 moves 3 << 8 = 768, three pixels in fixed point.
													int stepSize = speed << enemy.overshoot + 8;
													// With no direction, the enemy picks the axis where
													// the target is more than 3/4 tile away (30 px at 40
													// px tiles) and snaps the other axis onto the
													// target. Directions are 1 up, 2 left, 3 down and 4
													// right.
													if (enemy.moveDirection == 0) {
														int thresholdX = tileWidth * 3 / 4 << 8;
														int thresholdY = tileHeight * 3 / 4 << 8;
														if (enemy.position[0] - enemy.toPoint[0] > thresholdX) {
															enemy.position[1] = enemy.toPoint[1];
															enemy.moveDirection = 2;
														} else if (enemy.toPoint[0] - enemy.position[0] > thresholdX) {
															enemy.position[1] = enemy.toPoint[1];
															enemy.moveDirection = 4;
														} else if (enemy.position[1] - enemy.toPoint[1] > thresholdY) {
															enemy.position[0] = enemy.toPoint[0];
															enemy.moveDirection = 1;
														} else if (enemy.toPoint[1] - enemy.position[1] > thresholdY) {
															enemy.position[0] = enemy.toPoint[0];
															enemy.moveDirection = 3;
														}
														if (enemy.moveType != 2) {
															enemy.setState(enemy.moveDirection - 1);
														} else {
															enemy.burrowDirection = enemy.moveDirection;
															enemy.setState(enemy.moveDirection - 1);
														}
													} else {
														// Moves along the chosen axis. Passing the target
														// records the overrun, advances pathStep and clears
														// the direction so the next axis is chosen on the
														// next pass.
														if (enemy.moveDirection == 1) {
															enemy.position[1] -= stepSize;
															if (enemy.position[1] <= enemy.toPoint[1]) {
																enemy.overshoot = Math.abs(enemy.position[1] - enemy.toPoint[1]);
																enemy.pathStep++;
																enemy.moveDirection = 0;
															}
														} else if (enemy.moveDirection == 3) {
															enemy.position[1] += stepSize;
															if (enemy.position[1] >= enemy.toPoint[1]) {
																enemy.overshoot = Math.abs(enemy.position[1] - enemy.toPoint[1]);
																enemy.pathStep++;
																enemy.moveDirection = 0;
															}
														} else if (enemy.moveDirection == 2) {
															enemy.position[0] -= stepSize;
															if (enemy.position[0] <= enemy.toPoint[0]) {
																enemy.overshoot = Math.abs(enemy.position[0] - enemy.toPoint[0]);
																enemy.pathStep++;
																enemy.moveDirection = 0;
															}
														} else if (enemy.moveDirection == 4) {
															enemy.position[0] += stepSize;
															if (enemy.position[0] >= enemy.toPoint[0]) {
																enemy.overshoot = Math.abs(enemy.position[0] - enemy.toPoint[0]);
																enemy.pathStep++;
																enemy.moveDirection = 0;
															}
														}
														if (enemy.moveType == 2 || enemy.moveType == 1) {
															enemy.moveCounter++;
														}
														enemy.distanceMoved = stepSize + enemy.distanceMoved;
														// After the first point, move type 2 burrows at 80
														// counts and becomes targetable. Move type 1 is
														// targetable only while its alpha is at least 128
														// and hides every 32 counts.
														if (enemy.pathStep != 0) {
															if (enemy.moveType == 2) {
																if (enemy.moveCounter == 80) {
																	enemy.burrowed = true;
																	enemy.targetable = true;
																	enemy.setState(enemy.getState() + 4);
																}
															} else if (enemy.moveType == 1) {
																if (enemy.alpha >= 128) {
																	enemy.targetable = true;
																} else {
																	enemy.targetable = false;
																}
																if (enemy.moveCounter == 32 && !enemy.blinkHidden) {
																	enemy.moveCounter = 0;
																	enemy.blinkHidden = true;
																	enemy.fadeDone = false;
																}
															}
															// The next target is route[pathStep + 1], so after
															// reaching step 1 the enemy heads for step 2.
															enemy.fromPoint[0] = route[enemy.pathStep - 1][0] << 8;
															enemy.fromPoint[1] = route[enemy.pathStep - 1][1] << 8;
															enemy.toPoint[0] = route[enemy.pathStep + 1][0] << 8;
															enemy.toPoint[1] = route[enemy.pathStep + 1][1] << 8;
														}
													}
													enemy.setPosition(enemy.position[0], enemy.position[1]);
												}
											}
										}
									}
									if (enemy.effectSprite != null) {
										enemy.effectSprite.update(true);
									}
									// Effect sprites of active statuses animate each pass. Slots 1
									// and 2 clear when isFrameEnd() is true and getFrameCount() is
									// 1.
									for (int s = 0; s < enemy.slotSprites.length; s++) {
										if (enemy.statusEffects[s][0] != 0) {
											if (s != 1 && s != 2 || !enemy.isFrameEnd() || enemy.getFrameCount() != 1) {
												if (enemy.slotSprites[s] != null) {
													enemy.slotSprites[s].update(true);
												}
											} else {
												enemy.statusEffects[s][0] = 0;
											}
										}
									}
								}
								index++;
							} else {
								// A dead enemy leaves enemies and its flying or ground list at
								// once and lowers auraCount if it was an aura boss. Release
								// follows the same one-per-frame rule as towers.
								if (enemy.kind == 1 && enemy.auraId > 0) {
									auraCount--;
								}
								if (enemy.flying == 1) {
									flyingEnemies.remove(enemy);
								} else {
									groundEnemies.remove(enemy);
								}
								enemies.remove(enemy);
								if (!removedThisFrame) {
									removedThisFrame = true;
									enemy.stopScript();
									enemy.release();
									sprites.remove(enemy);
									enemy = null;
								} else {
									index++;
								}
							}
							if (enemy != null && Display.isVisible(enemy)) {
								drawList.addElement(enemy);
							}
						} else {
							index++;
						}
					}
				}
			}
			// Builds one depth row per visible sprite, growing the static table when needed.
			// RandomUtil.sort then orders the first size rows, and drawBackground draws in that
			// order.
			int size = drawList.size();
			if (renderOrder.length < size) {
				int[] dims = {size, 5};
				renderOrder = (int[][]) Array.newInstance(int.class, dims);
			}
			for (int i = 0; i < size; i++) {
				Animation sprite = (Animation) drawList.elementAt(i);
				renderOrder[i][0] = sprite.getY();
				renderOrder[i][1] = sprite.getX();
				renderOrder[i][2] = sprite.layer;
				renderOrder[i][3] = sprite.type;
				renderOrder[i][4] = i;
			}
			RandomUtil.sort(renderOrder, size - 1);
			// A pending menu choice replaces input handling for this frame. State 1 resumes, 2
			// closes the menu, 3 opens the help pager and loads its cards and backgrounds, and 4
			// posts message 0 and stays paused.
			if (menuPending) {
				menuPending = false;
				int choice = menuSprite.getState();
				if (choice == 1) {
					paused = false;
					menuOpen = false;
					if (menuSprite != null) {
						menuSprite.release();
						menuSprite = null;
					}
				} else if (choice == 2) {
					menuOpen = false;
					if (menuSprite != null) {
						menuSprite.release();
						menuSprite = null;
					}
				} else if (choice == 3) {
					introActive = true;
					introOffset = 0;
					introSlideForward = false;
					introSlideBack = false;
					introPage = 0;
					bannerEffect = new Animation(resources, (short) 106);
					panelEffect = new Animation(resources, (short) 107);
					backgroundImages[0] = GameImage.load("background1-0");
					backgroundImages[1] = GameImage.load("background1-1");
					backgroundImages[2] = GameImage.load("background1-2");
					backgroundImages[3] = GameImage.load("background1-3");
					cardTexts = new String[17][];
					for (int i = 0; i < cardTexts.length; i++) {
						BitReader card = sceneData.getRecord(27, i);
						cardTexts[i] = TextRenderer.wrapText(card.getString(0), 450);
					}
				} else if (choice == 4) {
					paused = true;
					MainMidlet.postMessage(0);
					menuOpen = false;
					if (menuSprite != null) {
						menuSprite.release();
						menuSprite = null;
					}
				}
			} else {
				handleInput();
			}
			// Waves run only outside the tutorial and while nothing is paused or being dragged.
			// Table 12 + level holds the wave records, one per wave index.
			if (!tutorialMode) {
				if (!paused && !spawnLocked && sceneData != null && !allWavesSpawned) {
					int table = 12;
					switch (GameCanvas.selectedLevel) {
						case 0:
							table = 12;
							break;
						case 1:
							table = 13;
							break;
						case 2:
							table = 14;
							break;
						case 3:
							table = 15;
							break;
						case 4:
							table = 16;
							break;
						case 5:
							table = 17;
							break;
						case 6:
							table = 18;
							break;
						case 7:
							table = 19;
							break;
						case 8:
							table = 20;
							break;
						case 9:
							table = 21;
							break;
						case 10:
							table = 22;
							break;
						case 11:
							table = 23;
							break;
						case 12:
							table = 24;
							break;
						case 13:
							table = 25;
							break;
						case 14:
							table = 26;
							break;
						default:
							break;
					}
					BitReader wave = sceneData.getRecord(table, waveIndex);
					if (wave == null) {
						waveIndex = 0;
					} else {
						spawnInterval = wave.getInt(2) << 8;
						waveEnemyCount = wave.getInt(1);
						// The warning position is taken when the timer reads 100 or 99, because at
						// speed 2 the countdown can skip 100.
						if (waveTimer == 100 || waveTimer == 99) {
							int path = wave.getInt(4) - 1;
							warningPos[0] = pathGrid[path][0][0];
							warningPos[1] = pathGrid[path][0][1];
							if (warningPos[0] > Display.width - tileWidth) {
								warningPos[0] = Display.width - tileWidth * 2;
							}
							if (warningPos[1] > Display.height - tileHeight) {
								warningPos[1] = Display.height - tileHeight * 2;
							}
						}
						if (waveSpawning) {
							// A finished wave resets the count, starts the next countdown from its
							// own field 3 and flags allWavesSpawned after the last wave.
							if (this.spawnedInWave == waveEnemyCount) {
								this.spawnedInWave = 0;
								waveTimer = wave.getInt(3) * 1000 / 50;
								waveSpawning = false;
								waveIndex++;
								if (waveIndex >= waveCount) {
									allWavesSpawned = true;
								}
							} else if (this.spawnedInWave < waveEnemyCount) {
								// The first enemy of a wave spawns at once. Its speed × 256
								// becomes the distance gained per frame before the next one.
								if (this.spawnedInWave == 0) {
									spawnEnemy(wave);
									for (int i = enemies.size() - 1; i >= 0; i--) {
										Object object = enemies.elementAt(i);
										if (object instanceof TowerSprite) {
											spawnStep = ((TowerSprite) object).speed << 8;
											break;
										}
									}
									spawnDistance = 0;
									this.spawnedInWave++;
								} else {
									// Spacing is measured as distance walked by the last spawn:
									// speed 2 gives 512 per frame, so interval field 40 (10240)
									// spawns every 20 frames, or 10 at speed 2.
									if (gameSpeed == 1) {
										spawnDistance += spawnStep;
									} else {
										spawnDistance += spawnStep * 2;
									}
									if (spawnDistance >= spawnInterval) {
										spawnEnemy(wave);
										for (int i = enemies.size() - 1; i >= 0; i--) {
											Object object = enemies.elementAt(i);
											if (object instanceof TowerSprite) {
												spawnStep = ((TowerSprite) object).speed << 8;
												break;
											}
										}
										spawnDistance = 0;
										this.spawnedInWave++;
									}
								}
							}
						} else {
							// With no enemies left after the first wave, a countdown above 120
							// drops to 120 so the next wave comes sooner.
							if (enemies.size() == 0 && waveIndex != 0 && waveTimer > 120) {
								waveTimer = 120;
							}
							waveTimer -= gameSpeed;
							if (waveTimer <= 0) {
								waveSpawning = true;
								// waveProgress counts waves as they start, for the HUD.
								waveProgress++;
							}
						}
					}
				}
			}
			// Snaps the touch to the centre of the map tile under it: touch x 95 with scroll 40
			// gives tile 3, centre 140.
			cursorCell[0] = (int) ((currentTouch[0] + scrollOffset[0]) / tileWidth) * tileWidth + tileWidth / 2;
			cursorCell[1] = (int) ((currentTouch[1] + scrollOffset[1]) / tileHeight) * tileHeight + tileHeight / 2;
			// While a preview exists, the build check uses the cell one tile up and left of the
			// cursor centre. It must be tile 97 or 98 with no tower standing there.
			if (placements != null && placements.size() > 0) {
				int cellX = cursorCell[0] - tileWidth;
				int cellY = cursorCell[1] - tileHeight;
				if (tileAt(cellX, cellY) != 98 && tileAt(cellX, cellY) != 97) {
					buildable = false;
					return;
				}
				for (int i = 0; i < units.size(); i++) {
					Animation sprite = (Tower) units.elementAt(i);
					if (cellX == sprite.getX() >> 8 && cellY == sprite.getY() >> 8) {
						buildable = false;
						return;
					}
				}
				buildable = true;
				return;
			}
			return;
		}
		// Reached only when life is 0 or below and the game is not paused.
		life = 0;
		paused = true;
		defeat = true;
	}

	/**
	 * Loads the battle in numbered stages called by the loader: 1 resources, 10 map and sprite
	 * data, 20–40 sprite conversion, 50 map tiles, 70 offscreen image, 80 wave banner, 94 HUD, 96
	 * level setup and weather. Later stages rely on earlier ones, for instance 96 calls initLevel,
	 * which needs the data from 1 and the tiles from 50.
	 */
	@Override
	public final void loadStep(int step) {
		int i = 0;
		switch (step) {
			case 1:
				// Tile size is scaled only when the screen is narrower than designWidth and
				// scaling is on.
				if (GameCanvas.screenWidth < GameCanvas.designWidth && GameCanvas.useOffscreenBuffer) {
					tileWidth = (int) (40 * GameCanvas.scaleX);
					tileHeight = (int) (40 * GameCanvas.scaleY);
				}
				if (resources == null) {
					resources = new SceneResources("scene.bin", gameCanvas.highQuality);
					sceneData = resources.sceneData;
				}
				break;
			case 10:
				Display.reset();
				// Display.loadMap fills the three sprite vectors with SpriteData that the next
				// steps convert.
				Display.loadMap(GameCanvas.selectedLevel, GameCanvas.subLevel, backgroundSprites, foregroundSprites, sprites, resources.mapData);
				break;
			case 20:
				for (; i < backgroundSprites.size(); i++) {
					createSprite((SpriteData) backgroundSprites.elementAt(i), backgroundSprites, i, (byte) 3);
				}
				break;
			case 30:
				for (; i < foregroundSprites.size(); i++) {
					createSprite((SpriteData) foregroundSprites.elementAt(i), foregroundSprites, i, (byte) 4);
				}
				break;
			case 40: {
				// The first entry of sprites is the scene's own command script. It is attached to
				// this scene and removed before the remaining entries become sprites.
				SpriteData first = (SpriteData) sprites.elementAt(0);
				scriptRunner = resources.scriptFactory.create(first.commands.length);
				for (int c = 0; c < first.commands.length; c++) {
					scriptRunner.setCommand(c, first.commands[c]);
				}
				scriptRunner.prepare();
				scriptRunner.attach(this);
				sprites.removeElementAt(0);
				for (; i < sprites.size(); i++) {
					createSprite((SpriteData) sprites.elementAt(i), sprites, i, (byte) 5);
				}
				break;
			}
			case 50:
				for (; i < mapTiles.length; i++) {
					// Level 14 reuses the tile images named for level 13.
					if (GameCanvas.selectedLevel == 14) {
						mapTiles[i] = GameImage.load("battleMap13-" + i);
					} else {
						mapTiles[i] = GameImage.load("battleMap" + GameCanvas.selectedLevel + "-" + i);
					}
				}
				break;
			case 70:
				screenImage = GameImage.create(GameCanvas.screenWidth, GameCanvas.screenHeight);
				screenCanvas = screenImage.getPainter();
				break;
			case 80:
				waveBanner = new Animation(resources, (short) 79);
				break;
			case 94: {
				hudSprite = new Animation(resources, (short) 50);
				int[] dims = {7, 4};
				hudRects = (int[][]) Array.newInstance(int.class, dims);
				hudSprite.getRect(hudRects[0], 5);
				hudSprite.getRect(hudRects[1], 7);
				hudSprite.getRect(hudRects[2], 9);
				hudSprite.getRect(hudRects[3], 12);
				hudSprite.getRect(hudRects[4], 14);
				hudSprite.getRect(hudRects[5], 16);
				hudSprite.getRect(hudRects[6], 19);
				scoreDigitsA = GameImage.load("number_1");
				scoreDigitsB = GameImage.load("number_2");
				break;
			}
			case 96:
				Display.prepare();
				initLevel();
				// Holy light levels skip clouds. Other levels load day or night cloud images and
				// start one random lane.
				if (holyLight) {
					holyLightImage = GameImage.load("holylight");
					holyLightMatrix = new Matrix();
					holyLightMatrix.reset();
					holyLightMatrix.postRotate(330.0F, 0.0F, 0.0F);
					holyLightMatrix.postTranslate(0.0F, -10.0F);
					break;
				}
				if (!nightMode) {
					cloudImages[0] = GameImage.load("cloud_1");
					cloudImages[1] = GameImage.load("cloud_2");
					cloudImages[2] = GameImage.load("cloud_3");
					int first = RandomUtil.random(3);
					cloudVisible[first] = true;
					cloudSpeed[first] = RandomUtil.random(1, 4);
					break;
				}
				if (nightMode) {
					cloudImages[0] = GameImage.load("cloud_1_night");
					cloudImages[1] = GameImage.load("cloud_2_night");
					cloudImages[2] = GameImage.load("cloud_3_night");
					int first = RandomUtil.random(3);
					cloudVisible[first] = true;
					cloudSpeed[first] = RandomUtil.random(1, 4);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Renders a frame. It serves a pending snapshot request first, then draws the help pager or
	 * the battle: map and sprites, drag preview, projectiles, tower panel, tap marker, HUD,
	 * minimap, wave warning, result screen, castle flash, weather and the tutorial or wave banner,
	 * in that order.
	 */
	public final void draw(Painter painter) {
		if (snapshotPending && !tutorialMode) {
			snapshotPending = false;
			GameImage capture = GameImage.create(GameCanvas.screenWidth, GameCanvas.screenHeight);
			Painter capturePainter = capture.getPainter();
			drawBackground(capturePainter);
			drawHud(capturePainter);
			Painter.setClip(capturePainter, GameCanvas.viewOffsetX, 0, GameCanvas.viewOffsetX + GameCanvas.designWidth / 2, GameCanvas.screenHeight);
			if (holyLight) {
				pulseAlpha += pulseStep;
				if (pulseAlpha >= 255) {
					pulseStep = -25;
					pulseAlpha = 255;
				} else if (pulseAlpha <= 0) {
					pulseStep = 25;
					pulseAlpha = 0;
				}
				pulsePaint.setAlpha(pulseAlpha);
				capturePainter.getCanvas().drawBitmap(holyLightImage.getBitmap(), holyLightMatrix, pulsePaint);
			} else {
				drawClouds(capturePainter);
			}
			try {
				// The buffer's initial capacity is only a size hint; the stream grows as needed.
				ByteArrayOutputStream stream = new ByteArrayOutputStream(GameCanvas.designWidth * GameCanvas.designHeight);
				capture.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, stream);
				snapshot = stream.toByteArray();
				stream.flush();
				stream.close();
				if (!capture.getBitmap().isRecycled()) {
					capture.getBitmap().recycle();
					capture.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (introActive) {
			drawHelp(painter);
		} else {
			drawBackground(painter);
			// The range preview is drawn into its own transparent image sized (2 × range + 2)
			// tiles per side. The image is recreated when a larger range needs more room, and
			// cleared with a fresh pixel array before each redraw.
			if (placements.size() > 0) {
				hudVisible = false;
				FloatText placement = (FloatText) placements.elementAt(0);
				if (rangeImage == null) {
					rangeImage = GameImage.create(placement.range[1] * tileWidth * 2 + tileWidth * 2, placement.range[1] * tileHeight * 2 + tileHeight * 2);
					rangeCanvas = rangeImage.getPainter();
				}
				if (placement.range[1] * tileWidth * 2 + tileWidth * 2 > rangeImage.getWidth() && rangeImage != null) {
					if (!rangeImage.getBitmap().isRecycled()) {
						rangeImage.getBitmap().recycle();
					}
					rangeImage.release();
					rangeImage = null;
					rangeImage = GameImage.create(placement.range[1] * tileWidth * 2 + tileWidth * 2, placement.range[1] * tileHeight * 2 + tileHeight * 2);
					rangeCanvas = rangeImage.getPainter();
				}
				int[] pixels = new int[rangeImage.getWidth() * rangeImage.getHeight()];
				rangeImage.getBitmap().setPixels(pixels, 0, rangeImage.getWidth(), 0, 0, rangeImage.getWidth(), rangeImage.getHeight());
				placement.draw(rangeCanvas, (placement.range[1] * tileWidth * 2 + tileWidth * 2) / 2, (placement.range[1] * tileHeight * 2 + tileHeight * 2) / 2, false, null);
				// Aligns the preview to the tile grid as the scroll offset shifts it, so it sits
				// over the tile under the finger.
				int cellX = (int) ((currentTouch[0] - tileWidth - (tileWidth - scrollOffset[0] % tileWidth)) / tileWidth) * tileWidth + tileWidth / 2 + (tileWidth - scrollOffset[0] % tileWidth);
				int cellY = (int) ((currentTouch[1] - tileHeight - (tileHeight - scrollOffset[1] % tileHeight)) / tileHeight) * tileHeight + tileHeight / 2 + (tileHeight - scrollOffset[1] % tileHeight);
				scaleMatrix.reset();
				scaleMatrix.postTranslate(cellX - (placement.range[1] * tileWidth * 2 + tileWidth * 2) / 2, cellY - (placement.range[1] * tileHeight * 2 + tileHeight * 2) / 2);
				painter.getCanvas().drawBitmap(rangeImage.getBitmap(), scaleMatrix, null);
			}
			updateProjectiles(painter);
			if (showSelectRing) {
				if (upgradeMenu == null) {
					upgradeMenu = new Animation(resources, (short) 63);
					upgradeMenu.update(false);
				}
				int radiusX = selectedUnit.range[1] * tileWidth + tileWidth / 2;
				int radiusY = selectedUnit.range[1] * tileHeight + tileHeight / 2;
				// Square towers show a filled ellipse of range plus half a tile. Cross towers show
				// a horizontal bar and two vertical bars that leave out the tower's own tile.
				if (selectedUnit.attackShape == 1) {
					Painter.fillArc(painter, selectedPos[0] - radiusX - scrollOffset[0], selectedPos[1] - radiusY - scrollOffset[1], radiusX * 2, radiusY * 2, 0, 360, 1711276287);
				} else {
					Painter.fillRect(painter, selectedPos[0] - scrollOffset[0] - radiusX, selectedPos[1] - scrollOffset[1] - tileHeight / 2, radiusX * 2, tileHeight, 1711276287);
					Painter.fillRect(painter, selectedPos[0] - scrollOffset[0] - tileWidth / 2, selectedPos[1] - scrollOffset[1] - radiusY, tileWidth, radiusY - tileHeight / 2, 1711276287);
					Painter.fillRect(painter, selectedPos[0] - scrollOffset[0] - tileWidth / 2, tileHeight / 2 + selectedPos[1] - scrollOffset[1], tileWidth, radiusY - tileHeight / 2, 1711276287);
				}
				Painter.setColor(-16777216);
				upgradeMenu.setAction(2);
				upgradeMenu.draw(painter, selectedPos[0] - 72 - scrollOffset[0], selectedPos[1] - scrollOffset[1], false, null);
				upgradeMenu.setAction(4);
				upgradeMenu.draw(painter, selectedPos[0] - 72 - scrollOffset[0], selectedPos[1] - scrollOffset[1], false, null);
				// The panel shows the sell price, a third of the cost, shifted 4 px left at three
				// digits.
				int sellShift = selectedUnit.cost / 3 < 100 ? 0 : -4;
				drawNumber(painter, selectedUnit.cost / 3, scoreDigitsA, 13, sellShift + (selectedPos[0] - 72 - scrollOffset[0] - GameCanvas.viewOffsetX + 15) + 0, selectedPos[1] - scrollOffset[1] - GameCanvas.viewOffsetY + 19 + 0, 0);
				if (selectedUnit.kind == 1) {
					if (selectedUnit.skillIds[0] > 0) {
						skillIcons[selectedUnit.slot * 2].setAction(0);
						skillIcons[selectedUnit.slot * 2].draw(painter, selectedPos[0] - scrollOffset[0] + 52, selectedPos[1] - scrollOffset[1] - 52, false, null);
						if (selectedUnit.skills[0].cooling && selectedUnit.skills[0].cooldown[0] > 0) {
							// The shaded arc covers the remaining cooldown: cooldown 200 with 50
							// left gives sweep 270, so a 90° wedge stays dark.
							int sweep = (selectedUnit.skills[0].cooldown[0] - selectedUnit.skills[0].cooldown[1]) * 360 / selectedUnit.skills[0].cooldown[0];
							Painter.fillArc(painter, selectedPos[0] - scrollOffset[0], selectedPos[1] - scrollOffset[1] - 104, 104, 104, sweep + 270, 360 - sweep,
									-1996554240);
							Painter.setColor(-16777216);
						}
					}
					if (selectedUnit.skillIds[1] > 0) {
						skillIcons[selectedUnit.slot * 2 + 1].setAction(0);
						skillIcons[selectedUnit.slot * 2 + 1].draw(painter, selectedPos[0] - scrollOffset[0] + 52, selectedPos[1] - scrollOffset[1] + 52, false, null);
						if (selectedUnit.skills[1].cooling && selectedUnit.skills[1].cooldown[0] > 0) {
							int sweep = (selectedUnit.skills[1].cooldown[0] - selectedUnit.skills[1].cooldown[1]) * 360 / selectedUnit.skills[1].cooldown[0];
							Painter.fillArc(painter, selectedPos[0] - scrollOffset[0], selectedPos[1] - scrollOffset[1], 104, 104, sweep + 270, 360 - sweep, -1996554240);
							Painter.setColor(-16777216);
						}
					}
				} else {
					// The upgrade arrow is bright only when a next type exists, the level is below
					// 3 and gold covers the cost.
					if (selectedUnit.nextTypeId != -1 && selectedUnit.level < 3 && gold >= selectedUnit.upgradeCost) {
						upgradeMenu.setAction(0);
					} else {
						upgradeMenu.setAction(1);
					}
					upgradeMenu.draw(painter, selectedPos[0] + 40 - scrollOffset[0], selectedPos[1] - scrollOffset[1], false, null);
					if (selectedUnit.nextTypeId != -1 && selectedUnit.level < 3) {
						upgradeMenu.setAction(3);
						upgradeMenu.draw(painter, selectedPos[0] + 40 - scrollOffset[0], selectedPos[1] - scrollOffset[1], false, null);
						int costShift = selectedUnit.upgradeCost < 100 ? 0 : -4;
						drawNumber(painter, selectedUnit.upgradeCost, scoreDigitsA, 13, costShift + (selectedPos[0] + 25 + 30) - scrollOffset[0] - GameCanvas.viewOffsetX + 0, selectedPos[1] - scrollOffset[1] + 34 - GameCanvas.viewOffsetY + 0, 0);
					}
				}
			}
			if (tapPending) {
				if (this.selectIcon == null) {
					this.selectIcon = GameImage.load("icon1");
				}
				Painter.drawImage(painter, this.selectIcon, cursorCell[0] - scrollOffset[0] - tileWidth / 2, cursorCell[1] - scrollOffset[1] - tileHeight / 2, 0);
			}
			if (hudVisible) {
				drawHud(painter);
			}
			if (miniMapOpen) {
				drawMinimap(painter);
			}
			// The wave warning shows while the countdown is under 98 and the battle is running.
			// Off-screen positions are pinned to a screen edge.
			if (!paused && !spawnLocked && waveTimer < 98 && waveTimer >= 0) {
				if (warningImage == null) {
					warningImage = GameImage.load("tan");
				}
				int warnX = warningPos[0];
				int warnY = warningPos[1];
				if (warnX <= scrollOffset[0]) {
					warnX = 10;
				} else if (warnX <= scrollOffset[0] + GameCanvas.designWidth - tileWidth) {
					warnX = warningPos[0] - scrollOffset[0];
				} else if (warnX > scrollOffset[0] + GameCanvas.designWidth - tileWidth) {
					warnX = GameCanvas.designWidth - tileWidth * 2;
				}
				if (warnY <= scrollOffset[1]) {
					warnY = 10;
				} else if (warnY <= scrollOffset[1] + GameCanvas.designHeight - tileHeight) {
					warnY = warningPos[1] - scrollOffset[1];
				} else if (warnY > scrollOffset[1] + GameCanvas.designHeight - tileHeight) {
					warnY = GameCanvas.designHeight - tileHeight * 2;
				}
				// Blinks faster as the wave nears: above 60 it hides every 10th tick, from 31 to
				// 60 every 6th. Below 30 at speed 1 it shows on odd ticks, and at speed 2 it hides
				// every 6th tick. At exactly 30 it stays hidden.
				if (waveTimer > 60 ? waveTimer % 10 != 0
						: waveTimer > 30 ? waveTimer % 6 != 0 : waveTimer < 30 && (gameSpeed == 1 ? waveTimer % 2 != 0 : waveTimer % 2 != 0 || waveTimer % 3 != 0)) {
					Painter.drawImage(painter, warningImage, warnX, warnY, 0);
				}
			}
			if (victory || defeat) {
				if (resultBanner == null) {
					resultBanner = new Animation(resources, (short) 78);
					resultBanner.setVisible(true);
				}
				Painter.fillRect(painter, 0, height / 2 - resultBarHeight / 2, width, resultBarHeight, 1711276032);
				Painter.setColor(-16777216);
				Painter.fillRect(painter, 0, height / 2 - resultBarHeight / 2, 15, resultBarHeight, -16777216);
				Painter.fillRect(painter, GameCanvas.screenWidth - 15, height / 2 - resultBarHeight / 2, 15, resultBarHeight, -16777216);
				// The bar grows 5 px per frame to 132, then the banner slides in by 20 px per
				// frame. Once it stops, resultTimer counts and reveals life, kills, gold, score,
				// total and multiplier every 5 frames from 25 to 50.
				if (resultBarHeight >= 132) {
					if (resultSlide > 0) {
						resultSlide -= 20;
					} else {
						resultTimer++;
						resultSlide = 0;
					}
					if (resultTimer == 20) {
						resultShown = true;
						resultTimer++;
					} else if (resultTimer > 20) {
						resultTimer++;
					}
					if (victory) {
						resultBanner.setAction(0);
					}
					if (defeat) {
						resultBanner.setAction(1);
					}
					resultBanner.draw(painter, width / 2 - resultSlide, height / 2, false, null);
					if (resultShown) {
						if (resultPanel == null) {
							resultPanel = new Animation(resources, (short) 64);
							resultPanel.getRect(resultRect, 1);
						}
						resultPanel.setAction(0);
						resultPanel.draw(painter, width / 2, height / 2, false, null);
						if (resultTimer > 25) {
							drawNumber(painter, life * 100, scoreDigitsA, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 85, 0);
						}
						if (resultTimer > 30) {
							drawNumber(painter, killCount, scoreDigitsA, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 30, 0);
						}
						if (resultTimer > 35) {
							drawNumber(painter, goldGained, scoreDigitsA, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 25, 0);
						}
						if (resultTimer > 40) {
							drawNumber(painter, score, scoreDigitsA, 13, GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 + 25 + 55, 0);
						}
						// Total is life × 100 + kills × 3 + goldGained + score, then multiplied by
						// 1.3, 1.6 or 1.9 for mapCode 1–3. Example: life 10, kills 50, gold 600,
						// score 400 gives 2150, or 2795 at mapCode 1.
						int total = life * 100 + killCount * 3 + goldGained + score;
						if (BattleScene2.mapCode[1] == 1) {
							total = (int) (total * 1.3F);
						} else if (BattleScene2.mapCode[1] == 2) {
							total = (int) (total * 1.6F);
						} else if (BattleScene2.mapCode[1] == 3) {
							total = (int) (total * 1.9F);
						}
						finalScore = total;
						if (resultTimer > 45) {
							drawNumber(painter, finalScore, scoreDigitsA, 13, GameCanvas.screenWidth / 2 - 85, GameCanvas.screenHeight / 2 + 122, 0);
							if (total > GameCanvas.bestScores[GameCanvas.selectedLevel]) {
								GameCanvas.bestScores[GameCanvas.selectedLevel] = total;
							}
							drawNumber(painter, GameCanvas.bestScores[GameCanvas.selectedLevel], scoreDigitsA, 13, GameCanvas.screenWidth / 2 + 90, GameCanvas.screenHeight / 2 + 122, 0);
						}
						// The multiplier shown is 2 after a win or 4 with the special item,
						// matching the experience share in handleInput.
						if (resultTimer > 50) {
							int multiplier = 1;
							if (victory) {
								multiplier = 2;
								if (GameCanvas.hasSpecialItem) {
									multiplier = 4;
								}
							}
							drawNumber(painter, finalScore, scoreDigitsA, 13, GameCanvas.screenWidth / 2 - 85, GameCanvas.screenHeight / 2 + 152, 0);
							Painter.drawRegion(painter, scoreDigitsA, GameCanvas.screenWidth / 2 - 7, GameCanvas.screenHeight / 2 + 152, scoreDigitsA.getWidth() - 24, 0, 12, scoreDigitsA.getHeight(), 0);
							drawNumber(painter, multiplier, scoreDigitsA, 13, GameCanvas.screenWidth / 2 + 8, GameCanvas.screenHeight / 2 + 152, 0);
						}
						if (resultTimer > 60) {
							resultPanel.setAction(1);
							resultPanel.draw(painter, width / 2, height / 2, false, null);
						}
					}
				} else {
					resultBarHeight += 5;
				}
			}
			// Red bands fade towards the middle from the top and bottom edges for three frames
			// after an enemy reaches the end of its route.
			if (flashActive) {
				flashFrames++;
				Painter.fillRect(painter, 0, 0, GameCanvas.screenWidth, 30, 1191116800);
				Painter.fillRect(painter, 0, 30, GameCanvas.screenWidth, 10, 1056899072);
				Painter.fillRect(painter, 0, 40, GameCanvas.screenWidth, 10, 922681344);
				Painter.fillRect(painter, 0, 50, GameCanvas.screenWidth, 10, 788463616);
				Painter.fillRect(painter, 0, 60, GameCanvas.screenWidth, 10, 654245888);
				Painter.fillRect(painter, 0, 70, GameCanvas.screenWidth, 10, 520028160);
				Painter.fillRect(painter, 0, 80, GameCanvas.screenWidth, 5, 385810432);
				Painter.fillRect(painter, 0, 85, GameCanvas.screenWidth, 2, 419364864);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 30, 1191116800);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 10, GameCanvas.screenWidth, 10, 1056899072);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 20, GameCanvas.screenWidth, 10, 922681344);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 30, GameCanvas.screenWidth, 10, 788463616);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 40, GameCanvas.screenWidth, 10, 654245888);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 50, GameCanvas.screenWidth, 10, 520028160);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 50 - 5, GameCanvas.screenWidth, 5, 385810432);
				Painter.fillRect(painter, 0, GameCanvas.screenHeight - 30 - 50 - 5 - 2, GameCanvas.screenWidth, 2, 150929408);
				if (flashFrames >= 3) {
					flashFrames = 0;
					flashActive = false;
				}
				Painter.setColor(-16777216);
			}
			Painter.setClip(painter, GameCanvas.viewOffsetX, 0, GameCanvas.viewOffsetX + GameCanvas.designWidth, GameCanvas.screenHeight);
			if (holyLight) {
				pulseAlpha += pulseStep;
				if (pulseAlpha >= 255) {
					pulseStep = -25;
					pulseAlpha = 255;
				} else if (pulseAlpha <= 0) {
					pulseStep = 25;
					pulseAlpha = 0;
				}
				pulsePaint.setAlpha(pulseAlpha);
				painter.getCanvas().drawBitmap(holyLightImage.getBitmap(), holyLightMatrix, pulsePaint);
			} else {
				drawClouds(painter);
			}
			if (tutorialMode) {
				drawTutorial(painter);
			} else if (bannerActive) {
				// The wave banner falls 15 px per frame to the middle, holds 30 frames, shows
				// frame 1 the same way and then stops until resetLevel turns it on again.
				if (bannerHold > 0) {
					bannerHold--;
					waveBanner.setAction(bannerFrame);
					waveBanner.draw(painter, width / 2 + GameCanvas.viewOffsetX, height / 2 + GameCanvas.viewOffsetY, false, null);
					if (bannerHold <= 0) {
						if (bannerFrame == 0) {
							bannerFrame = 1;
							bannerY = 0;
						} else if (bannerFrame == 1) {
							bannerActive = false;
							bannerY = 0;
							bannerFrame = 0;
						}
					}
				} else {
					bannerY += 15;
					if (bannerY < height / 2) {
						waveBanner.setAction(bannerFrame);
						waveBanner.draw(painter, width / 2 + GameCanvas.viewOffsetX, bannerY + 0, false, null);
					} else {
						bannerHold = 30;
					}
				}
			}
		}
	}

	/**
	 * Frees the help pager's image, texts, effects and backgrounds. Each can be null already, so
	 * it is called both when the pager closes and at teardown.
	 */
	public final void releaseHelp() {
		if (helpImage != null) {
			if (!helpImage.getBitmap().isRecycled()) {
				helpImage.getBitmap().recycle();
			}
			helpImage.release();
			helpImage = null;
		}
		if (cardTexts != null) {
			for (int i = 0; i < cardTexts.length; i++) {
				if (cardTexts[i] != null) {
					cardTexts[i] = null;
				}
			}
			cardTexts = null;
		}
		if (bannerEffect != null) {
			bannerEffect.release();
			bannerEffect = null;
		}
		if (panelEffect != null) {
			panelEffect.release();
			panelEffect = null;
		}
		for (int i = 0; i < backgroundImages.length; i++) {
			if (backgroundImages[i] != null && !backgroundImages[i].getBitmap().isRecycled()) {
				backgroundImages[i].getBitmap().recycle();
				backgroundImages[i].release();
				backgroundImages[i] = null;
			}
		}
	}

	/**
	 * Restarts the current level's state: resets flags, counters, scroll and wave timer from the
	 * level record, releases every sprite and projectile, zeroes the depth table and marks all
	 * units undeployed. Its last step, clearSprites, also empties the background and foreground
	 * sprite vectors.
	 */
	public final void resetLevel() {
		bannerActive = true;
		expBoostActive = false;
		goldBoostActive = false;
		waveProgress = 0;
		spawnedCount = 0;
		bountyTotal = 0;
		defeat = false;
		resultShown = false;
		resultBarHeight = 0;
		resultSlide = width / 2;
		scrollOffset[0] = mapTiles[0].getWidth();
		scrollOffset[1] = mapTiles[0].getHeight();
		waveIndex = 0;
		spawnedInWave = 0;
		// life is set to 20 here and then overwritten by field 14 of the level record.
		life = 20;
		score = 0;
		killCount = 0;
		gameSpeed = 1;
		paused = false;
		spawnLocked = false;
		buildMode = false;
		showSelectRing = false;
		unitPanelOpen = false;
		miniMapOpen = false;
		menuPending = false;
		inputConsumed = false;
		dragging = false;
		menuOpen = false;
		touchActive = false;
		waveSpawning = false;
		buildable = false;
		allWavesSpawned = false;
		victory = false;
		BitReader level = sceneData.getRecord(3, GameCanvas.selectedLevel);
		life = level.getInt(14);
		gold = level.getInt(15);
		goldGained = gold;
		// Table selectedLevel + 12 is the same wave table that initLevel picks for levels 0–14.
		waveTimer = sceneData.getRecord(GameCanvas.selectedLevel + 12, 0).getInt(3) * 1000 / 50;
		waveSpawning = false;
		while (sprites.size() > 0) {
			Object object = sprites.elementAt(0);
			if (object instanceof TowerSprite) {
				((TowerSprite) object).alive = false;
				((TowerSprite) object).setVisible(false);
				((TowerSprite) object).stopScript();
				((TowerSprite) object).release();
				sprites.remove(0);
				continue;
			}
			if (object instanceof Tower) {
				((Tower) object).active = false;
				((Tower) object).setVisible(false);
				((Tower) object).stopScript();
				((Tower) object).release();
				sprites.remove(0);
				continue;
			}
			((Animation) object).setVisible(false);
			((Animation) object).release();
			sprites.remove(0);
		}
		while (projectiles.size() > 0) {
			Projectile shot = (Projectile) projectiles.elementAt(0);
			if (shot != null) {
				shot.release();
				projectiles.remove(0);
			}
		}
		for (int i = 0; i < renderOrder.length; i++) {
			for (int j = 0; j < renderOrder[i].length; j++) {
				renderOrder[i][j] = 0;
			}
		}
		for (int i = 0; i < GameCanvas.units.size(); i++) {
			Unit unit = (Unit) GameCanvas.units.elementAt(i);
			if (unit.deployed) {
				unit.deployed = false;
			}
		}
		clearSprites();
	}

	/**
	 * Frees the battle in numbered stages, mirroring loadStep: resources, data and scripts first,
	 * then sprites, images, vectors, route tables and finally weather and the display. Released
	 * fields are set to null, so the scene cannot be drawn or reset afterwards.
	 */
	@Override
	public final void releaseStep(int step) {
		int i = 0;
		switch (step) {
			case 1:
				if (resources.imageCache != null) {
					resources.imageCache.release();
				}
				resources.imageCache = null;
				break;
			case 2:
				resources.sceneData.release();
				resources.sceneData = null;
				break;
			case 3:
				resources.animationData.release();
				resources.animationData = null;
				break;
			case 4:
				resources.scriptFactory.release();
				resources.scriptFactory = null;
				break;
			case 5:
				sceneData.release();
				sceneData = null;
				break;
			case 10:
				clearSprites();
				releaseHelp();
				break;
			case 20:
				for (; i < mapTiles.length; i++) {
					if (mapTiles[i] != null) {
						if (!mapTiles[i].getBitmap().isRecycled()) {
							mapTiles[i].getBitmap().recycle();
						}
						mapTiles[i].release();
						mapTiles[i] = null;
					}
				}
				mapTiles = null;
				break;
			case 30:
				if (scoreDigitsB != null) {
					if (!scoreDigitsB.getBitmap().isRecycled()) {
						scoreDigitsB.getBitmap().recycle();
					}
					scoreDigitsB.release();
					scoreDigitsB = null;
				}
				if (scoreDigitsA != null) {
					if (!scoreDigitsA.getBitmap().isRecycled()) {
						scoreDigitsA.getBitmap().recycle();
					}
					scoreDigitsA.release();
					scoreDigitsA = null;
				}
				break;
			case 40:
				for (; i < skillIcons.length; i++) {
					if (skillIcons[i] != null) {
						skillIcons[i].release();
						skillIcons[i] = null;
					}
				}
				skillIcons = null;
				if (upgradeMenu != null) {
					upgradeMenu.release();
					upgradeMenu = null;
				}
				if (minimap != null) {
					if (!minimap.getBitmap().isRecycled()) {
						minimap.getBitmap().recycle();
					}
					minimap.release();
					minimap = null;
				}
				break;
			case 50:
				if (rangeImage != null) {
					if (!rangeImage.getBitmap().isRecycled()) {
						rangeImage.getBitmap().recycle();
					}
					rangeImage.release();
					rangeImage = null;
				}
				if (screenImage != null) {
					if (!screenImage.getBitmap().isRecycled()) {
						screenImage.getBitmap().recycle();
					}
					screenImage.release();
					screenImage = null;
				}
				break;
			case 60:
				if (hudSprite != null) {
					hudSprite.release();
					hudSprite = null;
				}
				if (menuSprite != null) {
					menuSprite.release();
					menuSprite = null;
				}
				if (resultBanner != null) {
					resultBanner.release();
					resultBanner = null;
				}
				break;
			case 70:
				if (resultPanel != null) {
					resultPanel.release();
					resultPanel = null;
				}
				for (; i < unitIcons.length; i++) {
					if (unitIcons[i] != null) {
						unitIcons[i].release();
						unitIcons[i] = null;
					}
				}
				unitIcons = null;
				if (arrowImage != null) {
					arrowImage.release();
					arrowImage = null;
				}
				break;
			case 80:
				if (waveBanner != null) {
					waveBanner.release();
					waveBanner = null;
				}
				if (selectIcon != null) {
					if (!selectIcon.getBitmap().isRecycled()) {
						selectIcon.getBitmap().recycle();
					}
					selectIcon.release();
					selectIcon = null;
				}
				if (backgroundSprites != null) {
					backgroundSprites.removeAllElements();
					backgroundSprites = null;
				}
				if (foregroundSprites != null) {
					foregroundSprites.removeAllElements();
					foregroundSprites = null;
				}
				if (visibleSprites != null) {
					visibleSprites.removeAllElements();
					visibleSprites = null;
				}
				if (drawList != null) {
					drawList.removeAllElements();
					drawList = null;
				}
				if (scriptRunner != null) {
					scriptRunner.release();
					scriptRunner = null;
				}
				break;
			case 90:
				if (placements != null) {
					placements.removeAllElements();
					placements = null;
				}
				if (units != null) {
					units.removeAllElements();
					units = null;
				}
				if (flyingEnemies != null) {
					flyingEnemies.removeAllElements();
					flyingEnemies = null;
				}
				if (groundEnemies != null) {
					groundEnemies.removeAllElements();
					groundEnemies = null;
				}
				if (enemies != null) {
					enemies.removeAllElements();
					enemies = null;
				}
				if (projectiles != null) {
					projectiles.removeAllElements();
					projectiles = null;
				}
				pathGrid = null;
				heroCosts = null;
				slotFlags = null;
				warningPos = null;
				break;
			case 95:
				if (holyLightImage != null && !holyLightImage.getBitmap().isRecycled()) {
					holyLightImage.getBitmap().recycle();
					holyLightImage.release();
					holyLightImage = null;
				}
				for (; i < cloudImages.length; i++) {
					if (cloudImages[i] != null && !cloudImages[i].getBitmap().isRecycled()) {
						cloudImages[i].getBitmap().recycle();
						cloudImages[i].release();
						cloudImages[i] = null;
					}
				}
				cloudImages = null;
				Display.release();
				// Suggests a garbage collection after the large bitmaps and the display are gone.
				System.gc();
				break;
			default:
				break;
		}
	}
}
