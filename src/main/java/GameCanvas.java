/*
 * Runs a MIDP game on a 128 by 128 canvas. startGame starts a thread whose run loop repaints about
 * every 80 ms, and each paint reads one frame of key state and dispatches on the static screen
 * number to draw and update menus, loaders, gameplay, results and the ads pages. Assets come from
 * packed resources read through the one shared dataStream, each beginning with a chunk table, and
 * the loaders advance one step per frame and return a percentage. During play, level objects that
 * enter the view get actors from a 50-slot pool linked through index arrays, and the tile map is
 * rendered into a wrapping back buffer; runner levels use TiledLayers instead. Scores persist in a
 * record store, music and effects are MIDI players, and packed palette images are rebuilt into PNG
 * bytes before Image.createImage decodes them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Almost all state is static and shared by the static helpers. The instance holds only sleepMs,
 * the cheat key sequence and the state of the ads screen.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** Glyph order of the bitmap font. */
    static final String FONT_CHARS = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ-`|%abcdefghijklmnopqrstuvwxyz/_\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00dc\u00c4\u00d6\u00fc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef\u00cd#~$\u00c1";

    /**
     * Starts at 1, so the first paint runs screen 1. That screen loads strings, font, splash
     * images and sounds, then switches to screen 0.
     */
    static int screen = 1;
    /**
     * Level being played or loaded. The last index, levelCount - 1, is the one the endless mode
     * loads; endLevel treats reaching it as finishing the story levels.
     */
    static int levelIndex;
    /** True while the cinematic bars are drawn over the world. */
    static boolean letterbox;
    /**
     * Raised by every paint and reset to 0 by setScreen, so it counts frames since the current
     * screen was entered. Several screens use it as a timeline.
     */
    static int frameCounter;
    /**
     * The first quitApp call sets this flag. The run loop then ends and calls quitApp a second
     * time, which destroys the MIDlet.
     */
    static boolean exiting;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run skips repaint, so no
     * screen logic runs.
     */
    static boolean hidden;
    /**
     * Game mode chosen on screen 21, where it takes the cursor index 0 or 1, and stored in byte 0
     * of the score record. Mode 1 forces a full restart after 4 tries. Mode 0 hides the tries
     * counter on screen 24.
     */
    static int mode;
    /**
     * Retries since the last full restart of the level. Screen 24 raises it, and
     * resetLevelState(1) clears it.
     */
    static int triesUsed;
    /** Level start time, moved forward by the time spent paused. */
    static long pausedTime;
    /**
     * Time at which the current pause began. Its span is added to pausedTime when the pause ends.
     */
    static long pauseStart;
    /**
     * Slots: 0 tries used, 1 health lost, 2 and 3 saved with checkpoints, 4 coins, 5 seconds,
     * 6 total.
     */
    static int[] resultStats = new int[7];
    /**
     * Points per unit for resultStats slots 0 to 4. The time slot 5 is scored with getTimeBonus
     * instead of this weight.
     */
    static final int[] scoreWeights = {-100, -5, 50, 100, 10, -1};
    /**
     * Best result total for each level index, indexed like levelIndex. It is loaded from and saved
     * to the score record.
     */
    static int[] bestScores;
    /** Sum of the best scores of all levels. */
    static int totalScore;
    /**
     * Endless results: 0 kills, 1 falls, 2 coins, 3 seconds, 4 weighted total.
     */
    static int[] endStats = new int[5];
    /**
     * Points per unit for endStats slots 0 to 3. For example, 5 kills, 2 falls, 30 coins and 90
     * seconds give 50 + 40 + 300 + 90 = 480.
     */
    static final int[] endWeights = {10, 20, 10, 1};
    /**
     * Best endless total for a run on the last level index. bestLevel holds the best total of
     * endless runs on any other index.
     */
    static int bestEndless;
    static int bestLevel;
    /**
     * Set when an endless run ends during gameplay. The gameplay frame that caused it then unloads
     * the level and calls setScreen(19) again.
     */
    static boolean pendingResults;
    /** One-shot sleep requested by the current screen; consumed by run(). */
    private int sleepMs = 0;
    /**
     * Asks paintHud to redraw its bars. Without it, the bars are redrawn only in power mode or
     * while the HUD actor blinks.
     */
    static boolean redrawNeeded = false;
    /**
     * Shared counter with two uses. It drives the health bar blink in paintHud and the
     * line-by-line text reveal in dialogs.
     */
    static int bounceFrame = 0;
    /**
     * Counts paintHud calls for the HUD blink. HUD frame 2 shows for four calls and frame 1 once
     * in every cycle of 44 calls.
     */
    static int idleTimer = 0;
    /**
     * Steps through the power-mode colors of the HUD. It wraps after 4.
     */
    static int hudFrame = 0;
    /**
     * Counted down by paintHud while Hero.powerUp is positive. Reaching exactly 0 clears the
     * power-up.
     */
    static int flashTimer = 0;
    /**
     * Actor spawned by resetHud. While it carries the flag bits tested in paintHud, the health bar
     * blinks for five frames.
     */
    static Actor hudActor;
    /** Pause menu items. */
    static final int[] menuPause = {17, 18, 19, 15, 16, 13, 14};
    /**
     * Main menu item string ids once more than one level is unlocked. menuShort leaves out id 9,
     * the level selection.
     */
    static final int[] menuFull = {8, 9, 10, 11, 0, 12, 13, 14};
    static final int[] menuShort = {8, 10, 11, 0, 12, 13, 14};
    /**
     * String ids of the two game modes. The cursor index on this menu becomes mode.
     */
    static final int[] menuModes = {24, 25};
    /** Sound and music toggle items. */
    static final int[] menuSound = {15, 16};
    /**
     * Letters and digits sit in contiguous runs of FONT_CHARS. With these bases, layoutGlyphs maps
     * them by offset instead of calling indexOf.
     */
    static final int digitBase = FONT_CHARS.indexOf('0');
    static final int upperBase = FONT_CHARS.indexOf('A');
    static final int lowerBase = FONT_CHARS.indexOf('a');
    static final int glyphCount = FONT_CHARS.length();
    /**
     * Index in dialogText where the current page of a dialog starts.
     */
    static int textStart;
    /** Index where the last drawn page of text ended, or -1 when it was drawn to the end. */
    static int textNext;
    /**
     * Glyph page. It is added as fontPage * glyphCount to each glyph index to select another set
     * of frames in the font, and drawText resets it to 0.
     */
    static int fontPage;
    /** Pixel width of the last laid-out text line. */
    static int lineWidth;
    /** Widest line of the most recent drawText call. */
    static int maxLine;
    /**
     * One entry per character of a laid-out line, so a single line may hold at most 50 characters.
     */
    static short[] glyphBuf = new short[50];
    /**
     * Index into the current menu array, or the level number on the level list. setScreen clears
     * it except when entering or leaving screen 3.
     */
    static int menuCursor;
    /**
     * Alternates between 0 and 2 on every drawSelectedItem call.
     */
    static int menuFlip;
    /**
     * Text of the current story or cutscene dialog. When it is null, no dialog is shown.
     */
    static String dialogText;
    /**
     * Dialog layout for drawDialog: 0 is a picture with centred text, 1 is text near the top, 2 is
     * text near the bottom.
     */
    static int dialogKind;
    static Image dialogImage;
    /** Key sequence that unlocks all levels on the main menu. */
    final int[] cheatKeys = {256, 512, 256, 512};
    /**
     * Number of keys of cheatKeys matched so far. Any other key press on the main menu resets it.
     */
    static int cheatStep;
    /**
     * Graphics used by the static drawing helpers. paint sets it every frame, and paintAds points
     * it at the back buffer while it draws.
     */
    static Graphics screenGfx;
    /**
     * Guards paint against running again while a frame is still being drawn.
     */
    static boolean painting;
    /**
     * Current entry of levelScript, which is read as (kind, string index) byte pairs.
     */
    static int dialogIdx;
    static boolean dialogBanner;
    static boolean bannerDrawn;
    /**
     * Screen to return to from the quit prompt, the help pages and the mode menu. The value 26
     * also tells the main menu that the title screen already started the music.
     */
    static int resumeScreen;
    /**
     * Help page 0 to 2. It wraps in both directions.
     */
    static int helpPage;
    /**
     * On screen 12, true while the restart question is shown. After endless results, true while
     * the play-again question is shown.
     */
    static boolean confirmPending;
    /**
     * Progress of the letterbox bars, from 0 (open) to 8 (closed). While closing it keeps counting
     * past 8, which drawLetterbox uses as a timer.
     */
    static int panelSlide;
    /**
     * 1 opens the bars, -1 closes them, and 0 keeps them open.
     */
    static int panelDir;
    static boolean panelFlag;
    /** Colors and widths of the stripes drawn around dialogs. */
    static final int[] stripeColors = {0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
    /**
     * The widths sum to 88 pixels. drawStripes draws the list forward and then mirrored, so each
     * stripe line is 176 pixels long.
     */
    static final int[] stripeWidths = {20, 9, 5, 12, 5, 5, 6, 5, 4, 17};
    /**
     * Items of the menu shown when leaving the ads pages: 7 returns to the pages, 18 goes to the
     * main menu.
     */
    static final int[] adMenu = {7, 18};
    Image adImg1;
    Image adImg2;
    Image adImg3;
    Image logoImg;
    Image arrowLeft;
    Image arrowRight;
    Image arrowLeftPressed;
    Image arrowRightPressed;
    Image newBadge;
    /** Currently shown ad page (1..3 for the ads, 4 for the logo page). */
    int adSel = -1;
    /**
     * Bounce offset of the ad arrows. It moves between 0 and 3, one step every other frame.
     */
    int arrowX = 0;
    /**
     * Direction of the arrow bounce, either 1 or -1.
     */
    int arrowDir = 1;
    /**
     * Text shown on ad page 4, taken from strings[4] by startAds.
     */
    String adText;
    /**
     * True once the ads record store exists. Until then the menu entry shows the new badge.
     */
    static boolean adOpened = false;
    /**
     * True while the small exit menu replaces the ad pages.
     */
    boolean adExit = false;
    boolean leftArrowPressed = false;
    boolean rightArrowPressed = false;
    /**
     * Application property names read by loadAdUrls. Entry i belongs to ad page i + 1.
     */
    static final String[] adUrlKeys = {"URL-ASP2", "URL-KIKO", "URL-MDPL", "URL-OPERATOR"};
    /**
     * URLs in the order of adUrlKeys. An entry is null when its link is disabled.
     */
    private String[] adUrls;
    /**
     * Horizontal scroll, in pixels, of an ads menu label that is too wide. adScrollDir is its step
     * of 1 or -1.
     */
    int adScroll = 0;
    int adScrollDir = 1;
    /**
     * Created in systemInit. It feeds randomRange and the spark directions.
     */
    static Random rng;
    /**
     * The single input stream all loaders read from. setDataStream closes the previous stream
     * before replacing it.
     */
    static DataInputStream dataStream;
    /** Loader state machine position; advanced step by step across frames. */
    static int loadProgress;
    /**
     * Chunk or layer counter of the current loader step. loadLevelStep also reuses it for the
     * string table tag.
     */
    static int loadIndex;
    /**
     * Chunk offset already consumed. A loader skips chunkOffsets[i] - streamPos bytes to reach
     * chunk i, which lets it leave chunks out.
     */
    static int streamPos;
    static int chunkCount;
    /**
     * Has chunkCount + 1 entries. Entry 0 is 0 and entry i + 1 is the end of chunk i, so chunk i
     * spans chunkOffsets[i] to chunkOffsets[i + 1], counted from the end of the table.
     */
    static int[] chunkOffsets;
    /**
     * Interface text, read from table 0 of "/t" in systemInit.
     */
    static String[] strings;
    static Sprite[] sprites;
    /**
     * Images of each sprite group. Each entry holds one image per palette variant, or one plain
     * image.
     */
    static Image[][] frameImages;
    static Image[] splashImages;
    static Animation[] animations;
    /**
     * For each level, the chunk index of its map in "/m".
     */
    static byte[] levelTable;
    /**
     * Maps type ids to sprite group indexes. The other two arrays hold per-type flag bytes, and
     * bit 0x10 of spriteFlagsB makes updateWorld pass the actor to setCollisionActor.
     */
    static byte[] spriteIdx;
    static byte[] spriteFlagsA;
    static byte[] spriteFlagsB;
    static int levelCount;
    static int groupCount;
    static int firstLevelGroup;
    /**
     * For each level, a bit set of sprite groups. Bit g requests group g from the level-only
     * resources.
     */
    static int[] levelMask;
    static Animation font;
    /**
     * Arctangent ratios scaled by 4096 for the first eighth of a 256-step circle. The sine and
     * cosine tables cover a quarter circle with 65 entries scaled by 4096.
     */
    static short[] atanTable = new short[33];
    static short[] sinTable = new short[65];
    static short[] cosTable = new short[65];
    /**
     * Key bits held in the frame being processed.
     */
    static int keysHeld;
    /**
     * Key bits pressed in this frame but not held in the previous one.
     */
    static int keysNew;
    /**
     * Key bits that were double tapped in this frame. The value lasts one frame.
     */
    static int keysDoubleTap;
    static int lastPress;
    /**
     * Frames since the last new press. Used for the double tap window.
     */
    static int framesSincePress;
    /**
     * Live key bits kept by keyPressed and keyReleased. A copy of each new state goes into the
     * queue.
     */
    static int keysQueued;
    /**
     * Ring buffer of key states with 6 slots. One slot always stays empty, so at most 5 states
     * wait.
     */
    private static int[] keyQueue = new int[6];
    private static int keyQueueIn;
    private static int keyQueueOut;
    static boolean worldVisible;
    /**
     * Forces the next scrollLayers call to render the whole visible tile window into the back
     * buffer.
     */
    static boolean fullRedraw;
    /**
     * Tile columns and rows held in the back buffer. scrollLayers renders only what changes.
     */
    static int redrawLeft;
    static int redrawRight;
    static int redrawTop;
    static int redrawBottom;
    /**
     * The back buffer is 136 by 128 pixels, 17 by 16 tiles. That holds the 17 columns and 16 rows
     * scrollLayers keeps, with positions wrapping modulo its size.
     */
    static int bufW;
    static int bufH;
    static Image backBuffer;
    static Graphics backGfx;
    static int layerCount;
    static int[] layerW;
    static int[] layerH;
    static int[] layerPixelW;
    static int[] layerPixelH;
    /**
     * Tile bytes of each layer, row by row. The low 7 bits are a tile index, with 127 meaning
     * empty, and bit 0x80 mirrors the tile.
     */
    static byte[][] layerData;
    static int[] tilesPerRow;
    /**
     * Chunk index in "/l" of each layer's tile set. Layers with equal values share one image.
     */
    static int[] layerTileSet;
    static byte[][] tileData;
    static Image[] tileImages;
    /**
     * Palette variants of the tile images of layers 0 and 1. setPowerMode picks one variant into
     * tileImages.
     */
    static Image[][] tileImageSets;
    static Animation[] tileSprites;
    static TiledLayer[] tileLayers;
    static boolean useSpriteTiles;
    /**
     * World pixel position of the top left corner of the view.
     */
    static int camX;
    static int camY;
    /** Visible world rectangle (left, top, right, bottom). */
    static short[] viewRect = new short[4];
    /**
     * Slot 0 is the Hero. resetActorPool links all 50 slots into one free list starting at 0, so
     * the first spawn, the hero object in startLevel, gets the Hero instance.
     */
    static Actor[] actors = new Actor[50];
    /**
     * Next and previous links for both the active list and the free list. A slot is in exactly one
     * of them.
     */
    static int[] actorNext = new int[50];
    static int[] actorPrev = new int[50];
    static int activeHead;
    static int freeHead;
    /**
     * Draw order links built fresh by drawWorld every frame, sorted by depth.
     */
    static int[] actorDraw = new int[50];
    /**
     * Next slot to visit, saved before the current actor runs or draws. This way, an actor that
     * releases itself does not derail the walk.
     */
    static int drawCursor;
    static int levelFlags;
    /**
     * Seconds bounds of getTimeBonus for the current level, read from "/s".
     */
    static int bestLevelSecondsLo;
    static int bestLevelSecondsHi;
    static int objectCount;
    /**
     * Object records, one after another. Record i starts at objectOffset[i], counted in shorts,
     * and has its length byte plus 10 shorts; shorts 6 to 9 hold its rectangle.
     */
    static short[] objectData;
    static short[] objectOffset;
    /**
     * Actor slot of each object, or -1 when it has none.
     */
    static short[] objectActor;
    /**
     * Map cell mask of each object, computed once by startLevel. It lets updateWorld skip the
     * rectangle test for far objects.
     */
    static long[] objectMask;
    static String[] levelStrings;
    /**
     * Story to load after the level. A negative value skips straight to endLevel.
     */
    static int storyIndex;
    /**
     * Pairs of bytes: dialog kind, then index into levelStrings.
     */
    static byte[] levelScript;
    static int heroObject;
    static Hero hero;
    static boolean allLevelsUnlocked;
    static int tickCount;
    /**
     * Vertical offset at which the world is drawn: 13 below the HUD for normal levels, -24 for
     * runner levels.
     */
    static int worldOffsetY;
    static boolean endlessMode;
    /**
     * Endless countdown. startLevel sets it to 300, and updateWorld lowers it by one per tick
     * outside cutscenes.
     */
    static int timeLeft;
    static int endlessTicks;
    static int killCount;
    static int hitCount;
    static int fallCount;
    static int distanceCounter;
    static int bonusCounter;
    /**
     * Copies of objectData taken at the last checkpoint and just after loading. objectData must
     * fit in their 4000 shorts.
     */
    static short[] checkpointData;
    static short[] initialObjectData;
    /**
     * Slots 0 to 10 hold runner segment cursors. Slots 20 to 23 hold the counters restored with a
     * checkpoint.
     */
    static short[] checkpointState;
    static int messageId;
    /**
     * Frames left for the message bar. showMessage starts it at 20.
     */
    static int messageTimer;
    static boolean shaking;
    static int shakeTicks;
    static int shakeOffset;
    /**
     * World point the camera centres on. The view's top left is this point minus (64, 57).
     */
    static int camTargetX;
    static int camTargetY;
    /**
     * Running cutscene, or -1. cutsceneFrame stays -1 until startCutscene runs on the next tick.
     */
    static int cutsceneIndex;
    static int cutsceneFrame;
    static int cutsceneTicks;
    static int cutsceneCount;
    static short[] cutsceneLength;
    static byte[] cutsceneActorCount;
    static short[][] cutsceneActors;
    static byte[][][] cutsceneScripts;
    static int cutsceneObject;
    static Actor cutsceneActor;
    static boolean cutsceneFlag;
    /**
     * Power mode lasts 60 ticks, counted in powerTicks. While it runs, cutscenes advance at a
     * third of their speed.
     */
    static boolean powerMode;
    static int powerTicks;
    /** True for the side-scrolling levels drawn with tiled layers. */
    static boolean runnerLevel;
    static int segmentCount;
    /**
     * Six bytes per runner segment. Byte 0 holds the kind (a layer index) in its low nibble and a
     * checkpoint flag in bit 0x80; byte 4 is a coin lane and byte 5 an enemy lane, each skipped
     * when negative.
     */
    static byte[] segmentData;
    /**
     * updateRunner moves four cursors over the segments. left and right follow the screen edges,
     * spawn runs 150 pixels ahead for enemies, and prop runs 100 pixels ahead for props. Each X
     * field holds the screen x where that segment ends.
     */
    static int leftSegment;
    static int rightSegment;
    static int leftSegmentX;
    static int rightSegmentX;
    static int spawnSegment;
    static int spawnSegmentX;
    static int propSegment;
    static int propSegmentX;
    /**
     * Screen x range of the current gap in the ground. checkRunnerCollision ignores it while
     * gapEnd is not positive.
     */
    static int gapStart;
    static int gapEnd;
    /**
     * Runner scroll per tick with 8 fractional bits. -1024 moves everything 4 pixels left per
     * tick.
     */
    static int scrollSpeed;
    /**
     * Coin rows by lane: laneRow picks the row 17 pixels apart, and laneShift sets the slope, with
     * 1 rising by 4 pixels per coin.
     */
    static final int[] laneRow;
    static final int[] laneShift;
    static boolean[] layerScrolls;
    static int[] layerX;
    static int[] layerY;
    static int[] layerSpeed;
    /**
     * Ground top of each layer when it is used as a runner segment.
     */
    static int[] layerFloor;
    static int[] layerExtra;
    static int activeCount;
    static Actor collisionActor;
    /**
     * Thirty sparks for screen 15. Each has a remaining life and a direction in 8 fractional bits.
     */
    static int[] sparkLife;
    static int[] sparkDx;
    static int[] sparkDy;
    static int sparksReady;
    /**
     * Number of levels the level list offers. It is stored in byte 1 of the score record.
     */
    static int maxLevelUnlocked;
    /**
     * Level to select on the level list, stored in byte 2 of the score record.
     */
    static int currentLevel;
    static boolean sfxOn;
    static boolean musicOn;
    static Player[] players;
    /**
     * Player ids currently started for effects and for music, or -1.
     */
    static int sfxSlot;
    static int musicSlot;
    static int pngWidth;
    static int pngHeight;
    /**
     * Fields of the packed image being rebuilt. buildPng and its helpers share them as scratch, so
     * only one image may be decoded at a time.
     */
    static int pngBitDepth;
    static int paletteSize;
    static int hasAlpha;
    static int pngDataSize;
    static int trnsSize;
    static int pngSize;
    static int idatOffset;
    static int pngPos;
    static int[] crcTable;
    static byte[] pngBuf;

    static {
        // The Hero takes slot 0. The other actors get their slot index here, and resetActorPool
        // later marks every slot -1 until it is spawned.
        actors[0] = hero = new Hero();
        for (int i = 1; i < 50; i++) {
            actors[i] = new Actor();
            actors[i].slot = i;
        }
        worldVisible = true;
        // Creates the back buffer before any screen draws.
        initGraphics();
        checkpointData = new short[4000];
        initialObjectData = new short[4000];
        checkpointState = new short[32];
        shaking = false;
        shakeTicks = 0;
        shakeOffset = 4;
        // Initial camera target. It makes the first view start at (0, 0).
        camTargetX = 64;
        camTargetY = 57;
        laneRow = new int[]{0, 0, 1, 1, 2, 2, 1};
        laneShift = new int[]{0, 1, 0, 1, 0, -1, -1};
        sparkLife = new int[30];
        sparkDx = new int[30];
        sparkDy = new int[30];
        sparksReady = 0;
        pngWidth = 0;
        pngHeight = 0;
        pngBitDepth = 0;
        paletteSize = 0;
        hasAlpha = 0;
        pngDataSize = 0;
        trnsSize = 0;
        pngSize = 0;
        idatOffset = 0;
        pngPos = 0;
        pngBuf = null;
    }

    /**
     * loadProgress is reset before the thread starts so that screen 0's call to loadStep begins
     * from the first step.
     */
    final void startGame() {
        setFullScreenMode(false);
        loadProgress = 0;
        new Thread(this).start();
    }

    final void quitApp() {
        // Quitting takes two calls. The first only stops the run loop, and the loop's own final
        // call notifies destruction.
        if (!exiting) {
            exiting = true;
            return;
        }
        MainMidlet.instance.notifyDestroyed();
    }

    protected final void hideNotify() {
        hidden = true;
        // On the pause menu (11) pauseStart already holds the pause's start, and leaving the
        // menu counts the hidden time with it.
        if (screen != 11) {
            pauseStart = System.currentTimeMillis();
        }
        // Frees memory while the game is hidden.
        System.gc();
    }

    protected final void showNotify() {
        hidden = false;
        redrawNeeded = true;
        // Adds the hidden time to pausedTime so it does not count toward level seconds. The pause
        // menu is left out because leaving it through setScreen adds its own span.
        if (screen != 11) {
            pausedTime += System.currentTimeMillis() - pauseStart;
        }
        resetInput();
        // Gameplay resumes on the pause menu after the canvas was hidden.
        if (screen == 10) {
            setScreen(11);
        }
        // The ads screen comes back on its exit menu, with the cursor on the first item.
        if (screen == 40) {
            adExit = true;
            menuCursor = 0;
        }
        System.gc();
    }

    public final void run() {
        long lastFrame = System.currentTimeMillis();
        while (!exiting) {
            if (!hidden) {
                // serviceRepaints waits until paint finishes, so the whole frame, logic included,
                // runs before the frame wait.
                repaint();
                serviceRepaints();
            }
            if (screen == 9) {
                // the loading screen only waits a few milliseconds per frame
                lastFrame = System.currentTimeMillis() + 5L - 80L;
            }
            // Extra pause requested by a screen. It is added before the 80 ms wait.
            if (sleepMs != 0) {
                try {
                    Thread.sleep(sleepMs);
                } catch (Exception e) {}
                sleepMs = 0;
            }
            // Yields until 80 ms have passed since lastFrame, about 12.5 frames per second. The
            // second condition ends the wait if the clock goes backwards.
            while (System.currentTimeMillis() - lastFrame < 80L
                    && System.currentTimeMillis() >= lastFrame) {
                Thread.yield();
            }
            lastFrame = System.currentTimeMillis();
        }
        quitApp();
    }

    static final void setScreen(int next) {
        // Leaving the main menu stops music track 5.
        if (screen == 7) {
            stopSound(5);
        }
        frameCounter = 0;
        // The cursor survives entering and leaving screen 3, so a cancelled quit returns to the
        // same menu item.
        if (next != 3 && screen != 3) {
            menuCursor = 0;
        }
        // A pause request on the retry screen is dropped. frameCounter and the cursor have already
        // been reset by then.
        if (screen == 24 && next == 11) {
            return;
        }
        // Leaving the pause menu pushes pausedTime forward by the pause length. Because pausedTime
        // serves as the level start time, elapsed seconds leave pauses out.
        if (screen == 11) {
            pausedTime += System.currentTimeMillis() - pauseStart;
        }
        if (next == 11) {
            pauseStart = System.currentTimeMillis();
        }
        // An endless run that would go to the retry screen shows its results instead.
        if (endlessMode && next == 24) {
            next = 19;
            pendingResults = true;
        }
        // Results are computed whenever screen 19 is entered.
        if (next == 19) {
            if (endlessMode) {
                endStats[0] = killCount;
                endStats[1] = fallCount;
                endStats[2] = Hero.coins;
                // Seconds since the start time in pausedTime, with paused and hidden time already
                // excluded.
                endStats[3] = (int) ((System.currentTimeMillis() - pausedTime) / 1000L);
                endStats[4] = 0;
                for (int i = 0; i < 4; i++) {
                    endStats[4] += endStats[i] * endWeights[i];
                }
                // The best endless total is stored per case and saved only when beaten.
                if (levelIndex == levelCount - 1) {
                    if (bestEndless < endStats[4]) {
                        bestEndless = endStats[4];
                        saveScores();
                    }
                } else if (bestLevel < endStats[4]) {
                    bestLevel = endStats[4];
                    saveScores();
                }
            } else {
                resultStats[0] = triesUsed;
                // Slot 1 is the health lost. Slots 2 and 3 keep the values that the checkpoint
                // code restores.
                resultStats[1] = Hero.maxHealth - hero.health;
                resultStats[4] = Hero.coins;
                resultStats[5] = (int) ((System.currentTimeMillis() - pausedTime) / 1000L);
                resultStats[6] = 0;
                // the time slot is scored by its bonus band instead of a weight
                for (int i = 0; i < 6; i++) {
                    if (i != 5) {
                        resultStats[6] += resultStats[i] * scoreWeights[i];
                    }
                }
                // Example: 1 try used, 20 health lost, slots 2 and 3 at 3 and 2, 15 coins, time
                // inside the bounds: -100 - 100 + 150 + 200 + 150 + 3000 = 3300.
                resultStats[6] += getTimeBonus(resultStats[5]);
                // A new best replaces the level's entry, and totalScore moves by the difference,
                // so it stays the sum of bestScores.
                if (bestScores[levelIndex] < resultStats[6]) {
                    totalScore += resultStats[6] - bestScores[levelIndex];
                    bestScores[levelIndex] = resultStats[6];
                    saveScores();
                }
            }
        }
        screen = next;
        // Starting a normal level load records it as the level to select next time.
        if (screen == 9 && !endlessMode) {
            currentLevel = levelIndex;
            saveScores();
        }
        if (screen == 22) {
            helpPage = 0;
        }
    }

    /**
     * Time bonus for a level by elapsed seconds.
     * @param sec elapsed seconds
     * @return bonus points
     */
    static final int getTimeBonus(int sec) {
        // For example, with bounds 60 and 120: 45 seconds gives 5000, 90 seconds gives 3000, and
        // 130 seconds gives 2000. The bounds themselves count as the middle band.
        if (sec < bestLevelSecondsLo) {
            return 5000;
        }
        if (sec > bestLevelSecondsHi) {
            return 2000;
        }
        return 3000;
    }

    /**
     * AABB test on rectangles laid out as (left, top, right, bottom).
     * @param a first rectangle
     * @param b second rectangle
     * @return true if they overlap
     */
    static final boolean rectsOverlap(short[] a, short[] b) {
        // A rectangle with zero width never overlaps. Edges that only touch do not count, since
        // the tests are strict.
        if (a[0] == a[2] || b[0] == b[2])
            return false;
        if (a[0] < b[2] && a[2] > b[0])
            if (a[1] < b[3] && a[3] > b[1]) return true;
        return false;
    }

    /**
     * Grows a to the bounding box of a and b.
     * @param a union target (mutated)
     * @param b rectangle absorbed into a
     */
    static final void unionRect(short[] a, short[] b) {
        a[0] = (a[0] < b[0] ? a[0] : b[0]);
        a[1] = (a[1] < b[1] ? a[1] : b[1]);
        a[2] = (a[2] > b[2] ? a[2] : b[2]);
        a[3] = (a[3] > b[3] ? a[3] : b[3]);
    }

    /**
     * Translate a rectangle by (dx, dy).
     * @param r rectangle to shift (mutated)
     * @param dx horizontal delta
     * @param dy vertical delta
     */
    static final void moveRect(short[] r, int dx, int dy) {
        // Both corners move, so width and height stay the same.
        r[0] += dx;
        r[2] += dx;
        r[1] += dy;
        r[3] += dy;
    }

    /**
     * Point containment test, edges inclusive.
     * @param r the rectangle
     * @param px point x
     * @param py point y
     * @return true if (px, py) lies inside
     */
    static final boolean rectContains(short[] r, int px, int py) {
        if (r[0] <= px && r[2] >= px)
            if (r[1] <= py && r[3] >= py) return true;
        return false;
    }

    // Integer distance approximation: |x| + |y| minus a fraction of min(|x|,|y|).
    static final int manhattanApprox(int dx, int dy) {
        int ax = (dx >= 0) ? dx : -dx;
        int ay = (dy >= 0) ? dy : -dy;
        int m = (ax > ay) ? ay : ax;
        // Subtracts about five eighths of the smaller axis. For example, dx 30 and dy 40 give 70 -
        // 15 - 7 + 3 = 51, where the exact distance is 50.
        return ax + ay - (m >> 1) - (m >> 2) + (m >> 3);
    }

    // Line-of-sight test; sight is blocked by tiles of type 10.
    static final boolean lineClear(int x2, int y2, int x1, int y1) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        // Uses twice the number of 8-pixel tiles along the longer axis, so each step moves at most
        // half a tile. For example, dx 40 and dy 8 give 10 steps of 4 by 0.8 pixels.
        int steps = (Math.max(Math.abs(dx / 8), Math.abs(dy / 8)) << 1);
        if (steps < 1) steps = 1;
        // Step sizes in 8 fractional bits. This keeps small slopes from rounding to zero.
        int sx = (dx << 8) / steps;
        int sy = (dy << 8) / steps;
        int px = x2 << 8, py = y2 << 8;
        for (int i = 0; i < steps; i++) {
            // The position moves before the test, so the start point is never tested and the end
            // point is.
            px += sx; py += sy;
            if (10 == Actor.tileAt((px >> 8) / 8, (py >> 8) / 8))
                return false;
        }
        return true;
    }

    final void paintHud(Graphics graphics) {
        // Runner and endless levels redraw the bars every frame.
        if (runnerLevel) {
            redrawNeeded = true;
        }
        if (endlessMode) {
            redrawNeeded = true;
        }
        // All HUD art is frames of the sprite group mapped from type 10. Frame 10 is the HUD
        // background.
        Sprite hud = sprites[spriteIdx[10]];
        hud.drawFrame(10, 48, 0, false);
        if (Hero.powerUp > 0 && --flashTimer == 0) {
            Hero.powerUp = 0;
            redrawNeeded = true;
        }
        if (redrawNeeded || powerMode) {
            // Bar drawing is clipped to the top 13 pixels of the screen.
            graphics.setClip(0, 0, 128, 13);
            graphics.setColor(1143422);
            graphics.fillRect(6, 2, 88, 16);
            if (!powerMode) {
                if (endlessMode) {
                    int[] colors = {16711680, 16776960, 702413};
                    // Picks the bar color from time left: 0 to 100 gives index 0, 101 to 200 gives
                    // 1, and 201 to 300 gives 2. Dividing by 301 keeps 300 below index 3.
                    int colorIndex = colors.length * timeLeft / 301;
                    graphics.setColor(0);
                    graphics.fillRect(33, 4, 60, 8);
                    graphics.setColor(colors[colorIndex]);
                    // The bar is 60 pixels at 300 ticks and shrinks in step with timeLeft.
                    graphics.fillRect(33, 4, 60 * timeLeft / 300, 8);
                } else {
                    if (Hero.powerUp > 0) {
                        graphics.setColor(702413);
                    } else {
                        graphics.setColor(1143422);
                    }
                    graphics.fillRect(6, 2, 88, 16);
                }
            } else {
                int color;
                // Cycles through four colors and a fifth default frame that resets hudFrame.
                switch (++hudFrame) {
                    case 1:
                        color = 702413;
                        break;
                    case 2:
                        color = 3992063;
                        break;
                    case 3:
                        color = 7274495;
                        break;
                    case 4:
                        color = 16777215;
                        break;
                    default:
                        hudFrame = 0;
                        color = 1143422;
                        break;
                }
                graphics.setColor(color);
                graphics.fillRect(6, 2, 27, 16);
                // Shrinks from 59 pixels at the start of power mode to 0 at its end.
                int barWidth = (60 - powerTicks) * 60 / 60 - 1;
                graphics.setColor(3992063);
                graphics.fillRect(33, 4, barWidth, 8);
            }
            graphics.setColor(5384232);
            graphics.fillRect(28, 2, 55, 3);
            // 60 health fills 55 pixels. For example, 30 health draws 27 pixels, and negative
            // health still draws 1.
            int healthWidth = (hero.health < 0 ? 1 : hero.health) * 55 / 60;
            // While the HUD actor blinks, bounceFrame parity swaps the bar colors on every frame.
            if (bounceFrame % 2 == 0) {
                graphics.setColor(16672872);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawLine(28, 3, 28 + healthWidth, 3);
            if (bounceFrame % 2 == 0) {
                graphics.setColor(16711680);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawLine(28, 2, 28 + healthWidth, 2);
            graphics.drawLine(28, 4, 28 + healthWidth, 4);
            hud.drawFrame(9, 48, 0, false);
            int coins = Hero.coins;
            // Coins are drawn as two digit frames, tens then ones, taken from the HUD frames
            // starting at 11.
            hud.drawFrame(11 + coins / 10, 48, 0, false);
            hud.drawFrame(11 + coins % 10, 54, 0, false);
            // The blink runs through bounceFrame 0 to 4, then its flags are cleared. Without a
            // blink or power mode, one redraw clears the request.
            if (hudActor.hasFlags(1073758208)) {
                if (bounceFrame == 4) {
                    hudActor.clearFlags(1073758208);
                    bounceFrame = 0;
                } else {
                    bounceFrame++;
                }
            } else if (!powerMode) {
                redrawNeeded = false;
            }
        }
        // HUD frame 2 shows while idleTimer is 40 to 43. Then the timer restarts and frame 1 is
        // drawn once.
        if (idleTimer > 42) {
            idleTimer = 0;
            hud.drawFrame(1, 48, 0, false);
        } else if (++idleTimer >= 40) {
            hud.drawFrame(2, 48, 0, false);
        }
        if (endlessMode) {
            // Endless runs add HUD frame 21.
            hud.drawFrame(21, 48, 0, false);
        }
    }

    final void resetHud() {
        // The HUD actor also carries the blink flags tested in paintHud.
        hudActor = Actor.spawn(10, 1, 12288, 0, false);
        bounceFrame = 0;
        redrawNeeded = true;
    }

    static final boolean drawText(String s, int start, int x, int y, int align, int maxLines, int wrap,
            boolean splitOnBar, int flags, int palette) {
        // Draws rather than measures.
        return drawText(s, start, x, y, align, maxLines, wrap, splitOnBar, flags, palette, false);
    }

    static final boolean drawText(String s, int start, int x, int y, int align, int maxLines, int wrap,
            boolean splitOnBar, int flags, int palette, boolean measureOnly) {
        // Resets the clip to the full screen before drawing.
        return drawText(s, start, x, y, align, maxLines, wrap, splitOnBar, flags, palette, measureOnly, true);
    }

    /**
     * Word-wrapping text drawer.
     * @param s text
     * @param start first char index to render
     * @param x anchor x (left, center or right edge by align)
     * @param y baseline of the first line
     * @param maxLines number of lines drawn on this page
     * @param wrap line width in chars when not splitting on '|'
     * @return true if the text started above the screen
     */
    static final boolean drawText(String s, int start, int x, int y, int align, int maxLines, int wrap,
            boolean splitOnBar, int flags, int palette, boolean measureOnly, boolean resetClip) {
        // maxLine collects the widest line of this call. drawAdEntry and drawAds read it after a
        // measuring call.
        fontPage = 0;
        maxLine = 0;
        // A measuring call leaves the clip and font palette alone, since it draws nothing.
        if (!measureOnly) {
            if (resetClip) {
                screenGfx.setClip(0, 0, 128, 128);
            }
            font.setPalette(palette);
        }
        int end = start;
        int length = s.length();
        for (; maxLines > 0; maxLines--) {
            if (splitOnBar) {
                // With bars, each line runs up to the next '|'.
                for (; end < length && s.charAt(end) != '|'; end++) {}
            } else if ((end += wrap) < length) {
                for (; end > start && s.charAt(end) != ' '; end--) {}
                if (end > start) {
                    end++;
                }
            } else {
                end = length;
            }
            // A line below the screen stops the call at once, and textNext keeps its previous
            // value.
            if (y > 128) {
                return false;
            }
            // Lines with a baseline at or above the top are skipped but still counted. This lets
            // the credits scroll in from below and out above.
            if (y > 0) {
                layoutGlyphs(s, start, end, x, y, align, measureOnly);
                if (maxLine < lineWidth) {
                    maxLine = lineWidth;
                }
            }
            if (end == length) {
                textNext = -1;
                // The result is true only if this line lay above the screen.
                return y < 0;
            }
            y += 8;
            if (splitOnBar) {
                // Steps over the '|' so the next line starts after it.
                end++;
            }
            start = end;
        }
        // maxLines ran out before the text ended, so the next page starts here.
        textNext = start;
        return y < 0;
    }

    /**
     * Count the lines drawText would need for s starting at l.
     * @param s text
     * @param l start index
     * @param w wrap width
     * @param splitOnBar true if lines are separated by '|'
     * @return total lines
     */
    static final int measureLines(String s, int l, int w, boolean splitOnBar) {
        int idx = l;
        int length = s.length();
        int lines = 0;
        // Breaks lines with the same rules as drawText but draws nothing. Callers use the count to
        // centre text vertically.
        while (true) {
            if (splitOnBar) {
                for (; idx < length && s.charAt(idx) != '|'; idx++) {}
            } else if ((idx += w) < length) {
                for (; idx > l && s.charAt(idx) != ' '; idx--) {}
                if (idx > l) {
                    idx++;
                }
            } else {
                idx = length;
            }
            // Every pass counts one line, including an empty one after a trailing '|'.
            lines++;
            if (idx == length) {
                return lines;
            }
            if (splitOnBar) {
                idx++;
            }
            l = idx;
        }
    }

    /**
     * Lay out s[from..to) as glyph frames, measure it and draw it unless measureOnly.
     * Alignment 8 anchors the right edge, 1 the center, 4 the left edge.
     */
    static final void layoutGlyphs(String s, int from, int to, int x, int y, int align, boolean measureOnly) {
        int drawX = x;
        int width = 0;
        for (int i = from; i < to; i++) {
            char ch = s.charAt(i);
            int glyph;
            if (ch >= 'a' && ch <= 'z') {
                glyph = ch - 'a' + lowerBase;
            } else if (ch >= 'A' && ch <= 'Z') {
                glyph = ch - 'A' + upperBase;
            } else if (ch >= '0' && ch <= '9') {
                glyph = ch - '0' + digitBase;
            } else {
                // Other characters are looked up in FONT_CHARS. Unknown ones become glyph 0, the
                // space.
                glyph = FONT_CHARS.indexOf(ch);
            }
            if (glyph < 0) {
                glyph = 0;
            }
            // Glyph frames of the line are kept so the drawing pass needs no second lookup.
            glyphBuf[i - from] = (short) (glyph + fontPage * glyphCount);
            // Left-aligned text does not need its width, so lineWidth stays 0 for align 4.
            if (glyph >= 0 && align != 4) {
                // frameSizes holds a width and height pair per frame. Each glyph adds its width
                // plus 1 pixel of spacing, so "AB" with 5-pixel glyphs measures 12.
                width += font.frameSizes[(glyph + fontPage * glyphCount) * 2];
                width++;
            }
        }
        lineWidth = width;
        if (!measureOnly) {
            if (align == 8) {
                // Right alignment starts the width left of x, and centring starts half of it left.
                drawX = x - width;
            } else if (align == 1) {
                drawX = x - width / 2;
            }
            for (int i = from; i < to; i++) {
                short glyph = glyphBuf[i - from];
                // The space glyph, index 0 of each page, only advances the pen.
                if (glyph % glyphCount != 0) {
                    int letter;
                    // letters with descenders sit one pixel lower
                    if ((letter = glyph + 'a' - lowerBase) != 'y' && letter != 'p' && letter != 'q' && letter != 'g'
                            && letter != 'j' && letter != ',') {
                        font.drawFrame(screenGfx, glyph, drawX, y, 0, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        font.drawFrame(screenGfx, glyph, drawX, y + 1, 0, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                if (glyph >= 0) {
                    // The pen advances by the glyph width plus 1 pixel, as in the measuring pass.
                    drawX += font.frameSizes[glyph << 1];
                    drawX++;
                }
            }
        }
    }

    /**
     * Vertical menu list with the item at menuCursor highlighted.
     * @param screenItems string ids of the items
     */
    final void drawMenu(int[] screenItems) {
        int n = screenItems.length;
        for (int idx = 0; idx < n; idx++) {
            // Centres the list vertically with 8-pixel rows. For example, 8 items give (128 - 64)
            // / 2 = 32 and first baseline 48, and the last item sits at 104.
            int l = ((128 - (n * 8)) / 2) + ((2 + idx) * 8);
            String option = strings[screenItems[idx]];
            // The sound menu appends the on or off text (string 31 or 32) to both items.
            if (screenItems == menuSound) {
                if (idx == 0) option = option + " : " + strings[sfxOn ? 31 : 32];
                else option = option + " : " + strings[musicOn ? 31 : 32];
            }
            // Item id 0 is the ads entry. drawAdEntry gets the id under the cursor so it can
            // decide its own highlight.
            if (screenItems[idx] == 0) {
                drawAdEntry(screenItems[menuCursor], l);
            } else if (menuCursor == idx) {
                // The selected item is wrapped in the "~" and "$" glyphs.
                drawText("~ " + option + " $", 0, 64, l, 1, 1, 23, true, 0, 0);
            } else {
                drawText(option, 0, 64, l, 1, 1, 23, true, 0, 0);
            }
        }
    }

    // Soft key labels: the second argument at the left corner, the first at the right corner.
    final void drawFooterText(String right, String left) {
        // Soft key labels sit on the baseline at 125: one left-aligned at x 1, the other
        // right-aligned at x 127.
        drawText(left, 0, 1, 125, 4, 1, 27, false, 1, 0);
        drawText(right, 0, 127, 125, 8, 1, 27, false, 1, 0);
    }

    /**
     * One-line menu on the bottom bar showing only the item at menuCursor.
     * @param menuItems string ids of the items
     */
    final void drawSelectedItem(int[] menuItems) {
        drawLetterbox();
        // The bottom bar shows only the item under the cursor. Items 15 and 16 append their on or
        // off state.
        menuFlip = 2 - menuFlip;
        String s = strings[menuItems[menuCursor]];
        if (menuItems[menuCursor] == 15) s = s + " : " + strings[sfxOn ? 31 : 32];
        if (menuItems[menuCursor] == 16) s = s + " : " + strings[musicOn ? 31 : 32];
        drawText("$ " + s + " ~", 0, 64, 124, 1, 1, 23, false, 0, 0);
    }

    /**
     * Cursor handler for Up/Down input.
     * @param n number of menu slots
     * @return true if the cursor moved
     */
    final boolean moveMenuCursor(int n) {
        // Mask 5 is the up and left keys and mask 10 is down and right. The cursor wraps at both
        // ends.
        if (keyHit(5)) {
            menuCursor--;
            if (menuCursor < 0) menuCursor = n - 1;
            return true;
        }
        if (keyHit(10)) {
            menuCursor++;
            if (menuCursor >= n) menuCursor = 0;
            return true;
        }
        return false;
    }

    /**
     * Runs the action of a menu item when it is selected.
     */
    final void handleMenuKey(int item) {
        // 24576 is the 8192 and 16384 keys together, so either one selects. The selection sound
        // plays first.
        if (keyHit(24576)) {
            playSound(6);
            // The cases that change screen reset it to 0 through setScreen.
            frameCounter = -1;
            switch (item) {
                case 0:
                    setScreen(40);
                    return;
                case 8:
                    // A new game starts at level 0 and goes to the mode menu. Setting resumeScreen
                    // after setScreen makes "back" return to the main menu.
                    levelIndex = 0;
                    menuCursor = 0;
                    setScreen(21);
                    resumeScreen = 7;
                    return;
                case 9:
                    // setScreen clears the cursor, so the current level is selected after it.
                    setScreen(8);
                    menuCursor = currentLevel;
                    return;
                case 10:
                    // Endless play loads the last level index with endlessMode set.
                    levelIndex = levelCount - 1;
                    menuCursor = 0;
                    endlessMode = true;
                    setScreen(9);
                    return;
                case 11:
                    setScreen(18);
                    return;
                case 12:
                    setScreen(6);
                    return;
                case 13:
                    setScreen(22);
                    return;
                case 14:
                    // Frees memory before the quit prompt.
                    System.gc();
                    setScreen(3);
                    return;
                case 15:
                    sfxOn = !sfxOn;
                    return;
                case 16:
                    musicOn = !musicOn;
                    break;
                case 17:
                    // Resuming redraws the HUD, which the pause screen draws over.
                    redrawNeeded = true;
                    setScreen(10);
                    return;
                case 18:
                    setScreen(27);
                    return;
                case 19:
                    // Restart first shows the confirmation on screen 12.
                    confirmPending = true;
                    setScreen(12);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Story dialog page: soft keys, text revealed line by line and framing stripes.
     * @param type 1 draws the dialog, other values draw nothing
     */
    final void drawDialog(int type) {
        if (type == 1) {
            drawFooterText(strings[27], strings[33]);
            if (dialogText != null) {
                // The text reveals one more line every 4 frames. Kinds 1 and 2 stop at 4 lines and
                // the picture page stops at 3.
                bounceFrame++;
                if (dialogKind == 1) {
                    if (bounceFrame >= 16) bounceFrame = 15;
                    drawText(dialogText, textStart, 34, 26, 4, (bounceFrame / 4) + 1, 20, false, 1, 0);
                    // Four stripe lines frame the text, two starting at 15 and two at -45.
                    drawStripes(14, 15);
                    drawStripes(54, 15);
                    drawStripes(78, -45);
                    drawStripes(118, -45);
                } else if (dialogKind == 2) {
                    if (bounceFrame >= 16) bounceFrame = 15;
                    drawText(dialogText, textStart, 12, 90, 4, (bounceFrame / 4) + 1, 20, false, 1, 0);
                    drawStripes(14, 15);
                    drawStripes(54, 15);
                    drawStripes(78, -45);
                    drawStripes(118, -45);
                } else if (dialogKind == 0) {
                    screenGfx.setClip(0, 0, 128, 128);
                    drawStripes(8, -23);
                    // Stripes go just above and just below the picture.
                    drawStripes(9 + dialogImage.getHeight(), -23);
                    screenGfx.drawImage(dialogImage, 64, 9, Graphics.HCENTER | Graphics.TOP);
                    if (bounceFrame >= 12) bounceFrame = 11;
                    drawText(dialogText, textStart, 64, 97, 1, (bounceFrame / 4) + 1, 23, false, 1, 0);
                }
            }
        }
    }

    /**
     * Main per-frame paint dispatcher. Routes by current screen and draws
     * the appropriate backdrop and content.
     */
    protected final void paint(Graphics g) {
        // Skips a frame requested while the previous one is still drawing.
        if (painting) return;
        painting = true;
        screenGfx = g;
        frameCounter++;
        // Key state advances once per paint, so keyHit reports each press for exactly one frame.
        updateKeys();
        try {
            switch (screen) {
                case 0: {
                    // Logos, credits line and the sound question while the assets load.
                    drawBackdrop(g, 0, 0, 128);
                    // Start-up loading runs one step per frame while the logos show.
                    if (loadProgress < 100) loadProgress = loadStep();
                    if (frameCounter < 20) {
                        // The logo is composed once into the back buffer, then copied to the
                        // screen every frame.
                        if (frameCounter == 1) {
                            Image logo = Image.createImage("/logo.png");
                            drawBackdrop(backGfx, 0, 0, 128);
                            backGfx.drawImage(logo, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        checkAdsOpened();
                        // Holds the last logo frame for 1.5 seconds.
                        if (frameCounter == 19) Thread.sleep(1500L);
                        break;
                    }
                    if (frameCounter < 40) {
                        // Centres the text: 3 lines give y = (128 - 24) / 2 + 5 = 57.
                        int lines = measureLines(strings[36], 0, 27, true);
                        drawText(strings[36], 0, 64, (128 - (lines * 8)) / 2 + 5, 1, 20, 27, true, 1, 0);
                        // Slows this part of the sequence to about 380 ms per frame.
                        sleepMs = 300;
                        break;
                    }
                    if (frameCounter < 75) {
                        if (frameCounter == 40) {
                            Image logo = Image.createImage("/ubi.png");
                            drawBackdrop(backGfx, 0, 0, 128);
                            backGfx.drawImage(logo, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                    if (frameCounter < 95) {
                        int lines = measureLines(strings[37], 0, 23, true);
                        drawText(strings[37], 0, 64, (128 - (lines * 8)) / 2, 1, 20, 23, true, 1, 0);
                        break;
                    }
                    loadProgress = 0;
                    drawText(strings[38], 0, 64, 64, 1, 20, 23, false, 0, 0);
                    drawFooterText(strings[32], strings[31]);
                    // The two answers to the sound question turn both music and effects on or off,
                    // then go to the title screen.
                    if (keyHit(24576)) {
                        sfxOn = true;
                        musicOn = true;
                        setScreen(26);
                        rewindAnimations(200);
                        break;
                    }
                    if (keyHit(4096)) {
                        sfxOn = false;
                        musicOn = false;
                        setScreen(26);
                        rewindAnimations(200);
                    }
                    break;
                }
                case 1:
                    // Runs on the very first frame, before any other screen needs strings, font or
                    // sounds.
                    systemInit();
                    loadSounds();
                    setScreen(0);
                    frameCounter = 0;
                    break;
                case 3:
                    // Quit confirmation.
                    if (resumeScreen == 7) {
                        g.setClip(0, 0, 128, 128);
                        g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawText(strings[41], 0, 64, 64, 1, 1, 23, false, 1, 0);
                    } else {
                        g.translate(0, worldOffsetY);
                        drawWorld(g);
                        g.translate(0, -worldOffsetY);
                        paintHud(g);
                        drawLetterbox();
                        drawText(strings[41], 0, 64, 124, 1, 1, 23, false, 1, 0);
                    }
                    drawFooterText(strings[32], strings[31]);
                    // Confirming starts the two-step quit through quitApp.
                    if (keyHit(8192)) {
                        quitApp();
                        break;
                    }
                    if (keyHit(4096)) {
                        setScreen(resumeScreen);
                    }
                    break;
                case 6: {
                    // Scrolling credits.
                    drawBackdrop(g, 0, 0, 128);
                    int lines = measureLines(strings[39], 0, 23, true);
                    // Each frame scrolls the credits up by 2 pixels from the bottom edge. With 30
                    // lines (240 pixels) they restart at frame 184.
                    drawText(strings[39], 0, 64, 128 - frameCounter * 2, 1, 100, 23, true, 1, 0);
                    if (frameCounter * 2 - 128 >= lines * 8) {
                        frameCounter = 0;
                    }
                    // Black bands over the top and bottom 8 pixels hide text entering and leaving.
                    drawBackdrop(g, 0, 0, 8);
                    drawBackdrop(g, 0, 120, 8);
                    drawFooterText(strings[30], strings[27]);
                    if (keyHit(4096)) {
                        setScreen(7);
                    }
                    break;
                }
                case 7: {
                    // Main menu.
                    if (frameCounter == 1 && resumeScreen != 26) {
                        playSound(5);
                    }
                    letterbox = false;
                    // Each expected key advances the sequence. The fourth match toggles the unlock
                    // and any other press starts over; with the key mapping, the sequence is 7, 9,
                    // 7, 9.
                    if (keyHit(cheatKeys[cheatStep])) {
                        if (cheatStep++ >= 3) {
                            allLevelsUnlocked = !allLevelsUnlocked;
                            cheatStep = 0;
                        }
                    } else if (anyKeyPressed()) {
                        cheatStep = 0;
                    }
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The short menu, without level selection, is used until a second level is
                    // unlocked or the cheat is on.
                    int[] curMenu = maxLevelUnlocked > 1 ? menuFull : menuShort;
                    if (allLevelsUnlocked) curMenu = menuFull;
                    drawMenu(curMenu);
                    moveMenuCursor(curMenu.length);
                    handleMenuKey(curMenu[menuCursor]);
                    drawFooterText(strings[27], strings[28]);
                    // Recorded so the quit prompt and help return here.
                    resumeScreen = 7;
                    break;
                }
                case 8: {
                    // Level selection.
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    int count = maxLevelUnlocked;
                    // The unlock cheat lists every level except the last index, which only endless
                    // play loads.
                    if (allLevelsUnlocked) count = levelCount - 1;
                    for (int level = 0; level < count; level++) {
                        // Same vertical centring as drawMenu, with one row per level.
                        int y = ((128 - (count * 8)) / 2) + ((2 + level) * 8);
                        if (menuCursor == level) drawText("~ " + strings[81] + " " + (level + 1) + " $", 0, 64, y, 1, 1, 23, true, 0, 0);
                        else drawText(strings[81] + " " + (level + 1), 0, 64, y, 1, 1, 23, true, 0, 0);
                    }
                    drawFooterText(strings[30], strings[28]);
                    moveMenuCursor(count);
                    if (keyHit(24576)) {
                        // The chosen level goes to the mode menu, which returns here on "back".
                        levelIndex = menuCursor;
                        menuCursor = 0;
                        setScreen(21);
                        resumeScreen = 8;
                        endlessMode = false;
                        break;
                    }
                    if (keyHit(4096)) {
                        menuCursor = 0;
                        setScreen(7);
                    }
                    break;
                }
                case 9: {
                    // Level loading.
                    if (loadLevelStep(levelIndex) >= 100) {
                        loadProgress = 0;
                        resetLevelState(1);
                        startLevel();
                        resetHud();
                        resetInput();
                        playSound(2);
                        setScreen(10);
                        break;
                    }
                    drawBackdrop(g, 0, 0, 128);
                    // Spinner frame and progress line show while the loader works.
                    Actor.drawSpinner(g, Actor.spinnerFrames[frameCounter % 4], 64, 64);
                    drawText(strings[40], 0, 64, 68, 1, 1, 23, false, 0, 0);
                    g.setClip(0, 0, 128, 128);
                    g.setColor(5592405);
                    g.drawLine(0, 116, 128, 116);
                    g.setColor(16777215);
                    // Progress line across the screen, 128 pixels at 100 percent.
                    g.drawLine(0, 116, 128 * loadProgress / 100, 116);
                    break;
                }
                case 10: {
                    // Gameplay.
                    boolean inCutscene = cutsceneIndex >= 0;
                    updateWorld();
                    g.translate(0, worldOffsetY);
                    drawWorld(g);
                    if (endlessMode) {
                        int total = killCount + hitCount + fallCount;
                        drawText(strings[75] + " : " + total, 0, 125, 15, 8, 1, 23, false, 0, 0);
                    }
                    g.translate(0, -worldOffsetY);
                    // Once the banner's dialog ends, the HUD is redrawn over the area the banner
                    // covered.
                    if (bannerDrawn && dialogText == null) {
                        bannerDrawn = false;
                        redrawNeeded = true;
                    }
                    paintHud(g);
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    // The message bar grows over two frames, 42 then 85 pixels wide, and then
                    // shows its text at full width until the timer runs out.
                    if (messageTimer > 0) {
                        if (messageTimer >= 20) {
                            g.fillRect(0, worldOffsetY, 42, 8);
                        } else if (messageTimer >= 19) {
                            g.fillRect(0, worldOffsetY, 85, 8);
                        } else {
                            g.fillRect(0, worldOffsetY, 128, 12);
                            drawText(strings[messageId], 0, 64, 8 + worldOffsetY, 1, 1, 23, false, 1, 0);
                        }
                        messageTimer--;
                    }
                    drawText("#", 0, 3, 125, 4, 1, 23, false, 0, 0);
                    if (letterbox) {
                        drawLetterbox();
                    }
                    if (dialogText != null) {
                        // Dialogs outside mode 2 get a black band over the top 25 pixels.
                        if (dialogBanner && mode != 2) {
                            drawBackdrop(screenGfx, 0, 0, 25);
                            bannerDrawn = true;
                        }
                        if (!dialogBanner || mode != 2) {
                            int lines = measureLines(dialogText, textStart, 27, false);
                            // Centres up to 5 lines of text: 1 line sits at y 16 and 3 lines at y
                            // 8.
                            drawText(dialogText, textStart, 64, 8 * (5 - lines) / 2, 1, lines, 27, false, 1, 0);
                            // During a cutscene, the 4096 key runs the world without drawing until
                            // the dialog is cleared.
                            if (inCutscene && keyHit(4096)) {
                                while (dialogText != null) {
                                    updateWorld();
                                }
                            }
                        }
                    }
                    // Cutscenes whose actor has attribute 16394 equal to 0 can be skipped, and a
                    // footer is shown for them.
                    if (cutsceneActor != null && cutsceneActor.getAttr((short) 16394) == 0 && inCutscene) {
                        drawFooterText(strings[dialogText == null ? 27 : 33], strings[35]);
                        if (keyHit(24576)) {
                            skipCutscene();
                        }
                    }
                    // Either soft key pauses, but not during a cutscene.
                    if (keyHit(12288) && !inCutscene) {
                        setScreen(11);
                        break;
                    }
                    // An endless run ended during this frame, so the level is freed before the
                    // results.
                    if (pendingResults) {
                        unloadLevel();
                        pendingResults = false;
                        setScreen(19);
                    }
                    break;
                }
                case 11:
                    // Pause menu.
                    g.translate(0, worldOffsetY);
                    drawWorld(g);
                    g.translate(0, -worldOffsetY);
                    paintHud(g);
                    if (letterbox) {
                        drawLetterbox();
                    }
                    drawSelectedItem(menuPause);
                    drawFooterText(strings[27], strings[28]);
                    moveMenuCursor(menuPause.length);
                    handleMenuKey(menuPause[menuCursor]);
                    // Help and other sub-screens reached from here return to the pause menu.
                    resumeScreen = 11;
                    break;
                case 12:
                    // Restart confirmation, then restart of the level.
                    if (confirmPending) {
                        g.translate(0, worldOffsetY);
                        drawWorld(g);
                        g.translate(0, -worldOffsetY);
                        paintHud(g);
                        drawLetterbox();
                        drawText(strings[20], 0, 64, 124, 1, 1, 27, false, 1, 0);
                        drawFooterText(strings[32], strings[31]);
                        // Confirming clears two restart counters. The next frame, with
                        // confirmPending false, runs the restart below.
                        if (keyHit(8192)) {
                            confirmPending = false;
                            Actor.sharedCounter = 0;
                            hero.restartCounter = 0;
                            break;
                        }
                        if (keyHit(4096)) {
                            confirmPending = false;
                            setScreen(11);
                        }
                        break;
                    }
                    // Restart from the level start. Runner levels keep their HUD actor.
                    resetLevelState(1);
                    startLevel();
                    if (!runnerLevel) {
                        resetHud();
                    }
                    resetInput();
                    setScreen(10);
                    break;
                case 15:
                    // The world is hidden for the first 5 frames.
                    if (frameCounter < 6) {
                        worldVisible = false;
                    } else {
                        Hero.player.setFlags(1073742080);
                        // Any key ends the effect early with power mode off. Without a key, play
                        // resumes after 20 frames.
                        if (anyKeyPressed()) {
                            worldVisible = true;
                            setPowerMode(false);
                            setScreen(10);
                            hero.begin();
                        } else if (frameCounter > 20) {
                            worldVisible = true;
                            setScreen(10);
                            break;
                        }
                    }
                    g.translate(0, worldOffsetY);
                    drawWorld(screenGfx);
                    // The sparks are centred on the hero, in screen coordinates, halfway between
                    // attributes 8221 and 8223 vertically.
                    drawSparks(g, (hero.x >> 8) - camX, (hero.y >> 8) - camY
                            + (hero.getAttr((short) 8221) + hero.getAttr((short) 8223)) / 2);
                    g.translate(0, -worldOffsetY);
                    paintHud(g);
                    break;
                case 16:
                    // Story dialog pages.
                    drawBackdrop(g, 0, 0, 128);
                    if (dialogKind != 0) {
                        // Only text pages get the corner frames.
                        drawCorners(2);
                    }
                    drawDialog(1);
                    if (keyHit(24576)) {
                        // While the page has more text, the key shows its next page.
                        if (textNext > 0) {
                            bounceFrame = 0;
                            textStart = textNext;
                            break;
                        }
                        dialogIdx++;
                        textStart = 0;
                        int entry = dialogIdx * 2;
                        // Otherwise the next script pair is shown, if there is one and its kind is
                        // not negative.
                        if (dialogIdx < levelScript.length / 2 && levelScript[entry] >= 0) {
                            bounceFrame = 0;
                            dialogKind = levelScript[entry];
                            byte stIdx = levelScript[entry + 1];
                            if (levelStrings != null && stIdx < levelStrings.length) {
                                dialogText = levelStrings[stIdx];
                            }
                            break;
                        }
                        // Past the last pair, the story ends and the next level or the credits
                        // follow.
                        if (dialogIdx >= levelScript.length / 2) {
                            bounceFrame = 0;
                            endLevel();
                        }
                    }
                    break;
                case 17: {
                    // Story loading.
                    if (storyIndex < 0) {
                        endLevel();
                        break;
                    }
                    if (loadStoryStep(storyIndex) >= 100) {
                        loadProgress = 0;
                        startStory();
                        setScreen(16);
                        break;
                    }
                    drawBackdrop(g, 0, 0, 128);
                    g.setColor(5592405);
                    g.drawLine(0, 116, 128, 116);
                    g.setColor(16777215);
                    g.drawLine(0, 116, 128 * loadProgress / 100, 116);
                    break;
                }
                case 18: {
                    // Sound options.
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(menuSound);
                    drawFooterText(strings[30], strings[34]);
                    moveMenuCursor(2);
                    if (keyHit(24576)) {
                        if (menuCursor == 0) {
                            sfxOn = !sfxOn;
                            break;
                        }
                        musicOn = !musicOn;
                        break;
                    }
                    if (keyHit(4096)) {
                        setScreen(7);
                    }
                    break;
                }
                case 19: {
                    // Level results.
                    if (confirmPending && endlessMode) {
                        drawBackdrop(g, 0, 0, 128);
                        drawText(strings[45], 0, 64, 64, 1, 1, 27, false, 1, 0);
                        drawFooterText(strings[32], strings[31]);
                        if (keyHit(4096)) {
                            setScreen(7);
                            confirmPending = false;
                            break;
                        }
                        if (keyHit(8192)) {
                            levelIndex = levelCount - 1;
                            endlessMode = true;
                            setScreen(9);
                            confirmPending = false;
                        }
                        break;
                    }
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    int titleId;
                    int revealFrames;
                    int rows;
                    int timeRow;
                    int[] values;
                    int[] weights;
                    // Endless and normal results use different rows, weights and time rows.
                    if (endlessMode) {
                        titleId = 59;
                        revealFrames = 20;
                        rows = 4;
                        timeRow = 3;
                        values = endStats;
                        weights = endWeights;
                    } else {
                        titleId = 51;
                        revealFrames = 28;
                        rows = 6;
                        timeRow = 5;
                        values = resultStats;
                        weights = scoreWeights;
                    }
                    drawText(strings[titleId], 0, 64, 49, 1, 1, 27, false, 1, 0);
                    // rows appear one by one until revealFrames have passed
                    for (int row = 0; row < (frameCounter >= revealFrames ? rows : frameCounter / 4); row++) {
                        drawText(strings[titleId + 1 + row], 0, 6, 52 + row * 9 + 6, 4, 1, 27, false, 1, 0);
                        String value;
                        if (row == timeRow) {
                            int seconds = values[row];
                            // Formats seconds as H:MM:SS: 3725 seconds give 1:02:05.
                            int hours = seconds / 3600;
                            int rest = seconds - hours * 3600;
                            String time = hours + ":";
                            int minutes = rest / 60;
                            int secs = rest - minutes * 60;
                            if (minutes < 10) {
                                time = time + "0";
                            }
                            time = time + minutes + ":";
                            if (secs < 10) {
                                time = time + "0";
                            }
                            value = time + secs;
                        } else {
                            value = values[row] + "";
                        }
                        drawText(value, 0, 96, 52 + row * 9 + 6, 8, 1, 23, false, 1, 0);
                        String points;
                        // The time row of a normal level shows its time bonus, and other rows show
                        // value times weight.
                        if (row == timeRow && !endlessMode) {
                            points = getTimeBonus(values[row]) + "";
                        } else {
                            points = values[row] * weights[row] + "";
                        }
                        drawText(points, 0, 121, 52 + row * 9 + 6, 8, 1, 27, false, 1, 0);
                    }
                    if (frameCounter > revealFrames) {
                        drawText(strings[58], 0, 6, 114, 4, 1, 27, false, 1, 0);
                        // The slot after the last row holds the computed total.
                        drawText(values[rows] + "", 0, 121, 114, 8, 1, 27, false, 1, 0);
                        g.fillRect(0, 116, 128, 14);
                        if (frameCounter % 8 >= 4) {
                            drawText(strings[49], 0, 64, 125, 1, 3, 28, false, 1, 0);
                        }
                        // After the rows appear, any key goes on to the story of a normal level,
                        // or to the play-again question of an endless run.
                        if (anyKeyPressed()) {
                            if (endlessMode) {
                                confirmPending = true;
                                break;
                            }
                            setScreen(17);
                        }
                    }
                    break;
                }
                case 21: {
                    // Game mode selection.
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(splashImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(menuModes);
                    drawFooterText(strings[30], strings[28]);
                    moveMenuCursor(menuModes.length);
                    if (keyHit(24576)) {
                        // The cursor index becomes the mode, and it is saved before loading
                        // starts.
                        mode = menuCursor;
                        menuCursor = 0;
                        setScreen(9);
                        endlessMode = false;
                        saveScores();
                        break;
                    }
                    if (keyHit(4096)) {
                        setScreen(resumeScreen);
                        // "Back" restores the level cursor when the level list led here.
                        menuCursor = resumeScreen == 7 ? 0 : levelIndex;
                    }
                    break;
                }
                case 22: {
                    // Help pages.
                    drawBackdrop(g, 0, 0, 128);
                    drawCorners(1);
                    switch (helpPage) {
                        case 0:
                            drawText(strings[64], 0, 64, 11, 1, 14, 23, true, 1, 0);
                            break;
                        case 1:
                            drawText(strings[65], 0, 64, 11, 1, 14, 23, true, 1, 0);
                            break;
                        case 2:
                            drawText(strings[67], 0, 64, 11, 1, 14, 23, true, 1, 0);
                            break;
                        default:
                            break;
                    }
                    drawText("$   " + (helpPage + 1) + " / 3" + "   ~", 0, 64, 127, 1, 1, 23, false, 1, 0);
                    drawFooterText(strings[30], strings[27]);
                    if (keyHit(4096)) {
                        setScreen(resumeScreen);
                        break;
                    }
                    if (keyHit(4)) {
                        // Left steps back and right steps forward through the three pages, with
                        // wrap.
                        helpPage = (helpPage + 2) % 3;
                        break;
                    }
                    if (keyHit(8)) {
                        helpPage = (helpPage + 1) % 3;
                    }
                    break;
                }
                case 24: {
                    // Lost a life: retry or quit.
                    drawBackdrop(g, 0, 0, 128);
                    drawText(strings[43], 0, 64, 16, 1, 4, 24, false, 1, 0);
                    // The tries left are 4 - triesUsed - 1, so 3 after the first failure.
                    drawText(strings[mode == 1 && triesUsed + 1 >= 4 ? 48 : 46], 0, 64, 64, 1, 20, 20, false, 1, 0);
                    if (mode != 0) {
                        drawText(strings[47] + " - " + (4 - triesUsed - 1), 0, 64, 96, 1, 20, 20, false, 0, 0);
                    }
                    drawFooterText(strings[32], strings[31]);
                    if (keyHit(8192)) {
                        // Retrying uses a try. Mode 1 restarts the level from the start after 4
                        // tries, and other retries resume from the checkpoint.
                        triesUsed++;
                        if (mode == 1 && triesUsed >= 4) {
                            triesUsed = 0;
                            resetLevelState(1);
                        } else {
                            resetLevelState(0);
                        }
                        startLevel();
                        resetHud();
                        resetInput();
                        setScreen(10);
                        break;
                    }
                    if (keyHit(4096)) {
                        // Quitting frees the level and returns to the main menu.
                        unloadLevel();
                        rewindAnimations(200);
                        setScreen(7);
                    }
                    break;
                }
                case 26:
                    // Title splash.
                    if (frameCounter == 1) {
                        playSound(5);
                    }
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The prompt blinks with a period of 8 frames.
                    if (frameCounter % 8 >= 4) {
                        drawText(strings[49], 0, 64, 104, 1, 3, 28, true, 0, 0);
                    }
                    if (anyKeyPressed()) {
                        setScreen(7);
                        resumeScreen = 26;
                    }
                    break;
                case 27: {
                    // Leave-level confirmation.
                    g.translate(0, worldOffsetY);
                    drawWorld(g);
                    g.translate(0, -worldOffsetY);
                    drawLetterbox();
                    drawText(strings[42], 0, 64, 124, 1, 1, 27, false, 1, 0);
                    drawFooterText(strings[32], strings[31]);
                    // Confirming frees the level and goes to the main menu; cancelling returns to
                    // the pause menu.
                    if (keyHit(8192)) {
                        unloadLevel();
                        rewindAnimations(200);
                        setScreen(7);
                        break;
                    }
                    if (keyHit(4096)) {
                        setScreen(11);
                    }
                    break;
                }
                case 40:
                    paintAds(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {}
        painting = false;
    }

    static final void startStory() {
        // The first script pair picks the dialog kind and its text.
        dialogKind = levelScript[0];
        if (levelStrings != null) {
            dialogText = levelStrings[levelScript[1]];
        }
        bounceFrame = 0;
        dialogIdx = 0;
        textStart = 0;
        // A picture page loads its image by levelIndex. Indexes without a picture leave
        // dialogImage as it was.
        if (dialogKind == 0) {
            try {
                if (levelIndex == 0) {
                    dialogImage = Image.createImage("/g1.png");
                } else if (levelIndex == 2) {
                    dialogImage = Image.createImage("/g2.png");
                } else if (levelIndex == 4) {
                    dialogImage = Image.createImage("/g1.png");
                } else if (levelIndex == 6) {
                    dialogImage = Image.createImage("/g3.png");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Black bars above and below the world; they slide shut while panelDir is -1.
    static final void drawLetterbox() {
        boolean closed = false;
        boolean lastLevel = false;
        // Opening takes one step per call down to 0. Closing takes two steps per call and keeps
        // counting past 8 as a timer.
        if (panelDir == 1) {
            panelSlide--;
            if (panelSlide < 0) {
                panelSlide = 0;
                panelDir = 0;
            }
            panelFlag = false;
        } else if (panelDir == -1) {
            panelSlide += 2;
            if (panelSlide > 8) {
                closed = true;
            }
            // After 16 closing calls, the level before the last index shows an extra line of text.
            if (panelSlide > 32 && levelIndex == levelCount - 2) {
                lastLevel = true;
            }
        } else {
            panelSlide = 0;
            panelFlag = false;
        }
        int slide = panelSlide > 8 ? 8 : panelSlide;
        // Bar heights grow from 25 at the top and 12 at the bottom to 65 each at slide 8, which
        // covers the whole screen.
        int topHeight = 25 + slide * 40 / 8;
        int bottomHeight = 12 + slide * 53 / 8;
        screenGfx.setClip(0, 0, 128, 128);
        screenGfx.setColor(0);
        screenGfx.fillRect(0, 0, 128, topHeight);
        screenGfx.fillRect(0, 128 - bottomHeight, 128, bottomHeight);
        // Two edge lines of lighter grey are drawn while the bars are not fully shut.
        if (slide != 8) {
            screenGfx.setColor(4276545);
            screenGfx.drawLine(0, topHeight, 128, topHeight);
            screenGfx.drawLine(0, 128 - bottomHeight - 1, 128, 128 - bottomHeight - 1);
            screenGfx.setColor(6974058);
            screenGfx.drawLine(0, topHeight + 1, 128, topHeight + 1);
            screenGfx.drawLine(0, 128 - bottomHeight - 2, 128, 128 - bottomHeight - 2);
        }
        // With panelFlag set and the bars closed, a sprite frame is drawn in the centre.
        if (panelFlag && closed) {
            sprites[spriteIdx[44]].drawFrame(0, 64, 64, false);
            if (lastLevel) {
                drawText(strings[50], 0, 64, 88, 1, 1, 23, false, 0, 0);
            }
        }
    }

    public static final void drawBackdrop(Graphics graphics, int color, int y, int height) {
        // The clip is left set to the band afterwards, so later drawing stays inside it until
        // reset.
        graphics.setClip(0, y, 128, height);
        graphics.setColor(color);
        graphics.fillRect(0, y, 128, height);
    }

    static final void drawCorners(int style) {
        Sprite hud = sprites[spriteIdx[10]];
        // Style 1 puts HUD frames 3 and 4 at the top and bottom. Any other style puts frames 6 and
        // 7 in opposite corners.
        if (style == 1) {
            hud.drawFrame(3, 48, 0, false);
            hud.drawFrame(4, 48, 120, false);
            return;
        }
        hud.drawFrame(6, 2, 18, false);
        hud.drawFrame(7, 106, 90, false);
    }

    static final void drawStripes(int y, int startX) {
        int x = startX;
        screenGfx.setClip(0, 0, 128, 128);
        // The stripe list is drawn forward and then mirrored, 176 pixels starting at startX. For
        // example, -23 covers x -23 to 152.
        for (int i = 0; i < stripeColors.length; i++) {
            screenGfx.setColor(stripeColors[i]);
            screenGfx.drawLine(x, y, x + stripeWidths[i] - 1, y);
            x += stripeWidths[i];
        }
        for (int i = stripeColors.length - 1; i >= 0; i--) {
            screenGfx.setColor(stripeColors[i]);
            screenGfx.drawLine(x, y, x + stripeWidths[i] - 1, y);
            x += stripeWidths[i];
        }
    }

    // The "new" badge is shown until the ads screen has been opened once.
    private void checkAdsOpened() throws IOException {
        try {
            // Opening without create fails when the store is missing, which is how a first visit
            // is detected.
            RecordStore store = RecordStore.openRecordStore("ADS_OPENED", false);
            store.closeRecordStore();
            adOpened = true;
        } catch (RecordStoreNotFoundException e) {
            newBadge = Image.createImage("/new.png");
        } catch (Exception e) {
        }
    }

    // Menu entry of the ads screen; a label wider than 70 pixels scrolls back and forth.
    private void drawAdEntry(int selectedItem, int y) {
        String label;
        // A measuring call first finds the label width in maxLine.
        drawText(label = strings[0], 0, 64, y, 1, 1, 23, true, 0, 1, true);
        int width;
        int badgeX;
        if ((width = maxLine) < 70) {
            if (selectedItem == 0) {
                drawText("~ " + label + " $", 0, 64, y, 1, 1, 23, true, 0, 1);
            } else {
                drawText(label, 0, 64, y, 1, 1, 23, true, 0, 1);
            }
            // The badge goes 3 pixels right of the centred label. A 50-pixel label puts it at 128
            // - 39 + 3 = 92.
            badgeX = 128 - (128 - lineWidth >> 1) + 3;
        } else {
            // A long label is drawn inside a 70-pixel window from x 29 and scrolled.
            screenGfx.setClip(29, y - 8, 70, 16);
            drawText(label, 0, 29 - adScroll, y, 4, 1, 23, true, 0, 1, false, false);
            if (0 == selectedItem) {
                screenGfx.setClip(0, 0, 128, 128);
                drawText("~", 0, 25, y, 8, 1, 23, true, 0, 1, false, false);
                drawText("$", 0, 103, y, 4, 1, 23, true, 0, 1, false, false);
            }
            // The scroll turns around past -3 or past the hidden width plus 3. A 90-pixel label
            // bounces between -3 and 23.
            if (adScroll > width - 70 + 3 || adScroll < -3) {
                adScrollDir *= -1;
            }
            adScroll += adScrollDir;
            badgeX = 109;
        }
        // The badge blinks, 9 frames on and 9 off.
        if (newBadge != null && frameCounter % 18 >= 9) {
            screenGfx.setClip(0, 0, 128, 128);
            screenGfx.drawImage(newBadge, badgeX, y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    private static void drawAdBackground() {
        int blue = 255;
        // Sixteen bands mirrored around y 64. The blue component falls by 15 per band, from 255
        // near the centre to 30 at the edges.
        for (int i = 0; i < 16; i++) {
            backGfx.setColor(blue);
            backGfx.fillRect(0, 64 + 64 * i / 16, 128, 9);
            backGfx.fillRect(0, 64 - 64 * (i + 1) / 16, 128, 9);
            blue -= 15;
        }
    }

    // A missing, empty or "NO" property disables the matching ad link.
    private void loadAdUrls() throws IOException {
        adUrls = new String[4];
        for (int i = 0; i < 4; i++) {
            adUrls[i] = MainMidlet.instance.getAppProperty(adUrlKeys[i]);
            String url;
            // The check ignores surrounding spaces and letter case.
            if (adUrls[i] != null && ((url = adUrls[i].trim()).length() == 0 || url.toUpperCase().compareTo("NO") == 0)) {
                adUrls[i] = null;
            }
        }
    }

    private void loadAdImages() throws Exception {
        arrowLeft = Image.createImage("/ad_leftarrow.png");
        arrowRight = Image.createImage("/ad_rightarrow.png");
        arrowLeftPressed = Image.createImage("/ad_leftarrowpressed.png");
        arrowRightPressed = Image.createImage("/ad_rightarrowpressed.png");
        adImg1 = Image.createImage("/ad_1.png");
        adImg2 = Image.createImage("/ad_2.png");
        adImg3 = Image.createImage("/ad_3.png");
        logoImg = Image.createImage("/logo.png");
        System.gc();
    }

    private void updateAds() {
        if (!adExit) {
            // Right steps through pages 1 to 4 with wrap, and left goes the other way. The pressed
            // arrow image then shows for one frame.
            if (keyHit(8)) {
                adSel++;
                rightArrowPressed = true;
                if (adSel > 4) {
                    adSel = 1;
                }
            }
            if (keyHit(4)) {
                adSel--;
                leftArrowPressed = true;
                if (adSel < 1) {
                    adSel = 4;
                }
            }
            // The 16384 key opens the page's link only when that link is set.
            if (hasAdUrl(adSel - 1) && keyHit(16384)) {
                openAd();
            }
            // The 8192 key swaps the pages for the exit menu.
            if (keyHit(8192)) {
                adExit = true;
                menuCursor = 0;
                return;
            }
        } else {
            moveMenuCursor(adMenu.length);
            if (keyHit(24576)) {
                playSound(6);
                // Item 7 returns to the pages. Item 18 leaves to the main menu, after which
                // paintAds sees the new screen and releases the ad resources.
                switch (adMenu[menuCursor]) {
                    case 7:
                        adExit = false;
                        return;
                    case 18:
                        setScreen(7);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean hasAdUrl(int index) {
        // Page p uses entry p - 1, so the logo page 4 uses the last key.
        if (adUrls[index] != null) {
            return true;
        }
        return false;
    }

    private void drawAds() throws IOException {
        screenGfx.setClip(0, 0, 128, 128);
        if (!adExit) {
            Image image = null;
            String caption = "";
            // Pages 1 to 3 each pair an image with a caption.
            switch (adSel) {
                case 1:
                    image = adImg1;
                    caption = strings[1];
                    break;
                case 2:
                    image = adImg2;
                    caption = strings[3];
                    break;
                case 3:
                    image = adImg3;
                    caption = strings[2];
                    break;
                default:
                    break;
            }
            drawBackdrop(screenGfx, 0, 0, 128);
            drawAdBackground();
            if (image != null) {
                screenGfx.drawImage(image, 64, 1, Graphics.HCENTER | Graphics.TOP);
                drawText(caption, 0, 64, 113, 1, 2, 23, true, 1, 0);
                // The link prompt blinks over the image on a box sized from the measured text. For
                // example, 2 lines give a box from y 48, 19 pixels high.
                if (hasAdUrl(adSel - 1) && frameCounter % 18 >= 9) {
                    int lines = measureLines(strings[5], 0, 23, true);
                    drawText(strings[5], 0, 64, 64, 1, 3, 23, true, 1, 0, true);
                    maxLine += 4;
                    int top = 64 - (lines * 8 >> 1);
                    screenGfx.setClip(0, 0, 128, 128);
                    screenGfx.setColor(-2228224);
                    screenGfx.fillRect(128 - maxLine >> 1, top, maxLine, lines * 8 + 3);
                    drawText(strings[5], 0, 64, top + 8, 1, 3, 23, true, 1, 0);
                }
            }
            // Page 4 shows the logo with adText centred below it, and its blinking prompt sits
            // under that text.
            if (adSel == 4) {
                screenGfx.drawImage(logoImg, 64, 3, Graphics.HCENTER | Graphics.TOP);
                int lines = measureLines(adText, 0, 23, true);
                int top;
                int bottom = (top = (128 - lines * 8 >> 1) + 8) + (lines - 1) * 8 + 5;
                drawText(adText, 0, 64, top, 1, lines, 23, true, 1, 0);
                if (hasAdUrl(adSel - 1) && frameCounter % 18 >= 9) {
                    drawText(strings[6], 0, 64, bottom + 8 + 6, 1, 3, 23, true, 1, 0, true);
                    maxLine += 4;
                    int promptLines = measureLines(strings[6], 0, 23, true);
                    screenGfx.setClip(0, 0, 128, 128);
                    screenGfx.setColor(-2228224);
                    screenGfx.fillRect(128 - maxLine >> 1, bottom, maxLine, 8 * promptLines + 1);
                    drawText(strings[6], 0, 64, bottom + 8 - 1, 1, 3, 23, true, 1, 0);
                }
            }
            screenGfx.setClip(0, 0, 128, 128);
            Image right;
            // A pressed arrow image is shown once, then the flag resets.
            if (!rightArrowPressed) {
                right = arrowRight;
            } else {
                right = arrowRightPressed;
                rightArrowPressed = false;
            }
            screenGfx.drawImage(right, 127 - arrowX, 64, Graphics.VCENTER | Graphics.RIGHT);
            Image left;
            if (!leftArrowPressed) {
                left = arrowLeft;
            } else {
                left = arrowLeftPressed;
                leftArrowPressed = false;
            }
            screenGfx.drawImage(left, arrowX, 64, Graphics.VCENTER | Graphics.LEFT);
            if (!adExit) {
                // Every other frame the arrows move one pixel, bouncing between offsets 0 and 3.
                if (frameCounter % 2 == 0) {
                    arrowX += arrowDir;
                    if (arrowX == 0) {
                        arrowDir = 1;
                    }
                    if (arrowX == 3) {
                        arrowDir = -1;
                    }
                }
                drawText("#", 0, 1, 127, 4, 3, 23, true, 1, 0);
            }
        } else {
            // On the exit menu, only the bottom band is cleared and the item under the cursor is
            // drawn there.
            drawBackdrop(screenGfx, 0, 116, 12);
            drawSelectedItem(adMenu);
        }
    }

    private void releaseAds() {
        // Dropping the images and resetting adSel to -1 makes the next visit start again with the
        // loading frame.
        adImg1 = null;
        adImg2 = null;
        adImg3 = null;
        logoImg = null;
        arrowLeft = null;
        arrowRight = null;
        arrowLeftPressed = null;
        arrowRightPressed = null;
        adUrls = null;
        adSel = -1;
        arrowX = 0;
        arrowDir = 1;
        adExit = false;
        leftArrowPressed = false;
        rightArrowPressed = false;
        System.gc();
    }

    public final void openAd() {
        String url;
        if ((url = adUrls[adSel - 1]) != null) {
            try {
                // Asks the platform to open the URL, then starts quitting. A failure is ignored
                // and the ads stay open.
                MainMidlet.instance.platformRequest(url);
                quitApp();
            } catch (Exception e) {
            }
        }
    }

    // First call shows a loading frame, the second one loads the ad pages.
    private void startAds() throws Exception {
        String s = strings[18];
        System.out.println((int) s.charAt(s.length() - 1));
        System.out.println((long) s.charAt(s.length() - 1));
        String prompt = strings[5];
        System.out.println((long) prompt.charAt(2));
        // The first call only draws a loading frame and sets adSel to 0. The next frame's call
        // then does the slow loading.
        if (adSel == -1) {
            screenGfx.setClip(0, 0, 128, 128);
            drawAdBackground();
            screenGfx.setClip(0, 0, 128, 128);
            drawText(strings[40], 0, 64, 64, 1, 1, 23, false, 1, 0);
            adSel = 0;
            return;
        }
        // Loading shows page 1, and frameCounter restarts the blink timing.
        adSel = 1;
        frameCounter = 0;
        loadAdImages();
        loadAdUrls();
        adText = strings[4];
        // The first visit creates the store, so the badge is not shown again. newBadge is cleared
        // even if creation fails.
        if (!adOpened) {
            try {
                RecordStore store = RecordStore.openRecordStore("ADS_OPENED", true);
                store.closeRecordStore();
            } catch (Exception e) {
                return;
            } finally {
                newBadge = null;
            }
        }
    }

    // The ads screen is drawn into the back buffer and copied to the screen.
    private void paintAds(Graphics graphics) throws Exception {
        try {
            Graphics savedGfx = screenGfx;
            // All drawing here goes into the back buffer, which is copied to the screen at the
            // end. paint resets screenGfx every frame, so an exception here does not leave it
            // pointing at the buffer.
            screenGfx = backGfx;
            if (adSel <= 0) {
                startAds();
            } else {
                updateAds();
                if (screen == 40) {
                    drawAds();
                } else {
                    releaseAds();
                }
            }
            screenGfx = savedGfx;
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    static final int randomRange(int min, int max) {
        // The result lies between min and max, both included. For example, min 3 and max 5 give
        // nextInt modulo 3, plus 3.
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    // Angle of (dx, dy) on a 256-step circle.
    static final int atan2(int dx, int dy) {
        // Zero length has no direction, so it returns 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = dx >= 0 ? dx : -dx;
        int ay = dy >= 0 ? dy : -dy;
        int angle;
        if (ax >= ay) {
            // With the x side the longer, the ratio lies between 0 and 4096, and the table index
            // found is the angle within the first eighth.
            angle = atanLookup((ay << 12) / ax);
        } else {
            // A steeper slope mirrors the index around 64.
            angle = 64 - atanLookup((ax << 12) / ay);
        }
        // Quadrants: dx and dy both non-negative give 0 to 64, negative dx gives 128 minus or plus
        // the angle, and negative dy alone gives 256 minus it.
        if (dx >= 0) {
            if (dy >= 0) {
                return angle;
            }
            return 256 - angle;
        }
        if (dy >= 0) {
            return 128 - angle;
        }
        return 128 + angle;
    }

    // Binary search of the closest entry in the arctangent table.
    static final int atanLookup(int ratio) {
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        // Halves the step 8, 4, 2, 1, 0 around mid, which leaves the ratio between atanTable[low]
        // and atanTable[high]. The table must ascend.
        while (step > 0) {
            step >>= 1;
            if (atanTable[mid] > ratio) {
                high = mid;
                mid -= step;
                continue;
            }
            low = mid;
            mid += step;
        }
        // Returns whichever bracket entry is nearer.
        if (atanTable[high] - ratio < ratio - atanTable[low]) {
            return high;
        }
        return low;
    }

    static final int cosScaled(int radius, int angle) {
        int a = angle;
        // Folds the angle into 0 to 64 of the quarter table. For example, 200 becomes 56 and 100
        // becomes 28.
        if (angle >= 128) {
            a = 256 - a;
        }
        if (a > 64) {
            a = 128 - a;
        }
        int value = radius * cosTable[a] >> 12;
        // Cosine is negative strictly between 64 and 192, so angle 100 gives -radius *
        // cosTable[28] >> 12.
        if (angle > 64 && angle < 192) {
            return -value;
        }
        return value;
    }

    static final int sinScaled(int radius, int angle) {
        int a = angle;
        if (angle >= 128) {
            a = 256 - a;
        }
        if (a > 64) {
            a = 128 - a;
        }
        int value = radius * sinTable[a] >> 12;
        // Sine is negative above 128. For example, 192 gives -radius * sinTable[64] >> 12.
        if (angle <= 128) {
            return value;
        }
        return -value;
    }

    static final void setDataStream(DataInputStream stream) throws Exception {
        if (dataStream != null) {
            // The old chunk table belongs to the stream being closed. Passing null just closes the
            // current stream.
            chunkOffsets = null;
            dataStream.close();
        }
        dataStream = stream;
    }

    /** Read the chunk table at the head of the current stream into chunkOffsets. */
    static final void readChunkTable() throws Exception {
        // The stream sits right after the table once it is read. Offsets count from there, so
        // streamPos starts at 0.
        streamPos = 0;
        loadIndex = 0;
        // The table is a short count followed by count ints, each the end offset of one chunk.
        chunkCount = readShort();
        chunkOffsets = new int[chunkCount + 1];
        chunkOffsets[0] = 0;
        for (int ci = 1; ci < chunkCount + 1; ci++) chunkOffsets[ci] = readInt();
    }

    static final void skipBytes(long n) throws Exception {
        dataStream.skip(n);
    }

    static final byte readByteValue() throws Exception { return dataStream.readByte(); }

    static final void readFully(byte[] dst) throws Exception {
        dataStream.readFully(dst);
    }

    static final short readShort() throws Exception { return dataStream.readShort(); }

    /** Combine two bytes into a big-endian short. */
    static final short shortFromBytes(byte hi, byte lo) { return (short) ((hi << 8) | (lo & 0xFF)); }

    static final int readInt() throws Exception { return dataStream.readInt(); }

    /** Big-endian 32-bit value from a buffer. */
    static final int int32At(byte[] src, int off) {
        // Each byte is masked before shifting so that sign extension cannot spill into the higher
        // bytes.
        return ((src[off++] & 0xFF) << 24)
             | ((src[off++] & 0xFF) << 16)
             | ((src[off++] & 0xFF) << 8)
             |  (src[off] & 0xFF);
    }

    /** Big-endian 32-bit store into a buffer. */
    static final void putInt32(byte[] dst, int off, int val) {
        dst[off++] = (byte) (0xFF & (val >> 24));
        dst[off++] = (byte) (0xFF & (val >> 16));
        dst[off++] = (byte) (0xFF & (val >> 8));
        dst[off] = (byte) (0xFF & (val));
    }

    /** Read string table number tag from the "/t" resource. */
    static final String[] readStringTable(int tag) throws Exception {
        // Each call opens "/t" again, since the stream only moves forward.
        setDataStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readChunkTable();
        skipBytes(chunkOffsets[tag]);
        short count;
        String[] out = new String[count = readShort()];
        // The table starts with a short count, followed by that many modified UTF-8 strings.
        for (int si = 0; si < count; si++) out[si] = dataStream.readUTF();
        setDataStream(null);
        return out;
    }

    static final void systemInit() throws Exception {
        System.gc();
        rng = new Random();
        System.gc();
        strings = readStringTable(0);
        System.gc();
        String version = MainMidlet.instance.getAppProperty("MIDlet-Version");
        String credits;
        // the credits text carries a placeholder for the version number
        int versionAt = (credits = strings[39]).indexOf("|VERS");
        int lineEnd = credits.indexOf('|', versionAt + 1);
        // The version replaces what follows, up to the next '|'.
        strings[39] = credits.substring(0, versionAt + 9) + version + credits.substring(lineEnd);
        setDataStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        font = new Animation();
        font.load();
        // Mode 2 and prepare(0, -1) set up the font animation once, before any text is drawn.
        font.mode = 2;
        font.prepare(0, -1);
        Animation.setClock(2, -1);
        setDataStream(null);
        System.gc();
        splashImages = new Image[2];
        // Image 0 is the title splash and image 1 the menu background; both come from the same
        // file.
        splashImages[0] = loadImage("/splash.gli", 0);
        splashImages[1] = loadImage("/splash.gli", 1);
    }

    /** One step of the start-up loader; returns the progress in percent. */
    static final int loadStep() {
        try {
            // The first five frames only count, which gives the logo screen time to appear.
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                // "/c" holds the counts, the level table and masks, the sprite tables, and the
                // trigonometry tables, in that order.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                groupCount = readByteValue();
                firstLevelGroup = readByteValue();
                levelCount = readByteValue();
                levelTable = new byte[levelCount];
                levelMask = new int[levelCount];
                readFully(levelTable);
                for (int i = 0; i < levelCount; i++) {
                    levelMask[i] = readInt();
                }
                byte spriteCount;
                spriteIdx = new byte[spriteCount = readByteValue()];
                spriteFlagsA = new byte[spriteCount];
                spriteFlagsB = new byte[spriteCount];
                readFully(spriteIdx);
                readFully(spriteFlagsA);
                readFully(spriteFlagsB);
                // Two bytes per entry, big-endian.
                for (int i = 0; i < 33; i++) {
                    atanTable[i] = shortFromBytes(readByteValue(), readByteValue());
                }
                for (int i = 0; i < 65; i++) {
                    sinTable[i] = shortFromBytes(readByteValue(), readByteValue());
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = shortFromBytes(readByteValue(), readByteValue());
                }
                setDataStream(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadScores();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                frameImages = new Image[groupCount][];
                animations = new Animation[groupCount];
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                loadProgress = 9;
            } else if (loadProgress < 10) {
                readChunkTable();
                loadProgress = 10;
            } else if (loadProgress < 60) {
                // One sprite image chunk per frame. Group and chunk index are the same for the
                // start-up groups.
                loadSpriteImages(loadIndex, loadIndex);
                // Adds the remaining range divided by the chunks left, so the last chunk always
                // lands on exactly 60. For example, 10 chunks from 10 add 5 each.
                loadProgress += (60 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 61) {
                setDataStream(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                sprites = new Sprite[groupCount];
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                loadProgress = 62;
            } else if (loadProgress < 63) {
                readChunkTable();
                loadProgress = 63;
            } else if (loadProgress < 90) {
                // One sprite definition per frame, read from "/aa".
                sprites[loadIndex] = new Sprite();
                sprites[loadIndex].load();
                loadProgress += (90 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 91) {
                setDataStream(null);
                loadProgress = 91;
                loadIndex = 0;
            } else if (loadProgress < 100) {
                resetSpriteGroup(loadIndex, true, false);
                loadProgress += (100 - loadProgress) / (chunkCount - loadIndex++);
            }
            System.gc();
        } catch (Exception e) {}
        return loadProgress;
    }

    /** One step of the level loader; returns the progress in percent. */
    static final int loadLevelStep(int level) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                if (firstLevelGroup == groupCount) {
                    loadProgress = 33;
                }
                loadProgress = 1;
            } else if (loadProgress < 2) {
                // "/ib" holds the image chunks of the level-only sprite groups.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                loadProgress = 2;
            } else if (loadProgress < 3) {
                readChunkTable();
                loadProgress = 3;
            } else if (loadProgress < 20) {
                int group = loadIndex + firstLevelGroup;
                // Groups below firstLevelGroup are loaded once at start-up. Chunk i of "/ib"
                // belongs to group firstLevelGroup + i and is read only if the level's mask has
                // that bit set.
                if ((levelMask[levelIndex] & 1 << group) != 0) {
                    // Skips the chunks of groups this level does not use.
                    skipBytes(chunkOffsets[loadIndex] - streamPos);
                    loadSpriteImages(group, loadIndex);
                    streamPos = chunkOffsets[loadIndex + 1];
                }
                // Same progress rule as loadStep: the last chunk reaches exactly 20.
                loadProgress += (20 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 21) {
                setDataStream(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                // "/ab" holds the matching sprite definitions for the same groups.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readChunkTable();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int group = loadIndex + firstLevelGroup;
                if ((levelMask[levelIndex] & 1 << group) != 0) {
                    skipBytes(chunkOffsets[loadIndex] - streamPos);
                    sprites[group] = new Sprite();
                    sprites[group].load();
                    streamPos = chunkOffsets[loadIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (chunkCount - loadIndex++);
            } else if (loadProgress < 33) {
                setDataStream(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                // "/m" holds the maps, and levelTable picks this level's chunk.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/m")));
                readChunkTable();
                skipBytes(chunkOffsets[levelTable[level]]);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                // Map header: the runner flag, then the number of layers.
                runnerLevel = readByteValue() == 1;
                layerCount = readByteValue();
                layerW = new int[layerCount];
                layerH = new int[layerCount];
                layerPixelW = new int[layerCount];
                layerPixelH = new int[layerCount];
                layerScrolls = new boolean[layerCount];
                layerX = new int[layerCount];
                layerY = new int[layerCount];
                layerSpeed = new int[layerCount];
                layerFloor = new int[layerCount];
                layerExtra = new int[layerCount];
                layerData = new byte[layerCount][];
                tilesPerRow = new int[layerCount];
                layerTileSet = new int[layerCount];
                loadProgress = 35;
                loadIndex = 0;
            } else if (loadProgress < 40) {
                int layer = loadIndex;
                layerTileSet[layer] = readByteValue();
                layerW[layer] = readShort();
                layerH[layer] = readShort();
                // Two header bytes of each layer are read and discarded.
                readByteValue();
                readByteValue();
                layerScrolls[layer] = readByteValue() != 0;
                layerX[layer] = readShort();
                layerY[layer] = readShort();
                layerSpeed[layer] = readByteValue();
                layerFloor[layer] = readShort();
                layerExtra[layer] = readShort();
                // Tiles are 8 by 8 pixels.
                layerPixelW[layer] = layerW[layer] * 8;
                layerPixelH[layer] = layerH[layer] * 8;
                int size = layerW[layer] * layerH[layer];
                layerData[layer] = new byte[size];
                readFully(layerData[layer]);
                loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 41) {
                setDataStream(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                // Layer 2 of a normal level is never drawn by renderTiles. Here its -1 cells
                // become 0 and its 3 cells become 10, the value lineClear treats as blocking.
                if (!runnerLevel) {
                    for (int i = 0; i < layerData[2].length; i++) {
                        if (layerData[2][i] == -1) {
                            layerData[2][i] = 0;
                        } else if (layerData[2][i] == 3) {
                            layerData[2][i] = 10;
                        }
                    }
                }
                useSpriteTiles = true;
                useSpriteTiles &= !runnerLevel;
                useSpriteTiles &= false;
                if (useSpriteTiles) {
                    tileSprites = new Animation[layerCount];
                } else {
                    tileData = new byte[layerCount][];
                    tileImages = new Image[layerCount];
                    tileImageSets = new Image[2][3];
                    if (runnerLevel) {
                        tileLayers = new TiledLayer[layerCount];
                    }
                }
                loadProgress = 42;
            } else if (loadProgress < 43) {
                // "/l" holds the tile sets.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/l")));
                readChunkTable();
                loadProgress = 43;
            } else if (loadProgress < 61) {
                int layer = loadIndex;
                // Layer 2 of a normal level has no tile images.
                if (runnerLevel || layer != 2) {
                    if (useSpriteTiles) {
                        int shared;
                        if ((shared = findSharedTileSet(layer)) == layer) {
                            int chunk = layerTileSet[layer];
                            skipBytes(chunkOffsets[chunk] - streamPos);
                            tileSprites[layer] = new Animation();
                            tileSprites[layer].mode = 1;
                            tileSprites[layer].load();
                            streamPos = chunkOffsets[chunk + 1];
                        } else {
                            tileSprites[layer] = tileSprites[shared];
                        }
                    } else {
                        // Only the first layer using a tile set reads its bytes. Later layers copy
                        // the decoded image in the next phase.
                        if (findSharedTileSet(layer) == layer) {
                            int chunk = layerTileSet[layer];
                            skipBytes(chunkOffsets[chunk] - streamPos);
                            tileData[layer] = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk]];
                            readFully(tileData[layer]);
                            streamPos = chunkOffsets[chunk + 1];
                            System.gc();
                        }
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 62) {
                setDataStream(null);
                loadProgress = 62;
                loadIndex = 0;
            } else if (loadProgress < 65) {
                int layer = loadIndex;
                if (runnerLevel || layer != 2) {
                    if (useSpriteTiles) {
                        if (tileSprites[layer] != null) {
                            tileSprites[layer].prepare(0, -1);
                        }
                    } else {
                        if (tileData[layer] != null) {
                            if (runnerLevel) {
                                // A runner tile chunk is a complete image file. Other chunks have
                                // an 8-byte prefix, then a packed image decoded in three palette
                                // variants that setPowerMode swaps between.
                                tileImages[layer] = Image.createImage(tileData[layer], 0, tileData[layer].length);
                            } else {
                                byte[] image = new byte[tileData[layer].length - 8];
                                System.arraycopy(tileData[layer], 8, image, 0, tileData[layer].length - 8);
                                tileImageSets[layer][0] = decodeImageVariant(image, 0, 0);
                                tileImageSets[layer][1] = decodeImageVariant(image, 0, 1);
                                tileImageSets[layer][2] = decodeImageVariant(image, 0, 2);
                                tileImages[layer] = tileImageSets[layer][0];
                            }
                            tilesPerRow[layer] = tileImages[layer].getWidth() / 8;
                            // The raw bytes are dropped once decoded.
                            tileData[layer] = null;
                        } else {
                            int shared = findSharedTileSet(layer);
                            tileImages[layer] = tileImages[shared];
                            tilesPerRow[layer] = tilesPerRow[shared];
                        }
                        if (runnerLevel) {
                            System.gc();
                            // TiledLayer numbers tiles from 1, with 0 meaning an empty cell. So
                            // index 127 stays empty and every other index is shifted up by one.
                            TiledLayer tiled = new TiledLayer(layerW[layer], layerH[layer], tileImages[layer], 8, 8);
                            int cell = 0;
                            for (int row = 0; row < layerH[layer]; row++) {
                                for (int col = 0; col < layerW[layer]; col++) {
                                    int tile;
                                    if ((tile = layerData[layer][cell] & 0x7f) != 127) {
                                        tiled.setCell(col, row, tile + 1);
                                    }
                                    cell++;
                                }
                            }
                            tileLayers[layer] = tiled;
                            // Runner layers keep only their TiledLayer.
                            layerData[layer] = null;
                        }
                    }
                }
                loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 66) {
                // "/s" holds the objects and scripts, chunk-indexed by level number rather than
                // through levelTable.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readChunkTable();
                skipBytes(chunkOffsets[level]);
                loadProgress = 66;
            } else if (loadProgress < 70) {
                levelFlags = readInt();
                bestLevelSecondsLo = readShort();
                bestLevelSecondsHi = readShort();
                objectCount = readShort();
                objectOffset = new short[objectCount];
                objectActor = new short[objectCount];
                objectMask = new long[objectCount];
                // The total size is stored in bytes, so it is halved for shorts.
                objectData = new short[readShort() / 2];
                loadProgress = 70;
            } else if (loadProgress < 77) {
                short pos = 0;
                // Each record is a length byte and then length + 10 shorts. For example, length
                // byte 2 makes record 0 span shorts 0 to 11, and record 1 start at 12.
                for (int i = 0; i < objectCount; i++) {
                    int start = pos / 2;
                    objectOffset[i] = (short) start;
                    int length = readByteValue() + 10;
                    for (int j = 0; j < length; j++) {
                        objectData[start + j] = readShort();
                    }
                    pos += length * 2;
                }
                heroObject = readShort();
                loadProgress = 77;
            } else if (loadProgress < 80) {
                cutsceneCount = readByteValue();
                cutsceneLength = new short[cutsceneCount];
                cutsceneActorCount = new byte[cutsceneCount];
                cutsceneActors = new short[cutsceneCount][];
                cutsceneScripts = new byte[cutsceneCount][][];
                // Each cutscene has a length in frames, then for each actor its object index and
                // its script, 8 bytes per step.
                for (int i = 0; i < cutsceneCount; i++) {
                    cutsceneLength[i] = readShort();
                    byte actorCount = readByteValue();
                    cutsceneActorCount[i] = actorCount;
                    cutsceneActors[i] = new short[actorCount];
                    cutsceneScripts[i] = new byte[actorCount][];
                    for (int j = 0; j < actorCount; j++) {
                        cutsceneActors[i][j] = readShort();
                        byte steps = readByteValue();
                        cutsceneScripts[i][j] = new byte[steps * 8];
                        readFully(cutsceneScripts[i][j]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                if (runnerLevel) {
                    segmentCount = readShort();
                    segmentData = new byte[segmentCount * 6];
                    readFully(segmentData);
                }
                loadProgress = 81;
            } else if (loadProgress < 82) {
                // loadIndex now holds the string table tag, which the next step reads.
                loadIndex = readByteValue();
                storyIndex = readByteValue();
                setDataStream(null);
                loadProgress = 82;
            } else if (loadProgress < 86) {
                // A negative tag means the level has no own strings.
                if (loadIndex >= 0) {
                    levelStrings = readStringTable(loadIndex);
                }
                loadProgress = 86;
            } else if (loadProgress < 88) {
                // Keeps the untouched objects for full restarts.
                System.arraycopy(objectData, 0, initialObjectData, 0, objectData.length);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                rewindAnimations(160);
                Animation.setClock(1, 120);
                Animation.setClock(2, -1);
                loadProgress = 100;
            }
            System.gc();
        } catch (Exception e) {}
        return loadProgress;
    }

    static final void rewindAnimations(int time) {
        // Rewinds every group's animation at clock 0, then sets the clock to the given time.
        Animation.setClock(0, 0);
        for (int i = 0; i < groupCount; i++) {
            resetSpriteGroup(i, false, false);
        }
        Animation.setClock(0, time);
    }

    static final void unloadLevel() {
        // Frees every level-only array and resets cutscene and dialog state, so the next loader
        // starts from nothing.
        releaseLayers();
        objectData = null;
        objectOffset = null;
        objectActor = null;
        objectMask = null;
        segmentData = null;
        cutsceneLength = null;
        cutsceneActorCount = null;
        cutsceneActors = null;
        cutsceneScripts = null;
        cutsceneIndex = -1;
        cutsceneFrame = -1;
        cutsceneObject = -1;
        letterbox = false;
        levelStrings = null;
        dialogText = null;
        levelScript = null;
        dialogImage = null;
        Animation.cache = null;
        Animation.setClock(0, 0);
        Animation.setClock(1, 0);
        Animation.setClock(2, -1);
        // Frees the level-only sprite groups in reverse order.
        for (int i = groupCount - 1; i >= 0; i--) {
            resetSpriteGroup(i, false, true);
        }
        System.gc();
        rewindAnimations(200);
    }

    // Releases a level-specific sprite group, or rewinds its animation.
    static final void resetSpriteGroup(int group, boolean skipRewind, boolean release) {
        Sprite sprite;
        if ((sprite = sprites[group]) == null) {
            return;
        }
        if (release) {
            // Only level-specific groups (firstLevelGroup and above) are freed; start-up groups
            // stay loaded across levels.
            if (group >= firstLevelGroup) {
                sprites[group] = null;
                animations[group] = null;
                frameImages[group] = null;
            }
        } else if (sprite.animation != null && !skipRewind) {
            animations[group].prepare(0, -1);
        }
    }

    /** One step of the story loader; returns the progress in percent. */
    static final int loadStoryStep(int story) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                loadProgress = 1;
            } else if (loadProgress < 50) {
                // "/st" holds a string table tag, then the script length in pairs, then the byte
                // pairs.
                setDataStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
                readChunkTable();
                skipBytes(chunkOffsets[story]);
                loadIndex = readByteValue();
                levelScript = new byte[readShort() << 1];
                readFully(levelScript);
                setDataStream(null);
                loadProgress = 50;
            } else if (loadProgress < 88) {
                levelStrings = readStringTable(loadIndex);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadProgress = 100;
            }
        } catch (Exception e) {}
        return loadProgress;
    }

    // A chunk is either a paletted image with variants or a plain PNG.
    static final void loadSpriteImages(int group, int chunk) throws Exception {
        // A non-zero first byte marks a packed palette image. The rest of the chunk, after its
        // 8-byte prefix, is the image data.
        if (readByteValue() != 0) {
            byte[] data;
            readFully(data = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk] - 1]);
            byte[] image = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk] - 1 - 8];
            System.arraycopy(data, 8, image, 0, data.length - 8);
            // These groups get extra palette variants: the groups of types 40, 0, 11 and 19 get
            // two, and type 24 gets four.
            if (group == spriteIdx[40]) {
                frameImages[group] = new Image[2];
                frameImages[group][0] = decodeImageVariant(image, 0, 0);
                frameImages[group][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            if (group == spriteIdx[0]) {
                frameImages[group] = new Image[2];
                frameImages[group][0] = decodeImageVariant(image, 0, 0);
                frameImages[group][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            if (group == spriteIdx[24]) {
                frameImages[group] = new Image[4];
                frameImages[group][0] = decodeImageVariant(image, 0, 0);
                frameImages[group][1] = decodeImageVariant(image, 0, 1);
                frameImages[group][2] = decodeImageVariant(image, 0, 2);
                frameImages[group][3] = decodeImageVariant(image, 0, 3);
                return;
            }
            if (group == spriteIdx[11]) {
                frameImages[group] = new Image[2];
                frameImages[group][0] = decodeImageVariant(image, 0, 0);
                frameImages[group][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            if (group == spriteIdx[19]) {
                frameImages[group] = new Image[2];
                frameImages[group][0] = decodeImageVariant(image, 0, 0);
                frameImages[group][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            frameImages[group] = new Image[1];
            frameImages[group][0] = decodeImageVariant(image, 0, 0);
            return;
        }
        byte[] data;
        // A plain chunk is a whole image file after the flag byte.
        readFully(data = new byte[chunkOffsets[chunk + 1] - chunkOffsets[chunk] - 1]);
        frameImages[group] = new Image[1];
        frameImages[group][0] = Image.createImage(data, 0, data.length);
    }

    static final void resetInput() {
        // Clears held keys and the queue, so presses made before a screen change do not carry
        // over.
        keysHeld = 0;
        keysNew = 0;
        keysDoubleTap = 0;
        lastPress = 0;
        framesSincePress = 0;
        keysQueued = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        keyQueueOut = 0;
        keyQueueIn = 0;
    }

    static final boolean queueKeys(int keys) {
        // When the queue is full the new state is dropped, and false tells the caller.
        if ((keyQueueIn + 1) % 6 == keyQueueOut) {
            return false;
        }
        keyQueue[keyQueueIn] = keys;
        keyQueueIn = (keyQueueIn + 1) % 6;
        return true;
    }

    static final int dequeueKeys() {
        if (keyQueueIn == keyQueueOut) {
            // An empty queue repeats the live state, so held keys stay held.
            return keysQueued;
        }
        int keys = keyQueue[keyQueueOut];
        keyQueueOut = (keyQueueOut + 1) % 6;
        return keys;
    }

    // Takes the next key state; a second press within 4 frames counts as a double tap.
    static final void updateKeys() {
        int keys = dequeueKeys();
        // New presses are bits set now but not in the previous frame.
        keysNew = ~keysHeld & keys;
        keysHeld = keys;
        framesSincePress++;
        if (keysNew != 0) {
            // The same key set pressed again within 4 frames counts as a double tap. For example,
            // a press on frame 0, release on 1 and press on 3 qualifies.
            if (lastPress != 0 && framesSincePress < 4 && lastPress == keysNew) {
                keysDoubleTap = keysNew;
                lastPress = 0;
                return;
            }
            framesSincePress = 0;
            keysDoubleTap = 0;
            lastPress = keysNew;
            return;
        }
        // A double tap is reported for one frame only.
        if (keysDoubleTap != 0) {
            keysDoubleTap = 0;
        }
    }

    static final boolean keyDown(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    static final boolean anyKeyPressed() {
        if (keysNew != 0) {
            return true;
        }
        return false;
    }

    static final boolean keyDoubleTapped(int mask) {
        if ((keysDoubleTap & mask) != 0) {
            return true;
        }
        return false;
    }

    static final boolean keyHit(int mask) {
        if ((keysNew & mask) != 0) {
            return true;
        }
        return false;
    }

    protected final void keyPressed(int keyCode) {
        // Each event queues a snapshot. A press and release inside one frame still appear on
        // consecutive frames.
        keysQueued |= keyMask(keyCode);
        queueKeys(keysQueued);
    }

    protected final void keyReleased(int keyCode) {
        keysQueued &= ~keyMask(keyCode);
        queueKeys(keysQueued);
    }

    static final int keyMask(int keyCode) {
        // Maps key codes to bits. The two soft keys give 4096 and 8192, the select keys give
        // 16384, and the directions give 1 up, 2 down, 4 left and 8 right.
        switch (keyCode) {
            case -7:
            case 21:
                return 4096;
            case -6:
            case 22:
                return 8192;
            case -5:
            case 20:
            case KEY_NUM5:
                return 16384;
            case -4:
            case 5:
            case KEY_NUM6:
                return 8;
            case -3:
            case 2:
            case KEY_NUM4:
                return 4;
            case -2:
            case 6:
            case KEY_NUM8:
                return 2;
            case -1:
            case 1:
            case KEY_NUM2:
                return 1;
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM3:
                return 64;
            case KEY_NUM7:
                return 256;
            case KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    private static void resetActorPool() {
        activeCount = 0;
        for (int i = 0; i < 50; i++) {
            // Every slot is chained into one free list, 0 to 49, and the active list is empty.
            actorNext[i] = i + 1;
            actorPrev[i] = i - 1;
            actors[i].slot = -1;
        }
        actorPrev[0] = -1;
        actorNext[49] = -1;
        activeHead = -1;
        freeHead = 0;
    }

    static final void startLevel() {
        // The setup of a normal level comes before objects are spawned.
        if (!runnerLevel) {
            Actor.prepareLevel();
        }
        if (runnerLevel) {
            worldOffsetY = -24;
        } else {
            worldOffsetY = 13;
        }
        if (endlessMode) {
            endlessTicks = 0;
            timeLeft = 300;
            killCount = 0;
            hitCount = 0;
            fallCount = 0;
            distanceCounter = 10000;
            bonusCounter = 0;
            Actor.spawnTimer = 0;
            Actor.spawnLevel = 0;
        }
        messageTimer = 0;
        pendingResults = false;
        dialogText = null;
        // powerMode is forced true so that the next call really switches off and installs the
        // normal tile images.
        powerMode = true;
        setPowerMode(false);
        cutsceneIndex = -1;
        cutsceneFrame = -1;
        cutsceneObject = -1;
        cutsceneActor = null;
        letterbox = false;
        panelDir = 0;
        // Every object loses its actor, and its map cell mask is computed once.
        for (int i = 0; i < objectCount; i++) {
            objectActor[i] = -1;
            getObjectBounds(i, Actor.tmpRect);
            objectMask[i] = cellMask(Actor.tmpRect);
        }
        worldVisible = true;
        // The hero spawns first, into the free slot 0.
        spawnObject(heroObject, true);
        hero.activate();
        if (runnerLevel) {
            // In a runner level the hero starts left of the screen. Bit 0x40 of levelFlags picks
            // the lane: y 131 for lane 1, otherwise y 148.
            hero.x = -hero.getAttr((short) 8215) << 8;
            hero.y = 114 + ((levelFlags & 0x40) != 0 ? 1 : 2) * 17 << 8;
        }
        // The camera snaps to its target and the whole visible tile window is rendered.
        updateCamera(false);
        scrollLayers(camX, camY, true);
        tickCount = 0;
        setPowerMode(false);
        if (!runnerLevel) {
            redrawNeeded = true;
        }
        // One world update spawns the objects in view before the first frame.
        updateWorld();
        System.gc();
    }

    static final void saveCheckpoint() {
        if (runnerLevel) {
            checkpointState[0] = (short) leftSegmentX;
            checkpointState[1] = (short) leftSegmentX;
            checkpointState[2] = (short) rightSegmentX;
            checkpointState[3] = (short) leftSegment;
            checkpointState[4] = (short) leftSegment;
            checkpointState[5] = (short) rightSegment;
            checkpointState[6] = (short) rightSegment;
            checkpointState[7] = (short) rightSegmentX;
            checkpointState[9] = (short) gapStart;
            checkpointState[10] = (short) gapEnd;
        }
        // Counters saved with the checkpoint, restored by resetLevelState(0).
        checkpointState[20] = (short) resultStats[3];
        checkpointState[21] = (short) resultStats[2];
        checkpointState[22] = (short) Hero.powerUp;
        checkpointState[23] = (short) Hero.coins;
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            actors[slot].clearFlags(-2147483646);
            actors[slot].setAttr((short) 16385, actors[slot].flags & 0x300000ff);
        }
        // Object state is copied as it stands now.
        System.arraycopy(objectData, 0, checkpointData, 0, objectData.length);
    }

    /**
     * Resets the level state.
     * @param fromStart 0 restores the last checkpoint, other values restart the level
     */
    static final void resetLevelState(int fromStart) {
        resetActorPool();
        if (fromStart == 0) {
            // Restores the objects and counters saved at the last checkpoint.
            System.arraycopy(checkpointData, 0, objectData, 0, objectData.length);
            if (runnerLevel) {
                leftSegmentX = checkpointState[0];
                rightSegmentX = checkpointState[1];
                spawnSegmentX = checkpointState[2];
                leftSegment = checkpointState[3];
                rightSegment = checkpointState[4];
                spawnSegment = checkpointState[5];
                propSegment = checkpointState[6];
                propSegmentX = checkpointState[7];
                gapStart = checkpointState[9];
                gapEnd = checkpointState[10];
                // A runner restart from a checkpoint always scrolls at the base speed.
                scrollSpeed = -1024;
            }
            resultStats[3] = checkpointState[20];
            resultStats[2] = checkpointState[21];
            Hero.powerUp = checkpointState[22];
            Hero.coins = checkpointState[23];
            return;
        }
        System.arraycopy(initialObjectData, 0, objectData, 0, objectData.length);
        if (runnerLevel) {
            leftSegmentX = 0;
            rightSegmentX = 0;
            spawnSegmentX = 0;
            leftSegment = -1;
            rightSegment = -1;
            spawnSegment = -1;
            propSegmentX = 0;
            propSegment = -1;
            gapStart = 0;
            gapEnd = -1;
            scrollSpeed = -1024;
        }
        triesUsed = 0;
        // The level clock restarts here.
        pausedTime = System.currentTimeMillis();
        resultStats[3] = 0;
        resultStats[2] = 0;
        Hero.powerUp = 0;
        Hero.coins = 0;
        // Saving right away means a retry before any checkpoint returns to the start.
        saveCheckpoint();
    }

    static final void updateWorld() {
        tickCount++;
        // Endless timing runs only outside cutscenes, one tick per call.
        if (endlessMode && cutsceneIndex < 0) {
            endlessTicks++;
            distanceCounter++;
            timeLeft--;
            // Running out of time ends the run. In endless mode setScreen turns this into the
            // results.
            if (timeLeft <= 0) {
                setScreen(24);
                return;
            }
        }
        // Power mode switches off after 60 ticks.
        if (powerMode) {
            powerTicks++;
            if (powerTicks >= 60) {
                setPowerMode(false);
            }
        }
        if (runnerLevel && updateRunner()) {
            return;
        }
        // Cell mask of the view, used as a cheap first test against each object's mask.
        long viewMask = cellMask(viewRect);
        // objects entering the view get an actor, objects leaving it lose theirs
        for (int i = objectCount - 1; i >= 0; i--) {
            short flags = objectData[1 + objectOffset[i]];
            boolean inView;
            boolean outOfView;
            if (runnerLevel) {
                // Runner objects scroll with the ground, by whole pixels.
                objectData[4 + objectOffset[i]] += scrollSpeed >> 8;
                objectData[6 + objectOffset[i]] += scrollSpeed >> 8;
                objectData[8 + objectOffset[i]] += scrollSpeed >> 8;
                // Runner objects in view get actors, but they never lose them here.
                inView = i == heroObject || rectsOverlap(viewRect, getObjectBounds(i, Actor.tmpRect));
                outOfView = false;
            } else {
                // Objects with flag 4 are always active. For others, the cell test comes before
                // the rectangle test.
                inView = (flags & 4) == 4
                        || ((objectMask[i] & viewMask) != 0L && rectsOverlap(viewRect, getObjectBounds(i, Actor.tmpRect)));
                outOfView = !inView;
            }
            short actorSlot = objectActor[i];
            Actor actor;
            if (inView && actorSlot < 0 && (actor = spawnObject(i, false)) != null) {
                actor.activate();
            }
            if (outOfView) {
                Actor old;
                if (actorSlot >= 0 && (old = releaseActor(actorSlot)) != null) {
                    old.deactivate();
                }
                // Objects with both bits 0x12 lose bit 2 when they leave the view.
                if ((flags & 0x12) == 0x12) {
                    setObjectAttr(i, (short) 16385, flags & ~2);
                }
            }
        }
        // Scripted actors run their cutscene step instead of their own behaviour.
        boolean scripted = cutsceneFrame >= 0 && cutsceneIndex >= 0;
        // The next slot is read before the actor runs.
        for (int slot = activeHead; slot >= 0; slot = drawCursor) {
            drawCursor = actorNext[slot];
            Actor actor = actors[slot];
            actor.tick();
            if (scripted && actor.scriptIndex >= 0) {
                actor.runScript();
            } else {
                if ((spriteFlagsB[actor.type] & 0x10) != 0) {
                    setCollisionActor(actor);
                }
                actor.act();
            }
        }
        if (cutsceneIndex >= 0) {
            // A cutscene requested during the last tick starts here.
            if (cutsceneFrame < 0) {
                startCutscene();
            } else {
                // Power mode slows cutscenes to one frame per 3 ticks.
                if (powerMode) {
                    cutsceneTicks++;
                    if (cutsceneTicks % 3 == 0) {
                        cutsceneFrame++;
                    }
                } else {
                    cutsceneTicks += 3;
                    cutsceneFrame++;
                }
                if (cutsceneFrame >= cutsceneLength[cutsceneIndex]) {
                    endCutscene();
                } else {
                    // An actor attribute of 2 keeps the normal camera; otherwise the camera
                    // follows the cutscene actor.
                    if (cutsceneActor.getAttr((short) 16394) == 2) {
                        updateCamera(true);
                    } else {
                        camTargetX = cutsceneActor.x >> 8;
                        camTargetY = cutsceneActor.y >> 8;
                        // The camera moves smoothly on script step 0 and snaps on later steps.
                        if (cutsceneActor.scriptStep == 0) {
                            updateCamera(true);
                        } else {
                            updateCamera(false);
                        }
                    }
                    // In state 3, a key press turns the actor, and any key other than down ends
                    // the cutscene.
                    if (cutsceneActor.state == 3 && anyKeyPressed()) {
                        cutsceneActor.setFacing(-1);
                        if (!keyHit(2)) {
                            endCutscene();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }
        // Renders the tiles the camera move has revealed.
        scrollLayers(camX, camY, fullRedraw);
        fullRedraw = false;
        // Collects garbage every 128 ticks.
        if ((tickCount & 0x7f) == 127) {
            System.gc();
        }
    }

    static final void endLevel() {
        // Endless runs have no next level.
        if (endlessMode) {
            return;
        }
        levelIndex++;
        // Finishing the level before the last index unlocks everything and shows the credits.
        // Otherwise the next level is unlocked and loaded.
        if (levelIndex == levelCount - 1) {
            if (maxLevelUnlocked < levelCount - 1) {
                maxLevelUnlocked = levelCount - 1;
            }
            currentLevel = 0;
            setScreen(6);
        } else {
            currentLevel = levelIndex;
            if (maxLevelUnlocked < levelIndex + 1) {
                maxLevelUnlocked = levelIndex + 1;
            }
            setScreen(9);
        }
        saveScores();
    }

    static final void showMessage(int id) {
        messageId = id;
        messageTimer = 20;
    }

    // Draws the background and the visible actors sorted by depth.
    static final void drawWorld(Graphics graphics) {
        if (shaking) {
            // Runner levels shift down on odd shakeTicks. Other levels alternate the offset's sign
            // every frame.
            if (runnerLevel) {
                graphics.translate(0, (shakeTicks & 1) != 0 ? shakeOffset : 0);
            } else {
                graphics.translate(0, shakeOffset);
                shakeOffset = -shakeOffset;
            }
        }
        drawBackground(graphics, camX, camY);
        int head = -1;
        // Insertion-sorts actors with a non-negative depth and the visible flag bits into
        // actorDraw, by ascending depth. An actor goes before existing ones of equal depth.
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            int depth;
            if ((depth = actors[slot].depth) >= 0 && actors[slot].hasFlags(-2147483640)) {
                int next = head;
                int prev = -1;
                for (; next >= 0 && actors[next].depth < depth; next = actorDraw[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    head = slot;
                } else {
                    actorDraw[prev] = slot;
                }
                actorDraw[slot] = next;
            }
        }
        // Draws from the smallest depth up, so deeper values end up on top.
        drawCursor = head;
        while (drawCursor >= 0) {
            actors[drawCursor].draw(graphics);
            drawCursor = actorDraw[drawCursor];
        }
        if (shaking) {
            if (runnerLevel) {
                graphics.translate(0, (shakeTicks & 1) != 0 ? -shakeOffset : 0);
            } else {
                graphics.translate(0, shakeOffset);
            }
            // The shake stops once shakeTicks has counted down past 0.
            if (shakeTicks-- == 0) {
                shaking = false;
            }
            redrawNeeded = true;
        }
    }

    static final void setCameraTarget(int x, int y) {
        camTargetX = x;
        camTargetY = y;
    }

    // Moves the camera towards its target, by at most 30 pixels per axis when smooth.
    static final void updateCamera(boolean smooth) {
        if (runnerLevel) {
            camY = 0;
            camX = 0;
        } else {
            int targetX;
            // The target is turned into a top-left corner and clamped inside layer 1, leaving the
            // 128 by 115 view within the map.
            if ((targetX = camTargetX - 64) < 0) {
                targetX = 0;
            }
            if (targetX >= layerPixelW[1] - 128) {
                targetX = layerPixelW[1] - 128 - 1;
            }
            int targetY;
            if ((targetY = camTargetY - 57) < 0) {
                targetY = 0;
            }
            if (targetY >= layerPixelH[1] - 115) {
                targetY = layerPixelH[1] - 115 - 1;
            }
            if (smooth) {
                int dx = targetX - camX;
                int dy = targetY - camY;
                int ax = dx >= 0 ? dx : -dx;
                int ay = dy >= 0 ? dy : -dy;
                // Caps the longer axis at 30 and scales the other by the slope, then moves half of
                // that. For example, dx 100 and dy 20 become 30 and 5, and the camera moves 15 and
                // 2.
                if (ax > ay) {
                    if (ax > 30) {
                        int slope = (dy << 8) / dx;
                        dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                    }
                } else if (ax < ay && ay > 30) {
                    int slope = (dx << 8) / dy;
                    dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
                }
                camX += dx / 2;
                camY += dy / 2;
            } else {
                // Snapping also re-centres the target on the clamped view.
                camX = targetX;
                camY = targetY;
                camTargetX = targetX + 64;
                camTargetY = targetY + 57;
            }
        }
        // viewRect always follows the camera. Runner levels keep it at (0, 0).
        viewRect[0] = (short) camX;
        viewRect[1] = (short) camY;
        viewRect[2] = (short) (camX + 128);
        viewRect[3] = (short) (camY + 115);
    }

    static final int findCutscene(int object) {
        // Returns the first cutscene that lists the object, or -1.
        for (int i = 0; i < cutsceneCount; i++) {
            for (int j = 0; j < cutsceneActorCount[i]; j++) {
                if (cutsceneActors[i][j] == object) {
                    return i;
                }
            }
        }
        return -1;
    }

    static final void startCutscene() {
        setPowerMode(false);
        // Clears every actor's script, then binds the cutscene's actors to their script indexes.
        // Actors whose objects are out of view are spawned.
        for (int slot = activeHead; slot >= 0; slot = actorNext[slot]) {
            actors[slot].scriptIndex = -1;
        }
        cutsceneFrame = 0;
        cutsceneTicks = 0;
        for (int i = 0; i < cutsceneActorCount[cutsceneIndex]; i++) {
            Actor actor = getObjectActor(cutsceneActors[cutsceneIndex][i]);
            actor.scriptIndex = i;
            actor.scriptStep = 0;
            actor.runScript();
        }
        // A scripted hero drops its target.
        if (hero.scriptIndex >= 0) {
            Hero.target = null;
        }
        dialogText = null;
        // Cutscene kinds 0 and 3 show the letterbox.
        if (cutsceneActor.getAttr((short) 16394) == 0 || cutsceneActor.getAttr((short) 16394) == 3) {
            letterbox = true;
        }
    }

    static final void endCutscene() {
        cutsceneIndex = -1;
        cutsceneFrame = -1;
        short slot;
        // The actor of the object that triggered the cutscene is deactivated.
        if ((slot = objectActor[cutsceneObject]) >= 0) {
            actors[slot].setActive(false);
        }
        cutsceneObject = -1;
        cutsceneActor = null;
        letterbox = false;
        dialogText = null;
        if (hero.scriptIndex >= 0) {
            int state;
            // A scripted hero returns to an action matching its state, and its flags keep only the
            // bits in the mask before new flags are set.
            if ((state = hero.state) == 1 || state == 2 || state == 3) {
                hero.setAction(state == 2 ? 1 : 0);
                hero.setFacing(hero.facing);
                hero.refreshAnimation();
            }
            if (state == 4 || state == 5) {
                hero.setAction(2);
                hero.refreshAnimation();
            }
            if (state == 121) {
                hero.setAction(36);
                hero.refreshAnimation();
            }
            hero.flags &= 0x300000ff;
            hero.setFlags(1107296256);
        }
        redrawNeeded = true;
    }

    static final void skipCutscene() {
        // Runs the world without drawing until the cutscene ends.
        while (cutsceneIndex >= 0 && cutsceneFrame >= 0) {
            updateWorld();
        }
    }

    static final void setCutsceneFlag(boolean flag) {
        cutsceneFlag = flag;
    }

    static final void setPowerMode(boolean on) {
        if (powerMode == on) {
            return;
        }
        powerMode = on;
        powerTicks = 0;
        if (on) {
            // Turning power mode on spawns 5 sparks and redraws the HUD.
            for (int i = 0; i < 5; i++) {
                Actor.spawnSpark();
            }
            redrawNeeded = true;
        }
        // tile sets: 0 normal, 1 power mode, 2 the alternate set of levels 7 and 8
        for (int i = 0; i < 2; i++) {
            // Variant 1 in power mode, variant 2 on level indexes 7 and 8, and variant 0
            // otherwise, for layers 0 and 1.
            int set = on ? 1 : levelIndex != 7 && levelIndex != 8 ? 0 : 2;
            tileImages[i] = tileImageSets[i][set];
        }
        // The back buffer is fully redrawn with the new tile images.
        fullRedraw = true;
    }

    // Streams the runner level's segments in from the right and scrolls them.
    static final boolean updateRunner() {
        // When a segment's end scrolls past the left edge, the cursor moves on. A segment with bit
        // 0x80 saves a checkpoint. Endless mode wraps to segment 0.
        while (leftSegmentX <= camX) {
            leftSegment++;
            if (endlessMode && leftSegment == segmentCount) {
                leftSegment = 0;
            }
            int entry = leftSegment * 6;
            int kind = segmentData[entry + 0] & 0xf;
            leftSegmentX += layerPixelW[kind];
            if ((segmentData[entry + 0] & 0x80) != 0) {
                saveCheckpoint();
            }
        }
        // Each segment entering on the right may add a row of 4 coins. For example, a 160-pixel
        // layer 2 spaces them 32 pixels apart starting 48 pixels in, each 4 pixels higher for a
        // rising lane.
        while (rightSegmentX < camX + 128) {
            rightSegment++;
            if (endlessMode && rightSegment == segmentCount) {
                rightSegment = 0;
            }
            int entry = rightSegment * 6;
            int kind = segmentData[entry + 0] & 0xf;
            byte lane;
            if ((lane = segmentData[entry + 4]) >= 0) {
                int y = 120 + laneRow[lane] * 17;
                int dy = laneShift[lane] * 17 / 4;
                int spacing = layerPixelW[2] / 5;
                int x = rightSegmentX + spacing / 2;
                for (int i = 0; i < 4; i++) {
                    x += spacing;
                    y += dy;
                    Actor.spawn(7, 26, x << 8, y << 8, false);
                }
            }
            rightSegmentX += layerPixelW[kind];
        }
        while (spawnSegmentX < camX + 128 + 150) {
            // Normal levels stop spawning after the last segment; endless mode wraps.
            if (spawnSegment >= segmentCount - 1) {
                if (!endlessMode) {
                    break;
                }
                spawnSegment = -1;
            }
            spawnSegment++;
            int entry = spawnSegment * 6;
            int kind = segmentData[entry + 0] & 0xf;
            spawnSegmentX += layerPixelW[kind];
            byte lane;
            if ((lane = segmentData[entry + 5]) >= 0) {
                // The enemy is placed back along its own velocity. travelTicks is how long the
                // ground takes to reach the hero, so after that many ticks the enemy arrives at x
                // 64 on its lane.
                Actor actor = Actor.spawn(14, 31, 0, 114 + lane * 17 << 8, false);
                actor.depth = actor.y + 10;
                actor.x = spawnSegmentX - layerPixelW[kind] / 2 << 8;
                actor.travelTicks = (hero.x - actor.x) / scrollSpeed;
                actor.x = 16384 - actor.vx * actor.travelTicks;
                actor.y -= actor.vy * actor.travelTicks;
            }
            // Kinds 9, 10 and 11 set the gap bounds in the ground.
            if (kind == 9) {
                gapStart = spawnSegmentX - 100;
                gapEnd = spawnSegmentX;
                hero.setAttr((short) 8194, -1);
                continue;
            }
            if (kind == 10) {
                gapEnd = spawnSegmentX;
                continue;
            }
            if (kind == 11) {
                gapEnd = spawnSegmentX - layerPixelW[kind] + 100;
            }
        }
        while (propSegmentX < camX + 128 + 100) {
            if (propSegment >= segmentCount - 1) {
                if (!endlessMode) {
                    break;
                }
                propSegment = -1;
            }
            propSegment++;
            int entry = propSegment * 6;
            int kind = segmentData[entry + 0] & 0xf;
            propSegmentX += layerPixelW[kind];
            if (kind == 8) {
                // Kind 8 adds a prop at y 131 that moves with the ground.
                Actor actor = Actor.spawn(36, -1, 0, 33536, false);
                actor.x = propSegmentX - layerPixelW[kind] << 8;
                actor.vx = scrollSpeed;
            }
        }
        // Every cursor and the gap bound move with the ground, 4 pixels left per tick at the base
        // speed.
        leftSegmentX += scrollSpeed >> 8;
        rightSegmentX += scrollSpeed >> 8;
        spawnSegmentX += scrollSpeed >> 8;
        propSegmentX += scrollSpeed >> 8;
        gapStart += scrollSpeed >> 8;
        gapEnd += scrollSpeed >> 8;
        return false;
    }

    static final void drawRunnerGround(Graphics graphics) {
        int x = leftSegmentX;
        // Draws from the left segment to one past the right one. When the right cursor has wrapped
        // in endless mode, segmentCount is added and the index is taken modulo segmentCount.
        for (int segment = leftSegment; segment <= (rightSegment >= leftSegment ? rightSegment : rightSegment + segmentCount) + 1; segment++) {
            int entry = segment % segmentCount * 6;
            int kind = segmentData[entry + 0] & 0xf;
            if (segment == leftSegment) {
                // The left cursor holds its segment's end, so the first segment starts one width
                // earlier.
                x -= layerPixelW[kind];
            }
            if (x < 128 && x + layerPixelW[kind] >= 0) {
                drawRunnerSegment(graphics, kind, x);
            }
            x += layerPixelW[kind];
        }
    }

    // Repeats every scrolling layer across the screen width.
    static final void drawRunnerLayers(Graphics graphics) {
        for (int i = 0; i < layerCount; i++) {
            if (tileLayers[i] != null && layerScrolls[i]) {
                int x = layerX[i];
                int width = layerPixelW[i];
                // Starts one width left of the screen so the repeats cover x 0.
                if (x > 0) {
                    x -= width;
                }
                if (tileLayers[i] != null) {
                    for (; x < 128; x += width) {
                        if (x + width >= 0) {
                            tileLayers[i].setPosition(x, layerY[i]);
                            tileLayers[i].paint(graphics);
                        }
                    }
                }
            }
        }
    }

    static final void drawRunnerSegment(Graphics graphics, int layer, int x) {
        // The segment kind is the layer drawn.
        tileLayers[layer].setPosition(x, layerY[layer]);
        tileLayers[layer].paint(graphics);
    }

    /**
     * Ground test of an actor in a runner level.
     * @return 0 in the air, 1 against a wall, 2 on the ground, 3 over a gap
     */
    static final int checkRunnerCollision(Actor actor) {
        short[] bounds = Actor.boundsRect;
        actor.getBounds(1, bounds);
        // Tests the box where the actor will be after its next move.
        moveRect(bounds, actor.vx >> 8, actor.vy >> 8);
        // At y 152 or below counts as ground.
        if (bounds[3] >= 152) {
            return 2;
        }
        int x = leftSegmentX;
        // In endless mode the right cursor may have wrapped below the left one, as in
        // drawRunnerGround.
        for (int segment = leftSegment; segment <= (rightSegment >= leftSegment ? rightSegment : rightSegment + segmentCount); segment++) {
            int kind = segmentData[segment % segmentCount * 6 + 0] & 0xf;
            if (segment == leftSegment) {
                x -= layerPixelW[kind];
            }
            int end = x + layerPixelW[kind];
            // Overlapping a segment with the box top above its floor is ground within 4 pixels of
            // the floor, and a wall beyond that.
            if (bounds[2] > x && bounds[0] < end && bounds[1] < layerFloor[kind]) {
                if (Math.abs(bounds[1] - layerFloor[kind]) > 4) {
                    return 1;
                }
                return 2;
            }
            x = end;
        }
        // The gap is a band from y 118 to 135. Hitting it within 8 pixels of its left edge counts
        // as a wall.
        Actor.tmpRect[0] = (short) gapStart;
        Actor.tmpRect[1] = 118;
        Actor.tmpRect[2] = (short) gapEnd;
        Actor.tmpRect[3] = 135;
        if (gapEnd > 0 && rectsOverlap(bounds, Actor.tmpRect)) {
            if (bounds[2] - Actor.tmpRect[0] < 8) {
                return 1;
            }
            return 3;
        }
        return 0;
    }

    // Takes an actor from the free list and links it into the active list.
    static final Actor spawnObject(int object, boolean persistent) {
        short slot;
        // A full pool returns null.
        if ((slot = (short) freeHead) < 0) {
            return null;
        }
        // init may refuse an object, in which case the slot stays free.
        if (actors[slot].init(slot, object, persistent)) {
            if (object >= 0) {
                objectActor[object] = slot;
            }
            freeHead = actorNext[slot];
            if (freeHead >= 0) {
                actorPrev[freeHead] = -1;
            }
            // The new actor goes to the head of the active list.
            actorNext[slot] = activeHead;
            if (activeHead >= 0) {
                actorPrev[activeHead] = slot;
            }
            activeHead = slot;
            activeCount++;
            return actors[slot];
        }
        return null;
    }

    // Unlinks an actor from the active list and returns it to the free list.
    static final Actor releaseActor(int slot) {
        int object = actors[slot].objectIndex;
        // release may refuse, in which case the actor stays active and null is returned.
        if (actors[slot].release()) {
            if (object >= 0) {
                objectActor[object] = -1;
            }
            // Unlinks the slot from the active list, then pushes it on the free list.
            if (actorPrev[slot] >= 0) {
                actorNext[actorPrev[slot]] = actorNext[slot];
            } else {
                activeHead = actorNext[slot];
            }
            if (actorNext[slot] >= 0) {
                actorPrev[actorNext[slot]] = actorPrev[slot];
            }
            actorPrev[slot] = -1;
            actorNext[slot] = freeHead;
            if (freeHead >= 0) {
                actorPrev[freeHead] = slot;
            }
            freeHead = slot;
            activeCount--;
            return actors[slot];
        }
        return null;
    }

    static final Actor getObjectActor(int object) {
        // Spawns the object's actor on demand. A free slot is needed here.
        if (objectActor[object] < 0) {
            Actor actor = spawnObject(object, true);
            actor.activate();
        }
        return actors[objectActor[object]];
    }

    static final short[] getObjectBounds(int object, short[] rect) {
        // Shorts 6 to 9 of the record are the rectangle.
        System.arraycopy(objectData, objectOffset[object] + 6, rect, 0, 4);
        return rect;
    }

    // Attribute ids with bit 0x4000 live in the object data, others in the actor.
    static final void setObjectAttr(int object, short attr, int value) {
        if ((attr & 0x4000) == 0x4000) {
            // The low byte of the attribute id is an index into the object record or the actor's
            // attrs.
            objectData[(attr & 0xff) + objectOffset[object]] = (short) value;
            return;
        }
        actors[objectActor[object]].attrs[attr & 0xff] = (short) value;
    }

    // Bit mask of the 256-pixel map cells covered by a rectangle.
    static final long cellMask(short[] rect) {
        // Runner levels mark every cell.
        if (runnerLevel) {
            return -1L;
        }
        long mask = 0L;
        // Layer 1 is split into 256-pixel cells. Columns times rows must fit in 64 bits.
        int maxCol = layerPixelW[1] - 1 >> 8;
        int maxRow = layerPixelH[1] - 1 >> 8;
        int right;
        if ((right = rect[2] >> 8) > maxCol) {
            right = maxCol;
        }
        int bottom;
        if ((bottom = rect[3] >> 8) > maxRow) {
            bottom = maxRow;
        }
        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }
        // For example, a 1024 by 512 map has 4 columns and 2 rows, and a rectangle from x 300 to
        // 600 in row 0 gives bits 1 and 2, mask 6.
        int stride = maxCol + 1;
        long rowBit = 1L << top * stride;
        for (; top <= bottom; top++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    static final void initGraphics() {
        bufW = 136;
        bufH = 128;
        // The buffer is 17 by 16 tiles, one column and one row more than the view needs.
        backBuffer = Image.createImage(bufW, bufH);
        backGfx = backBuffer.getGraphics();
    }

    static final void releaseLayers() {
        layerW = null;
        layerH = null;
        layerPixelW = null;
        layerPixelH = null;
        layerScrolls = null;
        layerX = null;
        layerY = null;
        layerSpeed = null;
        layerFloor = null;
        layerExtra = null;
        layerData = null;
        tilesPerRow = null;
        layerTileSet = null;
        tileData = null;
        tileImages = null;
        tileImageSets = null;
        tileSprites = null;
        tileLayers = null;
    }

    // Renders the tile columns and rows that scrolled into view into the back buffer.
    static final void scrollLayers(int x, int y, boolean full) {
        if (runnerLevel) {
            // Runner layers scroll by their own speed until the last segment appears, and wrap by
            // their width.
            for (int i = 0; i < layerCount; i++) {
                if (layerScrolls[i]) {
                    if (rightSegment < segmentCount - 1) {
                        layerX[i] += layerSpeed[i];
                    }
                    if (layerX[i] + layerPixelW[i] <= 0) {
                        layerX[i] += layerPixelW[i];
                    }
                }
            }
            return;
        }
        int left;
        // The window covers 17 columns and 16 rows of tiles from the camera's tile.
        int right = (left = x / 8) + 16;
        int top;
        int bottom = (top = y / 8) + 14 + 1;
        if (full) {
            renderTiles(left, top, right, bottom);
            redrawLeft = left;
            redrawTop = top;
            redrawRight = right;
            redrawBottom = bottom;
        }
        // After a horizontal move, only the new columns are rendered. For example, moving from x
        // 80 to 88 renders column 27 alone.
        if (redrawLeft != left || redrawRight != right) {
            int from;
            int to;
            if (redrawLeft < left) {
                from = redrawRight + 1;
                to = right;
            } else {
                from = left;
                to = redrawLeft - 1;
            }
            renderTiles(from, top, to, bottom);
            redrawLeft = left;
            redrawRight = right;
        }
        // Vertical moves render the new rows across the new column range.
        if (redrawTop != top || redrawBottom != bottom) {
            int from;
            int to;
            if (redrawTop < top) {
                from = redrawBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = redrawTop - 1;
            }
            renderTiles(left, from, right, to);
            redrawTop = top;
            redrawBottom = bottom;
        }
    }

    // Copies the visible part of the wrapping back buffer to the screen.
    static final void drawBackground(Graphics graphics, int x, int y) {
        // A hidden world is drawn as a black area.
        if (!worldVisible) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 128, 115);
            graphics.fillRect(0, 0, 128, 115);
            return;
        }
        if (runnerLevel) {
            graphics.setClip(0, 0, 128, 152);
            drawRunnerLayers(graphics);
            if (runnerLevel) {
                drawRunnerGround(graphics);
            }
            return;
        }
        // The view wraps in the buffer. Each axis that crosses the buffer edge splits the copy,
        // giving up to four blits; for example, x 130 copies 6 columns from 130 and 122 from 0.
        int left = x % bufW;
        int top = y % bufH;
        int right = (x + 128) % bufW;
        int bottom = (y + 115) % bufH;
        if (right > left) {
            if (bottom > top) {
                blitBuffer(graphics, left, top, 128, 115, 0, 0);
                return;
            }
            blitBuffer(graphics, left, top, 128, 115 - bottom, 0, 0);
            blitBuffer(graphics, left, 0, 128, bottom, 0, 115 - bottom);
            return;
        }
        if (bottom > top) {
            blitBuffer(graphics, left, top, 128 - right, 115, 0, 0);
            blitBuffer(graphics, 0, top, right, 115, 128 - right, 0);
            return;
        }
        blitBuffer(graphics, left, top, 128 - right, 115 - bottom, 0, 0);
        blitBuffer(graphics, left, 0, 128 - right, bottom, 0, 115 - bottom);
        blitBuffer(graphics, 0, top, right, 115 - bottom, 128 - right, 0);
        blitBuffer(graphics, 0, 0, right, bottom, 128 - right, 115 - bottom);
    }

    // Draws the tiles of a map area into the back buffer; bit 0x80 of a tile mirrors it.
    static final void renderTiles(int left, int top, int right, int bottom) {
        // The range is clamped to the map.
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerW[0]) {
            right = layerW[0] - 1;
        }
        if (bottom >= layerH[0]) {
            bottom = layerH[0] - 1;
        }
        // Buffer positions wrap like the view in drawBackground.
        int bufY = top * 8 % bufH;
        for (int row = top; row <= bottom; row++) {
            int bufX = left * 8 % bufW;
            for (int col = left; col <= right; col++) {
                // The clip is limited to one cell, so drawing the whole tile image at an offset
                // shows only the wanted tile. Layers 2 and 3 are skipped.
                backGfx.setClip(bufX, bufY, 8, 8);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer != 2 && layer != 3) {
                        int cell = layerW[layer] * row + col;
                        int tile = layerData[layer][cell] & 0xff;
                        int transform = 0;
                        if ((tile & 0x80) != 0) {
                            transform = 2;
                        }
                        int index;
                        if ((index = tile & 0x7f) != 127) {
                            // For example, index 13 with 8 tiles per row is taken from (40, 8).
                            int srcY = index / tilesPerRow[layer] * 8;
                            int srcX = index % tilesPerRow[layer] * 8;
                            if (transform == 0) {
                                backGfx.drawImage(tileImages[layer], bufX - srcX, bufY - srcY,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Mirrored tiles use drawRegion with transform 2.
                                backGfx.drawRegion(tileImages[layer], srcX, srcY, 8, 8, transform, bufX, bufY,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                bufX += 8;
                if (bufX >= bufW) {
                    bufX -= bufW;
                }
            }
            bufY += 8;
            if (bufY >= bufH) {
                bufY -= bufH;
            }
        }
    }

    static final void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        // The clip and offset copy one rectangle of the buffer to the screen.
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static final void setCollisionActor(Actor actor) {
        collisionActor = actor;
    }

    static final int resolveCollision(int step) {
        // Pushes the collision actor out of what it overlaps and snaps it to whole pixels, then
        // marks the tiles it covers.
        collisionActor.getBounds(1, Actor.boundsRect);
        Actor.collide(null, Actor.boundsRect, true);
        if (Actor.pushX != 0) {
            collisionActor.x += Actor.pushX;
            collisionActor.x &= ~0xff;
        }
        if (Actor.pushY != 0) {
            collisionActor.y += Actor.pushY;
            collisionActor.y &= ~0xff;
        }
        collisionActor.getBounds(1, Actor.boundsRect);
        Actor.markTiles(Actor.boundsRect, collisionActor.tileFlags(), 0);
        return 0;
    }

    // First layer that uses the same tile set as the given one.
    static final int findSharedTileSet(int layer) {
        int i;
        // Returns the layer itself when no earlier layer uses its tile set.
        for (i = 0; i < layer && layerTileSet[i] != layerTileSet[layer]; i++) {}
        return i;
    }

    private static void drawSparks(Graphics graphics, int x, int y) {
        // The first call fills all 30 sparks with random directions and lives.
        if (sparksReady == 0) {
            sparksReady = 1;
            for (int i = 0; i < 30; i++) {
                int angle = Math.abs(rng.nextInt()) % 256;
                sparkDx[i] = sinScaled(768, angle);
                sparkDy[i] = cosScaled(768, angle);
                sparkLife[i] = Math.abs(rng.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; i++) {
            // An expired spark gets a new direction and a full life of 15.
            sparkLife[i]--;
            if (sparkLife[i] <= 0) {
                int angle = Math.abs(rng.nextInt()) % 256;
                sparkDx[i] = sinScaled(768, angle);
                sparkDy[i] = cosScaled(768, angle);
                sparkLife[i] = 15;
            }
        }
        graphics.setClip(0, 0, 128, 128);
        // Four grey levels, darker for each group of 7 or 8 sparks.
        for (int shade = 0; shade < 4; shade++) {
            graphics.setColor(16777215 - 1118481 * shade);
            for (int i = shade * 30 / 4; i < (shade + 1) * 30 / 4; i++) {
                int life = sparkLife[i];
                // Offset is life times direction. At life 15 and radius 768 that is 45 pixels, so
                // sparks draw in toward the centre as they age.
                int dx = life * sparkDx[i] >> 8;
                int dy = life * sparkDy[i] >> 8;
                graphics.drawLine(x + dx, y + dy, x + dx + (dx >> 1), y + dy + (dy >> 1));
            }
        }
    }

    // Saves or loads the progress record in the "r" record store.
    static final void storeScores(boolean save) {
        RecordStore store = null;
        // Record layout: byte 0 mode, byte 1 maxLevelUnlocked, byte 2 currentLevel, then ints at
        // 3, 7 and 11, then 4 bytes per level.
        int size = 15 + levelCount * 4;
        if (!save) {
            // Loading first sets defaults, so a missing record or a failed read leaves a fresh
            // game.
            mode = 0;
            maxLevelUnlocked = 1;
            currentLevel = 0;
            bestScores = new int[levelCount];
            bestEndless = 0;
            bestLevel = 0;
            for (int i = 0; i < levelCount; i++) {
                bestScores[i] = 0;
            }
            totalScore = 0;
        }
        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("r", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[size];
                data[0] = (byte) mode;
                data[1] = (byte) maxLevelUnlocked;
                data[2] = (byte) currentLevel;
                putInt32(data, 3, bestEndless);
                putInt32(data, 7, bestLevel);
                putInt32(data, 11, totalScore);
                int pos = 15;
                for (int i = 0; i < levelCount; i++) {
                    putInt32(data, pos, bestScores[i]);
                    pos += 4;
                }
                // Only the first record is ever written or read.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            } else if (records.hasNextElement()) {
                byte[] record = store.getRecord(records.nextRecordId());
                mode = record[0];
                maxLevelUnlocked = record[1];
                currentLevel = record[2];
                bestEndless = int32At(record, 3);
                bestLevel = int32At(record, 7);
                // The stored total is ignored and rebuilt from the per-level bests.
                totalScore = 0;
                int pos = 15;
                for (int i = 0; i < levelCount; i++) {
                    bestScores[i] = int32At(record, pos);
                    pos += 4;
                    totalScore += bestScores[i];
                }
            }
            records.destroy();
        } catch (Exception e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    static final void saveScores() {
        storeScores(true);
    }

    static final void loadScores() throws Exception {
        storeScores(false);
    }

    // MIDI tracks are stored back to back in the "/sou" resource.
    final void loadSounds() {
        try {
            setDataStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readChunkTable();
            players = new Player[chunkCount];
            // The last offset is the total size, so the whole resource is read at once.
            byte[] data = new byte[chunkOffsets[chunkCount]];
            int[] offsets = chunkOffsets;
            readFully(data);
            setDataStream(null);
            System.gc();
            for (int i = 0; i < chunkCount; i++) {
                int length;
                // Each non-empty chunk becomes a realized player. Empty chunks leave their entry
                // null.
                if ((length = offsets[i + 1] - offsets[i]) > 0) {
                    InputStream stream = new ByteArrayInputStream(data, offsets[i], length);
                    players[i] = Manager.createPlayer(stream, "audio/midi");
                    players[i].realize();
                    stream.close();
                }
            }
            System.gc();
            sfxSlot = -1;
            musicSlot = -1;
        } catch (Exception e) {
        }
    }

    // Ids up to 5 are music tracks, higher ids are sound effects.
    static final void playSound(int id) {
        // Music is gated by musicOn and effects by sfxOn.
        if (id <= 5) {
            if (!musicOn) {
                return;
            }
        } else if (!sfxOn) {
            return;
        }
        // A sound that is already playing is not restarted.
        if (players[id] != null && players[id].getState() != Player.STARTED) {
            // One music track and one effect play at a time. Starting one stops the last of its
            // kind.
            if (id <= 5) {
                if (musicSlot >= 0) {
                    stopSound(musicSlot);
                }
                musicSlot = id;
            } else {
                if (sfxSlot >= 0) {
                    stopSound(sfxSlot);
                }
                sfxSlot = id;
            }
            try {
                players[id].start();
            } catch (Exception e) {
            }
        }
    }

    static final void stopSound(int id) {
        try {
            if (players[id] == null) {
                return;
            }
            if (players[id].getState() == Player.STARTED) {
                players[id].stop();
            }
            // Deallocating releases the audio resources for the next track.
            if (players[id].getState() == Player.PREFETCHED) {
                players[id].deallocate();
            }
        } catch (Exception e) {
        }
    }

    public static final Image decodeImage(byte[] data, int offset) {
        try {
            // Rebuilds the packed image as PNG bytes in pngBuf, which Image.createImage decodes.
            // Any failure returns null.
            pngBuf = null;
            buildPng(data, offset);
            Image image = Image.createImage(pngBuf, 0, pngBuf.length);
            pngBuf = null;
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Image loadImage(String path, int variant) {
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            DataInputStream stream;
            // The file starts with an int count that must be positive, then a byte length and that
            // many bytes.
            if ((stream = new DataInputStream(in)).readInt() <= 0) {
                return null;
            }
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            stream.close();
            Image image;
            if (variant <= 0) {
                image = decodeImage(data, 0);
            } else {
                image = decodeImageVariant(data, 0, variant);
            }
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    // Decodes the image with one of the extra palettes stored after the pixel data.
    public static final Image decodeImageVariant(byte[] data, int offset, int variant) throws Exception {
        if (variant <= 0) {
            return decodeImage(data, offset);
        }
        readImageHeader(data, offset);
        // Each pixel row has a filter byte in front. For example, 16 by 16 at 4 bits gives 9 * 16
        // = 144 bytes.
        int pixelBytes = ((pngWidth * pngBitDepth + 7) / 8 + 1) * pngHeight;
        byte[] savedPalette = new byte[paletteSize];
        System.arraycopy(data, offset + 4, savedPalette, 0, paletteSize);
        // Variant v is stored 16 + (v - 1) * paletteSize bytes after the pixel data. It is copied
        // over the base palette for decoding, and the base palette is restored afterwards.
        System.arraycopy(data, offset + 4 + pixelBytes + 16 + paletteSize * variant, data, offset + 4, paletteSize);
        Image image = decodeImage(data, offset);
        System.arraycopy(savedPalette, 0, data, offset + 4, paletteSize);
        return image;
    }

    // Rebuilds a complete PNG file from the packed image data.
    private static void buildPng(byte[] data, int offset) {
        int pos = offset;
        readImageHeader(data, pos);
        int width = pngWidth;
        int height = pngHeight;
        // Computes all chunk sizes first, since writePngHeader allocates pngBuf from them.
        computePngSizes(width, height, pngBitDepth, paletteSize, hasAlpha);
        pos += 4;
        writePngHeader(data, width, height, pngBitDepth, paletteSize, pos, hasAlpha, pngDataSize);
        int pixels = pos + paletteSize;
        // The pixel bytes go in uncompressed.
        System.arraycopy(data, pixels, pngBuf, pngPos, pngDataSize);
        writePngTail(idatOffset, pngDataSize, data, pixels + pngDataSize);
    }

    // Signature, IHDR, PLTE, optional tRNS and the IDAT header with a stored zlib block.
    private static void writePngHeader(byte[] data, int width, int height, int bitDepth, int paletteLength,
            int paletteOffset, int alpha, int dataSize) {
        pngBuf = new byte[pngSize];
        pngPos = 0;
        putBytes(-1991225785, 4);
        putBytes(218765834, 4);
        putBytes(13, 4);
        putBytes(1229472850, 4);
        putBytes(width, 4);
        putBytes(height, 4);
        putBytes(bitDepth, 1);
        putBytes(50331648, 4);
        // The chunk checksum covers the type and its 13 data bytes, starting at byte 12.
        putBytes(crc32(-1, pngBuf, 12, 17), 4);
        putBytes(paletteLength, 4);
        putBytes(1347179589, 4);
        System.arraycopy(data, paletteOffset, pngBuf, pngPos, paletteLength);
        pngPos += paletteLength;
        // PLTE starts at byte 33. Its checksum starts at its type, byte 37.
        putBytes(crc32(-1, pngBuf, 37, paletteLength + 4), 4);
        if (alpha != 0) {
            writeTrns(1);
        }
        // IDAT length counts the zlib wrapper, the block header and the trailing checksum around
        // the pixel bytes.
        putBytes(11 + dataSize, 4);
        putBytes(1229209940, 4);
        putBytes(7904257, 3);
        int length;
        // The block length goes low byte first, so its bytes are swapped before putBytes writes
        // them high first. For example, 300 is written as 2C 01, followed by its complement.
        putBytes(length = (dataSize << 8 | dataSize >> 8 & 0xff) & 0xffff, 2);
        putBytes(~length, 2);
    }

    // Checksums stored after the pixel data, then the IEND chunk.
    private static void writePngTail(int dataOffset, int dataSize, byte[] data, int checksumOffset) {
        // The two 4-byte values stored after the pixel data are copied after the pixels already in
        // pngBuf.
        int adler = readBigEndian(data, checksumOffset, 4, true);
        pngPos += dataSize;
        putBytes(adler, 4);
        putBytes(readBigEndian(data, checksumOffset + 4, 4, true), 4);
        putBytes(0, 4);
        putBytes(1229278788, 4);
        putBytes(-1371381630, 4);
    }

    // Packed header: alpha flag, bit depth, width, height and palette length.
    private static void readImageHeader(byte[] data, int offset) {
        int header;
        // Bit 30 is alpha, bits 26 to 29 the depth, bits 17 to 25 the width, bits 8 to 16 the
        // height, and the low byte the palette entries minus one. For example, 15 gives 48 palette
        // bytes.
        hasAlpha = (header = readBigEndian(data, offset, 4, true)) >> 30 & 1;
        pngBitDepth = header >> 26 & 0xf;
        paletteSize = ((header & 0xff) + 1) * 3;
        pngHeight = header >> 8 & 0x1ff;
        pngWidth = header >> 17 & 0x1ff;
    }

    private static int computePngSizes(int width, int height, int bitDepth, int paletteLength, int alpha) {
        int rowBytes = (width * bitDepth + 7) / 8;
        trnsSize = alpha == 0 ? 0 : 13;
        pngDataSize = (rowBytes + 1) * height;
        // The 33 bytes cover the signature and IHDR, each other chunk adds 12, and IDAT adds 11
        // more. For example, 16 by 16 at 4 bits with 16 colors and no alpha gives 33 + 60 + 167 +
        // 12 = 272.
        pngSize = 33 + (paletteLength + 12) + trnsSize + (pngDataSize + 11 + 12) + 12;
        idatOffset = 33 + paletteLength + 12 + trnsSize + 4;
        return rowBytes;
    }

    private static void putBytes(int value, int count) {
        for (; count > 0; count--) {
            // Writes the low count bytes of value, high byte first.
            pngBuf[pngPos++] = (byte) (value >> (count - 1) * 8);
        }
    }

    private static int crc32(int crc, byte[] data, int offset, int length) {
        int value = crc;
        initCrcTable();
        for (int i = 0; i < length; i++) {
            int shifted;
            // Emulates an unsigned right shift by 8 for negative values. Callers start with -1,
            // and the result is complemented at the end.
            if (value >= 0) {
                shifted = value >> 8;
            } else {
                shifted = (value ^ 0x80000000) >> 8 | 0x800000;
            }
            int index = (value ^ data[offset + i]) & 0xff;
            value = crcTable[index] ^ shifted;
        }
        return ~value;
    }

    // tRNS chunk making palette entry count - 1 transparent.
    private static void writeTrns(int count) {
        putBytes(count, 4);
        int start = pngPos;
        putBytes(1951551059, 4);
        // With count 1, only palette entry 0 is written, and its value 0 makes it transparent.
        for (int i = 0; i < count - 1; i++) {
            putBytes(255, 1);
        }
        putBytes(0, 1);
        putBytes(crc32(-1, pngBuf, start, count + 4), 4);
    }

    static final int readBigEndian(byte[] data, int offset, int count, boolean unused) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            // Reads up to 4 bytes, high byte first.
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    private static void initCrcTable() {
        // The table is built once on first use.
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    // A set low bit shifts and XORs the polynomial; the shift is emulated as
                    // unsigned.
                    value = 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000);
                } else {
                    value = value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
                }
            }
            crcTable[i] = value;
        }
    }
}
