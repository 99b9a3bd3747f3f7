/*
 * Runs a set of touch-driven menu screens: a main menu with falling sprites, a seven-page swipe
 * viewer, a 23-row list with scrolling text, a level and difficulty picker, a five-slot team
 * builder, a per-unit equipment screen and a six-tab shop paid from GameCanvas.gold. update()
 * turns the canvas's queued touch points into a press point, a latest point and a last-applied
 * move point. It handles presses and drags while the finger is down, and taps, flicks and drops
 * once it lifts, all chosen by GameCanvas.currentState. render() draws by sceneId from the same
 * fields. Choices outlive this object through static fields and the canvas's shared unit and item
 * vectors, which the team, equipment and shop code edit in place.
 */
package game.lrg.td.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import engine.graphics.Animation;
import engine.data.BitReader;
import engine.platform.GameImage;
import engine.platform.Painter;
import engine.platform.TextRenderer;
import engine.util.RandomUtil;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Menu-side scene. loadStep() builds assets in stages keyed by event (10, 30, 50, 70, 90) and by
 * sceneId. update() handles touch according to GameCanvas.currentState. render() draws according
 * to sceneId. releaseStep() frees resources per event.
 */
public final class BattleScene2 implements SceneListener, Loader {
	/**
	 * Picker state shared across screens: [1] is the difficulty 0..3, [2] the level within a
	 * chapter 0..2 and [3] the chapter 0..4. The level number used for maps, stars and arrows is
	 * mapCode[2] + mapCode[3] * 3, so chapter 4, level 2 gives 14. Index 0 is not read in this
	 * class.
	 */
	public static byte[] mapCode = new byte[4];
	/**
	 * Unit id picked on the team screen and then shown on the equipment screen, or -1 when a tap
	 * hit no usable card. It is used both as a frame number and as a position in GameCanvas.units.
	 */
	static byte pendingUnitId = -1;
	/**
	 * Price worked out on the second tap of a shop item. 0 means the item counts as owned and
	 * nothing is posted; otherwise it is set before MainMidlet.postMessage(6) or 19.
	 */
	public static int shopPrice = 0;
	/**
	 * Set when a purchase goes ahead; while it is true, each update() call does nothing at all.
	 * This class sets it but has no code that clears it.
	 */
	public static boolean purchasePending = false;
	/**
	 * Seventeen wrapped texts read from records 0..16 of table 3 at sceneId 4, event 70. render()
	 * shows three per page, and two on the last page.
	 */
	String[][] helpTexts;
	/**
	 * Falling sprites of the sceneId 1 screen, created at event 90 and moved as well as drawn by
	 * drawFlowers on each render.
	 */
	Flower[] flowers;
	/**
	 * Hit rectangles {x, y, w, h} copied from animation frame bounds in loadStep, in design pixels
	 * relative to the screen centre as inRect expects. Size and meaning depend on the screen: 10
	 * entries for sceneId 6, 11 for sceneId 8, 8 for sceneId 9 and 14 for sceneId 11.
	 */
	public int[][] buttonRects;
	/**
	 * What is being dragged: a unit id on the team screen, or a position in the shown equipment
	 * list on the equipment screen.
	 */
	byte dragIndex;
	Animation sprites1;
	Animation sprites2;
	Animation sprites3;
	Animation sprites4;
	Animation sprites5;
	Animation sprites6;
	/**
	 * Shop unit frames: frame i is drawn in the item strip and beside the details, and frame i +
	 * categoryCounts[0] at the screen centre.
	 */
	Animation unitIcons;
	Animation sprites8;
	/**
	 * Unit whose details are shown: on the equipment screen the unit being edited, in shop tab 0
	 * the unit under the cursor.
	 */
	Unit selectedUnit;
	/**
	 * On the menu, the shown entry 0..8; on the equipment screen, which list 0..3 (weapons, armor,
	 * hats, boots vectors) is shown and filled by drops.
	 */
	byte selectedTab;
	/**
	 * Holds a different image per screen: the level map at sceneId 6, the strip passed to
	 * BattleScene.drawNumber at 8 and 9, the falling sprite at 1 and the first viewer page at 4.
	 */
	GameImage mapImage;
	/**
	 * Arrow overlay for drawArrows at sceneId 6; at sceneId 9 it holds the 13-cell strip used to
	 * draw the gold amount.
	 */
	GameImage arrowImage;
	GameImage extraImage;
	String infoText;
	/**
	 * Wrapped text lines: the info text at sceneId 2, the chosen list entry at sceneId 5, and the
	 * effect line of shop items in tabs 2..5.
	 */
	String[] textLines;
	/**
	 * Wrapped description of the selected shop entry, 500 pixels wide.
	 */
	String[] descLines;
	/**
	 * Chooses what loadStep builds and what render() draws; set once in the constructor.
	 */
	byte sceneId = 0;
	/**
	 * Starts as the constructor's startTab, the menu's first frame. On the equipment screen it
	 * holds the equipped slot 0..3 last pressed, which a drop back onto the list unequips.
	 */
	byte slotIndex = 0;
	/**
	 * Four quarter images laid out 2 by 2, each placed at its own width and height, so the four
	 * must share one size.
	 */
	GameImage[] backgrounds = new GameImage[4];
	/**
	 * Set when the picker's level or chapter changes; the next pass of state 12 in update() swaps
	 * mapImage for the new level's map and clears it.
	 */
	boolean mapDirty = false;
	/**
	 * One row per unit, in GameCanvas.units order: [i][0] is the unit id and [i][1] its card
	 * state, 0 free, 1 in the team, 2 locked. Code here treats row i and units.elementAt(i) as the
	 * same unit.
	 */
	byte[][] slotData;
	/**
	 * Team of five unit ids, -1 for an empty slot. Drops fill the first empty slot and removals
	 * shift later ids forward, which keeps the empties at the end.
	 */
	public byte[] placedSlots;
	byte lastPicPath;
	/**
	 * Clip {x, y, w, h} for the team screen's card row, starting 40 pixels in from the view's left
	 * edge and 80 pixels narrower than the view.
	 */
	short[] cardListClip;
	/**
	 * Shop tab 0..5; tab 0 sells units 3..11, tabs 1..5 sell items matched by type in
	 * selectShopEntry.
	 */
	byte shopCategory;
	/**
	 * Cursor position in the current shop tab; render() marks it with frame 2.
	 */
	byte shopIndex;
	/**
	 * Item tapped last; tapping the same index again goes to the price check. Item 0 starts
	 * selected, so after opening or switching tabs one tap on item 0 is enough.
	 */
	byte lastTappedIndex;
	final byte[] categoryCounts;
	int[] unitPrices;
	/**
	 * Owned flags for the nine units sold in tab 0, copied from units 3..11 at sceneId 9, event
	 * 30; true shows "--" instead of a price and blocks buying.
	 */
	boolean[] unitUnlocked;
	/**
	 * Prices of shop items 0..40 from table 2, in flat order: tab 1 at 0..14, tab 4 at 15..23, tab
	 * 3 at 24..28, tab 2 at 29..37 and tab 5 at 38..40. A tab's offset is the sum of the counts
	 * placed before it, so tab 2 starts at 15 + 9 + 5 = 29.
	 */
	int[] itemPrices;
	/**
	 * Owned flags in the same flat order, copied from equipmentList entry i at sceneId 9, event
	 * 30, so equipmentList positions must follow that order too.
	 */
	boolean[] itemOwned;
	/**
	 * Chosen row 0..22 of the list screen; it selects the record of table 0 whose text is shown
	 * and the sprites2 frame drawn above the list.
	 */
	byte entryIndex;
	/**
	 * Counts 0..40 and wraps; the shop switches frame 12 to phase 1 on ticks 39 and 40.
	 */
	int timeCounter;
	String title;
	String message;
	/**
	 * Latched on the first update that has touch events, so touchX keeps the first point of the
	 * gesture until release.
	 */
	public boolean touchStarted;
	/**
	 * Press point {x, y, third value} in screen pixels; the flick code treats the third value as a
	 * time stamp. On release x and y go to -1000 so hit tests fail until the next press.
	 */
	public long[] touchX;
	/**
	 * Point up to which drag motion has been applied; drag code adds dragX minus this to an offset
	 * and then moves it to dragX, so each pixel of travel counts once.
	 */
	public long[] touchMove;
	/**
	 * Latest touch point: the last queued event, or the press point when only one event is queued.
	 */
	public long[] dragX;
	/**
	 * Press latch: set when a press hits a button so a held finger does not fire it again, cleared
	 * on release.
	 */
	public boolean touch;
	public int[] startRect;
	public int[] nextRect;
	public int[] prevRect;
	public int[] soundRect;
	public int[] backRect;
	/**
	 * True from a menu prev or next press until render() finishes fading the old entry; presses on
	 * the menu are ignored meanwhile.
	 */
	public boolean scrollLocked;
	/**
	 * Text area of sceneId 5 from frame 1 of its layout animation; the list area below comes from
	 * frame 0.
	 */
	public int[] textRect;
	public int[] listRect;
	/**
	 * Y of the first text line on the list screen; drags keep it between viewOffsetY + 436 minus
	 * the text height and viewOffsetY + 260.
	 */
	public int textScrollY;
	/**
	 * Tells render() to read and wrap the text of entryIndex on its next frame.
	 */
	public boolean reloadText;
	/**
	 * Gesture mode: -1 undecided, 1 scroll with a flick glide on release, 2 item drag. Reset to -1
	 * on release.
	 */
	byte dragScroll;
	/**
	 * True while a card or equipment item is being dragged; the release code uses it to decide on
	 * a drop.
	 */
	boolean dragging;
	/**
	 * Glide distance in design pixels set from flick speed on release; a new drag sets it equal to
	 * scrollCurrent, which stops any glide.
	 */
	int scrollTarget;
	/**
	 * Distance already covered by the current glide; reset to 0 when a flick starts.
	 */
	int scrollCurrent;
	/**
	 * Glide direction: false adds to the list offset, true subtracts from it.
	 */
	boolean slidingLeft;
	boolean fadingOut;
	/**
	 * Alpha of the menu's leaving entry during its fade, stepped down by 25 per frame from 255.
	 */
	int fadeAlpha;
	Item selectedItem;
	/**
	 * Left offset of the horizontal item strip on the equipment and shop screens, kept at 125 or
	 * less.
	 */
	int weaponListPosX;
	/**
	 * Spacing between strip items, in design pixels; also the column width for hit tests and the
	 * glide step.
	 */
	int itemGap;
	/**
	 * Y of row 0 of the list screen; its upper limit is viewOffsetY + 180.
	 */
	int listY;
	/**
	 * Row spacing of the list screen, in design pixels.
	 */
	int listGap;
	/**
	 * Left offset of the team screen's card row, kept at 138 or less.
	 */
	int panelX;
	/**
	 * Width of one card column on the team screen.
	 */
	int columnWidth;
	/**
	 * Frame of the equipment icon following the finger, or -1 when none.
	 */
	byte dragIcon;
	/**
	 * Whether an unlocked unit exists after pendingUnitId; render() shows the next-unit arrow
	 * while it is set.
	 */
	boolean hasNext;
	/**
	 * Slide in progress on the page viewer; while it or pagePrev is set, update() only moves
	 * slideOffset.
	 */
	boolean pageNext;
	boolean pagePrev;
	/**
	 * Current page 0..6 of the viewer.
	 */
	byte pageIndex;
	/**
	 * Horizontal shift of the viewer pages; at rest it equals -pageIndex * designWidth.
	 */
	int slideOffset;
	int slideStart;
	boolean autoScroll;
	byte animStep;
	int[] cursor;
	byte lastSelectedWave;
	boolean opened;
	boolean closing;
	byte hoverIndex;
	/**
	 * Number of falling sprites, and also the number of steps their spawn positions are picked
	 * from.
	 */
	int flowerCount;
	/**
	 * How many falling sprites are swaying now; a respawned sprite starts to sway only while this
	 * is 2 or less.
	 */
	byte swayingCount;
	GameCanvas game;
	/**
	 * Design-space centre, used as the draw anchor for most animation frames.
	 */
	int centerX;
	int centerY;

	/**
	 * Stores the canvas, takes index as sceneId and startTab as slotIndex, and sets layout
	 * defaults; no image or animation is loaded until loadStep runs.
	 */
	public BattleScene2(int index, GameCanvas canvas, int startTab) {
		int[] dims = { 12, 2 };
		// Same as new byte[12][2]: one row per unit, filled at sceneId 7, event 30.
		slotData = (byte[][]) Array.newInstance(byte.class, dims);
		placedSlots = new byte[5];
		lastPicPath = -1;
		cardListClip = new short[4];
		shopCategory = 0;
		shopIndex = 0;
		lastTappedIndex = 0;
		// Shop item count per category 0..5. Category 0 has its own 9 prices, and categories 1..5
		// add up to 15+9+5+9+3 = 41, the size of the item arrays below.
		categoryCounts = new byte[] { 9, 15, 9, 5, 9, 3 };
		// Indexed by shop slot in category 0, filled from units 3..11. The length must stay equal
		// to categoryCounts[0].
		unitPrices = new int[9];
		unitUnlocked = new boolean[9];
		itemPrices = new int[41];
		itemOwned = new boolean[41];
		entryIndex = 0;
		timeCounter = 0;
		title = null;
		message = null;
		touchStarted = false;
		touchX = new long[3];
		touchMove = new long[3];
		dragX = new long[3];
		touch = false;
		startRect = new int[4];
		nextRect = new int[4];
		prevRect = new int[4];
		soundRect = new int[4];
		backRect = new int[4];
		scrollLocked = false;
		textRect = new int[4];
		listRect = new int[4];
		// Starting text position; render() uses designHeight / 2 + 20 on each reload, and the
		// scroll bar measures its thumb from that value.
		textScrollY = GameCanvas.screenHeight / 2 + 20;
		reloadText = false;
		dragScroll = -1;
		dragging = false;
		scrollTarget = 0;
		scrollCurrent = 0;
		slidingLeft = false;
		fadingOut = false;
		// Starts opaque so the first fade runs from 255.
		fadeAlpha = 255;
		selectedItem = null;
		// 125 is also the upper clamp that the strip's drag and glide code applies.
		weaponListPosX = 125;
		itemGap = 110;
		// Starts at the list's upper clamp, row 0 at the top.
		listY = GameCanvas.viewOffsetY + 140 + 40;
		listGap = 80;
		// Starts at the card row's upper clamp.
		panelX = 138;
		columnWidth = 130;
		dragIcon = -1;
		hasNext = false;
		pageNext = false;
		pagePrev = false;
		pageIndex = 0;
		slideOffset = 0;
		slideStart = 0;
		autoScroll = false;
		animStep = 0;
		cursor = new int[2];
		lastSelectedWave = 0;
		opened = false;
		closing = false;
		hoverIndex = -1;
		flowerCount = 10;
		swayingCount = 0;
		game = canvas;
		lastSelectedWave = 0;
		// 中点坐标
		centerX = GameCanvas.designWidth / 2;
		centerY = GameCanvas.designHeight / 2;
		sceneId = (byte) index;
		slotIndex = (byte) startTab;
		// Back button, 110 by 60 design pixels. Its x and y are offsets from the screen centre, as
		// inRect measures them, so half the design size is subtracted.
		backRect[0] = GameCanvas.viewOffsetX - GameCanvas.designWidth / 2;
		backRect[1] = GameCanvas.viewOffsetY - GameCanvas.designHeight / 2;
		backRect[2] = 110;
		backRect[3] = 60;
	}

