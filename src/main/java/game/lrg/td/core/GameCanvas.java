/*
 * Drives the game from its own thread: run() does one-time setup, then each frame updates the
 * active screen, repaints it and runs at most one queued action. An integer state picks which
 * screen object is updated and drawn: a BattleScene2 built in one of several modes, the
 * BattleScene battle, or a BattleDialogue. changeState passes the old screen to a worker thread
 * and builds the new one on a loader thread, and fadeToState routes a change through a fade that
 * paint drives. Player progress lives in static fields shared with other classes, and saveGame
 * writes it in one fixed order that loadGame reads back. Screens not 800 wide draw into an 800x480
 * image that is scaled onto the screen.
 */
package game.lrg.td.core;

import engine.platform.AFAPP;
import engine.platform.BaseCanvas;
import engine.platform.DataIO;
import engine.platform.FileStore;
import engine.platform.GameImage;
import engine.platform.Painter;
import engine.platform.ScreenState;
import engine.platform.TextRenderer;

import engine.graphics.SceneResources;
import engine.data.BitReader;
import engine.data.SceneData;
import af.util.KeyMap;
import engine.util.RandomUtil;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Implements SceneListener and Loader with empty step callbacks, and Runnable so the frame loop in
 * run() gets a thread of its own. Nearly all game state is static, so other classes read and write
 * it directly, and the instance is reached through MainMidlet.gameCanvas.
 */
public final class GameCanvas extends BaseCanvas implements SceneListener, Loader, Runnable {

    /**
     * frameDelay is the target frame period in milliseconds. The loop sleeps for whatever part of
     * it a frame did not use, so 50 gives at most 20 frames per second. frameTime holds the full
     * length of the previous frame, sleep included.
     */
    public static long frameDelay = 50L, frameTime;
    /**
     * selectedLevel chooses the dialogue scene for state 16 when no boss intro is pending, and by
     * its parity it also picks the level music track.
     */
    public static int selectedLevel = 0, tickCounter = 0;
    /** Difficulty 0..3 of the level being played, and its map variant (always 0). */
    public static int difficulty = 0, subLevel = 0;
    public static int retryCount = 0;

    /**
     * State codes for the screen machine: 0 is the splash, 5 the battle, 16 the dialogue, and 3,
     * 6, 8 and 10 to 15 each build a BattleScene2 with its own mode number. previousState is the
     * state left by the last changeState, and several screens branch on it. nextState is the
     * target of the fade in progress.
     */
    public static int currentState = -1, previousState = -1, nextState = -1;
    /**
     * viewOffsetY shifts the background quarters down and the loading bar up by the same amount.
     */
    public static int viewOffsetX = 0, viewOffsetY = 0;
    /**
     * Set to 800x480 in run(). Scenes render at this size, either straight to the screen or into
     * the offscreen buffer.
     */
    public static int designWidth = 0, designHeight = 0;
    /**
     * Screen size divided by design size, applied only when useOffscreenBuffer is set. For a
     * 1280x720 screen, scaleX is 1.6 and scaleY is 1.5.
     */
    public static float scaleX = 1.0F, scaleY = 1.0F;
    /**
     * useOffscreenBuffer is set in run() when the screen width is not 800. While paused is set,
     * the frame loop skips updates, repaints and queued actions.
     */
    public static boolean useOffscreenBuffer = false, paused = false;
    /**
     * musicEnabled gates the automatic start of music tracks, and each updated frame it is copied
     * into soundPlayer.soundEnabled.
     */
    public static boolean musicEnabled = true;
    /**
     * Created once during setup, and all of soundFiles is loaded into it.
     */
    public static MusicPlayer soundPlayer = null;
    /**
     * Left unchanged when there is no save file. When a file exists, loadGame sets this to whether
     * it parsed without error.
     */
    public static boolean dataLoaded = false;
    public static String lastMessage = null;
    /**
     * Roster of Unit objects. Index i matches record i of resource table 1, which loadUnits,
     * refreshUnitInfo and pending action 10 all rely on.
     */
    public static Vector units = new Vector();
    /**
     * Fixed at 15 entries. saveGame writes them with no length prefix, and loadGame reads back
     * exactly this many.
     */
    public static byte[] unlockedLevels = new byte[15];
    public static byte[] levelStars = new byte[15];
    /**
     * equipmentList holds every item, grouped by shop page. The four lists below receive the
     * weapons, armor, hats and boots bought in the shop or restored from unit equipment.
     */
    public static Vector equipmentList = new Vector();
    public static Vector equippedWeapons = new Vector();
    public static Vector equippedArmor = new Vector();
    public static Vector equippedHats = new Vector();
    public static Vector equippedBoots = new Vector();
    /**
     * One best score per level, saved and reset together with levelStars.
     */
    public static int[] bestScores = new int[15];
    /**
     * armorCount and goldBags are consumables bought on shop page 5. gold starts at 500 unless a
     * save restores it, and each purchase subtracts BattleScene2.shopPrice.
     */
    public static int armorCount = 0, goldBags = 0, gold = 500;
    /**
     * hasSpecialItem is set by shop page 5, slot 1. Both flags are saved and restored.
     */
    public static boolean hasSpecialItem = false, hasBonus = false;
    public static int unitTimers[] = new int[15];
    public static int comboCount = 0, scoreDelta = 0, killCount = 0;
    public static int waveNumber = 0, lives = 0, stars = 0, selectedUnit = -1;
    /**
     * While speedLevel is below 5 it climbs by one step every 1001 frames. speedTimer counts those
     * frames.
     */
    public static int speedLevel = 5, speedTimer = 0;
    /**
     * Two ints that are stored in, and restored from, the save file.
     */
    public static int[] rewards = new int[2];
    /**
     * loading is raised by startLoader. While it or threadRunning is set, paint and updateGame
     * leave the screens alone and the loading or fade overlay is drawn instead.
     */
    public static boolean loading = false;
    /**
     * Reset to 0 each time a loader thread is started.
     */
    static int loadingStep = 0;
    /**
     * threadProgress is reset by runWorker. threadRunning marks a worker thread that is tearing
     * down a screen.
     */
    public static int threadProgress = 0;
    public static boolean threadRunning = false;
    /**
     * Set between onGamePaused and onGameResumed. While it is set, paint returns at once and draws
     * nothing.
     */
    private static boolean surfacePaused = false;
    /**
     * Timestamps of the last frame. Their difference becomes frameTime.
     */
    private static long lastFrameEnd = 0L;
    private static long lastFrameStart;
    /**
     * Counts down the milliseconds left in the current one-second FPS window.
     */
    private static long fpsTimer = 1000L;
    public static int frameCount = 0;
    /**
     * fadingOut raises fadeAlpha toward 255 and fadingIn lowers it. fadeAlpha is the overlay
     * opacity, from 0 to 255.
     */
    public static boolean fadingOut = false, fadingIn = false;
    /**
     * pendingAction is the code that handlePendingAction runs once actionPending is raised.
     */
    public static int fadeAlpha = 0, pendingAction = 0;
    /**
     * The run loop clears this before calling handlePendingAction, so each request runs exactly
     * once.
     */
    public static boolean actionPending = false;

