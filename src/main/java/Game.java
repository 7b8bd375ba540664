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

/**
 * Nearly all state is held in static fields, so every instance of this Canvas shares a single game
 * state.
 */
public final class Game extends Canvas implements GameData, Runnable {
	private static int stateTimer;
	public static int fadeLevel;
	public static int screenId;
	public static int menuSelection;
	private static boolean keysLocked;
	private static boolean keyHeld;
	private static int frameCount;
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
	public static int colorIndex;
	public static int bottomMessage;
	private static boolean hasPendingMessage;
	private static int[]paletteIndices;
	private static int[]mainTable;
	private static String[]labels;
	private static int[]levelList;
	private static int[]levelScores;
	public static final int[]colorTable;
	public static int[]activeTable;
	public static int fadeStep2;
	public static int menuScrollTimer;
	private static int scriptLength;
	private static boolean sceneReady;
	private static boolean hidden;
	private static boolean hasPartial;
	private static int partIndex;
	private static int partCount;
	public static int playerSex;
	private static byte[]keyTable;
	private static short[]cinematicSpeeds;
	private static byte[]byteTable;
	private static int[]cellValues;
	private static int[]cellFlagsA;
	private static int[]cellFlagsB;
	private static int[]heightTable;
	private static int[]cellFlags;
	private static int[]collisionTable;
	private static int cursorIndex;
	private static int rowHeight;
	private static int cursorW;
	private static int cursorH;
	private static int listLength;
	private static int listVisibleCount;
	private static int pendingAction;
	static boolean isLoading;
	private static boolean hasInput;
	private static boolean needsRedraw;
	private static int dialogKind;
	private static int dialogState;
	private static String currentText;
	private static int cameraMode;
	private static boolean canContinue;
	private static int dialogTime;
	private static int[]saveData;
	public static boolean hasSaveData2;
	public static boolean isDemo;
	private static boolean altMode;
	private static int saveHeaderSize;
	private static int headerSize;
	private static byte[]rawData;
	private static int saveDataLength;
	private static boolean dialogOpen;
	private static int dialogX;
	private static int dialogY;
	private static boolean hasSaveData;
	private static int hp;
	private static int maxHp;
	public static int connectStatus;
	private static boolean isPaused;
	static int dialogType;
	static boolean dialogActive;
	static int choice;
	static boolean isLocked2;
	static boolean demoMode;
	static boolean isForced;
	private static int energy;
	public static int actorCount;
	public static Actor[]actors;
	private static int actorIdBase;
	private static byte[][]chunkTable;
	private static byte[]chunkTypes;
	public static int loadProgress;
	public static int phase;
	private static int layer;
	public static int animState;
	public static boolean hasSave;
	private static byte[][][]animFrames;
	private static short[]scriptIds;
	private static short[]tileIdsB;
	private static short[]scriptTimers;
	private static byte[]scriptFlags;
	public static boolean isBoss;
	private static boolean cheatEnabled;
	public static boolean pendingTrigger;
	private static boolean animating;
	private static int effectParam;
	private static int gridH;
	private static int gridX;
	private static int gridY;
	private static int gridCount;
	private static boolean cameraReset;
	public static int animFrame;
	public static int animTick2;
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
	private static boolean pendingRedraw;
	public static boolean enabled;
	static Dialog activeDialog;
	public static boolean fullscreen;
	static int scrollSpeedX;
	static int scrollSpeedY;
	static int gravity;
	static int friction;
	private static int blinkCounter;
	private static int columnCount;
	private static int fadeTarget;
	private static int animCounter;
	private static int cellSize;
	private static boolean isLeftColumn;
	public static int currentStage;
	public static int currentWorld;
	private static boolean hasFocus;
	private static int fadeInStep;
	private static int fadeOutStep;
	private static Sprite overlaySprite;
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
	public static Actor currentFont;
	public static Actor gameMenu;
	private static Actor dialogFrame;
	public static String currentLabel;
	private static int labelX;
	private static int labelY;
	public static short[]textWidths;
	public static boolean audioPlaying;
	private static boolean gameWon;
	private static boolean gameLost;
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
	private static int canvasWidth=128;
	private static int canvasHeight=149;
	private static Display display;
	private static boolean displayReady;
	private static MIDlet midlet;
	private static int fontHeight=0x42;
	private long lastFrameTime;
	private static int noValue=-1;
	private static Image errorImage=null;
	private static Graphics errorGraphics=null;
	private static boolean firstRun=true;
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
	private static int bufferSize=256;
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
	private static int bufferLength;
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
	 * Each row rises steadily and ends at 4732. The rows have 8, 7, 7 and 8 entries, so code that
	 * walks them must use each row's own length, not a shared count.
	 */
	private static int[][]textRanges={{4096, 4108, 4144, 4156, 4180, 4264, 4312, 4732},
			{4204, 4228, 4276, 4372, 4408, 4552, 4732}, {4288, 4384, 4420, 4432, 4540, 4588, 4732},
			{4240, 4468, 4480, 4504, 4648, 4672, 4696, 4732}};
	/**
	 * All four id tables end with 3118. Some ids, such as 2050, 2106 and 2285, appear in more than
	 * one table, so an id alone does not tell which table it came from.
	 */
	private static short[]menuTextIds={2049, 2050, 2596, 2090, 2091, 2092, 2093, 2094, 2273, 2285, 2205, 2288, 2206, 2265,
			2259, 2260, 2261, 2262, 2292, 2095, 2096, 2097, 2098, 2099, 2100, 2231, 2118, 2106, 2107, 2108, 2110, 2111,
			2112, 2121, 2122, 2203, 2200, 2123, 2124, 2125, 2126, 2127, 2128, 2129, 2130, 2131, 2132, 2133, 2134, 2287,
			2293, 2163, 2164, 2165, 2166, 2167, 2168, 2169, 2182, 2183, 2184, 2185, 2186, 2187, 2188, 2290, 2272, 2266,
			2268, 2135, 2136, 2137, 2138, 2139, 2142, 2143, 2144, 2145, 2212, 2235, 2291, 2230, 2152, 2267, 2154, 2269,
			2239, 2241, 2243, 2102, 2207, 2170, 2171, 2172, 2173, 2174, 2175, 2176, 2177, 2178, 2179, 2180, 2181, 2189,
			2190, 2270, 2271, 2101, 2232, 2252, 2251, 2250, 2253, 2254, 2255, 2256, 2215, 2216, 2217, 2218, 2219, 2120,
			2244, 2248, 2245, 2246, 2249, 2208, 2088, 2105, 2117, 3109, 3110, 3111, 3112, 3113, 3114, 3115, 3116, 3117,
			3017, 2289, 3118};
	private static short[]optionTextIds={2307, 2308, 2309, 2310, 2311, 2312, 2314, 2315, 2316, 2317, 2318, 2319, 2305, 2328,
			2329, 2330, 2331, 2332, 2333, 2357, 2360, 2369, 2370, 2372, 2373, 2374, 2375, 2494, 2495, 2500, 2501, 2320,
			2322, 2323, 2324, 2325, 2326, 2334, 2361, 2362, 2363, 2364, 2365, 2366, 2367, 2368, 2376, 2387, 2492, 2493,
			2496, 2491, 2306, 2335, 2336, 2337, 2338, 2340, 2341, 2521, 2522, 2523, 2524, 2525, 2526, 2527, 2528, 2342,
			2343, 2344, 2388, 3122, 2285, 2498, 2499, 2502, 2497, 2503, 2504, 2296, 2297, 2298, 2299, 2300, 2301, 2302,
			2303, 2304, 2346, 2349, 2350, 2106, 2384, 2194, 2195, 2385, 2050, 3118};
	private static short[]helpTextIds={2398, 2399, 2400, 2401, 2402, 2403, 2404, 2428, 2429, 2430, 2431, 2432, 2433, 2434,
			2435, 2436, 2437, 2438, 2439, 2474, 2483, 2488, 2489, 2508, 2509, 2514, 2515, 2396, 2397, 2405, 2423, 2424,
			2425, 2426, 2427, 2440, 2466, 2467, 2468, 2469, 2470, 2471, 2472, 2473, 2484, 2486, 2487, 2490, 2506, 2507,
			2510, 2505, 2512, 2513, 2516, 2511, 2285, 2503, 2504, 2389, 2390, 2391, 2392, 2393, 2394, 2395, 2529, 2441,
			2442, 2443, 2444, 2445, 2446, 2447, 2448, 2449, 2450, 2451, 2452, 2453, 2454, 2455, 2456, 2457, 2458, 2459,
			2460, 2461, 2462, 2463, 2464, 2465, 2475, 2476, 2477, 2478, 2479, 2480, 2481, 2482, 2106, 2313, 2327, 2347,
			2371, 2406, 2407, 2408, 2409, 2410, 2411, 2194, 2195, 3122, 2050, 2252, 2517, 2519, 3118};
	private static short[]storyTextIds={3006, 3007, 3008, 3009, 3010, 3017, 3037, 3038, 3015, 3016, 3023, 3024, 3025, 3026,
			3027, 3028, 3029, 3030, 3031, 3032, 3033, 3034, 3035, 3036, 3053, 3054, 3055, 3056, 3047, 3048, 3049, 3050,
			3051, 3052, 3039, 3040, 3041, 2999, 3043, 3044, 3045, 3046, 3080, 3083, 3084, 3079, 3088, 3096, 3097, 2640,
			2656, 2657, 2670, 2661, 2663, 2665, 2666, 2667, 2668, 2669, 2671, 2662, 2675, 2672, 2673, 2624, 2625, 2626,
			2627, 2628, 2629, 2630, 2631, 2633, 2634, 2677, 2678, 2679, 2680, 2681, 2682, 2722, 3101, 3102, 3103, 3104,
			3105, 3106, 3107, 3108, 3109, 3110, 3111, 3112, 3113, 3114, 3115, 3116, 3117, 3012, 3013, 3014, 3020, 3021,
			3022, 2567, 2568, 2569, 2570, 2571, 2572, 3058, 3059, 3060, 3061, 3062, 3063, 3064, 3065, 3066, 3067, 3068,
			3069, 3070, 3071, 3072, 3073, 3074, 3075, 3076, 3077, 2598, 2596, 2639, 2659, 2660, 2676, 2287, 2232, 2106,
			3089, 3090, 3091, 3092, 3093, 3094, 3095, 3100, 2276, 2050, 2275, 3118};
	private static RecordStore recordStore;
	private static int recordId;

