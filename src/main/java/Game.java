/*
 * Runs the whole game on one Canvas, drawing into a fixed 128 x 146 pixel play area, with nearly
 * all state held in static fields. A thread started by startThread loops in run. Each pass asks
 * for a repaint, swaps in any screen queued by setState, and sends dispatchEvent messages (enter,
 * update, leave) to the handler for screenId. paint snapshots the key states, measures frameDelta
 * and sends the draw message. Loading screens step through command tables with runScriptStep,
 * which reads packed resource files through openResource, seekTo and readBytes and queues sprite
 * and sound loads. Gameplay on screen 18 runs updateGameState for cinematics, camera and actors,
 * while progress is packed into one record-store record by writeSaveData and read back by
 * readSaveData.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.microedition.rms.RecordStoreException;

// ゲーム本体 Canvas
/**
 * Nearly all state is held in static fields, so every instance of this Canvas shares a single game
 * state.
 * Canvas driven by a single state machine. screenId is the current state, and all fields are
 * static, so there is only ever one game state.
 * All state is static. Helpers without a Graphics parameter draw on graphics, which must be
 * set first.
 */
public final class Game extends Canvas implements GameData, Runnable {
	private static int stateTimer;
	public static int fadeLevel;
	/**
	 * Current screen of the state machine. run changes it only between handler calls, after the
	 * old screen has had its leave message, so a handler never sees it change under it even when
	 * it calls setState.
	 */
	public static int screenId;
	/**
	 * Screen queued by setState, or -1 when nothing is queued. run copies it into screenId and
	 * then clears it.
	 */
	public static int nextScreenId;
	/**
	 * Set by setState and cleared by run once the leave message has gone out. run then sets
	 * screenEnterPending so the new screen gets its enter message in the same pass. The
	 * constructor starts with screenEnterPending set, so screen 1 is entered on the very first
	 * pass.
	 */
	private static boolean screenChangePending;
	private static boolean screenEnterPending;
	/**
	 * Counts run-loop passes since the current screen was entered and is reset to 0 on entry.
	 * Handlers use it for blinking (frameCount % 10) and to ignore presses in the first frames of
	 * a screen.
	 */
	static int frameCount;
	/**
	 * Milliseconds since the screen was entered, summed from frameDelta after each pass. The
	 * splash screen waits until it passes 2000.
	 */
	public static int elapsedTime;
	private static Sprite activeScreen;
	private static Sprite highlightSprite;
	public static Sprite hudSpriteA;
	public static Sprite hudSpriteB;
	private static Sprite activeScene;
	public static Sprite arrowSprite;
	public static Sprite backgroundSprite;
	public static Sprite frameSprite;
	public static Sprite currentScreen;
	public static Sprite buttonSprite;
	public static Sprite frameSprite2;
	public static Sprite gameOverScreen;
	public static Sprite aboutScreen;
	/**
	 * Text id of the left soft key label, looked up with lookupText when drawn. The values -1, -2
	 * and -3 draw no label.
	 */
	public static int leftSoftLabel;
	public static int rightSoftLabel;
	private static boolean hasPendingMessage;
	private static int[]paletteIndices;
	private static int[]mainTable;
	private static String[]labels;
	private static int[]levelList;
	private static int[]levelScores;
	public static final int[]colorTable;
	/**
	 * Command table that the loading screen (screen 4) walks with runScriptStep, one entry per
	 * step: mainTable at start-up, levelList before chapter play, levelScores for quick play and
	 * colorTable when quitting to the menu. Leaving screen 4 sets it back to null. Drawing code
	 * tells the tables apart by reference, so they must stay distinct arrays.
	 */
	public static int[]activeTable;
	public static int fadeStep2;
	public static int menuScrollTimer;
	/**
	 * Index of the next command in activeTable while loading. Screen 4's progress bar is computed
	 * from it. Other screens also set and compare it outside loading.
	 */
	public static int dialogLine;
	/**
	 * Length of activeTable, copied when screen 4 is entered; loading is done once dialogLine
	 * reaches it.
	 */
	private static int scriptLength;
	private static boolean sceneReady;
	private static boolean hidden;
	/**
	 * True while command 140 or 141 still has queued requests to work through. runScriptStep then
	 * counts partIndex up and runs the same command again instead of moving on.
	 */
	private static boolean hasPartial;
	private static int partIndex;
	/**
	 * Number of requests counted when command 140 or 141 starts. The loading bar splits one
	 * command's share of the bar into this many parts.
	 */
	private static int partCount;
	/**
	 * Chapter being played. It selects the resource in stageNames and the rows of chunkTable,
	 * chunkTypes and charRanges, all of which have four rows, so those lookups need it in 0..3. It
	 * is stored as a byte at offset 8 of the save.
	 */
	public static int chapterIndex;
	/**
	 * One request byte per frames slot, sized to the same 123 slots that findNextSprite and
	 * countPendingSprites scan. Bit 64 is never cleared by a finished load, so a slot requested
	 * with it is skipped when queueAllSprites clears the rest.
	 */
	private static byte[]spriteRequests;
	/**
	 * Part bitmask that goes with each slot's pending request: the parts to set up on load, or the
	 * parts to release on unload, where 65535 means the whole image is disposed.
	 */
	private static short[]spritePartMasks;
	/**
	 * 25 request bytes, one per sound, matching SoundPlayer.allocate(25). Bits 1 and 4 ask
	 * processSound for a load and bits 2 and 8 for an unload.
	 */
	private static byte[]soundRequests;
	private static int[]cellValues;
	private static int[]cellFlagsA;
	private static int[]cellFlagsB;
	private static int[]heightTable;
	/**
	 * Row of the highlighted entry among the visible rows, not an index into the whole list. The
	 * entry it selects is menuItems[cursorIndex + scrollOffset].
	 */
	private static int cursorIndex;
	private static int rowHeight;
	private static int cursorW;
	private static int cursorH;
	/**
	 * Number of entries in menuItems for the current menu; removeMenuItem with removal lowers it.
	 */
	private static int listLength;
	/**
	 * Number of menu rows drawn at once: 3 on the main menu and 4 on the options and pause menus.
	 */
	private static int listVisibleCount;
	private static int pendingAction;
	private static boolean hasInput;
	/**
	 * 0 for a plain message box opened by showMessage, 1 for a two-button box opened by
	 * showDialog. paint draws the two kinds differently and only kind 1 reacts to left and right.
	 */
	private static int dialogKind;
	/**
	 * Text id of the open question, or -1 for a plain message. Handlers compare it (28, 39, 89,
	 * 98, 424) to know which question choiceIndex answers.
	 */
	private static int dialogState;
	private static String currentText;
	/**
	 * Selected button of a two-button dialog: 0 left and 1 right. Left or right keys toggle it
	 * with (choiceIndex + 1) % 2, and cancelling sets 2.
	 */
	private static int choiceIndex;
	/**
	 * When set, a kind-1 dialog also accepts slot 19 as cancel, and its left soft label shows text
	 * 2.
	 */
	private static boolean canContinue;
	/**
	 * Height of the measured dialog text. paint adds 32, and 44 more for kind 1, to get the box
	 * height.
	 */
	private static int dialogTextHeight;
	private static int[]saveData;
	private static int[]savedActors;
	public static boolean savedGameExists;
	public static boolean isDemo;
	private static boolean altMode;
	/**
	 * Size in bytes of the save block that runs from offset 8 through the end of savedActors,
	 * computed in the static block. readSaveData jumps over it when only the trailer is wanted.
	 */
	private static int saveHeaderSize;
	/**
	 * Size in bytes of the save trailer: levelsCleared and levelsVisited at one byte each, coins
	 * as two bytes and four bytes per levelFlags entry.
	 */
	private static int headerSize;
	/**
	 * In-memory copy of the single save record. writeSaveData always writes the whole array to the
	 * record store.
	 */
	private static byte[]saveRecord;
	/**
	 * Number of ints in use in savedActors. It grows by 5 per record in addSaveEntry, so it is
	 * always a multiple of 5.
	 */
	private static int saveDataLength;
	/**
	 * Set when Continue is chosen. While it is set, loadSceneData applies savedActors over the
	 * fresh scene and load command 42 starts in play state 101 instead of the 105 intro; command
	 * 42 clears it again.
	 */
	private static boolean restoringSave;
	private static int marqueeOffset;
	private static int marqueeDirection;
	/**
	 * Player's sound setting. While it is false, playEffect and playSound return at once and
	 * isSoundPlaying reports false.
	 */
	private static boolean soundActive;
	private static int lastSound;
	/**
	 * Command last started with repeat, or -1. Pausing and hideNotify set resumeMusic only when it
	 * is 0 or more, so a later resume can play it again.
	 */
	static int loopingSound;
	public static int connectStatus;
	private static boolean isPaused;
	static int dialogType;
	static boolean dialogActive;
	static boolean isLocked2;
	static boolean isForced;
	private static int energy;
	public static int actorCount;
	/**
	 * Scene actors, kept sorted by instanceId in slots 0 to actorCount - 1 so findActorById can
	 * binary search them. The 1000 slots are nulled by clearActors.
	 */
	public static Actor[]actors;
	/**
	 * Id the first actor would have if ids ran without gaps: last id - actorCount + 1. createActor
	 * hands out actorIdBase + actorCount, which keeps the array sorted.
	 */
	private static int actorIdBase;
	/**
	 * Extra frames slots per chapter row, written as chars. Load command 40 queues each one for
	 * the current chapter, and the ending disposes the slots in row 3.
	 */
	private static byte[][]chunkTable;
	/**
	 * Resource entry loaded into frames[119] by load command 41, one per chapter row.
	 */
	private static byte[]chunkTypes;
	/**
	 * Gameplay mode inside screen 18: 101 runs cinematics and actors, 102 hands updates to
	 * StageScreen, 103 to Overlay, 105 shows the chapter card and 106 the end text.
	 */
	public static int playState;
	/**
	 * Play state that was active before the latest setPlayState call.
	 */
	public static int phase;
	/**
	 * Play state most recently requested through setPlayState, kept even when the switch itself is
	 * deferred. Screen 4 copies a non-zero value into playState when it is entered.
	 */
	private static int layer;
	/**
	 * 200 after a load until the first gameplay update, which moves it to 201; 202 while a
	 * deferred play-state change waits for processPendingState. updateGameState skips cinematics
	 * and actors while it is 202.
	 */
	public static int animState;
	public static boolean teardownPending;
	private static byte[][][]animFrames;
	private static short[]scriptIds;
	private static short[]tileIdsB;
	/**
	 * Per-script frame counter: -1 never started, -2 finished, 0 or more running. triggerScript
	 * starts a script only while its counter is negative.
	 */
	private static short[]scriptTimers;
	/**
	 * Per-script bits: 1 running, 2 loops when finished, 4 has finished at least once.
	 */
	private static byte[]scriptFlags;
	public static boolean isBoss;
	/**
	 * Set by cinematic op 105 with its one-byte duration in fadeDuration; the play-state 101 draw
	 * then fades the playfield and clears it when the alpha reaches 0.
	 */
	private static boolean fadeActive;
	private static int fadeDuration;
	private static int cameraMinX;
	/**
	 * Largest camera origin on each axis: layer 3's pixel size minus the 128 x 146 view, set when
	 * a chapter loads. Camera updates clamp into 0..cameraMaxX and 0..cameraMaxY.
	 */
	private static int cameraMaxX;
	private static int cameraMinY;
	private static int cameraMaxY;
	private static boolean cameraReset;
	/**
	 * Top-left of the view in world pixels, not fixed point. updateCamera passes it to
	 * Sprite.setLayerScroll for layers 0 and 3.
	 */
	public static int cameraOriginX;
	public static int cameraOriginY;
	public static int shakeX;
	public static int shakeY;
	public static int bonus;
	public static int combo;
	public static int cameraState;
	public static int scrollX;
	public static int scrollY;
	private static int bossHp;
	private static boolean cameraFrozen;
	private static int[]keySequenceA;
	private static int[]keySequenceB;
	private static int[]animTimes;
	private static int remaining;
	private static int elapsed;
	public static int progress;
	public static boolean autoAdvance;
	public static boolean musicEnabled;
	public static boolean isFast;
	public static boolean touchEnabled;
	public static boolean showTutorial;
	public static boolean cursorHidden;
	public static boolean showingPopup;
	public static boolean dialogOpen2;
	public static boolean hasMessage;
	public static boolean leftPressed;
	public static boolean pauseAllowed;
	public static boolean exitAllowed;
	public static boolean retryAllowed;
	public static boolean skipAllowed;
	public static boolean fastMode;
	public static boolean rightArrowActive;
	public static boolean enabled;
	static EmptyHolder activeDialog;
	public static boolean fullscreen;
	static int scrollSpeedX;
	static int scrollSpeedY;
	static int gravity;
	static int friction;
	private static int blinkCounter;
	private static int columnCount;
	private static int fadeTarget;
	private static int animCounter;
	private static boolean isLeftColumn;
	public static int currentStage;
	public static int currentWorld;
	private static boolean hasFocus;
	private static int fadeInStep;
	private static int fadeOutStep;
	private static boolean fading;
	private static boolean flashing;
	private static int flashTimer;
	private static int alphaLevel;
	private static boolean upArrowVisible;
	private static boolean downArrowVisible;
	private static int levelIndex;
	private static int pageOffset;
	private static int pageCount;
	private static int levelBase;
	private static int levelLimit;
	private static int lastMenuOption;
	private static int languageId;
	private static boolean bossDefeated;
	private static boolean isWaiting;
	private static Image[]iconImages;
	public static FrameImage[]frameImages;
	public static FrameImage[]frames;
	public static Actor playerActor;
	public static Actor gameMenu;
	private static Actor dialogFrame;
	public static String currentLabel;
	public static short[]textWidths;
	public static boolean audioPlaying;
	public static String textBuffer;
	public static short[]lineBreaks;
	private static boolean platformVisited;
	private static boolean gameLost;
	/**
	 * Off-screen image shared with Sprite.bufferImages. Screens draw their static parts into
	 * backGraphics only while needsRedraw is set, then blit the image every frame.
	 */
	static Image backBuffer;
	static Graphics backGraphics;
	private static int screenHeight;
	private static long startTime;
	public static Graphics currentGraphics=null;
	private static Graphics clipGraphics=null;
	private static Graphics paintTarget=null;
	static boolean debugShown;
	private static int frameTime2;
	private static long lastTime;
	private static boolean forceRedraw;
	/**
	 * Reported by getCanvasWidth and getCanvasHeight; sizeChanged overwrites them, while drawing
	 * keeps using the fixed 128 x 146 area.
	 */
	private static int canvasWidth=128;
	private static int canvasHeight=149;
	private static Display display;
	private static boolean framePainted;
	private static MIDlet midlet;
	/**
	 * Target frame period of 66 ms. run sleeps whatever is left of it after each pass unless
	 * frameYieldMs overrides.
	 */
	private static int framePeriodMs=0x42;
	private long lastFrameTime;
	/**
	 * -1 uses the 66 ms pacing, 0 yields once and a positive value sleeps that many ms. Screen 4
	 * sets 1 while loading so its steps are not held to the frame period, and sets -1 again on
	 * leave.
	 */
	private static int frameYieldMs=-1;
	private static Image errorImage=null;
	private static Graphics errorGraphics=null;
	private static boolean firstRun=true;
	/**
	 * Milliseconds between the last two paints, clamped to 0..1000 in paint. Sprite updates and
	 * elapsedTime are driven by it.
	 */
	static int frameDelta;
	private static long frameTime;
	private static int fpsAccum;
	static int animTick;
	static Game instance;
	private static byte[]dataBuffer;
	private static byte[]saveBuffer;
	private static int cachedIndex=-9999;
	private static int cachedValue;
	private static Hashtable resourceCache;
	private static Hashtable imageCache;
	private static int cacheLimit=24;
	private static Random random;
	static int viewX;
	static int viewY;
	private static int[]lookupTable;
	private static int maxEntries=256;
	private static int resourceCount=804;
	private static String resourceName;
	private static InputStream resourceStream;
	private static int streamPosition;
	private static byte[]streamBuffer;
	private static int bufferOffset;
	private static short textCount;
	private static int[]textOffsets;
	private static short textLength;
	private static short[]textIndices;
	private static int textBase;
	static int languageIndex;
	private static boolean textLoaded;
	private static byte[]textData;
	private static byte[][]textChunks;
	private static int textCursor=0;
	private static String encoding="UTF-8";
	private static int[]chunkOffsets;
	private static byte[][]fontData;
	private static int[]fontOffsets;
	private static int[][]glyphTable;
	private static String langEn="EN";
	private static String langDe="DE";
	private static String langFr="FR";
	private static String langIt="IT";
	private static String langEs="ES";
	private static String langBr="BR";
	private static String langPt="PT";
	private static String langJp="JP";
	private static String langCn="CN";
	private static String langKr="KR";
	private static String langRu="RU";
	private static String langTr="TR";
	private static String langPl="PL";
	private static String langCz="CZ";
	private static String langNl="NL";
	/**
	 * Ids of the category-1 texts kept for chapter 0; the next three arrays hold those for
	 * chapters 1 to 3. Order matters: loadIndexedEntry packs the table in list order, and
	 * lookupText uses an id's position in the list as its entry number.
	 */
	private static short[]chapterTextIdsA={2049, 2050, 2596, 2090, 2091, 2092, 2093, 2094, 2273, 2285, 2205, 2288, 2206, 2265,
			2259, 2260, 2261, 2262, 2292, 2095, 2096, 2097, 2098, 2099, 2100, 2231, 2118, 2106, 2107, 2108, 2110, 2111,
			2112, 2121, 2122, 2203, 2200, 2123, 2124, 2125, 2126, 2127, 2128, 2129, 2130, 2131, 2132, 2133, 2134, 2287,
			2293, 2163, 2164, 2165, 2166, 2167, 2168, 2169, 2182, 2183, 2184, 2185, 2186, 2187, 2188, 2290, 2272, 2266,
			2268, 2135, 2136, 2137, 2138, 2139, 2142, 2143, 2144, 2145, 2212, 2235, 2291, 2230, 2152, 2267, 2154, 2269,
			2239, 2241, 2243, 2102, 2207, 2170, 2171, 2172, 2173, 2174, 2175, 2176, 2177, 2178, 2179, 2180, 2181, 2189,
			2190, 2270, 2271, 2101, 2232, 2252, 2251, 2250, 2253, 2254, 2255, 2256, 2215, 2216, 2217, 2218, 2219, 2120,
			2244, 2248, 2245, 2246, 2249, 2208, 2088, 2105, 2117, 3109, 3110, 3111, 3112, 3113, 3114, 3115, 3116, 3117,
			3017, 2289, 3118};
	private static short[]chapterTextIdsB={2307, 2308, 2309, 2310, 2311, 2312, 2314, 2315, 2316, 2317, 2318, 2319, 2305, 2328,
			2329, 2330, 2331, 2332, 2333, 2357, 2360, 2369, 2370, 2372, 2373, 2374, 2375, 2494, 2495, 2500, 2501, 2320,
			2322, 2323, 2324, 2325, 2326, 2334, 2361, 2362, 2363, 2364, 2365, 2366, 2367, 2368, 2376, 2387, 2492, 2493,
			2496, 2491, 2306, 2335, 2336, 2337, 2338, 2340, 2341, 2521, 2522, 2523, 2524, 2525, 2526, 2527, 2528, 2342,
			2343, 2344, 2388, 3122, 2285, 2498, 2499, 2502, 2497, 2503, 2504, 2296, 2297, 2298, 2299, 2300, 2301, 2302,
			2303, 2304, 2346, 2349, 2350, 2106, 2384, 2194, 2195, 2385, 2050, 3118};
	private static short[]chapterTextIdsC={2398, 2399, 2400, 2401, 2402, 2403, 2404, 2428, 2429, 2430, 2431, 2432, 2433, 2434,
			2435, 2436, 2437, 2438, 2439, 2474, 2483, 2488, 2489, 2508, 2509, 2514, 2515, 2396, 2397, 2405, 2423, 2424,
			2425, 2426, 2427, 2440, 2466, 2467, 2468, 2469, 2470, 2471, 2472, 2473, 2484, 2486, 2487, 2490, 2506, 2507,
			2510, 2505, 2512, 2513, 2516, 2511, 2285, 2503, 2504, 2389, 2390, 2391, 2392, 2393, 2394, 2395, 2529, 2441,
			2442, 2443, 2444, 2445, 2446, 2447, 2448, 2449, 2450, 2451, 2452, 2453, 2454, 2455, 2456, 2457, 2458, 2459,
			2460, 2461, 2462, 2463, 2464, 2465, 2475, 2476, 2477, 2478, 2479, 2480, 2481, 2482, 2106, 2313, 2327, 2347,
			2371, 2406, 2407, 2408, 2409, 2410, 2411, 2194, 2195, 3122, 2050, 2252, 2517, 2519, 3118};
	private static short[]chapterTextIdsD={3006, 3007, 3008, 3009, 3010, 3017, 3037, 3038, 3015, 3016, 3023, 3024, 3025, 3026,
			3027, 3028, 3029, 3030, 3031, 3032, 3033, 3034, 3035, 3036, 3053, 3054, 3055, 3056, 3047, 3048, 3049, 3050,
			3051, 3052, 3039, 3040, 3041, 2999, 3043, 3044, 3045, 3046, 3080, 3083, 3084, 3079, 3088, 3096, 3097, 2640,
			2656, 2657, 2670, 2661, 2663, 2665, 2666, 2667, 2668, 2669, 2671, 2662, 2675, 2672, 2673, 2624, 2625, 2626,
			2627, 2628, 2629, 2630, 2631, 2633, 2634, 2677, 2678, 2679, 2680, 2681, 2682, 2722, 3101, 3102, 3103, 3104,
			3105, 3106, 3107, 3108, 3109, 3110, 3111, 3112, 3113, 3114, 3115, 3116, 3117, 3012, 3013, 3014, 3020, 3021,
			3022, 2567, 2568, 2569, 2570, 2571, 2572, 3058, 3059, 3060, 3061, 3062, 3063, 3064, 3065, 3066, 3067, 3068,
			3069, 3070, 3071, 3072, 3073, 3074, 3075, 3076, 3077, 2598, 2596, 2639, 2659, 2660, 2676, 2287, 2232, 2106,
			3089, 3090, 3091, 3092, 3093, 3094, 3095, 3100, 2276, 2050, 2275, 3118};
	/**
	 * Open only inside readRecord and writeRecord; closeStore closes it and sets it back to null.
	 */
	private static RecordStore recordStore;
	private static int recordId;

	static{
		// This block runs once, when the class is initialized, after the field initializers
		// declared above it. Several of these assignments only restate the default values false, 0
		// and null. Setting leftSoftLabel and rightSoftLabel to -1 is what moves them off the default
		// 0.
		leftSoftLabel=-1;
		rightSoftLabel=-1;
		hasPendingMessage=false;
		paletteIndices=null;
		// Start-up commands for runScriptStep. Among them, 35 creates the menu sprites from
		// frames[114], 37 reads the square-root table, 36 makes screen 5 the next state, 39 loads
		// strings and marks missing sounds, 141 loads those sounds and 34 loads the menu marker
		// icon. Codes with no case in runScriptStep only advance the step.
		mainTable=new int[]{0x23,0x26,0x25,0x1e,0x01,0x1f,0x20,0x00,0x21,0x24,0x27,0x8d,0x22};
		stageNames=new String[]{"/9","/10","/11","/12"};
		// Chapter load commands, in order: 44 loads locale packs 1 and 2 and falls into 40, which
		// queues the chapter's sprites; 40 then runs again, 6 opens "/7", 140 loads the queued
		// sprites over several steps, 0 closes, 2 opens "/8", 41 loads tiles and the back buffer,
		// 0 closes and 42 starts the chapter.
		levelList=new int[]{0x2c,0x28,0x06,0x8c,0x00,0x02,0x29,0x00,0x2a};
		// The same steps as levelList without the locale command and without command 42. Quick
		// play from screen 11 uses it after loading the locale packs and calling
		// StageScreen.startLevel itself.
		levelScores=new int[]{0x28,0x06,0x8c,0x00,0x02,0x29,0x00};
		// Commands run when leaving play for the main menu: 22 clears actors and cinematics, 21
		// frees the tile slots and frames[119], 20 unloads every sprite not marked to stay, and 24
		// loads the menu background frames[115] again.
		colorTable=new int[]{0x16,0x15,0x14,0x18};
		// Main menu entries. Each value is both the text id of its label and the code screen 6
		// matches on. Screen 6 removes or flags some entries before they are shown.
		cellValues=new int[]{0x5f,0x40,0x48,0x4b,0x46,0x4e,0x61,0x7a,0x53};
		// Pause menu entries for screen 15.
		cellFlagsA=new int[]{0x60,0x4e,0x3d,0x53};
		(new int[1])[0]=0x1d;
		int[]highTable={0x06,0x07};
		// Options entries for screens 10 and 16; screen 16 removes 86 and 81 before showing them.
		cellFlagsB=new int[]{0x1d,0x4f,0x56,0x51};
		(new int[1])[0]=0x0a;
		int[]lowTable={0x42,0x43};
		// Saved positions per menu, indexed by setMenu's selection argument: 0 main menu, 2
		// options and 3 pause.
		savedSelections=new int[9];
		// Working copy of the current menu. Its 20 slots leave room past the longest list (9
		// entries), which removeMenuItem needs because it reads one slot beyond listLength.
		menuItems=new int[20];
		needsRedraw=true;
		// This must be allocated before saveHeaderSize is computed below, which reads
		// savedActors.length. Its 750 ints add 3000 bytes to that size, so changing the length
		// changes the expected saved size.
		savedActors=new int[750];
		// int arrays are counted at four bytes per element
		saveHeaderSize=8+StageScreen.failCounts.length+(StageScreen.helpSeenByType.length<<2)+(Actor.historyX.length<<2)+(Actor.historyY.length<<2)+(Actor.historyDirection.length<<2)
				+4+4+(savedActors.length<<2);
		// resetSaveData allocates 8 + saveHeaderSize + 2 * headerSize bytes. writeSaveData fills
		// the first 8 + saveHeaderSize + headerSize of them, and the rest stays as allocated.
		headerSize=4+(StageScreen.levelFlags.length<<2);
		saveDataLength=0;
		marqueeOffset=0;
		marqueeDirection=0;
		fadeAlpha=0;
		demoMode=false;
		cheatMode=false;
		autoFire=false;
		chunkTable=new byte[][]{{'D',' ','\006','\007','\t','1','.'},{'j','3','#','4','6','7'},{'j','3','#','4','6','7','k','\''},{'\'','&','C','('}};
		chunkTypes=new byte[]{1,2,2,3};
		// Key slots from getKeyMapping, not raw codes. After the constructor's remap, slots 8 to
		// 15 are the digit keys 2 to 9, so this sequence is the keys 2 8 7 8 3 3. The main menu
		// matches all three sequences against released keys.
		keySequenceA=new int[]{8,14,13,14,9,9};
		keySequenceB=new int[]{12,8,10,10,8};
		keySequenceC=new int[]{7,8,9,7,11};
		touchEnabled=false;
		showTutorial=false;
		cursorHidden=false;
		showingPopup=false;
		arrowVisible=false;
		hasMessage=false;
		leftPressed=false;
		pauseAllowed=false;
		exitAllowed=false;
		retryAllowed=false;
		skipAllowed=false;
		fastMode=false;
		rightArrowActive=false;
		fromEnding=false;
		enabled=true;
		new Vector<>(10);
		activeDialog=null;
		fullscreen=false;
		scrollSpeedX=0;
		scrollSpeedY=0;
		gravity=0;
		friction=0;
		loadAnimTick=0;
		loadBarWidth=0;
		fadeTarget=0;
		installTick=0;
		editingTens=true;
		eraseAnimating=false;
		// Vertical offsets of the two frames[114] pieces drawn above and below the message on
		// screen 10's erase view.
		fadeInStep=64;
		fadeOutStep=64;
		backgroundDrawn=false;
		showingBonus=false;
		textScroll=0;
		pageIndex=0;
		savedCharSpacing=0;
		pageCount=0;
		levelBase=0;
		levelLimit=0;
		isWaiting=false;
		screenHeight=0;
		keyRepeatTime=0L;
	}