    // --- instance fields ---
    public MusicPlayer music;
    /**
     * The selectedTab of the state 3 screen, kept when that screen is unloaded and passed back
     * when it is rebuilt.
     */
    byte lastMenuTab;
    /**
     * Offscreen drawing target at design size. It is created in run() or lazily in paint, and
     * released on entering state 16.
     */
    Painter bufferGraphics;
    GameImage bufferImage;
    /**
     * menu.bin resources and the record reader over them. Both are freed on entering battle and
     * rebuilt on the next change to any other state. loadUnits, refreshUnitInfo and pending action
     * 10 read unit records from menuReader.
     */
    public SceneResources menuArchive = null;
    public SceneData menuReader = null;
    /**
     * Passed to SceneResources and copied into GameImage.highQuality during setup.
     */
    public boolean highQuality = true;
    public BattleScene gameScreen = null;
    public BattleScene2 stageScreen = null;
    public BattleDialogue storyScreen = null;
    /**
     * Four quarters of a background, loaded for states 8, 12 and 13 and released on entering
     * states 3, 4, 5 or 14.
     */
    public GameImage backgrounds[] = new GameImage[4];
    /** The four quarters of the loading picture */
    public GameImage loadingFrames[] = new GameImage[4];
    /**
     * Loaded lazily the first time the loading screen is shown.
     */
    GameImage loadingBar = null;
    /**
     * logos[0] is the splash image, loaded on entering state 0 and released when state 0 is left.
     */
    public GameImage[] logos = new GameImage[2];
    /**
     * Set at the end of setup. The splash shows for 3000 ms from this time.
     */
    long splashStart = 0L;
    /**
     * True from an action-key press until the key is seen released, so one press triggers one
     * action.
     */
    boolean actionKeyLatched = false;
    /**
     * Reused every buffered frame to scale the 800x480 buffer onto the screen.
     */
    Matrix transform = new Matrix();
    /**
     * fpsCurrent counts the frames in the running one-second window, and fpsPrevious holds the
     * count for the last completed window.
     */
    public int fpsCurrent = 0, fpsPrevious = 0;
    /**
     * Effect sound files, passed whole to soundPlayer.loadSounds during setup.
     */
    String[] soundFiles = {
        "Attack_dao.mp3", "Attack_qiang.mp3", "dianji.mp3", "shengji.mp3",
        "Attack_gongjian.mp3", "Attack_huoqiang.mp3", "menu.mp3", "jineng.mp3"
    };
    /**
     * Guards the one-time setup at the start of run().
     */
    boolean initialized = false;
    /**
     * Alpha change per painted frame while fading, in either direction.
     */
    int fadeStep = 10;
    /**
     * fadeWaitFrames counts frames held at full black during transitions to or from battle.
     * animFrame cycles from 0 to 14 and times the loading bar blink.
     */
    public int fadeWaitFrames = 0, animFrame = 0;

    /**
     * Empty, because the canvas does no staged loading of its own.
     */
    @Override
    public final void loadStep(int i) {}