	static{
		// This block runs once, when the class is initialized, after the field initializers
		// declared above it. Several of these assignments only restate the default values false, 0
		// and null. Setting colorIndex and bottomMessage to -1 is what moves them off the default
		// 0.
		colorIndex=-1;
		bottomMessage=-1;
		hasPendingMessage=false;
		paletteIndices=null;
		mainTable=new int[]{0x23,0x26,0x25,0x1e,0x01,0x1f,0x20,0x00,0x21,0x24,0x27,0x8d,0x22};
		labels=new String[]{"/9","/10","/11","/12"};
		// Entries 1 through 7 of levelList are exactly the seven entries of levelScores. The two
		// arrays are separate, so a change to one does not carry over to the other.
		levelList=new int[]{0x2c,0x28,0x06,0x8c,0x00,0x02,0x29,0x00,0x2a};
		levelScores=new int[]{0x28,0x06,0x8c,0x00,0x02,0x29,0x00};
		// final fixes only the array reference. Any code can still overwrite the four entries.
		colorTable=new int[]{0x16,0x15,0x14,0x18};
		cellValues=new int[]{0x5f,0x40,0x48,0x4b,0x46,0x4e,0x61,0x7a,0x53};
		cellFlagsA=new int[]{0x60,0x4e,0x3d,0x53};
		(new int[1])[0]=0x1d;
		int[]highTable={0x06,0x07};
		cellFlagsB=new int[]{0x1d,0x4f,0x56,0x51};
		(new int[1])[0]=0x0a;
		int[]lowTable={0x42,0x43};
		heightTable=new int[9];
		collisionTable=new int[20];
		isLoading=true;
		// This must be allocated before saveHeaderSize is computed below, which reads
		// saveData.length. Its 750 ints add 3000 bytes to that size, so changing the length
		// changes the expected saved size.
		saveData=new int[750];
		// int arrays are counted at four bytes per element
		saveHeaderSize=8+Progress.flags.length+(Progress.values.length<<2)+(Actor.savedX.length<<2)+(Actor.savedY.length<<2)+(Actor.savedStates.length<<2)
				+4+4+(saveData.length<<2);
		// Four bytes plus four per settings entry. For example, 6 settings give 4+24 = 28.
		headerSize=4+(Progress.settings.length<<2);
		saveDataLength=0;
		dialogX=0;
		dialogY=0;
		dialogType=0;
		isLocked2=false;
		demoMode=false;
		isForced=false;
		// Each row of chunkTable is paired by index with an entry in chunkTypes, so both arrays
		// must stay at four rows and in the same order. Rows may differ in length.
		chunkTable=new byte[][]{{'D',' ','\006','\007','\t','1','.'},{'j','3','#','4','6','7'},{'j','3','#','4','6','7','k','\''},{'\'','&','C','('}};
		chunkTypes=new byte[]{1,2,2,3};
		// keySequenceA has six entries and keySequenceB has five. animTimes also has five, so code
		// that indexes them together must respect each array's own length.
		keySequenceA=new int[]{8,14,13,14,9,9};
		keySequenceB=new int[]{12,8,10,10,8};
		animTimes=new int[]{7,8,9,7,11};
		touchEnabled=false;
		showTutorial=false;
		cursorHidden=false;
		showingPopup=false;
		dialogOpen2=false;
		hasMessage=false;
		leftPressed=false;
		pauseAllowed=false;
		exitAllowed=false;
		retryAllowed=false;
		skipAllowed=false;
		fastMode=false;
		rightArrowActive=false;
		pendingRedraw=false;
		enabled=true;
		new Vector<>(10);
		activeDialog=null;
		fullscreen=false;
		scrollSpeedX=0;
		scrollSpeedY=0;
		gravity=0;
		friction=0;
		blinkCounter=0;
		columnCount=0;
		fadeTarget=0;
		animCounter=0;
		isLeftColumn=true;
		hasFocus=false;
		fadeInStep=64;
		fadeOutStep=64;
		fading=false;
		flashing=false;
		flashTimer=0;
		levelIndex=0;
		pageOffset=0;
		pageCount=0;
		levelBase=0;
		levelLimit=0;
		isWaiting=false;
		screenHeight=0;
		startTime=0L;
	}

	/**
	 * Any int is accepted, with no range check. Only menuSelection and keysLocked change, and
	 * screenId stays as it was. keysLocked stays set until other code clears it, so repeated calls
	 * keep it true.
	 */
	public static void setState(int state){
		menuSelection=state;
		keysLocked=true;
	}

}
