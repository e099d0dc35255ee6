/*
 * Runs a game on a 128 x 160 full-screen canvas. A thread started in the constructor calls repaint
 * and serviceRepaints, then sleeps 40 ms. Each paint reads the queued key state once, runs the
 * update for the current scene id, and draws that scene only if the update did not switch scenes.
 * changeScene runs leave and enter hooks for scene ids. The loading scene (4) advances a
 * percentage that, at set thresholds, reads the map, the animations and the scene object records
 * from resource files. In play, scene records are spawned into an 80-slot object pool when their
 * bounds meet the camera and freed when they leave it, with active and free slots kept in linked
 * lists over shared index arrays; progress and settings go to record stores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas, and every clear and clip here assumes a 128 by 160 area. Implements Runnable
 * for the frame loop started in the constructor. Nearly all state is static, so every scene
 * function works on one shared set of fields; only the two notification flags belong to the
 * instance.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    public static boolean tileDebug = false;
    public static long frameInterval = 30L;
    /**
     * Set at the top of each paint call to the Graphics being painted. drawWorld, drawLines,
     * drawTransition and drawLetterbox draw through it, so they only work while a paint is
     * running.
     */
    public static Graphics currentGraphics;
    public static boolean running;
    /**
     * Current scene id, which paint dispatches on. Ids handled: -2 splash, 0 logo, 1 main menu, 2
     * help, 3 about, 4 loading, 5 play, 7 pause, 8, 9 continue prompt, 16 and 30 for MenuScreen,
     * 99 return prompt, 100 win.
     */
    public static int scene;
    /**
     * Scene id before the last changeScene call; help reads it to decide where Back returns.
     */
    public static int previousScene;
    public static int nextScene;
    /**
     * pushScene moves the old level here before replacing it. The pair tells the animation loader
     * and unloader which level's animation set came before; -1 means none.
     */
    public static int previousLevel;
    public static int level;
    public static Image logoImage;
    /**
     * Zeroed by every changeScene. The logo scene times its images with it, and play increments it
     * each frame.
     */
    public static int frameCounter;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int difficulty;
    public static Image[] backgrounds = new Image[1];
    /**
     * Counts painted frames while the scene is 5. Paused frames are not counted because paint
     * returns before the increment.
     */
    public static int gameTicks;
    public static long frameStartTime;
    public static PlayerSprite player;
    /**
     * Scene record index passed to allocObject for the player in startScene. The player is
     * allocated right after resetObjectList, so it takes free slot 0, where createObjects placed
     * the player.
     */
    public static int playerObjectIndex = 0;
    /**
     * Indexed by animation number and sized once from the config count. loadAnimations fills the
     * entries the current level needs, and unloading sets them back to null.
     */
    public static Animation[] animations;
    public static byte[] spriteData;
    public static int objectCount;
    /**
     * Flat short data of every object record in the loaded scene. Record i starts at
     * objectOffsets[i], and the short two past that start is the record's flag word, which
     * updateObjects reads.
     */
    public static short[] objectData;
    /**
     * One entry per record plus an end marker, each the record's byte offset halved, so entry i +
     * 1 minus entry i is the record's length in shorts.
     */
    public static short[] objectOffsets;
    public static byte[] configKind;
    public static byte[] configParam;
    /**
     * For each scene record, the pool slot now holding its object, or -1 while it is not spawned;
     * allocObject and freeObject keep it in step with the pool.
     */
    public static short[] objectHandles;
    /**
     * Per-record mask from buildTileMask. It is compared with the camera's mask each frame, so
     * records in far map cells are skipped before the exact overlap test.
     */
    public static long[] objectTileMasks;
    /**
     * nextLink and prevLink are shared by the active list and the free list of pool slots. Every
     * slot sits in one of the two lists, and -1 ends a list.
     */
    public static int[] nextLink;
    public static int[] prevLink;
    /**
     * First slot of the active list, or -1 when no object is alive; new objects are pushed at this
     * end.
     */
    public static int activeHead;
    /**
     * First free slot, or -1 when all 80 slots are in use, in which case allocObject returns null.
     */
    public static int freeHead;
    /**
     * Per-slot link of the draw-order list that drawObjects rebuilds each frame.
     */
    public static int[] drawNext;
    /**
     * Cursor of the draw walk. updateObjects also uses it to hold the next active slot while an
     * object updates, so its loop survives an object freeing itself.
     */
    public static int drawCursor;
    /**
     * Fixed pool of 80 slots; the link arrays and resetObjectList use the same size.
     */
    public static GameObject[] objects = new GameObject[80];
    public static byte statusByte;
    public static int sceneFrame;
    public static byte cameraDirection;
    public static byte keepPlayerStats;
    public static Image logoImage1;
    public static Image logoImage2;
    public static Image logoImage3;
    public static Image logoImage4;
    /**
     * Selection, item count and navigation mode of the main menu, as laid out by initMenu.
     */
    private static byte[] mainMenuState;
    private static final String[] mainMenuItems;
    /**
     * While true, the main menu shows only the no-save message, and the next fresh key press
     * dismisses it.
     */
    public static boolean menuSaveGameNoRecord;
    /**
     * While true, the main menu shows the delete-save confirmation, and only the confirm and back
     * keys are handled.
     */
    public static boolean menuConfirmNewGame;
    /**
     * Chooses finishLoading's branch: 0 starts the scene, 1 also saves progress, and 2 starts and
     * saves without changing scene.
     */
    public static byte newSaveGameType;
    private static byte[] pauseMenuState;
    private static final String[] pauseMenuItems;
    /**
     * Frames left on the win screen. drawWin counts it down and leaves at zero, so a value of 0 or
     * less leaves after a single frame.
     */
    public static int winCounter;
    /**
     * Which limit ends the bar: 0 when the fill width reaches 0, 1 when it reaches full width, 2
     * when the fill height reaches 0, 3 when it reaches full height.
     */
    private static int barStopSide;
    private static int barEndMode;
    /**
     * 0 grows the fill each frame and anchors it to the top-left corner; any other value shrinks
     * it and anchors it to the bottom-right corner.
     */
    private static int barDirection;
    private static int barHeight;
    private static int barWidth;
    private static int barFillHeight;
    private static int barFillWidth;
    /**
     * When true, the bar's coordinates are screen pixels; when false, they are map pixels and the
     * camera position is subtracted while drawing.
     */
    private static boolean barScreenSpace;
    private static int barX;
    private static int barY;
    private static int barStepX;
    private static int barStepY;
    private static int barColor;
    /**
     * Only one bar can exist at a time. startBar refuses a second while this is true, and
     * updateBar clears it at the chosen limit.
     */
    private static boolean barActive;
    /**
     * Point the camera centres on, in map pixels. The view is 128 by 160, so its top-left sits 64
     * left of and 80 above this point.
     */
    public static int cameraTargetX;
    public static int cameraTargetY;
    /**
     * Top-left of the view in map pixels, subtracted to turn map coordinates into screen
     * coordinates.
     */
    public static int cameraX;
    public static int cameraY;
    public static short[] cameraRect;
    /**
     * Transform values: the four right-angle rotations, then the DirectGraphics horizontal and
     * vertical flips, then the horizontal flip combined with 90 and 270.
     */
    public static final int[] rotationValues;
    /**
     * Loading progress from 0 to 100, advanced one step per loading frame by stepLoading.
     */
    private static int loadingPercent;
    public static int sceneCount;
    /**
     * Byte offsets into scenes.bin, one per scene plus an end entry, read from config.bin.
     */
    public static int[] sceneOffsets;
    public static int animationCount;
    public static int configCount;
    /**
     * Two longs per scene, giving 128 bits with one per animation. Animation i below 64 is bit 63
     * - i of the first long; otherwise it is bit 63 - (i - 64) of the second.
     */
    public static long[] sceneAnimationMasks;
    /**
     * Flag word of the loaded scene record. Bit 1 makes createObjects rebuild the pool, and bits 1
     * and 2 select the eased camera in updateCamera.
     */
    public static int sceneFlags;
    /**
     * Snapshot of objectData, taken by saveState and copied back by restoreState. objectData must
     * not exceed 4000 shorts for the copy to fit.
     */
    public static short[] savedObjectData;
    /**
     * Snapshot of 25 ints: entries 0 to 17 mirror player.stats, and entries 18 to 24 mirror
     * gameCounters 0 to 6.
     */
    public static int[] savedStats;
    /**
     * Level number stored as a single byte in record store "r"; accessSaveSlot reads and writes
     * it.
     */
    public static int savedLevel;
    /**
     * Set when the display is hidden. While true, paint only draws the pause notice, and
     * keyPressed clears it when the key code is -7.
     */
    public static boolean paused;
    public boolean skipShowNotify = false;
    public boolean showPending = false;
    /**
     * Raw code of the last pressed key, or 0 after any release; the MenuScreen scenes receive it
     * each frame.
     */
    public static int lastKey;
    /**
     * Room for six queued lines of five ints each: a color, then start and end points in map
     * pixels. lineCount counts the queued lines, and drawLines drains them.
     */
    public static int[] lineQueue;
    public static int lineCount;
    /**
     * Letterbox animation state. letterboxStep sets the bar height and is capped at 8 when drawn;
     * letterboxDirection (1 shrinking, -1 growing, 0 idle) says how the step changes each frame.
     */
    public static int letterboxStep;
    public static int letterboxDirection;
    /**
     * Refreshed to flagsArray at the start of each paint, so both names refer to the same 19 ints.
     */
    public static int[] statusFlags;
    private static int[] flagsArray;
    /**
     * Fourteen counters. Entries 0 to 6 are saved with savedStats, and entry 4 counts hits in
     * triggerHit.
     */
    public static int[] gameCounters;
    /**
     * Set by triggerHit only while it is 0: effectTimer to 100 or 150 by difficulty, and
     * flashTimer to 20.
     */
    public static int effectTimer;
    public static int flashTimer;
    /**
     * True when the last check found no save record. hasNoSaveGame and accessSaveSlot set it, and
     * finishLoading clears it.
     */
    public static boolean noSaveRecord;
    public static Random random;
    /**
     * Vertical scroll of the help and about text in pixels. 0 shows the top, and scrolling down
     * makes it negative; every scene change resets it.
     */
    public static int bgScrollY;
    /**
     * keysHeld is this frame's key mask, keysPressed holds the bits new since last frame, and
     * keysDoubleTapped holds a mask pressed twice within a few frames. updateKeys derives all
     * three once per paint.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysDoubleTapped;
    public static int lastPressedKeys;
    public static int pressInterval;
    /**
     * Live mask kept by keyPressed and keyReleased, independent of the frame-based queue.
     */
    public static int keysDown;
    /**
     * Ring buffer of key-state snapshots from the event thread. One slot stays empty to tell full
     * from empty, so it holds at most five.
     */
    private static int[] keyQueue;
    private static int keyQueueTail;
    private static int keyQueueHead;
    /**
     * Map size in pixels (tiles times tile size) and in tiles; releaseMap zeroes the tile counts.
     */
    public static int mapWidthPx;
    public static int mapHeightPx;
    public static int mapColumns;
    public static int mapRows;
    /**
     * Three layers of one byte per tile, stored row by row with mapColumns entries per row.
     */
    public static byte[] backgroundLayer;
    public static byte[] foregroundLayer;
    public static byte[] collisionLayer;
    /**
     * Background tilesets of the loaded map. backTileIndex holds a reference index and a transform
     * per tile number; backTileRefs holds a tileset and a frame per reference.
     */
    private static byte backTilesetCount;
    private static ContractionMLG[] backTilesets;
    private static byte[] backTileRefs;
    private static byte[] backTileIndex;
    /**
     * Same layout as the background tables, for the foreground layer.
     */
    private static byte foreTilesetCount;
    private static ContractionMLG[] foreTilesets;
    private static byte[] foreTileRefs;
    private static byte[] foreTileIndex;
    /**
     * Tile size in pixels, read from the map. drawMap splits camera coordinates into whole tiles
     * of 16 pixels, so drawing lines up only with 16-pixel tiles.
     */
    public static byte tileWidth;
    public static byte tileHeight;
    /**
     * Tiles drawn per frame. 9 by 11 tiles of 16 pixels span 144 by 176, which covers the 128 by
     * 160 view when it sits part way into a tile.
     */
    public static int viewColumns;
    public static int viewRows;
    public static boolean mapHidden;
    /**
     * Bits 4 to 7 of the last in-map tile read by getTileAttribute.
     */
    public static int tileAttribute;
    /**
     * Text blocks from help_about.bin; only element 0 of each array is drawn.
     */
    public static String[] helpText;
    public static String[] aboutText;
    public static String helpAboutPath;

    static {
        nextLink = new int[80];
        prevLink = new int[80];
        drawNext = new int[80];
        statusByte = -1;
        cameraDirection = 1;
        // Six main menu entries. handleMainMenu acts on selection indices 0 to 5 in this order, so
        // reordering the array changes which action each label triggers.
        mainMenuItems = new String[] {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
        mainMenuState = new byte[3];
        // Mode 0: the main menu moves with left and right.
        initMenu(mainMenuState, mainMenuItems.length, 0);
        // Three pause entries, matched by index in updatePauseMenu. Mode 1 below makes them move
        // with up and down.
        pauseMenuItems = new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u56de\u4e3b\u83dc\u5355", "\u67e5\u770b\u5e2e\u52a9"};
        pauseMenuState = new byte[3];
        initMenu(pauseMenuState, pauseMenuItems.length, 1);
        // Centre of the 128 by 160 screen, so before any map is loaded the camera's top-left works
        // out to 0, 0.
        cameraTargetX = 64;
        cameraTargetY = 80;
        cameraRect = new short[4];
        rotationValues = new int[] {0, 90, 180, 270, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_VERTICAL,
                DirectGraphics.FLIP_HORIZONTAL + 90, DirectGraphics.FLIP_HORIZONTAL + 270};
        savedObjectData = new short[4000];
        savedStats = new int[25];
        savedLevel = 0;
        paused = false;
        lineQueue = new int[30];
        // Nineteen entries, matching the index bound in setStatusFlag.
        flagsArray = new int[19];
        gameCounters = new int[14];
        random = new Random();
        bgScrollY = 0;
        keyQueue = new int[6];
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        viewColumns = 9;
        viewRows = 11;
        mapHidden = false;
        helpAboutPath = "/bin/help_about.bin";
    }

    /**
     * menu[0] is the selection, menu[1] the item count, menu[2] the navigation mode
     * (0 = left/right, 1 = up/down).
     */
    private static void initMenu(byte[] menu, int length, int mode) {
        menu[0] = 0;
        // The count is stored as a byte, so a menu holds at most 127 items.
        menu[1] = (byte)length;
        menu[2] = (byte)mode;
    }

    /**
     * Moves the selection of the given menu and returns -1 on confirm, -2 on back, else 0.
     */
    private static int pollMenuKey(byte[] menu) {
        int action = 0;

        // In mode 0 the left key moves back; in mode 1 the up key does. The next check moves
        // forward with right or down.
        if ((menu[2] == 0 && isKeyPressed(4))
                || (menu[2] == 1 && isKeyPressed(1))) {
            // The pre-decrement writes menu[0] before the test, and a negative result wraps to the
            // last item. With 6 items, 0 becomes -1 and then 5.
            menu[0] = --menu[0] < 0 ? (byte)(menu[1] - 1) : menu[0];
        }
        if ((menu[2] == 0 && isKeyPressed(8))
                || (menu[2] == 1 && isKeyPressed(2))) {
            // Moving past the last item wraps to the first: with 6 items, 5 becomes 6, which
            // exceeds 5, so it becomes 0. Both moves can happen in one frame and cancel out.
            menu[0] = ++menu[0] > menu[1] - 1 ? (byte)0 : menu[0];
        }

        // 20480 = left soft key or fire, 8192 = right soft key
        if (isKeyPressed(20480)) {
            // Confirm is checked first, so a frame with both confirm and back pressed counts as
            // confirm.
            action = -1;
        } else if (isKeyPressed(8192)) {
            action = -2;
        }

        return action;
    }

    /**
     * Tests a bit of the scene flag word read by loadSceneObjects. The byte parameter limits
     * callers to the low eight bits.
     */
    public static final boolean hasSceneFlag(byte flag) {
        if ((sceneFlags & flag) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Order matters. config.bin is read first because later loading uses its counts, and the scene
     * ids start at -1 so the first changeScene runs no leave hook. Help and about text are read
     * after the frame thread starts; they are used only by scenes 2 and 3.
     */
    public GameScreen() {
        running = true;
        nextScene = -1;
        scene = -1;
        previousScene = -1;
        loadConfig();
        new MenuScreen();

        // Scene -2 has no enter hook. paint hands it to MenuScreen.drawSplash, and keyPressed
        // hands its keys to MenuScreen.handleKey.
        changeScene(-2);

        new Thread(this).start();
        readHelpAboutInfo();
    }

    /**
     * Runs at the start of startScene. resetObjectList, which it precedes, writes to all 80 slots,
     * so a scene with flag 1 must be started before the pool can be used.
     */
    public static final void createObjects() {
        if (hasSceneFlag((byte)1)) {
            // Only scenes with flag 1 rebuild the pool. All 80 slots get new Npc objects, and
            // slot 0 is taken by the single player, which is created once and kept across scenes.
            for (int index = 0; index < objects.length; index++) {
                objects[index] = new Npc();
            }
            if (player == null) {
                player = new PlayerSprite();
            }

            objects[0] = player;
        }
    }

    /**
     * loadImage returns null for a missing image, and updateLogo skips stages whose image is null.
     */
    private static void loadLogos() {
        logoImage1 = loadImage("logo_1", false);
        logoImage2 = loadImage("logo_2", false);
        logoImage3 = loadImage("logo_3", false);
        logoImage4 = loadImage("logo_4", false);
    }

    private static void releaseLogos() {
        logoImage1 = null;
        logoImage2 = null;
        logoImage3 = null;
        logoImage4 = null;
        logoImage = null;
    }

    /**
     * Each image owns a band of 20 counter values, and the counter is bumped before the tests, so
     * the first image shows for frames 1 to 19. A missing image hands its band to the next one
     * present: with logo 1 absent, frame 5 shows logo 2. Past 79, or when every image is absent,
     * the main menu opens.
     */
    private static void updateLogo() {
        frameCounter++;
        if (frameCounter < 20 && logoImage1 != null) {
            logoImage = logoImage1;
        } else if (frameCounter < 40 && logoImage2 != null) {
            logoImage = logoImage2;
        } else if (frameCounter < 60 && logoImage3 != null) {
            logoImage = logoImage3;
        } else if (frameCounter < 80 && logoImage4 != null) {
            logoImage = logoImage4;
        } else {
            changeScene(1);
        }
    }

    private static void drawLogo(Graphics graphics) {
        clearScreen(graphics, 16777215);
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the screen middle at 64, 80.
        graphics.drawImage(logoImage, 64, 80, 3);
    }

    private static void enterMainMenu() {
        try {
            Image.createImage("/bin/fengmian.png");
        } catch (IOException ex) {
        }

        // Both levels are set to -1 so the next pushScene records previousLevel as -1, which
        // unloadAnimations reads as having no earlier animation set.
        level = -1;
        previousLevel = -1;
        // Clears held and queued key state, so a key still down from the previous scene does not
        // count as a press here.
        resetKeys();
    }

    private static void leaveMainMenu() {
        releaseBackgrounds();
        logoImage = null;
    }

    private static void updateMainMenu() {
        handleMainMenu();
    }

    /**
     * Reports whether record store "r" is missing, opening it without creating it. Any exception,
     * including one for a missing store, leaves the result true. The shared noSaveRecord is
     * updated as a side effect.
     */
    public static final boolean hasNoSaveGame() {
        noSaveRecord = true;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("r", false)) != null) {
                noSaveRecord = false;
                store.closeRecordStore();
            } else {
                noSaveRecord = true;
            }
        } catch (Exception exception) {
        }

        return noSaveRecord;
    }

    /**
     * Handles the two modal states first, each returning after it processes input, and only then
     * moves through the menu.
     */
    private static final void handleMainMenu() {
        if (menuSaveGameNoRecord) {
            // Any new press dismisses the message and is consumed, so it does not also select a
            // menu entry.
            if (isAnyKeyPressed()) {
                menuSaveGameNoRecord = false;
            }
            return;
        }

        if (menuConfirmNewGame) {
            // The left soft key (4096) or fire (16384) confirms: progress is zeroed, store "r" is
            // deleted and level 0 starts loading.
            if (isKeyPressed(4096) || isKeyPressed(16384)) {
                menuConfirmNewGame = false;
                resetProgress();
                deleteRms("r");
                loadLevel(0);
                changeScene(4);
            } else if (isKeyPressed(8192)) {
                menuConfirmNewGame = false;
                changeScene(1);
            }
            return;
        }

        // Only confirm is acted on; back does nothing on the main menu.
        int menuAction = pollMenuKey(mainMenuState);
        switch (menuAction) {
            case -1:
                switch (mainMenuState[0]) {
                    case 0:
                        // New game. With a save present it asks first; without one it writes level
                        // 0 to store "r" and loads level 0 straight away.
                        if (!hasNoSaveGame()) {
                            menuConfirmNewGame = true;
                        } else {
                            resetProgress();
                            saveProgress();
                            newSaveGameType = 0;
                            loadLevel(0);
                            changeScene(4);
                        }
                        break;
                    case 1:
                        // Continue. It reads the saved level from store "r" and loads it, or shows
                        // the no-save message when there is no record.
                        if (!hasNoSaveGame()) {
                            newSaveGameType = 1;
                            loadProgress();
                            loadLevel(savedLevel);
                        } else {
                            menuSaveGameNoRecord = true;
                        }
                        break;
                    case 2:
                        // lastKey is cleared so the confirming key is not passed to MenuScreen on
                        // its first frame.
                        lastKey = 0;
                        changeScene(30);
                        break;
                    case 3:
                        changeScene(2);
                        break;
                    case 4:
                        changeScene(3);
                        break;
                    case 5:
                        lastKey = 0;
                        changeScene(16);
                        break;
                }
                break;
            default:
        }
    }

    /**
     * Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, so the two title lines hang from
     * their given points on opposite sides.
     */
    private static void drawMainMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.setColor(623369);
        graphics.drawString("\u66b4\u529b\u8857\u533a", 20, 45, 36);
        graphics.drawString("\u4e4b\u53cd\u6050\u884c\u52a8", 108, 65, 40);

        // Each area is {id, x, y, width, height}, as read by anchorPoint.
        int areas[][] = {{-1, 24, 135, 80, 20}, {-1, 106, 98, 14, 13}, {-1, 8, 99, 14, 13}};

        graphics.setColor(16777215);
        if (menuSaveGameNoRecord) {
            clearScreen(graphics, 0);
            currentGraphics.setClip(0, 0, 128, 160);
            currentGraphics.setColor(16777215);
            currentGraphics.drawString("\u65e0\u5b58\u6863", 64, 80, 17);
        } else {
            if (mainMenuState[0] == 2) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            // With anchor 17 (HCENTER | TOP), the label's point is 24 + 80 / 2 = 64 across and 135
            // down, the top-centre of areas[0].
            drawAnchoredString(graphics, new StringBuffer().append("<< ").append(mainMenuItems[mainMenuState[0]]).append(" >>").toString(), areas[0], 17);

            // The confirmation clears the screen again, hiding the menu label drawn just above.
            if (menuConfirmNewGame) {
                clearScreen(graphics, 0);

                int innerWidth = 0;
                // With anchor 33 (HCENTER | BOTTOM), the question's bottom sits one font height
                // above the screen middle.
                int innerHeight = 80 - Resources.font.getHeight();

                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(16711680);
                graphics.drawString("\u65b0\u6e38\u620f\u5220\u9664\u5b58\u6863\uff1f", innerWidth + 64, innerHeight, 33);
                graphics.drawString("\u786e\u5b9a", innerWidth + 10, 140, 0);
                graphics.drawString("\u53d6\u6d88", innerWidth + 98, 140, 0);
            }
        }
    }

    /**
     * Back returns to the main menu when help was opened from it; otherwise it returns to the
     * pause menu, the other scene that opens help.
     */
    private static void updateHelp() {
        int action = pollConfirmKey();
        switch (action) {
            case -2:
                if (previousScene == 1) {
                    changeScene(1);
                } else {
                    changeScene(7);
                }
                break;
        }
    }

    /**
     * The text is drawn with the scroll from the previous frame. Held up or down keys then change
     * bgScrollY by 5 for the next frame, so scrolling continues while a key is held.
     */
    private static void drawHelp(Graphics graphics) {
        clearScreen(graphics, 0);

        int areas[][] = {{-1, 77, 8, 46, 18}, {-1, 4, 15, 120, 125}, {-1, 41, 29, 46, 18}, {-1, 84, 99, 40, 18}, {-1, 4, 100, 40, 18}};

        graphics.setColor(4258048);

        // textBottom is the y below the last line, without scroll: 15 plus the line height plus 2
        // for each line.
        int textBottom = drawWrappedText(graphics, helpText[0], bgScrollY, areas[1], 20, 0);
        // The scroll floor is 90 - overflow. Example: 10 lines with a 12-pixel line height give
        // textBottom 15 + 140 = 155, overflow 155 - 47 = 108, and a floor of -18.
        int overflow = textBottom - (areas[2][2] + areas[2][4]);
        // The bottom marker shows while the text can scroll further down; the top marker shows
        // while it is scrolled but not past the floor.
        if (bgScrollY > 90 - overflow) {
            graphics.drawString("\ufe3e", 59, 145, 0);
        }
        if (bgScrollY < 0 && bgScrollY >= 90 - overflow) {
            graphics.drawString("\ufe3d", 59, 0, 0);
        }
        if (isKeyHeld(2)) {
            // Scrolling down stops at the floor: a step that would pass it snaps bgScrollY to the
            // floor.
            if (bgScrollY > 90 - overflow) {
                bgScrollY -= 5;
            } else {
                bgScrollY = 90 - overflow;
            }
        } else if (isKeyHeld(1)) {
            // Scrolling up moves only while the text is scrolled, so at 0 the key does nothing.
            if (bgScrollY < 0) {
                bgScrollY += 5;
            }
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 98, 145, 0);
    }

    private static void updateAbout() {
        int menuAction = pollConfirmKey();
        switch (menuAction) {
            case -2:
                changeScene(1);
                break;
            default:
        }
    }

    /**
     * Uses the same scroll rules and floor as drawHelp; only the text area's height differs.
     */
    private static void drawAbout(Graphics graphics) {
        clearScreen(graphics, 0);

        int areas[][] = {{-1, 77, 8, 46, 18}, {-1, 4, 15, 120, 130}, {-1, 41, 29, 46, 18}, {-1, 84, 99, 40, 18}, {-1, 4, 130, 40, 18}};

        graphics.setColor(4258048);

        int textBottom = drawWrappedText(graphics, aboutText[0], bgScrollY, areas[1], 20, 0);
        int overflow = textBottom - (areas[2][2] + areas[2][4]);

        if (bgScrollY > 90 - overflow) {
            graphics.drawString("\ufe3e", 59, 145, 0);
        }
        if (bgScrollY < 0 && bgScrollY >= 90 - overflow) {
            graphics.drawString("\ufe3d", 59, 0, 0);
        }

        if (isKeyHeld(2)) {
            if (bgScrollY > 90 - overflow) {
                bgScrollY -= 5;
            } else {
                bgScrollY = 90 - overflow;
            }
        } else if (isKeyHeld(1)) {
            if (bgScrollY < 0) {
                bgScrollY += 5;
            }
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.drawString("\u8fd4\u56de", 98, 145, 0);
    }

    private static void enterLoading() {
        loadingPercent = 0;
    }

    /**
     * finishLoading runs on the same frame that stepLoading reaches 100. For save types 0 and 1 it
     * switches to play, so the loading screen never draws the final value.
     */
    private static void updateLoading() {
        int progress = stepLoading();
        if (progress >= 100) {
            finishLoading();
        }
    }

    private static void drawLoading(Graphics graphics) {
        clearScreen(graphics, 0);

        drawLoadingBar(graphics);
    }

    private static void drawLoadingBar(Graphics graphics) {
        // The width scales the percentage to the screen: 50 percent gives 50 * 128 / 100 = 64
        // pixels. The 0x80 alpha byte blends the bar through DirectGraphics.
        fillTranslucentRect(graphics, 0, 148, loadingPercent * 128 / 100, 10, 0x80ffffff);

        graphics.setColor(16777215);
        // Anchor 33 (HCENTER | BOTTOM) puts the text's bottom at 158, centred.
        graphics.drawString(new StringBuffer().append("\u8f7d\u5165\u4e2d...").append(loadingPercent).toString(), 64, 158, 33);
    }

    private static void enterGame() {
        resetKeys();
    }

    /**
     * Runs each play frame: objects spawn, update and free, the camera eases, and the left soft
     * key (4096) opens the pause menu.
     */
    private static void updateGame() {
        frameCounter++;

        updateObjects();

        if (isKeyPressed(4096)) {
            changeScene(7);
        }
    }

    /**
     * The draw order is map, objects, queued lines, effects, and then the health gauge on top.
     */
    public static final void drawGame(Graphics graphics) {
        clearScreen(graphics, 0);
        drawWorld(graphics);

        drawLines();

        drawEffects(graphics);

        graphics.setClip(0, 0, 123, 160);
        graphics.setColor(0);
        graphics.drawRect(4, 4, 101, 6);
        graphics.setColor(255, 0, 0);
        // The gauge is 100 pixels wide for a stat of 150. A stat of 75 fills 100 * 75 / 150 = 50
        // pixels inside the outline at 4, 4.
        graphics.fillRect(5, 5, 100 * player.stats[0] / 150, 5);
    }

    /**
     * Sorts the active objects by draw layer into a list and draws them in that order.
     */
    public static final void drawObjects(Graphics graphics) {
        // Builds a singly linked list through drawNext, ordered by ascending drawLayer, by
        // insertion. The scan stops at the first entry whose layer is not lower, so among equal
        // layers the object met later in the active list is drawn first, beneath the earlier one.
        // Objects with a negative layer, or that fail the checkFlag(0x80000008) test, are left out.
        int head = -1;
        for (int index = activeHead; index >= 0; index = nextLink[index]) {
            int layer = objects[index].drawLayer;
            if (layer >= 0 && objects[index].checkFlag(0x80000008)) {
                int current = head;
                int previous = -1;
                // Example: the list holds layers 1 and 3, and a layer-2 object arrives. The scan
                // passes the layer-1 slot and stops at the layer-3 slot, so the new slot is linked
                // between them.
                for (; current >= 0 && objects[current].drawLayer < layer; current = drawNext[current]) {
                    previous = current;
                }

                if (previous < 0) {
                    head = index;
                } else {
                    drawNext[previous] = index;
                }

                drawNext[index] = current;
            }
        }

        // The list is rebuilt on every call, so drawNext carries nothing between frames.
        drawCursor = head;
        while (drawCursor >= 0) {
            objects[drawCursor].render(graphics);
            drawCursor = drawNext[drawCursor];
        }
    }

    /**
     * Adds the menu label at the bottom left over the play view. The clip is widened back to the
     * full screen because drawGame leaves it 123 pixels wide.
     */
    private void drawGameScreen(Graphics graphics) {
        drawGame(graphics);
        graphics.setClip(0, 0, 128, 160);
        graphics.drawString("\u83dc\u5355", 5, 140, 0);
    }

    /**
     * The map goes to currentGraphics and the objects to the parameter. paint passes the same
     * Graphics it stores in currentGraphics, so both are one context.
     */
    public static final void drawWorld(Graphics graphics) {
        drawMap(currentGraphics, cameraX, cameraY);
        drawObjects(graphics);
    }

    public static final void clearMap() {
        releaseMap();
    }

    private static void enterPauseMenu() {
        resetKeys();
    }

    /**
     * Back and the first entry resume play, and the second opens the return-to-main prompt. The
     * third opens help, which returns here because previousScene is then 7.
     */
    private static final void updatePauseMenu() {
        int action = pollMenuKey(pauseMenuState);
        switch (action) {
            case -2:
                // changeScene(5) only clears keys through enterGame, so the running scene carries
                // on where it stopped.
                changeScene(5);
                break;
            case -1:
                switch (pauseMenuState[0]) {
                    case 0:
                        changeScene(5);
                        break;
                    case 1:
                        changeScene(99);
                        break;
                    case 2:
                        changeScene(2);
                        break;
                }
                return;
        }
    }

    /**
     * Runs each frame of scene 100; there is no separate update. The counter is decremented after
     * drawing, so a start of 50 shows the message 50 times. At 0 or below the scene is fully
     * unloaded and the main menu opens.
     */
    public static final void drawWin(Graphics graphics) {
        clearScreen(graphics, 0);

        graphics.setColor(16777215);
        graphics.drawString("\u606d\u559c\u901a\u5173\uff01", 64, 80, 33);

        if (--winCounter <= 0) {
            unloadScene(true);
            loadBackgrounds(0);
            changeScene(1);
        }
    }

    /**
     * Entries go into areas[2] to areas[4], anchored top-centre at x 64 and y 45, 66 and 88; the
     * selected entry takes a different color.
     */
    private static final void drawPauseMenu(Graphics graphics) {
        clearScreen(graphics, 0);
        int areas[][] = {{-1, 0, 6, 138, 116}, {-1, 44, 23, 40, 20}, {-1, 24, 45, 80, 20}, {-1, 24, 66, 80, 20}, {-1, 24, 88, 80, 20}};
        for (int index = 0; index < pauseMenuItems.length; index++) {
            graphics.setColor(16777215);
            if (index == pauseMenuState[0]) {
                graphics.setColor(16711680);
            }
            drawAnchoredString(graphics, pauseMenuItems[index], areas[2 + index], 17);
        }

        graphics.setColor(16777215);
        graphics.drawString("\u786e\u5b9a", 5, 155, 36);
        graphics.drawString("\u8fd4\u56de", 123, 155, 40);
    }

    /**
     * Scene 8 draws nothing in paint. Entering it loads background set 0 and releases the map.
     */
    private static void enterSaveScene() {
        resetKeys();
        loadBackgrounds(0);
        clearMap();
    }

    private static void enterContinue() {
        System.out.println("game continue");
        resetKeys();
    }

    /**
     * Confirm (left soft key or fire) resumes from the snapshot. Back abandons the level and
     * returns to the main menu.
     */
    private static final void updateContinue() {
        if (isKeyPressed(20480)) {
            // The scene id is set first. restoreState then frees every slot and copies the saved
            // records back into objectData, and startScene respawns objects from them. The scene
            // data must still be loaded for the copy.
            changeScene(5);
            restoreState();
            startScene();
            return;
        }

        if (isKeyPressed(8192)) {
            unloadScene(true);
            System.gc();
            loadBackgrounds(0);
            changeScene(1);
        }
    }

    private static final void drawContinue(Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.drawString("\u7ee7\u7eed\u6e38\u620f\uff1f", 64, 80, 33);

        graphics.drawString("\u786e\u5b9a", 5, 145, 36);
        graphics.drawString("\u53d6\u6d88", 123, 145, 40);
    }

    /**
     * Call order matters. The pool must exist before resetObjectList frees every slot, the tile
     * masks need the map size from loadMap, and the player is allocated into the first free slot
     * (0) before its initialize and enterScene run.
     */
    public static final void startScene() {
        createObjects();
        resetObjectList();
        for (int index = 0; index < objectCount; index++) {
            // Every record starts unspawned; updateObjects spawns the ones in view on the next
            // play frame.
            objectHandles[index] = -1;
            GameObject.getBoundsFor(index, GameObject.boundsBuffer);
            objectTileMasks[index] = buildTileMask(GameObject.boundsBuffer);
        }

        clearStatusFlags();

        allocObject(playerObjectIndex, true);

        player.initialize();

        // Sets status flag 2, which makes drawEffects run drawTransition(true) over the first
        // frames of the scene.
        setStatusFlag(1, 2);

        player.enterScene();

        // Snaps the camera to its target without easing.
        updateCamera(false);

        System.gc();
    }

    /**
     * Only switches to the loading scene; stepLoading reads the map, animations and records over
     * the following frames.
     */
    public static final void loadLevel(int levelIndex) {
        pushScene(levelIndex);
    }

    /**
     * Runs once loading reaches 100. After the scene starts, it takes the snapshot used by the
     * continue prompt and writes the level to store "RMS_GAME", record 1.
     */
    public static final void finishLoading() {
        noSaveRecord = false;
        switch (newSaveGameType) {
            case 0:
                startScene();
                changeScene(5);
                break;
            case 1:
                startScene();
                saveProgress();
                changeScene(5);
                break;
            case 2:
                startScene();
                saveProgress();
                break;
        }

        saveState();

        saveRecord("RMS_GAME", 1);

        resetKeys();

        updateCamera(false);
    }

    /**
     * The old level is kept so the animation loader can tell what changed.
     */
    private static void pushScene(int next) {
        previousLevel = level;
        level = next;
        changeScene(4);
    }

    public static final void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
    }

    public static final void exit() {
        running = false;
        CMIDlet.instance.notifyDestroyed();
    }

    /**
     * Accepted only when no bar is active. The fill sizes start from fillWidth and fillHeight and
     * change by stepX and stepY on every drawn frame.
     */
    public static final void startBar(boolean screenSpace, int x, int y, int stepX, int stepY, int height, int width, int fillHeight, int fillWidth, int color, int stopSide, int endMode, int direction) {
        if (barActive) {
            System.out.println("-------------\u5df2\u7ecf\u6709\u4e00\u4e2a\u69fd\u5b58\u5728\uff01--------------");
            return;
        }
        barScreenSpace = screenSpace;
        barX = x;
        barY = y;
        barStepX = stepX;
        barStepY = stepY;
        barHeight = height;
        barWidth = width;
        barFillHeight = fillHeight;
        barFillWidth = fillWidth;
        barColor = color;
        barActive = true;
        barStopSide = stopSide;
        barEndMode = endMode;
        barDirection = direction;
    }

    /**
     * updateBar runs before drawing, so the first frame shown is already one step along. A bar
     * that hits its stop limit is still drawn on that frame.
     */
    private static void drawBar(Graphics graphics) {
        if (!barActive) {
            return;
        }
        updateBar();
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.drawRect(!barScreenSpace ? barX - cameraX : barX, !barScreenSpace ? barY - cameraY : barY, barWidth, barHeight);

        graphics.setColor(barColor);
        int fillX = 0;
        int fillY = 0;

        if (barDirection == 0) {
            fillX = barX + 1;
            fillY = barY + 1;
        } else {
            // A shrinking bar's fill hugs the bottom-right corner: a 50-wide bar with a 20-wide
            // fill starts the fill at barX + 30.
            fillX = barX + barWidth - barFillWidth;
            fillY = barY + barHeight - barFillHeight;
        }

        graphics.fillRect(!barScreenSpace ? fillX - cameraX : fillX, !barScreenSpace ? fillY - cameraY : fillY, barFillWidth, barFillHeight);
    }

    /**
     * Direction 0 adds the steps, and any other direction subtracts them. Height clamps to 0
     * through barHeight - 1, and width to 0 through barWidth - 1. Example: width 40, step 5,
     * starting from 0: after 7 frames the fill is 35, the 8th frame gives 40, clamped to 39, and
     * with stopSide 1 the bar ends.
     */
    private static void updateBar() {
        barFillHeight += barDirection == 0 ? barStepY : -barStepY;
        barFillWidth += barDirection == 0 ? barStepX : -barStepX;
        if (barFillHeight > barHeight - 1) {
            barFillHeight = barHeight - 1;
            if (barStopSide == 3) {
                barActive = false;
            }
        } else if (barFillHeight < 0) {
            barFillHeight = 0;
            if (barStopSide == 2) {
                barActive = false;
            }
        }

        if (barFillWidth >= barWidth - 1) {
            barFillWidth = barWidth - 1;
            if (barStopSide == 1) {
                barActive = false;
            }
            if (barEndMode == 1) {
                return;
            }
        } else if (barFillWidth <= 0) {
            barFillWidth = 0;
            if (barStopSide == 0) {
                barActive = false;
            }
        }
    }

    /**
     * Confirm drops the whole scene and goes to the main menu; back returns to the pause menu.
     */
    private void updateBackToMain() {
        if (isKeyPressed(20480)) {
            unloadScene(true);
            changeScene(1);
        } else if (isKeyPressed(8192)) {
            changeScene(7);
        }
    }

    private void drawBackToMain(Graphics graphics) {
        clearScreen(graphics, 0);

        graphics.setColor(16777215);
        graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", 64, 80, 17);
        graphics.drawString("\u786e\u5b9a", 5, 155, 36);
        graphics.drawString("\u8fd4\u56de", 123, 155, 40);
    }

    /**
     * Each frame runs in this order. The paused notice short-circuits everything, including key
     * polling. Otherwise status flags are refreshed, sceneFrame and the key state advance once,
     * and the scene's update runs before its draw.
     */
    public final void paint(Graphics graphics) {
        currentGraphics = graphics;
        DirectUtils.getDirectGraphics(graphics);
        if (paused) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 165);
            graphics.setColor(16777215);
            graphics.drawString("\u6e38\u620f\u6682\u505c", 64, 80, 17);
            graphics.drawString("\u8fd4\u56de", 123, 160, 40);
            return;
        }

        statusFlags = getStatusFlags();
        sceneFrame++;

        graphics.setFont(Resources.font);
        // Key state is derived once per frame here, so keysPressed marks a new press for one
        // frame.
        updateKeys();
        if (scene == 5) {
            gameTicks++;
        }

        // Each case checks scene again after its update. An update that called changeScene skips
        // drawing for that frame, and the new scene first draws on the next paint.
        switch (scene) {
            case -2:
                MenuScreen.drawSplash(currentGraphics);
                return;
            case 0:
                updateLogo();
                if (0 == scene) {
                    drawLogo(graphics);
                    return;
                }
                break;
            case 1:
                updateMainMenu();
                if (1 == scene) {
                    drawMainMenu(graphics);
                    return;
                }
                break;
            case 2:
                updateHelp();
                if (2 == scene) {
                    drawHelp(graphics);
                    return;
                }
                break;
            case 3:
                updateAbout();
                if (3 == scene) {
                    drawAbout(graphics);
                    return;
                }
                break;
            case 4:
                updateLoading();
                if (4 == scene) {
                    drawLoading(graphics);
                    return;
                }
                break;
            case 5:
                updateGame();
                if (5 == scene) {
                    clearScreen(graphics, 0);
                    drawGameScreen(graphics);
                    return;
                }
                break;
            case 7:
                updatePauseMenu();
                if (7 == scene) {
                    drawPauseMenu(graphics);
                    return;
                }
                break;
            // Scene 8 draws nothing.
            case 8:
                if (8 == scene) {
                    return;
                }
                break;
            case 9:
                updateContinue();
                if (9 == scene) {
                    drawContinue(graphics);
                }
                break;
            case 16:
                MenuScreen.update(lastKey, false);
                if (16 == scene) {
                    MenuScreen.draw(currentGraphics, 128, 160, false);
                    return;
                }
                break;
            case 30:
                MenuScreen.update(lastKey, true);
                if (30 == scene) {
                    MenuScreen.draw(currentGraphics, 128, 160, true);
                    return;
                }
                break;
            case 99:
                updateBackToMain();
                if (scene == 99) {
                    drawBackToMain(graphics);
                    return;
                }
                break;
            // The win scene does its counting inside drawWin.
            case 100:
                drawWin(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Runs the leave hook of the current scene, then the enter hook of the new one, and only then
     * stores the new id, so an enter hook still sees the old id in scene. Scenes without a case
     * (2, 3, 99, 100) have no hooks. Calling it with the current id runs both hooks again.
     */
    public static final void changeScene(int sceneId) {
        previousScene = scene;
        switch (previousScene) {
            case 0:
                releaseLogos();
                break;
            case 1:
                leaveMainMenu();
                break;
            case 16:
            case 30:
                MenuScreen.unload();
                break;
        }

        nextScene = sceneId;
        switch (nextScene) {
            case 0:
                loadLogos();
                // Entering the logo scene writes a fresh level-0 save when the last check found no
                // save record.
                if (noSaveRecord) {
                    resetProgress();
                    saveProgress();
                }
                break;
            case 1:
                enterMainMenu();
                break;
            case 4:
                enterLoading();
                break;
            case 5:
                enterGame();
                break;
            case 7:
                enterPauseMenu();
                break;
            case 8:
                enterSaveScene();
                break;
            case 9:
                enterContinue();
                break;
            case 16:
            case 30:
                MenuScreen.load();
                break;
        }

        scene = sceneId;
        // The per-scene counters restart, so timed screens, wipes and help scrolling begin fresh
        // on every entry.
        frameCounter = 0;
        sceneFrame = 0;
        bgScrollY = 0;
    }

    /**
     * repaint followed by serviceRepaints makes paint run before the sleep. Each frame therefore
     * takes its paint time plus 40 ms, at most 25 frames a second.
     */
    public final void run() {
        while (running) {
            frameStartTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(40L);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }

            if (!running) {
                // exit is called from this thread once the loop sees running turn false.
                exit();
            }
        }
    }

    /**
     * Spawns scene objects that come into view, frees those that leave it and updates the active ones.
     */
    public static final void updateObjects() {
        long viewMask = buildTileMask(cameraRect);

        // Records are scanned from the last to the first on every play frame.
        for (int index = objectCount - 1; index >= 0; index--) {
            short objectFlags = objectData[2 + objectOffsets[index]];
            // Flag 0x4 keeps a record in view wherever the camera is. Otherwise the cheap
            // cell-mask test runs first, and the exact overlap with the camera rectangle runs only
            // when the cells match.
            boolean inView = (objectFlags & 0x4) == 4 || ((objectTileMasks[index] & viewMask) != 0L && rectsOverlap(cameraRect, GameObject.getBoundsFor(index, GameObject.boundsBuffer)));

            short handle = objectHandles[index];
            if (inView) {
                if (handle < 0) {
                    // allocObject returns null when the pool is full or spawn refuses. The handle
                    // then stays -1, so the record is tried again next frame.
                    GameObject object = allocObject(index, false);
                    if (object != null) {
                        try {
                            // An exception from initialize is printed, and the object stays
                            // allocated.
                            object.initialize();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            } else {
                if (handle >= 0) {
                    freeObject(handle);
                }

                // When both 0x10 and 0x02 are set in the flags, bit 0x02 is cleared in the stored
                // record, so 0x12 is written back as 0x10.
                if ((objectFlags & 0x12) == 0x12) {
                    GameObject.setSceneProperty(index, (short)2, objectFlags & ~2);
                }
            }
        }

        // The next slot is saved in drawCursor before update because freeObject relinks the
        // current slot into the free list. Objects spawned during updates go to the head and are
        // first updated next frame.
        for (int index = activeHead; index >= 0; index = drawCursor) {
            drawCursor = nextLink[index];

            GameObject object = objects[index];
            object.update();
            object.postUpdate();
        }

        // The camera eases after the objects have moved.
        updateCamera(true);
    }

    /**
     * Takes the free list's head slot and lets spawn accept or refuse it. On success the slot
     * moves from the free list to the head of the active list, and, when sceneIndex is not
     * negative, the record's handle points at it. A refused slot stays free.
     */
    public static final GameObject allocObject(int sceneIndex, boolean persistent) {
        short slot = (short)freeHead;
        if (slot < 0) {
            return null;
        }
        if (objects[slot].spawn(slot, sceneIndex, persistent)) {
            if (sceneIndex >= 0) {
                objectHandles[sceneIndex] = slot;
            }

            freeHead = nextLink[slot];
            if (freeHead >= 0) {
                prevLink[freeHead] = -1;
            }

            nextLink[slot] = activeHead;

            if (activeHead >= 0) {
                prevLink[activeHead] = slot;
            }
            activeHead = slot;
            return objects[slot];
        }
        return null;
    }

    /**
     * index must be an active slot. When despawn succeeds, the record's handle goes back to -1 and
     * the slot moves from the active list, updating activeHead if it was first, to the head of the
     * free list. A refused despawn leaves the slot active.
     */
    public static final GameObject freeObject(int index) {
        // sceneIndex is read before despawn runs, so the handle cleared is the one the slot held
        // on entry.
        int sceneIndex = objects[index].sceneIndex;
        if (objects[index].despawn()) {
            if (sceneIndex >= 0) {
                objectHandles[sceneIndex] = -1;
            }

            if (prevLink[index] >= 0) {
                nextLink[prevLink[index]] = nextLink[index];
            } else {
                activeHead = nextLink[index];
            }

            if (nextLink[index] >= 0) {
                prevLink[nextLink[index]] = prevLink[index];
            }
            prevLink[index] = -1;
            nextLink[index] = freeHead;
            if (freeHead >= 0) {
                prevLink[freeHead] = (short)index;
            }
            freeHead = (short)index;
            return objects[index];
        }
        return null;
    }

    /**
     * Chains slots 0 to 79 into the free list in order and empties the active list; the objects
     * themselves are not despawned.
     */
    private static void resetObjectList() {
        for (int index = 0; index < 80; index++) {
            nextLink[index] = (short) (index + 1);

            prevLink[index] = (short) (index - 1);

            objects[index].listIndex = -1;
        }

        prevLink[0] = -1;

        nextLink[79] = -1;

        activeHead = -1;

        freeHead = 0;
    }

    /**
     * Builds a bit mask of the 256-pixel map cells covered by the rectangle {left, top, right, bottom}.
     */
    public static final long buildTileMask(short[] rect) {
        // Bit (row * stride + column) stands for one 256 x 256 pixel cell, where stride is the
        // number of such columns. Example: mapWidthPx 1024 gives maxColumn 3 and stride 4, and the
        // rect {300, 0, 700, 100} covers columns 1 to 2 of row 0, so the mask is 0b110 = 6. There
        // must be 64 cells or fewer, since Java takes long shift counts modulo 64. Negative edges
        // clamp to 0, and the right and bottom edges to the map's last column and row.
        long mask = 0L;
        int maxColumn = mapWidthPx - 1 >> 8;
        int maxRow = mapHeightPx - 1 >> 8;
        int right = rect[2] >> 8;
        if (right > maxColumn) {
            right = maxColumn;
        }
        int bottom = rect[3] >> 8;
        if (bottom > maxRow) {
            bottom = maxRow;
        }

        int top = rect[1] >> 8;

        if (top < 0) {
            top = 0;
        }
        int left = rect[0] >> 8;
        if (left < 0) {
            left = 0;
        }

        int stride = maxColumn + 1;

        // Example with stride 4 and top 1: rowBit is 1 << 4 = 16, so column 2 of that row is bit
        // 6.
        long rowBit = 1L << top * stride;

        for (; top <= bottom; top++) {
            for (int column = left; column <= right; column++) {
                mask |= rowBit << column;
            }

            rowBit <<= stride;
        }

        return mask;
    }

    /**
     * The target is clamped so the view stays on the map: with mapWidthPx 512, left is kept
     * between 0 and 383.
     */
    public static final void updateCamera(boolean smooth) {
        int left = cameraTargetX - 64;
        if (left < 0) {
            left = 0;
        }
        if (left >= mapWidthPx - 128) {
            left = mapWidthPx - 128 - 1;
        }
        int top = cameraTargetY - 80;
        if (top < 0) {
            top = 0;
        }
        if (top >= mapHeightPx - 160) {
            top = mapHeightPx - 160 - 1;
        }

        // With neither scene flag 1 nor 2, the camera snaps and the clamped target is written back
        // one pixel short on one axis: y when cameraDirection is 1, x otherwise.
        if (!hasSceneFlag((byte)1) && !hasSceneFlag((byte)2)) {
            cameraX = left;
            cameraY = top;
            if (cameraDirection == 1) {
                cameraTargetX = left + 64;
                cameraTargetY = top + 80 - 1;
            } else {
                cameraTargetX = left + 64 - 1;
                cameraTargetY = top + 80;
            }
        } else if (smooth) {
            // Eased mode moves half of the remaining offset per frame after the cap. Example: an
            // offset of 100, 40 has slope 40 * 256 / 100 = 102; x is capped to 30, y becomes 30 *
            // 102 >> 8 = 11, and the camera moves 15, 5. Offsets of equal size on both axes are
            // not capped.
            int deltaX = left - cameraX;
            int deltaY = top - cameraY;
            int absX = deltaX >= 0 ? deltaX : -deltaX;
            int absY = deltaY >= 0 ? deltaY : -deltaY;
            // limit the step to 30 pixels along the dominant axis, keeping the direction
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (deltaY << 8) / deltaX;
                    deltaY = (deltaX = deltaX > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absX < absY && absY > 30) {
                int slope = (deltaX << 8) / deltaY;
                deltaX = (deltaY = deltaY > 0 ? 30 : -30) * slope >> 8;
            }
            cameraX += deltaX / 2;
            cameraY += deltaY / 2;
        } else {
            // With a scene flag set but no easing requested, the camera snaps and the target
            // becomes the exact view centre.
            cameraX = left;
            cameraY = top;
            cameraTargetX = left + 64;
            cameraTargetY = top + 80;
        }

        // cameraRect holds left, top, right, bottom in map pixels. updateObjects tests spawns
        // against it.
        cameraRect[0] = (short)cameraX;
        cameraRect[1] = (short)cameraY;
        cameraRect[2] = (short)(cameraX + 128);
        cameraRect[3] = (short)(cameraY + 160);
    }

    public static final void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * The heavy loads sit at 0, 14, 59 and 89: unload, map, animations, then scene records. Each
     * takes one frame, with counting frames between them so the bar keeps redrawing, and counting
     * then continues to 100.
     */
    private static int stepLoading() {
        if (loadingPercent < 1) {
            // The full unload frees every animation, so the load at 59 reads every animation the
            // level needs.
            unloadScene(true);
            loadingPercent = 1;
        } else if (loadingPercent < 14) {
            loadingPercent += 1;
        } else if (loadingPercent < 15) {
            loadMap(level);
            loadingPercent = 15;
        } else if (loadingPercent < 59) {
            loadingPercent += 1;
        } else if (loadingPercent < 60) {
            loadAnimations(level, previousLevel);
            loadingPercent = 60;
        } else if (loadingPercent < 89) {
            loadingPercent += 1;
        } else if (loadingPercent < 90) {
            loadSceneObjects(level);
            loadingPercent = 90;
        } else if (loadingPercent < 100) {
            loadingPercent += 1;
        }

        return loadingPercent;
    }

    /**
     * With full set, every animation is freed. Otherwise only those the previous level used and
     * the current one does not are freed, and only once the masks have been read.
     */
    public static final void unloadScene(boolean full) {
        objectData = null;
        objectOffsets = null;
        objectHandles = null;

        objectTileMasks = null;
        releaseMap();
        if (full) {
            for (int index = 0; index < animationCount; index++) {
                if (animations[index] != null) {
                    animations[index].release();
                    animations[index] = null;
                }
            }
        } else if (sceneAnimationMasks != null) {
            unloadAnimations(level, previousLevel);
        }
        System.gc();
    }

    /**
     * Layout of config.bin: a scene count byte, count + 1 int offsets, an animation count byte,
     * two longs per scene, an entry count byte, then three bytes per entry. The counts are signed
     * bytes, so a count above 127 reads negative and the array allocation throws. Any failure is
     * logged and leaves the fields partly set.
     */
    public static final void loadConfig() {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));

            sceneCount = stream.readByte();
            sceneOffsets = new int[sceneCount + 1];
            for (int index = 0; index < sceneOffsets.length; index++) {
                sceneOffsets[index] = stream.readInt();
            }

            animationCount = stream.readByte();
            // An existing animation array is kept, so loaded animations survive a second read.
            if (animations == null) {
                animations = new Animation[animationCount];
            }

            sceneAnimationMasks = new long[sceneCount << 1];
            for (int index = 0; index < sceneAnimationMasks.length; index++) {
                sceneAnimationMasks[index] = stream.readLong();
            }

            configCount = stream.readByte();
            configKind = new byte[configCount];
            configParam = new byte[configCount];
            spriteData = new byte[configCount];

            for (int index = 0; index < configCount; index++) {
                configKind[index] = stream.readByte();

                configParam[index] = stream.readByte();

                spriteData[index] = stream.readByte();
            }
            stream.close();
        } catch (Exception exception) {
            System.out.println("/bin/config.binis  failing Load");
            exception.printStackTrace();
        }
    }

    /**
     * Record layout at the scene's offset: a short that is read and discarded, the int flag word,
     * another discarded short, the short record count, count + 1 int byte offsets, and then the
     * record data as shorts.
     */
    private static void loadSceneObjects(int sceneIndex) {
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));

            stream.skip(sceneOffsets[sceneIndex]);

            stream.readShort();

            sceneFlags = stream.readInt();

            stream.readShort();

            objectCount = stream.readShort();
            objectHandles = new short[objectCount];

            int[] offsets = new int[objectCount + 1];
            objectOffsets = new short[objectCount + 1];

            objectTileMasks = new long[objectCount];
            for (int index = 0; index < offsets.length; index++) {
                offsets[index] = stream.readInt();

                // Byte offsets are halved into short indexes: offsets 0, 12 and 30 become 0, 6 and
                // 15, and objectData gets 15 shorts. Stored as shorts, the byte offsets must stay
                // under 65536.
                objectOffsets[index] = (short)(offsets[index] >> 1);
            }

            objectData = new short[offsets[objectCount] >> 1];
            for (int index = 0; index < objectData.length; index++) {
                objectData[index] = stream.readShort();
            }

            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads animation.bin only when the level's masks have a bit set. Its header is a short count
     * and count + 1 int offsets, and the entries follow in number order.
     */
    public static final void loadAnimations(int levelIndex, int previousLevelIndex) {
        long firstMask = sceneAnimationMasks[levelIndex << 1];
        long secondMask = sceneAnimationMasks[(levelIndex << 1) + 1];

        if ((firstMask != 0L) || (secondMask != 0L)) {
            try {
                DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
                int[] offsets = new int[stream.readShort() + 1];

                for (int index = 0; index < offsets.length; index++) {
                    offsets[index] = stream.readInt();
                }

                for (int index = 0; index < animationCount; index++) {
                    // Animation 2 uses bit 61 of the first long, and animation 70 uses bit 57 of
                    // the second.
                    long mask = index < 64 ? firstMask : secondMask;

                    // Animations already loaded are skipped like unwanted ones, using the offset
                    // table. Animation.read must therefore consume exactly offsets[index + 1] -
                    // offsets[index] bytes.
                    if (((mask & 1L << 63 - (index < 64 ? index : index - 64)) != 0L) && (animations[index] == null)) {
                        animations[index] = Animation.read(stream);
                        System.out.println(new StringBuffer().append("DEBUG >>\u3000\tread animation[").append(index).append("].").toString());
                    } else {
                        stream.skip(offsets[index + 1] - offsets[index]);
                    }
                }

                stream.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Frees the animations the previous level needed and the current one does not. (prev ^ cur) &
     * prev keeps the previous-only bits, so 1100 and 1010 give 0100. A previous level of -1 frees
     * nothing, and each entry freed must be loaded.
     */
    public static final void unloadAnimations(int levelIndex, int previousLevelIndex) {
        long firstMask = 0L;
        long secondMask = 0L;
        firstMask = (previousLevelIndex == -1 ? 0L : sceneAnimationMasks[previousLevelIndex << 1]) ^ sceneAnimationMasks[levelIndex << 1];

        secondMask = (previousLevelIndex == -1 ? 0L : sceneAnimationMasks[(previousLevelIndex << 1) + 1]) ^ sceneAnimationMasks[(levelIndex << 1) + 1];

        firstMask &= (previousLevelIndex == -1 ? 0L : sceneAnimationMasks[previousLevelIndex << 1]);

        secondMask &= (previousLevelIndex == -1 ? 0L : sceneAnimationMasks[(previousLevelIndex << 1) + 1]);

        for (int index = 0; index < animationCount; index++) {
            long mask = index < 64 ? firstMask : secondMask;
            if ((mask & 1L << 63 - (index < 64 ? index : index - 64)) != 0L) {
                animations[index].release();
                animations[index] = null;
                System.out.println(new StringBuffer().append("DEBUG >>\u3000\tread animation[").append(index).append("].").toString());
            }
        }
    }

    /**
     * Player stats are copied only when keepPlayerStats is 1; the counters are copied in every
     * case.
     */
    public static final void saveState() {
        for (int index = 0; index < savedStats.length; index++) {
            if (index < 18) {
                if (keepPlayerStats == 1) {
                    savedStats[index] = player.stats[index];
                }
            } else {
                savedStats[index] = gameCounters[index - 18];
            }
        }

        // Each live object gets setFlags(0x80000002) and writes its flags, masked with 0x300000FF,
        // into property 2 of its record, so the copy below carries the objects' state.
        for (int index = activeHead; index >= 0; index = nextLink[index]) {
            objects[index].setFlags(0x80000002);
            objects[index].setProperty((short)2, objects[index].flags & 0x300000FF);
        }

        System.arraycopy(objectData, 0, savedObjectData, 0, objectData.length);
    }

    /**
     * Mirrors saveState: the lists are reset, then the records and counters are restored, with
     * player stats only when keepPlayerStats is 1. objectData must have the same length as when it
     * was saved.
     */
    public static final void restoreState() {
        resetObjectList();

        System.arraycopy(savedObjectData, 0, objectData, 0, objectData.length);

        for (int index = 0; index < savedStats.length; index++) {
            if (index < 18) {
                if (keepPlayerStats == 1) {
                    player.stats[index] = savedStats[index];
                }
            } else {
                gameCounters[index - 18] = savedStats[index];
            }
        }
    }

    /**
     * During play, the player is also put into state 3 when the screen is hidden.
     */
    public final void hideNotify() {
        paused = true;
        if (scene == 5) {
            player.setState(3);
        }
    }

    public final void showNotify() {
        if (this.skipShowNotify) {
            this.skipShowNotify = false;
            return;
        }

        if (this.showPending) {
            this.showPending = false;
        }
    }

    /**
     * Code -7 clears the pause flag, and the splash scene sends raw codes to MenuScreen. Otherwise
     * the mapped bit joins keysDown and the whole mask is queued, so a quick press and release are
     * seen on successive frames. Unmapped codes add no bit but are still queued.
     */
    public final void keyPressed(int keyCode) {
        if (paused && -keyCode == 7) {
            paused = false;
            resetKeys();
        }

        if (scene == -2) {
            MenuScreen.handleKey(keyCode);
            return;
        }

        int newKeyCode = mapKeyCode(keyCode);
        keysDown |= newKeyCode;

        lastKey = keyCode;

        queueKeys(keysDown);
    }

    public final void keyReleased(int keyCode) {
        lastKey = 0;
        keysDown &= ~mapKeyCode(keyCode);
        // A full queue drops the snapshot; keysDown still changes, and pollKeys returns it once
        // the queue empties.
        queueKeys(keysDown);
    }

    /**
     * Drains the queue from the newest line back and leaves lineCount at 0, so each queued line
     * draws once. Map coordinates become screen coordinates by subtracting the camera.
     */
    public static final void drawLines() {
        while (lineCount > 0) {
            lineCount -= 1;
            currentGraphics.setClip(0, 0, 128, 160);
            currentGraphics.setColor(lineQueue[lineCount * 5]);
            currentGraphics.drawLine(lineQueue[lineCount * 5 + 1] - cameraX, lineQueue[lineCount * 5 + 2] - cameraY, lineQueue[lineCount * 5 + 3] - cameraX, lineQueue[lineCount * 5 + 4] - cameraY);
        }
    }

    /**
     * sceneFrame counts paints since the last scene change, so the wipe runs on the first frames
     * of a scene: six black stripes at x 0, 20 and on to 100. With closing true the stripe width
     * is 2 * (11 - sceneFrame), 20 on frame 1 down to 2; otherwise it is 2 * sceneFrame. Keys are
     * cleared on every wipe frame. From frame 11, flags 2 and 3 are both cleared and false is
     * returned.
     */
    private static boolean drawTransition(boolean closing) {
        if ((sceneFrame >= 0) && (sceneFrame < 11)) {
            resetKeys();
            currentGraphics.setClip(0, 0, 128, 160);
            currentGraphics.clipRect(0, 0, 128, 160);
            currentGraphics.setColor(0);

            int step = closing ? 11 - sceneFrame : sceneFrame;
            for (int index = 0; index < 6; index++) {
                currentGraphics.fillRect(index * 20, 0, step * 2, 160);
            }

            return true;
        }

        setStatusFlag(0, 3);
        setStatusFlag(0, 2);
        return false;
    }

    /**
     * With direction 1 the step falls by 1 per frame from 8 to 0 and then idles; with -1 it grows
     * by 2 and is capped at 8 when drawn; otherwise it is 0. The top height is 32 + step * 49 / 8
     * and the bottom 16 + step * 65 / 8. Step 4 gives 56 and 48; step 8 gives 81 and 81, covering
     * all 160 rows, so the edge lines are skipped.
     */
    public static final void drawLetterbox() {
        if (letterboxDirection == 1) {
            letterboxStep -= 1;
            if (letterboxStep < 0) {
                letterboxStep = 0;
                letterboxDirection = 0;
            }
        } else if (letterboxDirection == -1) {
            letterboxStep += 2;
        } else {
            letterboxStep = 0;
        }

        int step = letterboxStep > 8 ? 8 : letterboxStep;

        int topHeight = 32 + step * 49 / 8;

        int bottomHeight = 16 + step * 65 / 8;
        currentGraphics.setClip(0, 0, 128, 160);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(0, 0, 128, topHeight);
        currentGraphics.fillRect(0, 160 - bottomHeight, 128, bottomHeight);
        if (step != 8) {
            currentGraphics.setColor(4276545);
            currentGraphics.drawLine(0, topHeight, 128, topHeight);

            currentGraphics.drawLine(0, 160 - bottomHeight - 1, 128, 160 - bottomHeight - 1);

            currentGraphics.setColor(6974058);
            currentGraphics.drawLine(0, topHeight + 1, 128, topHeight + 1);

            currentGraphics.drawLine(0, 160 - bottomHeight - 2, 128, 160 - bottomHeight - 2);
        }
    }

    /**
     * Effects draw over the world in this order: wipes, then the letterbox, then the bar. Each
     * draws only while its status flag is positive, or, for the bar, while it is active.
     */
    public static final void drawEffects(Graphics graphics) {
        if (statusFlags[2] > 0) {
            drawTransition(true);
        }
        if (statusFlags[3] > 0) {
            drawTransition(false);
        }
        if ((statusFlags[8] > 0) || (statusFlags[9] > 0)) {
            drawLetterbox();
        }
        drawBar(graphics);
    }

    /**
     * The argument order is value, then index. Indexes outside 0 to 18 are ignored. A positive
     * value on index 8 sets the letterbox to shrink from step 8, on 9 to grow, and on 0 registers
     * a hit; each side effect happens before the value is stored.
     */
    public static final void setStatusFlag(int value, int index) {
        if (index >= 0 && index < 19) {
            if (value > 0) {
                if (index == 8) {
                    letterboxDirection = 1;
                    letterboxStep = 8;
                } else if (index == 9) {
                    letterboxDirection = -1;
                } else if (index == 0) {
                    triggerHit();
                }
            }

            flagsArray[index] = value;
            if (value <= 0) {
                return;
            }
        }
    }

    public static final int[] getStatusFlags() {
        return flagsArray;
    }

    public static final void clearStatusFlags() {
        for (int index = 0; index < flagsArray.length; index++) {
            flagsArray[index] = 0;
        }
    }

    /**
     * A hit is counted in gameCounters[4] only while effectTimer is 0; the timer is then set to
     * 150 at difficulty 1 or higher, else 100. flashTimer restarts at 20 only when it is 0.
     * Neither timer counts down in this method.
     */
    public static final void triggerHit() {
        if (effectTimer == 0) {
            gameCounters[4] += 1;

            effectTimer = difficulty >= 1 ? 150 : 100;
        }
        if (flashTimer == 0) {
            flashTimer = 20;
        }
    }

    /**
     * Fills the record bytes by store name. RMS_GAME gets level as a 4-byte int, RMS_CONFIG gets
     * two booleans and the difficulty (6 bytes), RMS_PASS_GAME gets an empty array, and any other
     * name gets null.
     */
    private static byte[] buildRecord(String dbName, int recordId, ByteArrayOutputStream bytes, DataOutputStream output) throws Exception {
        byte[] data;
        if (dbName.equals("RMS_GAME")) {
            System.out.println("-------write DB_NAME_GAME--------");
            output.writeInt(level);
            data = bytes.toByteArray();
        } else if (dbName.equals("RMS_CONFIG")) {
            output.writeBoolean(soundEnabled);
            output.writeBoolean(vibrationEnabled);
            output.writeInt(difficulty);
            data = bytes.toByteArray();
        } else if (dbName.equals("RMS_PASS_GAME")) {
            data = bytes.toByteArray();
        } else {
            data = null;
        }

        return data;
    }

    /**
     * Store "r" holds one 1-byte record with savedLevel and is created if absent. noSaveRecord
     * shows whether a record existed before this call. A write overwrites the first record or adds
     * one; a read leaves savedLevel at 0 when there is no record. Levels above 127 come back
     * negative through the byte. Errors are swallowed, and closing has its own try so it still
     * runs after a failure.
     */
    public static final void accessSaveSlot(boolean write) {
        RecordStore store = null;

        if (!write) {
            savedLevel = 0;
        }

        try {
            store = RecordStore.openRecordStore("r", true);

            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                noSaveRecord = false;
            } else {
                noSaveRecord = true;
            }
            if (write) {
                byte[] data = new byte[1];
                data[0] = (byte)savedLevel;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, 1);
                } else {
                    store.addRecord(data, 0, 1);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());

                savedLevel = record[0];
            }

            enumeration.destroy();
        } catch (Exception exception) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    public static final void resetProgress() {
        savedLevel = 0;
        level = 0;
    }

    public static final void saveProgress() {
        accessSaveSlot(true);
    }

    public static final void loadProgress() {
        accessSaveSlot(false);
    }

    /**
     * Returns false only when building the bytes or closing the stream throws.
     */
    public static final boolean saveRecord(String dbName, int recordId) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            writeRecord(dbName, recordId, buildRecord(dbName, recordId, bytes, new DataOutputStream(bytes)));
            bytes.close();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Deleting a store that does not exist throws; the exception is caught and logged.
     */
    public static final void deleteRms(String dbName) {
        try {
            RecordStore.deleteRecordStore(dbName);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append(">>deleteRMS()-> \u5220\u9664\u8bb0\u5f55\u96c6\u51fa\u9519 \u6216 \u6ca1\u6709\u627e\u5230\u8bb0\u5f55dbName=").append(dbName).toString());
        }
    }

    /**
     * Pads the store with 1-byte records until it holds recordId of them, so setRecord finds its
     * target. With record ids starting at 1 and none deleted, recordId 1 on an empty store adds
     * one record and then overwrites it.
     */
    private static boolean writeRecord(String dbName, int recordId, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(dbName, true);

            if (store == null) {
                return false;
            }

            while (store.getNumRecords() < recordId) {
                store.addRecord(new byte[] {0}, 0, 1);
            }

            store.setRecord(recordId, data, 0, data.length);

            store.closeRecordStore();
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return false;
    }

    /**
     * Edges count as inside on all four sides.
     */
    public static final boolean pointInRect(short[] rect, int x, int y) {
        if ((rect[0] <= x) && (rect[2] >= x) && (rect[1] <= y) && (rect[3] >= y)) {
            return true;
        }

        return false;
    }

    /**
     * Shifts the rectangle in place. The values are shorts, so results outside -32768 to 32767
     * wrap.
     */
    public static final void moveRect(short[] rect, int dx, int dy) {
        rect[0] += dx;

        rect[2] += dx;

        rect[1] += dy;

        rect[3] += dy;
    }

    /**
     * Edges are exclusive, so {0, 0, 10, 10} and {10, 0, 20, 10} touch but do not overlap, and a
     * rectangle of zero width never overlaps anything.
     */
    public static final boolean rectsOverlap(short[] first, short[] second) {
        if ((first[0] != first[2]) && (second[0] != second[2]) && (first[0] < second[2]) && (first[2] > second[0]) && (first[1] < second[3]) && (first[3] > second[1])) {
            return true;
        }
        return false;
    }

    /**
     * Approximates the length as max + 0.375 * min, without a square root. For 30, 40 the smaller
     * value is 30, giving 70 - 15 - 7 + 3 = 51 against an exact 50.
     */
    public static final int approxDistance(int dx, int dy) {
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;

        int smaller = absX > absY ? absY : absX;

        int distance = absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);

        return distance;
    }

    /**
     * Loads /bin/<name>.png and returns null on any failure.
     */
    public static final Image loadImage(String name, boolean unused) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/bin/").append(name).append(".png").toString());
        } catch (Exception exception) {
        }

        return image;
    }

    /**
     * Both ends are included: min 3 and max 5 give a remainder of 0 to 2, so 3 to 5.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * DirectGraphics.fillPolygon takes an ARGB color, so the alpha byte takes effect here, unlike
     * with Graphics.fillRect.
     */
    public static final void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int argb) {
        int[] xPoints = {x, x + width, x + width, x};

        int[] yPoints = {y, y, y + height, y + height};

        DirectUtils.getDirectGraphics(graphics).fillPolygon(xPoints, 0, yPoints, 0, 4, argb);
    }

    /**
     * Only set 0 loads an image; any other value just releases the current one.
     */
    public static final void loadBackgrounds(int set) {
        try {
            releaseBackgrounds();
            if (set == 0) {
                backgrounds[0] = loadImage("BackGround", false);
            }
        } catch (Exception exception) {
            System.out.println("loadImages():ERROR!");
        }
    }

    private static final void releaseBackgrounds() {
        for (int index = 0; index < backgrounds.length; index++) {
            backgrounds[index] = null;
        }
    }

    /**
     * Returns the point in the area {id, x, y, width, height} that matches the given anchor.
     */
    private static int[] anchorPoint(int[] area, int anchor) {
        // Anchors combine the Graphics constants 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32
        // BOTTOM and 64 BASELINE. Each case returns the area's matching reference point, and an
        // anchor not listed gives 0, 0.
        int[] point = new int[2];
        switch (anchor) {
            case 3:
                point[0] = (area[1] + (area[3] >> 1));

                point[1] = (area[2] + (area[4] >> 1));
                break;
            case 6:
                point[0] = area[1];

                point[1] = (area[2] + (area[4] >> 1));
                break;
            case 10:
                point[0] = (area[1] + area[3]);

                point[1] = (area[2] + (area[4] >> 1));
                break;
            case 17:
                point[0] = (area[1] + (area[3] >> 1));

                point[1] = area[2];
                break;
            case 20:
                point[0] = area[1];

                point[1] = area[2];
                break;
            case 24:
                point[0] = (area[1] + area[3]);

                point[1] = area[2];
                break;
            case 33:
                point[0] = (area[1] + (area[3] >> 1));

                point[1] = (area[2] + area[4]);
                break;
            case 36:
                point[0] = area[1];

                point[1] = (area[2] + area[4]);

                break;
            case 40:
                point[0] = (area[1] + area[3]);

                point[1] = (area[2] + area[4]);

                break;
            case 65:
                point[0] = (area[1] + (area[3] >> 1));

                // Case 65 (HCENTER | BASELINE) centres vertically and adds
                // Resources.baselineOffset.
                point[1] = (area[2] + (area[4] >> 1) + Resources.baselineOffset);

                break;
            default:
                break;
        }

        return point;
    }

    /**
     * Draws with the same anchor that picked the point, so the text sits against that side or
     * centre of the area; null text is skipped.
     */
    public static final void drawAnchoredString(Graphics graphics, String text, int[] area, int anchor) {
        if (text != null) {
            int[] point = anchorPoint(area, anchor);

            graphics.drawString(text, point[0], point[1], anchor);
        }
    }

    /**
     * Four copies offset by one pixel left, right, up and down, in the outline color, form the
     * border; the text then goes on top in its own color.
     */
    public static final void drawOutlinedString(Graphics graphics, String text, int[] area, int outlineColor, int textColor, int anchor) {
        int[] point = anchorPoint(area, anchor);

        graphics.setColor(outlineColor);

        graphics.drawString(text, point[0] - 1, point[1], anchor);

        graphics.drawString(text, point[0] + 1, point[1], anchor);

        graphics.drawString(text, point[0], point[1] - 1, anchor);

        graphics.drawString(text, point[0], point[1] + 1, anchor);

        graphics.setColor(textColor);
        graphics.drawString(text, point[0], point[1], anchor);
    }

    /**
     * Draws text wrapped to the area width; '|' forces a line break. Returns the y below the last line.
     */
    public static final int drawWrappedText(Graphics graphics, String text, int scrollY, int[] area, int anchor, int style) {
        String line = null;
        int lineWidth = 0;
        int x = area[1];
        int y = area[2];
        int maxWidth = area[3];
        int lastY = 0;
        int lineStart = 0;

        for (int index = 0; index < text.length(); index++) {
            // Widths accumulate per character, including a '|', which is then left out of the
            // line.
            lineWidth += graphics.getFont().charWidth(text.charAt(index));

            if (text.charAt(index) == '|') {
                line = text.substring(lineStart, index);
                lineStart = index + 1;
                lineWidth = 0;
            } else if (lineWidth > maxWidth) {
                index--;
                line = text.substring(lineStart, index + 1);
                lineWidth = 0;
                lineStart = index + 1;
            } else if (index == text.length() - 1) {
                line = text.substring(lineStart, index + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Each line is clipped to the area, so scrolled lines outside it are cut off.
                graphics.setClip(area[1], area[2], area[3], area[4]);

                // Anchor 17 centres each line, and anchor 20 left-aligns it; any other anchor
                // draws nothing but still advances y. A nonzero style draws an outlined line.
                switch (anchor) {
                    case 17:
                        x = area[1] + area[3] / 2;

                        if (style == 0) {
                            graphics.drawString(line, x, y + scrollY, anchor);
                        } else {
                            drawOutlinedString(graphics, line, new int[] {0, x, y + scrollY, 0, 0}, 0, 16777215, anchor);
                        }
                        break;
                    case 20:
                        if (style == 0) {
                            graphics.drawString(line, x, y + scrollY, anchor);
                        } else {
                            drawOutlinedString(graphics, line, new int[] {0, x, y + scrollY, 0, 0}, 0, 16777215, anchor);
                        }
                        break;
                    default:
                        break;
                }

                // lastY follows y, so empty text returns 0 rather than the area's top.
                lastY = y += Resources.lineHeight + 2;
                line = null;
                graphics.setClip(0, 0, 128, 160);
            }
        }
        return lastY;
    }

    /**
     * 20480 is the left soft key (4096) plus fire (16384), and 8192 is the right soft key; confirm
     * wins when both are pressed.
     */
    private static int pollConfirmKey() {
        if (isKeyPressed(20480)) {
            return -1;
        }
        if (isKeyPressed(8192)) {
            return -2;
        }
        return 0;
    }

    /**
     * Also empties the key queue, so snapshots still waiting from the event thread are dropped.
     */
    public static final void resetKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysDoubleTapped = 0;
        lastPressedKeys = 0;
        pressInterval = 0;
        keysDown = 0;
        for (int index = 0; index < 6; index++) {
            keyQueue[index] = 0;
        }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    public static final boolean queueKeys(int keys) {
        // One slot stays empty: with tail 5 and head 0, (5 + 1) % 6 equals head, so the queue
        // counts as full after five entries.
        if ((keyQueueTail + 1) % 6 == keyQueueHead) {
            return false;
        }
        keyQueue[keyQueueTail] = keys;
        keyQueueTail = (keyQueueTail + 1) % 6;
        return true;
    }

    public static final int pollKeys() {
        // An empty queue returns the live mask, so a held key stays held between events.
        if (keyQueueTail == keyQueueHead) {
            return keysDown;
        }
        int keys = keyQueue[keyQueueHead];
        keyQueueHead = (keyQueueHead + 1) % 6;
        return keys;
    }

    public static final void updateKeys() {
        int keys = pollKeys();
        // A bit counts as pressed only on the frame it appears after not being held.
        keysPressed = ~keysHeld & keys;
        keysHeld = keys;
        pressInterval++;
        if (keysPressed != 0) {
            // the same keys pressed again within 4 frames count as a double tap
            if (lastPressedKeys != 0 && pressInterval < 4 && lastPressedKeys == keysPressed) {
                // Example: a press resets pressInterval to 0. After a release frame and a second
                // press the interval is 2, which is below 4, so the mask is marked double-tapped.
                // lastPressedKeys is then cleared so a third press starts a new pair.
                keysDoubleTapped = keysPressed;
                lastPressedKeys = 0;
                return;
            }
            pressInterval = 0;
            keysDoubleTapped = 0;
            lastPressedKeys = keysPressed;
            return;
        }
        // A double tap lasts until the next frame without a new press.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    public static final boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyDown(int mask) {
        // keysDown is the raw state that keyPressed and keyReleased keep, without the key queue.
        if ((keysDown & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isAnyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyDoubleTapped(int mask) {
        if ((keysDoubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isKeyPressed(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Maps a device key code to a key mask: 1 up, 2 down, 4 left, 8 right, 16384 fire,
     * 4096 left soft key, 8192 right soft key.
     */
    public static final int mapKeyCode(int keyCode) {
        // Negative device codes are made positive first, so device codes -1 to -7 fall into cases
        // 1 to 7. Alongside them the digit key codes 48 to 57 map as 2 up, 8 down, 4 left, 6 right
        // and 5 fire, and 35 and 42 are the pound and star keys.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -1:
                return 32768;
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
            case 53:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Layout of map.bin: a block table (a count byte and count + 1 int offsets), then a map table
     * and the map sections, then the background tileset sections with their own table, then the
     * foreground ones. Offsets count bytes from the end of their table. After one section is read,
     * the rest of its group is skipped, so each section must be exactly as long as its offset gap.
     */
    public static final void loadMap(int mapIndex) {
        try {
            InputStream input = "".getClass().getResourceAsStream("/bin/map.bin");
            DataInputStream stream = new DataInputStream(input);
            byte blockCount = stream.readByte();
            int[] blockOffsets = new int[blockCount + 1];
            for (int index = 0; index < blockOffsets.length; index++) {
                blockOffsets[index] = stream.readInt();
            }
            byte mapCount = stream.readByte();
            int[] mapOffsets = new int[mapCount + 1];
            for (int index = 0; index < mapOffsets.length; index++) {
                mapOffsets[index] = stream.readInt();
            }
            stream.skip(mapOffsets[mapIndex]);
            // Column and row counts are unsigned bytes, so a map is at most 255 tiles each way.
            mapColumns = (short) (stream.readByte() & 0xff);
            mapRows = (short) (stream.readByte() & 0xff);
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            mapWidthPx = (short) (mapColumns * tileWidth);
            mapHeightPx = (short) (mapRows * tileHeight);
            byte backSetIndex = stream.readByte();
            byte foreSetIndex = stream.readByte();
            backgroundLayer = new byte[mapColumns * mapRows];
            stream.readFully(backgroundLayer);
            foregroundLayer = new byte[mapColumns * mapRows];
            stream.readFully(foregroundLayer);
            collisionLayer = new byte[mapColumns * mapRows];
            stream.readFully(collisionLayer);
            // Kinds 20, 21 and 22 are rewritten to -122, -123 and -124, and 12 to 10; the others
            // keep their values. Through getTileAttribute, -122 (0x86) reads as kind 6 with
            // attribute 0x80, so 20 to 22 behave as kinds 6, 5 and 4 with bit 0x80 set.
            for (int index = 0; index < collisionLayer.length; index++) {
                if (collisionLayer[index] == 6) {
                    collisionLayer[index] = 6;
                } else if (collisionLayer[index] == 5) {
                    collisionLayer[index] = 5;
                } else if (collisionLayer[index] == 4) {
                    collisionLayer[index] = 4;
                } else if (collisionLayer[index] == 20) {
                    collisionLayer[index] = -122;
                } else if (collisionLayer[index] == 21) {
                    collisionLayer[index] = -123;
                } else if (collisionLayer[index] == 22) {
                    collisionLayer[index] = -124;
                } else if (collisionLayer[index] == 0) {
                    collisionLayer[index] = 0;
                } else if (collisionLayer[index] == 12) {
                    collisionLayer[index] = 10;
                } else if (collisionLayer[index] == 7) {
                    collisionLayer[index] = 7;
                } else if (collisionLayer[index] == 5) {
                    collisionLayer[index] = 7;
                }
            }
            stream.skip(mapOffsets[mapCount] - mapOffsets[mapIndex + 1]);

            byte backSetCount = stream.readByte();
            int[] backSetOffsets = new int[backSetCount + 1];
            for (int index = 0; index < backSetOffsets.length; index++) {
                backSetOffsets[index] = stream.readInt();
            }
            stream.skip(backSetOffsets[backSetIndex]);
            backTilesetCount = stream.readByte();
            backTilesets = new ContractionMLG[backTilesetCount];
            for (int index = 0; index < backTilesetCount; index++) {
                backTilesets[index] = ContractionMLG.read(stream);
                // With tileDebug set, every tileset caches all its frames at load.
                if (tileDebug) {
                    backTilesets[index].cacheAll(true);
                }
            }
            // Both tables hold byte pairs, and their counts are unsigned bytes.
            int backRefCount = stream.readByte() & 0xff;
            backTileRefs = new byte[backRefCount << 1];
            stream.readFully(backTileRefs);
            int backIndexCount = stream.readByte() & 0xff;
            backTileIndex = new byte[backIndexCount << 1];
            stream.readFully(backTileIndex);
            stream.skip(backSetOffsets[backSetCount] - backSetOffsets[backSetIndex + 1]);

            byte foreSetCount = stream.readByte();
            int[] foreSetOffsets = new int[foreSetCount + 1];
            for (int index = 0; index < foreSetOffsets.length; index++) {
                foreSetOffsets[index] = stream.readInt();
            }
            stream.skip(foreSetOffsets[foreSetIndex]);
            foreTilesetCount = stream.readByte();
            foreTilesets = new ContractionMLG[foreTilesetCount];
            for (int index = 0; index < foreTilesetCount; index++) {
                foreTilesets[index] = ContractionMLG.read(stream);
                if (tileDebug) {
                    foreTilesets[index].cacheAll(true);
                }
            }
            int foreRefCount = stream.readByte() & 0xff;
            foreTileRefs = new byte[foreRefCount << 1];
            stream.readFully(foreTileRefs);
            int foreIndexCount = stream.readByte() & 0xff;
            foreTileIndex = new byte[foreIndexCount << 1];
            stream.readFully(foreTileIndex);
            stream.skip(foreSetOffsets[foreSetCount] - foreSetOffsets[foreSetIndex + 1]);
            stream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The counts are zeroed only after the loops that use them, so a second call just sets the
     * already empty fields again.
     */
    public static final void releaseMap() {
        mapColumns = 0;
        mapRows = 0;
        backgroundLayer = null;
        foregroundLayer = null;
        collisionLayer = null;
        for (int index = 0; index < backTilesetCount; index++) {
            backTilesets[index] = null;
        }
        backTilesets = null;
        backTileRefs = null;
        backTileIndex = null;
        backTilesetCount = 0;
        for (int index = 0; index < foreTilesetCount; index++) {
            foreTilesets[index] = null;
        }
        foreTilesets = null;
        foreTileRefs = null;
        foreTileIndex = null;
        foreTilesetCount = 0;
        System.gc();
    }

    /**
     * Draws viewRows by viewColumns tiles starting at the given tile, shifted up and left by the
     * offset within the first tile. A row past the map's end stops drawing, a column past it ends
     * the row, and negative ones are skipped. In each cell the background draws before the
     * foreground.
     */
    private static void drawMapTiles(Graphics graphics, int startColumn, int startRow, int offsetX, int offsetY) {
        int firstRow = startRow;
        int endRow = startRow + viewRows;
        int firstColumn = startColumn;
        int endColumn = startColumn + viewColumns;
        for (int row = firstRow; row < endRow; row++) {
            if (row < 0) {
                continue;
            }
            if (row >= mapRows) {
                return;
            }

            for (int column = firstColumn; column < endColumn; column++) {
                if (column < 0) {
                    continue;
                }
                if (column >= mapColumns) {
                    break;
                }
                int x = (column - startColumn) * tileWidth - offsetX;

                int y = (row - startRow) * tileHeight - offsetY;

                int backTile = backgroundLayer[row * mapColumns + column];

                // A tile byte of -1 is empty; other values are read unsigned, from 0 to 254.
                if (backTile != -1) {
                    backTile &= 255;
                }

                if (backTile > -1) {
                    // Example: tile 3 reads backTileIndex[6] and [7]. A reference index of 2 then
                    // reads the tileset from backTileRefs[4] and the frame from backTileRefs[5],
                    // drawn top-left anchored with the stored transform.
                    byte refIndex = backTileIndex[(backTile << 1)];

                    byte transform = backTileIndex[(backTile << 1) + 1];

                    int refOffset = refIndex << 1;

                    byte tilesetIndex = backTileRefs[(refOffset++)];

                    byte frame = backTileRefs[refOffset];

                    backTilesets[tilesetIndex].drawFrame(graphics, frame, x, y, 20, transform);
                }

                int foreTile = foregroundLayer[row * mapColumns + column];

                if (foreTile != -1) {
                    foreTile &= 255;
                }

                if (foreTile > -1) {
                    byte refIndex = foreTileIndex[(foreTile << 1)];

                    byte transform = foreTileIndex[(foreTile << 1) + 1];

                    int refOffset = refIndex << 1;

                    byte tilesetIndex = foreTileRefs[(refOffset++)];

                    byte frame = foreTileRefs[refOffset];

                    foreTilesets[tilesetIndex].drawFrame(graphics, frame, x, y, 20, transform);
                }
            }
        }
    }

    /**
     * Splits map coordinates into whole 16-pixel tiles and a remainder: x 37 gives column 2 and
     * offset 5.
     */
    public static final void drawMap(Graphics graphics, int x, int y) {
        short row = (short)(y / 16);
        short column = (short)(x / 16);
        byte offsetY = (byte)(y % 16);
        byte offsetX = (byte)(x % 16);

        if (!mapHidden) {
            drawMapTiles(graphics, column, row, offsetX, offsetY);
        }
    }

    /**
     * Outside the map it returns 15 while a map is loaded and 0 when none is, without changing
     * tileAttribute. Inside the map it returns the low 7 bits and stores bits 4 to 7 in
     * tileAttribute.
     */
    public static final int getTileAttribute(int column, int row) {
        if ((column < 0) || (column >= mapColumns) || (row < 0) || (row >= mapRows)) {
            if (collisionLayer == null) {
                return 0;
            }

            return 15;
        }

        int tile = collisionLayer[mapColumns * row + column];

        tileAttribute = tile & 0xF0;
        return tile & 127;
    }

    /**
     * help_about.bin holds an int count and that many UTF strings for help, then the same for
     * about. Any failure is logged and leaves the arrays null or partly filled.
     */
    public final void readHelpAboutInfo() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(helpAboutPath));

        try {
            int count = 0;

            helpText = new String[count = stream.readInt()];
            for (int index = 0; index < count; index++) {
                helpText[index] = stream.readUTF();
                System.out.println(helpText[index]);
            }

            aboutText = new String[count = stream.readInt()];
            for (int index = 0; index < count; index++) {
                aboutText[index] = stream.readUTF();
                System.out.println(aboutText[index]);
            }

            stream.close();
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("readHelpAboutInfo() ").append(exception.getMessage()).toString());
        }
    }
}