	/**
	 * Any int is accepted, with no range check. Only nextScreenId and screenChangePending change, and
	 * screenId stays as it was. screenChangePending stays set until other code clears it, so repeated calls
	 * keep it true.
	 */
	public static void setState(int state){
		nextScreenId=state;
		screenChangePending=true;
	}

    /**
     * Scroll arrows for menus, created by load command 35 from frames[114] with animations 0 and
     * 1. Each menu screen moves them to its own rows on every update.
     */
    private static Sprite topArrow;
    private static Sprite bottomArrow;
    public static Sprite leftArrow;
    public static Sprite rightArrow;
    public static int nextState;
    private static boolean loadingDone;
    private static int[] savedSelections;
    /**
     * Array that setMenu last copied from. When it is null, drawMenu labels rows as text 0
     * followed by the row number instead of looking up each entry's id.
     */
    private static int[] entryFlags;
    private static int[] menuItems;
    /**
     * Index of the entry shown in the top visible row.
     */
    private static int scrollOffset;
    /**
     * Main menu cursor and scroll, saved when an entry is chosen and restored on entering screen 6
     * again. Entering the loading screen resets both to 0.
     */
    private static int savedCursorIndex;
    private static int savedScrollOffset;
    /**
     * Action handleMenuAction takes on its next call: 1 load through screen 4, 2 open the prepared
     * dialog, 3 close the dialog and act on the answer, 4 switch to nextState. 0 means nothing is
     * queued.
     */
    private static int transitionType;
    /**
     * Set when the cached back buffer is stale. Draw code then repaints the static parts into
     * backGraphics and clears it.
     */
    static boolean needsRedraw;
    /**
     * Set when a dialog is confirmed or cancelled. The screen's next update, or draw on the pause
     * menu, reads dialogState and choiceIndex and clears it.
     */
    private static boolean dialogAnswered;
    /**
     * Set when pause or hiding stopped the music. resumeSound, showNotify and the pause menu's
     * resume entry replay loopingSound while it is set.
     */
    private static boolean resumeMusic;
    /**
     * Alpha for the fade overlay drawn in play state 101, shifted into the top byte of the fill
     * colour. Entering screen 4 sets it to 255.
     */
    static int fadeAlpha;
    static int captionTextId;
    static boolean demoMode;
    public static boolean inputLocked;
    private static int[] keySequenceC;
    /**
     * Position reached in each key sequence. A wrong released key resets the index to 0, and
     * completing a sequence also wraps it to 0.
     */
    private static int sequenceAIndex;
    private static int sequenceBIndex;
    public static int sequenceCIndex;
    /**
     * When set, the main menu keeps entries 122 and 97. Starting or continuing a game clears it.
     */
    public static boolean unlockAll;
    public static boolean cheatEntered;
    public static boolean fromCheatMenu;
    public static boolean leftArrowActive;
    /**
     * Counts drawn frames while the loading bar is between 67 and 90 px; it adds a 0 to 3 frame
     * offset to the bar image.
     */
    private static int loadAnimTick;
    /**
     * Loading bar width in pixels, 0 to 96.
     */
    private static int loadBarWidth;
    /**
     * Frames drawn so far on the separate bar shown when loading heads for gameplay.
     */
    private static int installTick;
    /**
     * 1-based level picked on screen 11, kept between 1 and GameData.eventTable.length.
     */
    private static int selectedLevel;
    /**
     * Which digit of selectedLevel the up and down keys change on screen 11.
     */
    private static boolean editingTens;
    private static boolean eraseAnimating;
    private static Sprite eraseAnimation;
    private static boolean backgroundDrawn;
    private static int pageIndex;
    private static int savedCharSpacing;
    /**
     * Cursor hint passed between pause, options and help: 1 puts the pause cursor on row 1, and 2
     * puts the options cursor on row 1.
     */
    private static int returnCursor;
    /**
     * Set while the canvas is hidden and on the way into the pause menu. While it is set, run does
     * not process dialog keys.
     */
    private static boolean canvasHidden;
    /**
     * handleMenuAction acts only while this is negative, and it makes it so whenever
     * transitionType is non-zero. Screens set it back to 1 on entry.
     */
    private static int fadeStep;
    private static int fadeDirection;
    /**
     * Set when the screen must be drawn again. Several draw handlers skip drawing while both it
     * and forceRedraw are clear.
     */
    public static boolean screenDirty;
    /**
     * Makes screen 21 open Platform.openPortal on entry instead of Platform.start.
     */
    private static boolean platformAltMode;
    /**
     * lookupText uses decodeUtf8 only when this is exactly "UTF-8". Any other name goes to the
     * platform decoder.
     */
    private static String charset = "UTF-8";
    // Nothing reads these fields.
    private static int previousState;
    public static int leftSoftKey;
    public static int rightSoftKey;
    private static int[] startupTable;
    public static int loadStep;
    private static byte[] spriteFlags;
    private static short[] spriteOffsets;
    private static byte[] slotFlags;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static boolean dialogVisible;
    private static String pageText;
    private static int dialogChoice;
    private static int[] auxValues;
    public static boolean saveExists;
    private static boolean hasProgress;
    private static boolean continueRequested;
    private static boolean soundEnabled;
    private static int currentMusic;
    static boolean captionVisible;
    static boolean levelInfoVisible;
    static boolean noticeVisible;
    public static int gameMode;
    private static int pendingGameMode;
    private static boolean fadingIn;
    private static int fadeFrames;
    public static int previewOffsetX;
    public static int previewOffsetY;
    public static boolean arrowAnimating;
    public static boolean overlayVisible;
    private static boolean optionsReset;
    public static boolean resumed;
    private static int pendingSound;
    private static int upperOffset;
    private static int lowerOffset;
    private static int firstPageText;
    private static int lastPageText;
    public static Sprite[] sprites;
    public static Actor mainActor;
    public static Actor introActor;
    public static short[] textLayout;
    private static boolean platformMenuActive;
    private static int listOffset;
    public static FrameImage[] sprites2;
    public static int currentState;
    public static Sprite dPad;
    public static Sprite actorSprite;
    private static int[] menuTextIds;
    private static int[] menuEntries;
    private static int menuSize;
    private static int visibleRows;
    private static int messageParam;
    private static boolean messageFlag;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    public static Sprite hudSprite;
    private static String[] textTable;
    private static short[] valueTable;
    private static int[] slotData;
    private static int[] auxTable;
    private static int[] extraTable;
    private static byte[] resourceData;
    private static boolean flagV;
    public static Actor savedTarget;
    public static int screen;
    public static int nextScreen;
    private static int frameCounter;
    public static int tickCount;
    public static Sprite overlaySprite;
    private static int[] stageMenu;
    private static int[] pauseMenu;
    public static int[] activeMenu;
    public static int pendingScreen;
    public static int textTop;
    public static int selectedStage;
    private static short[] frameTable;
    private static byte[] levelData;
    private static int[] optionItems;
    private static int[] savedCursor;
    private static int cursor;
    private static int menuStart;
    private static int menuOffset;
    private static int fadeTimer;
    private static int resumeMode;
    private static boolean soundOn;
    private static int currentTrack;
    static boolean savePending;
    static boolean inGame;
    static boolean vibrationOn;
    static boolean soundPaused;
    public static int gameState;
    private static short[] cinematicIds;
    private static short[] cinematicFrames;
    private static byte[] cinematicStates;
    public static boolean cinematicsLoaded;
    private static int maxCameraX;
    private static int maxCameraY;
    public static int cameraX;
    public static int cameraY;
    public static int cameraHomeX;
    public static int cameraHomeY;
    private static boolean cameraLocked;
    private static int optionsEntry;
    public static Actor focusActor;
    public static String infoText;
    private static int page;
    public static short[] infoLines;
    public static boolean fullRedraw;
    private static boolean bonusStarted;
    private static int threadState;
    private static long resumeTime;
    private static boolean forceRepaint;
    private static boolean paintPending;
    private static byte[] keyStates;
    private static byte[] previousKeyStates;
    private static int keyCount = 24;
    private static int currentLevel;
    private static Hashtable cacheMap;
    private static Hashtable bitmapCache;