    /**
     * Draws the current state's screen, unless the app is quitting, the surface is paused, or a
     * loader or worker thread is busy. Then, during a fade or background work, it draws the fade
     * overlay or the loading picture on top and advances the fade. State changes that end a fade
     * happen here, on the painting path.
     */
    @Override
    protected final void paint(Painter g) {
        if (MainMidlet.quit || surfacePaused) return;
        if (!loading && !threadRunning) {
            switch (currentState) {
                // For the first 3000 ms after setup, the splash draws logos[0] centred. After
                // that, the first painted frame switches directly to state 3 and starts the menu
                // track, with no fade.
                case 0:
                    Painter.fillRect(g, 0, 0, screenWidth, screenHeight, -1);
                    if (System.currentTimeMillis() - splashStart < 3000L) {
                        Painter.drawImage(g, logos[0], screenWidth / 2 - logos[0].getWidth() / 2, screenHeight / 2 - logos[0].getHeight() / 2, 0);
                        break;
                    }
                    changeState(3);
                    playMusic(false);
                    break;

                // These states draw a BattleScene2 with no background. Without the buffer it
                // paints straight onto g. Otherwise it paints at 800x480 into bufferImage, and the
                // matrix scales that onto the real canvas.
                case 3:
                case 6:
                case 10:
                case 11:
                case 14:
                case 15:
                    Painter.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216);
                    if (stageScreen != null) {
                        if (!useOffscreenBuffer) {
                            stageScreen.render(g);
                            break;
                        }
                        // The buffer is rebuilt here if entering state 16 released it.
                        if (bufferImage == null) {
                            bufferImage = GameImage.create(designWidth, designHeight);
                            bufferGraphics = bufferImage.getPainter();
                        }
                        stageScreen.render(bufferGraphics);
                        transform.reset();
                        transform.setScale(scaleX, scaleY);
                        transform.postTranslate(0.0F, 0.0F);
                        g.getCanvas().drawBitmap(bufferImage.getBitmap(), transform, null);
                    }
                    break;

                // The battle screen draws directly onto g, never through the offscreen buffer, and
                // this case does not clear the screen first.
                case 5:
                    if (gameScreen != null) {
                        gameScreen.draw(g);
                    }
                    break;

                // States 8, 12 and 13 first draw the four background quarters as a 2x2 grid moved
                // down by viewOffsetY, then draw the scene over them.
                case 8:
                case 12:
                case 13:
                    Painter.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216);
                    if (stageScreen != null) {
                        if (!useOffscreenBuffer) {
                            if (backgrounds != null) {
                                // The top row holds quarters 0 and 1. The bottom row starts at the
                                // height of quarter 2, and quarter 3 is placed at the width of
                                // quarter 2.
                                Painter.drawImage(g, backgrounds[0], 0, viewOffsetY + 0, 0);
                                Painter.drawImage(g, backgrounds[1], backgrounds[1].getWidth(), viewOffsetY + 0, 0);
                                Painter.drawImage(g, backgrounds[2], 0, viewOffsetY + backgrounds[2].getHeight(), 0);
                                Painter.drawImage(g, backgrounds[3], backgrounds[2].getWidth(), viewOffsetY + backgrounds[2].getHeight(), 0);
                            }
                            stageScreen.render(g);
                            break;
                        }
                        if (bufferImage == null) {
                            bufferImage = GameImage.create(designWidth, designHeight);
                            bufferGraphics = bufferImage.getPainter();
                        }
                        if (backgrounds != null) {
                            Painter.drawImage(bufferGraphics, backgrounds[0], 0, viewOffsetY + 0, 0);
                            Painter.drawImage(bufferGraphics, backgrounds[1], backgrounds[1].getWidth(), viewOffsetY + 0, 0);
                            Painter.drawImage(bufferGraphics, backgrounds[2], 0, viewOffsetY + backgrounds[2].getHeight(), 0);
                            Painter.drawImage(bufferGraphics, backgrounds[3], backgrounds[2].getWidth(), viewOffsetY + backgrounds[2].getHeight(), 0);
                        }
                        stageScreen.render(bufferGraphics);
                        transform.reset();
                        transform.setScale(scaleX, scaleY);
                        transform.postTranslate(0.0F, 0.0F);
                        g.getCanvas().drawBitmap(bufferImage.getBitmap(), transform, null);
                    }
                    break;

                // The dialogue state uses the same direct or buffered path, with storyScreen as
                // the painter.
                case 16:
                    Painter.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216);
                    if (storyScreen != null) {
                        if (!useOffscreenBuffer) {
                            storyScreen.draw(g);
                            break;
                        }
                        if (bufferImage == null) {
                            bufferImage = GameImage.create(designWidth, designHeight);
                            bufferGraphics = bufferImage.getPainter();
                        }
                        storyScreen.draw(bufferGraphics);
                        transform.reset();
                        transform.setScale(scaleX, scaleY);
                        transform.postTranslate(0.0F, 0.0F);
                        g.getCanvas().drawBitmap(bufferImage.getBitmap(), transform, null);
                    }
                    break;
            }
        }

        // Transition driver. fadeToState starts a fade-out at alpha 0, and each painted frame adds
        // fadeStep (10). Alpha reaches 255 on the 26th frame (260, clamped). The state
        // changes only then.
        if (fadingIn || fadingOut || loading || threadRunning) {
            // Once alpha is full, a transition whose current or next state is 5 does not switch
            // yet. It counts fadeWaitFrames, and the switch happens below after 81 frames at full
            // black, which is at least about 4 s at the 50 ms frame delay. Other transitions
            // switch on the frame where alpha reaches 255.
            if (fadingOut) {
                fadeAlpha += fadeStep;
                if (fadeAlpha >= 255) {
                    fadeAlpha = 255;
                    if (currentState == 5 || nextState == 5) {
                        fadeWaitFrames++;
                    } else {
                        fadingOut = false;
                        changeState(nextState);
                    }
                }
            }
            // The fade-in lowers alpha by fadeStep each frame and stops at 10 or below. Starting
            // from 255, it ends after 25 frames, at alpha 5.
            if (fadingIn) {
                fadeAlpha -= fadeStep;
                if (fadeAlpha <= 10) fadingIn = false;
            }

            // The loading picture replaces the plain overlay only at full alpha while a fade-out
            // or a thread is still busy, and only around battle: going to or from state 5, or in
            // state 12 right after leaving battle.
            if (fadeAlpha == 255 && (fadingOut || loading || threadRunning)
                    && (nextState == 5 || currentState == 5 || (previousState == 5 && currentState == 12))) {
                // Show the loading screen
                Painter.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216);
                // One random set of four quarters is loaded per showing. The else branch frees
                // them as soon as this condition stops holding.
                if (loadingFrames[0] == null) {
                    int random = RandomUtil.nextInt(3);
                    loadingFrames[0] = GameImage.load("loading" + random + "_1");
                    loadingFrames[1] = GameImage.load("loading" + random + "_2");
                    loadingFrames[2] = GameImage.load("loading" + random + "_3");
                    loadingFrames[3] = GameImage.load("loading" + random + "_4");
                }
                // Quarter 0 ends at the screen centre from the upper left, quarter 1 starts at the
                // centre going right, and quarters 2 and 3 sit below. Both upper quarters take
                // their height offset from quarter 0.
                Painter.drawImage(g, loadingFrames[0], screenWidth / 2 - loadingFrames[0].getWidth(), screenHeight / 2 - loadingFrames[0].getHeight(), 0);
                Painter.drawImage(g, loadingFrames[1], screenWidth / 2, screenHeight / 2 - loadingFrames[0].getHeight(), 0);
                Painter.drawImage(g, loadingFrames[2], screenWidth / 2 - loadingFrames[2].getWidth(), screenHeight / 2, 0);
                Painter.drawImage(g, loadingFrames[3], screenWidth / 2, screenHeight / 2, 0);
                if (loadingBar == null) loadingBar = GameImage.load("loading");
                // The bar is centred horizontally, with its bottom 10 px above the screen bottom
                // less viewOffsetY.
                Painter.drawImage(g, loadingBar, screenWidth / 2 - loadingBar.getWidth() / 2, screenHeight - viewOffsetY - loadingBar.getHeight() - 10, 0);
                // On 4 of every 15 frames (animFrame 11 to 14), an extra piece of the bar image is
                // drawn just right of the bar, so it blinks.
                if (animFrame > 10 && animFrame < 15) {
                    Painter.drawRegion(g, loadingBar,
                        screenWidth / 2 + loadingBar.getWidth() / 2 + 10,
                        screenHeight - viewOffsetY - loadingBar.getHeight() - 10,
                        loadingBar.getWidth() - 32, 0, 32, loadingBar.getHeight(), 0);
                }
            } else {
                // Release the loading picture
                if (loadingFrames[0] != null) {
                    // Quarters whose bitmaps are not yet recycled are recycled, released and
                    // cleared, so the next loading screen loads a fresh random set.
                    for (int i = 0; i < loadingFrames.length; i++) {
                        if (!loadingFrames[i].getBitmap().isRecycled()) {
                            loadingFrames[i].getBitmap().recycle();
                            loadingFrames[i].release();
                            loadingFrames[i] = null;
                        }
                    }
                }
                // Show fade overlay
                Painter.fillRect(g, 0, 0, screenWidth, screenHeight, fadeAlpha << 24);
            }

            Painter.setColor(-16777216);
            // This fires only after battle transitions, because fadeWaitFrames grows nowhere else.
            // After 81 waiting frames the state finally changes and the counter starts again from
            // 0.
            if (fadeWaitFrames > 80) {
                fadingOut = false;
                changeState(nextState);
                fadeWaitFrames = 0;
            }
        }
    }

    /**
     * Starts a fade-out toward state i, and paint makes the actual change later. Calling it during
     * a fade restarts alpha at 0 and retargets the fade. Going from dialogue to battle frees the
     * offscreen buffer first, and paint rebuilds it when a buffered state next draws.
     */
    public static void fadeToState(int i) {
        if (i == 5 && GameCanvas.currentState == 16) {
            if (MainMidlet.gameCanvas.bufferImage != null && !MainMidlet.gameCanvas.bufferImage.getBitmap().isRecycled()) {
                MainMidlet.gameCanvas.bufferImage.release();
                MainMidlet.gameCanvas.bufferImage = null;
            }
        }
        fadingOut = true;
        fadeAlpha = 0;
        GameCanvas.nextState = i;
    }

    /**
     * Switches state at once, with no fade. A request for the state already current does nothing,
     * so the screen is not torn down and rebuilt.
     */
    private void changeState(int targetState) {
        if (targetState == GameCanvas.currentState) return;

        setScreenLoaded(GameCanvas.currentState, false);
        // previousState is assigned after the old screen is unloaded and before the new one loads.
        // The load code therefore sees the state just left, which states 3 and 12 use to decide
        // whether to restart music.
        previousState = GameCanvas.currentState;
        GameCanvas.currentState = targetState;

        // Entering state 3, 4, 5 or 14 frees the background quarters. Every slot is nulled, even
        // one already recycled, so states 8, 12 and 13 load them again.
        if ((targetState == 3 || GameCanvas.currentState == 14 || GameCanvas.currentState == 4 || GameCanvas.currentState == 5) && backgrounds != null) {
            for (int i = 0; i < 4; i++) {
                if (backgrounds[i] != null && !backgrounds[i].getBitmap().isRecycled()) {
                    backgrounds[i].getBitmap().recycle();
                    backgrounds[i].release();
                }
                backgrounds[i] = null;
            }
        }
        // Every state except battle needs menu.bin, so it is rebuilt here if entering battle
        // released it.
        if (targetState != 5 && menuArchive == null) {
            menuArchive = new SceneResources("menu.bin", highQuality);
            menuReader = new SceneData(menuArchive);
        }

        setScreenLoaded(targetState, true);
        // Touch events queued for the old screen are dropped, so the new screen does not act on
        // them.
        System.gc();
        if (touchEvents != null && touchEvents.size() > 0) {
            touchEvents.removeAllElements();
        }
    }

    /**
     * Builds the screen object for one state (load true) or tears it down. Negative states, such
     * as the initial -1, are ignored. Most loads start a LoaderThread, and most unloads pass the
     * screen to runWorker and drop the field. The raised flag keeps paint and updateGame off the
     * screen meanwhile.
     */
    private void setScreenLoaded(int state, boolean load) {
        if (state < 0) return;
        switch (state) {
            case 0:
                if (load) {
                    if (logos[0] == null) logos[0] = GameImage.load("logo_1");
                } else {
                    if (logos[0] != null && !logos[0].getBitmap().isRecycled()) logos[0].release();
                    if (logos[1] != null && !logos[1].getBitmap().isRecycled()) logos[1].release();
                }
                break;

            // Music restarts only when returning from battle. An existing stageScreen is reused,
            // and the tab selected on the last visit is passed back in.
            case 3:
                if (load) {
                    if (musicEnabled && previousState == 5) {
                        playMusic(false);
                    }
                    if (stageScreen == null) {
                        stageScreen = new BattleScene2(1, this, lastMenuTab);
                        startLoader(stageScreen);
                    }
                } else if (stageScreen != null) {
                    runWorker(stageScreen);
                    lastMenuTab = stageScreen.selectedTab;
                    stageScreen = null;
                }
                break;

            // Entering battle always builds a fresh BattleScene, then releases all four parts of
            // the menu archive and the reader to free memory. changeState reloads them on the way
            // out.
            case 5:
                if (load) {
                    gameScreen = new BattleScene(this);
                    startLoader(gameScreen);
                    if (menuArchive != null) {
                        SceneResources r = menuArchive;
                        r.imageCache.release();
                        r.animationData.release();
                        r.mapData.release();
                        r.sceneData.release();
                        menuArchive = null;
                        menuReader.release();
                        menuReader = null;
                    }
                } else if (gameScreen != null) {
                    runWorker(gameScreen);
                    gameScreen = null;
                }
                break;

            // States 6, 10 and 11 build a new scene on every entry, without checking whether
            // stageScreen is already set.
            case 6:
                if (load) {
                    stageScreen = new BattleScene2(4, this, 0);
                    startLoader(stageScreen);
                }
                else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            // The background quarters are loaded before the scene is built, and only the slots
            // that are still empty.
            case 8:
                if (load) {
                    if (stageScreen == null) {
                        if (backgrounds != null) {
                            for (int i = 0; i < 4; i++) {
                                if (backgrounds[i] == null) backgrounds[i] = GameImage.load("background0-" + i);
                            }
                        }
                        stageScreen = new BattleScene2(2, this, 0);
                        startLoader(stageScreen);
                    }
                } else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            case 10:
                if (load) {
                    stageScreen = new BattleScene2(3, this, 0);
                    startLoader(stageScreen);
                }
                else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            case 11:
                if (load) {
                    stageScreen = new BattleScene2(5, this, 0);
                    startLoader(stageScreen);
                }
                else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            // Menu music restarts when arriving from battle or from dialogue, each of which plays
            // a level track.
            case 12:
                if (load) {
                    if ((previousState == 5 || previousState == 16) && musicEnabled) {
                        playMusic(false);
                    }
                    if (stageScreen == null) {
                        if (backgrounds != null) {
                            for (int i = 0; i < 4; i++) {
                                if (backgrounds[i] == null) backgrounds[i] = GameImage.load("background0-" + i);
                            }
                        }
                        stageScreen = new BattleScene2(6, this, 0);
                        startLoader(stageScreen);
                    }
                } else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            case 13:
                if (load) {
                    if (stageScreen == null) {
                        if (backgrounds != null) {
                            for (int i = 0; i < 4; i++) {
                                if (backgrounds[i] == null) backgrounds[i] = GameImage.load("background0-" + i);
                            }
                        }
                        stageScreen = new BattleScene2(7, this, 0);
                        startLoader(stageScreen);
                    }
                } else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            case 14:
                if (load) {
                    if (stageScreen == null) {
                        stageScreen = new BattleScene2(8, this, 0);
                        startLoader(stageScreen);
                    }
                } else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            case 15:
                if (load) {
                    if (stageScreen == null) {
                        stageScreen = new BattleScene2(9, this, 0);
                        startLoader(stageScreen);
                    }
                } else if (stageScreen != null) {
                    runWorker(stageScreen);
                    stageScreen = null;
                }
                break;

            // The buffer is freed on entering dialogue and recreated lazily by paint. On unload,
            // storyScreen is disposed directly, with no worker thread.
            case 16:
                if (load) {
                    if (MainMidlet.gameCanvas.bufferImage != null && !MainMidlet.gameCanvas.bufferImage.getBitmap().isRecycled()) {
                        MainMidlet.gameCanvas.bufferImage.release();
                        MainMidlet.gameCanvas.bufferImage = null;
                    }
                    if (storyScreen == null) {
                        // A boss intro reopens the last dialogue scene. Otherwise the scene
                        // follows selectedLevel.
                        if (BattleDialogue.bossIntro)
                            storyScreen = new BattleDialogue(this, BattleDialogue.lastScene);
                        else
                            storyScreen = new BattleDialogue(this, selectedLevel);
                        // The level track starts only when a new dialogue screen is built.
                        if (musicEnabled) {
                            playMusic(true);
                        }
                    }
                } else if (storyScreen != null) {
                    storyScreen.dispose();
                    storyScreen = null;
                }
                break;
        }
    }

    /**
     * Items are built from indices 0 to 40. Shop offsets and itemOwned[39] assume this order.
     */
    private static void initItems() {
        // The list position of each item equals the index passed to Item, and equipIds lookups and
        // the shop page offsets index equipmentList by that position.
        for (int i = 0; i < 41; i++) {
            Item item = new Item(i);
            equipmentList.add(item);
        }
    }

    /**
     * Builds the 12-unit roster from records 0 to 11 of table 1, reading each attribute by column
     * number. A missing record still adds a default Unit, so roster index keeps matching record
     * index. Only unit 0 can start unlocked.
     */
    private static void loadUnits(SceneData reader) {
        for (int i = 0; i < 12; i++) {
            BitReader data = reader.getRecord(1, i);
            Unit unit = new Unit();
            if (data != null) {
                unit.id = (byte) data.getInt(10);
                unit.type = (byte) data.getInt(0);
                unit.attack = data.getInt(1);
                unit.defense = data.getInt(3);
                unit.range = data.getInt(7);
                unit.price = data.getInt(14);
                unit.level = (byte) data.getInt(2);
                unit.name = data.getString(15);
                unit.rank = (byte) data.getInt(13);
                if (i == 0) unit.unlocked = true;
            }
            units.add(unit);
        }
    }

    /**
     * The flags are set before the thread starts, so the next frame already sees threadRunning and
     * leaves the screen being torn down alone.
     */
    private static void runWorker(SceneListener worker) {
        threadRunning = true;
        threadProgress = 0;
        new Thread(new WorkerThread(worker)).start();
    }

    /**
     * As with runWorker, loading is raised before the thread starts, so nothing draws or updates
     * the screen while it is half built.
     */
    private static void startLoader(Loader loader) {
        loading = true;
        loadingStep = 0;
        new Thread(new LoaderThread(loader)).start();
    }

    /**
     * Names are not stored in the save, so they are copied from the resource records by roster
     * index, and the items are rebuilt.
     */
    private static void refreshUnitInfo(SceneData reader) {
        // Each saved unit is expected to have a record at the same index in table 1.
        for (int i = 0; i < units.size(); i++) {
            BitReader data = reader.getRecord(1, i);
            Unit unit = (Unit) units.elementAt(i);
            unit.name = data.getString(15);
        }
        // Icons, effects and bonuses are not stored either: items are rebuilt from their records.
        Vector[] lists = {equipmentList, equippedWeapons, equippedArmor, equippedHats, equippedBoots};
        // Each list gets its own new Item, so an item held in both equipmentList and an equipped
        // list becomes two separate objects. Only owned carries over, and the equipped lists are
        // not saved with it.
        for (int l = 0; l < lists.length; l++) {
            for (int i = 0; i < lists[l].size(); i++) {
                Item saved = (Item) lists[l].elementAt(i);
                Item item = new Item(saved.id);
                item.owned = saved.owned;
                lists[l].setElementAt(item, i);
            }
        }
    }

    /**
     * Called once per frame from run(). It advances the animation counter, handles the action key
     * once per press, then updates the current screen unless a fade or a background thread is
     * active. During a fade, neither the action key nor the screen is processed.
     */
    private void updateGame() {
        updateKeys();
        animFrame++;
        if (animFrame >= 15) animFrame = 0;
        if (!fadingOut && !fadingIn) {
            if (isActionKeyDown()) {
                // actionKeyLatched latches until the key is released. While the key stays down, each frame
                // returns here and the scene update below is skipped.
                if (actionKeyLatched) return;
                actionKeyLatched = true;
                // The action key by state: 3 posts message 1 to MainMidlet, 6, 8, 11 and 12 fade
                // back to 3, 5 works the battle menu, 13 commits the team and fades to 12, 14
                // saves and fades to 13, and 15 goes back. Other states ignore it.
                int state = GameCanvas.currentState;
                if (state != 3) {
                    if (state != 5) {
                        if (state != 6) {
                            if (state != 8) {
                                if (state != 11) {
                                    if (state != 12) {
                                        switch (state) {
                                            case 13:
                                                // A unit whose slotData row has 1 in column 1 joins
                                                // the team. Its slot is the placedSlots index
                                                // holding its id, and the last match wins. slotData
                                                // must not have more rows than units has entries.
                                                for (int i = 0; i < stageScreen.slotData.length; i++) {
                                                    Unit unit = (Unit) units.elementAt(i);
                                                    if (stageScreen.slotData[i][1] == 1) {
                                                        unit.inTeam = true;
                                                        for (int j = 0; j < stageScreen.placedSlots.length; j++) {
                                                            if (stageScreen.placedSlots[j] == unit.id) {
                                                                unit.slot = (byte) j;
                                                            }
                                                        }
                                                    }
                                                }
                                                fadeToState(12);
                                                break;
                                            case 14:
                                                // Progress is saved before state 14 is left.
                                                saveGame();
                                                fadeToState(13);
                                                break;
                                            case 15:
                                                // State 15 returns to state 13 when it was entered
                                                // from there, and to state 3 otherwise.
                                                if (previousState == 13) {
                                                    fadeToState(13);
                                                }
                                                else {
                                                    fadeToState(3);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        fadeToState(3);
                                    }
                                } else {
                                    fadeToState(3);
                                }
                            } else {
                                fadeToState(3);
                            }
                        } else {
                            fadeToState(3);
                        }
                    } else if (BattleScene.miniMapOpen) {
                        BattleScene.miniMapOpen = false;
                        return;
                    } else if (!BattleScene.victory && !gameScreen.defeat && !BattleScene.tutorialMode) {
                        // Opening the menu hides the unit panel and selection ring, marks the
                        // input as consumed, pauses the battle and rewinds the menu sprite to
                        // frame 0.
                        if (!BattleScene.menuOpen) {
                            gameScreen.unitPanelOpen = false;
                            gameScreen.showSelectRing = false;
                            gameScreen.inputConsumed = true;
                            BattleScene.menuOpen = true;
                            BattleScene.paused = true;
                            if (gameScreen.menuSprite != null) gameScreen.menuSprite.setFrame(0);
                        } else {
                            // With the menu open, a press first dismisses an active intro and its
                            // help. Only a later press closes the menu and resumes the battle.
                            if (gameScreen.introActive) {
                                gameScreen.introActive = false;
                                gameScreen.menuSprite.setFrame(0);
                                gameScreen.releaseHelp();
                            } else {
                                BattleScene.menuOpen = false;
                                BattleScene.paused = false;
                            }
                        }
                    } else
                        return;
                } else {
                    MainMidlet.postMessage(1);
                }
            }
            // Releasing the key clears the latch, so the next press acts again.
            if (isActionKeyUp()) {
                actionKeyLatched = false;
            }

            // Screens update only when no loader or worker thread is busy. soundEnabled follows
            // musicEnabled each such frame.
            if (!loading && !threadRunning) {
                recordingTouch = true;
                soundPlayer.soundEnabled = musicEnabled;
                // The splash (state 0) has no update. Its timing is handled in paint.
                switch (GameCanvas.currentState) {
                    case 3:
                    case 6:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 5:
                        if (gameScreen != null) gameScreen.update();
                        break;
                    case 8:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 10:
                    case 11:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 12:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 13:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 14:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 15:
                        if (stageScreen != null) stageScreen.update();
                        break;
                    case 16:
                        if (storyScreen != null) storyScreen.update();
                        break;
                }
                return;
            }
        }
    }

    /**
     * Empty, because the canvas has no staged teardown of its own.
     */
    @Override
    public final void releaseStep(int i) {
    }

    /**
     * Reads the save file field for field in saveGame's order and appends to units and the five
     * item lists. It returns false when there is no file or any read fails; a failure clears the
     * lists so the caller can build fresh ones.
     */
    private static boolean loadGame() {
        boolean result = true;
        boolean ret = false;
        byte[] data = FileStore.read("Sengoku");
        if (data != null) {
            try {
                ByteArrayInputStream buf = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(buf);
                for (int v = 0; v < unlockedLevels.length; v++) {
                    unlockedLevels[v] = dataStream.readByte();
                }
                // Each list is read as an int count followed by that many entries. The lists are
                // appended to, not replaced, so they must be empty when this runs, as they are
                // during setup.
                int v = dataStream.readInt();
                for (int i = 0; i < v; i++) {
                    Unit u = new Unit();
                    units.add(u);
                    u.unlocked = DataIO.readBoolean(dataStream);
                    u.inTeam = DataIO.readBoolean(dataStream);
                    u.type = dataStream.readByte();
                    u.id = dataStream.readByte();
                    u.slot = dataStream.readByte();
                    u.equipIds[0] = dataStream.readByte();
                    u.equipIds[1] = dataStream.readByte();
                    u.equipIds[2] = dataStream.readByte();
                    u.equipIds[3] = dataStream.readByte();
                    u.attack = dataStream.readInt();
                    u.range = dataStream.readInt();
                    u.defense = dataStream.readInt();
                    u.experience = dataStream.readInt();
                    u.price = dataStream.readInt();
                    u.level = dataStream.readByte();
                }
                v = dataStream.readInt();
                for (int i = 0; i < v; i++) {
                    // Only equipmentList entries carry the owned flag. The four equipped lists are
                    // stored without it.
                    Item item = new Item();
                    equipmentList.add(item);
                    item.id = dataStream.readShort();
                    item.type = dataStream.readByte();
                    item.price = dataStream.readInt();
                    item.attack = dataStream.readByte();
                    item.defense = dataStream.readByte();
                    item.speed = dataStream.readByte();
                    item.range = dataStream.readByte();
                    item.critical = dataStream.readByte();
                    item.dodge = dataStream.readByte();
                    item.level = dataStream.readByte();
                    item.name = DataIO.readString(dataStream);
                    item.description = DataIO.readString(dataStream);
                    item.owned = DataIO.readBoolean(dataStream);
                    item.category = dataStream.readByte();
                    item.value = dataStream.readInt();
                }
                v = dataStream.readInt();
                for (int i = 0; i < v; i++) {
                    Item item = new Item();
                    equippedWeapons.add(item);
                    item.id = dataStream.readShort();
                    item.type = dataStream.readByte();
                    item.price = dataStream.readInt();
                    item.attack = dataStream.readByte();
                    item.defense = dataStream.readByte();
                    item.speed = dataStream.readByte();
                    item.range = dataStream.readByte();
                    item.critical = dataStream.readByte();
                    item.dodge = dataStream.readByte();
                    item.level = dataStream.readByte();
                    item.name = DataIO.readString(dataStream);
                    item.description = DataIO.readString(dataStream);
                    item.category = dataStream.readByte();
                    item.value = dataStream.readInt();
                }
                v = dataStream.readInt();
                for (int i = 0; i < v; i++) {
                    Item item = new Item();
                    equippedArmor.add(item);
                    item.id = dataStream.readShort();
                    item.type = dataStream.readByte();
                    item.price = dataStream.readInt();
                    item.attack = dataStream.readByte();
                    item.defense = dataStream.readByte();
                    item.speed = dataStream.readByte();
                    item.range = dataStream.readByte();
                    item.critical = dataStream.readByte();
                    item.dodge = dataStream.readByte();
                    item.level = dataStream.readByte();
                    item.name = DataIO.readString(dataStream);
                    item.description = DataIO.readString(dataStream);
                    item.category = dataStream.readByte();
                    item.value = dataStream.readInt();
                }
                v = dataStream.readInt();
                for (int i = 0; i < v; i++) {
                    Item item = new Item();
                    equippedHats.add(item);
                    item.id = dataStream.readShort();
                    item.type = dataStream.readByte();
                    item.price = dataStream.readInt();
                    item.attack = dataStream.readByte();
                    item.defense = dataStream.readByte();
                    item.speed = dataStream.readByte();
                    item.range = dataStream.readByte();
                    item.critical = dataStream.readByte();
                    item.dodge = dataStream.readByte();
                    item.level = dataStream.readByte();
                    item.name = DataIO.readString(dataStream);
                    item.description = DataIO.readString(dataStream);
                    item.category = dataStream.readByte();
                    item.value = dataStream.readInt();
                }
                v = dataStream.readInt();
                for (int i = 0; i < v; i++) {
                    Item item = new Item();
                    equippedBoots.add(item);
                    item.id = dataStream.readShort();
                    item.type = dataStream.readByte();
                    item.price = dataStream.readInt();
                    item.attack = dataStream.readByte();
                    item.defense = dataStream.readByte();
                    item.speed = dataStream.readByte();
                    item.range = dataStream.readByte();
                    item.critical = dataStream.readByte();
                    item.dodge = dataStream.readByte();
                    item.level = dataStream.readByte();
                    item.name = DataIO.readString(dataStream);
                    item.description = DataIO.readString(dataStream);
                    item.category = dataStream.readByte();
                    item.value = dataStream.readInt();
                }
                // levelStars and bestScores have no count in the file, so exactly the array
                // lengths are read.
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = dataStream.readByte();
                }
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = dataStream.readInt();
                }
                armorCount = dataStream.readInt();
                goldBags = dataStream.readInt();
                gold = dataStream.readInt();
                hasSpecialItem = DataIO.readBoolean(dataStream);
                rewards[0] = dataStream.readInt();
                rewards[1] = dataStream.readInt();
                // Two MainMidlet stage bytes are restored as well, in the position saveGame writes
                // them.
                MainMidlet.smsStage = dataStream.readByte();
                MainMidlet.smsStageAlt = dataStream.readByte();
                hasBonus = DataIO.readBoolean(dataStream);
                buf.close();
                dataStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
                // The caller then builds a new roster and items, so no partial entries stay.
                units.removeAllElements();
                equipmentList.removeAllElements();
                equippedWeapons.removeAllElements();
                equippedArmor.removeAllElements();
                equippedHats.removeAllElements();
                equippedBoots.removeAllElements();
            }
            dataLoaded = result;
            ret = result;
        }
        return ret;
    }

    @Override
    public final void run() {
        Looper.prepare();
        if (!initialized) {
            initialized = true;
            // Twenty fixed key bindings, in slots 0 to 19, are registered before any screen reads
            // input.
            KeyMap.set(0, -1);
            KeyMap.set(1, -5);
            KeyMap.set(2, -6);
            KeyMap.set(3, -2);
            KeyMap.set(4, -20);
            KeyMap.set(5, -21);
            KeyMap.set(6, -22);
            KeyMap.set(7, -23);
            KeyMap.set(8, 35);
            KeyMap.set(9, 42);
            KeyMap.set(10, 48);
            KeyMap.set(11, 49);
            KeyMap.set(12, 50);
            KeyMap.set(13, 51);
            KeyMap.set(14, 52);
            KeyMap.set(15, 53);
            KeyMap.set(16, 54);
            KeyMap.set(17, 55);
            KeyMap.set(18, 56);
            KeyMap.set(19, 57);

            render();
            // Maps the device display size onto MainMidlet's screen size.
            BaseCanvas.setViewport(
                ((WindowManager) AFAPP.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth(),
                ((WindowManager) AFAPP.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight(),
                MainMidlet.screenWidth, MainMidlet.screenHeight);
            TextRenderer.init();
            designWidth = 800;
            designHeight = 480;
            TextRenderer.setTextSize(25.0F);

            // Only the width is compared, so a screen exactly 800 wide draws directly even when
            // its height is not 480. For 1280x720, scaleX is 1.6 and scaleY is 1.5.
            if (MainMidlet.screenWidth != designWidth) {
                useOffscreenBuffer = true;
                scaleX = (float) MainMidlet.screenWidth / (float) designWidth;
                scaleY = (float) MainMidlet.screenHeight / (float) designHeight;
                System.out.println("MainCanvas.run()" + scaleX + "     " + scaleY);
                if (bufferImage == null) {
                    bufferImage = GameImage.create(designWidth, designHeight);
                    bufferGraphics = bufferImage.getPainter();
                }
            }

            GameImage.highQuality = highQuality;
            // The menu archive is opened before changeState(0) and loadGame, because loadUnits and
            // refreshUnitInfo read records through menuReader.
            menuArchive = new SceneResources("menu.bin", highQuality);
            menuReader = new SceneData(menuArchive);
            // Coming from -1, only the load side runs, since negative states are ignored, and it
            // loads the splash logo.
            changeState(0);
            // Music is switched on at every start, because this flag is not part of the save.
            musicEnabled = true;
            if (soundPlayer == null) {
                soundPlayer = new MusicPlayer(MainMidlet.instance);
                soundPlayer.loadSounds(soundFiles);
            }
            // With no usable save, the 12 base units and 41 items are built. With a save, the unit
            // names and the items are refreshed, since the file does not store them whole.
            if (!loadGame()) {
                loadUnits(menuReader);
                initItems();
            } else {
                refreshUnitInfo(menuReader);
            }
            // The splash timer starts only after loading, so the 3000 ms count begins once setup
            // is complete.
            splashStart = System.currentTimeMillis();
        }

        try {
            while (!MainMidlet.quit) {
                if (ScreenState.canDraw(this)) {
                    // frameTime is taken before lastFrameStart is reset, so it measures the
                    // previous frame.
                    frameTime = lastFrameEnd - lastFrameStart;
                    frameCount++;
                    lastFrameStart = System.currentTimeMillis();
                    // fpsTimer starts at 1000 and loses each frame's length. When it goes
                    // negative, 1000 is added back and fpsCurrent moves to fpsPrevious. With 50 ms
                    // frames that happens every 21 frames, giving a count of about 20. A frame
                    // over a second long restarts the window at 1000.
                    fpsTimer -= frameTime;
                    if (fpsTimer < 0L) {
                        fpsTimer += 1000L;
                        if (fpsTimer < 0L) fpsTimer = 1000L;
                        fpsPrevious = fpsCurrent;
                        fpsCurrent = 0;
                    } else {
                        fpsCurrent++;
                    }
                    // At speedLevel 3, reaching 5 takes two climbs of 1001 frames each, 2002
                    // frames, about 100 s at 50 ms per frame.
                    if (speedLevel < 5) {
                        speedTimer++;
                        if (speedTimer > 1000) {
                            speedLevel++;
                            speedTimer = 0;
                        }
                    }
                    if (!paused) {
                        // When a dismissal is pending and the progress dialog is showing, the
                        // dialog is closed. A pending message of "0" is simply cleared, and any
                        // other message posts message 9.
                        if (MainMidlet.dismissPending && MainMidlet.pendingMessage != null && MainMidlet.instance.progressDialog != null && MainMidlet.instance.progressDialog.isShowing()) {
                            MainMidlet.instance.onDialogDismissed();
                            if (MainMidlet.pendingMessage.equals("0")) {
                                MainMidlet.pendingMessage = null;
                            } else {
                                MainMidlet.postMessage(9);
                            }
                        }
                        updateGame();
                        repaint();
                        // Queued actions run after the frame's update and repaint, on this thread,
                        // so they never interleave with a screen update.
                        if (actionPending) {
                            actionPending = false;
                            handlePendingAction();
                        }
                    }
                lastFrameEnd = System.currentTimeMillis();
                try {
                  // A frame whose work took 20 ms sleeps 30 ms; one that took 50 ms or more does
                  // not sleep.
                  if (lastFrameEnd - lastFrameStart < frameDelay)
                        Thread.sleep(frameDelay - (lastFrameEnd - lastFrameStart));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Stamped again after the sleep, so the next frameTime covers both the work and
                // the sleep.
                lastFrameEnd = System.currentTimeMillis();
            }
        }
            initialized = false;
            com.waps.a.a((Context) MainMidlet.instance).finalize();
            MainMidlet.shutdown();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one queued action chosen by pendingAction: 1 and 6 quit, 2 fades to 12, 3 restarts the
     * level, 4 switches to 10 with no fade, 5 unpauses and resumes music, 7 restarts and closes
     * the battle menu, 8 completes a purchase, 9 opens the tutorial dialogue, and 10 resets the
     * roster and level records. Any other value does nothing.
     */
    private void handlePendingAction() {
        switch (pendingAction) {
            case 1:
                MainMidlet.quit = true;
                break;
            case 2:
                fadeToState(12);
                break;
            case 3:
                gameScreen.resetLevel();
                break;
            case 4:
                changeState(10);
                break;
            case 5:
                // Only the music is resumed, and only if it is enabled and not already playing.
                GameCanvas.paused = false;
                if (GameCanvas.musicEnabled && !music.player.isPlaying()) {
                    music.player.start();
                }
                System.out.println("MainCanvas.Execution(  重新开始游戏 )");
                break;
            case 6:
                MainMidlet.quit = true;
                break;
            case 7:
                gameScreen.resetLevel();
                BattleScene.paused = false;
                BattleScene.menuOpen = false;
                break;
            case 8:
                // The price is taken first, whatever the page. shopCategory then decides what is
                // granted. Page 0 unlocks roster entry shopIndex + 3, so shop slot 0 is unit 3 and
                // the first three units are not sold here. Pages 1 to 4 mark an equipmentList item
                // as owned and append it to the weapon, armor, hat or boot list.
                gold -= BattleScene2.shopPrice;
                if (stageScreen != null) {
                    if (stageScreen.shopCategory == 0) {
                        Unit unit = (Unit) units.elementAt(stageScreen.shopIndex + 3);
                        stageScreen.unitUnlocked[stageScreen.shopIndex] = true;
                        unit.unlocked = true;
                    } else if (stageScreen.shopCategory == 1) {
                        Item equip = (Item) equipmentList.elementAt(stageScreen.shopIndex);
                        equip.owned = true;
                        stageScreen.itemOwned[stageScreen.shopIndex] = true;
                        equippedWeapons.add(equip);
                    } else if (stageScreen.shopCategory == 2) {
                        // equipmentList groups items by shop page in the order 1, 4, 3, 2. Page 2
                        // items therefore sit after the page 1, 4 and 3 counts. For example, with
                        // categoryCounts[1]=15, [4]=9 and [3]=5, item 2 on page 2 is entry 31.
                        Item equip = (Item) equipmentList.elementAt(stageScreen.shopIndex + stageScreen.categoryCounts[1] + stageScreen.categoryCounts[4] + stageScreen.categoryCounts[3]);
                        equip.owned = true;
                        stageScreen.itemOwned[stageScreen.shopIndex + stageScreen.categoryCounts[1] + stageScreen.categoryCounts[4] + stageScreen.categoryCounts[3]] = true;
                        equippedArmor.add(equip);
                    } else if (stageScreen.shopCategory == 3) {
                        // Page 3 items follow pages 1 and 4. With categoryCounts[1]=15 and [4]=9,
                        // item 0 on page 3 is entry 24.
                        Item equip = (Item) equipmentList.elementAt(stageScreen.shopIndex + stageScreen.categoryCounts[1] + stageScreen.categoryCounts[4]);
                        equip.owned = true;
                        stageScreen.itemOwned[stageScreen.shopIndex + stageScreen.categoryCounts[1] + stageScreen.categoryCounts[4]] = true;
                        equippedHats.add(equip);
                    } else if (stageScreen.shopCategory == 4) {
                        // Page 4 items directly follow the page 1 group. Page 1 items use
                        // shopIndex unchanged.
                        Item equip = (Item) equipmentList.elementAt(stageScreen.shopIndex + stageScreen.categoryCounts[1]);
                        equip.owned = true;
                        stageScreen.itemOwned[stageScreen.shopIndex + stageScreen.categoryCounts[1]] = true;
                        equippedBoots.add(equip);
                    } else if (stageScreen.shopCategory == 5) {
                        // Page 5 holds consumables. Slot 0 adds a gold bag, slot 1 is the one-off
                        // special item that also locks itemOwned[39], and slot 2 adds an armor.
                        if (stageScreen.shopIndex == 0) {
                            goldBags++;
                        } else if (stageScreen.shopIndex == 1) {
                            hasSpecialItem = true;
                            stageScreen.itemOwned[39] = true;
                        } else if (stageScreen.shopIndex == 2) {
                            armorCount++;
                        }
                    }
                }
                // purchasePending is cleared and progress is saved at once, so the purchase is
                // kept in the file.
                BattleScene2.purchasePending = false;
                saveGame();
                break;
            case 9:
                // The tutorial flag is set before the fade starts, so the dialogue and battle
                // screens built later see it.
                BattleScene.tutorialMode = true;
                fadeToState(16);
                break;
            case 10:
                // For every unit, each equipIds slot that is not negative is resolved to its
                // equipmentList entry, stored in equipment, and appended to the list for that
                // slot: 0 weapons, 1 armor, 2 hats, 3 boots.
                for (int i = 0; i < units.size(); i++) {
                    Unit u = (Unit) units.elementAt(i);
                    for (int j = 0; j < u.equipIds.length; j++) {
                        if (u.equipIds[j] >= 0) {
                            u.equipment[j] = (Item) equipmentList.elementAt(u.equipIds[j]);
                            if (j == 0)
                                equippedWeapons.add(u.equipment[j]);
                            else if (j == 1)
                                equippedArmor.add(u.equipment[j]);
                            else if (j == 2)
                                equippedHats.add(u.equipment[j]);
                            else if (j == 3)
                                equippedBoots.add(u.equipment[j]);
                        }
                    }
                    // Base stats and the name are then reloaded from resource record i, from the
                    // same columns loadUnits reads. unlocked is left as it was, and only unit 0
                    // stays in the team.
                    BitReader r = menuReader.getRecord(1, i);
                    u.id = (byte) r.getInt(10);
                    u.type = (byte) r.getInt(0);
                    u.attack = r.getInt(1);
                    u.defense = r.getInt(3);
                    u.range = r.getInt(7);
                    u.price = r.getInt(14);
                    u.level = (byte) r.getInt(2);
                    u.name = r.getString(15);
                    u.rank = (byte) r.getInt(13);
                    u.inTeam = false;
                    if (i == 0)
                        u.inTeam = true;
                }
                // Every one of the 15 levels is reset: stars to 1, best scores to 0.
                for (int i = 0; i < unlockedLevels.length; i++) {
                    levelStars[i] = 1;
                    bestScores[i] = 0;
                }
                break;
        }
    }

    /**
     * Only one background track exists at a time; the previous player is stopped and released
     * first. false loads the menu track. true picks by selectedLevel parity: even values including 0
     * use Music0, odd values use Music1, so 3 gives Music1.
     */
    public final void playMusic(boolean levelTrack) {
        if (music != null) {
            if (music.player.isPlaying())
                music.player.pause();
            music.player.release();
            music.player = null;
            music = null;
        }
        if (!levelTrack) {
            music = new MusicPlayer(MainMidlet.instance);
            music.load("Music.mp3");
        } else {
            music = new MusicPlayer(MainMidlet.instance);
            if (selectedLevel == 0 || selectedLevel % 2 == 0)
                music.load("Music0.mp3");
            else
                music.load("Music1.mp3");
        }
        // Playback loops and starts here regardless of musicEnabled. setScreenLoaded checks that
        // flag before calling; the splash in paint does not.
        music.player.setLooping(true);
        music.player.start();
    }

    @Override
    protected final void onGamePaused() {
        // This only stops painting through surfacePaused. Music is not paused here.
        surfacePaused = true;
        System.out.println("MainCanvas.onPause( 暂停游戏 )");
    }

    @Override
    protected final void onGameResumed() {
        surfacePaused = false;
        System.out.println("MainCanvas.onResume(  回到游戏 中.11111111)");
        // Music resumes only if it is enabled, created and stopped.
        if (GameCanvas.musicEnabled && music != null && !music.player.isPlaying()) {
            music.player.start();
        }
        if (stageScreen != null) {
            stageScreen.resetTouch();
        }
    }

    public final boolean isTouchPressed() {
        return touchPressed;
    }

    /**
     * Returns the canvas's own vector, so clearing or changing it affects the canvas too.
     */
    public final Vector getTouchEvents() {
        return touchEvents;
    }

    public final void clearTouchEvents() {
        if (touchEvents == null || touchEvents.size() == 0)
            return;
        touchEvents.removeAllElements();
    }

    /**
     * Builds all progress in memory first, then writes it out in one go. If building the bytes
     * fails or produces nothing, the existing file is left as it was. The field order must match
     * loadGame exactly, since the file has no tags or version.
     */
    public static void saveGame() {
        byte[] data = null;
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(buf);
            // unlockedLevels, levelStars and bestScores are written with no length prefix, so the
            // reader relies on their fixed length of 15. Resizing these arrays changes the file
            // layout.
            for (int i = 0; i < unlockedLevels.length; i++)
                os.writeByte(unlockedLevels[i]);
            // Each list is written as an int count followed by its entries.
            os.writeInt(units.size());
            for (int i = 0; i < units.size(); i++) {
                Unit u = (Unit) units.elementAt(i);
                DataIO.writeBoolean(u.unlocked, os);
                DataIO.writeBoolean(u.inTeam, os);
                os.writeByte(u.type);
                os.writeByte(u.id);
                os.writeByte(u.slot);
                os.writeByte(u.equipIds[0]);
                os.writeByte(u.equipIds[1]);
                os.writeByte(u.equipIds[2]);
                os.writeByte(u.equipIds[3]);
                os.writeInt(u.attack);
                os.writeInt(u.range);
                os.writeInt(u.defense);
                os.writeInt(u.experience);
                os.writeInt(u.price);
                os.writeByte(u.level);
            }
            os.writeInt(equipmentList.size());
            for (int i = 0; i < equipmentList.size(); i++) {
                Item item = (Item) equipmentList.elementAt(i);
                os.writeShort(item.id);
                os.writeByte(item.type);
                os.writeInt(item.price);
                os.writeByte(item.attack);
                os.writeByte(item.defense);
                os.writeByte(item.speed);
                os.writeByte(item.range);
                os.writeByte(item.critical);
                os.writeByte(item.dodge);
                os.writeByte(item.level);
                // writeUTF prefixes each string with its encoded length in two bytes, so a string
                // whose encoding exceeds 65535 bytes throws, and the whole save is then skipped.
                os.writeUTF(item.name);
                os.writeUTF(item.description);
                // owned is written for equipmentList only. The equipped lists below leave it out,
                // exactly as loadGame reads them.
                DataIO.writeBoolean(item.owned, os);
                os.writeByte(item.category);
                os.writeInt(item.value);
            }
            os.writeInt(equippedWeapons.size());
            for (int i = 0; i < equippedWeapons.size(); i++) {
                Item item = (Item) equippedWeapons.elementAt(i);
                os.writeShort(item.id);
                os.writeByte(item.type);
                os.writeInt(item.price);
                os.writeByte(item.attack);
                os.writeByte(item.defense);
                os.writeByte(item.speed);
                os.writeByte(item.range);
                os.writeByte(item.critical);
                os.writeByte(item.dodge);
                os.writeByte(item.level);
                os.writeUTF(item.name);
                os.writeUTF(item.description);
                os.writeByte(item.category);
                os.writeInt(item.value);
            }
            os.writeInt(equippedArmor.size());
            for (int i = 0; i < equippedArmor.size(); i++) {
                Item item = (Item) equippedArmor.elementAt(i);
                os.writeShort(item.id);
                os.writeByte(item.type);
                os.writeInt(item.price);
                os.writeByte(item.attack);
                os.writeByte(item.defense);
                os.writeByte(item.speed);
                os.writeByte(item.range);
                os.writeByte(item.critical);
                os.writeByte(item.dodge);
                os.writeByte(item.level);
                os.writeUTF(item.name);
                os.writeUTF(item.description);
                os.writeByte(item.category);
                os.writeInt(item.value);
            }
            os.writeInt(equippedHats.size());
            for (int i = 0; i < equippedHats.size(); i++) {
                Item item = (Item) equippedHats.elementAt(i);
                os.writeShort(item.id);
                os.writeByte(item.type);
                os.writeInt(item.price);
                os.writeByte(item.attack);
                os.writeByte(item.defense);
                os.writeByte(item.speed);
                os.writeByte(item.range);
                os.writeByte(item.critical);
                os.writeByte(item.dodge);
                os.writeByte(item.level);
                os.writeUTF(item.name);
                os.writeUTF(item.description);
                os.writeByte(item.category);
                os.writeInt(item.value);
            }
            os.writeInt(equippedBoots.size());
            for (int i = 0; i < equippedBoots.size(); i++) {
                Item item = (Item) equippedBoots.elementAt(i);
                os.writeShort(item.id);
                os.writeByte(item.type);
                os.writeInt(item.price);
                os.writeByte(item.attack);
                os.writeByte(item.defense);
                os.writeByte(item.speed);
                os.writeByte(item.range);
                os.writeByte(item.critical);
                os.writeByte(item.dodge);
                os.writeByte(item.level);
                os.writeUTF(item.name);
                os.writeUTF(item.description);
                os.writeByte(item.category);
                os.writeInt(item.value);
            }
            for (int i = 0; i < levelStars.length; i++) {
                os.writeByte(levelStars[i]);
            }
            for (int i = 0; i < bestScores.length; i++) {
                os.writeInt(bestScores[i]);
            }
            os.writeInt(armorCount);
            os.writeInt(goldBags);
            os.writeInt(gold);
            DataIO.writeBoolean(hasSpecialItem, os);
            os.writeInt(rewards[0]);
            os.writeInt(rewards[1]);
            os.writeByte(MainMidlet.smsStage);
            os.writeByte(MainMidlet.smsStageAlt);
            DataIO.writeBoolean(hasBonus, os);
            // The bytes are taken before the streams are closed. Closing a ByteArrayOutputStream
            // does not affect the array already taken.
            data = buf.toByteArray();
            os.close();
            buf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null || data.length == 0)
            return;
        try {
            // MODE_PRIVATE replaces the previous file. The name must
            // match the one loadGame reads.
            FileOutputStream os = AFAPP.getInstance().openFileOutput("Sengoku", Context.MODE_PRIVATE);
            if (os != null) {
                os.write(data);
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