	// 返回下方列表中可放置的单位编号
	private int pickListUnit(int start, int width, long pos) {
		// Needs the last team slot to be free; otherwise no card can be taken from the list.
		if (placedSlots[4] < 0) {
			// Column under pos; both branches equal (pos - start) / width. Example: start 100,
			// width 130 and pos 400 give 300 / 130 = 2.
			int index = start >= 0 ? (int) ((pos - start) / width) : (int) ((Math.abs(start) + pos) / width);
			int i = 0;
			// Skips index rows and returns that row's unit id if its card is free (state 0); a
			// placed or locked card, or a column past row 11, gives -1.
			while (i < slotData.length) {
				if (index > 0) {
					index--;
					i++;
					continue;
				}
				if (slotData[i][1] == 0) {
					return slotData[i][0];
				}
				break;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Loads the details for a shop cursor position. Tab 0 maps position i to unit i + 3; tabs 1..5
	 * search equipmentList for an item whose icon equals the position and whose type fits the tab.
	 * Nothing changes for a negative index or when no item matches.
	 */
	private void selectShopEntry(int category, int index) {
		if (category == 0 && index >= 0) {
			selectedUnit = (Unit) GameCanvas.units.elementAt(index + 3);
			descLines = TextRenderer.wrapText(selectedUnit.description, 500);
		} else if (index >= 0) {
			for (int i = 0; i < GameCanvas.equipmentList.size(); i++) {
				Item item = (Item) GameCanvas.equipmentList.elementAt(i);
				// Tab to item type: 1 is 4, 2 is 36, 3 is 6, 4 is 5 and 5 is 37. Since the icon is
				// what is matched, an item's icon must equal its position within its tab.
				if (item.icon == index && (category == 1 && item.type == 4 || category == 2 && item.type == 36
						|| category == 3 && item.type == 6 || category == 4 && item.type == 5
						|| category == 5 && item.type == 37)) {
					selectedItem = item;
					// Tab 1 has no effect line, so textLines is left as it was for that tab.
					if (category == 2 || category == 3 || category == 4 || category == 5) {
						textLines = TextRenderer.wrapText(selectedItem.effect, 480);
					}
					descLines = TextRenderer.wrapText(item.description, 500);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Draws the arrow overlay for the current level at offsets from (x, y). The image holds two
	 * pictures stacked vertically; each call draws its top or bottom half at fixed offsets, with
	 * some y values shifted by viewOffsetY and others not. Levels 13 and 14 share one layout, and
	 * values outside 0..14 draw nothing.
	 */
	public static void drawArrows(Painter g, GameImage img, int x, int y) {
		// Same level number as the picker; level 14 shares its layout with level 13, as it shares
		// the battleMap13 image.
		switch (mapCode[2] + mapCode[3] * 3) {
		case 0: {
			int topY = y + 180 - GameCanvas.viewOffsetY;
			int bottomY = y + 100 - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, x, topY, 0, 0, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 310, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			break;
		}
		case 1: {
			int bottomY = y + 170 - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, x + 20, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, x + 370, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 6);
			break;
		}
		case 2: {
			int rightX = x + 390 - img.getWidth();
			int topY = y + 170 - GameCanvas.viewOffsetY;
			int bottomY = y + 160 - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, rightX, topY, 0, 0, img.getWidth(), img.getHeight() / 2, 0);
			Painter.drawRegion(g, img, x + 30, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			break;
		}
		case 3: {
			int rightX = x + 390 - img.getWidth();
			int topY = y + 170 - GameCanvas.viewOffsetY;
			int leftX = x + 60;
			int bottomY = y + 140 - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, rightX, topY, 0, 0, img.getWidth(), img.getHeight() / 2, 0);
			Painter.drawRegion(g, img, leftX, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			Painter.drawRegion(g, img, x + 360, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, leftX, y + 90, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 6);
			break;
		}
		case 4:
			Painter.drawRegion(g, img, x, y + 170 - GameCanvas.viewOffsetY, 0, 0, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 210, y + 20, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			Painter.drawRegion(g, img, x + 390 - img.getWidth(), y + 170 - GameCanvas.viewOffsetY, 0, 0, img.getWidth(),
					img.getHeight() / 2, 0);
			break;
		case 5:
			Painter.drawRegion(g, img, x + 380, y + 230 - img.getHeight() - GameCanvas.viewOffsetY, 0, 0, img.getWidth(),
					img.getHeight() / 2, 5);
			Painter.drawRegion(g, img, x + 90, y + 80, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			break;
		case 6: {
			Painter.drawRegion(g, img, x, y + 90 - GameCanvas.viewOffsetY, 0, 0, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 250, y + 40, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 2);
			int topY = y + 230 - img.getHeight() - GameCanvas.viewOffsetY;
			int bottomY = y + 70 - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, x + 150, topY, 0, 0, img.getWidth(), img.getHeight() / 2, 4);
			Painter.drawRegion(g, img, x + 300, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			break;
		}
		case 7:
			Painter.drawRegion(g, img, x + 390 - img.getWidth(), y + 60, 0, 0, img.getWidth(), img.getHeight() / 2, 0);
			Painter.drawRegion(g, img, x + 150, y, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			break;
		case 8:
			Painter.drawRegion(g, img, x, y + 40, 0, 0, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 280, y + 210, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 180, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, x + 330, y + 180, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 6);
			break;
		case 9:
			Painter.drawRegion(g, img, x + 390 - img.getWidth(), y + 120, 0, 0, img.getWidth(), img.getHeight() / 2, 0);
			Painter.drawRegion(g, img, x + 200, y + 20, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 5);
			Painter.drawRegion(g, img, x + 50, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, x + 350, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			break;
		case 10:
			Painter.drawRegion(g, img, x + 390 - img.getWidth(), y + 170, 0, 0, img.getWidth(), img.getHeight() / 2, 0);
			Painter.drawRegion(g, img, x, y + 100, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 0);
			Painter.drawRegion(g, img, x + 60, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			break;
		case 11: {
			int topY = y + 90 - GameCanvas.viewOffsetY;
			int rightX = x + 390 - img.getWidth();
			int bottomY = y + 100 - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, x, topY, 0, 0, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, rightX, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 130, y + 230 - img.getHeight() - GameCanvas.viewOffsetY, 0, 0, img.getWidth(),
					img.getHeight() / 2, 5);
			break;
		}
		case 12: {
			int bottomY = y + 230 - img.getHeight() - GameCanvas.viewOffsetY;
			Painter.drawRegion(g, img, x + 90, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, x + 200, bottomY, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, x + 260, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			break;
		}
		case 13:
		case 14: {
			int middleX = x + 180;
			int rightX = x + 390 - img.getWidth();
			Painter.drawRegion(g, img, middleX, y, 0, 0, img.getWidth(), img.getHeight() / 2, 6);
			Painter.drawRegion(g, img, rightX, y + 140, 0, img.getHeight() / 2, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x, y + 70, 0, 0, img.getWidth(), img.getHeight() / 2, 2);
			Painter.drawRegion(g, img, x + 60, y + 230 - img.getHeight() - GameCanvas.viewOffsetY, 0, 0, img.getWidth(),
					img.getHeight() / 2, 5);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Rebuilds unit.equipment from unit.equipIds by looking each id up in
	 * GameCanvas.equipmentList. A negative id leaves that slot unchanged, and a null unit is
	 * ignored.
	 */
	private static void linkEquipment(Unit unit) {
		if (unit != null) {
			for (int i = 0; i < unit.equipIds.length; i++) {
				if (unit.equipIds[i] >= 0) {
					unit.equipment[i] = (Item) GameCanvas.equipmentList.elementAt(unit.equipIds[i]);
				}
			}
		}
	}

	/**
	 * Tests a touch point against a rectangle in design pixels relative to the screen centre.
	 * Example: screenWidth 1280, scaleX 1.6, rect x -400 and width 110 span 640 - 640 = 0 to 176
	 * screen pixels. Edges do not count, and a negative x, as left by a release, never hits.
	 */
	private static boolean inRect(long[] position, int[] rect) {
		return position[0] >= 0L && position[0] > GameCanvas.screenWidth / 2 + rect[0] * GameCanvas.scaleX
				&& position[0] < GameCanvas.screenWidth / 2 + rect[0] * GameCanvas.scaleX + rect[2] * GameCanvas.scaleX
				&& position[1] > GameCanvas.screenHeight / 2 + rect[1] * GameCanvas.scaleY
				&& position[1] < GameCanvas.screenHeight / 2 + rect[1] * GameCanvas.scaleY + rect[3] * GameCanvas.scaleY;
	}

	/**
	 * True when currentTouch lies strictly within range pixels of position on both axes; comparing
	 * release with press this way tells a tap from a drag.
	 */
	private static boolean nearTouch(long[] position, long[] currentTouch, int range) {
		return currentTouch[0] >= 0L && currentTouch[0] > position[0] - range && currentTouch[0] < position[0] + range
				&& currentTouch[1] > position[1] - range && currentTouch[1] < position[1] + range;
	}

	/**
	 * Maps an x position on the team row to the unit in that slot with (pos - start) / width.
	 * Example at scale 1: start 49, width 149 and pos 350 give 301 / 149 = 2. Returns -1 when slot
	 * 0 is empty, the column is past slot 4 or the slot is empty.
	 */
	private int pickSlotUnit(int start, int width, long pos) {
		byte value = -1;
		if (placedSlots[0] >= 0) {
			int index = (int) ((pos - start) / width);
			if (index <= 4 && placedSlots[index] >= 0) {
				value = placedSlots[index];
			}
		}
		return value;
	}

	/**
	 * Looks up a unit by id among the first 12 entries of GameCanvas.units; a negative id gives
	 * null.
	 */
	private static Unit findUnit(int id) {
		Unit unit = null;
		if (id >= 0) {
			for (int i = 0; i < 12; i++) {
				unit = (Unit) GameCanvas.units.elementAt(i);
				if (unit.id == id) {
					return unit;
				}
			}
		}
		return unit;
	}

	/**
	 * Moves and then draws each falling sprite on every call, so their speed follows the render
	 * rate. A sprite falls by dy, drifts by dx plus its sway, which swings between -7 and 7, and
	 * is respawned above the view once it is 50 pixels below the bottom.
	 */
	private void drawFlowers(Painter g) {
		for (int i = 0; i < flowers.length; i++) {
			flowers[i].y += flowers[i].dy;
			flowers[i].x += flowers[i].dx + flowers[i].sway;
			if (flowers[i].swayLeft) {
				flowers[i].sway--;
				if (flowers[i].sway < -6) {
					flowers[i].swayLeft = false;
					flowers[i].swayRight = true;
				}
			} else if (flowers[i].swayRight) {
				flowers[i].sway++;
				if (flowers[i].sway > 6) {
					flowers[i].swayLeft = true;
					flowers[i].swayRight = false;
				}
			}
			// Respawn. Example with designHeight 480, designWidth 800 and 10 sprites: y becomes
			// -48 times a random step and x becomes 200 + 40 times a random step, so sprites
			// return above the view within the middle half of its width.
			if (flowers[i].y > GameCanvas.designHeight + 50) {
				flowers[i].y = -GameCanvas.designHeight / flowerCount * RandomUtil.nextInt(flowerCount);
				flowers[i].x = GameCanvas.designWidth / 4
						+ GameCanvas.designWidth / 2 / flowerCount * RandomUtil.nextInt(flowerCount);
				flowers[i].dy = RandomUtil.nextRange(2, 5);
				flowers[i].dx = RandomUtil.nextRange(-2, 3);
				if (RandomUtil.nextRange(0, 2) == 0) {
					flowers[i].flipped = true;
				} else {
					flowers[i].flipped = false;
				}
				// A sprite that was swaying gives back its count before it is re-rolled, so
				// swayingCount stays the number swaying now.
				if (flowers[i].swayLeft || flowers[i].swayRight) {
					swayingCount--;
				}
				flowers[i].size = (byte) RandomUtil.nextRange(0, 3);
				// Only slow straight fallers (dx of -1, 0 or 1 and dy 2) start to sway, and only
				// while at most 2 others sway; a swaying sprite also drops to dy 1.
				if (flowers[i].dx != 0 && flowers[i].dx != 1 && flowers[i].dx != -1 || flowers[i].dy != 2
						|| swayingCount > 2) {
					flowers[i].swayLeft = false;
					flowers[i].swayRight = false;
				} else {
					flowers[i].swayLeft = true;
					flowers[i].dy = 1;
					swayingCount++;
				}
			}
			// Size 0 draws the image as it is; sizes 1 and 2 first draw it at 70% or 50% into a
			// new image of full size. The flipped flag only changes the last argument given to
			// drawImage.
			if (flowers[i].flipped) {
				if (flowers[i].size == 0) {
					Painter.drawImage(g, mapImage, GameCanvas.viewOffsetX + flowers[i].x,
							GameCanvas.viewOffsetY + flowers[i].y, 2);
				} else if (flowers[i].size == 1) {
					GameImage scaled = GameImage.create(mapImage.getWidth(), mapImage.getHeight());
					Painter scaledPainter = scaled.getPainter();
					Matrix matrix = new Matrix();
					matrix.reset();
					matrix.setScale(0.7F, 0.7F);
					matrix.postTranslate(0.0F, 0.0F);
					scaledPainter.getCanvas().drawBitmap(mapImage.getBitmap(), matrix, null);
					Painter.drawImage(g, scaled, GameCanvas.viewOffsetX + flowers[i].x,
							GameCanvas.viewOffsetY + flowers[i].y, 2);
				} else if (flowers[i].size == 2) {
					GameImage scaled = GameImage.create(mapImage.getWidth(), mapImage.getHeight());
					Painter scaledPainter = scaled.getPainter();
					Matrix matrix = new Matrix();
					matrix.reset();
					matrix.setScale(0.5F, 0.5F);
					matrix.postTranslate(0.0F, 0.0F);
					scaledPainter.getCanvas().drawBitmap(mapImage.getBitmap(), matrix, null);
					Painter.drawImage(g, scaled, GameCanvas.viewOffsetX + flowers[i].x,
							GameCanvas.viewOffsetY + flowers[i].y, 2);
				}
			} else if (flowers[i].size == 0) {
				Painter.drawImage(g, mapImage, GameCanvas.viewOffsetX + flowers[i].x,
						GameCanvas.viewOffsetY + flowers[i].y, 0);
			} else if (flowers[i].size == 1) {
				GameImage scaled = GameImage.create(mapImage.getWidth(), mapImage.getHeight());
				Painter scaledPainter = scaled.getPainter();
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.setScale(0.7F, 0.7F);
				matrix.postTranslate(0.0F, 0.0F);
				scaledPainter.getCanvas().drawBitmap(mapImage.getBitmap(), matrix, null);
				Painter.drawImage(g, scaled, GameCanvas.viewOffsetX + flowers[i].x,
						GameCanvas.viewOffsetY + flowers[i].y, 0);
			} else if (flowers[i].size == 2) {
				GameImage scaled = GameImage.create(mapImage.getWidth(), mapImage.getHeight());
				Painter scaledPainter = scaled.getPainter();
				Matrix matrix = new Matrix();
				matrix.reset();
				matrix.setScale(0.5F, 0.5F);
				matrix.postTranslate(0.0F, 0.0F);
				scaledPainter.getCanvas().drawBitmap(mapImage.getBitmap(), matrix, null);
				Painter.drawImage(g, scaled, GameCanvas.viewOffsetX + flowers[i].x,
						GameCanvas.viewOffsetY + flowers[i].y, 0);
			}
		}
	}

	/**
	 * Like pickListUnit's column math, but start and width are design pixels scaled by scaleX first.
	 * For example scaleX 1.5, start 100, width 80 and pos 330 give (330-150)/120 = 1. The scaled
	 * width must be at least 1 or the division throws.
	 */
	private static int slotAt(int start, int width, long pos) {
		int scaledWidth = (int) (width * GameCanvas.scaleX);
		int scaledStart = (int) (start * GameCanvas.scaleX);
		return scaledStart >= 0 ? (int) ((pos - scaledStart) / scaledWidth)
				: (int) ((Math.abs(scaledStart) + pos) / scaledWidth);
	}

	/**
	 * One tick of input and motion; a pending purchase skips it all. It first finishes a page
	 * slide, then either resolves the finished gesture (tap, flick, drop) and parks the touch
	 * points off screen, or, while the finger is down, records points and handles presses and
	 * drags. Last it advances the glide and, on the menu, starts the fade once the switch
	 * animation ends.
	 */
	public final void update() {
		int listSize = 0;
		if (!purchasePending) {
			timeCounter++;
			if (timeCounter > 40) {
				timeCounter = 0;
			}
			if (GameCanvas.currentState == 6) {
				// Slides 50 pixels per tick and ignores touches until it lands. Example: with
				// designWidth 800 on page 0 the offset passes -800 on tick 17 at -850, is clamped
				// to -800, and pageIndex becomes 1.
				if (this.pageNext) {
					slideOffset -= 50;
					if (slideOffset < -(pageIndex + 1) * GameCanvas.designWidth) {
						slideOffset = -(pageIndex + 1) * GameCanvas.designWidth;
						pageIndex++;
						this.pageNext = false;
						MainMidlet.mode = 0;
						// Queued events are dropped so the swipe that started the slide is not
						// read again.
						game.clearTouchEvents();
					}
					return;
				}
				if (pagePrev) {
					slideOffset += 50;
					if (slideOffset > -((pageIndex - 1) * GameCanvas.designWidth)) {
						slideOffset = -((pageIndex - 1) * GameCanvas.designWidth);
						pageIndex--;
						pagePrev = false;
						MainMidlet.mode = 0;
						game.clearTouchEvents();
					}
					return;
				}
			}
			// ready tells whether the finger is down; messages holds the queued points as long[]
			// arrays, oldest first.
			boolean ready = game.isTouchPressed();
			Vector messages = game.getTouchEvents();
			if (!ready) {
				// 触屏松开后的处理
				touchStarted = false;
				// Clearing the queue on release makes the next press start a new gesture.
				if (messages != null && messages.size() != 0) {
					game.clearTouchEvents();
					messages.removeAllElements();
				}
				switch (GameCanvas.currentState) {
				case 6:
					slideStart = slideOffset;
					// A swipe of more than 10 screen pixels turns the page: rightward goes back
					// unless on page 0, leftward goes on unless on page 6. A release starts at
					// most one slide.
					if (!pagePrev && dragX[0] - touchX[0] > 10L && pageIndex != 0) {
						pagePrev = true;
						break;
					}
					if (!this.pageNext && dragX[0] - touchX[0] < -10L && pageIndex != 6) {
						this.pageNext = true;
					}
					break;
				case 11:
					// A flick released within 500 time units of the press picks a glide of 2, 3 or
					// 4 rows from the speed in pixels per unit. Example: 300 pixels over 100 units
					// gives speed 3 and scrollTarget 320. A speed of 0 leaves the target as the
					// drag set it. The elapsed value is the divisor, so it must be above 0.
					if (dragScroll == 1) {
						if (dragX[2] - touchX[2] < 500L) {
							if (dragX[1] > touchX[1]) {
								slidingLeft = false;
							} else {
								slidingLeft = true;
							}
							int elapsed = (int) (dragX[2] - touchX[2]);
							int speed = (int) Math.abs(dragX[1] - touchX[1]) / elapsed;
							if (speed >= 3) {
								scrollTarget = listGap * 4;
							} else if (speed >= 2) {
								scrollTarget = listGap * 3;
							} else if (speed > 0) {
								scrollTarget = listGap * 2;
							}
							scrollCurrent = 0;
						}
						break;
					}
					// A release within 5 pixels of the press, inside the list area, counts as a
					// tap on a row.
					if (nearTouch(touchX, dragX, 5) && inRect(touchX, listRect)) {
						GameCanvas.soundPlayer.play(2);
						// A tap picks row (y - (listY - 40)) / listGap, both scaled by scaleY. Only
						// rows 0..22 exist, so only those reload the text.
						entryIndex = (byte) ((touchX[1] - (int) ((listY - 40) * GameCanvas.scaleY)) / (int) (listGap * GameCanvas.scaleY));
						if (entryIndex >= 0 && entryIndex < 23) {
							reloadText = true;
						}
					}
					break;
				case 13:
					// Ends a card drag. Dragging from the lower half (card row) to the upper half
					// (team row) adds the unit to the first empty slot; the reverse removes it.
					// Halves are taken on raw screen height.
					if (dragging) {
						dragging = false;
						if (touchX[1] > GameCanvas.screenHeight / 2) {
							if (dragX[1] < GameCanvas.screenHeight / 2) {
								for (int i = 0; i < this.placedSlots.length; i++) {
									if (this.placedSlots[i] < 0) {
										this.placedSlots[i] = dragIndex;
										break;
									}
								}
								for (int i = 0; i < slotData.length; i++) {
									if (slotData[i][0] == dragIndex) {
										slotData[i][1] = 1;
									}
								}
							}
						} else if (dragX[1] > GameCanvas.screenHeight / 2) {
							// Removal finds the unit's row in slotData, frees its card and clears
							// inTeam and slot on units.elementAt of that row, which relies on row
							// and unit order matching.
							for (int i = 0; i < this.placedSlots.length; i++) {
								if (this.placedSlots[i] == dragIndex) {
									for (int j = 0; j < slotData.length; j++) {
										if (slotData[j][0] == this.placedSlots[i]) {
											slotData[j][1] = 0;
											Unit unit = (Unit) GameCanvas.units.elementAt(j);
											unit.inTeam = false;
											this.placedSlots[i] = -1;
											unit.slot = -1;
											break;
										}
									}
									break;
								}
							}
							// One left-to-right pass closes the gap, because the hole moves along
							// with each shift. Example: [a, -1, c, d, e] becomes [a, c, d, e, -1].
							for (int i = 0; i < this.placedSlots.length; i++) {
								if (i < this.placedSlots.length - 1 && this.placedSlots[i] < 0
										&& this.placedSlots[i + 1] >= 0) {
									this.placedSlots[i] = this.placedSlots[i + 1];
									this.placedSlots[i + 1] = -1;
								}
							}
							// Re-marks the cards of all placed units as state 1 after the shift.
							for (int i = 0; i < slotData.length; i++) {
								for (int j = 0; j < this.placedSlots.length; j++) {
									if (slotData[i][0] == this.placedSlots[j]) {
										slotData[i][1] = 1;
										break;
									}
								}
							}
						}
					}
					// A tap (within 3 pixels) over the card row or the team row, 330 design pixels
					// either side of centre, opens the equipment screen for that unit.
					if (touchX[0] > (centerX - 330) * GameCanvas.scaleX && touchX[0] < (centerX + 330) * GameCanvas.scaleX
							&& (touchX[1] > (centerY + 35) * GameCanvas.scaleY
									&& touchX[1] < (centerY + 140) * GameCanvas.scaleY
									|| touchX[1] > (centerY - 110) * GameCanvas.scaleY
											&& touchX[1] < (centerY - 20) * GameCanvas.scaleY)
							&& nearTouch(touchX, dragX, 3)) {
						for (int i = 0; i < slotData.length; i++) {
							Unit unit = (Unit) GameCanvas.units.elementAt(i);
							if (slotData[i][1] == 1) {
								unit.inTeam = true;
								for (int j = 0; j < this.placedSlots.length; j++) {
									if (this.placedSlots[j] == unit.id) {
										unit.slot = (byte) j;
										break;
									}
								}
								break;
							}
						}
						// The lower half picks from the card row and the upper half from the team
						// row, each with its row's scaled start and column width.
						if (touchX[1] >= GameCanvas.screenHeight / 2) {
							pendingUnitId = (byte) pickListUnit((int) ((panelX - 60) * GameCanvas.scaleX),
									(int) (columnWidth * GameCanvas.scaleX), touchX[0]);
						} else {
							pendingUnitId = (byte) pickSlotUnit((int) (49.0F * GameCanvas.scaleX),
									(int) (149.0F * GameCanvas.scaleX), touchX[0]);
						}
						// Every placed unit's flags and slot number are written back before
						// fadeToState(14).
						if (pendingUnitId != -1) {
							for (int i = 0; i < slotData.length; i++) {
								Unit unit = (Unit) GameCanvas.units.elementAt(i);
								if (slotData[i][1] == 1) {
									unit.inTeam = true;
									for (int j = 0; j < this.placedSlots.length; j++) {
										if (this.placedSlots[j] == unit.id) {
											unit.slot = (byte) j;
										}
									}
								}
							}
							GameCanvas.fadeToState(14);
						}
					}
					// Flick on the card row, measured on x, gliding 2, 3 or 4 columns of
					// columnWidth.
					if (dragScroll == 1) {
						if (dragX[2] - touchX[2] < 500L) {
							if (dragX[0] > touchX[0]) {
								slidingLeft = false;
							} else {
								slidingLeft = true;
							}
							int elapsed = (int) (dragX[2] - touchX[2]);
							int speed = (int) Math.abs(dragX[0] - touchX[0]) / elapsed;
							if (speed >= 3) {
								scrollTarget = columnWidth * 4;
							} else if (speed >= 2) {
								scrollTarget = columnWidth * 3;
							} else if (speed > 0) {
								scrollTarget = columnWidth * 2;
							}
							scrollCurrent = 0;
						}
						break;
					}
					break;
				case 14:
					// Same flick as on the team screen, on the equipment strip in steps of
					// itemGap.
					if (dragScroll == 1) {
						if (dragX[2] - touchX[2] < 500L) {
							if (dragX[0] > touchX[0]) {
								slidingLeft = false;
							} else {
								slidingLeft = true;
							}
							int elapsed = (int) (dragX[2] - touchX[2]);
							int speed = (int) Math.abs(dragX[0] - touchX[0]) / elapsed;
							if (speed >= 3) {
								scrollTarget = itemGap * 4;
							} else if (speed >= 2) {
								scrollTarget = itemGap * 3;
							} else if (speed > 0) {
								scrollTarget = itemGap * 2;
							}
							scrollCurrent = 0;
						}
						break;
					}
					// Ends an equipment drag, split at y 320 in raw touch pixels: from the strip
					// below to the slots above equips the dragged item, from a slot down to the
					// strip unequips it.
					if (dragging) {
						dragging = false;
						if (touchX[1] > 320L) {
							if (dragX[1] < 320L) {
								// Equips for the shown tab. A current item goes back to the end of
								// the list as a new Item before the dragged one is read and
								// removed; appending first keeps dragIndex pointing at the dragged
								// item.
								if (this.selectedTab == 0 && GameCanvas.equippedWeapons.size() > 0
										&& dragIndex < GameCanvas.equippedWeapons.size()) {
									if (selectedUnit.equipIds[0] >= 0) {
										GameCanvas.equippedWeapons.add(new Item(selectedUnit.equipIds[0]));
									}
									selectedUnit.equipIds[0] = ((Item) GameCanvas.equippedWeapons.elementAt(dragIndex)).id;
									selectedUnit.equipment[0] = (Item) GameCanvas.equipmentList
											.elementAt(selectedUnit.equipIds[0]);
									GameCanvas.equippedWeapons.remove(dragIndex);
									break;
								}
								if (this.selectedTab == 1 && GameCanvas.equippedArmor.size() > 0
										&& dragIndex < GameCanvas.equippedArmor.size()) {
									if (selectedUnit.equipIds[1] >= 0) {
										GameCanvas.equippedArmor.add(new Item(selectedUnit.equipIds[1]));
									}
									selectedUnit.equipIds[1] = ((Item) GameCanvas.equippedArmor.elementAt(dragIndex)).id;
									selectedUnit.equipment[1] = (Item) GameCanvas.equipmentList
											.elementAt(selectedUnit.equipIds[1]);
									GameCanvas.equippedArmor.remove(dragIndex);
									break;
								}
								if (this.selectedTab == 2 && GameCanvas.equippedHats.size() > 0
										&& dragIndex < GameCanvas.equippedHats.size()) {
									if (selectedUnit.equipIds[2] >= 0) {
										GameCanvas.equippedHats.add(new Item(selectedUnit.equipIds[2]));
									}
									selectedUnit.equipIds[2] = ((Item) GameCanvas.equippedHats.elementAt(dragIndex)).id;
									selectedUnit.equipment[2] = (Item) GameCanvas.equipmentList
											.elementAt(selectedUnit.equipIds[2]);
									GameCanvas.equippedHats.remove(dragIndex);
									break;
								}
								if (this.selectedTab == 3 && GameCanvas.equippedBoots.size() > 0
										&& dragIndex < GameCanvas.equippedBoots.size()) {
									if (selectedUnit.equipIds[3] >= 0) {
										GameCanvas.equippedBoots.add(new Item(selectedUnit.equipIds[3]));
									}
									selectedUnit.equipIds[3] = ((Item) GameCanvas.equippedBoots.elementAt(dragIndex)).id;
									selectedUnit.equipment[3] = (Item) GameCanvas.equipmentList
											.elementAt(selectedUnit.equipIds[3]);
									GameCanvas.equippedBoots.remove(dragIndex);
								}
							}
							break;
						}
						// Unequipping uses slotIndex, the slot pressed to start the drag, and
						// returns the item to the end of that slot's list as a new Item.
						if (dragX[1] > 320L) {
							if (slotIndex == 0 && selectedUnit.equipment[0] != null) {
								GameCanvas.equippedWeapons.add(new Item(selectedUnit.equipment[0].id));
								selectedUnit.equipment[0] = null;
								selectedUnit.equipIds[0] = -1;
								break;
							}
							if (slotIndex == 1 && selectedUnit.equipment[1] != null) {
								GameCanvas.equippedArmor.add(new Item(selectedUnit.equipment[1].id));
								selectedUnit.equipment[1] = null;
								selectedUnit.equipIds[1] = -1;
								break;
							}
							if (slotIndex == 2 && selectedUnit.equipment[2] != null) {
								GameCanvas.equippedHats.add(new Item(selectedUnit.equipment[2].id));
								selectedUnit.equipment[2] = null;
								selectedUnit.equipIds[2] = -1;
								break;
							}
							if (slotIndex == 3 && selectedUnit.equipment[3] != null) {
								GameCanvas.equippedBoots.add(new Item(selectedUnit.equipment[3].id));
								selectedUnit.equipment[3] = null;
								selectedUnit.equipIds[3] = -1;
							}
						}
					}
					break;
				case 15:
					if (dragScroll == 1) {
						if (dragX[2] - touchX[2] < 500L) {
							if (dragX[0] > touchX[0]) {
								slidingLeft = false;
							} else {
								slidingLeft = true;
							}
							int elapsed = (int) (dragX[2] - touchX[2]);
							int speed = (int) Math.abs(dragX[0] - touchX[0]) / elapsed;
							if (speed >= 3) {
								scrollTarget = itemGap * 4;
							} else if (speed >= 2) {
								scrollTarget = itemGap * 3;
							} else if (speed > 0) {
								scrollTarget = itemGap * 2;
							}
							scrollCurrent = 0;
						}
						break;
					}
					// A tap on the item strip that was not a scroll moves the cursor; tapping the
					// cursor's item a second time goes to the price check.
					if (dragScroll != 2 && nearTouch(touchX, dragX, 5) && inRect(touchX, buttonRects[6])) {
						byte previous = shopIndex;
						// Column under the tap, counted from weaponListPosX - 45 plus viewOffsetX
						// in itemGap columns. Example at scale 1 and viewOffsetX 0: weaponListPosX
						// 125 and x 300 give (300 - 80) / 110 = 2.
						shopIndex = (byte) slotAt(weaponListPosX - 45 + GameCanvas.viewOffsetX, itemGap, touchX[0]);
						// 再次点击同一物品时购买
						if (lastTappedIndex == shopIndex) {
							// A price of 0 marks an item already owned, and owned items are not
							// bought. The index sums below follow the flat-table order given at
							// itemPrices.
							if (shopCategory == 0) {
								if (unitUnlocked[shopIndex]) {
									shopPrice = 0;
								} else {
									shopPrice = unitPrices[shopIndex];
								}
							} else if (shopCategory == 1) {
								if (itemOwned[shopIndex]) {
									shopPrice = 0;
								} else {
									shopPrice = itemPrices[shopIndex];
								}
							} else if (shopCategory == 2) {
								if (itemOwned[shopIndex + categoryCounts[1] + categoryCounts[4] + categoryCounts[3]]) {
									shopPrice = 0;
								} else {
									shopPrice = itemPrices[shopIndex + categoryCounts[1] + categoryCounts[4]
											+ categoryCounts[3]];
								}
							} else if (shopCategory == 3) {
								if (itemOwned[shopIndex + categoryCounts[1] + categoryCounts[4]]) {
									shopPrice = 0;
								} else {
									shopPrice = itemPrices[shopIndex + categoryCounts[1] + categoryCounts[4]];
								}
							} else if (shopCategory == 4) {
								if (itemOwned[shopIndex + categoryCounts[1]]) {
									shopPrice = 0;
								} else {
									shopPrice = itemPrices[shopIndex + categoryCounts[1]];
								}
							} else if (shopCategory == 5) {
								// In category 5, item 1 is treated as owned once
								// GameCanvas.hasSpecialItem is set.
								if (GameCanvas.hasSpecialItem && shopIndex == 1) {
									shopPrice = 0;
								} else {
									shopPrice = itemPrices[shopIndex + categoryCounts[1] + categoryCounts[2]
											+ categoryCounts[3] + categoryCounts[4]];
								}
							}
							// lastTappedIndex only ever holds an index that has already passed the
							// range check below. Reaching this point therefore means shopIndex was
							// valid for the lookups above.
							if (shopPrice > 0) {
								if (shopPrice <= GameCanvas.gold) {
									MainMidlet.postMessage(6);
									// purchasePending stops all further update() work once the purchase
									// goes ahead.
									purchasePending = true;
									break;
								}
								MainMidlet.postMessage(19);
							}
							break;
						}
						// A tap past the last item of the tab restores the previous cursor.
						if (shopCategory == 0) {
							if (shopIndex >= categoryCounts[0]) {
								shopIndex = previous;
							}
						} else if (shopCategory == 1) {
							if (shopIndex >= categoryCounts[1]) {
								shopIndex = previous;
							}
						} else if (shopCategory == 2) {
							if (shopIndex >= categoryCounts[2]) {
								shopIndex = previous;
							}
						} else if (shopCategory == 3) {
							if (shopIndex >= categoryCounts[3]) {
								shopIndex = previous;
							}
						} else if (shopCategory == 4) {
							if (shopIndex >= categoryCounts[4]) {
								shopIndex = previous;
							}
						} else if (shopCategory == 5 && shopIndex >= categoryCounts[5]) {
							shopIndex = previous;
						}
						lastTappedIndex = shopIndex;
						// Refreshes the details shown for the new cursor.
						selectShopEntry(shopCategory, shopIndex);
					}
					break;
				default:
					break;
				}
				// Release reset: drag modes are cleared and positions go to -1000 so inRect and
				// nearTouch fail until the next press.
				dragIcon = -1;
				dragScroll = -1;
				touch = false;
				touchMove[1] = -1000L;
				touchMove[0] = -1000L;
				touchX[1] = -1000L;
				touchX[0] = -1000L;
				dragX[1] = -1000L;
				dragX[0] = -1000L;
				if (messages != null && messages.size() > 0) {
					messages.removeAllElements();
				}
			} else if (ready) {
				// The first event of a gesture becomes the press point, and touchMove starts there
				// too, ready for drags to move it on.
				if (!touchStarted && messages != null && messages.size() > 0) {
					touchStarted = true;
					touchMove = touchX = (long[]) messages.elementAt(0);
				}
				// Latest point: the last queued event, or the press point itself.
				if (messages != null && messages.size() > 1) {
					dragX = (long[]) messages.lastElement();
				} else {
					dragX = touchX;
				}
				switch (GameCanvas.currentState) {
				case 3:
					// Menu presses are ignored during the switch animation and after one press has
					// been handled.
					if (!scrollLocked && !touch) {
						// The shown entry is read back from sprites2's frame, which the end of
						// update() sets after each switch.
						this.selectedTab = (byte) sprites2.getFrame();
						touch = true;
						// The sound button toggles music: enabling starts the player if it is not
						// playing and shows frame 0, disabling pauses it and shows frame 1. The
						// music object is created first when missing.
						if (inRect(touchX, soundRect)) {
							boolean enabled;
							if (GameCanvas.musicEnabled) {
								enabled = false;
							} else {
								enabled = true;
							}
							GameCanvas.musicEnabled = enabled;
							if (enabled) {
								sprites4.setFrame(0);
								if (game.music == null) {
									game.playMusic(false);
								}
								if (!game.music.player.isPlaying()) {
									game.music.player.start();
								}
								break;
							}
							sprites4.setFrame(1);
							if (game.music == null) {
								game.playMusic(false);
							}
							if (game.music.player.isPlaying()) {
								game.music.player.pause();
							}
							break;
						}
						// Previous entry with skips: below 0 wraps to 8, 7 becomes 5 and 1 becomes
						// 0. Together with the next button's skips, the cycle runs 0, 2, 3, 4, 5,
						// 8.
						if (inRect(touchX, prevRect)) {
							GameCanvas.soundPlayer.play(6);
							sprites2.playSequence(this.selectedTab + 9);
							sprites3.setPhase(0);
							sprites3.playSequence(this.selectedTab + 9);
							if (--this.selectedTab < 0) {
								this.selectedTab = 8;
							}
							if (this.selectedTab == 7) {
								this.selectedTab = 5;
							}
							if (this.selectedTab == 1) {
								this.selectedTab = 0;
							}
							scrollLocked = true;
							break;
						}
						// Next entry with skips: 9 wraps to 0, 6 becomes 8 and 1 becomes 2. Unlike
						// the previous button, sprites2 here plays the sequence of the new entry.
						if (inRect(touchX, nextRect)) {
							GameCanvas.soundPlayer.play(6);
							sprites3.setPhase(0);
							sprites3.playSequence(this.selectedTab + 9);
							if (++this.selectedTab >= 9) {
								this.selectedTab = 0;
							}
							if (this.selectedTab == 6) {
								this.selectedTab = 8;
							}
							if (this.selectedTab == 1) {
								this.selectedTab = 2;
							}
							sprites2.playSequence(this.selectedTab + 9);
							scrollLocked = true;
							break;
						}
						// Start acts on the shown entry: 0 and 1 open state 12, 2 state 11, 3
						// state 8, 4 state 6 and 5 state 15; 6 starts a VIEW intent on a store
						// search URI and 8 posts message 1.
						if (inRect(touchX, startRect)) {
							switch (this.selectedTab) {
							case 0:
								GameCanvas.fadeToState(12);
								break;
							case 1:
								GameCanvas.fadeToState(12);
								break;
							case 2:
								GameCanvas.fadeToState(11);
								break;
							case 3:
								GameCanvas.fadeToState(8);
								break;
							case 4:
								GameCanvas.fadeToState(6);
								break;
							case 5:
								GameCanvas.fadeToState(15);
								break;
							case 6: {
								Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
								Intent intent = new Intent("android.intent.action.VIEW", uri);
								MainMidlet.instance.startActivity(intent);
								break;
							}
							case 8:
								MainMidlet.postMessage(1);
								break;
							default:
								break;
							}
							break;
						}
						// Bottom-right corner, 140 by 130 design pixels. The lower 65 pixels go to
						// postMessage, 15 or 13 depending on smsStage. The rest of the corner makes
						// the other call.
						if (touchX[0] >= GameCanvas.screenWidth - GameCanvas.viewOffsetX - 140.0F * GameCanvas.scaleX
								&& touchX[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
								&& touchX[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 130.0F * GameCanvas.scaleY
								&& touchX[1] < GameCanvas.screenHeight - GameCanvas.viewOffsetY) {
							if (touchX[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 65.0F * GameCanvas.scaleY) {
								if (MainMidlet.smsStage == 1) {
									MainMidlet.postMessage(15);
									MainMidlet.useLevelSms = true;
									break;
								}
								MainMidlet.postMessage(13);
								MainMidlet.useLevelSms = true;
								break;
							}
							com.waps.a.a((Context) MainMidlet.instance).c(MainMidlet.instance);
						}
					}
					break;
				case 6:
					// On the page viewer, a 75 by 75 design-pixel corner at the bottom right
					// returns to the menu.
					if (touchX[0] > GameCanvas.screenWidth - GameCanvas.viewOffsetX - 75.0F * GameCanvas.scaleX
							&& touchX[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
							&& touchX[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 75.0F * GameCanvas.scaleY
							&& touchX[1] < GameCanvas.screenHeight - GameCanvas.viewOffsetY) {
						GameCanvas.soundPlayer.play(2);
						GameCanvas.fadeToState(3);
					}
					break;
				case 8:
					if (inRect(touchX, backRect) && !touch) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						GameCanvas.fadeToState(3);
					}
					break;
				case 10:
					// State 10 returns to the menu on any press.
					if (!touch) {
						GameCanvas.soundPlayer.play(2);
						touch = true;
						GameCanvas.fadeToState(3);
					}
					break;
				case 11:
					if (inRect(touchX, backRect) && !touch) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						GameCanvas.fadeToState(3);
						break;
					}
					if (inRect(touchX, textRect)) {
						// The text scrolls only with more than one queued event and more than 5
						// lines. Example with viewOffsetY 0, line height 30 and 20 lines:
						// textScrollY stays between 436 - 600 = -164 and 260.
						if (messages != null && messages.size() > 1 && textLines.length > 5) {
							textScrollY += (int) (dragX[1] - touchMove[1]);
							if (textScrollY >= GameCanvas.viewOffsetY + 260) {
								textScrollY = GameCanvas.viewOffsetY + 260;
							} else if (textScrollY < GameCanvas.viewOffsetY + 436 - TextRenderer.lineHeight() * textLines.length) {
								textScrollY = GameCanvas.viewOffsetY + 436 - TextRenderer.lineHeight() * textLines.length;
							}
							touchMove = dragX;
						}
						break;
					}
					if (inRect(touchX, listRect) && messages != null && messages.size() > 1) {
						// A new drag stops any running glide by marking it as done.
						scrollTarget = scrollCurrent;
						if (dragScroll == -1) {
							// Follows the finger within limits; with designHeight 480 and listGap
							// 80 the lower limit is 480 - 1840 = -1360. Over 20 pixels of vertical
							// travel switches to mode 1, after which the list follows unclamped
							// until the glide step clamps it.
							listY += (int) (dragX[1] - touchMove[1]);
							if (listY < GameCanvas.designHeight - listGap * 23) {
								listY = GameCanvas.designHeight - listGap * 23;
							}
							if (listY >= GameCanvas.viewOffsetY + 180) {
								listY = GameCanvas.viewOffsetY + 140 + 40;
							}
							touchMove = dragX;
							if (Math.abs(dragX[1] - touchX[1]) > 20L) {
								dragScroll = 1;
							}
						}
						if (dragScroll == 1) {
							listY += (int) (dragX[1] - touchMove[1]);
							touchMove = dragX;
						}
					}
					break;
				case 12:
					// Top-right area, 110 by 60 design pixels, confirms the chosen level.
					if (!touch && touchX[0] > GameCanvas.screenWidth - GameCanvas.viewOffsetX - 110.0F * GameCanvas.scaleX
							&& touchX[1] < 60.0F * GameCanvas.scaleY + GameCanvas.viewOffsetY
							&& touchX[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
							&& touchX[1] > GameCanvas.viewOffsetY) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						// The chosen level and difficulty are published before fadeToState(13).
						GameCanvas.selectedLevel = mapCode[2] + mapCode[3] * 3;
						GameCanvas.difficulty = mapCode[1];
						GameCanvas.fadeToState(13);
					} else if (!touch && inRect(touchX, buttonRects[0])) {
						touch = true;
						if (mapCode[1] != 0) {
							GameCanvas.soundPlayer.play(2);
							mapCode[1] = 0;
						}
					} else if (!touch && inRect(touchX, buttonRects[1])) {
						touch = true;
						if (mapCode[1] != 1) {
							GameCanvas.soundPlayer.play(2);
							mapCode[1] = 1;
						}
					} else if (!touch && inRect(touchX, buttonRects[2])) {
						// Difficulty 2 needs levelStars[level] of at least 2, and difficulty 3
						// needs exactly 3. The lock frames drawn in render() follow the same
						// tests.
						if (GameCanvas.levelStars[mapCode[2] + mapCode[3] * 3] >= 2) {
							touch = true;
							if (mapCode[1] != 2) {
								GameCanvas.soundPlayer.play(2);
								mapCode[1] = 2;
							}
						}
					} else if (!touch && inRect(touchX, buttonRects[3])) {
						if (GameCanvas.levelStars[mapCode[2] + mapCode[3] * 3] == 3) {
							touch = true;
							if (mapCode[1] != 3) {
								GameCanvas.soundPlayer.play(2);
								mapCode[1] = 3;
							}
						}
					} else if (!touch && inRect(touchX, buttonRects[7])) {
						touch = true;
						if (mapCode[2] != 0) {
							GameCanvas.soundPlayer.play(2);
							mapCode[2] = 0;
							mapCode[1] = 0;
							mapDirty = true;
						}
					} else if (!touch && inRect(touchX, buttonRects[8]) && GameCanvas.unlockedLevels[mapCode[3] * 3 + 1] != 0) {
						touch = true;
						if (mapCode[2] != 1) {
							GameCanvas.soundPlayer.play(2);
							mapCode[2] = 1;
							mapCode[1] = 0;
							mapDirty = true;
						}
					} else if (!touch && inRect(touchX, buttonRects[9]) && GameCanvas.unlockedLevels[mapCode[3] * 3 + 2] != 0) {
						touch = true;
						// Level 2 of chapter 0 also needs rewards[0]. Without it a message is
						// posted (22 or 20, by smsStageAlt) and update() returns at once, skipping
						// the map reload and the glide step.
						if (GameCanvas.rewards[0] == 0 && mapCode[3] == 0) {
							if (MainMidlet.smsStageAlt == 1) {
								MainMidlet.postMessage(22);
								MainMidlet.useLevelSms = false;
								return;
							}
							MainMidlet.postMessage(20);
							MainMidlet.useLevelSms = false;
							return;
						}
						if (mapCode[2] != 2) {
							GameCanvas.soundPlayer.play(2);
							mapCode[2] = 2;
							mapCode[1] = 0;
							mapDirty = true;
						}
					} else if (!touch && inRect(touchX, buttonRects[5])) {
						touch = true;
						if (mapCode[3] > 0) {
							mapCode[3]--;
							mapCode[2] = 0;
							mapCode[1] = 0;
							mapDirty = true;
							GameCanvas.soundPlayer.play(2);
						}
					} else if (!touch && touchX[0] < 100.0F * GameCanvas.scaleX + GameCanvas.viewOffsetX
							&& touchX[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 70.0F * GameCanvas.scaleY
							&& touchX[0] > GameCanvas.viewOffsetX && touchX[1] > GameCanvas.viewOffsetY) {
						// This 100 by 70 design-pixel area at the bottom left of the view is the
						// next-chapter button.
						touch = true;
						// Going to the next chapter needs chapter < 4 and a non-zero unlockedLevels
						// entry for that chapter's first level.
						if (mapCode[3] < 4 && GameCanvas.unlockedLevels[(mapCode[3] + 1) * 3] != 0) {
							GameCanvas.soundPlayer.play(2);
							mapCode[3]++;
							mapCode[2] = 0;
							mapCode[1] = 0;
							mapDirty = true;
						}
					} else if (!touch && inRect(touchX, backRect)) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						GameCanvas.fadeToState(3);
					} else if (!touch && touchX[0] > GameCanvas.viewOffsetX + 150.0F * GameCanvas.scaleX
							&& touchX[0] < GameCanvas.viewOffsetX + 220.0F * GameCanvas.scaleX
							&& touchX[1] > GameCanvas.viewOffsetY + 10.0F * GameCanvas.scaleY
							&& touchX[1] < GameCanvas.viewOffsetY + 80.0F * GameCanvas.scaleY) {
						// A press in this 70 by 70 area near the top left is only latched, so it
						// triggers nothing else.
						touch = true;
					}
					// Swaps the map for the new level, recycling the old bitmap first; level 14
					// reuses the image of level 13.
					if (mapDirty) {
						mapDirty = false;
						if (!mapImage.getBitmap().isRecycled()) {
							mapImage.getBitmap().recycle();
							mapImage.release();
							mapImage = null;
						}
						if (mapImage == null) {
							if (mapCode[2] + mapCode[3] * 3 == 14) {
								mapImage = GameImage.load("battleMap13");
								break;
							}
							mapImage = GameImage.load("battleMap" + (mapCode[2] + mapCode[3] * 3));
						}
					}
					break;
				case 13:
					// Leaving by back, start or shop first writes inTeam and slot to each unit
					// whose card is in the team, so later screens see the team.
					if (!touch && inRect(touchX, backRect)) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						for (int i = 0; i < slotData.length; i++) {
							Unit unit = (Unit) GameCanvas.units.elementAt(i);
							if (slotData[i][1] == 1) {
								unit.inTeam = true;
								for (int j = 0; j < this.placedSlots.length; j++) {
									if (this.placedSlots[j] == unit.id) {
										unit.slot = (byte) j;
									}
								}
							}
						}
						GameCanvas.fadeToState(12);
					} else if (!touch && touchX[0] > GameCanvas.screenWidth - GameCanvas.viewOffsetX - 110.0F * GameCanvas.scaleX
							&& touchX[1] < 60.0F * GameCanvas.scaleY + GameCanvas.viewOffsetY
							&& touchX[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
							&& touchX[1] > GameCanvas.viewOffsetY) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						for (int i = 0; i < slotData.length; i++) {
							Unit unit = (Unit) GameCanvas.units.elementAt(i);
							if (slotData[i][1] == 1) {
								unit.inTeam = true;
								for (int j = 0; j < this.placedSlots.length; j++) {
									if (this.placedSlots[j] == unit.id) {
										unit.slot = (byte) j;
									}
								}
							}
						}
						// The first level on difficulty 0 goes through postMessage(7) instead of
						// fadeToState(16).
						if (GameCanvas.selectedLevel == 0 && mapCode[1] == 0) {
							MainMidlet.postMessage(7);
						} else {
							GameCanvas.fadeToState(16);
						}
					} else if (!touch && touchX[0] > GameCanvas.screenWidth - GameCanvas.viewOffsetX - 120.0F * GameCanvas.scaleX
							&& touchX[0] < GameCanvas.screenWidth
							&& touchX[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 80.0F * GameCanvas.scaleY
							&& touchX[1] < GameCanvas.screenHeight) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						for (int i = 0; i < slotData.length; i++) {
							Unit unit = (Unit) GameCanvas.units.elementAt(i);
							if (slotData[i][1] == 1) {
								unit.inTeam = true;
								for (int j = 0; j < this.placedSlots.length; j++) {
									if (this.placedSlots[j] == unit.id) {
										unit.slot = (byte) j;
									}
								}
							}
						}
						GameCanvas.fadeToState(15);
					} else if (touchX[0] > (centerX - 330) * GameCanvas.scaleX && touchX[0] < (centerX + 330) * GameCanvas.scaleX
							&& touchX[1] > (centerY + 35) * GameCanvas.scaleY && touchX[1] < (centerY + 140) * GameCanvas.scaleY) {
						scrollTarget = scrollCurrent;
						if (messages != null && messages.size() > 1 && dragScroll == -1) {
							panelX += (int) (dragX[0] - touchMove[0]);
							if (panelX < GameCanvas.designWidth - 40 - GameCanvas.units.size() * columnWidth) {
								panelX = GameCanvas.designWidth - 40 - GameCanvas.units.size() * columnWidth;
							}
							if (panelX >= 138) {
								panelX = 138;
							}
							touchMove = dragX;
							if (Math.abs(dragX[1] - touchX[1]) > 20L) {
								dragIndex = (byte) pickListUnit(
										(int) ((GameCanvas.screenWidth > GameCanvas.designWidth ? panelX - 60 + GameCanvas.viewOffsetX : panelX - 60)
												* GameCanvas.scaleX),
										(int) (columnWidth * GameCanvas.scaleX), touchX[0]);
								if (dragIndex >= 0) {
									dragScroll = 2;
									dragging = true;
								}
							} else if (Math.abs(dragX[0] - touchX[0]) > 30L) {
								dragScroll = 1;
							}
						}
					} else if (!touch && touchX[0] > 150.0F * GameCanvas.scaleX && touchX[0] < 220.0F * GameCanvas.scaleX
							&& touchX[1] > 10.0F * GameCanvas.scaleY && touchX[1] < 80.0F * GameCanvas.scaleY) {
						touch = true;
					} else if (touchX[1] > 120.0F * GameCanvas.scaleY && touchX[1] < centerY * GameCanvas.scaleY) {
						for (int i = 0; i < 5; i++) {
							if (touchX[0] > (centerX - 351 + i * 149) * GameCanvas.scaleX
									&& touchX[0] < (centerX - 351 + 149 + i * 149) * GameCanvas.scaleX) {
								if (this.placedSlots[i] >= 0
										&& (Math.abs(dragX[0] - touchX[0]) > 20L || Math.abs(dragX[1] - touchX[1]) > 20L)) {
									dragging = true;
									dragIndex = this.placedSlots[i];
								}
								break;
							}
						}
					}
					// In scroll mode the card row follows the finger without limits; the glide
					// step clamps it.
					if (dragScroll == 1) {
						panelX += (int) (dragX[0] - touchMove[0]);
						touchMove = dragX;
						break;
					}
					if (dragScroll != 2) {}
					break;
				case 14:
					if (!touch && inRect(touchX, backRect)) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						GameCanvas.saveGame();
						GameCanvas.fadeToState(13);
						break;
					}
					if (!touch && inRect(touchX, buttonRects[0])) {
						touch = true;
						// Acts only above id 0; if no lower unit is unlocked, the selection stays.
						if (selectedUnit.id > 0) {
							GameCanvas.soundPlayer.play(2);
							// Walks down from the current unit to the nearest unlocked one. Unit
							// ids must equal their index in GameCanvas.units, because pendingUnitId
							// is used both ways. A unit is left behind above, so hasNext is simply
							// set.
							for (int i = pendingUnitId; i > 0; i--) {
								Unit unit = (Unit) GameCanvas.units.elementAt(i - 1);
								if (unit.unlocked) {
									pendingUnitId = unit.id;
									hasNext = true;
									selectedUnit = unit;
									break;
								}
							}
							linkEquipment(selectedUnit);
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[1])) {
						touch = true;
						// Next unit: the first unlocked id above pendingUnitId, after which
						// hasNext is recounted from the new id. The loops read units up to index
						// 11.
						if (selectedUnit.id < 11) {
							for (int i = pendingUnitId; i < 11; i++) {
								Unit unit = (Unit) GameCanvas.units.elementAt(i + 1);
								if (unit.unlocked) {
									GameCanvas.soundPlayer.play(2);
									pendingUnitId = unit.id;
									selectedUnit = unit;
									break;
								}
							}
							int i = pendingUnitId;
							int remaining = 0;
							for (; i < 11; i++) {
								remaining = ((Unit) GameCanvas.units.elementAt(i + 1)).unlocked ? remaining + 1 : remaining;
							}
							if (remaining > 0) {
								hasNext = true;
							} else {
								hasNext = false;
							}
							linkEquipment(selectedUnit);
						}
						break;
					}
					// Tab buttons 2..5 pick which list, 0..3, the strip shows and receives drops.
					if (!touch && inRect(touchX, buttonRects[2])) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						if (this.selectedTab != 0) {
							this.selectedTab = 0;
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[3])) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						if (this.selectedTab != 1) {
							this.selectedTab = 1;
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[4])) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						if (this.selectedTab != 2) {
							this.selectedTab = 2;
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[5])) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						if (this.selectedTab != 3) {
							this.selectedTab = 3;
						}
						break;
					}
					// Slot buttons 6..9 select equipped slot 0..3 and its list; a filled slot
					// starts dragging its icon, so dropping it on the strip unequips it.
					if (!touch && inRect(touchX, buttonRects[6])) {
						touch = true;
						slotIndex = 0;
						if (this.selectedTab != 0) {
							this.selectedTab = 0;
						}
						if (selectedUnit.equipment[0] != null) {
							dragging = true;
							dragIcon = selectedUnit.equipment[0].icon;
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[7])) {
						touch = true;
						slotIndex = 1;
						if (this.selectedTab != 1) {
							this.selectedTab = 1;
						}
						if (selectedUnit.equipment[1] != null) {
							dragging = true;
							dragIcon = selectedUnit.equipment[1].icon;
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[8])) {
						touch = true;
						slotIndex = 2;
						if (this.selectedTab != 2) {
							this.selectedTab = 2;
						}
						if (selectedUnit.equipment[2] != null) {
							dragging = true;
							dragIcon = selectedUnit.equipment[2].icon;
						}
						break;
					}
					if (!touch && inRect(touchX, buttonRects[9])) {
						touch = true;
						slotIndex = 3;
						if (this.selectedTab != 3) {
							this.selectedTab = 3;
						}
						if (selectedUnit.equipment[3] != null) {
							dragging = true;
							dragIcon = selectedUnit.equipment[3].icon;
						}
						break;
					}
					// Press on the strip: horizontal moves scroll weaponListPosX, limited by the
					// shown list's size. Example: designWidth 800, viewOffsetX 0, 8 items and
					// itemGap 110 give a left limit of 800 - 20 - 880 = -100. Over 30 pixels
					// sideways makes a scroll; otherwise over 20 pixels vertically picks up the
					// item under the press.
					if (inRect(touchX, buttonRects[10])) {
						if (messages != null && messages.size() > 1) {
							scrollTarget = scrollCurrent;
							if (dragScroll == -1) {
								weaponListPosX += (int) (dragX[0] - touchMove[0]);
								int size;
								if (this.selectedTab == 0) {
									size = GameCanvas.equippedWeapons.size();
								} else if (this.selectedTab == 1) {
									size = GameCanvas.equippedArmor.size();
								} else if (this.selectedTab == 2) {
									size = GameCanvas.equippedHats.size();
								} else if (this.selectedTab == 3) {
									size = GameCanvas.equippedBoots.size();
								} else {
									size = 0;
								}
								if (weaponListPosX < GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2 - itemGap * size) {
									weaponListPosX = GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2 - size * itemGap;
								}
								if (weaponListPosX >= 125) {
									weaponListPosX = 125;
								}
								touchMove = dragX;
								if (Math.abs(dragX[0] - touchX[0]) > 30L) {
									dragScroll = 1;
								} else if (Math.abs(dragX[1] - touchX[1]) > 20L) {
									// The item under the press, in itemGap columns from
									// weaponListPosX - 45, with viewOffsetX added on screens wider
									// than the design.
									dragIndex = (byte) slotAt(GameCanvas.screenWidth > GameCanvas.designWidth
											? weaponListPosX - 45 + GameCanvas.viewOffsetX
											: weaponListPosX - 45, itemGap, touchX[0]);
									if (dragIndex >= 0) {
										if (this.selectedTab == 0 && dragIndex < GameCanvas.equippedWeapons.size()) {
											dragIcon = ((Item) GameCanvas.equippedWeapons.elementAt(dragIndex)).icon;
										} else if (this.selectedTab == 1 && dragIndex < GameCanvas.equippedArmor.size()) {
											dragIcon = ((Item) GameCanvas.equippedArmor.elementAt(dragIndex)).icon;
										} else if (this.selectedTab == 2 && dragIndex < GameCanvas.equippedHats.size()) {
											dragIcon = ((Item) GameCanvas.equippedHats.elementAt(dragIndex)).icon;
										} else if (this.selectedTab == 3 && dragIndex < GameCanvas.equippedBoots.size()) {
											dragIcon = ((Item) GameCanvas.equippedBoots.elementAt(dragIndex)).icon;
										}
										dragScroll = 2;
										dragging = true;
									}
								}
							}
							if (dragScroll == 1) {
								weaponListPosX += (int) (dragX[0] - touchMove[0]);
								touchMove = dragX;
							}
						}
						break;
					}
					if (!touch && touchX[0] > GameCanvas.viewOffsetX + 150.0F * GameCanvas.scaleX
							&& touchX[0] < GameCanvas.viewOffsetX + 220.0F * GameCanvas.scaleX
							&& touchX[1] > GameCanvas.viewOffsetY + 10.0F * GameCanvas.scaleY
							&& touchX[1] < GameCanvas.viewOffsetY + 80.0F * GameCanvas.scaleY) {
						touch = true;
					}
					break;
				case 15:
					if (inRect(touchX, backRect) && !touch) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						// Back returns to state 13 when the shop was opened from there, and to
						// fadeToState(3) otherwise.
						if (GameCanvas.previousState == 13) {
							GameCanvas.fadeToState(13);
							break;
						}
						GameCanvas.fadeToState(3);
						break;
					}
					// Tab buttons 0..5: switching resets the cursor and the tap memory to item 0,
					// scrolls the strip home and reloads the details.
					if (inRect(touchX, buttonRects[0]) && !touch && shopCategory != 0) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						shopCategory = 0;
						shopIndex = 0;
						lastTappedIndex = 0;
						weaponListPosX = 125;
						selectShopEntry(shopCategory, shopIndex);
						break;
					}
					if (inRect(touchX, buttonRects[1]) && !touch && shopCategory != 1) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						shopCategory = 1;
						shopIndex = 0;
						lastTappedIndex = 0;
						weaponListPosX = 125;
						selectShopEntry(shopCategory, shopIndex);
						break;
					}
					if (inRect(touchX, buttonRects[2]) && !touch && shopCategory != 2) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						shopCategory = 2;
						shopIndex = 0;
						lastTappedIndex = 0;
						weaponListPosX = 125;
						selectShopEntry(shopCategory, shopIndex);
						break;
					}
					if (inRect(touchX, buttonRects[3]) && !touch && shopCategory != 3) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						shopCategory = 3;
						// Cleared first, because selectShopEntry only assigns textLines when it
						// finds a match.
						textLines = null;
						shopIndex = 0;
						lastTappedIndex = 0;
						weaponListPosX = 125;
						selectShopEntry(shopCategory, shopIndex);
						break;
					}
					if (inRect(touchX, buttonRects[4]) && !touch && shopCategory != 4) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						shopCategory = 4;
						textLines = null;
						shopIndex = 0;
						lastTappedIndex = 0;
						weaponListPosX = 125;
						selectShopEntry(shopCategory, shopIndex);
						break;
					}
					if (inRect(touchX, buttonRects[5]) && !touch && shopCategory != 5) {
						touch = true;
						GameCanvas.soundPlayer.play(2);
						textLines = null;
						shopCategory = 5;
						shopIndex = 0;
						lastTappedIndex = 0;
						weaponListPosX = 125;
						selectShopEntry(shopCategory, shopIndex);
						break;
					}
					// Strip scrolling in the shop, limited by the tab's item count; a sideways
					// move over 20 pixels makes it a scroll. There is no item drag here, so a tap
					// is resolved on release.
					if (inRect(touchX, buttonRects[6])) {
						if (messages != null && messages.size() > 1) {
							scrollTarget = scrollCurrent;
							if (dragScroll == -1) {
								weaponListPosX += (int) (dragX[0] - touchMove[0]);
								if (weaponListPosX < GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2
										- categoryCounts[shopCategory] * itemGap) {
									weaponListPosX = GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2
											- categoryCounts[shopCategory] * itemGap;
								}
								if (weaponListPosX >= 125) {
									weaponListPosX = 125;
								}
								touchMove = dragX;
								if (Math.abs(dragX[0] - touchX[0]) > 20L) {
									dragScroll = 1;
								}
							}
							if (dragScroll == 1) {
								weaponListPosX += (int) (dragX[0] - touchMove[0]);
								touchMove = dragX;
							}
						}
						break;
					}
					// Bottom-right bar, 280 by 65 design pixels: its right half posts message 15
					// or 13 by smsStage, its left half makes the other call.
					if (!touch && touchX[0] >= GameCanvas.screenWidth - GameCanvas.viewOffsetX - 280.0F * GameCanvas.scaleX
							&& touchX[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
							&& touchX[1] > GameCanvas.screenHeight - GameCanvas.viewOffsetY - 65.0F * GameCanvas.scaleY
							&& touchX[1] < GameCanvas.screenHeight - GameCanvas.viewOffsetY) {
						touch = true;
						if (touchX[0] > GameCanvas.screenWidth - GameCanvas.viewOffsetX - 140.0F * GameCanvas.scaleX) {
							if (MainMidlet.smsStage == 1) {
								MainMidlet.postMessage(15);
								MainMidlet.useLevelSms = true;
								break;
							}
							MainMidlet.postMessage(13);
							MainMidlet.useLevelSms = true;
							break;
						}
						com.waps.a.a((Context) MainMidlet.instance).c(MainMidlet.instance);
						break;
					}
					// A 100 by 80 area at the top right posts the same message as the right half
					// of that bar.
					if (!touch && touchX[0] >= GameCanvas.screenWidth - GameCanvas.viewOffsetX - 100.0F * GameCanvas.scaleX
							&& touchX[0] < GameCanvas.screenWidth - GameCanvas.viewOffsetX
							&& touchX[1] >= GameCanvas.viewOffsetY
							&& touchX[1] < GameCanvas.viewOffsetY + 80.0F * GameCanvas.scaleY) {
						touch = true;
						if (MainMidlet.smsStage == 1) {
							MainMidlet.postMessage(15);
							MainMidlet.useLevelSms = true;
							break;
						}
						MainMidlet.postMessage(13);
						MainMidlet.useLevelSms = true;
					}
					break;
				default:
					break;
				}
			}
			// 惯性滑动
			switch (GameCanvas.currentState) {
			case 11:
				// Glide: steps of 30, 15, 5 and 1 while the remainder is above 50, 30, 10 and 1,
				// so motion slows as it nears the target. Example: target 320 moves 30 nine times
				// to 270, then 15, 15, 5, 5 and nine steps of 1, ending at 319.
				if (scrollCurrent < scrollTarget) {
					if (scrollTarget - scrollCurrent > 50) {
						scrollCurrent += 30;
						if (!slidingLeft) {
							listY += 30;
						} else {
							listY -= 30;
						}
					} else if (scrollTarget - scrollCurrent > 30) {
						scrollCurrent += 15;
						if (!slidingLeft) {
							listY += 15;
						} else {
							listY -= 15;
						}
					} else if (scrollTarget - scrollCurrent > 10) {
						scrollCurrent += 5;
						if (!slidingLeft) {
							listY += 5;
						} else {
							listY -= 5;
						}
					} else if (scrollTarget - scrollCurrent > 1) {
						scrollCurrent++;
						if (!slidingLeft) {
							listY++;
						} else {
							listY--;
						}
					}
				} else {
					scrollCurrent = scrollTarget;
				}
				// The limits are applied each tick, so an unclamped scroll-mode drag is pulled
				// back here.
				if (listY < GameCanvas.designHeight - listGap * 23) {
					listY = GameCanvas.designHeight - listGap * 23;
				}
				if (listY >= GameCanvas.viewOffsetY + 140 + 40) {
					listY = GameCanvas.viewOffsetY + 140 + 40;
				}
				break;
			case 13:
				if (scrollCurrent < scrollTarget) {
					if (scrollTarget - scrollCurrent > 50) {
						scrollCurrent += 30;
						if (!slidingLeft) {
							panelX += 30;
						} else {
							panelX -= 30;
						}
					} else if (scrollTarget - scrollCurrent > 30) {
						scrollCurrent += 15;
						if (!slidingLeft) {
							panelX += 15;
						} else {
							panelX -= 15;
						}
					} else if (scrollTarget - scrollCurrent > 10) {
						scrollCurrent += 5;
						if (!slidingLeft) {
							panelX += 5;
						} else {
							panelX -= 5;
						}
					} else if (scrollTarget - scrollCurrent > 1) {
						scrollCurrent++;
						if (!slidingLeft) {
							panelX++;
						} else {
							panelX--;
						}
					}
				} else {
					scrollCurrent = scrollTarget;
				}
				if (panelX < GameCanvas.designWidth - 40 - GameCanvas.viewOffsetX - GameCanvas.units.size() * columnWidth) {
					panelX = GameCanvas.designWidth - 40 - GameCanvas.viewOffsetX - GameCanvas.units.size() * columnWidth;
				}
				if (panelX >= 138) {
					panelX = 138;
				}
				break;
			case 14:
				if (scrollCurrent < scrollTarget) {
					if (scrollTarget - scrollCurrent > 50) {
						scrollCurrent += 30;
						if (!slidingLeft) {
							weaponListPosX += 30;
						} else {
							weaponListPosX -= 30;
						}
					} else if (scrollTarget - scrollCurrent > 30) {
						scrollCurrent += 15;
						if (!slidingLeft) {
							weaponListPosX += 15;
						} else {
							weaponListPosX -= 15;
						}
					} else if (scrollTarget - scrollCurrent > 10) {
						scrollCurrent += 5;
						if (!slidingLeft) {
							weaponListPosX += 5;
						} else {
							weaponListPosX -= 5;
						}
					} else if (scrollTarget - scrollCurrent > 1) {
						scrollCurrent++;
						if (!slidingLeft) {
							weaponListPosX++;
						} else {
							weaponListPosX--;
						}
					}
				} else {
					scrollCurrent = scrollTarget;
				}
				// The strip's left limit uses the size of the list in the shown tab.
				if (this.selectedTab == 0) {
					listSize = GameCanvas.equippedWeapons.size();
				} else if (this.selectedTab == 1) {
					listSize = GameCanvas.equippedArmor.size();
				} else if (this.selectedTab == 2) {
					listSize = GameCanvas.equippedHats.size();
				} else if (this.selectedTab == 3) {
					listSize = GameCanvas.equippedBoots.size();
				}
				if (weaponListPosX < GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2 - itemGap * listSize) {
					weaponListPosX = GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2 - listSize * itemGap;
				}
				if (weaponListPosX >= 125) {
					weaponListPosX = 125;
				}
				break;
			case 15:
				if (scrollCurrent < scrollTarget) {
					if (scrollTarget - scrollCurrent > 50) {
						scrollCurrent += 30;
						if (!slidingLeft) {
							weaponListPosX += 30;
						} else {
							weaponListPosX -= 30;
						}
					} else if (scrollTarget - scrollCurrent > 30) {
						scrollCurrent += 15;
						if (!slidingLeft) {
							weaponListPosX += 15;
						} else {
							weaponListPosX -= 15;
						}
					} else if (scrollTarget - scrollCurrent > 10) {
						scrollCurrent += 5;
						if (!slidingLeft) {
							weaponListPosX += 5;
						} else {
							weaponListPosX -= 5;
						}
					} else if (scrollTarget - scrollCurrent > 1) {
						scrollCurrent++;
						if (!slidingLeft) {
							weaponListPosX++;
						} else {
							weaponListPosX--;
						}
					}
				} else {
					scrollCurrent = scrollTarget;
				}
				if (weaponListPosX < GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2
						- categoryCounts[shopCategory] * itemGap) {
					weaponListPosX = GameCanvas.designWidth - 20 - GameCanvas.viewOffsetX * 2
							- categoryCounts[shopCategory] * itemGap;
				}
				if (weaponListPosX >= 125) {
					weaponListPosX = 125;
				}
				break;
			default:
				break;
			}
			// When the switch animation ends at phase 1, the menu shows the new entry and render()
			// starts fading the old one out.
			if (scrollLocked && sprites3.isDone() && sprites3.getPhase() == 1) {
				sprites2.setFrame(this.selectedTab);
				fadingOut = true;
			}
		}
	}

	/**
	 * Builds the assets of sceneId in five stages, one per event. Later stages rely on earlier
	 * ones: sceneId 6 fills buttonRects[7..9] at event 90 into the array made at event 70, sceneId
	 * 11 copies bounds at event 70 from the sprites1 made at event 10, and sceneId 8 reads
	 * pendingUnitId at event 90. Event and sceneId pairs without a case load nothing.
	 */
	@Override
	public final void loadStep(int event) {
		switch (event) {
		case 10:
			switch (sceneId) {
			case 1:
				backgrounds[0] = GameImage.load("screenshoot0");
				backgrounds[1] = GameImage.load("screenshoot1");
				backgrounds[2] = GameImage.load("screenshoot2");
				backgrounds[3] = GameImage.load("screenshoot3");
				break;
			case 2:
				sprites1 = new Animation(game.menuArchive, (short) 3);
				break;
			case 4:
				mapImage = GameImage.load("help");
				break;
			case 5: {
				sprites1 = new Animation(game.menuArchive, (short) 8);
				// Frame 1 bounds become the text area and frame 0 the list area; reloadText makes
				// render() read the text of entry 0 on its first frame.
				sprites1.copyBounds(textRect, 1);
				sprites1.copyBounds(listRect, 0);
				reloadText = true;
				textScrollY = GameCanvas.screenHeight / 2 + 22;
				break;
			}
			case 6:
				// The level's map is loaded only if none is held; the mapDirty set here is cleared
				// at event 50.
				mapDirty = true;
				if (mapImage == null) {
					if (mapCode[2] + mapCode[3] * 3 == 14) {
						mapImage = GameImage.load("battleMap13");
					} else {
						mapImage = GameImage.load("battleMap" + (mapCode[2] + mapCode[3] * 3));
					}
				}
				break;
			case 7:
				// Card row clip: from 40 pixels right of the view's left edge, y 280, 120 high and
				// 80 narrower than the view.
				cardListClip[0] = (short) (GameCanvas.viewOffsetX + 40);
				cardListClip[1] = 280;
				cardListClip[2] = (short) (GameCanvas.designWidth - GameCanvas.viewOffsetX * 2 - 80);
				cardListClip[3] = 120;
				sprites1 = new Animation(game.menuArchive, (short) 0);
				break;
			case 8:
				backgrounds[0] = GameImage.load("background1-0");
				backgrounds[1] = GameImage.load("background1-1");
				backgrounds[2] = GameImage.load("background1-2");
				backgrounds[3] = GameImage.load("background1-3");
				break;
			case 9: {
				sprites1 = new Animation(game.menuArchive, (short) 38);
				sprites1.setAnimating(false);
				// Eight rectangles from frames 4..11: entries 0..5 are the shop tab buttons and
				// entry 6 the item strip.
				int[] dims = { 8, 4 };
				buttonRects = (int[][]) Array.newInstance(int.class, dims);
				sprites1.copyBounds(buttonRects[0], 4);
				sprites1.copyBounds(buttonRects[1], 5);
				sprites1.copyBounds(buttonRects[2], 6);
				sprites1.copyBounds(buttonRects[3], 7);
				sprites1.copyBounds(buttonRects[4], 8);
				sprites1.copyBounds(buttonRects[5], 9);
				sprites1.copyBounds(buttonRects[6], 10);
				sprites1.copyBounds(buttonRects[7], 11);
				break;
			}
			case 10:
				sprites1 = new Animation(game.menuArchive, (short) 46);
				break;
			case 11:
				sprites1 = new Animation(game.menuArchive, (short) 45);
				sprites2 = new Animation(game.menuArchive, (short) 48);
				sprites3 = new Animation(game.menuArchive, (short) 47);
				break;
			default:
				break;
			}
			break;
		case 30:
			switch (sceneId) {
			case 1: {
				// Menu layout: the entry frame starts at slotIndex, and frames 1, 0 and 2 give the
				// start, previous and next buttons.
				sprites2 = new Animation(game.menuArchive, (short) 7);
				sprites2.setFrame(slotIndex);
				sprites2.copyBounds(startRect, 1);
				sprites2.copyBounds(prevRect, 0);
				sprites2.copyBounds(nextRect, 2);
				break;
			}
			case 2:
				infoText = "Example Studio |Technology Company Ltd.,|Example Province.|Web: www.studio.example|Email: contact@studio.example";
				infoText = "发行商：示例发行|客服邮箱：service@publisher.example";
				// Wrapped at 600 pixels; render() centres each line.
				textLines = TextRenderer.wrapText(infoText, 600);
				break;
			case 4:
				backgrounds[0] = GameImage.load("background1-0");
				backgrounds[1] = GameImage.load("background1-1");
				backgrounds[2] = GameImage.load("background1-2");
				backgrounds[3] = GameImage.load("background1-3");
				break;
			case 5:
				sprites2 = new Animation(game.menuArchive, (short) 40);
				break;
			case 6:
				if (arrowImage == null) {
					arrowImage = GameImage.load("Arrow");
				}
				break;
			case 7:
				// Rebuilds the team from the units: slots start empty, then a unit in the team
				// gets card state 1 and its id in its saved slot, an unlocked unit state 0 and a
				// locked one state 2.
				for (int i = 0; i < placedSlots.length; i++) {
					placedSlots[i] = -1;
				}
				for (int i = 0; i < slotData.length; i++) {
					Unit unit = (Unit) GameCanvas.units.elementAt(i);
					slotData[i][0] = unit.id;
					if (unit.inTeam) {
						slotData[i][1] = 1;
						placedSlots[unit.slot] = unit.id;
					} else if (unit.unlocked) {
						slotData[i][1] = 0;
					} else {
						slotData[i][1] = 2;
					}
				}
				// Without loaded data, id 0 goes into slot 0 and the card in row 0 is marked
				// placed.
				if (!GameCanvas.dataLoaded) {
					placedSlots[0] = 0;
					slotData[0][1] = 1;
				}
				break;
			case 8: {
				sprites1 = new Animation(game.menuArchive, (short) 39);
				sprites1.setAnimating(false);
				// Eleven rectangles: 0 and 1 the previous and next unit buttons, 2..5 the list
				// tabs, 6..9 the equipped slots and 10 the item strip.
				int[] dims = { 11, 4 };
				buttonRects = (int[][]) Array.newInstance(int.class, dims);
				sprites1.copyBounds(buttonRects[0], 1);
				sprites1.copyBounds(buttonRects[1], 2);
				sprites1.copyBounds(buttonRects[2], 5);
				sprites1.copyBounds(buttonRects[3], 6);
				sprites1.copyBounds(buttonRects[4], 7);
				sprites1.copyBounds(buttonRects[5], 8);
				sprites1.copyBounds(buttonRects[6], 9);
				sprites1.copyBounds(buttonRects[7], 10);
				sprites1.copyBounds(buttonRects[8], 11);
				sprites1.copyBounds(buttonRects[9], 12);
				sprites1.copyBounds(buttonRects[10], 13);
				break;
			}
			case 9:
				sprites2 = new Animation(game.menuArchive, (short) 4);
				sprites3 = new Animation(game.menuArchive, (short) 36);
				// Writes unitUnlocked[i-3], so GameCanvas.units may hold at most 12 entries.
				for (int i = 3; i < GameCanvas.units.size(); i++) {
					Unit unit = (Unit) GameCanvas.units.elementAt(i);
					unitUnlocked[i - 3] = unit.unlocked;
				}
				// itemOwned has 41 entries, so equipmentList may hold at most 41 items.
				for (int i = 0; i < GameCanvas.equipmentList.size(); i++) {
					Item item = (Item) GameCanvas.equipmentList.elementAt(i);
					itemOwned[i] = item.owned;
				}
				break;
			case 10:
				backgrounds[0] = GameImage.load("background1-0");
				backgrounds[1] = GameImage.load("background1-1");
				backgrounds[2] = GameImage.load("background1-2");
				backgrounds[3] = GameImage.load("background1-3");
				break;
			case 11:
				backgrounds[0] = GameImage.load("background1-0");
				backgrounds[1] = GameImage.load("background1-1");
				backgrounds[2] = GameImage.load("background1-2");
				backgrounds[3] = GameImage.load("background1-3");
				break;
			default:
				break;
			}
			break;
		case 50:
			switch (sceneId) {
			case 1:
				sprites3 = new Animation(game.menuArchive, (short) 7);
				break;
			case 4:
				sprites1 = new Animation(game.menuArchive, (short) 42);
				sprites2 = new Animation(game.menuArchive, (short) 43);
				break;
			case 5:
				sprites3 = new Animation(game.menuArchive, (short) 9);
				break;
			case 6:
				if (mapDirty) {
					mapDirty = false;
				}
				// The three levels of chapter 0 are set open each time this stage runs.
				GameCanvas.unlockedLevels[0] = 1;
				GameCanvas.unlockedLevels[1] = 1;
				GameCanvas.unlockedLevels[2] = 1;
				break;
			case 7:
				sprites2 = new Animation(game.menuArchive, (short) 13);
				sprites3 = new Animation(game.menuArchive, (short) 2);
				break;
			case 8:
				sprites2 = new Animation(game.menuArchive, (short) 15);
				sprites3 = new Animation(game.menuArchive, (short) 4);
				sprites4 = new Animation(game.menuArchive, (short) 36);
				break;
			case 9:
				backgrounds[0] = GameImage.load("background1-0");
				backgrounds[1] = GameImage.load("background1-1");
				backgrounds[2] = GameImage.load("background1-2");
				backgrounds[3] = GameImage.load("background1-3");
				break;
			case 11:
				sprites4 = new Animation(game.menuArchive, (short) 49);
				mapImage = GameImage.load("number_4");
				break;
			default:
				break;
			}
			break;
		case 70:
			switch (sceneId) {
			case 1: {
				sprites4 = new Animation(game.menuArchive, (short) 10);
				sprites4.copyBounds(soundRect, 0);
				if (GameCanvas.musicEnabled) {
					sprites4.setFrame(0);
				} else {
					sprites4.setFrame(1);
				}
				sprites5 = new Animation(game.menuArchive, (short) 50);
				sprites5.setFrame(1);
				break;
			}
			case 4:
				// Seventeen texts, three per viewer page 1..5 and two on page 6, wrapped at 450
				// pixels.
				helpTexts = new String[17][];
				for (int i = 0; i < helpTexts.length; i++) {
					helpTexts[i] = TextRenderer.wrapText(game.menuReader.getRecord(3, i).getString(0), 450);
				}
				break;
			case 5:
				backgrounds[0] = GameImage.load("background1-0");
				backgrounds[1] = GameImage.load("background1-1");
				backgrounds[2] = GameImage.load("background1-2");
				backgrounds[3] = GameImage.load("background1-3");
				break;
			case 6: {
				// Ten rectangles, filled in part here: 0..3 the difficulty buttons and 5 the
				// previous-chapter button. Entries 7..9 come from the level buttons at event 90,
				// and 4 and 6 stay zero, which inRect can never hit.
				int[] dims = { 10, 4 };
				buttonRects = (int[][]) Array.newInstance(int.class, dims);
				sprites1 = new Animation(game.menuArchive, (short) 11);
				sprites1.setAnimating(false);
				sprites1.copyBounds(buttonRects[0], 1);
				sprites1.copyBounds(buttonRects[1], 2);
				sprites1.copyBounds(buttonRects[2], 3);
				sprites1.copyBounds(buttonRects[3], 4);
				sprites1.copyBounds(buttonRects[5], 6);
				break;
			}
			case 7:
				sprites4 = new Animation(game.menuArchive, (short) 14);
				sprites5 = new Animation(game.menuArchive, (short) 2);
				break;
			case 8:
				mapImage = GameImage.load("number_3");
				sprites5 = new Animation(game.menuArchive, (short) 6);
				sprites6 = new Animation(game.menuArchive, (short) 5);
				break;
			case 9:
				sprites4 = new Animation(game.menuArchive, (short) 6);
				sprites5 = new Animation(game.menuArchive, (short) 5);
				unitIcons = new Animation(game.menuArchive, (short) 41);
				break;
			case 10:
				mapImage = GameImage.load("number_4");
				break;
			case 11: {
				int[] dims = { 14, 4 };
				buttonRects = (int[][]) Array.newInstance(int.class, dims);
				// Copies from the sprites1 built at event 10; index 2 is left at zero.
				sprites1.copyBounds(buttonRects[0], 2);
				sprites1.copyBounds(buttonRects[1], 3);
				sprites1.copyBounds(buttonRects[3], 5);
				sprites1.copyBounds(buttonRects[4], 6);
				sprites1.copyBounds(buttonRects[5], 7);
				sprites1.copyBounds(buttonRects[6], 8);
				sprites1.copyBounds(buttonRects[7], 9);
				sprites1.copyBounds(buttonRects[8], 10);
				sprites1.copyBounds(buttonRects[9], 11);
				sprites1.copyBounds(buttonRects[10], 12);
				sprites1.copyBounds(buttonRects[11], 13);
				sprites1.copyBounds(buttonRects[12], 14);
				sprites1.copyBounds(buttonRects[13], 15);
				break;
			}
			default:
				break;
			}
			break;
		case 90:
			switch (sceneId) {
			case 1:
				mapImage = GameImage.load("flower");
				// Starting sprites follow the same spawn rules as drawFlowers but none of them
				// sways at first.
				flowers = new Flower[flowerCount];
				for (int i = 0; i < flowers.length; i++) {
					flowers[i] = new Flower();
					flowers[i].x = GameCanvas.designWidth / 4
							+ GameCanvas.designWidth / 2 / flowerCount * RandomUtil.nextInt(flowerCount);
					flowers[i].y = -GameCanvas.designHeight / flowerCount * RandomUtil.nextInt(flowerCount);
					flowers[i].dy = RandomUtil.nextRange(2, 5);
					flowers[i].dx = RandomUtil.nextRange(-2, 3);
					if (RandomUtil.nextRange(0, 2) == 0) {
						flowers[i].flipped = true;
					}
					flowers[i].size = (byte) RandomUtil.nextRange(0, 3);
				}
				break;
			case 6: {
				sprites2 = new Animation(game.menuArchive, (short) 12);
				sprites2.setAnimating(false);
				sprites2.copyBounds(buttonRects[7], 0);
				sprites2.copyBounds(buttonRects[8], 1);
				sprites2.copyBounds(buttonRects[9], 2);
				break;
			}
			case 7: {
				sprites6 = new Animation(game.menuArchive, (short) 0);
				sprites6.setFrame(3);
				break;
			}
			case 8: {
				// Takes the unit picked on the team screen; the loop below then decides whether
				// the next-unit arrow shows.
				selectedUnit = findUnit(pendingUnitId);
				int i = pendingUnitId;
				int remaining = 0;
				// Counts unlocked units after pendingUnitId to decide whether the next arrow is
				// shown.
				for (; i < 11; i++) {
					remaining = ((Unit) GameCanvas.units.elementAt(i + 1)).unlocked ? remaining + 1 : remaining;
				}
				if (remaining > 0) {
					hasNext = true;
				} else {
					hasNext = false;
				}
				linkEquipment(selectedUnit);
				break;
			}
			case 9:
				sprites6 = new Animation(game.menuArchive, (short) 37);
				mapImage = GameImage.load("number_3");
				arrowImage = GameImage.load("number_1");
				sprites8 = new Animation(game.menuArchive, (short) 50);
				// Unit records 3..11 give the prices of category 0, in the same order as
				// unitUnlocked.
				for (int i = 3; i < 12; i++) {
					unitPrices[i - 3] = game.menuReader.getRecord(1, i).getInt(16);
				}
				// Records of table 2 map one to one onto the flat item order described at
				// itemPrices, with the price read from field 16 as for units.
				for (int i = 0; i < itemPrices.length; i++) {
					itemPrices[i] = game.menuReader.getRecord(2, i).getInt(16);
				}
				// Fills the details for the saved cursor before the first frame.
				selectShopEntry(shopCategory, shopIndex);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the screen for sceneId from the fields that update() and loadStep maintain; sceneIds
	 * 3, 10 and 11 and other values draw nothing here.
	 */
	public final void render(Painter painter) {
		switch (sceneId) {
		case 1: {
			Painter.drawImage(painter, backgrounds[0], 0, 0, 0);
			Painter.drawImage(painter, backgrounds[1], backgrounds[1].getWidth(), 0, 0);
			Painter.drawImage(painter, backgrounds[2], 0, backgrounds[2].getHeight(), 0);
			Painter.drawImage(painter, backgrounds[3], backgrounds[3].getWidth(), backgrounds[3].getHeight(), 0);
			this.sprites4.draw(painter, this.centerX, this.centerY, false, null);
			// drawFlowers also moves the sprites, so they advance once per frame drawn.
			drawFlowers(painter);
			this.sprites5.setAnimating(true);
			this.sprites5.drawAnimated(painter, this.centerX, this.centerY);
			// During a menu switch only sprites3 is drawn. Once update() sets fadingOut its alpha
			// falls 25 per frame, 230, 205 down to 5, and on the eleventh frame it drops below 0,
			// the lock ends and nothing more is drawn that frame.
			if (scrollLocked) {
				if (fadingOut) {
					this.sprites3.setAnimating(false);
					fadeAlpha -= 25;
					if (fadeAlpha < 0) {
						fadingOut = false;
						scrollLocked = false;
						fadeAlpha = 255;
						break;
					}
					// fadeAlpha << 24 puts the alpha in the top byte of the value; -16777216
					// (0xFF000000) restores full opacity afterwards.
					Painter.setAlpha(fadeAlpha << 24);
				} else {
					this.sprites3.setAnimating(true);
				}
				this.sprites3.draw(painter, this.centerX, this.centerY, false, null);
				Painter.setAlpha(-16777216);
				break;
			}
			sprites2.draw(painter, this.centerX, this.centerY, false, null);
			sprites2.setAnimating(true);
			break;
		}
		case 2:
			sprites1.draw(painter, this.centerX, this.centerY, false, null);
			// Lines are 35 pixels apart from y 150, each centred on the screen width.
			for (int i = 0; i < textLines.length; i++) {
				TextRenderer.drawString(painter, textLines[i],
						GameCanvas.screenWidth / 2 - TextRenderer.stringWidth(textLines[i]) / 2, i * 35 + 150, -1);
			}
			break;
		case 4: {
			int cx = this.centerX;
			int cy = this.centerY;
			// Full design-size clip for the sliding pages.
			short[] clip = { 0, 0, (short) GameCanvas.designWidth, (short) GameCanvas.designHeight };
			Painter.drawImage(painter, backgrounds[0], 0, 0, 0);
			Painter.drawImage(painter, backgrounds[1], backgrounds[1].getWidth(), 0, 0);
			Painter.drawImage(painter, backgrounds[2], 0, backgrounds[2].getHeight(), 0);
			Painter.drawImage(painter, backgrounds[3], backgrounds[3].getWidth(), backgrounds[3].getHeight(), 0);
			int pageWidth = GameCanvas.designWidth;
			// Pages sit side by side, page k at slideOffset + k * designWidth, and a page is drawn
			// only while pageIndex is within one of it, which covers both neighbours during a
			// slide.
			if (pageIndex <= 1) {
				Painter.drawRegionClipped(painter, mapImage, slideOffset + 0, 0, 0, 0, mapImage.getWidth(),
						mapImage.getHeight(), 0, clip);
			}
			if (pageIndex <= 2) {
				sprites2.setFrame(0);
				sprites2.draw(painter, slideOffset + cx + pageWidth * 1, cy, false, clip);
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < helpTexts[i].length; j++) {
						TextRenderer.drawStringClipped(painter, helpTexts[i][j],
								GameCanvas.viewOffsetX + 260 + slideOffset + pageWidth * 1, i * 155 + 25 + j * 30, -1, clip);
					}
				}
			}
			if (pageIndex > 0 && pageIndex <= 3) {
				sprites2.setFrame(1);
				sprites2.draw(painter, slideOffset + cx + pageWidth * 2, cy, false, clip);
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < helpTexts[i + 3].length; j++) {
						TextRenderer.drawStringClipped(painter, helpTexts[i + 3][j],
								GameCanvas.viewOffsetX + 260 + slideOffset + pageWidth * 2, i * 155 + 25 + j * 30, -1, clip);
					}
				}
			}
			if (pageIndex >= 2 && pageIndex <= 4) {
				sprites2.setFrame(2);
				sprites2.draw(painter, slideOffset + cx + pageWidth * 3, cy, false, clip);
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < helpTexts[i + 6].length; j++) {
						TextRenderer.drawStringClipped(painter, helpTexts[i + 6][j],
								GameCanvas.viewOffsetX + 260 + slideOffset + pageWidth * 3, i * 155 + 25 + j * 30, -1, clip);
					}
				}
			}
			if (pageIndex >= 3 && pageIndex <= 5) {
				sprites2.setFrame(3);
				sprites2.draw(painter, slideOffset + cx + pageWidth * 4, cy, false, clip);
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < helpTexts[i + 9].length; j++) {
						TextRenderer.drawStringClipped(painter, helpTexts[i + 9][j],
								GameCanvas.viewOffsetX + 260 + slideOffset + pageWidth * 4, i * 155 + 25 + j * 30, -1, clip);
					}
				}
			}
			if (pageIndex >= 4 && pageIndex <= 6) {
				sprites2.setFrame(4);
				sprites2.draw(painter, slideOffset + cx + pageWidth * 5, cy, false, clip);
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < helpTexts[i + 12].length; j++) {
						TextRenderer.drawStringClipped(painter, helpTexts[i + 12][j],
								GameCanvas.viewOffsetX + 260 + slideOffset + pageWidth * 5, i * 155 + 25 + j * 30, -1, clip);
					}
				}
			}
			if (pageIndex >= 5 && pageIndex <= 7) {
				sprites2.setFrame(5);
				sprites2.draw(painter, slideOffset + cx + pageWidth * 6, cy, false, clip);
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < helpTexts[i + 15].length; j++) {
						TextRenderer.drawStringClipped(painter, helpTexts[i + 15][j],
								GameCanvas.viewOffsetX + 260 + slideOffset + pageWidth * 6, i * 155 + 25 + j * 30, -1, clip);
					}
				}
			}
			// Page indicator: frame pageIndex + 1.
			sprites1.setFrame(pageIndex + 1);
			sprites1.draw(painter, cx, cy, false, null);
			break;
		}
		case 5: {
			if (backgrounds[0] != null) {
				Painter.drawImage(painter, backgrounds[0], 0, 0, 0);
			}
			if (backgrounds[1] != null) {
				Painter.drawImage(painter, backgrounds[1], backgrounds[1].getWidth(), 0, 0);
			}
			if (backgrounds[2] != null) {
				Painter.drawImage(painter, backgrounds[2], 0, backgrounds[2].getHeight(), 0);
			}
			if (backgrounds[3] != null) {
				Painter.drawImage(painter, backgrounds[3], backgrounds[3].getWidth(), backgrounds[3].getHeight(), 0);
			}
			sprites1.setFrame(0);
			sprites1.draw(painter, this.centerX, this.centerY, false, null);
			if (reloadText) {
				reloadText = false;
				// The text for list row entryIndex comes from table 0 and is wrapped at 340
				// pixels.
				this.textScrollY = GameCanvas.designHeight / 2 + 20;
				BitReader record = game.menuReader.getRecord(0, entryIndex);
				infoText = null;
				infoText = record.getString(0);
				textLines = TextRenderer.wrapText(infoText, 340);
			}
			// Text clip taken from textRect, one line height shorter.
			short[] clip = { (short) (GameCanvas.designWidth / 2 + textRect[0]),
					(short) (GameCanvas.designHeight / 2 + textRect[1]), (short) textRect[2],
					(short) (textRect[3] - TextRenderer.lineHeight()) };
			for (int i = 0; textLines != null && i < textLines.length; i++) {
				TextRenderer.drawStringClipped(painter, textLines[i], GameCanvas.viewOffsetX + 80,
						TextRenderer.lineHeight() * i + this.textScrollY, -16777216, clip);
			}
			// 文本超出显示区域时绘制滚动条
			if (textLines != null && textLines.length * TextRenderer.lineHeight() > textRect[3]) {
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.STROKE);
				// -16776961 is the Android colour 0xFF0000FF, opaque blue.
				paint.setColor(-16776961);
				int barX = GameCanvas.viewOffsetX + 431;
				int barY = GameCanvas.viewOffsetY + 256;
				Painter.clipRect(painter, barX, barY, barX + 10, barY + 185);
				painter.getCanvas().drawRect(barX, barY, barX + 10, barY + 185, paint);
				// Thumb size is the visible share: a textRect height of 180 over 20 lines of 30
				// (600) gives 30 percent and a 54-pixel thumb. Scrolling the text up by 100 moves
				// the thumb down by 30.
				int percent = textRect[3] * 100 / (textLines.length * TextRenderer.lineHeight());
				int thumbHeight = textRect[3] * percent / 100;
				Painter.fillRect(painter, barX + 1,
						barY - percent * (this.textScrollY - (GameCanvas.designHeight / 2 + 20)) / 100, 9, thumbHeight,
						-16776961);
				// Restores the full-screen clip after the bar.
				Painter.setClip(painter, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
			// Frame entryIndex of sprites2 shows the chosen entry above the list.
			sprites2.setFrame(entryIndex);
			sprites2.draw(painter, this.centerX, this.centerY, false, null);
			clip[0] = (short) (GameCanvas.designWidth / 2 + listRect[0]);
			clip[1] = (short) (GameCanvas.designHeight / 2 + listRect[1]);
			clip[2] = (short) listRect[2];
			clip[3] = (short) listRect[3];
			// Rows are listGap pixels apart. The selected row uses frame i+23, and
			// only rows inside the design height are drawn.
			for (int i = 0; i < 23; i++) {
				int itemY = listY + i * listGap;
				if (itemY > 0 && itemY < GameCanvas.designHeight) {
					if (entryIndex == i) {
						this.sprites3.setFrame(i + 23);
					} else {
						this.sprites3.setFrame(i);
					}
					this.sprites3.draw(painter, this.centerX + 275, itemY, false, clip);
				}
			}
			// Frame 1 is drawn while listY < 60, frame 2 while listY > 460 - 22 * listGap, which
			// is -1300 with listGap 80.
			if (listY < 60) {
				sprites1.setFrame(1);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			if (listY > 460 - listGap * 22) {
				sprites1.setFrame(2);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			break;
		}
		case 6:
			if (sprites1 != null) {
				sprites1.setFrame(0);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				// Frame mapCode[1] + 1 marks the chosen difficulty.
				sprites1.setFrame(mapCode[1] + 1);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				// Lock overlays for difficulties 2 and 3, using the same levelStars thresholds as
				// update().
				if (GameCanvas.levelStars[mapCode[2] + mapCode[3] * 3] < 2) {
					sprites1.setFrame(7);
					sprites1.draw(painter, this.centerX, this.centerY, false, null);
				}
				if (GameCanvas.levelStars[mapCode[2] + mapCode[3] * 3] < 3) {
					sprites1.setFrame(8);
					sprites1.draw(painter, this.centerX, this.centerY, false, null);
				}
			}
			if (sprites2 != null) {
				// Frame mapCode[2] marks the chosen level and frame mapCode[3] + 3 the chapter.
				sprites2.setFrame(mapCode[2]);
				sprites2.draw(painter, this.centerX, this.centerY, false, null);
				sprites2.setFrame(mapCode[3] + 3);
				sprites2.draw(painter, this.centerX, this.centerY, false, null);
				// Frame 9 is drawn when the third level of the chapter is locked, and frame 8
				// instead when the second is locked too.
				if (GameCanvas.unlockedLevels[mapCode[3] * 3 + 2] == 0) {
					sprites2.setFrame(9);
					if (GameCanvas.unlockedLevels[mapCode[3] * 3 + 1] == 0) {
						sprites2.setFrame(8);
					}
					sprites2.draw(painter, this.centerX, this.centerY, false, null);
				}
				// Chapter arrows use the same tests as the chapter buttons in update().
				if (mapCode[3] > 0) {
					sprites1.setFrame(6);
					sprites1.draw(painter, this.centerX, this.centerY, false, null);
				}
				if (mapCode[3] < 4 && GameCanvas.unlockedLevels[(mapCode[3] + 1) * 3] != 0) {
					sprites1.setFrame(5);
					sprites1.draw(painter, this.centerX, this.centerY, false, null);
				}
			}
			if (mapImage != null) {
				Painter.drawImage(painter, mapImage, this.centerX, this.centerY, 0);
				if (arrowImage != null) {
					drawArrows(painter, arrowImage, this.centerX, this.centerY);
				}
			}
			break;
		case 7:
			if (sprites1 != null) {
				sprites1.setFrame(0);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			if (this.sprites6 != null) {
				this.sprites6.setAnimating(true);
				this.sprites6.draw(painter, this.centerX, this.centerY, false, null);
			}
			// A translucent band (0x55000000) under the card row, then opaque black bars over the
			// 40-pixel margins that cardListClip leaves out.
			Painter.fillRect(painter, 0, 280, GameCanvas.designWidth, 120, 1426063360);
			Painter.setAlpha(-16777216);
			Painter.fillRect(painter, 0, 280, 40, 120, -16777216);
			Painter.fillRect(painter, GameCanvas.designWidth - 40, 280, 40, 120, -16777216);
			if (sprites2 != null) {
				// Cards by state: 0 plain, 1 with overlay frame 0, 2 with overlay frame 1 only.
				for (int i = 0; i < slotData.length; i++) {
					if (slotData[i][1] == 0) {
						sprites2.setFrame(slotData[i][0]);
						sprites2.draw(painter, columnWidth * i + GameCanvas.viewOffsetX + panelX,
								this.centerY + 100 - GameCanvas.viewOffsetY, false, cardListClip);
					} else if (slotData[i][1] == 1) {
						sprites2.setFrame(slotData[i][0]);
						sprites2.draw(painter, columnWidth * i + GameCanvas.viewOffsetX + panelX,
								this.centerY + 100 - GameCanvas.viewOffsetY, false, cardListClip);
						this.sprites4.setFrame(0);
						this.sprites4.draw(painter, columnWidth * i + GameCanvas.viewOffsetX + panelX,
								this.centerY + 100 - GameCanvas.viewOffsetY, false, cardListClip);
					} else if (slotData[i][1] == 2) {
						this.sprites4.setFrame(1);
						this.sprites4.draw(painter, columnWidth * i + GameCanvas.viewOffsetX + panelX,
								this.centerY + 100 - GameCanvas.viewOffsetY, false, cardListClip);
					}
				}
				// Team row: slot i is drawn at centerX - 291 + 149 * i.
				for (int i = 0; i < placedSlots.length; i++) {
					if (placedSlots[i] >= 0) {
						this.sprites5.setFrame(placedSlots[i]);
						this.sprites5.draw(painter, i * 149 + (this.centerX - 291), this.centerY - 60, false, null);
					}
				}
			}
			// Frame 2 shows while the row starts left of the view and frame 1 while it reaches
			// past the right edge.
			if (panelX < 0) {
				sprites1.setFrame(2);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			if (panelX + GameCanvas.units.size() * columnWidth > GameCanvas.designWidth) {
				sprites1.setFrame(1);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			// The dragged card follows the finger. On screens wider than the design, x is drawn at
			// x * (2 - scaleX), so x 600 at scale 1.5 gives 300.
			if (dragging && this.sprites3 != null) {
				this.sprites3.setFrame(dragIndex);
				if (GameCanvas.screenWidth > GameCanvas.designWidth) {
					this.sprites3.draw(painter, (int) (dragX[0] - dragX[0] * (GameCanvas.scaleX - 1.0F)),
							(int) (dragX[1] - dragX[1] * (GameCanvas.scaleY - 1.0F)), false, null);
					break;
				}
				this.sprites3.draw(painter, (int) dragX[0], (int) dragX[1], false, null);
			}
			break;
		case 8: {
			if (backgrounds[0] != null) {
				Painter.drawImage(painter, backgrounds[0], 0, GameCanvas.viewOffsetY + 0, 0);
			}
			if (backgrounds[1] != null) {
				Painter.drawImage(painter, backgrounds[1], backgrounds[1].getWidth(), GameCanvas.viewOffsetY + 0, 0);
			}
			if (backgrounds[2] != null) {
				Painter.drawImage(painter, backgrounds[2], 0, GameCanvas.viewOffsetY + backgrounds[2].getHeight(), 0);
			}
			if (backgrounds[3] != null) {
				Painter.drawImage(painter, backgrounds[3], backgrounds[3].getWidth(),
						GameCanvas.viewOffsetY + backgrounds[3].getHeight(), 0);
			}
			if (sprites1 != null) {
				sprites1.setFrame(0);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(9);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(10);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(11);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(12);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(13);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			sprites2.setFrame(pendingUnitId);
			sprites2.draw(painter, this.centerX, this.centerY, false, null);
			// Arrows for the previous and next unit: frame 1 while pendingUnitId > 0, frame 2
			// while hasNext.
			if (pendingUnitId > 0) {
				sprites1.setFrame(1);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			if (hasNext) {
				sprites1.setFrame(2);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			// Frames 5..8 highlight list tab 0..3.
			if (selectedTab == 0) {
				sprites1.setFrame(5);
			} else if (selectedTab == 1) {
				sprites1.setFrame(6);
			} else if (selectedTab == 2) {
				sprites1.setFrame(7);
			} else if (selectedTab == 3) {
				sprites1.setFrame(8);
			}
			sprites1.draw(painter, this.centerX, this.centerY, false, null);
			if (selectedUnit != null) {
				// Totals over the four slots: hp and hpPercent add up, speed lowers the delay and
				// attack adds to power. Each filled slot's icon is drawn 133 pixels right of the
				// previous one.
				int bonusHp = 0;
				int bonusHpPercent = 0;
				int delay = selectedUnit.attackDelay;
				int power = selectedUnit.attack;
				if (selectedUnit.equipment[0] != null) {
					bonusHp = selectedUnit.equipment[0].hp + 0;
					bonusHpPercent = selectedUnit.equipment[0].hpPercent + 0;
					delay -= selectedUnit.equipment[0].speed;
					power += selectedUnit.equipment[0].attack;
					this.sprites3.setFrame(selectedUnit.equipment[0].icon);
					this.sprites3.draw(painter, GameCanvas.viewOffsetX + 56, GameCanvas.viewOffsetY + 248, false, null);
				}
				if (selectedUnit.equipment[1] != null) {
					bonusHp += selectedUnit.equipment[1].hp;
					bonusHpPercent += selectedUnit.equipment[1].hpPercent;
					delay -= selectedUnit.equipment[1].speed;
					power += selectedUnit.equipment[1].attack;
					this.sprites4.setFrame(selectedUnit.equipment[1].icon);
					this.sprites4.draw(painter, GameCanvas.viewOffsetX + 56 + 133, GameCanvas.viewOffsetY + 248, false, null);
				}
				if (selectedUnit.equipment[2] != null) {
					bonusHp += selectedUnit.equipment[2].hp;
					bonusHpPercent += selectedUnit.equipment[2].hpPercent;
					delay -= selectedUnit.equipment[2].speed;
					power += selectedUnit.equipment[2].attack;
					this.sprites5.setFrame(selectedUnit.equipment[2].icon);
					this.sprites5.draw(painter, GameCanvas.viewOffsetX + 56 + 266, GameCanvas.viewOffsetY + 248, false, null);
				}
				if (selectedUnit.equipment[3] != null) {
					bonusHp += selectedUnit.equipment[3].hp;
					bonusHpPercent += selectedUnit.equipment[3].hpPercent;
					delay -= selectedUnit.equipment[3].speed;
					power += selectedUnit.equipment[3].attack;
					this.sprites6.setFrame(selectedUnit.equipment[3].icon);
					this.sprites6.draw(painter, GameCanvas.viewOffsetX + 56 + 399, GameCanvas.viewOffsetY + 248, false, null);
				}
				// The delay is floored at 12 and turned into a score: delay 40 gives (7000 - 4000)
				// / 29 + 50 = 153, delay 12 or lower gives 250.
				int speedValue = (7000 - (delay < 12 ? 12 : delay) * 100) / 29 + 50;
				BattleScene.drawNumber(painter, selectedUnit.level, mapImage, 12, 630, 50, 0);
				int totalHp = selectedUnit.hp + bonusHp;
				// Hp shown is hp + bonusHp + hp * bonusHpPercent / 100, so hp 200 with +50 and 10%
				// gives 20 + 250 = 270.
				BattleScene.drawNumber(painter, selectedUnit.hp * bonusHpPercent / 100 + totalHp, mapImage, 12, 630, 105, 0);
				BattleScene.drawNumber(painter, speedValue, mapImage, 12, 630, 160, 0);
				BattleScene.drawNumber(painter, power, mapImage, 12, 630, 215, 0);
				// Experience shown as a percent of levelCost(level)*480, truncated to int before
				// the division.
				BattleScene.drawNumber(painter,
						selectedUnit.experience * 100 / (int) (BattleScene.levelCost(selectedUnit.level) * 480.0F), mapImage, 12,
						660, 270, 1);
				// Draws the last of the strip's 12 equal-width cells just after the experience
				// number.
				Painter.drawRegion(painter, mapImage, GameCanvas.viewOffsetX + 400 + 230 + 30 + 5,
						GameCanvas.viewOffsetY + 50 + 220, mapImage.getWidth() - mapImage.getWidth() / 12, 0,
						mapImage.getWidth() / 12, mapImage.getHeight(), 0);
			}
			// Clip for the 658 by 109 equipment strip.
			short[] clip = { (short) (GameCanvas.viewOffsetX + 70), (short) (GameCanvas.viewOffsetY + 360), 658, 109 };
			// The strip shows the list of the chosen tab, each tab drawn with its own animation:
			// sprites3 to sprites6 for tabs 0..3.
			if (selectedTab == 0) {
				for (int i = 0; i < GameCanvas.equippedWeapons.size(); i++) {
					Item entry = (Item) GameCanvas.equippedWeapons.elementAt(i);
					this.sprites3.setFrame(entry.icon);
					this.sprites3.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
							GameCanvas.viewOffsetY + 415, false, clip);
				}
			} else if (selectedTab == 1) {
				for (int i = 0; i < GameCanvas.equippedArmor.size(); i++) {
					Item entry = (Item) GameCanvas.equippedArmor.elementAt(i);
					this.sprites4.setFrame(entry.icon);
					this.sprites4.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
							GameCanvas.viewOffsetY + 415, false, clip);
				}
			} else if (selectedTab == 2) {
				for (int i = 0; i < GameCanvas.equippedHats.size(); i++) {
					Item entry = (Item) GameCanvas.equippedHats.elementAt(i);
					this.sprites5.setFrame(entry.icon);
					this.sprites5.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
							GameCanvas.viewOffsetY + 415, false, clip);
				}
			} else if (selectedTab == 3) {
				for (int i = 0; i < GameCanvas.equippedBoots.size(); i++) {
					Item entry = (Item) GameCanvas.equippedBoots.elementAt(i);
					this.sprites6.setFrame(entry.icon);
					this.sprites6.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
							GameCanvas.viewOffsetY + 415, false, clip);
				}
			}
			// 拖拽中的装备跟随手指
			if (dragging && dragIcon >= 0) {
				if (selectedTab == 0) {
					this.sprites3.setFrame(dragIcon);
					this.sprites3.draw(painter, (int) dragX[0], (int) dragX[1], false, null);
					break;
				}
				if (selectedTab == 1) {
					this.sprites4.setFrame(dragIcon);
					this.sprites4.draw(painter, (int) dragX[0], (int) dragX[1], false, null);
					break;
				}
				if (selectedTab == 2) {
					this.sprites5.setFrame(dragIcon);
					this.sprites5.draw(painter, (int) dragX[0], (int) dragX[1], false, null);
					break;
				}
				if (selectedTab == 3) {
					this.sprites6.setFrame(dragIcon);
					this.sprites6.draw(painter, (int) dragX[0], (int) dragX[1], false, null);
				}
			}
			break;
		}
		case 9: {
			Painter.drawImage(painter, backgrounds[0], 0, GameCanvas.viewOffsetY + 0, 0);
			Painter.drawImage(painter, backgrounds[1], backgrounds[1].getWidth(), GameCanvas.viewOffsetY + 0, 0);
			Painter.drawImage(painter, backgrounds[2], 0, GameCanvas.viewOffsetY + backgrounds[2].getHeight(), 0);
			Painter.drawImage(painter, backgrounds[3], backgrounds[3].getWidth(),
					GameCanvas.viewOffsetY + backgrounds[3].getHeight(), 0);
			sprites1.setFrame(0);
			sprites1.draw(painter, this.centerX, this.centerY, false, null);
			// Tab frames 4..9: the current tab draws at 0xFF000000 alpha, the others at
			// 0x66000000.
			for (int i = 4; i < 10; i++) {
				if (shopCategory + 4 == i) {
					Painter.setAlpha(-16777216);
				} else {
					Painter.setAlpha(1711276032);
				}
				sprites1.setFrame(i);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
			}
			Painter.setAlpha(-16777216);
			sprites1.setFrame(10);
			sprites1.draw(painter, this.centerX, this.centerY, false, null);
			// clip bounds the item strip; textClip is 40 pixels narrower and bounds the prices.
			short[] clip = new short[4];
			short[] textClip = new short[4];
			clip[0] = (short) (GameCanvas.viewOffsetX + 75);
			clip[1] = (short) (GameCanvas.viewOffsetY + 100);
			clip[2] = 650;
			clip[3] = 500;
			textClip[0] = (short) (GameCanvas.viewOffsetX + 75);
			textClip[1] = (short) (GameCanvas.viewOffsetY + 100);
			textClip[2] = 610;
			textClip[3] = 500;
			TextRenderer.setTextSize(20.0F);
			if (shopCategory >= 0 && shopCategory < 6) {
				if (shopCategory == 0) {
					// Per item: the frame 1 backdrop, then the price, or "--" at 0x50000000 alpha
					// when owned, then the icon; alpha is restored after each item.
					for (int i = 0; i < categoryCounts[0]; i++) {
						sprites1.setFrame(1);
						sprites1.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						if (unitUnlocked[i]) {
							Painter.setAlpha(1342177280);
							TextRenderer.drawStringClipped(painter, "--",
									GameCanvas.viewOffsetX + weaponListPosX + 18 + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						} else {
							TextRenderer.drawStringClipped(painter, "" + unitPrices[i],
									GameCanvas.viewOffsetX + weaponListPosX + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						}
						this.unitIcons.setFrame(i);
						this.unitIcons.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						Painter.setAlpha(-16777216);
					}
				} else if (shopCategory == 1) {
					for (int i = 0; i < categoryCounts[1]; i++) {
						sprites1.setFrame(1);
						sprites1.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						if (itemOwned[i]) {
							Painter.setAlpha(1342177280);
							TextRenderer.drawStringClipped(painter, "--",
									GameCanvas.viewOffsetX + weaponListPosX + 18 + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						} else {
							TextRenderer.drawStringClipped(painter, "" + itemPrices[i],
									GameCanvas.viewOffsetX + weaponListPosX + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						}
						sprites2.setFrame(i);
						sprites2.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						Painter.setAlpha(-16777216);
					}
				} else if (shopCategory == 2) {
					// Tabs 2..5 read prices and owned flags at the flat offsets described at
					// itemPrices.
					for (int i = 0; i < categoryCounts[2]; i++) {
						sprites1.setFrame(1);
						sprites1.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						if (itemOwned[categoryCounts[1] + i + categoryCounts[4] + categoryCounts[3]]) {
							Painter.setAlpha(1342177280);
							TextRenderer.drawStringClipped(painter, "--",
									GameCanvas.viewOffsetX + weaponListPosX + 18 + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						} else {
							TextRenderer.drawStringClipped(painter,
									"" + itemPrices[categoryCounts[1] + i + categoryCounts[4] + categoryCounts[3]],
									GameCanvas.viewOffsetX + weaponListPosX + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						}
						this.sprites3.setFrame(i);
						this.sprites3.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						Painter.setAlpha(-16777216);
					}
				} else if (shopCategory == 3) {
					for (int i = 0; i < categoryCounts[3]; i++) {
						sprites1.setFrame(1);
						sprites1.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						if (itemOwned[categoryCounts[1] + i + categoryCounts[4]]) {
							Painter.setAlpha(1342177280);
							TextRenderer.drawStringClipped(painter, "--",
									GameCanvas.viewOffsetX + weaponListPosX + 18 + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						} else {
							TextRenderer.drawStringClipped(painter, "" + itemPrices[categoryCounts[1] + i + categoryCounts[4]],
									GameCanvas.viewOffsetX + weaponListPosX + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						}
						this.sprites4.setFrame(i);
						this.sprites4.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						Painter.setAlpha(-16777216);
					}
				} else if (shopCategory == 4) {
					for (int i = 0; i < categoryCounts[4]; i++) {
						sprites1.setFrame(1);
						sprites1.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						if (itemOwned[categoryCounts[1] + i]) {
							Painter.setAlpha(1342177280);
							TextRenderer.drawStringClipped(painter, "--",
									GameCanvas.viewOffsetX + weaponListPosX + 18 + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						} else {
							TextRenderer.drawStringClipped(painter, "" + itemPrices[categoryCounts[1] + i],
									GameCanvas.viewOffsetX + weaponListPosX + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						}
						this.sprites5.setFrame(i);
						this.sprites5.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						Painter.setAlpha(-16777216);
					}
				} else if (shopCategory == 5) {
					for (int i = 0; i < categoryCounts[5]; i++) {
						sprites1.setFrame(1);
						sprites1.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						// Item 1 of tab 5 shows "--" once hasSpecialItem is set, matching the
						// price check in update().
						if (GameCanvas.hasSpecialItem && i == 1) {
							Painter.setAlpha(1342177280);
							TextRenderer.drawStringClipped(painter, "--",
									GameCanvas.viewOffsetX + weaponListPosX + 18 + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						} else {
							TextRenderer.drawStringClipped(painter,
									"" + itemPrices[categoryCounts[1] + i + categoryCounts[2] + categoryCounts[3]
											+ categoryCounts[4]],
									GameCanvas.viewOffsetX + weaponListPosX + itemGap * i - 24,
									GameCanvas.viewOffsetY + 259, -1, textClip);
						}
						this.sprites6.setFrame(i);
						this.sprites6.draw(painter, itemGap * i + GameCanvas.viewOffsetX + weaponListPosX,
								GameCanvas.viewOffsetY + 218, false, clip);
						Painter.setAlpha(-16777216);
					}
				}
			}
			TextRenderer.setTextSize(25.0F);
			// Details for the cursor: frame shopIndex beside the text and frame shopIndex plus the
			// tab's count at the centre. Tab 0 and tab 1 show hp, speed and attack numbers; tabs
			// 2..5 show the effect text instead.
			if (shopCategory == 0 && shopIndex >= 0) {
				this.unitIcons.setFrame(shopIndex);
				this.unitIcons.draw(painter, GameCanvas.viewOffsetX + 120, GameCanvas.viewOffsetY + 360, false, null);
				this.unitIcons.setFrame(shopIndex + categoryCounts[0]);
				this.unitIcons.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(3);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				if (selectedUnit != null) {
					BattleScene.drawNumber(painter, selectedUnit.hp, mapImage, 12, 350, 330, 0);
					BattleScene.drawNumber(painter, selectedUnit.attackDelay, mapImage, 12, 510, 330, 0);
					BattleScene.drawNumber(painter, selectedUnit.attack, mapImage, 12, 680, 330, 0);
				}
				if (descLines != null) {
					for (int i = 0; i < descLines.length; i++) {
						TextRenderer.drawString(painter, descLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 360 + i * 30, -1);
					}
				}
			} else if (shopCategory == 1 && shopIndex >= 0) {
				sprites2.setFrame(shopIndex);
				sprites2.draw(painter, GameCanvas.viewOffsetX + 120, GameCanvas.viewOffsetY + 360, false, null);
				sprites2.setFrame(shopIndex + categoryCounts[1]);
				sprites2.draw(painter, this.centerX, this.centerY, false, null);
				sprites1.setFrame(3);
				sprites1.draw(painter, this.centerX, this.centerY, false, null);
				if (selectedItem != null) {
					BattleScene.drawNumber(painter, selectedItem.hp, mapImage, 12, 350, 330, 0);
					BattleScene.drawNumber(painter, selectedItem.speed, mapImage, 12, 510, 330, 0);
					BattleScene.drawNumber(painter, selectedItem.attack, mapImage, 12, 680, 330, 0);
				}
				if (descLines != null) {
					for (int i = 0; i < descLines.length; i++) {
						TextRenderer.drawString(painter, descLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 360 + i * 30, -1);
					}
				}
			} else if (shopCategory == 2 && shopIndex >= 0) {
				this.sprites3.setFrame(shopIndex);
				this.sprites3.draw(painter, GameCanvas.viewOffsetX + 120, GameCanvas.viewOffsetY + 360, false, null);
				this.sprites3.setFrame(shopIndex + categoryCounts[2]);
				this.sprites3.draw(painter, this.centerX, this.centerY, false, null);
				if (textLines != null) {
					for (int i = 0; i < textLines.length; i++) {
						TextRenderer.drawString(painter, textLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 320, -1);
					}
				}
				if (descLines != null) {
					for (int i = 0; i < descLines.length; i++) {
						TextRenderer.drawString(painter, descLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 360 + i * 30, -1);
					}
				}
			} else if (shopCategory == 3 && shopIndex >= 0) {
				this.sprites4.setFrame(shopIndex);
				this.sprites4.draw(painter, GameCanvas.viewOffsetX + 120, GameCanvas.viewOffsetY + 360, false, null);
				this.sprites4.setFrame(shopIndex + categoryCounts[3]);
				this.sprites4.draw(painter, this.centerX, this.centerY, false, null);
				if (textLines != null) {
					for (int i = 0; i < textLines.length; i++) {
						TextRenderer.drawString(painter, textLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 320, -1);
					}
				}
				if (descLines != null) {
					for (int i = 0; i < descLines.length; i++) {
						TextRenderer.drawString(painter, descLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 360 + i * 30, -1);
					}
				}
			} else if (shopCategory == 4 && shopIndex >= 0) {
				this.sprites5.setFrame(shopIndex);
				this.sprites5.draw(painter, GameCanvas.viewOffsetX + 120, GameCanvas.viewOffsetY + 360, false, null);
				this.sprites5.setFrame(shopIndex + categoryCounts[4]);
				this.sprites5.draw(painter, this.centerX, this.centerY, false, null);
				if (textLines != null) {
					for (int i = 0; i < textLines.length; i++) {
						TextRenderer.drawString(painter, textLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 320, -1);
					}
				}
				if (descLines != null) {
					for (int i = 0; i < descLines.length; i++) {
						TextRenderer.drawString(painter, descLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 360 + i * 30, -1);
					}
				}
			} else if (shopCategory == 5 && shopIndex >= 0) {
				this.sprites6.setFrame(shopIndex);
				this.sprites6.draw(painter, GameCanvas.viewOffsetX + 120, GameCanvas.viewOffsetY + 360, false, null);
				this.sprites6.setFrame(shopIndex + categoryCounts[5]);
				this.sprites6.draw(painter, this.centerX, this.centerY, false, null);
				if (textLines != null) {
					for (int i = 0; i < textLines.length; i++) {
						TextRenderer.drawString(painter, textLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 320, -1);
					}
				}
				if (descLines != null) {
					for (int i = 0; i < descLines.length; i++) {
						TextRenderer.drawString(painter, descLines[i], GameCanvas.viewOffsetX + 240,
								GameCanvas.viewOffsetY + 360 + i * 30, -1);
					}
				}
			}
			// Cursor frame 2 over the chosen item, plus frame 11 while it can still be bought,
			// using the same owned tests as the price check in update().
			if (shopIndex >= 0) {
				sprites1.setFrame(2);
				sprites1.draw(painter, shopIndex * itemGap + GameCanvas.viewOffsetX + weaponListPosX,
						GameCanvas.viewOffsetY + 218, false, clip);
				if (shopCategory == 0 && !unitUnlocked[shopIndex] || shopCategory == 1 && !itemOwned[shopIndex]
						|| shopCategory == 2 && !itemOwned[shopIndex + categoryCounts[1] + categoryCounts[4] + categoryCounts[3]]
						|| shopCategory == 3 && !itemOwned[shopIndex + categoryCounts[1] + categoryCounts[4]]
						|| shopCategory == 4 && !itemOwned[shopIndex + categoryCounts[1]]
						|| shopCategory == 5 && (!GameCanvas.hasSpecialItem && shopIndex == 1 || shopIndex != 1)) {
					sprites1.setFrame(11);
					sprites1.draw(painter, shopIndex * itemGap + GameCanvas.viewOffsetX + weaponListPosX,
							GameCanvas.viewOffsetY + 218, false, clip);
				}
			}
			sprites1.setFrame(12);
			// Frame 12 switches to phase 1 on ticks 39 and 40 of timeCounter.
			if (timeCounter == 39 || timeCounter == 40) {
				sprites1.setPhase(1);
			}
			sprites1.draw(painter, this.centerX, this.centerY, false, null);
			// Gold is drawn with the 13-cell strip held in arrowImage.
			BattleScene.drawNumber(painter, GameCanvas.gold, arrowImage, 13, 670, 70, 0);
			sprites8.setAnimating(true);
			sprites8.drawAnimated(painter, this.centerX, this.centerY);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Zeroes the touch points and the press latch. Unlike the release path in update(), which
	 * parks points at -1000, zero still passes the x >= 0 checks in inRect and nearTouch.
	 */
	final void resetTouch() {
		touchX[1] = 0L;
		touchX[0] = 0L;
		dragX[1] = 0L;
		dragX[0] = 0L;
		touchMove[1] = 0L;
		touchMove[0] = 0L;
		touch = false;
	}

	/**
	 * Events 10..60 each release one animation (60 releases two). Event 70 drops layout and
	 * images, event 80 the help texts and arrow, and event 90 the slot tables.
	 */
	@Override
	public final void releaseStep(int event) {
		switch (event) {
		case 10:
			if (sprites1 != null) {
				sprites1.release();
				sprites1 = null;
			}
			break;
		case 20:
			if (sprites2 != null) {
				sprites2.release();
				sprites2 = null;
			}
			break;
		case 30:
			if (sprites3 != null) {
				sprites3.release();
				sprites3 = null;
			}
			break;
		case 40:
			if (sprites4 != null) {
				sprites4.release();
				sprites4 = null;
			}
			break;
		case 50:
			if (sprites5 != null) {
				sprites5.release();
				sprites5 = null;
			}
			break;
		case 60:
			if (sprites6 != null) {
				sprites6.release();
				sprites6 = null;
			}
			if (unitIcons != null) {
				unitIcons.release();
				unitIcons = null;
			}
			if (sprites8 != null) {
				sprites8.release();
				sprites8 = null;
			}
			break;
		case 70:
			buttonRects = null;
			slotData = null;
			infoText = null;
			textLines = null;
			descLines = null;
			if (mapImage != null) {
				// A bitmap is recycled before release unless it already was, which the state 12
				// map swap may have done.
				if (!mapImage.getBitmap().isRecycled()) {
					mapImage.getBitmap().recycle();
				}
				mapImage.release();
				mapImage = null;
			}
			if (arrowImage != null) {
				if (!arrowImage.getBitmap().isRecycled()) {
					arrowImage.getBitmap().recycle();
				}
				arrowImage.release();
				arrowImage = null;
			}
			if (extraImage != null) {
				if (!extraImage.getBitmap().isRecycled()) {
					extraImage.getBitmap().recycle();
				}
				extraImage.release();
				extraImage = null;
			}
			break;
		case 80:
			if (helpTexts != null) {
				for (int i = 0; i < helpTexts.length; i++) {
					if (helpTexts[i] != null) {
						helpTexts[i] = null;
					}
				}
				helpTexts = null;
			}
			// arrowImage is freed at event 70 or 80, whichever runs first; the null check makes
			// the second a no-op.
			if (arrowImage != null) {
				if (!arrowImage.getBitmap().isRecycled()) {
					arrowImage.getBitmap().recycle();
				}
				arrowImage.release();
				arrowImage = null;
			}
			break;
		case 90:
			slotData = null;
			cardListClip = null;
			// Drops the team tables, so the slotData rows must be rebuilt by sceneId 7, event 30
			// before the team screen is used again.
			System.gc();
			break;
		default:
			break;
		}
	}
}