    // Message 0 enters the current state, 1 updates it, 2 paints it, 3 leaves it,
    // 4 and 5 follow the canvas being shown again and hidden.
    private void dispatchEvent(int messageId) {
        // Messages come from run (0, 1 and 3), paint (2) and the show and hide callbacks (4 and
        // 5). An exception thrown by any handler is caught and printed below, so the frame carries
        // on.
        try {
            switch (screenId) {

                case 1:
                    if (messageId == 0) {
                        charset = "UTF-8";
                        // frames, spriteRequests and spritePartMasks all get 123 slots so request
                        // indices line up with image slots. soundRequests matches the 25 sounds
                        // that load command 39 allocates.
                        iconImages = new Image[2];
                        frames = new FrameImage[123];
                        actors = new Actor[1000];
                        spriteRequests = new byte[123];
                        spritePartMasks = new short[123];
                        soundRequests = new byte[25];
                        soundActive = false;
                        canvasHidden = false;
                        // the language is fixed when the game is built
                        String language = "RU";
                        int languageCode;
                        if (language != "EN") {
                            if (language == "DE") {
                                languageCode = 1;
                            } else if (language == "FR") {
                                languageCode = 2;
                            } else if (language == "IT") {
                                languageCode = 3;
                            } else if (language == "ES") {
                                languageCode = 4;
                            } else if (language == "BR") {
                                languageCode = 5;
                            } else if (language == "PT") {
                                languageCode = 6;
                            } else if (language == "JP") {
                                languageCode = 7;
                            } else if (language == "CN") {
                                languageCode = 8;
                            } else if (language == "KR") {
                                languageCode = 9;
                            } else if (language == "RU") {
                                languageCode = 10;
                            } else if (language == "PL") {
                                languageCode = 12;
                            } else if (language == "TR") {
                                languageCode = 11;
                            } else if (language == "CZ") {
                                languageCode = 13;
                            } else if (language == "NL") {
                                languageCode = 14;
                            } else {
                                languageCode = 0;
                            }
                        } else {
                            languageCode = 0;
                        }
                        // languageId is later turned back into a folder name by getLocaleCode, so
                        // these numbers must match that table, including TR as 11 and PL as 12.
                        languageId = languageCode;
                    }
                    if (messageId == 1) {
                        // Screen 1 only allocates. Its first update moves straight on to the
                        // splash screen.
                        setState(2);
                    }
                    if (messageId == 4) {
                        canvasHidden = false;
                    }
                    if (messageId == 5) {
                        canvasHidden = true;
                    }
                    break;

                case 2:
                    if (messageId == 0) {
                        // Only the splash image is loaded on entry, and it is freed again when
                        // screen 2 is left.
                        openResource("/4");
                        frames[112] = loadSprite(0, 1, true, true);
                        closeResource();
                        screenDirty = true;
                    }
                    if (messageId == 2 && (screenDirty || forceRedraw)) {
                        setColor(0xFF000000);
                        fillRectAt(0, 0, 128, 146);
                        frames[112].drawFrame(graphics, 0, 64, 73, 0);
                        screenDirty = false;
                    }
                    // Waits until elapsedTime passes 2000 ms. It then loads locale entry 0, the
                    // font from "/2" with its character map (object 1), the menu images from "/4"
                    // and the shared images from "/7", and moves to screen 3.
                    if (messageId == 1 && elapsedTime > 2000) {
                        loadResource("/" + getLocaleCode(languageId), 0);
                        openResource("/2");
                        frames[118] = loadSprite(0, 1, true, false);
                        short[] charMap = (short[]) readObject(1);
                        frames[118].setCharMap(charMap);
                        // frames[116], [117] and [118] are one and the same font object, so
                        // setPalette, setLineSpacing and setCharSpacing on any of them affect all
                        // three.
                        frames[116] = frames[118];
                        frames[117] = frames[118];
                        closeResource();
                        openResource("/4");
                        frames[113] = loadSprite(1, 1, true, true);
                        frames[114] = loadSprite(3, 1, true, false);
                        // Applied once at load time. Every later use of frames[114] draws with
                        // this mapping.
                        frames[114].setPart(1, 0, 2, -1);
                        closeResource();
                        openResource("/7");
                        // Each slot is loaded only while still empty, so images already present
                        // are kept.
                        if (frames[1] == null) {
                            frames[1] = loadSprite(1, 1, false, false);
                        }
                        if (frames[0] == null) {
                            frames[0] = loadSprite(0, 1, true, true);
                        }
                        if (frames[74] == null) {
                            frames[74] = loadSprite(74, 1, false, false);
                        }
                        if (frames[71] == null) {
                            frames[71] = loadSprite(71, 1, false, false);
                        }
                        closeResource();
                        // These two sprites are what paint animates over the dialog buttons while
                        // leftPressed or pauseAllowed is set.
                        if (backgroundSprite == null) {
                            backgroundSprite = new Sprite(frames[0], 0, 0);
                        }
                        if (frameSprite == null) {
                            frameSprite = new Sprite(frames[0], 0, 0);
                        }
                        setState(3);
                    }
                    if (messageId == 3) {
                        frames[112] = null;
                    }
                    break;

                case 3:
                    if (messageId == 0) {
                        // Opens the sound question (text 28) with the left button preselected and
                        // no cancel. run handles the dialog keys until it is answered.
                        setSoftKeys(-1, -1, false);
                        showDialog(28, 0, false);
                        dialogShowing = true;
                        fadeStep = 1;
                        fadeDirection = 0;
                    }
                    // This update runs only once the dialog has closed, because run withholds the
                    // update message while dialogShowing is set. Choice 0 (left) turns sound on
                    // and anything else turns it off.
                    if (messageId == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogState == 28) {
                                if (choiceIndex == 0)
                                {
                                    soundActive = true;
                                } else {
                                    soundActive = false;
                                }
                            }
                        }
                        activeTable = mainTable;
                        setState(4);
                        // Reads the stored record, or creates a fresh one, so the menu knows
                        // whether a saved game exists. The two progress counts are shown later by
                        // screen 9.
                        readSaveData(true, false, false);
                        currentWorld = StageScreen.levelsCleared;
                        currentStage = StageScreen.levelsVisited;
                    }
                    if (messageId == 2) {
                        setColor(0);
                        fillRectAt(0, 0, 128, 146);
                    }
                    break;

                case 4:
                    if (messageId == 0) {
                        loadBarWidth = 0;
                        needsRedraw = true;
                        setSoftKeys(-1, -1, false);
                        loadingDone = false;
                        sceneReady = true;
                        dialogLine = 0;
                        // One command runs per update, so loading takes scriptLength updates plus
                        // extra ones for the commands that work in parts.
                        scriptLength = activeTable.length;
                        hasPartial = false;
                        setFrameYield(1);
                        // animState 200 marks a fresh load until the first gameplay update turns
                        // it into 201.
                        animState = 200;
                        fadeAlpha = 255;
                        // layer holds the play state last asked for through setPlayState; a
                        // non-zero value becomes active before the load starts.
                        if (layer != 0) {
                            playState = layer;
                        }
                        openResource("/7");
                        if (frames[1] == null) {
                            frames[1] = loadSprite(1, 1, false, false);
                        }
                        if (frames[2] == null) {
                            frames[2] = loadSprite(2, 1, false, false);
                        }
                        cameraOriginX = 0;
                        cameraOriginY = 0;
                        closeResource();
                        // Only the level list load wraps an intro label. chapterIndex 0 uses text
                        // 105, and any other value uses 406 plus chapterIndex.
                        if (activeTable == levelList) {
                            if (chapterIndex == 0) {
                                textBuffer = getText(105);
                            } else {
                                textBuffer = getText(406 + chapterIndex);
                            }
                            // Wrapped at 118 px for drawSaveScreen, which shows this text while
                            // the chapter loads.
                            lineBreaks = frames[117].wrapText(textBuffer, 118, 0);
                            dialogLine = 0;
                            Overlay.scrollStep = 0;
                            frames[115] = null;
                        }
                        // Entering a load clears the main menu's saved cursor and scroll, so the
                        // menu opens at the top afterwards.
                        savedCursorIndex = 0;
                        savedScrollOffset = 0;
                        stopSound();
                        loadAnimTick = 0;
                        installTick = 0;
                    }
                    if (messageId == 3) {
                        setFrameYield(-1);
                        activeTable = null;
                    }
                    if (messageId == 1) {
                        runScriptStep();
                        // sceneReady is set on entry and loadingDone after the last command, so
                        // the switch happens once. nextState was set either by the caller or by
                        // load command 36.
                        if (sceneReady && loadingDone) {
                            setState(nextState);
                            sceneReady = false;
                            nextState = -1;
                        }
                    }
                    if (messageId == 2) {
                        setClipRect(0, 0, 128, 146);
                        // The start-up table shows the title image. Other tables show the
                        // frames[1] background, drawn into the back buffer only while needsRedraw
                        // is set.
                        if (activeTable == mainTable) {
                            frames[113].drawFrame(backGraphics, 0, 64, 73, 0);
                        } else if (frames[1] != null && needsRedraw) {
                            frames[1].drawFrame(backGraphics, 1, 64, 73, 0);
                            frames[1].drawFrame(backGraphics, 0, 64, 73, 0);
                        }
                        if (hasPartial && partCount > 0) {
                            int stepEnd;
                            int nextStep = dialogLine + 2 < scriptLength ? dialogLine + 2 : scriptLength;
                            int stepStart = 96 * (dialogLine + 1) / scriptLength;
                            // Worked example: scriptLength 10, dialogLine 3 and partCount 4 give
                            // stepStart 38 and stepEnd 48, so each part adds (48 - 38) / 4 = 2 and
                            // partIndex 1 gives 38 + 4 = 42.
                            int partWidth = (nextStep * 96 / scriptLength - stepStart) / partCount;
                            loadBarWidth = 96 * (dialogLine + 1) / scriptLength + partWidth * (partIndex + 1);
                            if (loadBarWidth > (stepEnd = nextStep * 96 / scriptLength)) {
                                loadBarWidth = stepEnd;
                            }
                        } else {
                            // With no partial progress the bar shows finished commands. Example:
                            // mainTable's 13 commands with dialogLine 6 give 96 * 7 / 13 = 51 px.
                            loadBarWidth = 96 * (dialogLine + 1) / scriptLength;
                        }
                        // loadAnimTick only advances while the bar is between 67 and 90 px.
                        if (loadBarWidth >= 67 && loadBarWidth <= 90) {
                            loadAnimTick++;
                        }
                        // Caps the bar at its full 96 px width.
                        if (loadBarWidth > 96) {
                            loadBarWidth = 96;
                        }
                        if (activeTable == levelList) {
                            drawSaveScreen(backGraphics);
                            needsRedraw = false;
                        }
                        if (!loadingDone) {
                            // Normally the cached screen is blitted. When heading to gameplay with
                            // the bar at 30 px or more, needsRedraw is forced and the save screen
                            // is drawn straight onto the display instead.
                            if (nextState != 18 || loadBarWidth < 30) {
                                graphics.drawImage(backBuffer, 0, 0, 0);
                            } else {
                                needsRedraw = true;
                                drawSaveScreen(graphics);
                            }
                        }
                        if (!loadingDone) {
                            if (activeTable != mainTable) {
                                drawString(117, 2, getText(36), 64, 133, 17);
                            }
                            int blinkStep;
                            // Bar image index: one frame per 9 px of bar plus a 0 to 3 step that
                            // changes every 10 ticks of loadAnimTick. Example: 72 px with
                            // loadAnimTick 25 gives 8 + 2 = 10.
                            int frame = loadBarWidth / 9 + ((blinkStep = loadAnimTick / 10 % 4) > 3 ? 3 : blinkStep);
                            if (loadAnimTick < 0) {
                                frame -= blinkStep;
                            }
                            if (nextState == 18) {
                                int barWidth;
                                // The install bar runs on its own clock: installTick frames
                                // against Constants.loadDuration, scaled to 96 px and capped at
                                // 92, with frame 10 switching it to the real width. The break
                                // below leaves the switch, so the regular bar is not drawn.
                                if ((barWidth = installTick * 96 / Constants.loadDuration) > 92) {
                                    barWidth = 92;
                                }
                                if (frame == 10) {
                                    barWidth = loadBarWidth;
                                }
                                frames[1].drawFrame(graphics, 9, 16, 139, 0);
                                setColor(0xFFF66514);
                                fillRectAt(18, 141, barWidth, 2);
                                installTick++;
                                break;
                            }
                            if (frames[1] != null) {
                                if (activeTable != mainTable) {
                                    frames[1].drawFrame(graphics, frame + 9, 16, 139, 0);
                                } else if (frame < 10) {
                                    frames[1].drawFrame(graphics, frame + 9, 16, 89, 0);
                                } else {
                                    frames[1].drawFrame(graphics, 19, 16, 89, 0);
                                }
                            }
                            // On a chapter load, frame 13 also draws frame 19 clipped to the bar's
                            // reach, starting at x 17.
                            if (frame == 13 && activeTable == levelList) {
                                setClipRect(17, 0, loadBarWidth - 12, 146);
                                frames[1].drawFrame(graphics, 19, 16, 139, 0);
                                setClipRect(0, 0, 128, 146);
                            }
                        }
                    }
                    break;

            case 5: {
                // Title screen: loads the title image again if it was freed and starts track 0
                // looping.
                if (messageId == 0) {
                    setSoftKeys(-1, -1, false);
                    fadeStep = 1;
                    fadeDirection = 0;
                    if (frames[113] == null) {
                        openResource("/4");
                        frames[113] = loadSprite(1, 1, true, false);
                        closeResource();
                    }
                    playSound(0, true);
                }
                if (messageId == 1) {
                    int key;
                    // Only release events count, so holding the key does nothing until it is let
                    // go. Slot 11 is the 5 key and slot 5 is key code 20.
                    if ((key = findJustReleasedKey()) == 5 || key == 11) {
                        setState(6);
                    }
                }
                if (messageId == 2) {
                    frames[113].drawFrame(graphics, 0, 64, 73, 0);
                    // Bit 9 of the clock flips every 512 ms, so the prompt is shown for 512 ms and
                    // hidden for 512 ms.
                    if ((System.currentTimeMillis() & 0x200) != 0) {
                        drawString(118, 1, getText(38), 64, 73, 1);
                    }
                }
                break;
            }

                case 6:
                    if (messageId == 0) {
                        cursorIndex = -1;
                        quickPlay = false;
                        dialogState = -1;
                        frames[113] = null;
                        // Refreshes savedGameExists and the other header flags from the in-memory
                        // record before the menu is built.
                        readSaveData(false, false, false);
                        if (cheatEntered) {
                            unlockAll = true;
                        }
                        if (frames[115] == null) {
                            openResource("/4");
                            frames[115] = loadSprite(2, 1, true, false);
                            closeResource();
                        }
                        // Builds the main menu with 3 visible rows, then removes the entries that
                        // do not apply; removal keeps the remaining order.
                        setMenu(0, cellValues, 3);
                        if (!savedGameExists) {
                            removeMenuItem(95, true);
                        }
                        removeMenuItem(70, true);
                        if (!unlockAll) {
                            removeMenuItem(122, true);
                            removeMenuItem(97, true);
                        }
                        if (Platform.isOnline()) {
                            // 0x60000048 is id 72 (0x48) with bits 30 and 29 added, so drawMenu
                            // highlights it and blinks the marker beside it. Selection still works
                            // because it compares only the low 28 bits.
                            replaceMenuItem(72, 0x60000048);
                        } else {
                            removeMenuItem(72, true);
                        }
                        if (!Platform.hasPortal()) {
                            removeMenuItem(75, true);
                        } else {
                            // 0x2000004B is id 75 with bit 29, which only highlights it.
                            replaceMenuItem(75, 0x2000004B);
                        }
                        setSoftKeys(-1, 0, false);
                        fadeStep = 1;
                        fadeDirection = 0;
                        screenDirty = true;
                        playSound(0, true);
                        Overlay.savedLines = null;
                        Overlay.savedText = null;
                        Overlay.pendingLines = null;
                        Overlay.pendingText = null;
                        // Restores the cursor and scroll saved when an entry was last chosen,
                        // replacing the position setMenu picked.
                        cursorIndex = savedCursorIndex;
                        scrollOffset = savedScrollOffset;
                    }
                    if (messageId == 3) {
                        // Leaving stores the scroll offset as the main menu's saved selection.
                        savedSelections[0] = scrollOffset;
                    }
                    if (messageId == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeDirection = 0;
                            fadeStep = 1;
                            // Dialog 39 answered with the left button ends the run loop through
                            // requestExit. Dialog 424 answered with the left button discards the
                            // old save and starts a new game through the loading screen.
                            if (dialogState == 39 && choiceIndex == 0) {
                                requestExit();
                                break;
                            } else if (dialogState == 424 && choiceIndex == 0) {
                                savedGameExists = false;
                                gameCompleted = false;
                                resetGameState();
                                writeSaveData(false);
                                nextState = 18;
                                activeTable = levelList;
                                setState(4);
                                unlockAll = false;
                            }
                        } else {
                            // key sequences entered on the main menu unlock hidden options
                            cheatCheck: {
                                int key;
                                // A released key that matches the expected slot advances that
                                // sequence; any other released key resets it, and a frame with no
                                // release (-1) leaves it alone. Finishing sequence A or B shows
                                // text 92 and skips the remaining checks this frame.
                                if ((key = findJustReleasedKey()) == keySequenceA[sequenceAIndex]) {
                                    if (++sequenceAIndex == keySequenceA.length) {
                                        sequenceAIndex = 0;
                                        unlockAll = !unlockAll;
                                        transitionType = 2;
                                        showMessage(getText(92));
                                        cheatEntered = true;
                                        unlockAll = true;
                                        break cheatCheck;
                                    }
                                } else if (key != -1) {
                                    sequenceAIndex = 0;
                                }
                                if (key == keySequenceB[sequenceBIndex]) {
                                    if (++sequenceBIndex == keySequenceB.length) {
                                        sequenceBIndex = 0;
                                        transitionType = 2;
                                        showMessage(getText(92));
                                        break cheatCheck;
                                    }
                                } else if (key != -1) {
                                    sequenceBIndex = 0;
                                }
                                if (key == keySequenceC[sequenceCIndex]) {
                                    if (++sequenceCIndex == keySequenceC.length) {
                                        sequenceCIndex = 0;
                                        unlockAll = !unlockAll;
                                        transitionType = 2;
                                        showMessage(getText(92));
                                        clearKeys();
                                    }
                                } else if (key != -1) {
                                    sequenceCIndex = 0;
                                }
                            }
                            moveListCursor();
                            if (topArrow != null) {
                                topArrow.setPosition(64, 75);
                                topArrow.update(frameDelta);
                            }
                            if (bottomArrow != null) {
                                bottomArrow.setPosition(64, 139);
                                bottomArrow.update(frameDelta);
                            }
                            // Slots 18, 11 and 5 all confirm: 18 comes from key code 22, 11 from
                            // the 5 key and 5 from key code 20.
                            int selectKey = findJustReleasedKey();
                            if (cursorIndex >= 0
                                    && (selectKey == 18 || selectKey == 11 || selectKey == 5)) {
                                // Entry 64 starts a new game. With a save present it first asks
                                // dialog 424; otherwise it resets the state, writes the save and
                                // loads the first chapter right away.
                                if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 64) {
                                    if (savedGameExists) {
                                        transitionType = 2;
                                        savedSelections[0] = scrollOffset;
                                        showDialog(424, 1, true);
                                    } else {
                                        transitionType = 1;
                                        nextState = 18;
                                        activeTable = levelList;
                                        unlockAll = false;
                                        resetGameState();
                                        savedGameExists = false;
                                        gameCompleted = false;
                                        writeSaveData(false);
                                    }
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 95) {
                                    // Continue resets the state and then loads it back from the
                                    // save. restoringSave marks this path for the code that
                                    // reads it.
                                    transitionType = 1;
                                    nextState = 18;
                                    activeTable = levelList;
                                    unlockAll = false;
                                    resetGameState();
                                    restoringSave = true;
                                    readSaveData(false, true, false);
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 122) {
                                    // Entry 122 opens the level picker (screen 11) and 97 the
                                    // chapter list (screen 8).
                                    transitionType = 4;
                                    nextState = 11;
                                    fromCheatMenu = false;
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 97) {
                                    transitionType = 4;
                                    nextState = 8;
                                    fromCheatMenu = true;
                                    unlockAll = false;
                                }
                                else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 72
                                        || (menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 73
                                        || (menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 74) {
                                    // Items 72 to 74 all open the platform screen. The save is
                                    // read and written back before leaving, with
                                    // platformVisited set in between so that flag is stored.
                                    transitionType = 4;
                                    nextState = 21;
                                    stopSound();
                                    readSaveData(false, true, false);
                                    platformVisited = true;
                                    writeSaveData(false);
                                    platformAltMode = false;
                                }
                                else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 75) {
                                    transitionType = 4;
                                    nextState = 21;
                                    stopSound();
                                    platformAltMode = true;
                                }
                                else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 78) {
                                    // Entry 78 opens the options (screen 10) with its saved cursor
                                    // reset to 0.
                                    transitionType = 4;
                                    nextState = 10;
                                    canvasHidden = false;
                                    savedSelections[2] = 0;
                                }
                                else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 83) {
                                    // Entry 83 asks dialog 39, whose answer is handled at the top
                                    // of this update.
                                    transitionType = 2;
                                    savedSelections[0] = scrollOffset;
                                    showDialog(39, 1, true);
                                }
                                savedCursorIndex = cursorIndex;
                                savedScrollOffset = scrollOffset;
                            }
                        }
                        // Runs whatever transition the code above queued, in the same frame.
                        handleMenuAction(true);
                    }
                    // Nothing is drawn here while dialog 424 is open with the left button
                    // selected.
                    if (messageId == 2 && (dialogState != 424 || choiceIndex != 0)) {
                        // Until platformVisited is set, the menu is redrawn every frame.
                        if (!platformVisited) {
                            screenDirty = true;
                        }
                        if (!screenDirty && !forceRedraw) {
                            return;
                        }
                        drawMenuBackground();
                        if (!dialogShowing) {
                            drawMenu(83);
                            if (frameCount % 10 < 5 && !platformVisited
                                    && Platform.isOnline()
                                    && scrollOffset < (savedGameExists ? 3 : 2)) {
                                setClipRect(0, 0, 128, 146);
                            }
                            return;
                        }
                    }
                    break;

                case 8:
                    stageSelectScreen(messageId);
                    break;

                case 9:
                    // Shows save progress: the text chosen by saveRecord[8], the saved chapter
                    // (106 + 2 * chapter), and currentWorld and currentStage.
                    if (messageId == 0) {
                        if (frames[0] == null) {
                            openResource("/7");
                            frames[0] = loadSprite(0, 1, true, false);
                            closeResource();
                        }
                        setSoftKeys(2, 0, false);
                        fadeStep = 1;
                        fadeDirection = 0;
                        screenDirty = true;
                    }
                    if (messageId == 1) {
                        int key;
                        if ((key = findJustReleasedKey()) == 19) {
                            transitionType = 4;
                            nextState = 6;
                        }
                        handleMenuAction(true);
                    }
                    if (messageId == 2 && (screenDirty || forceRedraw)) {
                        if (frames[0] != null) {
                            frames[0].drawFrame(graphics, 143, 64, 73, 0);
                            drawPopupTitle(70, 0);
                        }
                        frames[0].drawFrame(graphics, 171, 7, 46, 0);
                        drawString(118, 2, getText(66), 27, 56, 3);
                        if (savedGameExists) {
                            drawString(117, 0,
                                    getText(106 + (saveRecord[8] << 1)), 61, 56, 3);
                            drawString(117, 0, getText(68), 107, 52, 3);
                            StringBuffer progressText = new StringBuffer();
                            progressText.append(currentWorld);
                            progressText.append("/");
                            progressText.append(currentStage);
                            drawString(117, 0, progressText.toString(), 107, 57, 3);
                        }
                        screenDirty = false;
                    }
                    break;

                case 10:
                    if (messageId == 0) {
                        // Options list with 4 visible rows. Without a save, entry 86 is kept but
                        // flagged with the sign bit, so it is drawn in the other palette and the
                        // cursor steps over it.
                        setMenu(2, cellFlagsB, 4);
                        if (!savedGameExists) {
                            removeMenuItem(86, false);
                        }
                        setSoftKeys(2, 0, false);
                        fadeStep = 1;
                        fadeDirection = 0;
                        if (arrowSprite == null) {
                            arrowSprite = new Sprite(frames[114], 0, 0);
                        }
                        screenDirty = true;
                    }
                    if (messageId == 3) {
                        savedSelections[2] = cursorIndex;
                    }
                    if (messageId == 1) {
                        // While the erase animation plays, only a confirm key ends it. It then
                        // re-enters this screen by sending its own enter message.
                        if (eraseAnimating) {
                            eraseAnimation.update(frameDelta);
                            if (findJustReleasedKey() == 11
                                    || findJustReleasedKey() == 5) {
                                dispatchEvent(0);
                                eraseAnimating = false;
                                eraseAnimation = null;
                                clearKeys();
                            }
                        } else if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeDirection = 0;
                            fadeStep = 1;
                            // Dialog 89 answered with the left button wipes the save through
                            // clearSaveData and starts the erase animation at 109, 80.
                            if (dialogState == 89 && choiceIndex == 0) {
                                clearSaveData();
                                eraseAnimating = true;
                                eraseAnimation = new Sprite(frames[0], 0, 0);
                                eraseAnimation.setAnimation(32, -1);
                                eraseAnimation.setPosition(109, 80);
                                clearScreenState();
                                setSoftKeys(-1, -1, false);
                                screenDirty = true;
                                cursorHidden = false;
                            }
                        } else {
                            moveListCursor();
                            // A flagged entry cannot hold the cursor: it moves one more row, back
                            // while slot 8 or 1 is held and forward otherwise.
                            if (((menuItems[cursorIndex + scrollOffset]) & 0x80000000) == 0x80000000) {
                                if (isKeyDown(8) || isKeyDown(1)) {
                                    cursorIndex--;
                                } else {
                                    cursorIndex++;
                                }
                            }
                            if (topArrow != null) {
                                topArrow.setPosition(64, 38);
                                topArrow.update(frameDelta);
                            }
                            if (bottomArrow != null) {
                                bottomArrow.setPosition(64, 126);
                                bottomArrow.update(frameDelta);
                            }
                            int selectKey = findJustReleasedKey();
                            if (arrowVisible) {
                                arrowSprite.update(frameDelta);
                            }
                            if (cursorIndex >= 0
                                    && (selectKey == 18 || selectKey == 11 || selectKey == 5)) {
                                if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 86) {
                                    transitionType = 2;
                                    showDialog(89, 1, true);
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 29) {
                                    // Toggles sound and starts or stops the menu track to match.
                                    // needsRedraw refreshes the suffix (text 34 or 35) drawn after
                                    // entry 29.
                                    if (soundActive = !soundActive) {
                                        playSound(0, true);
                                    } else {
                                        stopSound();
                                    }
                                    needsRedraw = true;
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 79) {
                                    // Entry 79 opens the help pages (screen 20) and 81 the info
                                    // screen (screen 19).
                                    transitionType = 4;
                                    nextState = 20;
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 81) {
                                    transitionType = 4;
                                    nextState = 19;
                                    fromEnding = false;
                                }
                            } else if (selectKey == 19) {
                                // Back (slot 19) drops the arrow sprite and returns to the main
                                // menu.
                                arrowVisible = false;
                                arrowSprite = null;
                                transitionType = 4;
                                nextState = 6;
                            }
                        }
                        handleMenuAction(true);
                    }
                    if (messageId == 2 && (screenDirty || forceRedraw)) {
                        if (eraseAnimating) {
                            // The erase view is drawn straight onto the display each frame rather
                            // than through the back buffer.
                            frames[0].drawFrame(graphics, 143, 64, 73, 0);
                            frames[0].drawFrame(graphics, 194, 64, 73, 0);
                            drawString(118, 0, getText(90), 64, 73, 17);
                            frames[114].drawFrame(graphics, 14, 64, 73
                                    - fadeInStep, 0);
                            frames[114]
                                    .drawFrame(graphics, 15, 64, 73
                                            + fadeOutStep, 0);
                            eraseAnimation.draw();
                        } else {
                            if (needsRedraw && frames[0] != null) {
                                frames[0].drawFrame(backGraphics, 143, 64, 73, 0);
                                drawPopupTitle(78, 0);
                            }
                            drawMenu(83);
                            setClipRect(0, 0, 128, 146);
                        }
                    }
                    break;

                case 11:
                    if (messageId == 0) {
                        setSoftKeys(2, 0, false);
                        clearScreenState();
                        fadeStep = 1;
                        fadeDirection = 0;
                        screenDirty = true;
                        // The picker starts on level 1 with the tens digit active.
                        selectedLevel = 1;
                        editingTens = true;
                        needsRedraw = true;
                    }
                    if (messageId == 2) {
                        drawMenuBackground();
                        if (needsRedraw) {
                            // Triangles above and below mark the active digit: x 68 for tens and x
                            // 80 for units.
                            frames[118].drawString(graphics,
                                    getText(122), 64, 30, 3);
                            if (editingTens) {
                                fillTriangle(68, 36, 66, 40, 71, 40);
                                fillTriangle(68, 64, 66, 59, 71, 59);
                            } else {
                                fillTriangle(80, 36, 78, 40, 83, 40);
                                fillTriangle(80, 64, 78, 59, 83, 59);
                            }
                            frames[118].drawString(
                                    graphics, getText(123) + "  "
                                            + selectedLevel / 10 + "   "
                                            + selectedLevel % 10, 64, 48, 3);
                            frames[118].drawString(graphics,
                                    getText(287 + (selectedLevel - 1)),
                                    64, 97, 3);
                            needsRedraw = false;
                        }
                        setClipRect(0, 0, 128, 146);
                    }
                    if (messageId == 1) {
                        int key;
                        // Left and right (slots 10, 3, 12 and 4) switch digits; up adds and down
                        // subtracts on the active digit.
                        if ((key = findJustReleasedKey()) == 10
                                || key == 3 || key == 12
                                || key == 4) {
                            editingTens = !editingTens;
                            needsRedraw = true;
                        }
                        if (key == 8 || key == 1) {
                            if (editingTens) {
                                // Tens move only if the result stays within 1..eventTable.length,
                                // and units move by one within the same range. Example: with 30
                                // levels, 25 + 10 is refused and 25 + 1 is allowed.
                                if (selectedLevel + 10 <= GameData.eventTable.length) {
                                    selectedLevel += 10;
                                }
                            } else if (selectedLevel - 1 < GameData.eventTable.length - 1) {
                                selectedLevel++;
                            }
                            needsRedraw = true;
                        }
                        if (key == 14 || key == 2) {
                            if (editingTens) {
                                if (selectedLevel - 10 > 0) {
                                    selectedLevel -= 10;
                                }
                            } else if (selectedLevel - 1 > 0) {
                                selectedLevel--;
                            }
                            needsRedraw = true;
                        }
                        if (key == 18 || key == 11
                                || key == 5) {
                            transitionType = 1;
                            nextState = 18;
                            activeTable = levelScores;
                            // The level's texts come in the text packs of the chapter whose row of
                            // charRanges holds the level; after it the game returns to the menu.
                            for (int row = 0; row < charRanges.length; row++) {
                                for (int i = 0; i < charRanges[row].length; i++) {
                                    if (charRanges[row][i] == 4096 + 12 * (selectedLevel - 1)) {
                                        chapterIndex = row;
                                    }
                                }
                            }
                            loadLocalePack("/" + getLocaleCode(languageId), 1);
                            loadLocalePack("/" + getLocaleCode(languageId), 2);
                            quickPlay = true;
                            StageScreen.startLevel(selectedLevel - 1, null, null);
                            setPlayState(102);
                        } else if (key == 19) {
                            transitionType = 4;
                            nextState = 6;
                        }
                        handleMenuAction(true);
                    }
                    break;

                case 14:
                    break;

                case 15: {
                    if (messageId == 0) {
                        setMenu(3, cellFlagsA, 4);
                        setSoftKeys(-1, 0, false);
                        if (returnCursor == 1) {
                            cursorIndex = 1;
                        } else {
                            cursorIndex = 0;
                        }
                        returnCursor = 0;
                        fadeStep = 1;
                        fadeDirection = 0;
                        screenDirty = true;
                        backgroundDrawn = false;
                    }
                    if (messageId == 3) {
                        savedSelections[3] = cursorIndex;
                        StageScreen.needRedraw = true;
                    }
                    if (messageId == 1) {
                        if (dialogAnswered) {
                            fadeDirection = 0;
                            fadeStep = 1;
                            break;
                        }
                        moveListCursor();
                        if (topArrow != null) {
                            topArrow.setPosition(64, 38);
                            topArrow.update(frameDelta);
                        }
                        if (bottomArrow != null) {
                            bottomArrow.setPosition(64, 126);
                            bottomArrow.update(frameDelta);
                        }
                        int selectKey = findJustReleasedKey();
                        if (cursorIndex >= 0
                                && (selectKey == 18 || selectKey == 11 || selectKey == 5)) {
                            if (transitionType == 4) {
                                return;
                            }
                            playEffect(10);
                            if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 96) {
                                enabled = true;
                                transitionType = 4;
                                nextState = 18;
                                if (resumeMusic) {
                                    playSound(loopingSound, true);
                                }
                                Sprite.resetLayer(0);
                                Sprite.resetLayer(1);
                            } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 78) {
                                transitionType = 4;
                                nextState = 16;
                            } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 61) {
                                transitionType = 2;
                                canvasHidden = false;
                                showDialog(98, 1, true);
                            } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 83) {
                                transitionType = 2;
                                canvasHidden = false;
                                showDialog(39, 1, true);
                            }
                        }
                        handleMenuAction(true);
                    }
                    if (messageId == 2) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            return;
                        }
                        // The pause backdrop is drawn once into the back buffer. graphics
                        // points there only while that is done and is restored at once.
                        if (!backgroundDrawn) {
                            Graphics savedGraphics = graphics;
                            graphics = backGraphics;
                            if (frames[0] != null) {
                                frames[0].drawFrame(graphics, 143, 64, 73, 0);
                            }
                            graphics = savedGraphics;
                            backgroundDrawn = true;
                        }
                        if (!dialogShowing) {
                            if (frames[0] != null) {
                                drawPopupTitle(94, 0);
                            }
                            drawMenu(83);
                            setClipRect(0, 0, 128, 146);
                        }
                    }
                    if (messageId == 4) {
                        canvasHidden = false;
                    }
                    if (messageId == 5) {
                        canvasHidden = true;
                    }
                    break;
                }

                case 16: {
                    optionsScreen(messageId);
                    break;
                }

                case 17:
                    break;

                case 18: {
                    if (messageId == 0) {
                        setSoftKeys(-1, -2, false);
                        clearScreenState();
                        if (currentScreen == null) {
                            currentScreen = new Sprite(frames[0], 0, 0);
                        }
                        activeTable = null;
                        clearKeys();
                    }
                    if (messageId == 1) {
                        int key;
                        // Pause is opened by key 18 or by forceRedraw. It is not opened in demo
                        // mode, while StageScreen.subPhase is non-zero, or in mode 107.
                        if (((key = findJustReleasedKey()) == 18 && !demoMode
                                || forceRedraw && !demoMode) && StageScreen.subPhase == 0
                                && playState != 107) {
                            if (playState == 102
                                    && (StageScreen.phase == 1
                                            || StageScreen.phase == 2 || StageScreen.phase == 3)) {
                                break;
                            }
                            if (playState != 105 && playState != 106) {
                                canvasHidden = true;
                                isWaiting = false;
                                setState(15);
                                hasMessage = false;
                                currentScreen = null;
                                clearKeys();
                                // In mode 103, the wrapped text and label are copied out before
                                // pausing, so Overlay can show the same text on return. The normal
                                // mode also keeps dialogLine.
                                if (playState == 103 && lineBreaks != null) {
                                    if (Overlay.paused) {
                                        Overlay.pendingLines = new short[1000];
                                        System.arraycopy(lineBreaks, 0,
                                                Overlay.pendingLines,
                                                0, FrameImage.lastLayout.length);
                                        Overlay.pendingText = new String(
                                                textBuffer);
                                    } else {
                                        Overlay.savedLines = new short[1000];
                                        System.arraycopy(lineBreaks, 0,
                                                Overlay.savedLines,
                                                0, FrameImage.lastLayout.length);
                                        Overlay.savedText = new String(
                                                textBuffer);
                                        Overlay.savedLine = dialogLine;
                                    }
                                }
                                // Music is stopped on pause. resumeMusic is set only for a real
                                // track, when loopingSound is 0 or more.
                                if (isSoundPlaying()) {
                                    stopSound();
                                    if (loopingSound >= 0) {
                                        resumeMusic = true;
                                    }
                                }
                                break;
                            }
                            return;
                        }
                        updateGameState();
                    }
                    if (messageId == 2) {
                        setClipRect(0, 0, 128, 146);
                        if (playState == 102) {
                            if (cheatMode || autoFire) {
                                Sprite.paintBackground(
                                        graphics, 0, 12, 0);
                                Actor.updateLayers(false);
                                Actor.updateLayer(3, false);
                                if (frames[0] != null) {
                                    frames[0].drawFrame(graphics, 178, 64, 63, 0);
                                }
                                if (autoFire || !cheatMode) {
                                    if (autoFire) {
                                        textBuffer = getText(2050);
                                        textBuffer = replaceDollars(textBuffer, "5");
                                        lineBreaks = frames[117].wrapText(textBuffer, 116, 0);
                                        frames[117].setPalette(1);
                                        int lineSpacing = frames[117].getLineSpacing();
                                        frames[117].setLineSpacing(lineSpacing);
                                        frames[117].drawWrappedText(graphics, textBuffer, lineBreaks, 64, 87, 0, 999, 3);
                                        frames[117].setLineSpacing(lineSpacing);
                                    }
                                } else {
                                    drawString(117, 0,
                                            getText(122) + "  " + StageScreen.timeLimit,
                                            64, 79, 17);
                                    drawString(117, 1,
                                            getText(287 + StageScreen.levelIndex),
                                            64, 87, 17);
                                    String label = getText(206);
                                    frames[117].setPalette(0);
                                    frames[117].drawWrappedText(graphics, label,
                                            frames[117].wrapText(label, 123, 0), 64, 95, 0, 1000, 17);
                                }
                                Overlay.arrowActor.worldX = cameraOriginX + 59 << 8;
                                Overlay.arrowActor.worldY = cameraOriginY + 89 << 8;
                                Overlay.arrowActor.update();
                                if (Actor.isPointerInRect(0, 0, 50, 40)) {
                                    frames[0].drawFrame(graphics, 17, 110, 146, 0);
                                } else {
                                    frames[0].drawFrame(graphics, 16, 110, 146, 0);
                                }
                                frames[0].drawFrame(graphics, 99, 64, 0, 0);
                                if (!inputLocked) {
                                    if (dialogActive) {
                                        drawString(117, 0, getText(captionTextId), 24, 5, 20);
                                    }
                                }
                                if (currentScreen != null && hasMessage) {
                                    currentScreen.draw();
                                }
                            } else {
                                StageScreen.paint();
                            }
                        } else if (playState == 106) {
                            setColor(0);
                            fillRectAt(0, 0, 128, 146);
                            if (frames[4] != null && frames[3] != null) {
                                drawString(118, 6, getText(453), 64, 9, 3);
                                frames[0].drawFrame(graphics, 195, 64, 34, 0);
                                frames[4].paintModule(graphics, 0, 0, 24, 54, 0);
                                frames[3].paintModule(graphics, 0, 0, 105, 49, 1);
                                drawString(118, 0, getText(449),
                                        118, 138, 40);
                                FrameImage font = frames[117];
                                int palette = font.getPalette();
                                int lineSpacing = font.getLineSpacing();
                                font.setPalette(4);
                                font.setLineSpacing(0);
                                font.drawWrappedText(graphics, textBuffer,
                                        lineBreaks, 64, 95, 0, 1000, 3, 1000);
                                font.setPalette(palette);
                                font.setLineSpacing(lineSpacing);
                                if (frameCount % 10 > 5) {
                                    drawString(117, 1, getText(40), 64, 149, 33);
                                }
                            }
                        } else if (playState == 105) {
                            if (frames[1] != null) {
                                frames[1].drawFrame(graphics, 1, 64, 73, 0);
                                frames[1].drawFrame(graphics, 0, 64, 73, 0);
                                if (frames[0] != null) {
                                    frames[0].drawFrame(graphics, 141, 62, 56, 0);
                                }
                                frames[1].drawFrame(graphics, 2 + chapterIndex, 64, 73, 0);
                                int lineSpacing = frames[118].getLineSpacing();
                                // Each chapter has its own text, two ids apart, starting at
                                // 107. Line spacing 4 applies only to this draw.
                                lineBreaks = frames[118].wrapText(getText(107 + 2 * chapterIndex), 118, 0);
                                frames[118].setLineSpacing(4);
                                frames[118].drawWrappedText(graphics, getText(107 + 2 * chapterIndex),
                                        lineBreaks, 64, 91, 0, 999, 3);
                                frames[118].setLineSpacing(lineSpacing);
                            }
                            if (animState != 202 && animState != 200
                                    && (dialogLine > lineBreaks[0] || playState == 105)
                                    && (System.currentTimeMillis() & 0x200) != 0) {
                                setClipRect(0, 0, 128, 146);
                                drawString(117, 1, getText(40), 64, 141, 3);
                            }
                        } else {
                            Sprite.paintBackground(graphics, 0, 12, 0);
                            Actor.updateLayers(false);
                            Actor.updateLayer(3, false);
                            if (playState == 101) {
                                gameMenu.update();
                                if (gameMenu.sprite.isFinished()) {
                                    gameMenu.setFlag(4);
                                }
                            }
                            boolean allowMenu = !inputLocked || playState == 103;
                            if (allowMenu) {
                                frames[0].drawFrame(graphics, 99, 64, 0, 0);
                                if (dialogActive) {
                                    drawString(117, 0,
                                            getText(captionTextId), 24, 5, 20);
                                }
                                if (Overlay.paused) {
                                    frames[0].drawFrame(graphics, 32, 197, 146, 0);
                                } else if (!demoMode) {
                                    if (Overlay.mode == 1) {
                                        if (playState != 103) {
                                            frames[0].drawFrame(graphics, 198, 64, 146, 0);
                                        }
                                    } else {
                                        frames[0].drawFrame(graphics, 31, 18, 146, 0);
                                    }
                                }
                            }
                            if (playState == 103) {
                                Overlay.draw();
                            }
                            if (playState == 103 || Overlay.paused) {
                                if (!demoMode) {
                                    frames[0].drawFrame(graphics, 196, 64, 146, 0);
                                }
                            } else if (!demoMode) {
                                frames[0].drawFrame(graphics, 93, 64, 146, 0);
                            }
                            if (animState == 202
                                    || animState == 200) {
                                if (animState == 200) {
                                    if (loadBarWidth > 90) {
                                        playSound(fadeTarget, false);
                                        loadBarWidth = 0;
                                    }
                                }
                            }
                            if (playState == 101) {
                                Actor.updateLayer(4, false);
                            }
                            Overlay.drawPause();
                            if (inputLocked) {
                                if (playState == 101) {
                                    if (fadeActive) {
                                        // The fade alpha goes into the top byte of the colour. It
                                        // drops by 255 / fadeDuration per frame, so fadeDuration must
                                        // be positive. Example: 15 frames take it from 255 to 0 in
                                        // steps of 17.
                                        setDrawColor(fadeAlpha << 24);
                                        fillRectWithColor(graphics, 0, 15, 128, 116);
                                        fadeAlpha -= 255 / fadeDuration;
                                        if (fadeAlpha < 0) {
                                            fadeAlpha = 0;
                                        }
                                        if (fadeAlpha == 0) {
                                            fadeActive = false;
                                        }
                                    }
                                    setColor(0);
                                    fillRectAt(0, 0, 128, 15);
                                    fillRectAt(0, 131, 128, 15);
                                    frames[0].drawFrame(graphics, 196, 64, 146, 0);
                                }
                            }
                            if (Actor.isPointerInRect(0, 0, 50, 40)) {
                                frames[0].drawFrame(graphics, 17, 110,
                                        146, 0);
                            } else if (!demoMode) {
                                frames[0].drawFrame(graphics, 16, 110, 146, 0);
                            }
                            if (currentScreen != null) {
                                if (hasMessage) {
                                    currentScreen.draw();
                                }
                            }
                        }
                    }
                    if (messageId == 4) {
                        canvasHidden = false;
                    }
                    // Mode 105 does not mark the canvas hidden.
                    if (messageId == 5) {
                        if (playState != 105) {
                            canvasHidden = true;
                        }
                    }
                    break;
                }

                case 19:
                    infoScreen(messageId);
                    break;

                case 20: {
                    if (messageId == 0) {
                        levelBase = 437;
                        levelLimit = 448;
                        pageCount = levelLimit - levelBase + 1 + 2;
                        setSoftKeys(2, -1, false);
                        clearScreenState();
                        pageIndex = 0;
                        frames[117].setLineSpacing(0);
                        savedCharSpacing = frames[117].getCharSpacing();
                        frames[117].resetCharSpacing();
                        if ((frames[74] == null) || (frames[76] == null)) {
                            openResource("/7");
                            if (frames[74] == null) {
                                frames[74] = loadSprite(74, 1, false, false);
                            }
                            if (frames[76] == null) {
                                frames[76] = loadSprite(76, 1, false, false);
                            }
                            closeResource();
                        }
                        needsRedraw = true;
                    }
                    if (messageId == 1) {
                        int key = findJustReleasedKey();
                        if (arrowVisible) {
                            arrowSprite.update(frameDelta);
                        }
                        if (leftArrowActive && leftArrow != null) {
                            leftArrow.update(frameDelta);
                        }
                        if (rightArrowActive && rightArrow != null) {
                            rightArrow.update(frameDelta);
                        }
                        if (key == 19) {
                            arrowVisible = false;
                            arrowSprite = null;
                            playEffect(11);
                            setState(previousScreen == 10 ? 10 : 16);
                            currentText = null;
                            needsRedraw = true;
                            if (previousScreen == 16) {
                                returnCursor = 2;
                            }
                        }
                        if (key == 10 || key == 3) {
                            if (--pageIndex < 0) {
                                pageIndex = pageCount - 1;
                            }
                            leftArrowActive = false;
                            leftArrow = null;
                            needsRedraw = true;
                        }
                        if (key == 12 || key == 4) {
                            if (++pageIndex > pageCount - 1) {
                                pageIndex = 0;
                            }
                            rightArrowActive = false;
                            rightArrow = null;
                            needsRedraw = true;
                        }
                    }
                    if (messageId == 2) {
                        if (needsRedraw) {
                            Graphics savedGraphics = graphics;
                            graphics = backGraphics;
                            if (frames[0] != null) {
                                frames[0].drawFrame(graphics, 143, 64, 73, 0);
                            }
                            frames[0].drawFrame(graphics, 162, -16, 0, 0);
                            frames[118].drawString(
                                    graphics, getText(79), 64, 7, 3);
                            drawLevelScreen();
                            frames[117].setPalette(1);
                            frames[117].drawString(
                                    graphics, "" + (pageIndex + 1) + "/" + pageCount,
                                    64, 140, 17);
                            graphics = savedGraphics;
                            needsRedraw = false;
                        }
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        int arrowShift = 0;
                        if ((System.currentTimeMillis() & 0x200) != 0) {
                            arrowShift += 2;
                        }
                        frames[114].drawFrame(
                                graphics, 20, 49 - arrowShift, 140, 0);
                        frames[114].drawFrame(graphics, 18, arrowShift + 76, 140, 0);
                    }
                    if (messageId == 3) {
                        frames[117].setCharSpacing(savedCharSpacing);
                    }
                    break;
                }

                case 21:
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        if (platformAltMode) {
                            Platform.openPortal();
                        } else {
                            Platform.start("LOADING", 0);
                        }
                    }
                    if (messageId == 3) {
                        platformAltMode = false;
                        setState(6);
                    }
                    if (messageId == 1) {
                        int key = findJustReleasedKey();
                        int platformKey = 0;
                        switch (key) {
                        default:
                            break;
                        case 2:
                        case 14:
                            platformKey = 32;
                            break;

                        case 8:
                        case 1:
                            platformKey = 21;
                            break;

                        case 4:
                        case 12:
                            platformKey = 24;
                            break;

                        case 3:
                        case 10:
                            platformKey = 23;
                            break;

                        case 5:
                        case 11:
                        case 18:
                            platformKey = 25;
                            break;

                        case 19:
                            platformKey = 26;
                            break;
                        }
                        if (Platform.handleKey(platformKey)) {
                            platformAltMode = false;
                            setState(6);
                        }
                    }
                    if (messageId == 2) {
                        Platform.paint(graphics);
                    }
                    if (messageId == 4) {
                        Platform.setVisible(true);
                    }
                    if (messageId == 5) {
                        Platform.setVisible(false);
                    }
                    break;
                default:
                    new StringBuffer().append("State [").append(screenId)
                            .append("] is undefined. Message sent was: ")
                            .append(messageId);
                    break;
            }
        } catch (Exception ex) {
            new StringBuffer().append("Exception from StateMachine messageID[")
                    .append(messageId).append("] and stateID[").append(
                            screenId).append("]");
            ex.printStackTrace();
        }
    }
   private static boolean dialogShowing;
   static boolean cheatMode;
   static boolean autoFire;
   public static int cameraReturnX;
   public static int cameraReturnY;
   private static int loopState;
   private static int[] sqrtTable;

   public static void setSoftKeys(int leftLabel, int rightLabel, boolean pending) {
      leftSoftLabel = leftLabel;
      rightSoftLabel = rightLabel;
      StageScreen.dirtyFlags |= StageScreen.DIRTY_SOFT_KEYS;
      hasPendingMessage = pending;
   }

   private static void drawSoftKeys() {
      if (frames != null && frames[118] != null) {
         frames[118].setPalette(0);
         // The values -1, -2 and -3 mean no message. The top message is also hidden when
         // playState is 102 on screen 18.
         if (leftSoftLabel != -1 && leftSoftLabel != -2 && leftSoftLabel != -3 && (playState != 102 || screenId != 18)) {
            frames[118].drawString(graphics, lookupText(leftSoftLabel), 3, 148, 36);
         }

         if (rightSoftLabel != -1 && rightSoftLabel != -2 && rightSoftLabel != -3) {
            frames[118].drawString(graphics, lookupText(rightSoftLabel), 125, 148, 40);
         }

      }
   }

   /**
    * Clears only the top message and the pending flag; rightSoftLabel stays.
    */
   static void clearMessages() {
      leftSoftLabel = -1;
      hasPendingMessage = false;
   }

   private static void runScriptStep() {
      try {
         int command = activeTable[dialogLine];
         switch(command) {
            case 0:
               closeResource();
               break;
            case 1:
               openResource("/2");
               break;
            case 2:
               openResource("/8");
               break;
            case 6:
               openResource("/7");
               break;
            case 20:
               queueAllSprites();
               processAllSprites();
               break;
            case 21:
               Sprite.clearSlot(0);
               Sprite.clearSlot(1);
               Sprite.clearSlot(2);
               Sprite.clearSlot(3);
               frames[119].dispose();
               frames[119] = null;
               break;
            case 22:
               Actor.clearAll();
               clearActors();
               clearCinematics();
               playerActor = null;
               Overlay.pauseArrow.sprite = null;
               Overlay.paused = false;
               Overlay.index = -1;
               Overlay.targetId = -1;
               break;
            case 24:
               if (frames[115] == null) {
                  openResource("/4");
                  frames[115] = loadSprite(2, 1, true, false);
                  closeResource();
               }
               break;
            case 30:
               new StringBuffer().append("/").append(getLocaleCode(languageId));
               break;
            case 34:
               openResource("/5");
               byte[] iconData = readBytes(0);
               iconImages[1] = Image.createImage(iconData, 0, iconData.length);
               closeResource();
               Platform.attach(GloftARTW.instance, instance, 128, 146);
               break;
            case 35:
               if (topArrow == null) {
                  topArrow = new Sprite(frames[114], 0, 0);
               }

               if (bottomArrow == null) {
                  bottomArrow = new Sprite(frames[114], 0, 0);
               }

               bottomArrow.setAnimation(1, -1);
               topArrow.setAnimation(0, -1);
               if (buttonSprite == null) {
                  buttonSprite = new Sprite(frames[114], 0, 0);
               }

               if (frameSprite2 == null) {
                  frameSprite2 = new Sprite(frames[114], 0, 0);
               }

               if (leftArrow == null) {
                  leftArrow = new Sprite(frames[114], 0, 0);
               }

               if (rightArrow == null) {
                  rightArrow = new Sprite(frames[114], 0, 0);
               }

               if (hudSpriteA == null) {
                  hudSpriteA = new Sprite(frames[114], 0, 0);
               }

               if (hudSpriteB == null) {
                  hudSpriteB = new Sprite(frames[114], 0, 0);
               }

               hudSpriteB.setAnimation(5, -1);
               hudSpriteA.setAnimation(4, -1);
               if (activeScene == null) {
                  activeScene = new Sprite(frames[114], 0, 0);
               }

               if (arrowSprite == null) {
                  arrowSprite = new Sprite(frames[114], 0, 0);
               }

               if (currentScreen == null) {
                  currentScreen = new Sprite(frames[0], 0, 0);
               }
               break;
            case 36:
               nextState = 5;
               break;
            case 37:
               openResource("/1");
               readObject(0);
               sqrtTable = (int[])readObject(1);
               closeResource();
               break;
            case 39:
               loadStringTable("/0");
               SoundPlayer.allocate(25);

               for(int sound = 0; sound < 25; ++sound) {
                  if (!SoundPlayer.hasSound(sound)) {
                     soundRequests[sound] = 1;
                  }
               }
               break;
            case 44: {
               String localePath = new StringBuffer().append("/").append(getLocaleCode(languageId)).toString();
               loadLocalePack(localePath, 1);
               loadLocalePack(localePath, 2);
            }
               // falls through to queue the level sprites
            case 40:
               frames[115] = null;

               for(int offset = 0; offset < 3; ++offset) {
                  setSpriteState(offset + 3, 1, 0, 24);
               }

               setSpriteState(2, 1, 0, -25);

               for(int offset = 0; offset < 10; ++offset) {
                  // Sprites 41 to 50: 44, 45, 48 and 50 are skipped in some chapters.
                  if ((offset + 41 != 48 || chapterIndex != 0 && chapterIndex != 1 && chapterIndex != 2 && chapterIndex != 3) && (offset + 41 != 45 || chapterIndex != 0 && chapterIndex != 1) && (offset + 41 != 44 || chapterIndex != 0 && chapterIndex != 1 && chapterIndex != 3) && (offset + 41 != 50 || chapterIndex != 0)) {
                     setSpriteState(offset + 41, 1, 0, 24);
                  }
               }

               for(int chunk = 0; chunk < chunkTable[chapterIndex].length; ++chunk) {
                  setSpriteState(chunkTable[chapterIndex][chunk], 1, 0, 24);
               }

               setSpriteState(0, 1, 0, 88);
               setSpriteState(71, 1, 0, -25);
               setSpriteState(31, 1, 0, 24);
               setSpriteState(30, 1, 0, 24);
               setSpriteState(34, 1, 0, 24);
               setSpriteState(69, 1, 0, 24);
               setSpriteState(33, 1, 0, 24);
               if (frames[74] == null) {
                  setSpriteState(74, 1, 0, -25);
               }

               setSpriteState(75, 1, 0, -25);
               setSpriteState(109, 1, 0, 24);
               break;
            case 41:
               Sprite.setBounds(128, 134, 12, 12);
               frames[121] = loadSprite(0, 1, false, false);
               int partMask = 1;
               // chapterIndex 2 and 4 use part mask 2 and palette 1 instead of mask 1.
               if (chapterIndex == 2 || chapterIndex == 4) {
                  partMask = 2;
               }

               frames[119] = loadSprite(chunkTypes[chapterIndex], partMask, true, false);
               if (chapterIndex == 2 || chapterIndex == 4) {
                  frames[119].setPalette(1);
               }

               createBackBuffer();
               break;
            case 42:
               if (restoringSave) {
                  playState = 101;
               } else {
                  playState = 105;
               }

               if (playState == 105) {
                  resetSlots();
                  stopSound();
                  playSound(-1, true);
               } else {
                  stopSound();
                  int slot = chapterIndex;
                  // chapterIndex 0 and 1 keep their value, 2 to 4 drop by one and 5 and up drop by
                  // two. For chapterIndex 5 the slot is 3 and fadeTarget is 5.
                  if (chapterIndex >= 5) {
                     slot -= 2;
                  } else if (chapterIndex >= 2) {
                     --slot;
                  }

                  fadeTarget = slot + 2;
                  playSound(fadeTarget, false);
               }

               openResource(stageNames[chapterIndex]);
               byte[] sceneData = readBytes(0);
               byte[] cinematicData = readBytes(1);
               Sprite.configure(0, readBytes(2), readBytes(3), readBytes(4), frames[119], true, 16, 1, 1);
               Sprite.configure(3, readBytes(5), readBytes(6), null, frames[121], false, 16, 1, 1);
               Actor.initPathing();
               closeResource();
               cameraMinX = 0;
               cameraMaxX = Sprite.layerPixelWidth(3) - 128;
               cameraMinY = 0;
               cameraMaxY = Sprite.layerPixelHeight(3) - 146;
               if (!restoringSave) {
                  Actor.markerIndex = -1;
               }

               Overlay.paused = false;
               loadSceneData(sceneData);
               loadCinematics(cinematicData);
               Actor.focusEntity = null;
               Overlay.load();
               teardownPending = false;
               if (gameMenu == null) {
                  gameMenu = new Actor();
               }

               if (dialogFrame == null) {
                  dialogFrame = new Actor();
               }

               gameMenu.sprite = new Sprite(frames[31], 120, 120);
               gameMenu.sprite.setAnimation(3, 1);
               gameMenu.setFlag(4);
               dialogFrame.sprite = new Sprite(frames[0], 120, 120);
               dialogFrame.sprite.setAnimation(9, 1);
               dialogFrame.setFlag(4);
               Overlay.effectActor.sprite = new Sprite(frames[2], 120, 120);
               Overlay.arrowActor.sprite = new Sprite(frames[0], 120, 120);
               Overlay.arrowActor.sprite.setAnimation(32, -1);
               cameraFrozen = false;
               fadeActive = false;
               restoringSave = false;
               inputLocked = false;
               if (playerActor != null) {
                  cameraState = 2;
                  snapCamera = true;
                  updateCamera();
                  cameraState = 0;
               }
               break;
            case 141:
               if (!hasPartial) {
                  hasPartial = true;
                  partCount = countPendingSounds();
                  new StringBuffer().append("[0/").append(partCount).append("] - EXECUTE SOUND REQUESTS");
                  openResource("/3");
               }

               hasPartial = processSoundRequests();
               if (!hasPartial) {
                  closeResource();
               }
               break;
            case 140:
               if (!hasPartial) {
                  hasPartial = true;
                  partCount = countPendingSprites();
                  new StringBuffer().append("[0/").append(partCount).append("] - EXECUTE SPRITE REQUESTS");
               }

               hasPartial = processSpriteRequests();
               break;
            default:
               break;
         }

         System.gc();

         try {
            Thread.sleep(50L);
         } catch (Exception ignored) {
            ;
         }
      } catch (Exception ignored) {
         ;
      }

      if (!loadingDone) {
         if (hasPartial) {
            ++partIndex;
         } else {
            ++dialogLine;
            partIndex = 0;
            Overlay.phase = 2;
            if (dialogLine >= scriptLength) {
               loadingDone = true;
            }
         }
      }

   }

   public static FrameImage loadSprite(int resource, int parts, boolean loadParts, boolean build) {
      return loadSpriteFull(resource, parts, loadParts, build, false);
   }

   private static FrameImage loadSpriteFull(int resource, int parts, boolean loadParts, boolean build, boolean extra) {
      FrameImage image = new FrameImage();
      image.load(readBytes(resource), 0);

      for(int part = 0; parts >> part != 0; ++part) {
         if ((parts >> part & 1) != 0 && loadParts) {
            image.setPart(part, 0, -1, -1);
         }
      }

      if (loadParts && build) {
         image.build();
      }

      return image;
   }

   // Works through pending sprite requests, stopping after a load; returns whether requests remain.
   private static boolean processSpriteRequests() {
      int next = findNextSprite(0);
      boolean done = next == -1;

      for(boolean processed = false; !done; done = !processed || next == -1) {
         processed = !done && processSprite(next);
         next = findNextSprite(next + 1);
      }

      if (next >= 0) {
         return true;
      } else {
         return false;
      }
   }

   private static void processAllSprites() {
      int next = findNextSprite(0);

      while(next != -1) {
         processSprite(next);
         next = findNextSprite(next);
      }

   }

   // Request bits: 1 = load, 2 = unload parts, 4 = keep; 8/16/32 are load options.
   private static boolean processSprite(int index) {
      boolean handled = false;
      if ((spriteRequests[index] & 1) != 0) {
         if (frames[index] == null) {
            boolean loadParts = (spriteRequests[index] & 8) != 0;
            boolean build = (spriteRequests[index] & 16) != 0;
            boolean extra = (spriteRequests[index] & 32) != 0;
            frames[index] = loadSpriteFull(index, spritePartMasks[index], loadParts, build, extra);
            spriteRequests[index] = (byte)(spriteRequests[index] & -8);
         } else {
            spriteRequests[index] = (byte)(spriteRequests[index] & -8);
         }
      } else if ((spriteRequests[index] & 2) != 0) {
         if ((spritePartMasks[index] & '\uffff') == '\uffff') {
            frames[index].dispose();
            frames[index] = null;
            spriteRequests[index] = 0;
         } else {
            int loadedMask = getSpriteMask(index);

            for(int layer = 0; layer < 16; ++layer) {
               if ((loadedMask & spritePartMasks[index] & 1 << layer) != 0) {
                  frames[index].releasePart(layer, -1);
               }
            }

            spriteRequests[index] = (byte)(spriteRequests[index] & -3);
         }

         spritePartMasks[index] = 0;
         handled = true;
      } else if ((spriteRequests[index] & 4) != 0) {
         handled = true;
      }

      return handled;
   }

   private static void queueAllSprites() {
      for(int index = 0; index < 112; ++index) {
         if (index != 1 && (spriteRequests[index] & 68) == 0) {
            setSpriteState(index, 65535, 1, 0);
         }
      }

   }

   private static void setSpriteState(int index, int mask, int mode, int flags) {
      if (mode == 0) {
         boolean missingParts = (mask & ~getSpriteMask(index)) != 0;
         boolean missingFlags = (flags & ~(spriteRequests[index] & -8)) != 0;
         if (frames[index] != null && !missingParts && !missingFlags) {
            return;
         }
      } else if (mode == 1) {
         if ((spriteRequests[index] & 1) != 0) {
            spriteRequests[index] = 0;
         }

         if (frames[index] == null) {
            return;
         }
      }

      spriteRequests[index] = (byte)(1 << mode | flags);
      spritePartMasks[index] = (short)mask;
   }

   private static int findNextSprite(int start) {
      for(int index = start; index < 123; ++index) {
         if ((spriteRequests[index] & 3) != 0) {
            return index;
         }
      }

      return -1;
   }

   private static int countPendingSprites() {
      int count = 0;

      for(int index = 0; index < 123; ++index) {
         if ((spriteRequests[index] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   private static int getSpriteMask(int index) {
      if (frames[index] == null) {
         return 0;
      } else {
         int mask = 0;

         for(int bit = 0; bit < 16; ++bit) {
            if (frames[index].hasPart(bit)) {
               mask |= 1 << bit;
            }
         }

         return mask;
      }
   }

   // Works through pending sound requests, stopping after a load; returns whether requests remain.
   private static boolean processSoundRequests() {
      int next = findNextSound(0);
      boolean done = next == -1;

      for(boolean processed = false; !done; done = !processed || next == -1) {
         processed = !done && processSound(next);
         next = findNextSound(next + 1);
      }

      if (next >= 0) {
         return true;
      } else {
         return false;
      }
   }

   private static boolean processSound(int index) {
      boolean handled = false;
      if (soundRequests[index] == 0) {
         handled = true;
      } else if ((soundRequests[index] & 5) != 0) {
         if (SoundPlayer.hasSound(index)) {
            return true;
         }

         try {
            SoundPlayer.loadSound(index);
            soundRequests[index] = (byte)(soundRequests[index] & -2);
         } catch (Exception e) {
            e.printStackTrace();
         }

         handled = false;
      } else if ((soundRequests[index] & 10) != 0) {
         if (!SoundPlayer.hasSound(index)) {
            return true;
         }

         try {
            SoundPlayer.unloadSound(index);
         } catch (Exception e) {
            e.printStackTrace();
         }

         handled = true;
      }

      return handled;
   }

   private static int findNextSound(int start) {
      for(int index = start; index < 25; ++index) {
         if (soundRequests[index] != 0) {
            return index;
         }
      }

      return -1;
   }

   private static int countPendingSounds() {
      int count = 0;

      for(int index = 0; index < 25; ++index) {
         if ((soundRequests[index] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   private static void setMenu(int selection, int[] entries, int visibleCount) {
      needsRedraw = true;
      entryFlags = entries;
      listLength = entries.length;

      for(int index = 0; index < listLength; ++index) {
         menuItems[index] = entries[index];
      }

      listVisibleCount = visibleCount;
      scrollOffset = 0;
      // A negative selection starts at the top; otherwise savedSelections maps the selection to the
      // cursor row.
      cursorIndex = selection < 0 ? 0 : savedSelections[selection];
      if (cursorIndex > listLength) {
         cursorIndex = 0;
      }

      // Scrolls so the cursor row shows: with 4 visible rows and cursor 6, scrollOffset becomes 3.
      if (cursorIndex > listVisibleCount - 1) {
         scrollOffset = cursorIndex - (listVisibleCount - 1);
      }

   }

   private static void removeMenuItem(int item, boolean remove) {
      boolean shifting = false;

      for(int index = 0; index < listLength; ++index) {
         if (menuItems[index] == item) {
            // The sign bit marks the matched entry. With remove set, entries from the match on
            // shift down one, reading one slot past listLength, so menuItems must be longer than
            // listLength.
            menuItems[index] |= Integer.MIN_VALUE;
            if (remove) {
               shifting = true;
            }
         }

         if (shifting) {
            menuItems[index] = menuItems[index + 1];
         }
      }

      if (shifting) {
         --listLength;
         if (cursorIndex > listLength) {
            cursorIndex = 0;
         }

         if (cursorIndex > listVisibleCount - 1) {
            scrollOffset = cursorIndex - (listVisibleCount - 1);
         }
      }

   }

   private static void replaceMenuItem(int item, int replacement) {
      for(int index = 0; index < listLength; ++index) {
         if (menuItems[index] == item) {
            menuItems[index] = replacement;
            break;
         }
      }

   }

   private static void moveListCursor() {
      if (upPressed()) {
         if (scrollOffset == 0 && cursorIndex == 0) {
            return;
         }

         if (cursorIndex - 1 < 0 && scrollOffset > 0) {
            --scrollOffset;
            needsRedraw = true;
         } else {
            cursorIndex = (cursorIndex - 1 + listLength) % listLength;
         }

         while(cursorIndex >= listVisibleCount) {
            ++scrollOffset;
            needsRedraw = true;
            --cursorIndex;
         }

         screenDirty = true;
      }

      if (downPressed()) {
         if (scrollOffset + listVisibleCount == listLength && cursorIndex == listVisibleCount - 1) {
            return;
         }

         cursorIndex = (cursorIndex + 1 + listLength) % listLength;

         while(cursorIndex >= listVisibleCount) {
            ++scrollOffset;
            needsRedraw = true;
            --cursorIndex;
         }

         if (listLength - listVisibleCount >= 0 && scrollOffset > listLength - listVisibleCount) {
            scrollOffset = 0;
            needsRedraw = true;
            cursorIndex = 0;
         }

         screenDirty = true;
      }

   }

   private static boolean handleMenuAction(boolean immediate) {
      if (transitionType != 0) {
         fadeStep = -1;
      }

      if (fadeStep < 0) {
         if (screenId != 15) {
            screenDirty = true;
         }

         fadeDirection = 0;
         fadeStep = 0;
         if (transitionType == 4) {
            setState(nextState);
         } else if (transitionType == 1) {
            setState(4);
         } else if (transitionType == 2) {
            dialogShowing = true;
            needsRedraw = true;
            fadeStep = 1;
         } else if (transitionType == 3) {
            if (screenId == 15) {
               if (dialogState == 98 && choiceIndex == 0) {
                  if (playState == 102) {
                     StageScreen.finishLevel();
                  }

                  if (cheatMode) {
                     cheatMode = false;
                  }

                  if (autoFire) {
                     autoFire = false;
                  }

                  activeTable = colorTable;
                  nextState = 6;
                  setState(4);
               } else if (dialogState == 39 && choiceIndex == 0) {
                  loopState = -1;
               }
            } else if (screenId == 10 && dialogState == 89 && choiceIndex == 1) {
               clearScreenState();
            }

            dialogShowing = false;
            needsRedraw = true;
            if (frames[0] != null) {
               frames[0].drawFrame(graphics, 143, 64, 73, 0);
            }

            fadeStep = 1;
         }

         // Clearing transitionType makes each action run once. True means this call took the action
         // branch.
         transitionType = 0;
         return true;
      } else {
         return false;
      }
   }
  private static boolean gameCompleted;

  /**
   * Shows listVisibleCount of listLength entries starting at scrollOffset, wrapping with modulo, so
   * listLength must not be 0. The low 28 bits of an entry are a string id. Bit 31 changes icon and
   * text palette, bit 30 highlights and adds a blinking marker, and bit 29 highlights the text.
   */
  private static void drawMenu(int index) {
        int listLen = listLength;
        int visibleLen = listVisibleCount;
        int baseY = 83 - Math.min(listLen, visibleLen) * 7;
        int textX = 61;
        int iconDy = 21;
        int textDy = 31;
	
        if (Game.screenId >= 10 && Game.screenId <= 17) {
            textX = 64;
            iconDy = 0;
            textDy = 10;
        }
	
        int listY = baseY;
	
        if (Game.needsRedraw) {
            Graphics savedGraphics = Game.graphics;
            Game.graphics = backGraphics;
            int row = 0;
            int rowY = baseY;
	    
            while (true) {
                int lenA = listLength;
                int visA = listVisibleCount;
		
                if (row >= Math.min(lenA, visA)) {
                    break;
                }
		
                int slot;
                if((slot = (scrollOffset + row) % listLength) >= 0 ){
		    
                    String label;	
                    if(entryFlags != null) {
                        label =  Game.lookupText(menuItems[slot] & 0xFFFFFFF);
                    } 
		    else { 
                        StringBuffer buffer = new StringBuffer();
                        label = buffer.append(Game.lookupText(0)).append(" ").append(slot + 1).toString();
                    }
		    
                    String text = label;
                    Game.frames[118].measureText(text.toUpperCase());
                    Game.frames[114].setPalette(0);
		    
                    if ((menuItems[slot] & 0x80000000) == -2147483648) {
                        Game.frames[114].setPalette(1);
                    }
		    
                    Game.frames[114].drawFrame(Game.graphics, 0, textX, rowY + iconDy, 0);
                    Game.frames[118].setPalette(0);
		    
                    if ((menuItems[slot] & 0x80000000) == -2147483648) {
                        Game.frames[118].setPalette(4);
                    }
		    
                    if ((menuItems[slot] & 0x20000000) == 536870912) {
                        Game.frames[118].setPalette(2);
                    }
		    
                    StringBuffer buffer;
                    String suffix;
                    // Only entries exactly equal to 95 or 29, with no flag bits, get a suffix. 95
                    // gets the top score as a percentage; 29 gets string 34 or 35 depending on
                    // soundActive.
                    if (menuItems[slot] == 95) {
                        int score = getTopScore();
                        buffer = new StringBuffer().append(text).append(" ").append(score);
                        suffix = "%";
                        text = buffer.append(suffix).toString();
                    } 
		    else if (menuItems[slot] == 29) {
                        buffer = new StringBuffer().append(text).append(": ");
                        if (Game.soundActive) {
                            suffix = Game.lookupText(34);
                        } 
			else {
                            suffix = Game.lookupText(35);
                        }
                        text = buffer.append(suffix).toString();
                    }
                    Game.frames[118].drawString(Game.graphics, text, 64, rowY + textDy, 3);
                }
                rowY += 17;
                row++;
            }
	    
            Game.graphics = savedGraphics;
            Game.needsRedraw = false;
        }
	
        Game.graphics.drawImage(backBuffer, 0, 0, 0);
        Game.frames[114].drawFrame(Game.graphics, 1, textX, listY + Game.cursorIndex * 17 + iconDy, 0);
	
        int selectedSlot = (Game.scrollOffset + Game.cursorIndex) % listLength;
        String selLabel;
        if(entryFlags != null) {
            selLabel =  Game.lookupText(menuItems[selectedSlot] & 0xFFFFFFF);
        } 
	else {
            StringBuffer buffer = new StringBuffer();
            selLabel = buffer.append(Game.lookupText(0)).append(" ").append(selectedSlot + 1).toString();
        }
	
        String selText = selLabel;
        StringBuffer selBuffer;
        String selSuffix;
        if (menuItems[selectedSlot] == 95) {
            int selScore = getTopScore();
            selBuffer = new StringBuffer().append(selText).append(" ").append(selScore);
            selSuffix = "%";
            selText = selBuffer.append(selSuffix).toString();
        } 
	else if (menuItems[selectedSlot] == 29) {
            selBuffer = new StringBuffer().append(selText).append(": ");
            if (Game.soundActive) {
                selSuffix = Game.lookupText(34);
            } 
	    else {
                selSuffix = Game.lookupText(35);
            }
            selText = selBuffer.append(selSuffix).toString();
        }
	
        Game.frames[118].setPalette(0);
        if ((menuItems[selectedSlot] & 0x40000000) == 1073741824 || (menuItems[selectedSlot] & 0x20000000) == 536870912) {
            Game.frames[118].setPalette(2);
        }
	
        Game.frames[118].drawString(Game.graphics, selText, 64, listY + Game.cursorIndex * 17 + textDy, 3);
        int lenC = listLength;
        int visC = listVisibleCount;
        int hoverY = 83 - Math.min(lenC, visC) * 7;
        int markerRow = 0;
	
        // blinking marker next to entries flagged with 0x40000000
        while (true) {
            int lenE = listLength;
            int visE = listVisibleCount;
	    
            if (markerRow >= Math.min(lenE, visE)) {
                break;
            }
	    
            int hoverSlot = (Game.scrollOffset + markerRow) % listLength;
            // Blinks on a ten-frame cycle, visible for frames 0 to 4, and stays hidden once
            // platformVisited is set.
            if ((menuItems[hoverSlot] & 0x40000000) == 1073741824 && !Game.platformVisited && Game.frameCount % 10 < 5) {
                Image image = Game.iconImages[1];
                int iconTop = hoverY + 25;
                drawImageSafe(Game.graphics, image, 127, iconTop, 24);
            }
	    
            hoverY += 17;
            markerRow++;
        }
	
        // Scroll arrows appear only when the list overflows. The up arrow shows while scrollOffset >
        // 0, the down arrow until scrollOffset reaches listLength - listVisibleCount. Right after keys 8/1
        // or 14/2, screens 6 and 10 draw a fixed pressed frame instead of the animation.
        int pressed = Game.findJustReleasedKey();
        if (listLength > listVisibleCount) {
            if (Game.scrollOffset > 0) {
                if (pressed != 8 && pressed != 1) {
                    Game.topArrow.animate();
                } 
		else if (Game.screenId == 6) {
		    Game.frames[114].drawFrame(Game.graphics, 3, 64, 75, 0);
                } 
		else if (Game.screenId == 10) {
		    Game.frames[114].drawFrame(Game.graphics, 3, 64, 38, 0);
                }
            }
	    
            if (Game.scrollOffset < listLength - listVisibleCount) {
                if (pressed != 14 && pressed != 2) {
                    Game.bottomArrow.animate();
                } 
		else if (Game.screenId == 6) {
		    Game.frames[114].drawFrame(Game.graphics, 5, 64, 139, 0);
                } 
		else if (Game.screenId == 10) {
		    Game.frames[114].drawFrame(Game.graphics, 5, 64, 126, 0);
                }
            }
        }
	
        if (Game.showingPopup && Game.activeScene != null) {
            Game.activeScene.update(Game.frameDelta);
            if (Game.activeScene.isFinished()) {
                Game.showingPopup = false;
                Game.activeScene = null;
            }
        }
    }

    /**
     * Scans scoreByLevel from the last entry back. It takes the value of the first entry whose level
     * has flag bit 4 set; scoreByLevel[i][0] is 1-based, hence the - 1.
     */
    private static int getTopScore()
    {
        int topScore = 0;

        for (int i = GameData.scoreByLevel.length - 1; i >= 0; i--) {
            if ((StageScreen.getLevelFlags(GameData.scoreByLevel[i][0] - 1) & 4) != 0) {
                topScore = GameData.scoreByLevel[i][1];
                break;
            }
        }

        if (topScore == 0)
            return 1;
        if (topScore == 100) {
            return 99;
        }
        return topScore;
    }

    /**
     * Free text uses dialogKind 0 and dialogState -1. dialogTextHeight stamps the start.
     */
    private static void showMessage(String message) {
        dialogKind = 0;
        dialogState = -1;
        currentText = message;
        frames[116].measureText(currentText);
        dialogTextHeight = FrameImage.measuredTextHeight();
        screenDirty = true;
    }

    private static void showDialog(int msgId,int level,boolean flag) {
        canvasHidden = false;
        dialogKind = 1;
        canContinue = flag;
        dialogState = msgId;
        currentText = lookupText(msgId);
        choiceIndex = level;
        frames[116].measureText(currentText);
        dialogTextHeight = FrameImage.measuredTextHeight();
        screenDirty = true;
    }

    public static final String getText(int index)
    {
        return lookupText(index);
    }

    private static void resetSaveData()
    {
        savedGameExists = false;
        isDemo = false;
        gameCompleted = false;

        saveRecord = new byte[8 + saveHeaderSize + (headerSize << 1)];

        resetGameState();
        writeSaveData(false);
    }

    public static void writeSaveData(boolean flushNow)
    {
        // header flags live in bytes 3..6, player data starts at byte 8
        writeByte(saveRecord, 4, platformVisited ? 1 : 0);
        writeByte(saveRecord, 3, gameCompleted ? 1 : 0);
        writeByte(saveRecord, 5, savedGameExists ? 1 : 0);
        writeByte(saveRecord, 6, isDemo ? 1 : 0);

        // From byte 8 the order is chapterIndex, soundActive, a zero byte, StageScreen.totalScore at 11 to 14,
        // and markerIndex at 15. After that come one byte per failCounts entry and four bytes
        // per int.
        int offset = 8;

        saveRecord[(offset++)] = (byte)chapterIndex;
        saveRecord[(offset++)] = (byte)(soundActive ? 1 : 0);
        saveRecord[(offset++)] = 0;
        writeInt(saveRecord, 11, StageScreen.totalScore);
        offset += 4;
        saveRecord[(offset++)] = (byte)Actor.markerIndex;

        for (int i = 0; i < StageScreen.failCounts.length; i++) {
            saveRecord[(offset++)] = (byte)StageScreen.failCounts[i];
        }

        for (int i = 0; i < StageScreen.helpSeenByType.length; i++) {
            writeInt(saveRecord, offset, StageScreen.helpSeenByType[i]);
            offset += 4;
        }
        for (int i = 0; i < Actor.historyX.length; i++) {
            writeInt(saveRecord, offset, Actor.historyX[i]);
            offset += 4;
        }
        for (int i = 0; i < Actor.historyY.length; i++) {
            writeInt(saveRecord, offset, Actor.historyY[i]);
            offset += 4;
        }
        for (int i = 0; i < Actor.historyDirection.length; i++) {
            writeInt(saveRecord, offset, Actor.historyDirection[i]);
            offset += 4;
        }
        writeInt(saveRecord, offset, Actor.partnerDirection);
        offset += 4;
        writeInt(saveRecord, offset, saveDataLength);
        offset += 4;

        for (int i = 0; i < savedActors.length; i++) {
            writeInt(saveRecord, offset, savedActors[i]);
            offset += 4;
        }

        saveRecord[(offset++)] = (byte)StageScreen.levelsCleared;
        saveRecord[(offset++)] = (byte)StageScreen.levelsVisited;
        writeShort(saveRecord, offset, (short)StageScreen.coins);
        offset += 2;

        for (int i = 0; i < StageScreen.levelFlags.length; i++) {
            writeInt(saveRecord, offset, StageScreen.levelFlags[i]);
            offset += 4;
        }
        writeRecord("AroundTheWorld", saveRecord, 0, saveRecord.length);
    }

    private static void readSaveData(boolean loadDefault,boolean withSlots, boolean checkOnly)
    {
        if (loadDefault) {
            saveRecord = readRecord("AroundTheWorld");
        }
        if ((saveRecord == null) || (saveRecord.length < 8)) {
            resetSaveData();
            return;
        }

        int offset = 0;

        platformVisited = saveRecord[4] == 1;
        gameCompleted = saveRecord[3] == 1;
        savedGameExists = saveRecord[5] == 1;
        isDemo = saveRecord[6] == 1;

        if (withSlots) {
            offset = 8;
            chapterIndex = saveRecord[offset++];
            // Bytes 9 and 10 are written as soundActive and a zero byte, but they are stepped over
            // here.
            offset++;
            offset++;

            StageScreen.totalScore = readInt(saveRecord, 11);
            offset += 4;

            Actor.markerIndex = saveRecord[offset++];
            for (int i = 0; i < StageScreen.failCounts.length; i++) {
                StageScreen.failCounts[i] = saveRecord[(offset++)];
            }
            for (int i = 0; i < StageScreen.helpSeenByType.length; i++) {
                StageScreen.helpSeenByType[i] = readInt(saveRecord, offset);
                offset += 4;
            }
            for (int i = 0; i < Actor.historyX.length; i++) {
                Actor.historyX[i] = readInt(saveRecord, offset);
                offset += 4;
            }
            for (int i = 0; i < Actor.historyY.length; i++) {
                Actor.historyY[i] = readInt(saveRecord, offset);
                offset += 4;
            }
            for (int i = 0; i < Actor.historyDirection.length; i++) {
                Actor.historyDirection[i] = readInt(saveRecord, offset);
                offset += 4;
            }
            Actor.partnerDirection = readInt(saveRecord, offset);
            offset += 4;
            saveDataLength = readInt(saveRecord, offset);
            offset += 4;

            for (int i = 0; i < savedActors.length; i++) {
                savedActors[i] = readInt(saveRecord, offset);
                offset += 4;
            }
        }
        if (!withSlots) {
            offset = 8 + saveHeaderSize;
        }
        if (layer == 107) {
            offset += 4;
        }
        else
        {
            StageScreen.levelsCleared = saveRecord[(offset++)];
            StageScreen.levelsVisited = saveRecord[(offset++)];
            StageScreen.coins = readShort(saveRecord, offset);
            offset += 2;
        }

        for (int i = 0; i < StageScreen.levelFlags.length; i++) {
            StageScreen.levelFlags[i] = readInt(saveRecord, offset);
            offset += 4;
        }
    }
    private static void clearSaveData() {
        saveRecord = null;
        resetSaveData();
    }

    private static void resetSlots()
    {
        for (int i = 0; i < savedActors.length; i++) {
            savedActors[i] = -1;
        }
        saveDataLength = 0;
    }

    /**
     * Records an actor in savedActors as five ints: instanceId, flags (32768 when flag is set),
     * worldX, worldY, and then the sprite frame, or mode for type 106 without a sprite. An actor
     * already recorded is overwritten in its slot. A new one is appended and saveDataLength grows
     * by 5.
     */
    static void addSaveEntry(Actor entry, boolean flag)
    {
        if ((((entry.layerIndex != 1) || ((entry.type == 91) && (!flag))) && (entry.layerIndex != 2) && ((entry.type != 54) || ((entry.sprite.getAnimation() != 45) && (entry.sprite.getAnimation() != 46))) && ((entry.type != 96) || ((entry.sprite.getAnimation() != 8) && (entry.sprite.getAnimation() != 10) && (entry.sprite.getAnimation() != 11))) && (entry.type != 110)))
        {
                return;
        }
        int slot = -1;
        for (int i = 0; i < saveDataLength; i += 5) {
            if (savedActors[i] == entry.instanceId) {
                slot = i;
                break;
            }
        }
        // Appending needs savedActors to have room for five more ints.
        if (slot == -1) {
            slot = saveDataLength;
            saveDataLength += 5;
        }
        savedActors[(slot)] = entry.instanceId;
        if (flag)
            savedActors[(slot + 1)] = 32768;
        else {
            savedActors[(slot + 1)] = entry.flags;
        }
        savedActors[(slot + 2)] = entry.worldX;
        savedActors[(slot + 3)] = entry.worldY;

        if (entry.sprite != null)
            savedActors[(slot + 4)] = entry.sprite.getAnimation();
        else if (entry.type == 106)
            savedActors[(slot + 4)] = entry.mode;
    }

    private static int writeByte(byte[] buffer, int offset, int value)
    {
        buffer[(offset++)] = (byte)value;
        return offset;
    }

        static int writeShort(byte[] buffer, int offset, short value) {
        buffer[(offset++)] = (byte)value;
        buffer[(offset++)] = (byte)(value >>> 8);
        return offset;
    }

    private static int writeInt(byte[] buffer, int offset, int value)
    {
        buffer[(offset++)] = (byte)value;
        buffer[(offset++)] = (byte)(value >>> 8);
        buffer[(offset++)] = (byte)(value >>> 16);
        buffer[(offset++)] = (byte)(value >>> 24);
        return offset;
    }

    static short readShort(byte[] buffer, int offset) {
        return (short)((buffer[(offset++)] & 0xFF) | (buffer[(offset)] & 0xFF) << 8);
    }

    private static int readInt(byte[] buffer, int offset)
    {
        return (buffer[(offset++)] & 0xFF) | (buffer[(offset++)] & 0xFF) << 8 | (buffer[(offset++)] & 0xFF) << 16 | (buffer[(offset)] & 0xFF) << 24;
    }

  public static void drawString(int id,int imgIndex,String text,int x,int y,int flags)
  {
    frames[id].setPalette(imgIndex);
    frames[id].drawString(graphics, text, x, y, flags);
  }

  public static void drawString(Graphics graphics,int id,int imgIndex,String text,int x,int y,int flags)
  {
    frames[id].setPalette(imgIndex);
    frames[id].drawString(graphics, text, x, y, flags);
  }

  /**
   * Falls back to a gradient over the whole 128 x 146 screen when frames[115] is not loaded.
   */
  private static void drawMenuBackground()
  {
    if (frames[115] != null) {
      if (needsRedraw) {
        frames[115].drawFrame(backGraphics, 0, 64, 73, 0);
        graphics.drawImage(backBuffer, 0, 0, 0);
      }
    }
    else {
      fillGradient(0, 0, 128, 146, -16777216, -1, 16);
    }
  }

  /**
   * Text wider than 85 px bounces inside an 85 px clip starting at x 22. It moves left until 10 px
   * past its overflow, then right until marqueeOffset exceeds 5. A width of 125 gives an overflow of 40,
   * so it turns at -51 and 6. Narrower text is centred at x 64.
   */
  public static void drawBoxedString(int id,int imgIndex,String text,int x,int y,int flags1,int flags2,int flags3)
  {
    frames[id].measureText(text);
    int textWidth = FrameImage.lastTextWidth();
    if (textWidth > 85) {
      textWidth -= 85;
      if (marqueeDirection == 0)
        marqueeOffset -= 1;
      if (marqueeDirection == 1)
        marqueeOffset += 1;
      if (-marqueeOffset > textWidth + 10 && marqueeDirection == 0)
        marqueeDirection = 1;
      if (marqueeOffset > 5 && marqueeDirection == 1)
        marqueeDirection = 0;
      setClipRect(22, y - 4, 85, 11);
      drawString(id, imgIndex, text, 22 + marqueeOffset, y, 0);
      setClipRect(0, 0, 128, 146);
    }
    else {
      drawString(id, imgIndex, text, 64, y, 1);
    }
  }

  private static void drawLevelScreen()
  {
    int levelNo = levelBase + pageIndex;
    int level = pageIndex + 1;
    int drawLine = 999;
    if (levelNo == levelLimit + 1)
      levelNo = 148;
    else if (levelNo == levelLimit + 2) {
      levelNo = 149;
    }
    currentText = lookupText(levelNo);
    if ((level == 12) || (level == 14) || (level == 9))
       currentText = formatMessage(currentText, lookupText(466));
    int pad = 0;
    if ((level >= 9) && (level <= 12)) {
      pad = 10;
    }
    else if (level > 12)
      pad = 10;
    lineBreaks = frames[117].wrapText(currentText, 128 - pad, 0);

    frames[117].setPalette(0);
    if (level > 12)
      frames[117].drawWrappedText(graphics, currentText, lineBreaks, 64, 45, 0, drawLine, 3);
    else {
      frames[117].drawWrappedText(graphics, currentText, lineBreaks, 64, 75, 0, drawLine, 3);
    }

    if (level == 9) {
      frames[0].drawFrame(graphics, 31, 72, 33, 0);
    }
    if (level == 10) {
      frames[74].drawFrame(graphics, 25, 42, 18, 0);
      frames[74].drawFrame(graphics, 26, 42, 18, 0);
    }
    if (level == -1) {
      frames[74].drawFrame(graphics, 18, 64, 48, 0);
    }
    if (level == -1) {
      frames[74].drawFrame(graphics, 20, 64, 48, 0);
    }
    if (level == 12) {
      frames[74].drawFrame(graphics, 81, 56, 33, 0);
    }
    // Levels above 12 use frames 20 onward of frames[76], one per level.
    if (level > 12)
      frames[76].drawFrame(graphics, 20 + (level - 13), 71, 134, 0);
  }

  /**
   * lastSound holds the last command started; loopingSound holds 0 for the looping command, or -1. Nothing
   * happens unless soundActive is set, or while command 0 is recorded and still playing.
   */
  public static void playEffect(int command) {
      if (!soundActive) {
	  return;
      }
      if (Game.loopingSound == 0 && isSoundPlaying()) {
	  return;
      }
      Sprite.resetLayer(0);

      if (soundActive && command != -1) {
	  try {
	      if (Game.lastSound < 2 || Game.lastSound > 4 || !isSoundPlaying()) {
		  Game.lastSound = command;
		  if (command == 0 || (Game.lastSound >= 5 && Game.lastSound <= -1)) {
		      Game.loopingSound = command;
                } else {
		    Game.loopingSound = -1;
                }
		  SoundPlayer.playSound(0, command, false);
            }
        }
            catch (Exception e) {
		System.out.println("5");
		e.printStackTrace();
	    }
        }
      if (command != 0) {
	  loopingSound = -1;
      }
    }

    /**
     * -1 means no command. Commands other than 0, 5 and 6 clear loopingSound; with repeat, loopingSound records
     * the looped command.
     */
    public static void playSound(int command,boolean repeat) {
	if (!soundActive) {
	    return;
        }

	if (command == -1) {
	    return;
	}

	if (command != 0 && command != 5 && command != 6) {
	  Game.loopingSound = -1;
	}

	if (repeat) {
	  Game.loopingSound = command;
	}
      
      SoundPlayer.playSound(0, command, repeat);
    }

    public static void stopSound() {
        SoundPlayer.stop();
	if (loopingSound != 0) {
	    loopingSound = -1;
	}
    }

    private static boolean isSoundPlaying() {
        if (!soundActive)
            return false;

        return SoundPlayer.isPlaying();
    }

    private static String replaceDollars(String source,String replacement) {
        String result = "";
        if (source.indexOf('$') < 0) {
            return source;
        }
        int start = 0;
        int pos = 0;
        do {
            if ((pos = source.indexOf('$', pos)) >= 0 && pos != source.length() - 1) {
                if (source.charAt(pos + 1) == '$') {
                    String head = new StringBuffer().append(result).append(source.substring(start, pos)).toString();
                    result = new StringBuffer().append(head).append(replacement).toString();
                    pos = start = pos + 2;
                } else {
                    pos++;
                }
            } else {
                result = new StringBuffer().append(result).append(source.substring(start)).toString();
                pos = -1;
            }
        }
        while (pos >= 0);
        return result;
    }

    /**
     * Draws into backGraphics so the title stays in the cached screen, then restores
     * graphics.
     */
    private static void drawPopupTitle(int titleId, int spare)
    {
        Graphics savedGraphics = graphics;
        graphics = backGraphics;
        frames[0].drawFrame(graphics, 162, -16, 0, 0);
        frames[118].drawString(graphics, lookupText(titleId), 64, 16, 17);
        graphics = savedGraphics;
    }

    private static void drawSaveScreen(Graphics previous) {
        if (needsRedraw) {
            Graphics savedGraphics = graphics;
            graphics = previous;

            if (chapterIndex == 0) {
                String msg = lookupText(451);
                frames[118].setPalette(0);
                frames[118].setStyle(0);
                frames[118].drawWrappedText(graphics, msg, frames[118].wrapText(msg, 118, 0), 64, 6, 0, 2, 17);

                frames[2].drawFrame(graphics, 0, 64, 26, 0);
            }

            frames[117].setPalette(0);
            frames[117].setStyle(1);
            lineBreaks = frames[117].wrapText(textBuffer, 118, 0);
            frames[117].drawWrappedText(graphics, textBuffer, lineBreaks, 64, 84, 0, 1000, 3);

            graphics = savedGraphics;
            needsRedraw = false;
        }
    }    
	public static boolean scriptRunning;
	private static boolean pendingTrigger;

	private static void updateGameState()
	{
	    // The handler dispatches on playState. States 102, 103, 106 and 105 have their own
	    // handling, and every other state runs the script and actor update.
	    if (Game.playState == 102)
	    {
	        if (Game.hasMessage)
	            Game.currentScreen.update(Game.frameDelta);
	        if (!Game.cheatMode && !Game.autoFire)
	        {
	            StageScreen.update();
	        }
	        else
	        {
	            if (findJustReleasedKey() == 11 || findJustReleasedKey() == 5)
	            {
	                if (StageScreen.parentActor != null && StageScreen.parentActor.type == 105)
	                {
	                    Game.setPlayState(103);
	                    Overlay.open(StageScreen.parentActor.params[7], StageScreen.parentActor.params[8], StageScreen.parentActor.params[16]);
	                    Overlay.source = StageScreen.parentActor;
	                    cheatMode = false;
	                }
	                // setPlayState(103) above changes playState to 103, which skips the fall-back
	                // to state 101.
	                if (Game.playState != 103)
	                {
	                    Game.setPlayState(101);
	                    cheatMode = false;
	                }
	                autoFire = false;
	            }
	        }
	    }
	    else if (Game.playState == 103)
	    {
	        int key;
	        if ((key = findJustReleasedKey()) == 19)
	        {
	            if (Overlay.entries[Overlay.index * 3] != 101 && Overlay.entries[Overlay.index * 3] != 102)
	                Overlay.advanceRequested = true;
	        }
	        if (!Game.hasMessage)
	            Overlay.update();
	        while (Overlay.advanceRequested)
	            Overlay.update();
	    }
	    else if (Game.playState == 106)
	    {
	        if (findJustReleasedKey() == 11 || findJustReleasedKey() == 5)
	        {
	            Game.fromEnding = true;
	            Actor.clearAll();
	            Game.clearActors();
	            Game.clearCinematics();
	            Game.playerActor = null;
	            Sprite.clearSlot(0);
	            Sprite.clearSlot(1);
	            Sprite.clearSlot(2);
	            Sprite.clearSlot(3);
	            Game.frames[119].dispose();
	            Game.frames[119] = null;
	            queueAllSprites();
	            Game.processAllSprites();
	            int i = 0;
	            while (i < Game.chunkTable[3].length)
	            {
	                if (Game.frames[Game.chunkTable[3][i]] != null)
	                {
	                    Game.frames[Game.chunkTable[3][i]].dispose();
	                    Game.frames[Game.chunkTable[3][i]] = null;
	                }
	                i++;
	            }
	            Game.setState(19);
	        }
	    }
	    else if (Game.playState == 105)
	    {
	        Game.processPendingState();
	        int key;
	        if (((key = findJustReleasedKey()) == 11 || key == 5) && Game.frameCount > 6)
	        {
	            Game.setPlayState(101);
	            Game.frames[1] = null;
	            Actor.partnerFollows = 0;
	            stopSound();
	            // chapterIndex 0 and 1 stay as they are, 2 to 4 drop by one, and 5 and up drop by
	            // two. So chapterIndex 5 sends command 5.
	            int level = Game.chapterIndex;
	            if (Game.chapterIndex >= 5)
	                level -= 2;
	            else if (Game.chapterIndex >= 2)
	                level--;
	            playSound(level + 2, false);
	        }
	    }
	    else
	    {
	        Game.processPendingState();
	        if (Game.animState == 202)
	            return;
	        if (Game.hasMessage)
	            Game.currentScreen.update(Game.frameDelta);
	        if (Game.scriptRunning && !Overlay.paused)
	        {
	            int activeCount = 0;
	            for (int scriptIndex = 0; scriptIndex < Game.scriptIds.length; scriptIndex++)
	            {
	                if (Game.scriptTimers[scriptIndex] < 0)
	                    continue;
	                if ((Game.scriptFlags[scriptIndex] & 2) == 0)
	                    activeCount++;
	                int finished = 1;
	                byte[][] entries = Game.cinematics[scriptIndex];
	                short tick = Game.scriptTimers[scriptIndex]++;
	                for (int entryIndex = 0; entryIndex < entries.length; entryIndex++)
	                {
	                    byte[] entry = entries[entryIndex];
	                    byte kind = entry[0];
	                    Actor actor = null;
	                    switch (kind)
	                    {
	                    case 2:
	                    case 3:
	                        // entries bound to an actor that no longer exists are skipped
	                        if ((actor = Game.findActorById(readShort(entry, 2))) == null)
	                            continue;
	                        actor.flags |= 0x200;
	                        if (tick == 0)
	                            actor.flags &= ~4;
	                        break;
	                    default:
	                        break;
	                    }
	                    // the last two bytes of an entry hold the offset of the next keyframe
	                    int pos = readShort(entry, entry.length - 2);
	                    int end = entry.length - 2;
	                    int targetX = 0;
	                    int targetY = 0;
	                    short targetTick = -1;
	                    while (pos < end)
	                    {
	                        short keyTick = readShort(entry, pos);
	                        if (tick < keyTick)
	                        {
	                            finished = 0;
	                            if (tick + 1 == keyTick)
	                                writeShort(entry, entry.length - 2, (short) pos);
	                        }
	                        pos += 2;
	                        byte commandCount = entry[pos++];
	                        int hasTarget = 0;
	                        for (int c = 0; c < commandCount; c++)
	                        {
	                            int op;
	                            switch (op = entry[pos++] & 0xff)
	                            {
	                            case 11:
	                            case 12:
	                            case 21:
	                            case 31:
	                            case 41:
	                            {
	                                short pointX = readShort(entry, pos);
	                                pos += 2;
	                                short pointY = readShort(entry, pos);
	                                pos += 2;
	                                if (keyTick >= tick)
	                                {
	                                    targetX = pointX;
	                                    targetY = pointY;
	                                    if (op == 12)
	                                    {
	                                        targetX -= 64;
	                                        targetY -= 73;
	                                    }
	                                    targetTick = keyTick;
	                                    hasTarget = 1;
	                                }
	                                break;
	                            }
	                            case 22:
	                            case 42:
	                            {
	                                int frame = entry[pos++] & 0xff;
	                                if (keyTick == tick && frame != actor.sprite.getAnimation())
	                                    actor.sprite.setAnimation(frame, -1);
	                                break;
	                            }
	                            case 23:
	                            case 43:
	                            case 38:
	                                pos += 4;
	                                break;
	                            case 24:
	                            case 44:
	                                pos += 4;
	                                break;
	                            case 32:
	                                pos += 2;
	                                Game.inputLocked = true;
	                                break;
	                            case 34:
	                            {
	                                short actorId = readShort(entry, pos);
	                                pos += 2;
	                                short waitMode = readShort(entry, pos);
	                                pos += 2;
	                                if (keyTick == tick)
	                                {
	                                    switch (waitMode)
	                                    {
	                                    case 0:
	                                        if ((actor = Game.findActorById(actorId)) != null)
	                                            actor.setWaiting(false);
	                                        break;
	                                    case 1:
	                                        if ((actor = Game.findActorById(actorId)) != null)
	                                            actor.setWaiting(true);
	                                        break;
	                                    default:
	                                        break;
	                                    }
	                                    // The track's own actor again, for the moves that follow.
	                                    actor = kind == 2 || kind == 3 ? Game.findActorById(readShort(entry, 2)) : null;
	                                }
	                                break;
	                            }
	                            case 37:
	                            {
	                                short command = readShort(entry, pos);
	                                if (keyTick == tick)
	                                    Game.playEffect(command);
	                                pos += 2;
	                                break;
	                            }
	                            case 36:
	                                pos += 2;
	                            case 35:
	                            case 39:
	                                pos += 2;
	                                pos += 2;
	                                pos += 2;
	                                break;
	                            case 101:
	                            {
	                                short overlayA = readShort(entry, pos);
	                                pos += 2;
	                                short overlayB = readShort(entry, pos);
	                                pos += 2;
	                                if (keyTick == tick)
	                                {
	                                    Game.setPlayState(103);
	                                    Overlay.open(overlayA, overlayB, -1);
	                                }
	                                break;
	                            }
	                            case 102:
	                            {
	                                int level = entry[pos++] & 0xff;
	                                int second = entry[pos++] & 0xff;
	                                if (keyTick == tick)
	                                {
	                                    Game.chapterIndex = level;
	                                    Game.pendingTrigger = true;
	                                }
	                                break;
	                            }
	                            case 103:
	                            {
	                                int command = entry[pos++] & 0xff;
	                                if (keyTick == tick)
	                                    Game.playEffect(command);
	                                break;
	                            }
	                            case 104:
	                            {
	                                int marker = entry[pos++] & 0xff;
	                                if (keyTick == tick)
	                                    Actor.markerIndex = marker;
	                                break;
	                            }
	                            case 105:
	                            {
	                                int param = entry[pos++] & 0xff;
	                                if (keyTick == tick)
	                                {
	                                    Game.fadeDuration = param;
	                                    Game.fadeActive = true;
	                                    Game.fadeAlpha = 0;
	                                }
	                                break;
	                            }
	                            default:
	                                break;
	                            }
	                        }
	                        if (hasTarget == 0)
	                            continue;
	                        if (tick == keyTick && pos < end)
	                        {
	                            finished = 0;
	                            if (tick + 1 == readShort(entry, pos))
	                                writeShort(entry, entry.length - 2, (short) pos);
	                        }
	                        break;
	                    }
	                    if (kind == 1)
	                    {
	                        Game.cameraState = 1;
	                        if (targetTick >= 0)
	                        {
	                            int stepX = (targetX - Game.cameraOriginX) / (targetTick - tick + 1);
	                            int stepY = (targetY - Game.cameraOriginY) / (targetTick - tick + 1);
	                            Game.cameraOriginX += stepX;
	                            Game.cameraOriginY += stepY;
	                            // The camera position stays within 0..cameraMaxX and 0..cameraMaxY.
	                            Game.cameraOriginX = clamp(Game.cameraOriginX, 0, Game.cameraMaxX);
	                            Game.cameraOriginY = clamp(Game.cameraOriginY, 0, Game.cameraMaxY);
	                        }
	                    }
	                    else if (actor != null && targetTick >= 0)
	                    {
	                        int fixedX = targetX << 8;
	                        int fixedY = targetY << 8;
	                        actor.worldX += (fixedX - actor.worldX) / (targetTick - tick + 1);
	                        actor.worldY += (fixedY - actor.worldY) / (targetTick - tick + 1);
	                        if (actor == Game.playerActor)
	                        {
	                            Actor.direction = Actor.directionFromIndex(Game.playerActor.sprite.getAnimation());
	                            for (int h = 4; h > 0; h--)
	                            {
	                                Actor.historyX[h] = Actor.historyX[h - 1];
	                                Actor.historyY[h] = Actor.historyY[h - 1];
	                                Actor.historyDirection[h] = Actor.historyDirection[h - 1];
	                            }
	                            Actor.historyX[0] = actor.worldX;
	                            Actor.historyY[0] = actor.worldY;
	                            Actor.historyDirection[0] = Actor.direction;
	                        }
	                    }
	                }
	                if (finished != 0)
	                {
	                    if (Game.scriptTimers[scriptIndex] >= 0)
	                    {
	                        Game.inputLocked = false;
	                        Game.fadeActive = false;
	                        byte[][] scriptEntries = Game.cinematics[scriptIndex];
	                        Game.scriptTimers[scriptIndex] = -2;
	                        Game.scriptFlags[scriptIndex] |= 4;
	                        Game.scriptFlags[scriptIndex] &= ~1;
	                        Game.scriptRunning = false;
	                        if (Game.pendingTrigger)
	                        {
	                            Game.pendingTrigger = false;
	                            Game.setPlayState(101);
	                        }
	                        Game.cameraState = 0;
	                        Game.cameraFrozen = false;
	                        for (int k = 0; k < scriptEntries.length; k++)
	                        {
	                            byte[] item = scriptEntries[k];
	                            switch (item[0])
	                            {
	                            case 1:
	                                Game.cameraFrozen = false;
	                                break;
	                            case 2:
	                            {
	                                Actor actor = Game.findActorById(readShort(item, 2));
	                                actor.flags &= ~0x200;
	                                break;
	                            }
	                            default:
	                                break;
	                            }
	                        }
	                    }
	                    // looping scripts start again right away
	                    if ((Game.scriptFlags[scriptIndex] & 2) != 0)
	                        Game.startScript(scriptIndex);
	                }
	            }
	        }

	        Overlay.handleInput();
	        updateCamera();

	        if (!Game.scriptRunning && Game.cameraState == 0 && !Overlay.paused)
	        {
	            Game.dialogActive = false;
	            Actor.updateAll();
	        }
	        Actor.resortLayer(1);
	    }
	    Game.cursorHidden = false;
	}

	private static void loadSceneData(byte[] variableData)
	{
	    Game.actorCount = 0;
	    Actor.clearAll();
	    int pos = 0;
	    while (pos < variableData.length)
	    {
	        int type;
	        int[] vars = new int[type = variableData[pos++]]; // custom int array
	        for (int vi = 0; vi < type; vi++)
	            vars[vi] = ( (short) (((variableData[pos++]) & 0xff) + (variableData[pos++] << 8)) );
	        Actor actor;
	        switch (type = vars[0])
	        {
	        case 54:
	        case 101:
	        case 102:
	        case 104:
	        case 107:
	        case 108:
	        case 93:
	        case 92:
	        case 95:
	        case 96:
	            if (type == 54 && (vars[5] == 0 || vars[5] == 45))
	            {
	                actor = Actor.create(type, 3, vars);
	                break;
	            }
	            if (type == 54 && vars[5] == 60)
	            {
	                actor = Actor.create(type, 2, vars);
	                actor.setFlag(16);
	                break;
	            }
	            actor = Actor.create(type, 0, vars);
	            break;
	        case 105:
	        case 103:
	        case 106:
	            actor = Actor.create(type, 2, vars);
	            break;
	        case 110:
	            actor = Actor.create(type, 4, vars);
	            break;
	        default:
	            actor = Actor.create(type, 1, vars);
	            if (type == 53 && actor.sprite.getAnimation() == 36)
	            {
	                actor.setFlag(4096);
	                actor.setFlag(4);
	                actor.stepTimer = 0;
	            }
	            break;
	        }
	        Game.actors[Game.actorCount++] = actor;
	        // While restoringSave is set, saved state overrides the scene defaults. savedActors
	        // holds five-int records: instance id, flags, x, y, and frame or mode.
	        if (Game.restoringSave)
	        {
	            Actor a = actor;
	            if (a.layerIndex == 1 || a.layerIndex == 2 || a.type == 54 && (a.sprite.getAnimation() == 45 || a.sprite.getAnimation() == 46) || a.type == 96 && (a.sprite.getAnimation() == 8 || a.sprite.getAnimation() == 10 || a.sprite.getAnimation() == 11) || a.type == 110)
	            {
	                for (int fi = 0; fi < Game.savedActors.length; fi += 5)
	                    if (Game.savedActors[fi] == a.instanceId)
	                    {
	                        if (Game.savedActors[fi + 1] == 32768)
	                        {
	                            removeActor(a);
	                            break;
	                        }
	                        a.flags = Game.savedActors[fi + 1];
	                        a.worldX = Game.savedActors[fi + 2];
	                        a.worldY = Game.savedActors[fi + 3];
	                        if (a.sprite != null)
	                        {
	                            if ((a.type == 55) && (Game.savedActors[fi + 4] >= 4))
	                                a.sprite.setAnimation(Game.savedActors[fi + 4] - 4, -1);
	                            else if (a.type == 56 && Game.savedActors[fi + 4] >= 4)
	                                a.sprite.setAnimation(Game.savedActors[fi + 4] - 4, -1);
	                            else if (a.type == 53 && (Game.savedActors[fi + 4] == 31 || Game.savedActors[fi + 4] == 32 || Game.savedActors[fi + 4] == 11))
	                                a.sprite.setAnimation(Game.savedActors[fi + 4], 1);
	                            else
	                                a.sprite.setAnimation(Game.savedActors[fi + 4], -1);
	                        }
	                        else if (a.type == 106)
	                            a.mode = Game.savedActors[fi + 4];
	                        break;
	                    }
	            }
	        }
	    }
	    sortActorsById(0);
	    if (Game.restoringSave)
	    {
	        Actor.resortLayer(1);
	        readSaveData(false, true, false);
	        return;
	    }
	    Actor.partnerDirection = 0;
	    Game.savedGameExists = true;
	    int i = Game.actorCount;
	    while (--i >= 0)
	        addSaveEntry(Game.actors[i], false);
	    writeSaveData(false);
	}

	private static void sortActorsById(int start)
	{
	    for (int i = start; i < Game.actorCount - 1; i++)
	    for (int j = i; j < Game.actorCount; j++)
	        if (Game.actors[i].instanceId > Game.actors[j].instanceId)
	        {
	            Actor a = Game.actors[i];
	            Game.actors[i] = Game.actors[j];
	            Game.actors[j] = a;
	        }
	    Game.actorIdBase = Game.actors[Game.actorCount - 1].instanceId - Game.actorCount + 1;
	}

	public static Actor findActorById(int actorId)
	{
	    if (actorId <= 0) return null;
	    int i = Math.min(Game.actorCount - 1, actorId);
	    int j = Math.max(0, actorId - Game.actorIdBase - 1);
	    int k = i;
	    while (j <= i)
	    {
	        int tempId;
	        if ((tempId = Game.actors[k].instanceId) > actorId)
	            i = k;
	        else if (tempId < actorId)
	            j = k;
	        else if (!Game.actors[k].hasFlag(1024))
	            return Game.actors[k];
	        int mid = (j + i) / 2;
	        if (k == mid)
	            break;
	        k = mid;
	    }
	    return null;
	}

	public static void removeActor(Actor a)
	{
	    int i = Game.actorCount;
	    do {
	        if (--i < 0)
	            break;
	        if (Game.actors[i] == a)
	        {
	            Game.actorCount--;
	            // The last actor fills the hole, which breaks the id order, so the sort reruns
	            // from that slot.
	            Game.actors[i] = Game.actors[Game.actorCount];
	            Game.actors[Game.actorCount] = null;
	            sortActorsById(i);
	            break;
	        }
	    }
	    while (true);
	    addSaveEntry(a, true);
	    if (a.layerIndex >= 0)
	        a.unlink();
	}

	public static Actor createActor(int type, int id, int worldX, int worldY)
	{
	    Actor a = new Actor();
	    a.instanceId = Game.actorIdBase + Game.actorCount;
	    Game.actors[Game.actorCount++] = a;
	    a.type = type;

	    if (id != -1)
	        a.sprite = new Sprite(Game.frames[id], fromFixed(worldX), fromFixed(worldY));
	    a.setFlag(1024);
	    a.worldX = worldX;
	    a.worldY = worldY;
	    if (a.type == 300)
	        Actor.insert(a, 3);
	    else
	    if (a.type == 301)
	        Actor.insert(a, 4);
	    else
	        Actor.insert(a, 1);
	    return a;
	}

	private static void clearActors()
	{
	    for (int i = 0; i < 1000; i++)
	        Game.actors[i] = null;
	}

	private static void resetGameState()
	{
	    Game.playState = 105;
	    Game.phase = -1;
	    Game.layer = 0;
	    Game.cameraState = 0;
	    Game.chapterIndex = 0;
	    Game.cameraOriginX = 0;
	    Game.cameraOriginY = 0;
	    if (!StageScreen.skipRequested)
	        StageScreen.coins = 5;

	    Game.gameMenu = null;
	    resetSlots();
	    for (int i = 0; i < StageScreen.failCounts.length; i++)
	        StageScreen.failCounts[i] = 0;
	    for (int i = 0; i < StageScreen.levelFlags.length; i++)
	    {
	        StageScreen.levelFlags[i] = 0;
	        StageScreen.levelDone[i] = 0;
	    }
	    for (int i = 0; i < StageScreen.helpSeenByType.length; i++)
	        StageScreen.helpSeenByType[i] = 0;

	    StageScreen.levelsCleared = 0;
	    StageScreen.levelsVisited = 0;
	    StageScreen.totalScore = 0;
	    Game.teardownPending = false;
	    Actor.savedThisSession = false;
	    Actor.markerIndex = -1;
	    Game.cheatMode = false;
	    savedSelections[0] = 0;
	}

	public static void setPlayState(int state)
	{
	    Game.phase = Game.playState;
	    Game.layer = state;
	    if (Game.layer != 102)
	    {
	        if (Game.layer == 103)
	        {
	            Game.playState = Game.layer;
	            Game.playerActor.mode = 0;
	            Game.playerActor.setVelocity(Actor.direction, 0);
	        }
	        else
	        if (Game.layer == 106)
	        {
	            Game.playState = Game.layer;
	            if (Game.frames[0] == null)
	            {
	                openResource("/7");
	                Game.frames[0] = loadSprite(0, 1, true, false);
	                closeResource();
	            }
	            Game.textBuffer = Game.lookupText(454);
	            Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 118, 0);
	            readSaveData(false, true, false);
	            Game.gameCompleted = true;
	            Game.savedGameExists = false;
	            writeSaveData(false);
	        }
	        else
	        if (Game.layer != 105 && (Game.layer != 101 || Game.phase != 102) && (Game.phase != 102 && Game.phase != 103 && Game.phase != 107 && Game.phase != 105))
	        {
	            Game.animState = 202;
	            Game.fadeAlpha = 0;
	            if (Game.phase == 101)
	                Game.teardownPending = true;
	        }
	        else Game.playState = Game.layer;
	    }
	    else
	        Game.playState = Game.layer;
	}

	private static boolean processPendingState()
	{
	    if (Game.animState == 202)
	    {
	        // A chapter past the last sends the game to state 106 and is capped at the last.
	        if (Game.chapterIndex >= Game.stageNames.length)
	        {
	            setPlayState(106);
	            Game.chapterIndex = Game.stageNames.length - 1;
	        }
	        else if (Game.teardownPending)
	        {
	            clearActors();
	            clearCinematics();
	            Sprite.clearSlot(0);
	            Sprite.clearSlot(1);
	            Sprite.clearSlot(2);
	            Sprite.clearSlot(3);
	            frames[119].dispose();
	            frames[119] = null;
	            queueAllSprites();
	            processAllSprites();
	            Game.cameraOriginX = 0;
	            Game.cameraOriginY = 0;
	            Game.activeTable = Game.levelList;
	            Game.nextState = 18;
	            setPlayState(105);
	            Game.teardownPending = false;
	            setState(4);
	        }
	        return true;
	    }
	    else
	    if (Game.animState == 200)
	    {
	        Game.animState = 201;
	        return true;
	    }
	    return true;
	}

	private static void startScript(int index)
	{
	    byte[][] entries = cinematics[index];
	    scriptTimers[index] = 0;
	    scriptFlags[index] |= 1;
	    scriptRunning = true;
	    cameraState = 1;
	    playerActor.mode = 0;
	    for (int j = 0; j < entries.length; j++)
	    {
	        byte[] entry = entries[j];
	        byte kind = entry[0];
	        // offset of the first keyframe, stored in the last two bytes
	        int offset = 4;
	        switch (kind)
	        {
	        case 1:
	            cameraFrozen = true;
	            break;

	        case 2:
	        {
	            Actor actor = findActorById(readShort(entry, 2));
	            actor.flags |= 0x200;
	            offset = 6;
	            break;
	        }

	        case 3:
	        {
	            short spriteId = readShort(entry, 2);
	            if ((scriptFlags[index] & 0x02) == 0)
	            {
	                if (spriteId >= frames.length || frames[spriteId] == null)
	                    new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
	                Actor actor = createActor(0, spriteId, 0, 0);
	                // The track finds its actor by id, which skips actors with flag 1024.
	                actor.clearFlag(1024);
	                writeShort(entry, 2, (short) actor.instanceId);
	            }
	            offset = 6;
	            break;
	        }

	        default:
	            break;
	        }
	        writeShort(entry, entry.length - 2, (short) offset);
	    }
	}

	public static Actor triggerScript(int id)
	{
	    if (id > 0)
	    {
	        int i = id;
	        int j = -1;
	        for (int m = 0; m < scriptIds.length; m++)
	        {
	            if (scriptIds[m] != i)
	                continue;
	            j = m;
	            break;
	        }

	        int l = j;
	        if (j >= 0 && scriptTimers[l] < 0)
	            startScript(l);
	        return null;
	    }
	    return null;
	}

    //********************************************************
    //クラス変数
    //********************************************************
    private static int previousScreen;
    private static Sprite cursorSprite;
    public static Sprite effectSprite;
    private static String[] stageNames;
    private static int trackResourceMask;
    private static byte[][][] cinematics;
    private static short[] cinematicLengths;
    private static boolean snapCamera;
    public static int focusX;
    public static int focusY;
    public static int cameraStepX;
    public static int cameraStepY;
    private static int cameraDelay;
    private static int[] tileBuffer;
    public static boolean arrowVisible;
    private static boolean fromEnding;
    private static boolean showingBonus;
    private static int textScroll;
    private static int savedLineSpacing;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static long keyRepeatTime;

    //カレントグラフィックス
    public static Graphics graphics = null;
    static boolean suspended;

    // メインキャンバス
    private static Hashtable keyMap;
    private static Hashtable gameActionMap;

    //********************************************************
    //シネマティクス
    //********************************************************

    //シネマティクスデータをトラック単位に切り出す
    private static void loadCinematics(byte[] data)
    {
        new StringBuffer().append("data.length = ").append(data.length);
        int offset = 0;
        offset++;
        short cinematicCount;
        cinematics = new byte[cinematicCount = (short) data[0]][][];
        scriptIds = new short[cinematicCount];
        cinematicLengths = new short[cinematicCount];
        new StringBuffer().append("number_of_cinematics = ").append(cinematicCount);
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++)
        {
            short lastFrame = 0;
            short id = readShort(data, offset);
            offset += 2;
            scriptIds[cinematic] = id;
            byte trackCount = data[offset++];
            offset += 2;
            cinematics[cinematic] = new byte[trackCount][];
            new StringBuffer().append("number_of_tracks = ").append(trackCount);
            for (int track = 0; track < trackCount; track++)
            {
                int trackStart = offset;
                byte trackType = data[offset++];
                offset++;
                switch (trackType)
                {
                    case 2:
                        offset += 2;
                        break;
                    case 3:
                        {
                            short resource = readShort(data, offset);
                            offset += 2;
                            trackResourceMask = (int) (trackResourceMask | 1L << resource);
                            break;
                        }
                    default:
                        break;
                }
                short keyFrameCount = readShort(data, offset);
                offset += 2;
                for (int keyFrame = 0; keyFrame < keyFrameCount; keyFrame++)
                {
                    short frame = readShort(data, offset);
                    offset += 2;
                    if (frame > lastFrame)
                    {
                        lastFrame = frame;
                    }
                    byte commandCount = data[offset++];
                    for (int command = 0; command < commandCount; command++)
                    {
                        // コマンド毎に引数のバイト数だけ読み飛ばす
                        switch (data[offset++] & 0xff)
                        {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                offset += 2;
                                break;
                            case 22:
                            case 42:
                            case 103:
                            case 104:
                            case 105:
                                offset++;
                                continue;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                offset += 4;
                                continue;
                            case 32:
                            case 102:
                                offset += 2;
                                continue;
                            case 36:
                                offset += 2;
                            case 35:
                            case 39:
                                offset += 2;
                            case 34:
                            case 38:
                                offset += 2;
                                break;
                            case 37:
                                break;
                            case 101:
                                offset += 4;
                                continue;
                            default:
                                continue;
                        }
                        offset += 2;
                    }
                }
                int trackLength = offset - trackStart;
                cinematics[cinematic][track] = new byte[trackLength + 2];
                System.arraycopy(data, trackStart, cinematics[cinematic][track], 0, trackLength);
            }
            cinematicLengths[cinematic] = lastFrame;
        }
        scriptTimers = new short[cinematicCount];
        for (int cinematic = 0; cinematic < scriptTimers.length; cinematic++)
        {
            scriptTimers[cinematic] = -1;
        }
        scriptFlags = new byte[cinematicCount];
    }

    private static void clearCinematics()
    {
        cinematics = null;
        scriptIds = null;
        cinematicLengths = null;
        scriptFlags = null;
        scriptRunning = false;
    }

    //********************************************************
    //カメラ制御
    //********************************************************

    private static void updateCamera()
    {
        // Runs once per frame. Mode 0 follows playerActor at 6 pixels per axis per frame, and mode
        // 1 jumps onto it. Mode 3 travels toward focusX/Y and then hands over to mode 2, which
        // returns to cameraReturnX/Y and then falls back to mode 0. Every early return skips the
        // clamp, the layer scroll and Actor.updateLayers for that frame.
        switch (cameraState)
        {
            case 0:
                {
                    // 注目キャラへ一定速度で追従
                    setCameraFocus(playerActor.worldX, playerActor.worldY);
                    int distanceX = focusX - cameraOriginX;
                    int distanceY = focusY - cameraOriginY;
                    if (distanceX <= -6)
                    {
                        cameraStepX = -6;
                    }
                    else if (distanceX >= 6)
                    {
                        cameraStepX = 6;
                    }
                    else
                    {
                        cameraStepX = 0;
                    }
                    if (distanceY <= -6)
                    {
                        cameraStepY = -6;
                    }
                    else if (distanceY >= 6)
                    {
                        cameraStepY = 6;
                    }
                    else
                    {
                        cameraStepY = 0;
                    }
                    cameraOriginX += cameraStepX;
                    cameraOriginY += cameraStepY;
                    break;
                }
            case 1:
                // While cameraFrozen is set, mode 1 keeps the last position.
                if (!cameraFrozen)
                {
                    setCameraFocus(playerActor.worldX, playerActor.worldY);
                    cameraStepX = focusX - cameraOriginX;
                    cameraStepY = focusY - cameraOriginY;
                    cameraOriginX += cameraStepX;
                    cameraOriginY += cameraStepY;
                }
                break;
            case 2:
                {
                    // 元の位置へ戻る
                    if (snapCamera)
                    {
                        setCameraFocus(playerActor.worldX, playerActor.worldY);
                        cameraStepX = 0;
                        cameraStepY = focusY - cameraOriginY;
                        cameraOriginX = focusX;
                        cameraOriginY = focusY;
                        snapCamera = false;
                        cameraState = 0;
                        break;
                    }
                    if (Actor.focusEntity.sprite.getAnimation() == 11)
                    {
                        if (!Actor.focusEntity.sprite.isFinished())
                        {
                            return;
                        }
                        Actor.focusEntity.sprite.setAnimation(9, -1);
                    }
                    if (cameraDelay > 0)
                    {
                        cameraDelay--;
                        return;
                    }
                    int arrivedX = Math.abs(cameraOriginX - cameraReturnX) >= 6 && cameraStepX != 0 ? 0 : 1;
                    int arrivedY = Math.abs(cameraOriginY - cameraReturnY) >= 6 && cameraStepY != 0 ? 0 : 1;
                    if (arrivedX != 0 && arrivedY != 0)
                    {
                        cameraState = 0;
                        return;
                    }
                    if (arrivedX == 0)
                    {
                        cameraOriginX += cameraStepX;
                    }
                    if (arrivedY == 0)
                    {
                        cameraOriginY += cameraStepY;
                    }
                    break;
                }
            case 3:
                {
                    // 注目位置まで移動し、到着したら折り返す
                    int arrivedX = Math.abs(focusX - cameraOriginX) >= 12 && cameraStepX != 0 ? 0 : 1;
                    int arrivedY = Math.abs(focusY - cameraOriginY) >= 12 && cameraStepY != 0 ? 0 : 1;
                    if (arrivedX != 0 && arrivedY != 0)
                    {
                        Actor.focusEntity.sprite.setAnimation(11, 1);
                        playEffect(18);
                        cameraDelay = 6;
                        cameraStepX = -cameraStepX;
                        cameraStepY = -cameraStepY;
                        cameraState = 2;
                        return;
                    }
                    if (arrivedX == 0)
                    {
                        cameraOriginX += cameraStepX;
                    }
                    if (arrivedY == 0)
                    {
                        cameraOriginY += cameraStepY;
                    }
                    break;
                }
            default:
                break;
        }
        // The camera never leaves 0..cameraMaxX/cameraMaxY. A clamp here can leave cameraStepX/Y larger
        // than the distance actually moved.
        cameraOriginX = clamp(cameraOriginX, 0, cameraMaxX);
        cameraOriginY = clamp(cameraOriginY, 0, cameraMaxY);
        Sprite.setLayerScroll(0, cameraOriginX, cameraOriginY);
        Sprite.setLayerScroll(3, cameraOriginX, cameraOriginY);
        Sprite.updateLayer(0);
        Sprite.updateLayer(1);
        Actor.updateLayers(true);
    }

    //注目位置を画面中央基準のカメラ座標に変換する
    static void setCameraFocus(int x, int y)
    {
        focusX = fromFixed(x);
        focusY = fromFixed(y);
        focusX -= 64;
        focusY -= 73;
        focusX = clamp(focusX, 0, cameraMaxX);
        focusY = clamp(focusY, 0, cameraMaxY);
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.min(Math.max(value, min), max);
    }

    public static void clearScreenState()
    {
        if (screenId != 20)
        {
            cursorIndex = 0;
        }
        activeDialog = null;
    }

    //********************************************************
    //画面処理 (phase 0:初期化 1:更新 2:描画 3:終了)
    //********************************************************

    //ステージ選択画面
    private static void stageSelectScreen(int phase)
    {
        if (phase == 0)
        {
            cursorIndex = 0;
            setSoftKeys(2, 0, false);
            fadeStep = 1;
            fadeDirection = 0;
            screenDirty = true;
            needsRedraw = true;
            clearScreenState();
        }
        if (phase == 3)
        {
            savedSelections[2] = cursorIndex;
        }
        if (phase == 1)
        {
            int key;
            if ((key = findJustReleasedKey()) == 8 || key == 1)
            {
                cursorIndex = (cursorIndex - 1 + stageNames.length) % stageNames.length;
                needsRedraw = true;
            }
            if (key == 14 || key == 2)
            {
                cursorIndex = (cursorIndex + 1) % stageNames.length;
                needsRedraw = true;
            }
            if (key != 18 && key != 11 && key != 5 || cursorIndex < 0)
            {
                if (key == 19)
                {
                    transitionType = 4;
                    nextState = 6;
                }
            }
            else
            {
                // The messages and cinematics are released and the camera returns to 0,0 before the
                // screen changes.
                chapterIndex = cursorIndex;
                playState = 101;
                clearMessages();
                clearCinematics();
                cameraOriginX = 0;
                cameraOriginY = 0;
                activeTable = levelList;
                nextState = 18;
                setState(4);
            }
            handleMenuAction(true);
        }
        if (phase == 2)
        {
            drawMenuBackground();
            if (needsRedraw)
            {
                setClipRect(0, 0, 128, 146);
                frames[118].drawString(graphics, getText(78), 64, 30, 17);
                int top = 83 - stageNames.length * 7;
                frames[118].setPalette(0);
                for (int index = 0; index < stageNames.length; index++)
                {
                    if (index == cursorIndex)
                    {
                        graphics.setColor(16711680);
                        graphics.fillRect(24, top + index * 15, 80, 20);
                    }
                    frames[118].drawString(graphics, new StringBuffer().append(getText(46)).append(index + 1).toString().toUpperCase(), 64, top + index * 15, 17);
                }
                screenDirty = false;
                needsRedraw = false;
            }
        }
    }

    //情報（バージョン）画面
    private static void infoScreen(int phase)
    {
        if (phase == 0)
        {
            if (fromEnding)
            {
                setSoftKeys(-1, 4, false);
            }
            else
            {
                setSoftKeys(2, -1, false);
            }
            clearScreenState();
            if (frames[74] == null)
            {
                openResource("/7");
                frames[74] = loadSprite(74, 1, false, false);
                closeResource();
            }
            textBuffer = formatMessage(textBuffer = getText(104), midlet.getAppProperty("MIDlet-Version"));
            lineBreaks = frames[117].wrapText(textBuffer, 128, 0);
            savedLineSpacing = frames[117].getLineSpacing();
            frames[117].setLineSpacing(0);
            dialogLine = 30;
            textScroll = 0;
            canScrollUp = false;
            canScrollDown = true;
            needsRedraw = true;
        }
        if (phase == 3)
        {
            fromEnding = false;
            // Leaving drops frames[1], the image loaded for the bonus text.
            frames[1] = null;
            frames[117].setLineSpacing(savedLineSpacing);
        }
        if (phase == 1)
        {
            if (showingBonus)
            {
                if (findJustReleasedKey() == 11 || findJustReleasedKey() == 5)
                {
                    setState(21);
                    readSaveData(false, true, false);
                    platformVisited = true;
                    writeSaveData(false);
                    clearScreenState();
                    fromEnding = false;
                    showingBonus = false;
                }
            }
            else
            {
                int key = findJustReleasedKey();
                if (Hud.visible)
                {
                    Hud.sprite.update(frameDelta);
                }
                if (arrowVisible)
                {
                    arrowSprite.update(frameDelta);
                }
                if (!fromEnding && key == 19)
                {
                    arrowVisible = false;
                    arrowSprite = null;
                    playEffect(11);
                    if (previousScreen == 10)
                    {
                        setState(10);
                    }
                    else
                    {
                        setState(6);
                    }
                }
                else if (fromEnding && key == 18)
                {
                    Hud.visible = false;
                    Hud.sprite = null;
                    if (previousScreen == 18)
                    {
                        if (Progress.isComplete())
                        {
                            showingBonus = true;
                            setSoftKeys(-1, -1, false);
                            textBuffer = getText(450);
                            lineBreaks = frames[118].wrapText(textBuffer, 128, 0);
                            if (frames[1] == null)
                            {
                                openResource("/7");
                                frames[1] = loadSprite(1, 1, false, false);
                                closeResource();
                            }
                        }
                        else
                        {
                            fromEnding = false;
                            setState(6);
                        }
                    }
                }
                else if (key != 14 && key != 2)
                {
                    if (key == 8 || key == 1)
                    {
                        // 上スクロール
                        canScrollUp = true;
                        canScrollDown = true;
                        if (textScroll - 14 >= 0)
                        {
                            textScroll -= 14;
                            needsRedraw = true;
                        }
                        if (textScroll == 0)
                        {
                            canScrollUp = false;
                        }
                    }
                }
                else
                {
                    // 下スクロール
                    canScrollUp = true;
                    canScrollDown = true;
                    // lineBreaks[0] bounds textScroll. Example: with 40, the scroll goes 0, 14, 28,
                    // and then 28+14 reaches 40, so canScrollDown clears and scrolling stops at
                    // 28.
                    if (textScroll + 14 < lineBreaks[0])
                    {
                        textScroll += 14;
                        needsRedraw = true;
                    }
                    if (textScroll + 14 >= lineBreaks[0])
                    {
                        canScrollDown = false;
                    }
                }
                if (key == 18 && previousScreen == 18)
                {
                    if (Progress.isComplete())
                    {
                        showingBonus = true;
                        setSoftKeys(-1, -1, false);
                        textBuffer = getText(450);
                        lineBreaks = frames[118].wrapText(textBuffer, 118, 0);
                        if (frames[1] == null)
                        {
                            openResource("/7");
                            frames[1] = loadSprite(1, 1, false, false);
                            closeResource();
                        }
                    }
                    else
                    {
                        setState(6);
                    }
                }
            }
        }
        if (phase == 2)
        {
            if (!showingBonus && nextScreenId != 21)
            {
                if (needsRedraw)
                {
                    // 裏画面に描いてから転送する
                    Graphics saved = graphics;
                    graphics = backGraphics;
                    if (frames[0] != null)
                    {
                        frames[0].drawFrame(graphics, 143, 64, 73, 0);
                    }
                    frames[118].drawString(graphics, getText(81), 64, 7, 3);
                    frames[117].setPalette(0);
                    frames[117].drawWrappedText(graphics, textBuffer, lineBreaks, 64, 79, textScroll, 14, 3);
                    setClipArea(graphics, 0, 0, 128, 146);
                    graphics = saved;
                    needsRedraw = false;
                }
                graphics.drawImage(backBuffer, 0, 0, 0);
                if (canScrollUp)
                {
                    frames[114].drawFrame(graphics, 2, 64, 15 - ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                }
                if (canScrollDown)
                {
                    frames[114].drawFrame(graphics, 4, 64, 138 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                }
            }
            else
            {
                if (frames[0] != null)
                {
                    frames[0].drawFrame(graphics, 143, 64, 73, 0);
                }
                if (frames[1] != null)
                {
                    frames[1].drawFrame(graphics, 1, 64, 73, 0);
                }
                int lineSpacing = frames[118].getLineSpacing();
                frames[118].setLineSpacing(4);
                frames[118].drawWrappedText(graphics, textBuffer, lineBreaks, 64, 73, 0, 999, 3);
                frames[118].setLineSpacing(lineSpacing);
                if ((System.currentTimeMillis() & 0x200L) != 0L)
                {
                    drawString(117, 1, getText(40), 64, 136, 3);
                }
            }
        }
    }

    //オプション画面
    private void optionsScreen(int phase)
    {
        if (phase == 0)
        {
            setMenu(2, cellFlagsB, 4);
            removeMenuItem(86, true);
            removeMenuItem(81, true);
            // An entry value of 2 starts on the second item. returnCursor becomes 1 after every
            // entry.
            if (returnCursor != 2)
            {
                cursorIndex = 0;
            }
            else
            {
                cursorIndex = 1;
            }
            returnCursor = 1;
            setSoftKeys(2, 0, false);
            scrollOffset = savedScrollOffset;
            if (arrowSprite == null)
            {
                arrowSprite = new Sprite(frames[114], 0, 0);
            }
            fadeStep = 1;
            fadeDirection = 0;
            screenDirty = true;
            backgroundDrawn = false;
        }
        if (phase == 3)
        {
            savedSelections[2] = cursorIndex;
        }
        if (phase == 1)
        {
            moveListCursor();
            int key = findJustReleasedKey();
            if (arrowVisible)
            {
                arrowSprite.update(frameDelta);
            }
            if (cursorIndex >= 0 && (key == 18 || key == 11 || key == 5))
            {
                if ((menuItems[cursorIndex] & 0xfffffff) == 29)
                {
                    // サウンド切り替え
                    soundActive = !soundActive;
                    if (soundActive)
                    {
                        playEffect(10);
                    }
                    else
                    {
                        stopSound();
                    }
                    needsRedraw = true;
                }
                else if ((menuItems[cursorIndex] & 0xfffffff) == 79)
                {
                    transitionType = 4;
                    nextState = 20;
                    playEffect(10);
                }
            }
            else if (key == 19)
            {
                arrowVisible = false;
                arrowSprite = null;
                transitionType = 4;
                nextState = 15;
                playEffect(11);
            }
            handleMenuAction(true);
        }
        // Redraws only when screenDirty or forceRedraw is set.
        if (phase == 2 && (screenDirty || forceRedraw))
        {
            if (!backgroundDrawn)
            {
                Graphics saved = graphics;
                graphics = backGraphics;
                if (frames[0] != null)
                {
                    frames[0].drawFrame(graphics, 143, 64, 73, 0);
                    drawPopupTitle(78, 0);
                }
                graphics = saved;
                backgroundDrawn = true;
            }
            drawMenu(83);
            setClipRect(0, 0, 128, 146);
        }
    }

    //********************************************************
    //コンストラクタ
    //********************************************************
    Game(Object midletRef, Object displayRef)
    {
        super();
        instance = this;
        loopState = -1;
        framePainted = true;

        midlet = (MIDlet) midletRef;

        display = (Display) displayRef;

        setFullScreenMode(true);
        gameActionMap = new Hashtable();

        (keyMap = new Hashtable()).put(new Integer(48), new Integer(6));   //0キーに対応
        keyMap.put(new Integer(49), new Integer(7));  //1キーに対応
        keyMap.put(new Integer(50), new Integer(1));  //2キーに対応
        keyMap.put(new Integer(51), new Integer(9));  //3キーに対応
        keyMap.put(new Integer(52), new Integer(3));  //4キーに対応
        keyMap.put(new Integer(53), new Integer(5));  //5キーに対応
        keyMap.put(new Integer(54), new Integer(4));  //6キーに対応
        keyMap.put(new Integer(55), new Integer(13)); //7キーに対応
        keyMap.put(new Integer(56), new Integer(2));  //8キーに対応
        keyMap.put(new Integer(57), new Integer(15)); //9キーに対応
        keyMap.put(new Integer(35), new Integer(17)); //#キーに対応
        keyMap.put(new Integer(42), new Integer(16)); //*キーに対応
        keyMap.put(new Integer(21), new Integer(19));
        keyMap.put(new Integer(22), new Integer(18));

        gameActionMap.put(new Integer(20), new Integer(5));
        gameActionMap.put(new Integer(1), new Integer(1));
        gameActionMap.put(new Integer(6), new Integer(2));
        gameActionMap.put(new Integer(2), new Integer(3));
        gameActionMap.put(new Integer(5), new Integer(4));
        frameTime = System.currentTimeMillis();
        lastFrameTime = frameTime;
        putKeyMapping(false, 50, 8);
        putKeyMapping(false, 52, 10);
        putKeyMapping(false, 54, 12);
        putKeyMapping(false, 56, 14);
        putKeyMapping(false, 53, 11);
        screenId = 1;
        previousScreen = -1;
        nextScreenId = -1;
        screenChangePending = false;
        screenEnterPending = true;
        frameCount = 0;
        elapsedTime = 0;
        createBackBuffer();
        // The height is read after setFullScreenMode.
        screenHeight = (short) getHeight();
    }

    //********************************************************
    //キー入力系メソッド (押しっぱなし時は一定間隔でリピート)
    //********************************************************

    public static boolean leftPressed()
    {
        long elapsed = System.currentTimeMillis() - keyRepeatTime;
        if (isKeyDown(10) || isKeyDown(3))
        {
            if (elapsed < 0L)
            {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L)
            {
                keyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L)
            {
                keyRepeatTime = System.currentTimeMillis() + 200L;
                return true;
            }
        }
        return false;
    }

    /**
     * Same timing as leftPressed, for key codes 12 and 4.
     */
    public static boolean rightPressed()
    {
        long elapsed = System.currentTimeMillis() - keyRepeatTime;
        if (isKeyDown(12) || isKeyDown(4))
        {
            if (elapsed < 0L)
            {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L)
            {
                keyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L)
            {
                keyRepeatTime = System.currentTimeMillis() + 200L;
                return true;
            }
        }
        return false;
    }

    /**
     * Same timing as leftPressed, for key codes 8 and 1.
     */
    public static boolean upPressed()
    {
        long elapsed = System.currentTimeMillis() - keyRepeatTime;
        if (isKeyDown(8) || isKeyDown(1))
        {
            if (elapsed < 0L)
            {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L)
            {
                keyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L)
            {
                keyRepeatTime = System.currentTimeMillis() + 200L;
                return true;
            }
        }
        return false;
    }

    /**
     * Same timing as leftPressed, for key codes 14 and 2.
     */
    public static boolean downPressed()
    {
        long elapsed = System.currentTimeMillis() - keyRepeatTime;
        if (isKeyDown(14) || isKeyDown(2))
        {
            if (elapsed < 0L)
            {
                return false;
            }
            if (elapsed >= 0L && elapsed <= 100L)
            {
                keyRepeatTime = System.currentTimeMillis();
                return true;
            }
            if (elapsed > 100L)
            {
                keyRepeatTime = System.currentTimeMillis() + 200L;
                return true;
            }
        }
        return false;
    }

    //********************************************************
    //中断・再開
    //********************************************************

    public final void hideNotify()
    {
        if (isSoundPlaying())
        {
            stopSound();
            if (loopingSound >= 0)
            {
                resumeMusic = true;
            }
        }
        pauseGame();
        dispatchEvent(5);
    }

    public final void showNotify()
    {
        // Sound is stopped first, so music restarts only through playSound below. resumeMusic is
        // set whenever a track is selected, even if nothing was playing.
        stopSound();
        if (loopingSound >= 0)
        {
            resumeMusic = true;
        }
        resumeGame();
        dispatchEvent(4);
        // Music is not restarted on screens 15, 4 and 21, in Hud mode 2 or in playState 105.
        if (resumeMusic && screenId != 15 && screenId != 4 && screenId != 21 && Hud.mode != 2 && playState != 105)
        {
            playSound(loopingSound, true);
        }
        // choiceIndex is 0 only on screen 3.
        if (screenId == 3)
        {
            choiceIndex = 0;
        }
        else
        {
            choiceIndex = 1;
        }
        if (demoMode)
        {
            Level.state = 2;
        }
        Hud.paused = false;
        Hud.dirty = true;
        Hud.redraw = true;
    }

    //裏画面用バッファの生成
    public static void createBackBuffer()
    {
        // Of the 5 rows only row Sprite.bufferIndex gets an image, 144x156, larger
        // than the 128x149 canvas.
        if (Sprite.bufferImages == null)
        {
            Sprite.bufferImages = new Image[5][1];
            Sprite.bufferGraphics = new Graphics[5][1];
            Sprite.bufferImages[Sprite.bufferIndex][0] = Image.createImage(144, 156);
            Sprite.bufferGraphics[Sprite.bufferIndex][0] = Sprite.bufferImages[Sprite.bufferIndex][0].getGraphics();
        }
        if (backBuffer == null)
        {
            backGraphics = (backBuffer = Sprite.bufferImages[Sprite.bufferIndex][0]).getGraphics();
        }
    }

    //********************************************************
    //Thread 制御系
    //********************************************************
    protected final void startThread()
    {
        // 起動済みの場合は再度起動しない
        if (loopState >= 0)
        {
            return;
        }

        // 画面サイズの設定
        canvasWidth = 128;
        canvasHeight = 149;

        // Both key state arrays hold keySlotCount (24) entries.
        keyBuffer = new byte[keySlotCount];
        keyStateNext = new byte[keySlotCount];

        long currentTimeMillis = System.currentTimeMillis();
        if (random == null)
        {
            random = new Random(currentTimeMillis);
        }
        else
        {
            random.setSeed(currentTimeMillis);
        }

        // loopState is set before the thread starts, so a second call returns at once.
        loopState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame()
    {
        if (!suspended)
        {
            suspended = true;
            Sprite.releaseImages();
        }
    }

    protected final void resumeGame()
    {
        if (suspended)
        {
            long currentTimeMillis;
            lastTime = currentTimeMillis = System.currentTimeMillis();
            frameTime = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            suspended = false;

            setFullScreenMode(true);

            forceRedraw = true;
            // A repaint is requested only if run's last one has not painted yet, as when it came
            // while suspended. forceRedraw makes the options screen redraw on its next draw phase.
            if (!framePainted)
            {
                repaint();
            }
            resumeSound();
        }
    }
    public final void sizeChanged(int w, int h) {
    canvasWidth = w;
        canvasHeight = h;
    }
    
    
    private static byte[] keyBuffer;
    private static byte[] keyStateNext;
    private static int lastKey = -9999;
    private static int loadedCount;
    private static int keySlotCount = 24;
    private static int scaleBase = 256;
    static int intersectX;
    static int intersectY;
    private static int streamSource;
    private static byte[] readBuffer;
    private static int readBufferStart;
    private static int readPos;
    private static short entryCount;
    private static int[] blockOffsets;
    private static short blockCount;
    private static short[] blockStarts;
    private static int blockIndex;
    static int lastEntryType;
    private static boolean lastFlagged;
    private static byte[] skipBuffer;
    private static byte[][] strings;
    
    private void showCanvas() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }
    
    protected static final void requestExit() {
        loopState = -1;
    }
    
    public final void run() {
        try {
            showCanvas();
            framePainted = false;
            // The loop runs until requestExit or any exception sets loopState to -1.
            // Buffers are then dropped and the MIDlet is destroyed.
            while (loopState >= 0) {
                if (!suspended) {
                    framePainted = false;
                    repaint();
                    serviceRepaints();
                    // Screen switch: the old id is kept in previousScreen and fadeLevel, the queued
                    // nextScreenId becomes current, and screenEnterPending makes the new screen's init event
                    // run within this same iteration.
                    if (screenChangePending) {
                        dispatchEvent(3);
                        screenChangePending = false;
                        screenEnterPending = true;
                        fadeLevel = previousScreen = screenId;
                        screenId = nextScreenId;
                        nextScreenId = -1;
                    }
                    if (screenEnterPending) {
                        screenEnterPending = false;
                        frameCount = 0;
                        elapsedTime = 0;
                        dispatchEvent(0);
                    }
                    // While the dialog is up, input is handled here instead of by
                    // dispatchEvent(1). The menu cursor is restored after setMenu.
                    if (dialogShowing) {
                        if (!canvasHidden) {
                            int released = findJustReleasedKey();
                            if (dialogKind == 1 && (released == 10 || released == 3 || released == 12 || released == 4)) {
                                choiceIndex = (choiceIndex + 1) % 2;
                                screenDirty = true;
                                needsRedraw = true;
                            }
                            int savedCursor = cursorIndex;
                            if (released == 18 || released == 5 || released == 11) {
                                if (dialogState != 28) {
                                    playEffect(10);
                                }
                                switch (screenId) {
                                    case 10:
                                        setMenu(2, cellFlagsB, 4);
                                        if (!savedGameExists) {
                                            removeMenuItem(86, false);
                                        } else {
                                            savedCursorIndex = 2;
                                            savedScrollOffset = 0;
                                        }
                                        setSoftKeys(2, 0, false);
                                        break;
                                    case 15:
                                        backgroundDrawn = false;
                                        break;
                                    default:
                                        break;
                                }
                                if (leftPressed) {
                                    leftPressed = false;
                                    backgroundSprite = null;
                                } else if (pauseAllowed) {
                                    pauseAllowed = false;
                                    frameSprite = null;
                                }
                                transitionType = 3;
                                dialogAnswered = true;
                            }
                            if (currentText.endsWith(getText(92))) {
                                setMenu(0, cellValues, 3);
                                if (!savedGameExists) {
                                    removeMenuItem(95, true);
                                }
                                removeMenuItem(70, true);
                                if (!unlockAll) {
                                    removeMenuItem(122, true);
                                    removeMenuItem(97, true);
                                }
                                if (Platform.isOnline()) {
                                    replaceMenuItem(72, 1610612808);
                                } else {
                                    removeMenuItem(72, true);
                                }
                                if (!Platform.hasPortal()) {
                                    removeMenuItem(75, true);
                                } else {
                                    replaceMenuItem(75, 536870987);
                                }
                                transitionType = 3;
                                dialogAnswered = true;
                            }
                            if (dialogKind == 1 && canContinue && released == 19) {
                                dialogAnswered = true;
                                transitionType = 3;
                                playEffect(11);
                                choiceIndex = 2;
                                backgroundDrawn = false;
                            }
                            handleMenuAction(true);
                            cursorIndex = savedCursor;
                        }
                        if (!dialogShowing) {
                            clearKeys();
                            dispatchEvent(1);
                        }
                    } else {
                        dispatchEvent(1);
                    }
                    frameCount++;
                    elapsedTime += frameDelta;
                    forceRedraw = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    // A non-negative value overrides the frame pacing
                    if (frameYieldMs >= 0) {
                        if (frameYieldMs == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(frameYieldMs);
                        }
                    } else {
                        Thread.sleep(Math.max(1L, framePeriodMs - (currentTimeMillis - lastFrameTime)));
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While suspended is set the loop idles without painting.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            loopState = -1;
        }
        keyBuffer = null;
        keyStateNext = null;
        strings = null;
        System.gc();
        midlet.notifyDestroyed();
    }
    
    public final void paint(Graphics g) {
        paintTarget = g;
        // The framePainted guard keeps a second paint call from running frame logic twice. run
        // clears it before each repaint.
        if (!suspended && !framePainted) {
            framePainted = true;
            // Snapshot the key states for this frame and age the pending ones
            for (int i = 0; i < keySlotCount; i++) {
                keyBuffer[i] = keyStateNext[i];
                if (keyStateNext[i] != 0) {
                    if (keyStateNext[i] < 0) {
                        keyStateNext[i] = 0;
                    } else if (keyStateNext[i] < 126) {
                        keyStateNext[i]++;
                        if (i >= 18) {
                            keyStateNext[i] = (byte) -keyStateNext[i];
                        }
                    }
                }
            }
            if (loadedCount > 0) {
                if (loadedCount != Integer.MAX_VALUE) {
                    loadedCount -= frameDelta;
                }
                clearKeys();
            }
            if ((frameDelta = (int) ((lastTime = System.currentTimeMillis()) - frameTime)) < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            frameTime = lastTime;
            fpsAccum += frameDelta;
            animTick++;
            try {
                clipGraphics = g;
                graphics = g;
                if (findJustReleasedKey() > 0) {
                    keyRepeatTime = 0L;
                }
                if (dialogShowing) {
                    if (screenDirty || forceRedraw) {
                        dispatchEvent(2);
                        screenDirty = false;
                        needsRedraw = true;
                    }
                    // Example: with dialogTextHeight 20 and kind 1, boxHeight is 96, textY is 51 and
                    // bottomY is 83, centred on y = 73.
                    int boxHeight = dialogTextHeight + 32;
                    if (frames[1] == null) {
                        openResource("/7");
                        frames[1] = loadSprite(1, 1, false, false);
                        closeResource();
                    }
                    if (dialogKind == 0) {
                        markedIndex = -1;
                        fillPanel(graphics, 15, 73 - (boxHeight >> 1), 98, boxHeight);
                        graphics.setColor(-1);
                        drawRect(graphics, 15, 73 - (boxHeight >> 1), 98, boxHeight);
                        frames[118].drawString(graphics, currentText, 64, 78, 3);
                    } else if (dialogKind == 1) {
                        int bottomY;
                        if (needsRedraw) {
                            Graphics savedGraphics = graphics;
                            graphics = backGraphics;
                            if (frames[0] != null) {
                                frames[0].drawFrame(graphics, 143, 64, 73, 0);
                            }
                            boxHeight += 44;
                            if (frames[1] != null) {
                                frames[1].drawFrame(graphics, 1, 64, 73, 0);
                            }
                            frames[114].drawFrame(graphics, 14, 64, 73 - (boxHeight >> 1) - 10, 0);
                            int textY = 73 - (boxHeight >> 1) + 16 + (dialogTextHeight >> 1);
                            lineBreaks = frames[118].wrapText(currentText, 118, 0);
                            frames[118].setLineSpacing(4);
                            frames[118].drawWrappedText(graphics, currentText, lineBreaks, 64, textY, 0, 999, 3);
                            frames[118].resetSpacing();
                            bottomY = textY + ((dialogTextHeight >> 1) + 7 + 15);
                            graphics = savedGraphics;
                            needsRedraw = false;
                        } else {
                            boxHeight += 44;
                            int textY = 73 - (boxHeight >> 1) + 16 + (dialogTextHeight >> 1);
                            bottomY = textY + ((dialogTextHeight >> 1) + 7 + 15);
                        }
                        graphics.drawImage(backBuffer, 0, 0, 0);
                        int leftFrame;
                        if (choiceIndex == 0) {
                            leftFrame = animTick % 6 < 3 ? 151 : 150;
                        } else {
                            leftFrame = 150;
                        }
                        frames[0].drawFrame(graphics, leftFrame, 35, 73, 0);
                        if (leftPressed && backgroundSprite != null) {
                            backgroundSprite.animate();
                        }
                        int rightFrame;
                        if (choiceIndex == 1) {
                            rightFrame = animTick % 6 < 3 ? 153 : 152;
                        } else {
                            rightFrame = 152;
                        }
                        frames[0].drawFrame(graphics, rightFrame, 69, 73, 0);
                        if (pauseAllowed && frameSprite != null) {
                            frameSprite.animate();
                        }
                        frames[114].drawFrame(graphics, 15, 64, bottomY + (boxHeight >> 1) - 10, 0);
                    }
                    int savedLeft = leftSoftLabel;
                    int savedRight = rightSoftLabel;
                    boolean savedFlag = hasPendingMessage;
                    if (dialogKind == 1) {
                        if (canContinue) {
                            setSoftKeys(2, 0, true);
                        } else {
                            setSoftKeys(-1, 0, true);
                        }
                    } else {
                        setSoftKeys(-1, 1, true);
                    }
                    drawSoftKeys();
                    setSoftKeys(savedLeft, savedRight, savedFlag);
                } else {
                    dispatchEvent(2);
                    drawSoftKeys();
                }
                // Blank the area below the 146 pixel high play field
                if ((screenHeight = (short) getHeight()) - 146 > 0) {
                    graphics.setColor(0);
                    setClipArea(graphics, 0, 146, 128, screenHeight - 146);
                    fillRect(graphics, 0, 146, 128, screenHeight - 146);
                    setClipArea(graphics, 0, 0, 128, 146);
                }
            } catch (Exception e) {
                loopState = -1;
            }
            paintTarget = null;
        }
    }
    
    private static void setFrameYield(int time) {frameYieldMs = time;}
    protected final void keyPressed(int i){
        if (lastKey != i){
            if (lastKey != -9999) keyReleased(lastKey);
        }
        lastKey = i;

        byte key = getKeyMapping(i);
        if (keyStateNext == null) return;
        if (keyStateNext[key] > 0) return;
        if (keyStateNext[key] < 0) keyStateNext[key] = 0;
        if (keyStateNext[key] < 126) keyStateNext[key] = (byte)(keyStateNext[key] + 1);
    }
    private static int bytesRead = 0;
    private static int markedIndex;
    
    protected final void keyReleased(int i){
        if (i == lastKey) lastKey = -9999;
        byte key = getKeyMapping(i);
        if (keyStateNext == null) return;
        if (keyStateNext[key] > 0) keyStateNext[key] = (byte)(-keyStateNext[key]);
    }
    private static void putKeyMapping(boolean z, int key, int value) {
        Integer keyInteger = new Integer(key);
        Integer previousValue;
        if ((previousValue = (Integer) keyMap.get(keyInteger)) != null) keyMap.remove(keyInteger);
        keyMap.put(keyInteger, new Integer(value));
    }
    
    private static byte getKeyMapping(int i) {
        // Negative key codes share the slot of their positive value. Codes found in neither table,
        // or any code while keyMap is null, map to slot 0.
        if (i < 0) i = -i;
        Integer k = new Integer(i);
        if (keyMap == null) return 0;
        Integer v;
        if ((v = (Integer) keyMap.get(k)) != null) return v.byteValue();
        if ((v = (Integer) gameActionMap.get(k)) != null) return v.byteValue();
        return 0;
    }
    
    public static void clearKeys() {
        if (keyBuffer == null || keyStateNext == null) return;
        for (int i = 0; i < keySlotCount; i++) keyBuffer[i] = keyStateNext[i] = 0;
    }
    
    public static boolean isKeyDown(int id) {return keyBuffer[id] > 0 ? true : false;}
    
    public static int getHeldKey() {
        for (int i = keySlotCount; --i >= 0;) if (keyBuffer[i] == 1) return i;
        return -1;
    }
    
    public static int findJustReleasedKey() {
        for (int i = keySlotCount; --i >= 0;) if (keyBuffer[i] < 0) return i;
        return -1;
    }
    static final int toFixed(int x) {return x << 8;}
    static final int fromFixed(int x) {return x + (scaleBase >> 1) >> 8;}
    private static boolean sameSign(long a, long b) {return (a ^ b) >= 0 ? true : false;}
    // Table lookup; the magnitude of the argument selects the index shift and the result scale
    static int squareRoot(int x) {
        if (x >= 1 << 16) if (x >= 1 << 24) if (x >= 1 << 28) if (x >= 1 << 30)
                return sqrtTable[x >> 24] << 8; 
            else
                return sqrtTable[x >> 22] << 7; else if (x >= 1 << 26)
                return sqrtTable[x >> 20] << 6; else
                return sqrtTable[x >> 18] << 5; else if (x >= 1 << 20)
                if (x >= 1 << 22) return sqrtTable[x >> 16] << 4; else
                    return sqrtTable[x >> 14] << 3; else if (x >= 1 << 18)
                return sqrtTable[x >> 12] << 2; else
                return sqrtTable[x >> 10] << 1; else
            if (x >= 1 << 8) if (x >= 1 << 12) if (x >= 1 << 14)
                return sqrtTable[x >> 8]; else
                return sqrtTable[x >> 6] >> 1;  else if (x >= 1 << 10)
                return sqrtTable[x >> 4] >> 2; else
                return sqrtTable[x >> 2] >> 3; else if (x >= 0)
                return sqrtTable[x] >> 4;
            else
                return 0;
    }
    
    static int intersectSegments(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long x21 = x2 - x1, x43 = x3 - x4, t;
        int xmin, xmax;
        if (x21 < 0) {
            xmin = x2;
            xmax = x1;
        } else {
            xmin = x1;
            xmax = x2;
        }
        if (x43 > 0) {
            if (xmax < x4 || x3 < xmin) return 0;
        } else if (xmax < x3 || x4 < xmin) return 0;
        long y21 = y2 - y1, y43 = y3 - y4, prod3, denom;
        int ymin, ymax; if (y21 < 0) {
            ymin = y2;
            ymax = y1;
        } else {
            ymin = y1;
            ymax = y2;
        }
        if (y43 > 0) {
            if (ymax < y4 || y3 < ymin) return 0;
        } else if (ymax < y3 || y4 < ymin) return 0;
        long dx3 = x1 - x3, dy3 = y1 - y3;
        long prod1 = y43 * dx3 - x43 * dy3;
        long prod2 = y21 * x43 - x21 * y43;
        if (prod2 > 0) {
            if (prod1 < 0 || prod1 > prod2) return 0;
        } else {
            if (prod1 > 0 || prod1 < prod2) return 0;
        }
        prod3 = x21 * dy3 - y21 * dx3;
        denom = prod2;
        if (denom > 0) {
            if (prod3 < 0 || prod3 > denom) return 0;
        } else if (prod3 > 0 || prod3 < denom) return 0;
        if (denom == 0) return -1;
        t = prod1 * x21;
        if (sameSign(t, denom)) t = (t + (denom >> 1)) / denom; else t = (t + (-denom >> 1)) / denom;
        intersectX = (int)(x1 + t);
        t = prod1 * y21;
        if (sameSign(t, denom)) t = (t + (denom >> 1)) / denom; else t = (t + (-denom >> 1)) / denom;
        intersectY = (int)(y1 + t);
        return 1;
    }
    static final int absValue(int value) {return Math.abs(value);}
    private static void loadBlockTable() {
        // The table holds one more offset than there are entries, so entry i's length is
        // offsets[i+1] - offsets[i]. With blockStarts {0, 40}, block 0 reads 41 offsets. The last
        // block runs up to entryCount.
        if (blockIndex == blockCount - 1) blockOffsets = new int[entryCount - blockStarts[blockIndex] + 1];
        else blockOffsets = new int[blockStarts[blockIndex + 1] - blockStarts[blockIndex] + 1];
        for (int i = 0; i < blockOffsets.length; i++) {
            int b0 = readByte() & 0xFF;
            int b1 = readByte() & 0xFF;
            int b2 = readByte() & 0xFF;
            int b3 = readByte() & 0xFF;
            blockOffsets[i] = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
        }
    }
    /**
     * File header: a little-endian short (entryCount), the block count, then one start index per
     * block, followed by block 0's offset table.
     */
    static final void openResource(String name) {
        streamSource = 1;
        // Reopening the current resource is a no-op, but streamSource is still forced to 1 (read
        // from the jar).
        if (resourceName != null && name != null && name.compareTo(resourceName) == 0) return;
        closeResource();
        resourceName = name;
        readBuffer = null;
        readBufferStart = 0;
        resourceStream = openStream(resourceName);
        entryCount = (short) readShort();
        blockCount = (short) readShort();
        blockStarts = new short[blockCount];
        for (int i = 0; i < blockStarts.length; i++) blockStarts[i] = (short) readShort();
        blockIndex = 0;
        loadBlockTable();
    }
    private static InputStream openStream(String name) {
        InputStream inputStream = null;
        // Mode 3 streams from readBuffer starting at readBufferStart. Mode 1 loads a class-path
        // resource. Any other mode yields null.
        if (streamSource == 3) inputStream = new ByteArrayInputStream(readBuffer, readBufferStart, readBuffer.length - readBufferStart);
        else if (streamSource == 1) inputStream = "".getClass().getResourceAsStream(name);
        return inputStream;
    }
    static final void closeResource() {
        closeStream();
        if (streamSource == 3) readBuffer = null;
        System.gc();
    }
    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = null;
        }
        readPos = 0;
    }
    /**
     * Finds the block containing entry (the last block whose start is at most entry), switching
     * files when the block changes. Block 0 is the base name and block k is "name.k".
     */
    private static int seekTo(int entry) {
        int block = blockCount - 1;
        while (block >= 0 && blockStarts[block] > entry) --block;
        if (blockIndex != block) {
            blockIndex = block;
            closeResource();
            if (blockIndex == 0) {
                String resname = resourceName;
                resourceName = null;
                openResource(resname);
            }else{
                resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
                loadBlockTable();
            }
        } else if (resourceStream == null) {
            if (blockIndex == 0) {
                String resname = resourceName;
                resourceName = null;
                openResource(resname);
            } else resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
        }
        int index = entry - blockStarts[blockIndex];
        int bufferOffset = blockOffsets[index];
        int dataLength = blockOffsets[index + 1] - blockOffsets[index];
        int bufferStart = bufferOffset;
        if (readPos != bufferStart) {
            if (readPos > bufferStart) {
                closeStream();
                if (blockIndex == 0) resourceStream = openStream(resourceName);
                else resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(blockIndex).toString());
            } else bufferStart -= readPos;
            skipBytes(bufferStart);
        }
        lastFlagged = false;
        // The first byte of a non-empty entry is stored in lastEntryType and is not counted in the
        // returned length. An empty entry leaves lastEntryType unchanged and returns 0.
        if (dataLength > 0) {
            lastEntryType = readByte() & 0xFF;
            --dataLength;
        }
        return dataLength;
    }
    static final byte[] readBytes(int index) {
        byte[] bytes = new byte[seekTo(index)];
        readFully(bytes, 0, bytes.length);
        return bytes;
    }
    
    private static void skipBytes(int numBytes) {
        if (numBytes == 0) return;
        if (streamSource == 3) {
            readPos += numBytes;
            try {
                for (; numBytes > 0; numBytes -= (int)resourceStream.skip(numBytes))
                    ;
            } catch (Exception e) {}
            return;
        }
        if (skipBuffer == null) skipBuffer = new byte[256];
        while (numBytes > 256) {
            readFully(skipBuffer, 0, 256);
            numBytes -= 256;
        }
        if (numBytes > 0) readFully(skipBuffer, 0, numBytes);
    }
    
    private static int readByte() {
        int n = 0;
        try {
            n = resourceStream.read();
        } catch (Exception ex) {}
        ++readPos;
        return n;
    }
    private static int readShort() {return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);}
    private static int readFully(byte[] array, int offset, int length) {
        int done = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(array, done, remaining);
                remaining -= read;
                done += read;
            }
        } catch (Exception ex) {}
        readPos += length;
        return length;
    }
    
    private static Object readObject(int offset) {
        seekTo(offset);
        bytesRead = 0;
        Object result = readValue(resourceStream);
        readPos += bytesRead;
        return result;
    }
    private static void loadStringTable(String resourcepath) {
        if (strings != null) return;
        InputStream activeStream = resourceStream;
        resourceStream = openStream(resourcepath);
        strings = new byte[readByte()][];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = new byte[readByte()];
            readFully(strings[i], 0, strings[i].length);
        }
        try {
            resourceStream.close();
        } catch (Exception e) {}
        resourceStream = activeStream;
    }
    static String getString(int index) {
        if (index >= strings.length) return "";
        try {
            return new String(strings[index], "UTF-8");
        } catch (Exception e) {}
        return "";
    }
    static final int getCanvasWidth() {return canvasWidth;}
    static final int getCanvasHeight() {return canvasHeight;}
    static final void setColor(int rgbValue) {graphics.setColor(rgbValue);}
    













    // Double buffering


    

    
    private static void setRgbColor(int r, int g, int b)
    {
        graphics.setColor(0xFF000000 | (r << 16) | (g << 8) | b);
    }

    
    //  --- Core Abstraction Wrappers ---
    //

    static final void setClipRect(int x, int y, int width, int height)
    {
        setClipArea(graphics, x, y, width, height);
    }
    
    static final int getClipX(Graphics g) {
        return g.getClipX();
    }
    
    static final int getClipY(Graphics g) {
        return g.getClipY();
    }
    
    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }
    
    static final int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }
    
    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    static final void setClipArea(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    static final boolean isNotNull(Graphics g)
    {
        return g != null;
    }
    
    private static void drawLineAt(int x1, int y1, int x2, int y2)
    {
        Game.drawLine(graphics, x1, y1, x2, y2);
    }

    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    static final void fillRectAt(int x, int y, int width, int height)
    {
        Game.fillRect(graphics, x, y, width, height);
    }

    static final void fillRect(Graphics g, int x, int y, int width, int height)
    {
        g.fillRect(x, y, width, height);
    }

    static final void drawRect(Graphics g, int x, int y, int width, int height)
    {
        g.drawRect(x, y, width, height);
    }

    static final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        graphics.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    static final void drawImageSafe(Graphics g, Image image, int x, int y, int anchor)
    {
        try
        {
            g.drawImage(image, x, y, anchor);
        }
        catch (Exception exception)
        {
        }
    }

    static final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    static final Image createImageFromRgb(int[] rgbData, int width, int height, boolean processAlpha)
    {
        return Image.createRGBImage(rgbData, width, height, processAlpha);
    }
    
    
    // Draw a pixel array using drawRGB
    static final void drawPixels(Graphics g, int[] rgbData, int offset, int scanlength, 
            int x, int y, int width, int height, boolean processAlpha, 
            boolean flipHorizontally, int transform)
    {
        int effectiveWidth;
        int effectiveHeight;
        
        if (transform == 0)
        {
            effectiveWidth = width;
            effectiveHeight = height;
        }
        else
        {
            // Bit 2 (value 4) of the transform swaps width and height
            if ((transform & 4) != 0) {
                effectiveWidth = height;
                effectiveHeight = width;
            } else {
                effectiveWidth = width;
                effectiveHeight = height;
            }
            rgbData = FrameImage.applyTransform(rgbData, effectiveWidth, effectiveHeight, transform);
            
            if ((transform & 4) != 0) {
                scanlength = effectiveWidth;
            }
        }

        g.drawRGB(rgbData, offset, scanlength, x, y, effectiveWidth, effectiveHeight, processAlpha);
    }
    
    // Create an image from encoded bytes; the offset argument is not used
    public static final Image createImageFromBytes(byte[] data, int offset, int length) {
        return Image.createImage(data, 0, length);
    }
    
    

    private static Object readValue(InputStream stream) {
        Object result = null;
        try {
            int firstByte = readByte(stream);
            int elementType = firstByte >> 4;
            int containerType = firstByte & 7;
            int size = (firstByte & 8) != 0 ? readShort(stream) : readByte(stream);

            switch (containerType) {
                case 0: // Byte Array
                    byte[] byteArr = new byte[size];
                    for (int i = 0; i < size; i++) byteArr[i] = (byte)readByte(stream);
                    result = byteArr;
                    break;
                case 1: // Short Array
                    short[] shortArr = new short[size];
                    if (elementType == 0) {
                        for (int i = 0; i < size; i++) shortArr[i] = (byte)readByte(stream);
                    } else {
                        for (int i = 0; i < size; i++) shortArr[i] = (short)readShort(stream);
                    }
                    result = shortArr;
                    break;
                case 2: // Int Array
                    int[] intArr = new int[size];
                    if (elementType == 0) {
                        for (int i = 0; i < size; i++) intArr[i] = (byte)readByte(stream);
                    } else if (elementType == 1) {
                        for (int i = 0; i < size; i++) intArr[i] = (short)readShort(stream);
                    } else {
                        for (int i = 0; i < size; i++) intArr[i] = readInt(stream);
                    }
                    result = intArr;
                    break;
                default: // Object Arrays
                    Object[] objArr;
                    switch (containerType & 3) {
                        case 0:
                            objArr = (elementType == 2) ? new byte[size][] : new byte[size][][];
                            break;
                        case 1:
                            objArr = (elementType == 2) ? new short[size][] : new short[size][][];
                            break;
                        default:
                            objArr = (elementType == 2) ? new int[size][] : new int[size][][];
                            break;
                    }
                    for (int i = 0; i < size; i++) objArr[i] = readValue(stream);
                    result = objArr;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }
    
    private static int readByte(InputStream stream) throws IOException {
        int b = stream.read();
        if (b >= 0) bytesRead++;
        return b;
    }
    
    private static int readShort(InputStream stream) throws IOException {
        return (readByte(stream) & 0xFF) | ((readByte(stream) & 0xFF) << 8);
    }
    
    private static int readInt(InputStream stream) throws IOException {
        return (readByte(stream) & 0xFF) |
               ((readByte(stream) & 0xFF) << 8) |
               ((readByte(stream) & 0xFF) << 16) |
               ((readByte(stream) & 0xFF) << 24);
    }

    // Reads into the buffer from its start; the offset argument is not used
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
        int totalRead = 0;
        int remaining = length;
        try {
            while(remaining > 0) {
                int bytesRead = stream.read(buffer, totalRead, remaining);
                totalRead += bytesRead;
                remaining -= bytesRead;
            }
        } catch (Exception e) {
        }
        bytesRead += length;
        return length; // Always returns the length
    }
    
    
    private static String localeEn = "EN"; // Locale EN
    private static String localeDe = "DE"; // Locale DE
    private static String localeFr = "FR"; // Locale FR
    private static String localeIt = "IT"; // Locale IT
    private static String localeEs = "ES"; // Locale ES
    private static String localeBr = "BR"; // Locale BR
    private static String localePt = "PT"; // Locale PT
    private static String localeJp = "JP"; // Locale JP
    private static String localeCn = "CN"; // Locale CN
    private static String localeKr = "KR"; // Locale KR
    private static String localeRu = "RU"; // Locale RU
    private static String localeTr = "TR"; // Locale TR
    private static String localePl = "PL"; // Locale PL
    private static String localeCz = "CZ"; // Locale CZ
    private static String localeNl = "NL"; // Locale NL
    private static String getLocaleCode(int id)
    {
        switch (id)
        {
            case 0: return localeEn;
            case 1: return localeDe;
            case 2: return localeFr;
            case 3: return localeIt;
            case 4: return localeEs;
            case 5: return localeBr;
            case 6: return localePt;
            case 7: return localeJp;
            case 8: return localeCn;
            case 9: return localeKr;
            case 10: return localeRu;
            case 11: return localeTr;
            case 12: return localePl;
            case 13: return localeCz;
            case 14: return localeNl;
            default: return null;
        }
    }
    
    private static void loadResource(String resName, int id)
    {
        releaseEntry(id);
        openResource(resName);
        seekTo(id);
    
        if (textSlots == null)
        {
            textSlots = new int[32];
            for (int i = 0; i < 32; i++)
            {
                textSlots[i] = -1;
            }

            textBytes = new byte[32][];
            textEnds = new int[32][];
            textCounts = new int[32];
        }
        
        textSlots[id] = loadPlainEntry(resourceStream);
        closeResource();
    }
    
    private static int loadIndexedEntry(InputStream stream, short[] charMapping)
    {
        int id = 0;
        try
        {
            id = readByte(stream);
            textCounts[id] = readInt(stream);
            if (textCounts[id] > MAX_CHARS)
            {
                textCounts[id] = MAX_CHARS;
            }
    
            textEnds[id] = new int[textCounts[id] + 1];
            for (int i = 1; i < textCounts[id] + 1; i++)
            {
                textEnds[id][i] = readInt(stream);
            }
    
            textBytes[id] = new byte[textEnds[id][textCounts[id]]];
            readFully(stream, textBytes[id], 0, textBytes[id].length);
    
            // Keep only the listed entries, packed in list order
            int offset = 0;
            int[] newOffsets = new int[charMapping.length + 1];
            for (int i = 0; i < charMapping.length; i++)
            {
                int charLen = textEnds[id][(charMapping[i] & 0x7ff) + 1] - textEnds[id][charMapping[i] & 0x7ff];
                newOffsets[i] = offset;
                offset += charLen;
            }
            newOffsets[charMapping.length] = offset;
    
            byte[] temp = new byte[offset];
            offset = 0;
            for (int i = 0; i < charMapping.length; i++)
            {
                int charLen = Game.textEnds[id][(charMapping[i] & 0x7ff) + 1] - Game.textEnds[id][charMapping[i] & 0x7ff];
                System.arraycopy(textBytes[id], Game.textEnds[id][charMapping[i] & 0x7ff], temp, offset, charLen);
                offset += charLen;
            }
    
            Game.textEnds[id] = newOffsets;
            textBytes[id] = temp;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    
        return id;
    }
        
    /**
     * Layout: one slot byte, a little-endian int count capped at MAX_CHARS, count int end offsets,
     * then the bytes. textEnds[slot][0] stays 0. Example: count 3 with offsets 5, 9, 9 gives {0, 5,
     * 9, 9} and a 9-byte blob in which entry 2 is empty.
     */
    private static int loadPlainEntry(InputStream stream)
    {
        int id = 0;
        try
        {
            id = readByte(stream);
            textCounts[id] = readInt(stream);
            if (textCounts[id] > MAX_CHARS)
            {
                textCounts[id] = MAX_CHARS;
            }

            textEnds[id] = new int[textCounts[id] + 1];
            for (int i = 1; i < textCounts[id] + 1; i++)
            {
                textEnds[id][i] = readInt(stream);
            }

            textBytes[id] = new byte[textEnds[id][textCounts[id]]];
            readFully(stream, textBytes[id], 0, textBytes[id].length);
        }
        catch (Exception exception)
        {
        }
        
        return id;
    }
    
    public static final int MAX_CHARS = 2048; // Maximum number of entries in one table

    // Start ids of the blocks loaded for entry 2, one row per variant; 4732 starts a block of 25
    private static int[][] charRanges = {{4096, 4108, 4144, 4156, 4180, 4264, 4312, 4732},
            {4204, 4228, 4276, 4372, 4408, 4552, 4732}, {4288, 4384, 4420, 4432, 4540, 4588, 4732},
            {4240, 4468, 4480, 4504, 4648, 4672, 4696, 4732}};

    private static void loadLocalePack(String resName, int id)
    {
        if (textSlots == null || textBytes == null)
        {
            return;
        }

        openResource(resName);
        seekTo(id);

        if (id == 2)
        {
            // Each start except the final 4732 names a 12-entry block, and 4732 names 25 entries.
            // Row 0, with 8 starts, gives 25 + 7 * 12 = 109 ids. chapterIndex must be 0 to 3 here
            // because it indexes charRanges.
            int total = 25 + (charRanges[chapterIndex].length - 1) * 12;
            short[] charMapping = new short[total];

            int index = 0;
            for (int i = 0; i < charRanges[chapterIndex].length; i++)
            {
                int count = (charRanges[chapterIndex][i] == 4732) ? 25 : 12;
                for (int j = 0; j < count; j++)
                {
                    charMapping[index] = (short)(charRanges[chapterIndex][i] + j);
                    index++;
                }
            }
            
            switch (chapterIndex)
            {
                case 0:
                    textSlots[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                case 1:
                    textSlots[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                case 2:
                    textSlots[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                case 3:
                    textSlots[id] = loadIndexedEntry(resourceStream, charMapping);
                    break;
                default:
                    textSlots[id] = loadPlainEntry(resourceStream);
                    break;
            }
        }
        // Entry 1 keeps only the ids listed for the current variant
        else if (id == 1)
        {
            switch (chapterIndex)
            {
                case 0:
                    textSlots[id] = loadIndexedEntry(resourceStream, chapterTextIdsA);
                    break;
                case 1:
                    textSlots[id] = loadIndexedEntry(resourceStream, chapterTextIdsB);
                    break;
                case 2:
                    textSlots[id] = loadIndexedEntry(resourceStream, chapterTextIdsC);
                    break;
                case 3:
                    textSlots[id] = loadIndexedEntry(resourceStream, chapterTextIdsD);
                    break;
                default:
                    textSlots[id] = loadPlainEntry(resourceStream);
                    break;
            }
        }
        else
        {
            textSlots[id] = loadPlainEntry(resourceStream);
        }

        closeResource();
    }
    
    // Decodes UTF-8 bytes; returns an empty string on malformed input.
    private static String decodeUtf8(byte[] buffer, int offset, int length) 
    {
        char[] result = new char[length];
        int destIndex = 0;
        
        try 
        {
            int i = offset;
            int endIndex = offset + length;
            
            while (i < endIndex) 
            {
                // 1-byte character (ASCII)
                if ((buffer[i] & 0x80) == 0) 
                {
                    result[destIndex++] = (char) buffer[i++];
                } 
                // 3-byte character
                else if ((buffer[i] & 0xE0) == 0xE0 && i + 2 < endIndex && 
                         (buffer[i+1] & 0xC0) == 0x80 && (buffer[i+2] & 0xC0) == 0x80) 
                {
                    // Combine 3 bytes into one character (16 bits)
                    int byte1 = (buffer[i] & 0x0F) << 12;
                    int byte2 = (buffer[i+1] & 0x3F) << 6;
                    int byte3 = (buffer[i+2] & 0x3F);
                    result[destIndex++] = (char) (byte1 | byte2 | byte3);
                    i += 3;
                }
                // 2-byte character
                else if ((buffer[i] & 0xC0) == 0xC0 && i + 1 < endIndex && 
                         (buffer[i+1] & 0xC0) == 0x80) 
                {
                    // Combine 2 bytes into one character
                    int byte1 = (buffer[i] & 0x1F) << 6;
                    int byte2 = (buffer[i+1] & 0x3F);
                    result[destIndex++] = (char) (byte1 | byte2);
                    i += 2;
                }
                else 
                {
                    // Malformed sequence
                    return "";
                }
            }
        }
        catch (Exception e)
        {
            // Array access past the end on malformed data
            return "";
        }
        
        return new String(result, 0, destIndex);
    }

    // Returns the position of value in values, or -1
    private static int findIndex(short[] values, int value)
    {
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] == value)
            {
                return i;
            }
        }
        return -1;
    }

    static String lookupText(int id)
    {
        String result = "";
        int category = id >> 11;
        int charIndex = id & 0x7ff;
        try
        {
            if (category == 1)
            {
                switch (chapterIndex)
                {
                    case 0:
                        // Category-1 tables are repacked in list order by loadIndexedEntry. The
                        // position of the full id in the variant's list is therefore the entry
                        // index, and an id not in the list yields null. For chapterIndex outside 0 to
                        // 3 the low 11 bits are used as they are.
                        charIndex = findIndex(chapterTextIdsA, id);
                        break;
                    case 1:
                        charIndex = findIndex(chapterTextIdsB, id);
                        break;
                    case 2:
                        charIndex = findIndex(chapterTextIdsC, id);
                        break;
                    case 3:
                        charIndex = findIndex(chapterTextIdsD, id);
                        break;
                    default:
                        break;
                }
                
                if (charIndex == -1)
                {
                    return null;
                }
            }
            else if (category == 2)
            {
                if (charIndex < 636)
                {
                    for (int i = 0; i < charRanges[chapterIndex].length - 1; i++)
                    {
                        int level = (charRanges[chapterIndex][i] - 0x1000) / 12;
                        if (level == StageScreen.levelIndex)
                        {
                            charIndex = (charIndex % 12) + (i * 12);
                            break;
                        }
                    }
                }
                else
                {
                    charIndex = charIndex - 636 + ((charRanges[chapterIndex].length - 1) * 12);
                }
            }
            
            // Entry k spans textEnds[k] to textEnds[k + 1] in textBytes. An empty entry returns null
            // rather than "". An out-of-range table or index throws, is caught below, and also
            // gives null.
            int charLen = textEnds[category][charIndex + 1] - textEnds[category][charIndex];
            
            if (charLen == 0)
            {
                return null;
            }
            
            // Non-UTF-8 charsets use the platform decoder
            if (!charset.equals("UTF-8"))
            {
                result = new String(textBytes[category], textEnds[category][charIndex], charLen, charset);
            }
            else
            {
                result = decodeUtf8(textBytes[category], textEnds[category][charIndex], charLen);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        
        return result;
        }
    
    private static void releaseEntry(int id)
    {
        if (textSlots == null)
        {
            return;
        }

        int entry = textSlots[id];
        if (entry == -1)
        {
            return;
        }

        textEnds[entry] = null;
        textBytes[entry] = null;
        textCounts[entry] = 0;
        textSlots[id] = -1;
    }
    
    
    private static String formatMessage(String format, String value)
    {
        String[] strings = {value};
        
        String result = "";
        if (format.indexOf('%') < 0)
        {
            return format;
        }
        
        int index = 0;
        int index2 = 0;
        do
        {
            index = format.indexOf('%', index);
            if (index < 0 || index == format.length() - 1)
            {
                result += format.substring(index2);
                index = -1;
            }
            else if (format.charAt(index + 1) == 's')
            {
                int number = -1;
                if (index + 2 < format.length())
                {
                    number = format.charAt(index + 2) - 0x30;
                }
                
                if (number >= 0 && number <= 9)
                {
                    result += format.substring(index2, index);
                    result += strings[number];
                    index = index + 3;
                    index2 = index;
                }
                else
                {
                    index++;
                }
            }
            else
            {
                index++;
            }
        } while (index >= 0);
        
        return result;
    }
    
    private static void closeStore()
    {
        if (recordStore == null)
        {
            return;
        }
        
        try
        {
            recordStore.closeRecordStore();
        }
        catch (RecordStoreException rse)
        {
        }
        recordStore = null;
    }
    
    private static void openStore(String storeName) throws RecordStoreException
    {
        recordStore = RecordStore.openRecordStore(storeName, true);
    }
    
    private static byte[] readRecord(String storeName)
    {
        byte[] buffer = null;
        try
        {
            openStore(storeName);

            int count = recordStore.getNumRecords();
            if (count > 0)
            {
                int id = 1;
                buffer = recordStore.getRecord(id);
            }
        }
        catch (RecordStoreException rse)
        {
            buffer = null;
        }

        closeStore();
        return buffer;
    }
    
    private static void writeRecord(String storeName, byte[] data, int offset, int length)
    {
        try
        {
            openStore(storeName);
            
            int count = recordStore.getNumRecords();
            if (count > 0)
            {
                int id = 1;
                recordStore.setRecord(id, data, 0, length);
            }
            else
            {
                recordStore.addRecord(data, 0, length);
            }
        }
        catch (RecordStoreException rse)
        {
        }
        
        closeStore();
    }
    
    /**
     * textSlots maps a resource id to the slot its table went into, or -1 if none. The other
     * three arrays are indexed by slot and hold end offsets, packed bytes and entry counts.
     */
    private static int[] textSlots;
    private static byte[][] textBytes;
    private static int[] textCounts;
    private static int[][] textEnds;
    
    private static int colorValue;

    /**
     * Sets the color used by fillRectWithColor.
     */
    public static void setDrawColor(int color) 
    {
        colorValue = color;
    }
    
    /**
     * Fills a rectangle with the color set via setDrawColor.
     */
    public static void fillRectWithColor(Graphics g, int x, int y, int w, int h) 
    {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) pixels[i] = colorValue;
        g.drawImage(Image.createRGBImage(pixels, w, h, true), x, y, 0);
    }
    
    /**
     * Draws a color gradient within a specified rectangle.
     * @param mode 4=Right-to-Left, 8=Left-to-Right, 16=Bottom-to-Top, 32=Top-to-Bottom
     */
    public static void fillGradient(int x, int y, int width, int height, int startColor, int endColor, int mode)
    {
        // Decompose colors
        int sR = (startColor >> 16) & 0xFF;
        int sG = (startColor >> 8) & 0xFF;
        int sB = startColor & 0xFF;
        
        int eR = (endColor >> 16) & 0xFF;
        int eG = (endColor >> 8) & 0xFF;
        int eB = endColor & 0xFF;
        
        int dR = eR - sR;
        int dG = eG - sG;
        int dB = eB - sB;
        
        int right = x + width - 1;
        int bottom = y + height - 1;
        
        int i;
        
        // Use fixed-point arithmetic for color components for precision
        int cR = sR << 16;
        int cG = sG << 16;
        int cB = sB << 16;

        if (mode == 4) // Right to Left
        {
            int rStep = (dR << 16) / (right - x);
            int gStep = (dG << 16) / (right - x);
            int bStep = (dB << 16) / (right - x);

            for (i = right; i >= x; i--)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(i, y, i, bottom);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
        else if (mode == 8) // Left to Right
        {
            int rStep = (dR << 16) / (right - x);
            int gStep = (dG << 16) / (right - x);
            int bStep = (dB << 16) / (right - x);

            for (i = x; i <= right; i++)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(i, y, i, bottom);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
        else if (mode == 16) // Bottom to Top
        {
            int rStep = (dR << 16) / (bottom - y);
            int gStep = (dG << 16) / (bottom - y);
            int bStep = (dB << 16) / (bottom - y);

            for (i = bottom; i >= y; i--)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(x, i, right, i);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
        else if (mode == 32) // Top to Bottom
        {
            int rStep = (dR << 16) / (bottom - y);
            int gStep = (dG << 16) / (bottom - y);
            int bStep = (dB << 16) / (bottom - y);

            for (i = y; i <= bottom; i++)
            {
                setRgbColor(cR >> 16, cG >> 16, cB >> 16);
                drawLineAt(x, i, right, i);
                cR += rStep;
                cG += gStep;
                cB += bStep;
            }
        }
    }
    
    static String replace(String text, String findStr, String replaceStr)
    {
        int index = text.indexOf(findStr);
        while (index != -1)
        {
            text = text.substring(0, index) + replaceStr + text.substring(index + findStr.length());
            index = text.indexOf(findStr);
        }
        
        return text;
    }

	static void invalidate(){
		screenDirty=true;
		needsRedraw=true;
	}

	static void resumeSound(){
		if(resumeMusic){
			playSound(loopingSound,true);
		}
	}

	private static void fillPanel(Graphics g,int x,int y,int width,int height){
		g.setColor(0);
		g.fillRect(x,y,width,height);
	}

	static boolean enterState;
	static Object pointerTarget;
	static boolean introDirty;
	static boolean keyRepeat;
	static int cheatCounter;
	static boolean quickPlay;
	static boolean quickPlayDone;
	static boolean yesTouched;
	static boolean noTouched;
	static boolean leftTouched;
	static boolean rightTouched;
	static boolean backTouched;
	static boolean menuTouched;
	static boolean arrowsActive;
	static boolean upArrowShown;
	static boolean downArrowShown;
	static Sprite yesSprite;
	static Sprite noSprite;
	static Sprite leftTouchSprite;
	static Sprite rightTouchSprite;
	static Sprite backSprite;
	static Sprite menuTouchSprite;
	static Sprite upArrowSprite;
	static Sprite downArrowSprite;

	static int inputDelay;
	static boolean dialogShown;
	static boolean choiceVisible;
	static boolean silenced;
	static int savedGems;
	static int savedGold;
	static int activeSoundCount;
	static int[] activeSounds;
}
