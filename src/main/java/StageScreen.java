/*
 * Runs one puzzle level from intro to result as a phase machine: update() advances the current
 * phase by one frame and paint() draws it. startLevel reads the level's row of GameData.eventTable
 * and its block of twelve text entries. The intro (phase 3) then hands over to step-by-step
 * resource loading (phase 2), the description (4), an optional help page (5), the puzzle (6) and
 * the result (8). Phase changes are requested through pendingPhase and completed on the next
 * update() call, while subPhase lays a quit dialog or hint pages over phases 4 and 6. The per-type
 * puzzle logic and drawing share static state that the reset methods restore and finishLevel
 * releases before recording the outcome in levelFlags.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so only one level runs at a time, and every method reads and
 * writes the same shared state. Implementing GameData gives the code access to the level tables.
 */
final class StageScreen implements GameData
{
	/**
	 * Current screen of the level: 1 while startLevel resets state, 2 loading, 3 intro, 4
	 * description, 5 help page, 6 puzzle, 7 hint pages, 8 result. update() and paint() both switch
	 * on it, so a value must be handled in both to behave sensibly.
	 */
	public static int phase;
	/**
	 * Phase requested for the next switch; 0 means no request. At the end of update() a non-zero
	 * value starts the switch, and the following update() copies it into phase and clears it.
	 */
	private static int pendingPhase;
	/**
	 * Phase the hint pages go back to when they are closed. It is set together with pendingPhase
	 * whenever the description or puzzle is requested, so closing hints returns to the screen they
	 * were opened from.
	 */
	private static int transitionPhase;
	/**
	 * Puzzle kind from column 0 of eventTable. It selects setup in loading step 21, the input
	 * rules in updatePuzzle, the drawing in paint() and the win test in phase 8. Types 1, 3, 4, 9,
	 * 17 and 18 have puzzle logic here.
	 */
	private static int levelType;
	public static int levelIndex;
	/**
	 * Answer that the win test compares against. startLevel takes column 2 of eventTable, and
	 * loading step 21 overrides it for types 1, 3 and 4 from limits, groupTargets and jugGoals.
	 */
	private static int targetValue;
	/**
	 * Value shown as two digits in the intro and the header, parsed from text entry 4096 +
	 * levelIndex*12.
	 */
	public static int timeLimit;
	/**
	 * Outcome of the latest evaluation in phase 8. finishLevel uses it to set either the cleared
	 * bit (4) or the failed bit (8) of levelFlags.
	 */
	private static boolean lastWon;
	/**
	 * Set whenever a result is requested, so phase 8 evaluates the puzzle; the forced-win branch
	 * clears it.
	 */
	private static boolean resultPending;
	private static boolean quitRequested;
	/**
	 * Tells finishLevel to restart this level at the intro instead of leaving it. In that case
	 * finishLevel keeps the buffer, sprites and puzzle objects.
	 */
	private static boolean retryPending;
	/**
	 * Column 5 of eventTable, added to frame 72 to pick the header tile drawn at the top of the
	 * description, help and puzzle screens.
	 */
	private static int tileOffset;
	/**
	 * Loading step counter for phase 2. Each update() performs the work tied to the current value
	 * and then increments it, so loading spreads over many frames.
	 */
	private static int stepCount;
	/**
	 * Divisor for the loading bar in paint(). With 23, the bar reaches its last frame at step 22,
	 * and from step 23 a blinking prompt replaces it.
	 */
	private static int stepLimit;
	public static Actor parentActor;
	private static Actor returnActor;
	public static int coins;
	/**
	 * Number of hint pages bought for this level, 0 to 3. Between visits it is kept in the two low
	 * bits of levelFlags.
	 */
	private static int hintLevel;
	/**
	 * Pieces of the current puzzle: the choices for type 3, three containers for type 4 and the
	 * slots for type 18. Step 21 rebuilds the array and finishLevel clears its entries.
	 */
	private static Actor[] actors;
	private static Actor[] buttonActors;
	private static Actor[] dialogActors;
	/**
	 * Five animated sprites shared by types 9 and 17, used for warning marks and for the locked
	 * carrier.
	 */
	private static Actor[] riverActors;
	private static Sprite introSprite;
	private static Sprite scrollSprite;
	private static Sprite arrowSprite;
	private static Sprite cursorSprite;
	private static Sprite sideSprite;
	private static Sprite doorSprite;
	private static Sprite lockSprite;
	public static Sprite bonusSprite;
	private static Sprite hintSprite;
	private static Sprite overlaySprite;
	private static Sprite goalSprite;
	private static Sprite timerSprite;
	/**
	 * True while the menu's intro sprite animation plays. drawMenu clears it when the animation
	 * finishes, and updateMenu ignores keys until then.
	 */
	private static boolean transitioning;
	/**
	 * Set at the end of update() when pendingPhase is non-zero. While it is set, the next update()
	 * only completes the switch and runs no phase logic.
	 */
	private static boolean transitionActive;
	/**
	 * Makes phase 8 report a win without checking the puzzle. The forced-win branch clears it
	 * after one use.
	 */
	private static boolean forceWin;
	public static boolean skipRequested = false;
	private static boolean levelEnded;
	private static boolean lockShown;
	private static boolean doorShown;
	private static boolean cursorVisible;
	public static boolean showPortal;
	private static boolean showOverlay;
	/**
	 * Fade counter for a phase switch, reset to 0 at the start of each switch.
	 */
	private static int fadeAlpha;
	public static int[] helpSeenByType = new int[35];
	private static boolean helpSeen;
	private static boolean drawBackground;
	private static boolean hintAvailable;
	private static boolean extraTip;
	private static boolean drawFooter;
	private static boolean outOfMoves = false;
	/**
	 * Off-screen image for phases 4, 5 and 6. startLevel takes it from the Sprite cache or creates
	 * a new one, and finishLevel frees it, except on a retry.
	 */
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	/**
	 * Graphics that was current when paint() switched drawing to bufferGraphics. Drawing code
	 * copies the buffer onto it and makes it current again.
	 */
	private static Graphics savedGraphics;
	/**
	 * Requests a full repaint of the static parts. paint() turns it into all three dirty bits, and
	 * the drawing code clears it once the buffer holds a complete picture.
	 */
	public static boolean needRedraw = true;
	public static int levelsVisited;
	public static int levelsCleared;
	private static int slideMoves;
	private static int frameCounter = 0;
	/**
	 * Full award for the level, parsed from text entry 4097 + levelIndex*12.
	 */
	private static int totalTime;
	/**
	 * Award still to be paid. It starts at totalTime minus one timePerPart per earlier failure,
	 * counting at most three, and phase 8 moves it into totalScore on a win.
	 */
	private static int remainingTime;
	/**
	 * Cut from the award for each failure, parsed from text entry 4098 + levelIndex*12.
	 */
	private static int timePerPart;
	/**
	 * remainingTime as it stood on entering the level. Phase 8 compares resultTicks against it.
	 */
	private static int lastRemaining;
	public static int totalScore = 0;
	/**
	 * Failure count per level index. Phase 8 raises it, and only the first three failures reduce
	 * the award.
	 */
	public static int[] failCounts = new int[100];
	private static int pageIndex;
	private static boolean timerAnimating;
	/**
	 * First description line in view. It moves in steps of 4 because the text panel shows four
	 * lines.
	 */
	private static int scrollOffset;
	private static int panelY;
	private static int panelTarget;
	private static int slideLimit;
	private static int boardWidth;
	private static int boardHeight;
	/**
	 * Number of wrapped description lines, read by paint() from entry 0 of the wrap result.
	 */
	private static int descriptionLines;
	/**
	 * Height in pixels of the black bars drawn at the top and bottom of the description and result
	 * screens. It shrinks by 6 each frame, which reveals the screen.
	 */
	private static int fadeSteps;
	private static int pageCount;
	/**
	 * True when the puzzle has an answer ready. Key 19 submits only then, and paint() shows the
	 * submit icon for it.
	 */
	private static boolean pendingAction;
	private static boolean firstFrame;
	/**
	 * Instruction line currently shown when the instructions wrap to more than one line.
	 * frameCount is the number of those lines.
	 */
	private static int frameIndex;
	private static int frameCount;
	private static String instructionText;
	private static int textX;
	private static int textY;
	private static int animTick;
	private static int tipIndex;
	private static int tipCount;
	private static int blinkToggle;
	private static long lastBlinkTime;
	/**
	 * Type 1 answer in mode 0, built one decimal digit at a time.
	 */
	private static int digitValue;
	/**
	 * Type 1 answer in mode 1: four digits drawn as two pairs around a colon.
	 */
	private static int[] digits;
	/**
	 * Number of digits allowed, 6 in mode 0 and 4 in mode 1. digitCount is how many have been
	 * entered.
	 */
	private static int digitCapacity;
	private static int digitCount;
	private static Sprite headerSprite;
	private static Sprite footerSprite;
	private static boolean buttonShown;
	private static boolean pendingRedraw;
	private static boolean forceDraw;
	public static boolean quitYesSelected;
	/**
	 * Bit values of the regions paint() can redraw: soft keys 1, screen 2 and hint badge 4.
	 * dirtyFlags holds the bits that still need drawing, and each drawing routine clears its own
	 * bit.
	 */
	static int DIRTY_SOFT_KEYS;
	private static int DIRTY_SCREEN;
	private static int DIRTY_HINT_BADGE;
	static int dirtyFlags;
	/**
	 * Per-level flags. The two low bits hold the hint level, value 4 marks a cleared level and
	 * value 8 a failed one.
	 */
	public static int[] levelFlags;
	/**
	 * Per-level marks. Value 4 records a first clear outside quick play, and finishLevel reads it
	 * to choose what follows a win.
	 */
	public static int[] levelDone;
	private static boolean hintLocked;
	/**
	 * Overlay over phases 4 and 6: 0 none, 1 the quit confirmation, 2 to 4 the hint pages.
	 */
	public static int subPhase;
	/**
	 * Hint page being viewed, 2 to 4; when the page is unlocked, subPhase takes the same value.
	 */
	private static int hintPage;
	public static boolean buyNoSelected;
	/**
	 * Phase 8 has moved past the first result page, to either the retry question or the
	 * explanation page.
	 */
	private static boolean waitingInput;
	/**
	 * Phase 8 is showing the yes/no retry question.
	 */
	private static boolean retryPrompt;
	private static boolean resultSeen;
	private static int lastGain;
	/**
	 * Frames counted in phase 8 once the bars have closed. The result sound plays at tick 1.
	 */
	private static int resultTicks;
	private static boolean rewardGiven;
	public static boolean retryYesSelected;
	/**
	 * Row of GameData.flags and GameData.limits used by a type 1 level, taken from column 3 of
	 * eventTable.
	 */
	private static int answerRow;
	/**
	 * Entry mode of type 1: 0 for a whole number and 1 for a four-digit time of day.
	 */
	private static int answerMode;
	/**
	 * Pad cell from which the cursor moved to the extra cell 10, so that moving back returns to
	 * the same row.
	 */
	private static int padReturnCell;
	/**
	 * x position of the input caret frame.
	 */
	private static int caretX;
	private static Sprite knobSprite;
	private static int digitInput;
	private static int selectedIndex;
	private static boolean inputReady;
	/**
	 * Piece group of a type 3 level, from column 3 of eventTable. pieceGroupType is that group's
	 * layout kind (0, 1 or 2) from groupTypes.
	 */
	private static int pieceGroup;
	private static int pieceGroupType;
	/**
	 * Piece chosen as the type 3 answer, or -1 when none is chosen.
	 */
	private static int activeIndex;
	/**
	 * Type 3 piece under the cursor.
	 */
	private static int selectIndex;
	private static int actorCount;
	private static int colorFrame;
	/**
	 * Current and maximum amounts of the three type 4 containers.
	 */
	private static int[] jugAmounts;
	private static int[] jugSizes;
	/**
	 * Row of jugCapacities and jugGoals. Set 0 needs the first two containers at the goal; any
	 * other set needs only the first.
	 */
	private static int jugSet;
	/**
	 * pickedJug is the container just chosen, dragFrom the lifted source and dragTo the target; -1
	 * means unset. pouringJug is the container whose pour animation is playing.
	 */
	private static int pickedJug;
	private static int pouringJug;
	private static int moveCount;
	private static int dragFrom;
	private static int dragTo;
	private static int jugCursor;
	/**
	 * Pixels the lifted container moves each frame while it bobs. Its sign flips when the
	 * container is more than 5 pixels from y 69.
	 */
	private static int bounceDir;
	private static int bounceTarget;
	/**
	 * Move counter animation: after a counted move, slideX runs from 100 up to 200 and back by
	 * slideStep while slideActive is set.
	 */
	private static int slideX;
	private static int slideStep;
	private static boolean slideActive;
	/**
	 * Type 9 item 0..2 under the cursor.
	 */
	private static int itemCursor;
	/**
	 * Type 9 crossing count. At 99, a confirm only shows the out-of-moves notice.
	 */
	private static int carrierTrips;
	private static int textBaseY;
	private static int textBaseX;
	private static int riverX;
	private static int riverY;
	private static int layoutC;
	private static int layoutD;
	private static int[] itemsGone;
	private static int[] itemsAcross;
	private static int rowSpacing;
	private static int startBankX;
	private static int bankTopY;
	private static int sideIconX;
	private static int sideIconY;
	private static int slotX;
	private static int carrierStartX;
	private static int carrierFarY;
	private static int carrierFarX;
	private static int farBankX;
	/**
	 * Item riding the type 9 carrier, or -1 when it is empty.
	 */
	private static int carriedItem;
	private static int carrierX;
	/**
	 * Extra pixels per frame added to a crossing for each direction key released while it moves.
	 * It is reset when a crossing starts and when it ends.
	 */
	private static int pushBonus;
	private static int carrierY;
	private static int failTextX;
	private static int failTextY;
	private static int cargoDx;
	private static int cargoDy;
	/**
	 * A crossing is under way, for type 9 or type 17.
	 */
	private static boolean moving;
	/**
	 * Puzzle solved. Input stops while the delay before the result runs.
	 */
	private static boolean locked;
	/**
	 * A bank stayed unsafe too long. The failure text is shown and puzzle input stops.
	 */
	private static boolean finishedPuzzle;
	/**
	 * Side the carrier is on, shared by types 9 and 17.
	 */
	private static boolean carrierAtStart;
	/**
	 * Warning marks indexed by item or group. 3 and 8 draw animated sprites, 5 the failure frame
	 * and 0 the normal frame.
	 */
	private static int[] warnMarks;
	/**
	 * Frames the current unsafe state has lasted. A safe state resets it.
	 */
	private static int unsafeFrames;
	/**
	 * Frames counted once a win condition holds, before the result is requested.
	 */
	private static int tickCount;
	/**
	 * Type 9: an item is on the carrier and waiting to cross.
	 */
	private static boolean itemLoaded;
	private static int pickedActor;
	/**
	 * Value of the type 18 piece that is sliding, held here while the piece's own slot shows 0.
	 */
	private static int slidingValue;
	/**
	 * Type 18 slot whose value is 0, which is the gap.
	 */
	private static int emptySlot;
	private static int cursorSlot;
	private static int levelPattern;
	private static int slotCount;
	private static int slotStartX;
	private static int slotSpacing;
	private static int slotFirstX;
	private static Sprite previewSprite;
	private static int moveX;
	private static int moveDelta;
	private static int moveY;
	private static int cursorCell;
	private static int boxTrips;
	/**
	 * Type 17 per-cell flags: groupsGone is 1 when a cell has left the start side, and
	 * groupsAcross is 1 when it is on the far side. Cells 0..2 form the first group and 3..5 the
	 * second.
	 */
	private static int[] groupsGone;
	private static int[] groupsAcross;
	private static int cellSize;
	private static int leftGridX;
	private static int gridTopY;
	private static int rightGridX;
	/**
	 * Type 17 cells seated in the box, or -1. seatA always fills before seatB.
	 */
	private static int seatA;
	private static int seatB;
	private static int boxCarrierX;
	private static int boxCarrierY;
	/**
	 * Which type 17 side currently breaks the rule. drawGroupRiver shows warnings only on the
	 * flagged side.
	 */
	private static boolean startUnsafe;
	private static boolean farUnsafe;

	static
	{
		new Random();
		StageScreen.pageIndex = 0;
		StageScreen.timerAnimating = false;
		StageScreen.panelY = 130;
		StageScreen.panelTarget = 130;
		StageScreen.slideLimit = 110;
		StageScreen.boardWidth = 429;
		StageScreen.boardHeight = 550;
		StageScreen.descriptionLines = 0;
		StageScreen.fadeSteps = 25;
		StageScreen.pageCount = 0;
		StageScreen.pendingAction = false;
		StageScreen.firstFrame = true;
		StageScreen.frameIndex = 0;
		StageScreen.frameCount = 0;
		StageScreen.tipIndex = 0;
		StageScreen.tipCount = 2;
		StageScreen.blinkToggle = 0;
		StageScreen.lastBlinkTime = 0L;
		StageScreen.buttonShown = false;
		StageScreen.pendingRedraw = false;
		StageScreen.forceDraw = false;
		StageScreen.quitYesSelected = false;
		StageScreen.DIRTY_SOFT_KEYS = 1;
		StageScreen.DIRTY_SCREEN = 2;
		StageScreen.DIRTY_HINT_BADGE = 4;
		// Every region starts dirty, so the first paint draws the soft keys, the screen and the hint
		// label in full.
		StageScreen.dirtyFlags = (StageScreen.DIRTY_SCREEN | StageScreen.DIRTY_SOFT_KEYS | StageScreen.DIRTY_HINT_BADGE);
		// One entry per row of eventTable, that is one per level.
		StageScreen.levelFlags = new int[GameData.eventTable.length];
		StageScreen.levelDone = new int[GameData.eventTable.length];
		StageScreen.buyNoSelected = false;
		StageScreen.lastGain = 0;
		StageScreen.resultTicks = 0;
		StageScreen.rewardGiven = false;
		StageScreen.retryYesSelected = true;
		StageScreen.digitInput = 0;
		StageScreen.selectedIndex = 0;
		StageScreen.inputReady = false;
		StageScreen.jugCursor = 0;
		StageScreen.bounceDir = 2;
		StageScreen.textBaseY = 42;
		StageScreen.textBaseX = 36;
		StageScreen.riverX = 39;
		StageScreen.riverY = 50;
		StageScreen.layoutC = 373;
		StageScreen.layoutD = 136;
		// itemsGone and itemsAcross refer to arrays held by GameData, so the setup and reset loops
		// below write into those arrays.
		StageScreen.itemsGone = GameData.emptyVec;
		StageScreen.itemsAcross = GameData.zeroVec;
		StageScreen.rowSpacing = 21;
		StageScreen.startBankX = 18;
		StageScreen.bankTopY = 50;
		StageScreen.sideIconX = 55;
		StageScreen.sideIconY = 111;
		StageScreen.slotX = 84;
		StageScreen.carrierStartX = 40;
		StageScreen.carrierFarY = 77;
		StageScreen.carrierFarX = 68;
		StageScreen.farBankX = 97;
		StageScreen.carriedItem = -1;
		// The type 9 carrier starts at the start bank.
		StageScreen.carrierX = StageScreen.carrierStartX;
		StageScreen.pushBonus = 0;
		StageScreen.carrierY = StageScreen.carrierFarY;
		StageScreen.failTextX = 64;
		StageScreen.failTextY = 125;
		StageScreen.cargoDx = 8;
		StageScreen.cargoDy = 4;
		StageScreen.moving = false;
		StageScreen.locked = false;
		StageScreen.finishedPuzzle = false;
		StageScreen.carrierAtStart = true;
		StageScreen.warnMarks = new int[3];
		StageScreen.unsafeFrames = 0;
		StageScreen.tickCount = 0;
		StageScreen.itemLoaded = false;
		StageScreen.groupsGone = new int[] { 0, 0, 0, 0, 0, 0 };
		StageScreen.groupsAcross = new int[] { 0, 0, 0, 0, 0, 0 };
		StageScreen.cellSize = 11;
		StageScreen.leftGridX = 9;
		StageScreen.gridTopY = 53;
		StageScreen.rightGridX = 92;
		StageScreen.seatA = -1;
		StageScreen.seatB = -1;
		StageScreen.boxCarrierX = 40;
		StageScreen.boxCarrierY = 77;
		StageScreen.startUnsafe = false;
		StageScreen.farUnsafe = false;
	}

	/**
	 * Prepares per-level state for levelIndex and leaves phase 3 with a redraw pending. The heavy
	 * loading is left to phase 2, which does one step per frame. parentActor and returnActor are
	 * kept for finishLevel, which uses them to decide what the game shows next.
	 */
	public static void startLevel(final int levelIndex, final Actor parentActor, final Actor returnActor) {
		StageScreen.outOfMoves = false;
		Game.loopingSound = -1;
		// The buffer is taken from the Sprite cache when possible. A failure is printed and, when
		// nothing was obtained, a new 128x146 image with its own graphics is used instead.
		try {
			StageScreen.bufferGraphics = Sprite.getCachedGraphics(0);
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		try {
			StageScreen.bufferImage = Sprite.getCachedImage(0);
		}
		catch (Exception error) {
			error.printStackTrace();
		}
		if (StageScreen.bufferImage == null) {
			StageScreen.bufferImage = Image.createImage(128, 146);
		}
		if (StageScreen.bufferGraphics == null) {
			StageScreen.bufferGraphics = StageScreen.bufferImage.getGraphics();
		}
		// Bits 4 and 8 of levelFlags record cleared and failed. Only the low part is the hint
		// level. Values 4..7 lose bit 4 and values 8 and up keep the two low bits, so 5 gives 1
		// and 13 gives 1.
		if (StageScreen.levelFlags[levelIndex] < 4) {
			StageScreen.hintLevel = StageScreen.levelFlags[levelIndex];
		}
		else if (StageScreen.levelFlags[levelIndex] < 8) {
			StageScreen.hintLevel = (StageScreen.levelFlags[levelIndex] ^ 0x4);
		}
		else {
			StageScreen.hintLevel = (StageScreen.levelFlags[levelIndex] & 0x3);
		}
		Game.clearScreenState();
		StageScreen.levelIndex = levelIndex;
		StageScreen.levelType = GameData.eventTable[levelIndex][0];
		StageScreen.targetValue = GameData.eventTable[levelIndex][2];
		StageScreen.tileOffset = GameData.eventTable[levelIndex][5];
		StageScreen.resultPending = false;
		StageScreen.lastWon = false;
		StageScreen.quitRequested = false;
		StageScreen.retryPending = false;
		StageScreen.phase = 1;
		Game.introDirty = true;
		StageScreen.needRedraw = true;
		StageScreen.subPhase = 0;
		StageScreen.transitioning = false;
		StageScreen.transitionActive = false;
		// helpSeenByType holds, per level type, whether its help page was already seen. finishLevel
		// writes it back.
		StageScreen.helpSeen = (StageScreen.helpSeenByType[StageScreen.levelType] == 1);
		// Restarts the phase 2 loading sequence, and stepLimit scales its progress bar.
		StageScreen.stepCount = 0;
		StageScreen.stepLimit = 23;
		StageScreen.panelY = 85;
		StageScreen.panelTarget = 85;
		StageScreen.scrollOffset = 0;
		Game.cheatCounter = 0;
		StageScreen.forceWin = false;
		StageScreen.drawBackground = true;
		StageScreen.hintAvailable = true;
		StageScreen.drawFooter = true;
		StageScreen.extraTip = true;
		StageScreen.firstFrame = true;
		Game.autoFire = false;
		Game.cheatMode = false;
		StageScreen.hintPage = 0;
		StageScreen.parentActor = parentActor;
		StageScreen.returnActor = returnActor;
		// A visit is counted only while neither the cleared (4) nor the failed (8) flag is set.
		// finishLevel sets one of them, so only the first visit of a level is counted.
		if ((StageScreen.levelFlags[StageScreen.levelIndex] & 0x4) == 0x0 && (StageScreen.levelFlags[StageScreen.levelIndex] & 0x8) == 0x0) {
			++StageScreen.levelsVisited;
		}
		// The intro draws its digits from frames[73] before phase 2 loads anything, so those
		// frames are loaded here when missing.
		if (Game.frames[73] == null) {
			Game.openResource("/7");
			Game.frames[73] = Game.loadSprite(73, 1, false, false);
			Game.closeResource();
		}
		Game.clearKeys();
		Game.setSoftKeys(-1, -1, false);
		// Each level owns twelve text entries from 4096 + levelIndex*12: +0 the header value, +1
		// the award, +2 the per-failure cut, +3 the description, +4 the instructions, +5..+7 the
		// hint pages, +8/+9 the win title and text, +10/+11 the fail title and text.
		StageScreen.totalTime = Integer.parseInt(Game.getText(4097 + StageScreen.levelIndex * 12));
		StageScreen.timePerPart = Integer.parseInt(Game.getText(4098 + StageScreen.levelIndex * 12));
		// Example: an award of 100, a cut of 20 and two failures give 100 - 20*2 = 60. A fifth
		// failure still subtracts only 3*20, giving 40.
		StageScreen.remainingTime = StageScreen.totalTime - StageScreen.timePerPart * ((StageScreen.failCounts[StageScreen.levelIndex] <= 3) ? StageScreen.failCounts[StageScreen.levelIndex] : 3);
		StageScreen.timeLimit = Integer.parseInt(Game.getText(4096 + StageScreen.levelIndex * 12));
		// paint() in phase 3 calls drawIntro, which requests phase 2, so loading begins after the
		// intro is first drawn.
		StageScreen.phase = 3;
		StageScreen.needRedraw = true;
	}

	/**
	 * Draws the intro card: the header value, the level title, a fixed text, the remaining and
	 * full award drawn with digit frames, and the running total score.
	 */
	private static void drawIntro() {
		Game.setColor(0);
		Game.fillRectAt(0, 0, 128, 146);
		if (Game.frames[0] != null) {
			Game.frames[0].drawFrame(Game.graphics, 107, 0, 15, 0);
		}
		// Two-digit form of timeLimit: 7 gives 07 and 42 gives 42.
		Game.drawString(118, 0, Game.getText(122) + " " + Game.getText(123) + " " + ((StageScreen.timeLimit < 10) ? 0 : (StageScreen.timeLimit / 10 % 10)) + "" + ((StageScreen.timeLimit < 10) ? StageScreen.timeLimit : (StageScreen.timeLimit % 10)) + ":", 64, 25, 17);
		Game.drawString(117, 1, Game.getText(287 + StageScreen.levelIndex), 64, 35, 17);
		Game.frames[118].measureText(Game.getText(122) + " " + Game.getText(123));
		Game.getText(142);
		Game.frames[117].setPalette(0);
		Game.frames[117].setLineSpacing(0);
		Game.frames[117].drawWrappedText(Game.graphics, Game.getText(142), Game.frames[117].wrapText(Game.getText(142), 118, 0), 64, 60, 0, 1000, 17);
		Game.frames[73].setPalette(1);
		// The remaining award is drawn in palette 1 with its last digit at x 39. The full award is
		// drawn in palette 0 starting at x 74.
		drawNumber(StageScreen.remainingTime, 12, 39, 77, false);
		// This is what moves phase 3 on. In phase 2 the intro is redrawn into the back buffer
		// without repeating the request.
		if (StageScreen.phase != 2) {
			StageScreen.transitionPhase = 2;
			StageScreen.pendingPhase = 2;
			Game.invalidate();
		}
		Game.frames[73].setPalette(0);
		Game.frames[73].drawFrame(Game.graphics, 32, 59, 77, 0);
		drawNumber(StageScreen.totalTime, 22, 74, 77, true);
		Game.drawString(117, 0, Game.getText(143), 54, 115, 17);
		// formatNumber separates groups of three digits with spaces.
		Game.drawString(118, 0, " " + formatNumber(StageScreen.totalScore), 102, 115, 20);
		Game.frames[114].drawFrame(Game.graphics, 14, 64, 45, 0);
		Game.frames[114].drawFrame(Game.graphics, 15, 64, 100, 0);
	}

	// Draws a one- or two-digit number from the digit frames starting at baseFrame.
	private static void drawNumber(final int value, final int baseFrame, final int x, final int y, final boolean alignLeft) {
		int onesX;
		// Two-digit values place the tens frame beside the ones frame. Values of 100 or more show
		// only their last two digits, since the tens come from value / 10 % 10.
		if (value >= 10) {
			final int[] widths = { 0, 0, 16, 16, 15, 14, 16, 16, 16, 16, 14, 16, 27, 10, 23, 21, 25, 25, 25, 26, 22, 25, 27, 10, 23, 21, 25, 25, 25, 26, 22, 25, 19 };
			// Width of the tens frame: the table entry scaled by 128/240, plus a 3 pixel gap. A
			// table entry of 25 gives 3200/240 = 13, then 16.
			int width = (widths[baseFrame + value / 10 % 10] << 7) / 240;
			width += 3;
			int tensX;
			// Left alignment keeps the tens at x and shifts the ones right. Right alignment keeps
			// the ones at x and shifts the tens left by width + 1.
			if (alignLeft) {
				tensX = x;
				onesX = x + width + 1;
			}
			else {
				tensX = x - width - 1;
				onesX = x;
			}
			Game.frames[73].drawFrame(Game.graphics, baseFrame + value / 10 % 10, tensX, 77, 0);
		}
		else {
			onesX = x;
		}
		Game.frames[73].drawFrame(Game.graphics, baseFrame + value % 10, onesX, 77, 0);
	}

	/**
	 * Draws up to three consecutive text entries starting at textId, each centred at x 64 and
	 * wrapped to 128 pixels, at offsets chosen by layout. Layout 0 draws nothing. The font palette
	 * is restored at the end.
	 */
	private static void drawHelpText(final int textId, final int x, final int y, final int layout) {
		int firstText = -1;
		int secondText = -1;
		int thirdText = -1;
		int secondX = 0;
		int secondY = 0;
		int thirdX = 0;
		int thirdY = 0;
		int wrapWidth = 128;
		int thirdWidth = -1;
		switch (layout) {
			case 0: {
				wrapWidth = 128;
				break;
			}
			case 1: {
				wrapWidth = 128;
				firstText = textId;
				break;
			}
			case 2: {
				wrapWidth = 128;
				firstText = textId;
				secondText = textId + 1;
				secondX = 64;
				secondY = y + 37;
				break;
			}
			case 3: {
				firstText = textId;
				secondText = textId + 1;
				wrapWidth = 128;
				secondX = 64;
				secondY = y + 37;
				break;
			}
			case 4: {
				wrapWidth = 128;
				firstText = textId;
				secondText = textId + 1;
				secondX = 64;
				// For type 2 the second text sits 20 pixels lower.
				secondY = y + 35 + ((StageScreen.levelType == 2) ? 20 : 0);
				break;
			}
			case 5: {
				wrapWidth = 128;
				firstText = textId;
				thirdText = (secondText = textId + 1) + 1;
				secondX = 64;
				secondY = y + 4;
				thirdX = 64;
				thirdY = y + 54;
				break;
			}
			case 6: {
				wrapWidth = 128;
				// thirdWidth replaces the wrap width for the third text only.
				thirdWidth = 128;
				firstText = textId;
				thirdText = (secondText = textId + 1) + 1;
				secondX = 64;
				secondY = y + 30;
				thirdX = 64;
				thirdY = y + 150;
				break;
			}
			case 7: {
				wrapWidth = 128;
				firstText = textId;
				thirdText = (secondText = textId + 1) + 1;
				secondX = 64;
				secondY = y + 17;
				thirdX = 64;
				// Level 45 lifts the third text by 80 pixels.
				thirdY = y + 66 + ((StageScreen.levelIndex == 45) ? -80 : 0);
				break;
			}
			case 8: {
				wrapWidth = 128;
				firstText = textId;
				secondText = textId + 1;
				secondX = 64;
				secondY = y + 52;
				break;
			}
			case 9: {
				wrapWidth = 128;
				firstText = textId;
				break;
			}
			default: {
				break;
			}
		}
		// The text is drawn in palette 1, so the previous palette is saved and restored for the
		// code that shares this font.
		final int palette = Game.frames[117].getPalette();
		Game.frames[117].setPalette(1);
		Game.frames[117].setLineSpacing(0);
		if (firstText != -1) {
			Game.textBuffer = Game.getText(firstText);
			Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 128, 0);
			Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, y, 0, 999, 3);
		}
		if (secondText != -1) {
			Game.textBuffer = Game.getText(secondText);
			Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 128, 0);
			Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, secondX, secondY, 0, 999, 3);
		}
		if (thirdText != -1) {
			if (thirdWidth != -1) {
				wrapWidth = thirdWidth;
			}
			Game.textBuffer = Game.getText(thirdText);
			Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, wrapWidth, 0);
			Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, thirdX, thirdY, 0, 999, 3);
		}
		Game.frames[117].setPalette(palette);
	}

	/**
	 * Per-frame logic of phase 6: one-time setup on entry, then the input and rules of the current
	 * level type, then the keys shared by all types. A win or a submit requests phase 8 with
	 * resultPending set, and update() turns that request into the result screen.
	 */
	private static void updatePuzzle() {
		// An open quit dialog or hint page takes all input until it closes.
		if (StageScreen.subPhase != 0) {
			updateMenu();
			return;
		}
		if (StageScreen.pendingRedraw && StageScreen.footerSprite != null) {
			StageScreen.footerSprite.update(Game.frameDelta);
		}
		// enterState marks the first frame after entering. This block resets the cursor and the
		// instruction text and starts music, then clears the flag so it runs once.
		if (Game.enterState) {
			StageScreen.scrollOffset = 0;
			Game.setSoftKeys(2, -3, false);
			Game.invalidate();
			StageScreen.cursorSprite.setAnimation(4, -1);
			StageScreen.cursorSprite.setPosition(1, 24);
			// The title marquee is reset only on the first entry of this level, not on returning
			// from a hint page.
			if (StageScreen.firstFrame) {
				StageScreen.animTick = 0;
				StageScreen.textX = 2;
				StageScreen.textY = 23;
				StageScreen.firstFrame = false;
			}
			switch (StageScreen.levelType) {
				case 1: {
					StageScreen.padReturnCell = 0;
					StageScreen.selectedIndex = 0;
					break;
				}
				case 3: {
					StageScreen.colorFrame = 2;
					break;
				}
				case 9: {
					StageScreen.pendingAction = false;
					break;
				}
				case 17: {
					StageScreen.pendingAction = false;
					break;
				}
				default: {
					break;
				}
			}
			// Set to -1 so the increment below makes it 0, which paint() treats as a tick for
			// redrawing the instruction line (animTick % 20 == 0) on this same frame.
			StageScreen.animTick = -1;
			StageScreen.frameIndex = 0;
			Game.textBuffer = Game.getText(4100 + StageScreen.levelIndex * 12);
			// Removes the two-character markers backslash-0, backslash-1 and backslash-2 before
			// the text is wrapped.
			Game.textBuffer = Game.replace(Game.textBuffer, "\\0", "");
			Game.textBuffer = Game.replace(Game.textBuffer, "\\1", "");
			Game.textBuffer = Game.replace(Game.textBuffer, "\\2", "");
			// Entry 0 of the wrap result is the line count. More than one line makes paint() show
			// the lines in turn.
			StageScreen.frameCount = (Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 126, 0))[0];
			StageScreen.instructionText = Game.textBuffer;
			// Music plays only in phases 4 to 6. A stored track 0 to 8 resumes; otherwise track 5
			// or 6 is chosen by level parity, so level 7 gets 6.
			if (StageScreen.phase >= 4 && StageScreen.phase <= 6) {
				if (Game.loopingSound > -1 && Game.loopingSound < 9) {
					Game.playSound(Game.loopingSound, true);
				}
				else {
					Game.playSound(Game.loopingSound = 5 + StageScreen.levelIndex % 2, true);
				}
			}
			Game.enterState = false;
		}
		if (StageScreen.subPhase == 0) {
			StageScreen.cursorSprite.update(Game.frameDelta);
		}
		StageScreen.animTick++;
		switch (StageScreen.levelType) {
			case 1: {
				// Type 1 is a number pad with cells 0..9 in two rows of five plus cell 10 for
				// delete. Confirm arms inputReady, and the digit entered comes from the selected
				// cell.
				final int key = Game.getHeldKey();
				if ((StageScreen.levelIndex == 34 || StageScreen.levelIndex == 23) && StageScreen.knobSprite != null) {
					StageScreen.knobSprite.update(Game.frameDelta);
				}
				final int pressed = Game.findJustReleasedKey();
				// Released keys 6 to 15 map to digits 0 to 9; any other key gives -1.
				StageScreen.digitInput = ((pressed == 6) ? 0 : ((pressed == 7) ? 1 : ((pressed == 8) ? 2 : ((pressed == 9) ? 3 : ((pressed == 10) ? 4 : ((pressed == 11) ? 5 : ((pressed == 12) ? 6 : ((pressed == 13) ? 7 : ((pressed == 14) ? 8 : ((pressed == 15) ? 9 : -1))))))))));
				// While a digit cell is selected, its own digit replaces the key mapping: cell n
				// gives n + 1 and cell 9 gives 0.
				if (StageScreen.selectedIndex < 10) {
					if (StageScreen.selectedIndex == 9) {
						StageScreen.digitInput = 0;
					}
					else {
						StageScreen.digitInput = StageScreen.selectedIndex + 1;
					}
				}
				// Keys 11 and 5 confirm; the armed input is consumed below in the same frame.
				if (key == 11 || key == 5) {
					StageScreen.inputReady = true;
				}
				// Delete the last entered digit.
				if ((StageScreen.inputReady && StageScreen.selectedIndex == 10 || key == 17) && StageScreen.digitCount > 0) {
					switch (StageScreen.answerMode) {
						case 0: {
							// Mode 0 drops the last decimal digit, so 123 becomes 12.
							StageScreen.digitValue /= 10;
							--StageScreen.digitCount;
							break;
						}
						case 1: {
							// Mode 1 clears the last stored digit; the caret is recomputed below.
							StageScreen.caretX = 42 + StageScreen.digitCount * 10;
							--StageScreen.digitCount;
							StageScreen.digits[StageScreen.digitCount] = 0;
							break;
						}
						default: {
							break;
						}
					}
					Game.pointerTarget = null;
					StageScreen.inputReady = false;
					if (StageScreen.answerMode == 1) {
						int position;
						// Caret after a deletion: counts 0 and 1 map to positions 0 and 1, and
						// counts 2 and 3 to positions 3 and 4, skipping the colon gap. The
						// resulting x is 42, 52, 72 or 82.
						if ((position = StageScreen.digitCount) < 2) {
							--position;
						}
						++position;
						StageScreen.caretX = ((StageScreen.answerMode == 1) ? (42 + position * 10) : 86);
					}
				}
				if (StageScreen.inputReady && StageScreen.selectedIndex < 10) {
					switch (StageScreen.answerMode) {
						case 0: {
							// Below capacity a digit is appended unless it would be a leading zero
							// while the value is 0. Entering 12 then 3 gives 123. keyRepeat blocks
							// repeats from a held key.
							if (StageScreen.digitCount < StageScreen.digitCapacity) {
								if (StageScreen.digitInput != -1 && !Game.keyRepeat && (StageScreen.digitInput != 0 || StageScreen.digitValue != 0)) {
									StageScreen.digitValue = StageScreen.digitValue * 10 + StageScreen.digitInput;
									++StageScreen.digitCount;
								}
								break;
							}
							// At capacity the last digit is replaced: 123456 followed by 7 gives
							// 123457.
							if (StageScreen.digitInput != -1 && !Game.keyRepeat) {
								StageScreen.digitValue = StageScreen.digitValue / 10 * 10 + StageScreen.digitInput;
							}
							break;
						}
						case 1: {
							if (StageScreen.digitCount < StageScreen.digitCapacity) {
								if (StageScreen.digitInput != -1 && !Game.keyRepeat) {
									// Mode 1 accepts only a 24-hour time: first digit 0 to 2,
									// hours below 24, tens of minutes 0 to 5. A rejected digit
									// only disarms input, so with 2 entered a following 4 is
									// refused because 24 >= 24.
									if (StageScreen.digitCount == 0 && StageScreen.digitInput * 10 >= 24) {
										StageScreen.inputReady = false;
										break;
									}
									if (StageScreen.digitCount == 1 && StageScreen.digits[0] * 10 + StageScreen.digitInput >= 24) {
										StageScreen.inputReady = false;
										break;
									}
									if (StageScreen.digitCount == 2 && StageScreen.digitInput * 10 >= 60) {
										StageScreen.inputReady = false;
										break;
									}
									StageScreen.digits[StageScreen.digitCount] = StageScreen.digitInput;
									++StageScreen.digitCount;
								}
							}
							else if (StageScreen.digitInput != -1 && !Game.keyRepeat) {
								// With all four digits entered, a new digit replaces the last one.
								StageScreen.digits[3] = StageScreen.digitInput;
							}
							int position;
							// Caret after entry: counts 0 to 4 give x 42, 52, 72, 82 and 82, with
							// positions 2 and 3 shifted past the colon.
							if ((position = StageScreen.digitCount) == 2 || position == 3) {
								++position;
							}
							StageScreen.caretX = 42 + position * 10;
							break;
						}
						default: {
							break;
						}
					}
					StageScreen.inputReady = false;
				}
				// There is something to submit only once a digit has been entered.
				if (StageScreen.digitCount != 0) {
					StageScreen.pendingAction = true;
				}
				else {
					StageScreen.pendingAction = false;
				}
				// The pad is two rows of five cells (0..4 and 5..9) plus cell 10 at the right
				// edge. padReturnCell remembers the cell left from, so moving back returns to that
				// row.
				if (Game.rightPressed()) {
					if (StageScreen.selectedIndex == 10) {
						// From cell 10, right returns to the start of the row that was left.
						if (StageScreen.padReturnCell / 5 == 0) {
							StageScreen.selectedIndex = 0;
						}
						else if (StageScreen.padReturnCell / 5 == 1) {
							StageScreen.selectedIndex = 5;
						}
					}
					else if (StageScreen.selectedIndex / 5 == 0) {
						// Right from the last cell of a row jumps to cell 10 and remembers the
						// cell it left.
						if (StageScreen.selectedIndex < 4) {
							++StageScreen.selectedIndex;
						}
						else {
							StageScreen.padReturnCell = StageScreen.selectedIndex;
							StageScreen.selectedIndex = 10;
						}
					}
					else if (StageScreen.selectedIndex / 5 == 1) {
						if (StageScreen.selectedIndex < 9) {
							++StageScreen.selectedIndex;
						}
						else {
							StageScreen.padReturnCell = StageScreen.selectedIndex;
							StageScreen.selectedIndex = 10;
						}
					}
					// Each move marks the screen dirty so the pad highlight is redrawn, and it
					// disarms any pending input.
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
					StageScreen.inputReady = false;
				}
				if (Game.leftPressed()) {
					// From cell 10, left returns to the remembered top-row cell, or to 4 when that
					// cell was 0; from the bottom row it goes to 9.
					if (StageScreen.selectedIndex == 10) {
						if (StageScreen.padReturnCell / 5 == 0) {
							if (StageScreen.padReturnCell > 0) {
								StageScreen.selectedIndex = StageScreen.padReturnCell;
							}
							else {
								StageScreen.selectedIndex = 4;
							}
						}
						else if (StageScreen.padReturnCell / 5 == 1) {
							StageScreen.selectedIndex = 9;
						}
					}
					else if (StageScreen.selectedIndex / 5 == 0) {
						if (StageScreen.selectedIndex > 0) {
							--StageScreen.selectedIndex;
						}
						else {
							StageScreen.padReturnCell = StageScreen.selectedIndex;
							StageScreen.selectedIndex = 10;
						}
					}
					else if (StageScreen.selectedIndex / 5 == 1) {
						if (StageScreen.selectedIndex > 5) {
							--StageScreen.selectedIndex;
						}
						else {
							StageScreen.padReturnCell = StageScreen.selectedIndex;
							StageScreen.selectedIndex = 10;
						}
					}
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
					StageScreen.inputReady = false;
				}
				// Up and down switch rows by 5. Cell 10 stays put because 10/5 = 2 matches neither
				// row.
				if (Game.upPressed()) {
					if (StageScreen.selectedIndex / 5 == 1) {
						StageScreen.selectedIndex -= 5;
					}
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
					StageScreen.inputReady = false;
				}
				if (Game.downPressed()) {
					if (StageScreen.selectedIndex / 5 == 0) {
						StageScreen.selectedIndex += 5;
					}
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
					StageScreen.inputReady = false;
				}
				break;
			}
			case 3: {
				// Type 3: choose one piece as the answer. Only the chosen piece's sprite animates.
				for (int i = 0; i < StageScreen.actorCount; ++i) {
					if (i == StageScreen.activeIndex) {
						StageScreen.actors[i].sprite.update(Game.frameDelta);
					}
				}
				final int key = Game.getHeldKey();
				if (Game.leftPressed()) {
					// Left and right wrap around all pieces; adding actorCount keeps the modulo
					// result non-negative.
					StageScreen.selectIndex = (StageScreen.selectIndex - 1 + StageScreen.actorCount) % StageScreen.actorCount;
				}
				if (Game.rightPressed()) {
					StageScreen.selectIndex = (StageScreen.selectIndex + 1 + StageScreen.actorCount) % StageScreen.actorCount;
				}
				// With four or more pieces, up and down move by two, as in a two-column grid. With
				// fewer pieces they jump between piece 0 and piece 2.
				if (StageScreen.actorCount >= 4) {
					if (Game.upPressed()) {
						StageScreen.selectIndex = (StageScreen.selectIndex - 2 + StageScreen.actorCount) % StageScreen.actorCount;
					}
					if (Game.downPressed()) {
						StageScreen.selectIndex = (StageScreen.selectIndex + 2 + StageScreen.actorCount) % StageScreen.actorCount;
					}
				}
				else if (Game.upPressed() || Game.downPressed()) {
					if (StageScreen.selectIndex < 2) {
						StageScreen.selectIndex = 2;
					}
					else {
						StageScreen.selectIndex = 0;
					}
				}
				// Confirm makes the piece under the cursor the answer and restarts the animation
				// of the first three or four pieces in colorFrame.
				if (key == 11 || key == 5) {
					StageScreen.activeIndex = StageScreen.selectIndex;
					StageScreen.actors[0].sprite.setAnimation(StageScreen.colorFrame, 1);
					StageScreen.actors[1].sprite.setAnimation(StageScreen.colorFrame, 1);
					StageScreen.actors[2].sprite.setAnimation(StageScreen.colorFrame, 1);
					if (StageScreen.actorCount >= 4) {
						StageScreen.actors[3].sprite.setAnimation(StageScreen.colorFrame, 1);
					}
					StageScreen.pendingAction = true;
					Game.pointerTarget = null;
				}
				// For layout 2, the pointer resting over a different piece's row clears the
				// choice.
				if (StageScreen.activeIndex != -1) {
					for (int j = 0; j < StageScreen.actorCount; ++j) {
						if (Actor.isPointerInRect(StageScreen.actors[j].worldX - 8, StageScreen.actors[j].worldY, 79, 20) && StageScreen.subPhase == 0 && StageScreen.pieceGroupType == 2 && StageScreen.activeIndex != j) {
							StageScreen.activeIndex = -1;
						}
					}
				}
				else if (StageScreen.pieceGroupType != 0) {
					StageScreen.pendingAction = false;
				}
				if (key == 17) {
					resetSelection();
					StageScreen.cursorVisible = false;
					StageScreen.hintSprite = null;
					Game.pointerTarget = null;
				}
				break;
			}
			case 4: {
				// Type 4: pour between three containers until the goal amount is reached. Only the
				// pouring container animates.
				if (StageScreen.pouringJug != -1) {
					StageScreen.actors[StageScreen.pouringJug].sprite.update(Game.frameDelta);
				}
				final int key = Game.getHeldKey();
				// At 99 moves or more, confirm shows the out-of-moves notice instead of acting.
				if ((key == 11 || key == 5) && StageScreen.moveCount >= 99) {
					StageScreen.outOfMoves = true;
					StageScreen.moveCount = 99;
					break;
				}
				// Confirm picks the container under the cursor, but only when nothing is still
				// pouring (pouringJug is -1).
				if ((key == 11 || key == 5) && StageScreen.jugCursor == 0) {
					if (StageScreen.pouringJug == -1) {
						StageScreen.pickedJug = 0;
					}
					StageScreen.pendingAction = false;
					Game.pointerTarget = null;
				}
				else if ((key == 11 || key == 5) && StageScreen.jugCursor == 1) {
					if (StageScreen.pouringJug == -1) {
						StageScreen.pickedJug = 1;
					}
					StageScreen.pendingAction = false;
					Game.pointerTarget = null;
				}
				else if ((key == 11 || key == 5) && StageScreen.jugCursor == 2) {
					if (StageScreen.pouringJug == -1) {
						StageScreen.pickedJug = 2;
					}
					StageScreen.pendingAction = false;
					Game.pointerTarget = null;
				}
				if (key == 17) {
					StageScreen.outOfMoves = false;
					resetPour();
					StageScreen.cursorVisible = false;
					StageScreen.hintSprite = null;
					Game.pointerTarget = null;
					StageScreen.jugCursor = 0;
				}
				// The first pick chooses a non-empty source and lifts it by 22 pixels; picking an
				// empty container is ignored.
				if (StageScreen.pickedJug != -1) {
					if (StageScreen.dragFrom == -1) {
						if (StageScreen.jugAmounts[StageScreen.pickedJug] == 0) {
							StageScreen.pickedJug = -1;
							break;
						}
						StageScreen.dragFrom = StageScreen.pickedJug;
						GameData.jugPositions[StageScreen.pickedJug][1] = GameData.jugPositions[StageScreen.dragFrom][1] - 22;
						StageScreen.pickedJug = -1;
					}
					else if (StageScreen.dragTo == -1) {
						// Picking the source again sets it back down at y 88. Picking a container
						// that is not full makes it the target, counts a move and starts the
						// counter animation. A full target is ignored and the source stays lifted.
						if (StageScreen.pickedJug == StageScreen.dragFrom) {
							GameData.jugPositions[StageScreen.dragFrom][1] = 88;
							StageScreen.dragFrom = -1;
						}
						else if (StageScreen.jugAmounts[StageScreen.pickedJug] != StageScreen.jugSizes[StageScreen.pickedJug]) {
							StageScreen.dragTo = StageScreen.pickedJug;
							++StageScreen.moveCount;
							StageScreen.slideActive = true;
							StageScreen.slideX = 100;
							StageScreen.slideStep = 40;
						}
						StageScreen.pickedJug = -1;
					}
				}
				// Pour from the picked container into the target one.
				if (StageScreen.dragFrom != -1 && StageScreen.dragTo != -1) {
					GameData.jugPositions[StageScreen.dragFrom][1] = 88;
					final int space = StageScreen.jugSizes[StageScreen.dragTo] - StageScreen.jugAmounts[StageScreen.dragTo];
					// A pour moves whatever fits. From 8 into an empty container of size 5, the
					// target ends at 5 and the source at 3; from 2 into that container, the source
					// empties.
					if (StageScreen.jugAmounts[StageScreen.dragFrom] <= space) {
						StageScreen.jugAmounts[StageScreen.dragTo] = StageScreen.jugAmounts[StageScreen.dragTo] + StageScreen.jugAmounts[StageScreen.dragFrom];
						StageScreen.jugAmounts[StageScreen.dragFrom] = 0;
					}
					else {
						StageScreen.jugAmounts[StageScreen.dragTo] = StageScreen.jugSizes[StageScreen.dragTo];
						StageScreen.jugAmounts[StageScreen.dragFrom] = StageScreen.jugAmounts[StageScreen.dragFrom] - space;
					}
					StageScreen.pouringJug = StageScreen.dragFrom;
					// The pour sprite sits 15 pixels to one side of the target. It is on the right
					// and mirrored when pouring toward a lower index, at a height taken from
					// pourHeights by the target's size.
					if (StageScreen.dragFrom > StageScreen.dragTo) {
						StageScreen.actors[StageScreen.pouringJug].sprite.setPosition(GameData.jugPositions[StageScreen.dragTo][0] + 15, GameData.jugPositions[StageScreen.dragTo][1] - GameData.pourHeights[StageScreen.jugSizes[StageScreen.dragTo] - 1]);
						StageScreen.actors[StageScreen.pouringJug].sprite.mirror = 1;
					}
					else {
						StageScreen.actors[StageScreen.pouringJug].sprite.setPosition(GameData.jugPositions[StageScreen.dragTo][0] - 15, GameData.jugPositions[StageScreen.dragTo][1] - GameData.pourHeights[StageScreen.jugSizes[StageScreen.dragTo] - 1]);
						StageScreen.actors[StageScreen.pouringJug].sprite.mirror = 0;
					}
					// Pour animation number is 10 + source size - 1. paint() clears pouringJug
					// when the animation finishes.
					StageScreen.actors[StageScreen.pouringJug].sprite.setAnimation(10 + StageScreen.jugSizes[StageScreen.pouringJug] - 1, 1);
					StageScreen.dragTo = -1;
					StageScreen.dragFrom = -1;
				}
				// A lifted source waiting for a target bobs around y 69. Since y decreases by
				// bounceDir, the direction flips to -1 below y 64 and to 1 above y 74; a source
				// lifted from 88 starts at 66.
				if (StageScreen.pickedJug == -1 && StageScreen.dragFrom != -1 && StageScreen.dragTo == -1) {
					StageScreen.bounceTarget = 69;
					GameData.jugPositions[StageScreen.dragFrom][1] -= StageScreen.bounceDir;
					if (StageScreen.bounceTarget - GameData.jugPositions[StageScreen.dragFrom][1] > 5) {
						StageScreen.bounceDir = -1;
					}
					if (StageScreen.bounceTarget - GameData.jugPositions[StageScreen.dragFrom][1] < -5) {
						StageScreen.bounceDir = 1;
					}
				}
				// This is the same test as in phase 8. tickCount grows only on frames where it
				// holds, and the result is requested on the 16th such frame.
				if ((StageScreen.jugSet == 0 && StageScreen.jugAmounts[0] == StageScreen.targetValue && StageScreen.jugAmounts[1] == StageScreen.targetValue || StageScreen.jugSet > 0 && StageScreen.jugAmounts[0] == StageScreen.targetValue) && ++StageScreen.tickCount > 15) {
					StageScreen.pendingPhase = 8;
					StageScreen.transitioning = true;
					StageScreen.resultPending = true;
					StageScreen.waitingInput = false;
					StageScreen.retryPrompt = false;
					Game.pointerTarget = null;
					Game.enterState = true;
				}
				// Left and right wrap the cursor over the three containers.
				if (Game.rightPressed()) {
					StageScreen.jugCursor = (StageScreen.jugCursor + 1 + 3) % 3;
				}
				if (Game.leftPressed()) {
					StageScreen.jugCursor = (StageScreen.jugCursor - 1 + 3) % 3;
				}
				break;
			}
			case 9: {
				int step = 0;
				final int key = Game.getHeldKey();
				if ((key == 11 || key == 5) && StageScreen.carrierTrips >= 99) {
					StageScreen.outOfMoves = true;
					StageScreen.carrierTrips = 99;
					break;
				}
				// Type 9: three items on two banks with a carrier. itemsGone marks items taken
				// from the start bank (1 means gone), and itemsAcross marks items present on the far
				// bank. carrierAtStart means the carrier is at the start bank.
				if (!StageScreen.finishedPuzzle) {
					// Confirm toggles loading. An empty carrier takes the item under the cursor
					// off its current bank; a loaded one puts it back. A loaded item already
					// counts as gone from its bank, so the safety test below does not count it
					// there.
					if ((key == 11 || key == 5) && !StageScreen.moving && !StageScreen.locked) {
						if (!StageScreen.itemLoaded) {
							StageScreen.carriedItem = StageScreen.itemCursor;
							if (StageScreen.carrierAtStart) {
								StageScreen.itemsGone[StageScreen.itemCursor] = 1;
							}
							else {
								StageScreen.itemsAcross[StageScreen.itemCursor] = 0;
							}
						}
						else {
							StageScreen.carriedItem = -1;
							if (StageScreen.carrierAtStart) {
								StageScreen.itemsGone[StageScreen.itemCursor] = 0;
							}
							else {
								StageScreen.itemsAcross[StageScreen.itemCursor] = 1;
							}
						}
						StageScreen.itemLoaded = !StageScreen.itemLoaded;
					}
					// Up or down, only with an empty stopped carrier, moves the cursor to the next
					// item on the current bank. It skips absent items and wraps over three, so
					// from item 0 with item 1 gone, down lands on item 2.
					if ((Game.isKeyDown(8) || Game.isKeyDown(1) || Game.isKeyDown(14) || Game.isKeyDown(2)) && !StageScreen.itemLoaded && !StageScreen.moving) {
						if (Game.upPressed()) {
							step = -1;
						}
						if (Game.downPressed()) {
							step = 1;
						}
						if (StageScreen.carrierAtStart) {
							while (StageScreen.itemsGone[(StageScreen.itemCursor + step + 3) % 3] == 1) {
								if (step < 0) {
									--step;
								}
								else {
									++step;
								}
							}
						}
						else {
							while (StageScreen.itemsAcross[(StageScreen.itemCursor + step + 3) % 3] == 0) {
								if (step < 0) {
									--step;
								}
								else {
									++step;
								}
							}
						}
						StageScreen.itemCursor = (StageScreen.itemCursor + step + 3) % 3;
					}
					// Each direction key released during a crossing adds 10 pixels per frame.
					if ((key == 10 || key == 3 || key == 12 || key == 4) && StageScreen.moving) {
						StageScreen.pushBonus += 10;
					}
					// A crossing starts only toward the other bank: keys 10/3 from the
					// far side and 12/4 from the start side. From the start side an item must also
					// be loaded.
					if ((key == 10 || key == 3 || key == 12 || key == 4) && !StageScreen.moving && !StageScreen.locked && (!StageScreen.carrierAtStart && (key == 10 || key == 3) || StageScreen.carrierAtStart && (key == 12 || key == 4) && StageScreen.carriedItem != -1)) {
						StageScreen.moving = true;
						StageScreen.itemLoaded = false;
						++StageScreen.carrierTrips;
						StageScreen.pushBonus = 0;
					}
				}
				if (key == 17) {
					resetRiver();
					StageScreen.cursorVisible = false;
					StageScreen.hintSprite = null;
					Game.pointerTarget = null;
				}
				if (StageScreen.moving) {
					if (StageScreen.carrierAtStart) {
						// The carrier moves 4 + pushBonus pixels a frame between carrierStartX (40)
						// and carrierFarX (68) and is clamped at either end. Arriving unloads the
						// item onto that bank.
						if ((StageScreen.carrierX += 4 + StageScreen.pushBonus) > StageScreen.carrierFarX) {
							StageScreen.carrierX = StageScreen.carrierFarX;
							StageScreen.moving = false;
							StageScreen.carrierAtStart = false;
							StageScreen.itemsAcross[StageScreen.carriedItem] = 1;
							StageScreen.carriedItem = -1;
							StageScreen.pushBonus = 0;
							int column;
							// After landing, the cursor goes to the lowest item on the far bank.
							// The item just unloaded guarantees the search finds one.
							for (column = 0; StageScreen.itemsAcross[column] == 0; ++column) {}
							StageScreen.itemCursor = column;
						}
					}
					else if ((StageScreen.carrierX -= 4 + StageScreen.pushBonus) < StageScreen.carrierStartX) {
						StageScreen.carrierX = StageScreen.carrierStartX;
						StageScreen.moving = false;
						StageScreen.carrierAtStart = true;
						if (StageScreen.carriedItem != -1) {
							StageScreen.itemsGone[StageScreen.carriedItem] = 0;
						}
						StageScreen.carriedItem = -1;
						StageScreen.pushBonus = 0;
						int column;
						// Back at the start bank, the cursor goes to the lowest item still there.
						for (column = 0; StageScreen.itemsGone[column] == 1; ++column) {}
						StageScreen.itemCursor = column;
					}
				}
				if (!StageScreen.finishedPuzzle) {
					// First unsafe case: items 0 and 1 are together on a bank while item 2 is not,
					// which marks item 1 with 3 and item 0 with 8. The puzzle fails after more
					// than 3 frames in this state if the carrier is on the other bank.
					if (StageScreen.itemsGone[0] == 0 && StageScreen.itemsGone[0] == StageScreen.itemsGone[1] && StageScreen.itemsGone[2] == 1 || StageScreen.itemsAcross[0] == 1 && StageScreen.itemsAcross[0] == StageScreen.itemsAcross[1] && StageScreen.itemsAcross[2] == 0) {
						StageScreen.warnMarks[1] = 3;
						StageScreen.warnMarks[0] = 8;
						if (++StageScreen.unsafeFrames > 3 && (StageScreen.itemsGone[0] == 0 && StageScreen.itemsGone[0] == StageScreen.itemsGone[1] && StageScreen.itemsGone[2] == 1 && !StageScreen.carrierAtStart || StageScreen.itemsAcross[0] == 1 && StageScreen.itemsAcross[0] == StageScreen.itemsAcross[1] && StageScreen.itemsAcross[2] == 0 && StageScreen.carrierAtStart)) {
							StageScreen.warnMarks[1] = 5;
							StageScreen.finishedPuzzle = true;
						}
					}
					else if (StageScreen.itemsGone[0] == 1 && StageScreen.itemsGone[1] == StageScreen.itemsGone[2] && StageScreen.itemsGone[2] == 0 || StageScreen.itemsAcross[0] == 0 && StageScreen.itemsAcross[1] == StageScreen.itemsAcross[2] && StageScreen.itemsAcross[2] == 1) {
						StageScreen.warnMarks[2] = 3;
						StageScreen.warnMarks[1] = 8;
						if (++StageScreen.unsafeFrames > 3 && (StageScreen.itemsGone[0] == 1 && StageScreen.itemsGone[1] == StageScreen.itemsGone[2] && StageScreen.itemsGone[2] == 0 && !StageScreen.carrierAtStart || StageScreen.itemsAcross[0] == 0 && StageScreen.itemsAcross[1] == StageScreen.itemsAcross[2] && StageScreen.itemsAcross[2] == 1 && StageScreen.carrierAtStart)) {
							StageScreen.warnMarks[2] = 5;
							StageScreen.finishedPuzzle = true;
						}
					}
					else {
						// A safe state clears all marks and the streak.
						for (int k = 0; k < 3; ++k) {
							StageScreen.warnMarks[k] = 0;
						}
						StageScreen.unsafeFrames = 0;
					}
				}
				for (int l = 0; l < 5; ++l) {
					StageScreen.riverActors[l].sprite.update(Game.frameDelta);
				}
				// All three items gone from the start bank and on the far bank, with the carrier
				// at the far side, means solved. Locked stops input; the result follows after 25 frames.
				if (StageScreen.itemsGone[0] == 1 && StageScreen.itemsGone[1] == 1 && StageScreen.itemsGone[2] == 1 && StageScreen.itemsAcross[0] == 1 && StageScreen.itemsAcross[1] == 1 && StageScreen.itemsAcross[2] == 1 && !StageScreen.carrierAtStart) {
					StageScreen.locked = true;
				}
				if (StageScreen.locked && ++StageScreen.tickCount > 25) {
					StageScreen.pendingPhase = 8;
					StageScreen.transitioning = true;
					StageScreen.resultPending = true;
					StageScreen.waitingInput = false;
					StageScreen.retryPrompt = false;
					Game.pointerTarget = null;
					Game.enterState = true;
				}
				break;
			}
			case 17: {
				// Type 17: move both groups of three across in a box that holds two. Confirm seats
				// the cell under the cursor; when no cell is selectable (cursor -1), it unseats
				// both passengers.
				int step = 0;
				final int key = Game.getHeldKey();
				if ((key == 11 || key == 5) && StageScreen.boxTrips >= 99) {
					StageScreen.outOfMoves = true;
					StageScreen.boxTrips = 99;
					break;
				}
				if ((key == 11 || key == 5) && !StageScreen.moving && !StageScreen.finishedPuzzle && !StageScreen.locked) {
					if (StageScreen.cursorCell != -1) {
						// The seatB test comes first, so one confirm fills only one seat: seatA on
						// the first press and seatB on the next.
						if (StageScreen.seatA != -1 && StageScreen.seatB == -1) {
							StageScreen.seatB = StageScreen.cursorCell;
						}
						if (StageScreen.seatA == -1) {
							StageScreen.seatA = StageScreen.cursorCell;
						}
						if (StageScreen.carrierAtStart) {
							StageScreen.groupsGone[StageScreen.cursorCell] = 1;
						}
						else {
							StageScreen.groupsAcross[StageScreen.cursorCell] = 0;
						}
						// After the first passenger is seated, the cursor moves to the lowest cell
						// still on this bank, or to -1 when none is left.
						if (StageScreen.seatA != -1 && StageScreen.seatB == -1) {
							if (StageScreen.carrierAtStart) {
								for (step = 0; step < StageScreen.groupsGone.length && StageScreen.groupsGone[step] == 1; ++step) {}
								if (step == StageScreen.groupsGone.length) {
									step = -1;
								}
								StageScreen.cursorCell = step;
							}
							else {
								for (step = 0; step < StageScreen.groupsAcross.length && StageScreen.groupsAcross[step] == 0; ++step) {}
								if (step == StageScreen.groupsAcross.length) {
									step = -1;
								}
								StageScreen.cursorCell = step;
							}
						}
						// With both seats full no cell can be chosen, so the next confirm unseats.
						if (StageScreen.seatA != -1 && StageScreen.seatB != -1) {
							StageScreen.cursorCell = -1;
						}
					}
					else {
						// Unseating returns the passengers to the bank the box is at and leaves
						// the cursor on the last seated cell.
						if (StageScreen.seatB != -1) {
							StageScreen.cursorCell = StageScreen.seatB;
						}
						else {
							StageScreen.cursorCell = StageScreen.seatA;
						}
						if (StageScreen.carrierAtStart) {
							if (StageScreen.seatA != -1) {
								StageScreen.groupsGone[StageScreen.seatA] = 0;
							}
							if (StageScreen.seatB != -1) {
								StageScreen.groupsGone[StageScreen.seatB] = 0;
							}
						}
						else {
							if (StageScreen.seatA != -1) {
								StageScreen.groupsAcross[StageScreen.seatA] = 1;
							}
							if (StageScreen.seatB != -1) {
								StageScreen.groupsAcross[StageScreen.seatB] = 1;
							}
						}
						StageScreen.seatB = -1;
						StageScreen.seatA = -1;
					}
				}
				// Navigation works while a seat is free and a cell is selected. It skips absent
				// cells and wraps over six.
				if ((Game.isKeyDown(8) || Game.isKeyDown(1) || Game.isKeyDown(14) || Game.isKeyDown(2)) && (StageScreen.seatB == -1 || StageScreen.seatA == -1) && StageScreen.cursorCell != -1) {
					if (Game.upPressed()) {
						step = -1;
					}
					if (Game.downPressed()) {
						step = 1;
					}
					if (StageScreen.carrierAtStart) {
						while (StageScreen.groupsGone[(StageScreen.cursorCell + step + 6) % 6] == 1) {
							if (step < 0) {
								--step;
							}
							else {
								++step;
							}
						}
					}
					else {
						while (StageScreen.groupsAcross[(StageScreen.cursorCell + step + 6) % 6] == 0) {
							if (step < 0) {
								--step;
							}
							else {
								++step;
							}
						}
					}
					StageScreen.cursorCell = (StageScreen.cursorCell + step + 6) % 6;
				}
				if ((key == 10 || key == 3 || key == 12 || key == 4) && StageScreen.moving) {
					StageScreen.pushBonus += 10;
				}
				// A crossing needs at least one passenger (seatA set).
				if ((key == 10 || key == 3 || key == 12 || key == 4) && !StageScreen.moving && (!StageScreen.carrierAtStart && (key == 10 || key == 3) && StageScreen.seatA != -1 || StageScreen.carrierAtStart && (key == 12 || key == 4) && StageScreen.seatA != -1)) {
					StageScreen.moving = true;
					++StageScreen.boxTrips;
					StageScreen.pushBonus = 0;
				}
				if (key == 17) {
					resetGroupRiver();
					StageScreen.cursorVisible = false;
					StageScreen.hintSprite = null;
					Game.pointerTarget = null;
				}
				if (StageScreen.moving) {
					if (StageScreen.carrierAtStart) {
						// The box moves between x 40 and 68 like the type 9 carrier. Arriving
						// places any passengers on that bank and moves the cursor to the lowest
						// cell there.
						if ((StageScreen.boxCarrierX += 4 + StageScreen.pushBonus) > 68) {
							StageScreen.boxCarrierX = 68;
							StageScreen.moving = false;
							StageScreen.carrierAtStart = false;
							if (StageScreen.seatA != -1) {
								StageScreen.groupsAcross[StageScreen.seatA] = 1;
								StageScreen.seatA = -1;
							}
							if (StageScreen.seatB != -1) {
								StageScreen.groupsAcross[StageScreen.seatB] = 1;
								StageScreen.seatB = -1;
							}
							StageScreen.pushBonus = 0;
							int cell;
							for (cell = 0; StageScreen.groupsAcross[cell] == 0; ++cell) {}
							StageScreen.cursorCell = cell;
						}
					}
					else if ((StageScreen.boxCarrierX -= 4 + StageScreen.pushBonus) < 40) {
						StageScreen.boxCarrierX = 40;
						StageScreen.moving = false;
						StageScreen.carrierAtStart = true;
						if (StageScreen.seatA != -1) {
							StageScreen.groupsGone[StageScreen.seatA] = 0;
							StageScreen.seatA = -1;
						}
						if (StageScreen.seatB != -1) {
							StageScreen.groupsGone[StageScreen.seatB] = 0;
							StageScreen.seatB = -1;
						}
						StageScreen.pushBonus = 0;
						int cell;
						for (cell = 0; StageScreen.groupsGone[cell] == 1; ++cell) {}
						StageScreen.cursorCell = cell;
					}
				}
				if (!StageScreen.finishedPuzzle) {
					// Cells 0..2 and 3..5 are two groups. A side is unsafe when the first group
					// outnumbers the second there while some of the second group is present. startUnsafe
					// and farUnsafe tell drawGroupRiver which side shows the warning.
					if (StageScreen.groupsGone[0] + StageScreen.groupsGone[1] + StageScreen.groupsGone[2] < StageScreen.groupsGone[3] + StageScreen.groupsGone[4] + StageScreen.groupsGone[5] && StageScreen.groupsGone[3] + StageScreen.groupsGone[4] + StageScreen.groupsGone[5] < 3 || StageScreen.groupsAcross[0] + StageScreen.groupsAcross[1] + StageScreen.groupsAcross[2] > StageScreen.groupsAcross[3] + StageScreen.groupsAcross[4] + StageScreen.groupsAcross[5] && StageScreen.groupsAcross[3] + StageScreen.groupsAcross[4] + StageScreen.groupsAcross[5] > 0) {
						// Example: all three of the first group and two of the second still on the
						// start side give gone sums 0 < 1 with 1 < 3, so the start side is unsafe:
						// three against two.
						if (StageScreen.groupsGone[0] + StageScreen.groupsGone[1] + StageScreen.groupsGone[2] < StageScreen.groupsGone[3] + StageScreen.groupsGone[4] + StageScreen.groupsGone[5] && StageScreen.groupsGone[3] + StageScreen.groupsGone[4] + StageScreen.groupsGone[5] < 3) {
							StageScreen.startUnsafe = true;
						}
						if (StageScreen.groupsAcross[0] + StageScreen.groupsAcross[1] + StageScreen.groupsAcross[2] > StageScreen.groupsAcross[3] + StageScreen.groupsAcross[4] + StageScreen.groupsAcross[5] && StageScreen.groupsAcross[3] + StageScreen.groupsAcross[4] + StageScreen.groupsAcross[5] > 0) {
							StageScreen.farUnsafe = true;
						}
						StageScreen.warnMarks[1] = 3;
						StageScreen.warnMarks[0] = 8;
						// The puzzle fails when the unsafe side is the one without the box: the start side
						// only after a more-than-3-frame streak, the far side at once (&& binds before ||).
						if (++StageScreen.unsafeFrames > 3 && StageScreen.groupsGone[0] + StageScreen.groupsGone[1] + StageScreen.groupsGone[2] < StageScreen.groupsGone[3] + StageScreen.groupsGone[4] + StageScreen.groupsGone[5] && StageScreen.groupsGone[3] + StageScreen.groupsGone[4] + StageScreen.groupsGone[5] < 3 && !StageScreen.carrierAtStart || StageScreen.groupsAcross[0] + StageScreen.groupsAcross[1] + StageScreen.groupsAcross[2] > StageScreen.groupsAcross[3] + StageScreen.groupsAcross[4] + StageScreen.groupsAcross[5] && StageScreen.groupsAcross[3] + StageScreen.groupsAcross[4] + StageScreen.groupsAcross[5] > 0 && StageScreen.carrierAtStart) {
							StageScreen.warnMarks[1] = 5;
							StageScreen.finishedPuzzle = true;
						}
					}
					else {
						// A safe state clears the marks, both side flags and the streak.
						for (int k = 0; k < 3; ++k) {
							StageScreen.warnMarks[k] = 0;
						}
						StageScreen.startUnsafe = false;
						StageScreen.farUnsafe = false;
						StageScreen.unsafeFrames = 0;
					}
				}
				for (int l = 0; l < 5; ++l) {
					StageScreen.riverActors[l].sprite.update(Game.frameDelta);
				}
				// All six cells gone from the start side and on the far side, with the box there too,
				// locks the puzzle; the result follows after 15 frames.
				if (StageScreen.groupsGone[0] == 1 && StageScreen.groupsGone[1] == 1 && StageScreen.groupsGone[2] == 1 && StageScreen.groupsGone[3] == 1 && StageScreen.groupsGone[4] == 1 && StageScreen.groupsGone[5] == 1 && StageScreen.groupsAcross[0] == 1 && StageScreen.groupsAcross[1] == 1 && StageScreen.groupsAcross[2] == 1 && StageScreen.groupsAcross[3] == 1 && StageScreen.groupsAcross[4] == 1 && StageScreen.groupsAcross[5] == 1 && !StageScreen.carrierAtStart) {
					StageScreen.locked = true;
				}
				if (StageScreen.locked && ++StageScreen.tickCount > 15) {
					StageScreen.pendingPhase = 8;
					StageScreen.transitioning = true;
					StageScreen.resultPending = true;
					StageScreen.waitingInput = false;
					StageScreen.retryPrompt = false;
					Game.pointerTarget = null;
					Game.enterState = true;
				}
				break;
			}
			case 18: {
				final int key = Game.getHeldKey();
				// Type 18: slide pieces into the gap until the row matches slideGoals. Left and
				// right wrap the cursor over the slots.
				if (Game.leftPressed()) {
					StageScreen.cursorSlot = (StageScreen.cursorSlot - 1 + StageScreen.slotCount) % StageScreen.slotCount;
				}
				if (Game.rightPressed()) {
					StageScreen.cursorSlot = (StageScreen.cursorSlot + 1) % StageScreen.slotCount;
				}
				if ((key == 11 || key == 5) && StageScreen.pickedActor == -1) {
					StageScreen.pendingAction = false;
					// The move limit is checked before a piece is taken.
					if (StageScreen.slideMoves >= 99) {
						StageScreen.outOfMoves = true;
						Game.pointerTarget = null;
						break;
					}
					StageScreen.pickedActor = StageScreen.cursorSlot;
					// Only a piece at most two slots from the gap may move. Any other piece, or
					// the gap itself, plays the rejection animation (mode 1) instead.
					if (Game.absValue(StageScreen.emptySlot - StageScreen.pickedActor) > 2 || StageScreen.pickedActor == StageScreen.emptySlot) {
						StageScreen.actors[StageScreen.pickedActor].mode = 1;
						StageScreen.pickedActor = -1;
						break;
					}
					StageScreen.moveX = StageScreen.actors[StageScreen.pickedActor].worldX;
					StageScreen.moveY = StageScreen.actors[StageScreen.pickedActor].worldY;
					// Step per frame is dx/8*4/3 with integer division. A gap 44 pixels to the
					// right gives 5*4/3 = 6 and mode 2 (rightward); a negative step gives mode 3
					// (leftward).
					if ((StageScreen.moveDelta = ((StageScreen.moveDelta = (StageScreen.actors[StageScreen.emptySlot].worldX - StageScreen.moveX) / 8) << 2) / 3) < 0) {
						StageScreen.actors[StageScreen.pickedActor].mode = 3;
					}
					else if (StageScreen.moveDelta > 0) {
						StageScreen.actors[StageScreen.pickedActor].mode = 2;
					}
					// The piece's value is held in slidingValue while it slides, so the win check
					// cannot match mid-move.
					StageScreen.slidingValue = StageScreen.actors[StageScreen.pickedActor].type;
					StageScreen.actors[StageScreen.pickedActor].type = 0;
					++StageScreen.slideMoves;
					StageScreen.slideActive = true;
				}
				if (key == 17) {
					StageScreen.outOfMoves = false;
					resetSlide();
					StageScreen.cursorVisible = false;
					StageScreen.hintSprite = null;
					Game.pointerTarget = null;
				}
				if (StageScreen.pickedActor != -1) {
					switch (StageScreen.actors[StageScreen.pickedActor].mode) {
						case 2:
						case 3: {
							StageScreen.moveX += StageScreen.moveDelta;
							StageScreen.actors[StageScreen.pickedActor].sprite.setAnimation((StageScreen.actors[StageScreen.pickedActor].mode == 3) ? 3 : 2, 1);
							StageScreen.actors[StageScreen.pickedActor].sprite.setPosition(StageScreen.moveX, StageScreen.moveY);
							StageScreen.actors[StageScreen.pickedActor].sprite.update(Game.frameDelta);
							// When the slide animation ends, the value lands in the old gap and
							// the piece's own slot becomes the new gap.
							if (StageScreen.actors[StageScreen.pickedActor].sprite.isFinished()) {
								StageScreen.actors[StageScreen.emptySlot].type = StageScreen.slidingValue;
								StageScreen.actors[StageScreen.pickedActor].type = 0;
								StageScreen.actors[StageScreen.emptySlot].mode = 0;
								StageScreen.emptySlot = StageScreen.pickedActor;
								StageScreen.pickedActor = -1;
								StageScreen.moveDelta = 0;
							}
							break;
						}
						default: {
							break;
						}
					}
				}
				// Pieces at rest are redrawn at their slots, and rejected pieces return to rest
				// when their animation ends.
				for (int i = 0; i < StageScreen.slotCount; ++i) {
					if (StageScreen.actors[i].mode == 0) {
						StageScreen.actors[i].sprite.setAnimation(0, 1);
						StageScreen.actors[i].sprite.setPosition(StageScreen.actors[i].worldX, StageScreen.actors[i].worldY);
						StageScreen.actors[i].sprite.update(Game.frameDelta);
					}
					else if (StageScreen.actors[i].mode == 1) {
						StageScreen.actors[i].sprite.setAnimation(1, 1);
						StageScreen.actors[i].sprite.setPosition(StageScreen.actors[i].worldX, StageScreen.actors[i].worldY);
						StageScreen.actors[i].sprite.update(Game.frameDelta);
						if (StageScreen.actors[i].sprite.isFinished()) {
							StageScreen.actors[i].mode = 0;
						}
					}
				}
				boolean solved = true;
				// Solved when every slot's value equals the target pattern in slideGoals, the gap
				// included.
				for (int i = 0; i < StageScreen.slotCount; ++i) {
					if (StageScreen.actors[i].type != GameData.slideGoals[StageScreen.levelPattern][i]) {
						solved = false;
						break;
					}
				}
				if (solved) {
					StageScreen.pendingPhase = 8;
					StageScreen.transitioning = true;
					StageScreen.resultPending = true;
					StageScreen.waitingInput = false;
					StageScreen.retryPrompt = false;
					Game.pointerTarget = null;
					Game.enterState = true;
				}
				break;
			}
			default: {
				break;
			}
		}
		// Keys handled for every type after the type's own logic.
		final int pressed = Game.findJustReleasedKey();
		// Key 6 held returns to the description (phase 4), which is also where the hint pages will
		// return to.
		if (Game.isKeyDown(6)) {
			StageScreen.transitionPhase = 4;
			StageScreen.pendingPhase = 4;
			Game.pointerTarget = null;
			StageScreen.sideSprite = null;
			Game.stopSound();
			Game.enterState = true;
		}
		if (pressed == 16) {
			StageScreen.hintPage = 2;
			StageScreen.subPhase = 2;
			// Hint pages 2..4 need hintLevel of at least page - 1. The first page locks when no
			// hint has been bought yet.
			if (StageScreen.hintLevel < StageScreen.subPhase - 2 + 1) {
				StageScreen.hintLocked = true;
				StageScreen.buyNoSelected = true;
			}
			else {
				StageScreen.hintLocked = false;
			}
			StageScreen.goalSprite = null;
			Game.pointerTarget = null;
			Game.enterState = true;
			StageScreen.buttonShown = true;
		}
		// Key 19 submits only when the type has marked an answer as ready. Keys and the pointer
		// are cleared so the release is not seen again on the result screen.
		if (pressed == 19 && StageScreen.pendingAction) {
			StageScreen.pendingPhase = 8;
			StageScreen.transitioning = true;
			StageScreen.resultPending = true;
			StageScreen.waitingInput = false;
			StageScreen.retryPrompt = false;
			StageScreen.resultTicks = 0;
			Game.clearKeys();
			Game.pointerTarget = null;
			StageScreen.inputReady = false;
			StageScreen.showPortal = false;
			StageScreen.bonusSprite = null;
			Game.enterState = true;
		}
		// After Game.cheatEntered is set, six releases of key 15 force a win.
		if (Game.cheatEntered && pressed == 15) {
			if (++Game.cheatCounter > 5) {
				Game.cheatCounter = 0;
				StageScreen.forceWin = true;
				StageScreen.pendingPhase = 8;
				StageScreen.transitioning = true;
				StageScreen.resultPending = true;
				StageScreen.waitingInput = false;
				StageScreen.retryPrompt = false;
			}
			Game.pointerTarget = null;
			Game.enterState = true;
		}
	}

	/**
	 * Advances the current phase by one frame. When a call ends with a phase requested,
	 * transitionActive is set, and the next call completes the switch and does nothing else.
	 */
	public static void update() {
		final int fadeStep = -4194304;
		if (StageScreen.transitionActive) {
			if (StageScreen.pendingPhase != 0) {
				// fadeAlpha is 0 at the start of a switch, and 0 fails the range test at once, so
				// the switch completes on the first call.
				if (StageScreen.fadeAlpha != -16777216 && StageScreen.fadeAlpha < -16777216 - fadeStep) {
					StageScreen.fadeAlpha += fadeStep;
					return;
				}
				StageScreen.transitionActive = false;
				StageScreen.phase = StageScreen.pendingPhase;
				StageScreen.needRedraw = true;
				StageScreen.pendingPhase = 0;
			}
			return;
		}
		switch (StageScreen.phase) {
			case 2: {
				Game.setSoftKeys(-1, -1, false);
				++StageScreen.frameCounter;
				// The resource file is opened around each step and closed after it.
				Game.openResource("/7");
				// Resources are loaded a little at a time, one step per frame.
				switch (StageScreen.stepCount) {
					case 3: {
						// Step 3 sets the spacing of the three fonts.
						Game.frames[116].setSpaceWidth(10);
						Game.frames[116].setLineSpacing(0);
						Game.frames[117].setLineSpacing(0);
						Game.frames[118].setLineSpacing(0);
						break;
					}
					case 6: {
						// Step 6 loads the level picture named in eventTable column 1 and aliases
						// it into the frame slot the level type's code reads; types 9 and 17, for
						// example, read frames[88].
						Game.frames[111] = null;
						if (GameData.eventTable[StageScreen.levelIndex][1] != -1) {
							if (GameData.eventTable[StageScreen.levelIndex][1] == 84) {
								Game.frames[111] = Game.loadSprite(GameData.eventTable[StageScreen.levelIndex][1], 3, true, false);
							}
							else {
								Game.frames[111] = Game.loadSprite(GameData.eventTable[StageScreen.levelIndex][1], 1, true, false);
							}
							if (StageScreen.levelType == 5) {
								Game.frames[78] = Game.frames[111];
							}
							else if (StageScreen.levelType == 10) {
								Game.frames[93] = Game.frames[111];
							}
							else if (StageScreen.levelType == 32 || StageScreen.levelType == 19 || StageScreen.levelType == 17 || StageScreen.levelType == 9) {
								Game.frames[88] = Game.frames[111];
							}
							else if (StageScreen.levelType == 15) {
								Game.frames[92] = Game.frames[111];
							}
							else if (StageScreen.levelType == 3 && StageScreen.levelIndex != 10) {
								Game.frames[81] = Game.frames[111];
								Game.frames[88] = Game.frames[111];
							}
							else if (StageScreen.levelType == 33) {
								Game.frames[104] = Game.frames[111];
							}
							else if (StageScreen.levelType == 14) {
								Game.frames[92] = Game.frames[111];
							}
							else if (StageScreen.levelType == 24) {
								Game.frames[92] = Game.frames[111];
							}
							else if (StageScreen.levelType == 8) {
								Game.frames[87] = Game.frames[111];
							}
							else if (StageScreen.levelType == 34) {
								Game.frames[87] = Game.frames[111];
							}
							else if (StageScreen.levelType == 25) {
								Game.frames[100] = Game.frames[111];
							}
						}
						break;
					}
					case 9: {
						if (Game.frames[72] == null) {
							Game.frames[72] = Game.loadSprite(72, 1, true, false);
						}
						// Sprites are created only when missing, because a retry keeps them.
						if (StageScreen.introSprite == null) {
							StageScreen.introSprite = new Sprite(Game.frames[72], 0, 0);
						}
						break;
					}
					case 12: {
						if (Game.frames[74] == null) {
							Game.frames[74] = Game.loadSprite(74, 1, true, false);
						}
						if (StageScreen.cursorSprite == null) {
							StageScreen.cursorSprite = new Sprite(Game.frames[74], 0, 0);
						}
						StageScreen.cursorSprite.setPosition(1, 24);
						if (StageScreen.scrollSprite == null) {
							StageScreen.scrollSprite = new Sprite(Game.frames[114], 0, 0);
						}
						StageScreen.scrollSprite.setAnimation(0, -1);
						StageScreen.scrollSprite.setPosition(64, 75);
						if (StageScreen.arrowSprite == null) {
							StageScreen.arrowSprite = new Sprite(Game.frames[114], 0, 0);
						}
						StageScreen.arrowSprite.setAnimation(1, -1);
						StageScreen.arrowSprite.setPosition(64, 127);
						if (StageScreen.sideSprite == null) {
							StageScreen.sideSprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.doorSprite == null) {
							StageScreen.doorSprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.lockSprite == null) {
							StageScreen.lockSprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.bonusSprite == null) {
							StageScreen.bonusSprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.hintSprite == null) {
							StageScreen.hintSprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.overlaySprite == null) {
							StageScreen.overlaySprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.goalSprite == null) {
							StageScreen.goalSprite = new Sprite(Game.frames[74], 0, 0);
						}
						if (StageScreen.timerSprite == null) {
							(StageScreen.timerSprite = new Sprite(Game.frames[74], 0, 0)).setAnimation(17, 1);
							StageScreen.timerSprite.setPosition(4, 137);
						}
						break;
					}
					case 15: {
						if (Game.frames[75] == null) {
							Game.frames[75] = Game.loadSprite(75, 1, true, false);
						}
						if (StageScreen.headerSprite == null) {
							StageScreen.headerSprite = new Sprite(Game.frames[75], 0, 0);
						}
						StageScreen.headerSprite.setAnimation(0, 1);
						StageScreen.headerSprite.setPosition(0, 0);
						if (StageScreen.footerSprite == null) {
							StageScreen.footerSprite = new Sprite(Game.frames[75], 0, 0);
						}
						StageScreen.footerSprite.setAnimation(1, 1);
						StageScreen.footerSprite.setPosition(0, 0);
						if (Game.frames[73] == null) {
							Game.frames[73] = Game.loadSprite(73, 1, false, false);
						}
						break;
					}
					case 18: {
						if (Game.frames[0] == null) {
							Game.frames[0] = Game.loadSprite(0, 1, true, false);
						}
						// Step 18 builds the result buttons and dialogs, where index 0 is used
						// after a win and index 1 after a failure.
						StageScreen.buttonActors = new Actor[2];
						StageScreen.dialogActors = new Actor[2];
						final FrameImage frameImage = (Game.frames[0] == null) ? Game.loadSprite(0, 1, true, false) : Game.frames[0];
						for (int i = 0; i < 2; ++i) {
							StageScreen.buttonActors[i] = new Actor();
							StageScreen.buttonActors[i].sprite = new Sprite(frameImage, 0, 0);
							StageScreen.dialogActors[i] = new Actor();
							StageScreen.dialogActors[i].sprite = new Sprite(Game.frames[71], 0, 0);
						}
						StageScreen.dialogActors[0].sprite.setAnimation(0, 1);
						StageScreen.dialogActors[0].sprite.setPosition(64, 51);
						StageScreen.dialogActors[1].sprite.setAnimation(1, 1);
						StageScreen.dialogActors[1].sprite.setPosition(64, 51);
						break;
					}
					case 21: {
						switch (StageScreen.levelType) {
							case 1: {
								if (Game.frames[76] == null) {
									Game.frames[76] = Game.loadSprite(76, 1, true, false);
								}
								if (StageScreen.levelIndex == 34 || StageScreen.levelIndex == 23) {
									if (StageScreen.knobSprite == null) {
										StageScreen.knobSprite = new Sprite(Game.frames[111], 0, 0);
									}
									StageScreen.knobSprite.setAnimation(0, -1);
								}
								// answerRow selects the entry mode and the expected answer for
								// type 1.
								StageScreen.answerRow = GameData.eventTable[StageScreen.levelIndex][3];
								StageScreen.answerMode = GameData.flags[StageScreen.answerRow];
								StageScreen.targetValue = GameData.limits[StageScreen.answerRow];
								StageScreen.digitValue = 0;
								StageScreen.digits = new int[4];
								StageScreen.digitCount = 0;
								switch (StageScreen.answerMode) {
									case 0: {
										StageScreen.digitCapacity = 6;
										StageScreen.caretX = 86;
										break;
									}
									case 1: {
										StageScreen.digitCapacity = 4;
										StageScreen.caretX = 42;
										break;
									}
									default: {
										break;
									}
								}
								StageScreen.extraTip = false;
								break;
							}
							case 3: {
								if (Game.frames[81] == null) {
									Game.frames[81] = Game.loadSprite(GameData.eventTable[StageScreen.levelIndex][1], 1, true, false);
								}
								if (Game.frames[88] == null) {
									Game.frames[88] = Game.loadSprite(88, 1, true, false);
								}
								StageScreen.pieceGroup = GameData.eventTable[StageScreen.levelIndex][3];
								StageScreen.pieceGroupType = GameData.groupTypes[StageScreen.pieceGroup];
								StageScreen.targetValue = GameData.groupTargets[StageScreen.pieceGroup];
								StageScreen.actors = new Actor[StageScreen.actorCount = GameData.piecePositions[StageScreen.pieceGroup].length];
								for (int j = 0; j < StageScreen.actorCount; ++j) {
									StageScreen.actors[j] = new Actor();
									StageScreen.actors[j].type = j;
									// Piece positions are scaled by 128/240 horizontally and
									// 146/320 vertically, so x 120 becomes 64 and y 160 becomes
									// 73.
									StageScreen.actors[j].worldX = (GameData.piecePositions[StageScreen.pieceGroup][j][0] << 7) / 240;
									StageScreen.actors[j].worldY = GameData.piecePositions[StageScreen.pieceGroup][j][1] * 146 / 320;
									StageScreen.actors[j].flags = 0;
									StageScreen.actors[j].slot = j;
									StageScreen.actors[j].sprite = new Sprite(Game.frames[74], 0, 0);
									StageScreen.actors[j].sprite.setAnimation(StageScreen.colorFrame, 1);
									if (StageScreen.pieceGroupType == 1) {
										StageScreen.actors[j].sprite.setPosition(StageScreen.actors[j].worldX + 42 + 7, StageScreen.actors[j].worldY + 36 - 25);
									}
									else if (StageScreen.pieceGroupType == 0) {
										StageScreen.actors[j].sprite.setPosition(StageScreen.actors[j].worldX, StageScreen.actors[j].worldY);
									}
									else if (StageScreen.pieceGroupType == 2) {
										StageScreen.actors[j].sprite.setPosition(StageScreen.actors[j].worldX, StageScreen.actors[j].worldY);
									}
								}
								StageScreen.activeIndex = -1;
								StageScreen.selectIndex = 0;
								break;
							}
							case 4: {
								if (Game.frames[80] == null) {
									Game.frames[80] = Game.loadSprite(80, 1, true, false);
								}
								StageScreen.actors = new Actor[3];
								for (int k = 0; k < 3; ++k) {
									StageScreen.actors[k] = new Actor();
									StageScreen.actors[k].sprite = new Sprite(Game.frames[80], 0, 0);
									GameData.jugPositions[k][1] = 88;
								}
								StageScreen.jugSet = GameData.eventTable[StageScreen.levelIndex][3];
								(StageScreen.jugAmounts = new int[3])[0] = GameData.jugCapacities[StageScreen.jugSet][0];
								StageScreen.jugAmounts[1] = 0;
								StageScreen.jugAmounts[2] = 0;
								(StageScreen.jugSizes = new int[3])[0] = GameData.jugCapacities[StageScreen.jugSet][0];
								StageScreen.jugSizes[1] = GameData.jugCapacities[StageScreen.jugSet][1];
								StageScreen.jugSizes[2] = GameData.jugCapacities[StageScreen.jugSet][2];
								StageScreen.targetValue = GameData.jugGoals[StageScreen.jugSet];
								StageScreen.pickedJug = -1;
								StageScreen.dragFrom = -1;
								StageScreen.dragTo = -1;
								StageScreen.moveCount = 0;
								StageScreen.tickCount = 0;
								StageScreen.pouringJug = -1;
								StageScreen.slideX = 100;
								break;
							}
							case 9: {
								if (Game.frames[88] == null) {
									Game.frames[88] = Game.loadSprite(88, 1, true, false);
								}
								StageScreen.riverActors = new Actor[5];
								for (int l = 0; l < 5; ++l) {
									StageScreen.riverActors[l] = new Actor();
									StageScreen.riverActors[l].sprite = new Sprite(Game.frames[88], 0, 0);
								}
								StageScreen.riverActors[0].sprite.setAnimation(0, -1);
								StageScreen.riverActors[1].sprite.setAnimation(1, -1);
								StageScreen.riverActors[2].sprite.setAnimation(2, -1);
								StageScreen.riverActors[3].sprite.setAnimation(3, -1);
								StageScreen.riverActors[4].sprite.setAnimation(4, -1);
								StageScreen.targetValue = GameData.eventTable[StageScreen.levelIndex][2];
								StageScreen.itemCursor = 0;
								StageScreen.itemLoaded = false;
								StageScreen.carrierTrips = 0;
								StageScreen.carriedItem = -1;
								StageScreen.carrierX = StageScreen.carrierStartX;
								StageScreen.moving = false;
								StageScreen.carrierAtStart = true;
								StageScreen.locked = false;
								StageScreen.finishedPuzzle = false;
								StageScreen.tickCount = 0;
								StageScreen.unsafeFrames = 0;
								for (int m = 0; m < StageScreen.itemsGone.length; ++m) {
									StageScreen.itemsGone[m] = 0;
								}
								for (int m = 0; m < StageScreen.itemsAcross.length; ++m) {
									StageScreen.itemsAcross[m] = 0;
								}
								StageScreen.slideX = 100;
								StageScreen.slideStep = 40;
								break;
							}
							case 17: {
								if (Game.frames[88] == null) {
									Game.frames[88] = Game.loadSprite(88, 1, true, false);
								}
								StageScreen.riverActors = new Actor[5];
								for (int n = 0; n < 5; ++n) {
									StageScreen.riverActors[n] = new Actor();
									StageScreen.riverActors[n].sprite = new Sprite(Game.frames[88], 0, 0);
								}
								StageScreen.riverActors[0].sprite.setAnimation(0, -1);
								StageScreen.riverActors[1].sprite.setAnimation(1, -1);
								StageScreen.riverActors[2].sprite.setAnimation(2, -1);
								StageScreen.riverActors[3].sprite.setAnimation(3, -1);
								StageScreen.riverActors[4].sprite.setAnimation(4, -1);
								StageScreen.targetValue = GameData.eventTable[StageScreen.levelIndex][2];
								StageScreen.cursorCell = 0;
								StageScreen.boxTrips = 0;
								StageScreen.seatA = -1;
								StageScreen.boxCarrierX = 40;
								StageScreen.moving = false;
								StageScreen.carrierAtStart = true;
								StageScreen.locked = false;
								StageScreen.finishedPuzzle = false;
								StageScreen.tickCount = 0;
								StageScreen.unsafeFrames = 0;
								for (int n = 0; n < StageScreen.groupsGone.length; ++n) {
									StageScreen.groupsGone[n] = 0;
								}
								for (int n = 0; n < StageScreen.groupsAcross.length; ++n) {
									StageScreen.groupsAcross[n] = 0;
								}
								StageScreen.slideX = 100;
								StageScreen.slideStep = 40;
								break;
							}
							case 18: {
								if (Game.frames[84] == null) {
									Game.frames[84] = Game.loadSprite(84, 1, true, false);
								}
								StageScreen.levelPattern = GameData.eventTable[StageScreen.levelIndex][3];
								StageScreen.slotCount = GameData.slideStarts[StageScreen.levelPattern].length;
								// Slot layout, for example with 5 slots: spacing 122/5 = 24 and
								// first slot at 64 - 2*24 = 16, giving 16, 40, 64, 88, 112.
								StageScreen.slotSpacing = 122 / StageScreen.slotCount;
								StageScreen.slotFirstX = (StageScreen.slotStartX = 64 - StageScreen.slotCount / 2 * StageScreen.slotSpacing) - StageScreen.slotSpacing / 2;
								StageScreen.actors = new Actor[StageScreen.slotCount];
								for (int i = 0; i < StageScreen.slotCount; ++i) {
									StageScreen.actors[i] = new Actor();
									StageScreen.actors[i].sprite = new Sprite(Game.frames[84], 0, 0);
									StageScreen.actors[i].worldX = StageScreen.slotStartX + StageScreen.slotSpacing * i;
									StageScreen.actors[i].worldY = 86;
									StageScreen.actors[i].slot = i;
									StageScreen.actors[i].type = GameData.slideStarts[StageScreen.levelPattern][i];
									// The slot holding 0 is the gap.
									if (StageScreen.actors[i].type == 0) {
										StageScreen.emptySlot = i;
									}
									StageScreen.actors[i].mode = 0;
									if (StageScreen.actors[i].type != 0) {
										StageScreen.actors[i].sprite.setAnimation(0, 1);
										StageScreen.actors[i].sprite.setPosition(StageScreen.actors[i].worldX, StageScreen.actors[i].worldY);
									}
								}
								(StageScreen.previewSprite = new Sprite(Game.frames[84], 0, 0)).setAnimation(4, -1);
								StageScreen.moveDelta = 0;
								StageScreen.tickCount = 0;
								StageScreen.pickedActor = -1;
								StageScreen.cursorSlot = 0;
								StageScreen.slidingValue = -1;
								StageScreen.slideMoves = 0;
								StageScreen.slideX = 100;
								StageScreen.slideStep = 40;
								break;
							}
							default: {
								break;
							}
						}
						break;
					}
					case 24: {
						Game.enterState = true;
						// Step 24 recomputes the award and records lastRemaining. Levels listed in
						// noHintLevels lose the hint label.
						StageScreen.lastRemaining = StageScreen.remainingTime = (StageScreen.totalTime = Integer.parseInt(Game.getText(4097 + StageScreen.levelIndex * 12))) - Integer.parseInt(Game.getText(4098 + StageScreen.levelIndex * 12)) * ((StageScreen.failCounts[StageScreen.levelIndex] <= 3) ? StageScreen.failCounts[StageScreen.levelIndex] : 3);
						if (isSpecialLevel(StageScreen.levelIndex)) {
							StageScreen.hintAvailable = false;
						}
						Game.invalidate();
						break;
					}
					default: {
						final int pressed;
						// Once past step 24, confirm leaves loading: the puzzle of this level type
						// is reset and the description is requested with 40-pixel bars that phase
						// 4 shrinks away.
						if ((pressed = Game.findJustReleasedKey()) != 5 && pressed != 11 || StageScreen.stepCount <= 24) {
							break;
						}
						switch (StageScreen.levelType) {
							case 1: {
								StageScreen.digitValue = 0;
								StageScreen.digitCount = 0;
								StageScreen.pendingAction = false;
								break;
							}
							case 3: {
								resetSelection();
								break;
							}
							case 4: {
								resetPour();
								break;
							}
							case 9: {
								resetRiver();
								break;
							}
							case 17: {
								resetGroupRiver();
								break;
							}
							case 18: {
								resetSlide();
								break;
							}
							default: {
								break;
							}
						}
						StageScreen.transitionPhase = 4;
						StageScreen.pendingPhase = 4;
						StageScreen.levelEnded = true;
						Game.pointerTarget = null;
						Game.enterState = true;
						StageScreen.fadeSteps = 40;
						break;
					}
				}
				Game.closeResource();
				// stepCount advances every frame, including the waiting frames after step 24.
				++StageScreen.stepCount;
				StageScreen.waitingInput = false;
				break;
			}
			case 3: {
				// Entering the intro recomputes the award, which may be lower after a failure, and
				// marks the intro for drawing.
				if (Game.enterState) {
					StageScreen.transitioning = true;
					StageScreen.totalTime = Integer.parseInt(Game.getText(4097 + StageScreen.levelIndex * 12));
					StageScreen.timePerPart = Integer.parseInt(Game.getText(4098 + StageScreen.levelIndex * 12));
					StageScreen.remainingTime = StageScreen.totalTime - StageScreen.timePerPart * ((StageScreen.failCounts[StageScreen.levelIndex] <= 3) ? StageScreen.failCounts[StageScreen.levelIndex] : 3);
					StageScreen.timeLimit = Integer.parseInt(Game.getText(4096 + StageScreen.levelIndex * 12));
					StageScreen.lastRemaining = StageScreen.remainingTime;
					StageScreen.frameCounter = 0;
					Game.introDirty = true;
					Game.enterState = false;
				}
				++StageScreen.frameCounter;
				break;
			}
			case 4: {
				// fadeLevel 15 is consumed here; the frame does nothing else.
				if (Game.fadeLevel == 15) {
					Game.fadeLevel = -1;
					StageScreen.scrollOffset = 0;
					break;
				}
				++StageScreen.animTick;
				if (StageScreen.subPhase != 0) {
					updateMenu();
					break;
				}
				if (StageScreen.pendingRedraw && StageScreen.footerSprite != null) {
					StageScreen.footerSprite.update(Game.frameDelta);
				}
				if (Game.enterState) {
					Game.setSoftKeys(4, -3, false);
					Game.invalidate();
					StageScreen.cursorSprite.setAnimation(4, -1);
					StageScreen.cursorSprite.setPosition(1, 24);
					StageScreen.animTick = 0;
					Game.elapsedTime = 0;
					StageScreen.textX = 2;
					StageScreen.textY = 23;
					StageScreen.pageIndex = 0;
					if (StageScreen.phase >= 4 && StageScreen.phase <= 6) {
						if (Game.loopingSound > -1 && Game.loopingSound < 9) {
							Game.playSound(Game.loopingSound, true);
						}
						else {
							Game.playSound(Game.loopingSound = 5 + StageScreen.levelIndex % 2, true);
						}
					}
					Game.enterState = false;
				}
				if ((StageScreen.fadeSteps -= 6) < 0) {
					StageScreen.fadeSteps = 0;
				}
				// Four lines per page, rounded up: 10 lines give 3 pages.
				StageScreen.pageCount = StageScreen.descriptionLines / 4 + ((StageScreen.descriptionLines % 4 == 0) ? 0 : 1);
				// After 5 seconds on the description, the timer sprite plays once and is then
				// dropped; elapsedTime restarts from this frame.
				if (Game.elapsedTime > 5000) {
					if (StageScreen.timerSprite == null) {
						StageScreen.timerSprite = new Sprite(Game.frames[74], 0, 0);
					}
					StageScreen.timerSprite.setAnimation(17, 1);
					StageScreen.timerSprite.setPosition(4, 137);
					StageScreen.timerAnimating = true;
					Game.elapsedTime = Game.frameDelta;
				}
				if (StageScreen.timerSprite != null && StageScreen.timerAnimating) {
					StageScreen.timerSprite.update(Game.frameDelta);
					if (StageScreen.timerSprite.isFinished()) {
						StageScreen.timerSprite = null;
						StageScreen.timerAnimating = false;
					}
				}
				if ((StageScreen.levelIndex == 5 || StageScreen.levelIndex == 15 || StageScreen.levelIndex == 28) && StageScreen.previewSprite != null) {
					StageScreen.previewSprite.update(Game.frameDelta);
				}
				if (StageScreen.scrollSprite != null) {
					StageScreen.scrollSprite.setPosition(64, 75);
					StageScreen.scrollSprite.update(Game.frameDelta);
				}
				if (StageScreen.arrowSprite != null) {
					StageScreen.arrowSprite.setPosition(64, 127);
					StageScreen.arrowSprite.update(Game.frameDelta);
				}
				if (StageScreen.subPhase == 0) {
					StageScreen.cursorSprite.update(Game.frameDelta);
				}
				final int pressed;
				// Keys 1 or 8 page up and 2 or 14 page down. scrollOffset moves by 4 lines and
				// panelTarget maps the page onto 83..174, so page 1 of 3 gives 83 + 91*1/2 = 128.
				if ((pressed = Game.findJustReleasedKey()) == 1 || pressed == 8) {
					if (--StageScreen.pageIndex < 0) {
						StageScreen.pageIndex = 0;
						break;
					}
					if (StageScreen.scrollOffset > 0) {
						StageScreen.scrollOffset -= 4;
					}
					if (StageScreen.pageCount - 1 > 0) {
						StageScreen.panelTarget = 83 + 91 * StageScreen.pageIndex / (StageScreen.pageCount - 1);
					}
					StageScreen.panelY = 83 - (0 * StageScreen.pageIndex << 2);
					Game.arrowsActive = false;
					Game.upArrowShown = false;
					Game.upArrowSprite = null;
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
				}
				if (pressed == 2 || pressed == 14) {
					if (++StageScreen.pageIndex > StageScreen.pageCount - 1) {
						StageScreen.pageIndex = StageScreen.pageCount - 1;
						break;
					}
					if (StageScreen.scrollOffset + 4 < StageScreen.descriptionLines) {
						StageScreen.scrollOffset += 4;
					}
					if (StageScreen.pageCount - 1 > 0) {
						StageScreen.panelTarget = 83 + 91 * StageScreen.pageIndex / (StageScreen.pageCount - 1);
					}
					if ((StageScreen.panelY -= 0 * StageScreen.pageIndex * ((StageScreen.pageIndex == StageScreen.pageCount - 1 && StageScreen.descriptionLines % 4 != 0) ? (StageScreen.descriptionLines % 4 + 1) : 4)) < 83 - 0 * (StageScreen.descriptionLines - 3)) {
						StageScreen.panelY = 83 - 0 * (StageScreen.descriptionLines - 3);
					}
					Game.arrowsActive = false;
					Game.downArrowShown = false;
					Game.downArrowSprite = null;
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
				}
				if (pressed == 19) {
					if (!StageScreen.helpSeen) {
						StageScreen.transitioning = false;
						StageScreen.helpSeen = true;
						// Level types in this list have a help page (phase 5). It is shown only
						// the first time, since helpSeen persists per type through helpSeenByType.
						if (StageScreen.levelType != 4 && StageScreen.levelType != 10 && StageScreen.levelType != 2 && StageScreen.levelType != 5 && StageScreen.levelType != 18 && StageScreen.levelType != 31 && StageScreen.levelType != 9 && StageScreen.levelType != 25 && StageScreen.levelType != 15 && StageScreen.levelType != 6 && StageScreen.levelType != 8 && StageScreen.levelType != 14 && StageScreen.levelType != 33 && StageScreen.levelType != 23 && StageScreen.levelType != 34) {
							StageScreen.transitionPhase = 6;
							StageScreen.pendingPhase = 6;
						}
						else {
							StageScreen.transitionPhase = 5;
							StageScreen.pendingPhase = 5;
							Game.enterState = true;
						}
					}
					else {
						StageScreen.transitionPhase = 6;
						StageScreen.pendingPhase = 6;
					}
					// Leaving the description stops the music, and updatePuzzle restarts it on
					// entry.
					StageScreen.doorShown = false;
					StageScreen.doorSprite = null;
					Game.stopSound();
					Game.pointerTarget = null;
					Game.enterState = true;
				}
				// Opens hint page 2. With no hint bought it opens locked, with the No choice
				// preselected.
				if (pressed == 16) {
					StageScreen.hintPage = 2;
					StageScreen.subPhase = 2;
					if (StageScreen.hintLevel < StageScreen.subPhase - 2 + 1) {
						StageScreen.hintLocked = true;
					}
					else {
						StageScreen.hintLocked = false;
					}
					StageScreen.goalSprite = null;
					Game.pointerTarget = null;
					Game.enterState = true;
					StageScreen.buttonShown = true;
					StageScreen.buyNoSelected = true;
				}
				// Key 17 opens the quit confirmation, but only when hintAvailable is set.
				if (pressed == 17 && StageScreen.hintAvailable) {
					StageScreen.quitYesSelected = false;
					StageScreen.subPhase = 1;
					StageScreen.transitioning = false;
					Game.pointerTarget = null;
					Game.enterState = true;
					StageScreen.lockShown = false;
					StageScreen.lockSprite = null;
				}
				// After cheatEntered, six releases of key 13 set skipRequested and set coins to
				// 999.
				if (Game.cheatEntered && pressed == 13) {
					if (++Game.cheatCounter > 5) {
						Game.cheatCounter = 0;
						StageScreen.skipRequested = true;
						StageScreen.coins = 999;
					}
					Game.pointerTarget = null;
				}
				break;
			}
			case 5: {
				// Confirm on the help page goes on to the puzzle.
				if (Game.enterState) {
					Game.setSoftKeys(-1, -3, false);
					Game.enterState = false;
				}
				final int pressed;
				if ((pressed = Game.findJustReleasedKey()) != 11 && pressed != 5) {
					break;
				}
				StageScreen.transitionPhase = 6;
				StageScreen.pendingPhase = 6;
				Game.pointerTarget = null;
				Game.enterState = true;
				break;
			}
			case 6: {
				updatePuzzle();
				break;
			}
			case 7: {
				updateHints();
				break;
			}
			case 8: {
				// First frame of the result screen: clears the reward and bar state and selects
				// Yes for a later retry question.
				if (Game.enterState) {
					StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
					Game.setSoftKeys(-1, -3, false);
					StageScreen.needRedraw = true;
					Game.invalidate();
					StageScreen.rewardGiven = false;
					StageScreen.levelEnded = false;
					StageScreen.fadeSteps = 0;
					StageScreen.retryYesSelected = true;
					Game.enterState = false;
				}
				// The bars shrink by 6 each frame, and resultTicks starts counting once they are
				// gone.
				if ((StageScreen.fadeSteps -= 6) < 0) {
					StageScreen.fadeSteps = 0;
				}
				if (StageScreen.fadeSteps == 0) {
					++StageScreen.resultTicks;
				}
				if (StageScreen.lastWon) {
					if (StageScreen.fadeSteps == 0) {
						StageScreen.buttonActors[0].sprite.update(Game.frameDelta);
						StageScreen.dialogActors[0].sprite.update(Game.frameDelta);
					}
				}
				else {
					if (StageScreen.fadeSteps == 0) {
						StageScreen.buttonActors[1].sprite.update(Game.frameDelta);
					}
					if (StageScreen.fadeSteps == 0) {
						StageScreen.dialogActors[1].sprite.update(Game.frameDelta);
					}
				}
				final int pressed = Game.findJustReleasedKey();
				// First result page. The puzzle is evaluated on every frame until the player moves
				// on.
				if (!StageScreen.waitingInput) {
					if (!StageScreen.forceWin && StageScreen.resultPending) {
						evaluate:
						switch (StageScreen.levelType) {
							case 1: {
								switch (StageScreen.answerMode) {
									case 0: {
										if (StageScreen.digitValue == StageScreen.targetValue) {
											StageScreen.lastWon = true;
											break;
										}
										StageScreen.lastWon = false;
										StageScreen.selectedIndex = 0;
										break;
									}
									case 1: {
										// The four digits form one number, so 12:30 is compared as
										// 1230.
										if (StageScreen.digits[0] * 1000 + StageScreen.digits[1] * 100 + StageScreen.digits[2] * 10 + StageScreen.digits[3] == StageScreen.targetValue) {
											StageScreen.lastWon = true;
											break;
										}
										StageScreen.lastWon = false;
										StageScreen.digitCount = 0;
										// A wrong time keeps its digits but resets the count, so
										// the next attempt overwrites from the first digit.
										StageScreen.caretX = ((StageScreen.answerMode == 1) ? (42 + 0 * 10) : 86);
										StageScreen.selectedIndex = 0;
										break;
									}
									default: {
										break;
									}
								}
								break;
							}
							case 3: {
								// Type 3 wins when the chosen piece index equals the target.
								if (StageScreen.targetValue == StageScreen.activeIndex) {
									StageScreen.lastWon = true;
									break;
								}
								StageScreen.lastWon = false;
								break;
							}
							case 4: {
								if (StageScreen.jugSet == 0 && StageScreen.jugAmounts[0] == StageScreen.targetValue && StageScreen.jugAmounts[1] == StageScreen.targetValue || StageScreen.jugSet > 0 && StageScreen.jugAmounts[0] == StageScreen.targetValue) {
									StageScreen.lastWon = true;
									break;
								}
								StageScreen.lastWon = false;
								break;
							}
							case 9: {
								if (StageScreen.itemsGone[0] == 1 && StageScreen.itemsGone[1] == 1 && StageScreen.itemsGone[2] == 1 && StageScreen.itemsAcross[0] == 1 && StageScreen.itemsAcross[1] == 1 && StageScreen.itemsAcross[2] == 1) {
									StageScreen.lastWon = true;
									break;
								}
								StageScreen.lastWon = false;
								break;
							}
							case 17: {
								if (StageScreen.groupsGone[0] == 1 && StageScreen.groupsGone[1] == 1 && StageScreen.groupsGone[2] == 1 && StageScreen.groupsGone[3] == 1 && StageScreen.groupsGone[4] == 1 && StageScreen.groupsGone[5] == 1 && StageScreen.groupsAcross[0] == 1 && StageScreen.groupsAcross[1] == 1 && StageScreen.groupsAcross[2] == 1 && StageScreen.groupsAcross[3] == 1 && StageScreen.groupsAcross[4] == 1 && StageScreen.groupsAcross[5] == 1 && !StageScreen.carrierAtStart) {
									StageScreen.lastWon = true;
									break;
								}
								StageScreen.lastWon = false;
								break;
							}
							case 18: {
								for (int i = 0; i < StageScreen.slotCount; ++i) {
									if (StageScreen.actors[i].type != GameData.slideGoals[StageScreen.levelPattern][i]) {
										StageScreen.lastWon = false;
										break evaluate;
									}
								}
								StageScreen.previewSprite = null;
								StageScreen.lastWon = true;
								break;
							}
							default: {
								break;
							}
						}
					}
					else {
						// A forced win skips the check once and clears both flags.
						StageScreen.lastWon = true;
						StageScreen.forceWin = false;
						StageScreen.resultPending = false;
					}
					// The result sound plays once, on the first counted tick.
					if (StageScreen.resultTicks == 1) {
						if (StageScreen.lastWon) {
							Game.playSound(9, false);
						}
						else {
							Game.playSound(8, false);
						}
					}
					// The award is added to totalScore once; zeroing remainingTime keeps later
					// frames from adding it again.
					if (StageScreen.lastWon && StageScreen.remainingTime > 0) {
						StageScreen.totalScore += StageScreen.remainingTime;
						StageScreen.lastGain = StageScreen.remainingTime;
						StageScreen.remainingTime = 0;
					}
					if (StageScreen.lastWon && StageScreen.remainingTime == 0 && !StageScreen.rewardGiven && StageScreen.resultTicks >= 0 || StageScreen.rewardGiven && StageScreen.lastWon && StageScreen.resultTicks > StageScreen.lastRemaining || !StageScreen.lastWon && StageScreen.resultTicks >= 0) {
						StageScreen.resultSeen = true;
					}
					if (StageScreen.showOverlay) {
						StageScreen.overlaySprite.update(Game.frameDelta);
					}
					// Key 19 goes to the explanation page and brings the bars back.
					if (pressed == 19) {
						StageScreen.dirtyFlags |= StageScreen.DIRTY_SCREEN;
						StageScreen.fadeSteps = 25;
						StageScreen.waitingInput = true;
						StageScreen.resultSeen = false;
						StageScreen.resultTicks = 0;
						StageScreen.showOverlay = false;
						StageScreen.overlaySprite = null;
						break;
					}
					if (pressed != 11 && pressed != 5) {
						break;
					}
					// Confirm on the first page after a failure counts the failure and shows the
					// retry question. Levels in noHintLevels restart at once outside quick play.
					if (!StageScreen.lastWon) {
						++StageScreen.failCounts[StageScreen.levelIndex];
						StageScreen.waitingInput = true;
						StageScreen.resultSeen = false;
						StageScreen.retryPrompt = true;
						StageScreen.retryYesSelected = true;
						if (isSpecialLevel(StageScreen.levelIndex) && !Game.quickPlay) {
							StageScreen.retryPending = true;
							finishLevel();
							StageScreen.retryPrompt = false;
							StageScreen.waitingInput = false;
							Game.enterState = true;
						}
					}
					else {
						StageScreen.resultSeen = false;
						finishLevel();
					}
					Game.enterState = true;
					Game.pointerTarget = null;
					break;
				}
				// Retry prompt: directions toggle yes (retryYesSelected) or no, and confirm acts on the
				// current choice.
				if (StageScreen.retryPrompt) {
					StageScreen.subPhase = 1;
					if (pressed == 10 || pressed == 3 || pressed == 12 || pressed == 4) {
						StageScreen.retryYesSelected = !StageScreen.retryYesSelected;
					}
					if (Game.yesTouched) {
						Game.yesSprite.update(Game.frameDelta);
					}
					if (Game.noTouched) {
						Game.noSprite.update(Game.frameDelta);
					}
					// Yes restarts the level through retryPending; No leaves it. Both go through
					// finishLevel.
					if ((pressed == 11 || pressed == 5 || pressed == 18) && StageScreen.retryYesSelected) {
						StageScreen.retryPending = true;
						finishLevel();
						Game.yesTouched = false;
						Game.yesSprite = null;
						Game.enterState = true;
						Game.playEffect(10);
						StageScreen.subPhase = 0;
					}
					if (pressed != 11 && pressed != 5 && pressed != 18 || StageScreen.retryYesSelected) {
						break;
					}
					finishLevel();
					Game.noTouched = false;
					Game.noSprite = null;
					StageScreen.retryPending = false;
					Game.enterState = true;
					Game.playEffect(11);
					StageScreen.subPhase = 0;
					break;
				}
				// Confirm on the explanation page. A failure is counted, capped at 3 here, and the
				// retry question follows.
				if (pressed != 11 && pressed != 5) {
					break;
				}
				if (!StageScreen.lastWon) {
					++StageScreen.failCounts[StageScreen.levelIndex];
					if (StageScreen.failCounts[StageScreen.levelIndex] > 3) {
						StageScreen.failCounts[StageScreen.levelIndex] = 3;
					}
					StageScreen.retryPrompt = true;
					if (isSpecialLevel(StageScreen.levelIndex) && !Game.quickPlay) {
						StageScreen.retryPending = true;
						finishLevel();
						StageScreen.retryPrompt = false;
						Game.enterState = true;
					}
				}
				else {
					finishLevel();
				}
				Game.enterState = true;
				Game.pointerTarget = null;
				break;
			}
			default: {
				break;
			}
		}
		// Any request made during this frame starts the switch.
		if (StageScreen.pendingPhase != 0) {
			StageScreen.transitionActive = true;
			StageScreen.fadeAlpha = 0;
		}
	}

	/**
	 * Draws the current phase. Phases 4, 5 and 6 draw into the off-screen buffer and copy it to
	 * the screen, and they redraw static parts only when needRedraw or a dirty bit asks for it.
	 */
	public static void paint() {
		if (StageScreen.needRedraw) {
			StageScreen.dirtyFlags = (StageScreen.DIRTY_SCREEN | StageScreen.DIRTY_SOFT_KEYS | StageScreen.DIRTY_HINT_BADGE);
		}
		Game.setClipRect(0, 0, 128, 146);
		if (StageScreen.phase == 4 || StageScreen.phase == 6 || StageScreen.phase == 5) {
			StageScreen.savedGraphics = Game.graphics;
			Game.graphics = StageScreen.bufferGraphics;
		}
		// The background frame is drawn on every frame outside phases 4 to 6 and 8. Inside 4 to 6
		// it is drawn only on a full redraw, since the buffer keeps it.
		if ((StageScreen.phase != 4 && StageScreen.phase != 6 && StageScreen.phase != 5 || StageScreen.needRedraw) && Game.frames[72] != null && StageScreen.phase != 8) {
			Game.frames[72].drawFrame(Game.graphics, 0, 64, 73, 0);
		}
		switch (StageScreen.phase) {
			case 1: {
				return;
			}
			case 2: {
				// The intro is drawn once into the back buffer and copied on each frame.
				if (Game.introDirty) {
					final Graphics graphics = Game.graphics;
					Game.graphics = Game.backGraphics;
					drawIntro();
					Game.graphics = graphics;
					Game.introDirty = false;
				}
				Game.graphics.drawImage(Game.backBuffer, 0, 0, 0);
				final int progress;
				// Loading bar: progress runs up to 96 and picks one of 11 frames by progress/9.
				// Past 96, a prompt blinks instead, toggling every 512 ms.
				if ((progress = 96 * (StageScreen.stepCount + 1) / StageScreen.stepLimit) > 96) {
					if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
						Game.drawString(117, 2, Game.getText(38), 64, 149, 33);
						break;
					}
				}
				else {
					final int frame = progress / 9;
					Game.frames[73].drawFrame(Game.graphics, frame + 37, 13, 138, 0);
				}
				return;
			}
			case 3: {
				drawIntro();
				return;
			}
			case 4: {
				drawHeader();
				if (StageScreen.subPhase == 0) {
					description: {
						if (StageScreen.needRedraw || (StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0) {
							Game.frames[74].drawFrame(Game.graphics, 72 + StageScreen.tileOffset, 0, 4, 0);
							Game.textBuffer = Game.getText(4099 + StageScreen.levelIndex * 12);
							Game.frames[116].setPalette(0);
							// When the description is longer than four lines, panelY, panelTarget
							// and pageIndex are kept within 83..174 and consistent with each
							// other.
							if ((StageScreen.descriptionLines = (Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 123, 0))[0]) > 4) {
								if (StageScreen.panelY < 83 - (Game.frames[116].getFontHeight() + Game.frames[116].getLineSpacing()) * (StageScreen.descriptionLines - 4 + 1)) {
									StageScreen.panelY = 83;
									StageScreen.panelTarget = 174;
								}
								else if (StageScreen.panelY > 83) {
									StageScreen.panelY = 83;
									StageScreen.panelTarget = 83;
								}
								if (StageScreen.panelTarget > 174) {
									StageScreen.panelTarget = 174;
									StageScreen.panelY = 83;
									StageScreen.pageIndex = StageScreen.descriptionLines / 4;
								}
								else if (StageScreen.panelTarget < 83) {
									StageScreen.panelTarget = 83;
									StageScreen.panelY = 83;
									StageScreen.pageIndex = 0;
								}
							}
							else {
								StageScreen.panelTarget = 83;
								StageScreen.panelY = 83;
							}
							// The clip keeps the text inside the four-line panel.
							Game.setClipRect(2, 83, 123, 38);
							Game.frames[72].drawFrame(Game.graphics, 0, 64, 73, 0);
							Game.frames[116].setLineSpacing(0);
							// scrollOffset and 4 choose which wrapped lines are drawn.
							Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 2, StageScreen.panelY + 3, StageScreen.scrollOffset, 4, 20);
							Game.setClipRect(0, 0, 128, 146);
							// A repaint triggered only by the dirty bit redraws just the text
							// panel and skips the level picture.
							if ((StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0 && !StageScreen.needRedraw) {
								StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SCREEN;
								break description;
							}
							int imageX = 64;
							int imageY = 71;
							int imageFrame = 0;
							int scale = 90;
							// Per-level placement of the level picture.
							switch (StageScreen.levelIndex) {
								case 0: {
									Game.frames[74].drawFrame(Game.graphics, 0, 64, 69, 0);
									scale = 100;
									imageX = 71;
									imageY = 45;
									break;
								}
								case 4: {
									scale = 100;
									imageX = 54;
									imageY = 21;
									imageFrame = 16;
									break;
								}
								case 5:
								case 28: {
									StageScreen.previewSprite.setPosition(62, 56);
									StageScreen.previewSprite.setFrame(0);
									break;
								}
								case 6:
								case 19:
								case 36: {
									Game.frames[111] = Game.frames[85];
									Game.frames[111].setPalette(0);
									imageFrame = 94;
									scale = 100;
									imageX = 85;
									imageY = 53;
									break;
								}
								case 9: {
									imageX = 64;
									imageY = 59;
									scale = 100;
									imageFrame = 0;
									break;
								}
								case 12: {
									imageFrame = 0;
									imageX = 64;
									imageY = 26;
									scale = 100;
									break;
								}
								case 14: {
									imageFrame = 0;
									imageX = 64;
									imageY = 51;
									scale = 100;
									break;
								}
								case 15:
								case 62: {
									imageFrame = 32;
									imageX = 73;
									imageY = 62;
									scale = 100;
									break;
								}
								case 16: {
									scale = 100;
									imageX = 64;
									imageY = 46;
									break;
								}
								case 18: {
									imageX = 64;
									imageY = 29;
									imageFrame = 0;
									scale = 100;
									break;
								}
								case 21: {
									Game.drawString(118, 1, "A", 46, 89, 3);
									Game.drawString(118, 1, "B", 64, 89, 3);
									Game.drawString(118, 1, "C", 82, 89, 3);
									imageFrame = 21;
									imageX = 60;
									imageY = 79;
									scale = 100;
									break;
								}
								case 23:
								case 34: {
									imageX = 58;
									imageY = 31;
									scale = 100;
									break;
								}
								case 24: {
									imageFrame = 0;
									imageX = 55;
									imageY = 46;
									scale = 100;
									break;
								}
								case 26:
								case 53: {
									Game.frames[111] = Game.frames[88];
									scale = 100;
									imageX = -36;
									imageY = 21;
									if (StageScreen.levelIndex == 26) {
										imageFrame = 18;
										break;
									}
									if (StageScreen.levelIndex == 53) {
										imageFrame = 20;
									}
									break;
								}
								case 32: {
									imageFrame = 20;
									imageX = 48;
									imageY = 22;
									scale = 100;
									break;
								}
								case 37: {
									imageFrame = 25;
									imageX = 59;
									imageY = 30;
									scale = 100;
									break;
								}
								case 38: {
									imageFrame = 15;
									scale = 100;
									imageX = 84;
									imageY = 51;
									break;
								}
								case 41: {
									imageFrame = 26;
									imageX = 74;
									imageY = 61;
									scale = 100;
									break;
								}
								case 46: {
									imageFrame = 9;
									imageX = 62;
									imageY = 37;
									scale = 100;
									break;
								}
								case 48: {
									imageFrame = 5;
									imageX = 69;
									imageY = 36;
									scale = 100;
									break;
								}
								case 49: {
									imageFrame = 28;
									imageX = 32;
									imageY = 82;
									scale = 100;
									break;
								}
								case 50: {
									imageX = 64;
									imageY = 66;
									imageFrame = 2;
									scale = 100;
									break;
								}
								default: {
									break;
								}
							}
							// Type 4 shows a fixed frame of the container sheet.
							if (StageScreen.levelType == 4) {
								Game.frames[111] = Game.frames[80];
								imageFrame = 38;
								imageX = 62;
								imageY = 44;
								scale = 100;
							}
							// Levels 5 and 28 draw their picture through previewSprite after the
							// buffer copy.
							if (StageScreen.levelIndex != 5 && StageScreen.levelIndex != 28 && Game.frames[111] != null) {
								if (scale == 100) {
									Game.frames[111].drawFrame(Game.graphics, imageFrame, imageX, imageY, 0);
								}
								else {
									Game.frames[111].drawFrame(Game.graphics, imageFrame, imageX, imageY, 0);
								}
							}
							StageScreen.needRedraw = false;
							StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SCREEN;
						}
						(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
						if (StageScreen.drawBackground) {
							drawHintIcon();
						}
						// Titles that wrap at 130 pixels scroll left one pixel per frame after 20
						// ticks and restart from x 128.
						Game.textBuffer = Game.getText(287 + StageScreen.levelIndex);
						if ((Game.lineBreaks = Game.frames[118].wrapText(Game.textBuffer, 130, 0))[0] == 1) {
							Game.drawString(118, 1, Game.textBuffer, 64, 22, 3);
						}
						else {
							if (StageScreen.animTick > 20) {
								StageScreen.textX = StageScreen.textX - 1;
							}
							if (StageScreen.textX < 2 - Game.lineBreaks[2] - 20) {
								StageScreen.textX = 128;
							}
							Game.setClipRect(2, 6, 126, 30);
							Game.drawString(118, 1, Game.textBuffer, StageScreen.textX, 22, 6);
							Game.setClipRect(0, 0, 128, 146);
						}
						// Black bars fadeSteps pixels tall at the top and bottom.
						Game.setColor(0);
						Game.fillRectAt(0, 0, 128, StageScreen.fadeSteps);
						Game.fillRectAt(0, 146 - StageScreen.fadeSteps, 128, StageScreen.fadeSteps);
						if (StageScreen.descriptionLines > 4) {
							// Thumb position is 83 + shown*30/descriptionLines. With 8 of 10 lines shown
							// it is 83 + 24 = 107.
							if (StageScreen.scrollOffset >= 0 && StageScreen.scrollOffset + 4 + 1 < StageScreen.descriptionLines || StageScreen.scrollOffset > 0 && StageScreen.scrollOffset < StageScreen.descriptionLines) {
								Game.frames[74].drawFrame(Game.graphics, 69, 126, 83, 0);
							}
							if (StageScreen.scrollOffset >= 0 && StageScreen.scrollOffset + 4 < StageScreen.descriptionLines && StageScreen.arrowSprite != null) {
								StageScreen.arrowSprite.draw();
							}
							if (StageScreen.scrollOffset > 0 && StageScreen.scrollOffset < StageScreen.descriptionLines && StageScreen.scrollSprite != null) {
								StageScreen.scrollSprite.draw();
							}
							int shownLines;
							// shownLines is 0 on the first page; otherwise it is the last line in
							// view, or all lines when the panel is near the end.
							if (StageScreen.scrollOffset > 0) {
								if (StageScreen.scrollOffset + 4 + 1 >= StageScreen.descriptionLines) {
									shownLines = StageScreen.descriptionLines;
								}
								else {
									shownLines = StageScreen.scrollOffset + 4;
								}
							}
							else {
								shownLines = 0;
							}
							if (StageScreen.scrollOffset >= 0 && StageScreen.scrollOffset + 4 + 1 < StageScreen.descriptionLines || StageScreen.scrollOffset > 0 && StageScreen.scrollOffset < StageScreen.descriptionLines) {
								Game.frames[74].drawFrame(Game.graphics, 70, 126, 83 + shownLines * 30 / StageScreen.descriptionLines, 0);
							}
						}
						if (StageScreen.levelIndex == 5 || StageScreen.levelIndex == 28) {
							StageScreen.previewSprite.draw();
						}
						// The hint label alternates between two texts, switching every 5 seconds.
						if (StageScreen.hintAvailable) {
							Game.frames[117].setPalette(0);
							if (System.currentTimeMillis() - StageScreen.lastBlinkTime < 5000L) {
								Game.drawBoxedString(117, Game.frames[117].getPalette(), (StageScreen.blinkToggle == 0) ? Game.getText(463) : Game.getText(457), 64, 139, 1, 85, 7);
							}
							else {
								StageScreen.blinkToggle = ((StageScreen.blinkToggle == 0) ? 1 : 0);
								StageScreen.lastBlinkTime = System.currentTimeMillis();
							}
						}
						else {
							Game.frames[117].setPalette(0);
							Game.drawBoxedString(117, Game.frames[117].getPalette(), Game.getText(457), 64, 139, 1, 85, 7);
						}
					}
					if (StageScreen.fadeSteps == 0) {
						drawSoftKeys();
					}
				}
				if (StageScreen.subPhase != 0) {
					drawMenu();
					(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
					return;
				}
				if (StageScreen.pendingRedraw && StageScreen.footerSprite != null) {
					StageScreen.pendingRedraw = false;
					return;
				}
				break;
			}
			case 5: {
				drawHeader();
				drawSoftKeys();
				int titleText = 150;
				int imageId = -1;
				int imageFrame = -1;
				int imageX = 20;
				int imageY = 60;
				// The help page's title, picture and texts are chosen by level type.
				if (StageScreen.needRedraw || (StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0) {
					switch (StageScreen.levelType) {
						case 2: {
							titleText = 159;
							imageId = 85;
							imageFrame = 93;
							imageX = 64;
							imageY = 75;
							drawHelpText(157, 64, 52, 4);
							break;
						}
						case 4: {
							titleText = 155;
							imageId = 80;
							imageFrame = 91;
							imageX = 20;
							imageY = 31;
							drawHelpText(153, 64, 50, 4);
							break;
						}
						case 9: {
							titleText = 180;
							imageId = 88;
							imageFrame = 27;
							imageX = 30;
							imageY = 96;
							drawHelpText(178, 64, 69, 8);
							break;
						}
						case 18: {
							titleText = 162;
							imageId = 84;
							imageFrame = 31;
							imageX = 21;
							imageY = 79;
							drawHelpText(160, 64, 53, 2);
							break;
						}
						default: {
							break;
						}
					}
					Game.frames[74].drawFrame(Game.graphics, 72 + StageScreen.tileOffset, 0, 4, 0);
					Game.drawString(118, 2, Game.getText(titleText), 64, 22, 3);
					if (imageId != -1 && Game.frames[imageId] != null) {
						Game.frames[imageId].drawFrame(Game.graphics, imageFrame, imageX, imageY, 0);
					}
					StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SCREEN;
					StageScreen.needRedraw = false;
				}
				(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
				Game.drawBoxedString(117, 0, Game.getText(147), 64, 139, 1, 85, 7);
				return;
			}
			case 6: {
				if (StageScreen.levelEnded) {
					drawHeader();
				}
				// Types outside this list copy the buffer to the screen here. Types 1, 4, 9, 17
				// and 18 draw their fixed parts into the buffer first and copy it themselves.
				if (StageScreen.levelType != 1 && StageScreen.levelType != 4 && StageScreen.levelType != 11 && StageScreen.levelType != 2 && StageScreen.levelType != 15 && StageScreen.levelType != 14 && StageScreen.levelType != 9 && StageScreen.levelType != 17 && StageScreen.levelType != 19 && StageScreen.levelType != 18) {
					(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
					StageScreen.needRedraw = false;
				}
				if (StageScreen.subPhase == 0) {
					if ((StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0) {
						// A screen repaint also repaints the hint badge.
						StageScreen.dirtyFlags |= StageScreen.DIRTY_HINT_BADGE;
					}
					switch (StageScreen.levelType) {
						case 1: {
							int imageX = 64;
							int imageY = 71;
							int imageFrame = 0;
							// Type 1 redraws the pad area and the level picture into the buffer
							// only when they are dirty.
							if (StageScreen.needRedraw || (StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0) {
								Game.setClipRect(0, 80, 128, 49);
								Game.frames[72].drawFrame(Game.graphics, 0, 64, 73, 0);
								Game.setClipRect(0, 0, 128, 146);
								Game.frames[76].drawFrame(Game.graphics, 2, 25, 83, 0);
								switch (StageScreen.levelIndex) {
									case 0: {
										imageX = 71;
										Game.frames[74].drawFrame(Game.graphics, 0, 71, 69, 0);
										imageY = 45;
										break;
									}
									case 4: {
										imageX = 54;
										imageY = 21;
										imageFrame = 16;
										break;
									}
									case 9: {
										imageX = 64;
										imageY = 59;
										imageFrame = 0;
										break;
									}
									case 14: {
										imageFrame = 0;
										imageX = 64;
										imageY = 51;
										break;
									}
									case 16: {
										imageX = 64;
										imageY = 46;
										break;
									}
									case 18: {
										imageX = 64;
										imageY = 29;
										imageFrame = 0;
										break;
									}
									case 23: {
										imageX = 58;
										imageY = 31;
										break;
									}
									case 34: {
										imageX = 58;
										imageY = 31;
										break;
									}
									case 37: {
										imageFrame = 25;
										imageX = 59;
										imageY = 30;
										break;
									}
									case 41: {
										imageFrame = 26;
										imageX = 74;
										imageY = 61;
										break;
									}
									case 48: {
										imageFrame = 5;
										imageX = 69;
										imageY = 36;
										break;
									}
									case 50: {
										imageX = 64;
										imageY = 66;
										imageFrame = 2;
										break;
									}
									default: {
										break;
									}
								}
								if (Game.frames[111] != null) {
									Game.frames[111].drawFrame(Game.graphics, imageFrame, imageX, imageY, 0);
								}
								StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SCREEN;
								StageScreen.needRedraw = false;
							}
							(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
							// The selected cell is highlighted. Cells are 35 pixels apart in rows
							// at y 83 and 118, and the marker alternates frames 18 and 19 every
							// 256 ms.
							if (StageScreen.selectedIndex >= 0 && StageScreen.selectedIndex < 10) {
								Game.frames[76].setPalette(1);
								Game.frames[76].drawFrame(Game.graphics, 3 + StageScreen.selectedIndex, 25, 83, 0);
								if ((System.currentTimeMillis() & 0x100L) != 0x0L) {
									if (StageScreen.selectedIndex < 5) {
										Game.frames[76].drawFrame(Game.graphics, 18, 25 + StageScreen.selectedIndex * 35, 83, 0);
									}
									else {
										Game.frames[76].drawFrame(Game.graphics, 18, 25 + (StageScreen.selectedIndex - 5) * 35, 118, 0);
									}
								}
								else if (StageScreen.selectedIndex < 5) {
									Game.frames[76].drawFrame(Game.graphics, 19, 25 + StageScreen.selectedIndex * 35, 83, 0);
								}
								else {
									Game.frames[76].drawFrame(Game.graphics, 19, 25 + (StageScreen.selectedIndex - 5) * 35, 118, 0);
								}
							}
							Game.frames[76].setPalette(0);
							// Selecting cell 10 switches the delete key from frame 0 to frame 1.
							if (StageScreen.selectedIndex == 10) {
								Game.frames[76].drawFrame(Game.graphics, 1, 106, 109, 0);
								if ((System.currentTimeMillis() & 0x100L) != 0x0L) {
									Game.frames[76].drawFrame(Game.graphics, 18, 25 + (StageScreen.selectedIndex - 5) * 35, 100, 0);
								}
								else {
									Game.frames[76].drawFrame(Game.graphics, 19, 25 + (StageScreen.selectedIndex - 5) * 35, 100, 0);
								}
							}
							else {
								Game.frames[76].drawFrame(Game.graphics, 0, 106, 109, 0);
							}
							Game.frames[116].setPalette(0);
							// Frame 45 is the input caret at caretX.
							Game.frames[116].drawFrame(Game.graphics, 45, StageScreen.caretX, 98, 0);
							switch (StageScreen.answerMode) {
								case 0: {
									if (StageScreen.digitCount != 0) {
										Game.frames[116].setPalette(0);
										// Mode 0 shows the number right-aligned, last digit at x
										// 86 and 5 pixels per digit, with leading zeros hidden;
										// 1205 fills x 71 to 86.
										if (StageScreen.digitValue / 100000 != 0) {
											Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digitValue % 1000000 / 100000, 61, 95, 0, 0, 0, 24);
										}
										if (StageScreen.digitValue / 100000 != 0 || StageScreen.digitValue / 10000 != 0) {
											Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digitValue % 100000 / 10000, 66, 95, 0, 0, 0, 24);
										}
										if (StageScreen.digitValue / 10000 != 0 || StageScreen.digitValue / 1000 != 0) {
											Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digitValue % 10000 / 1000, 71, 95, 0, 0, 0, 24);
										}
										if (StageScreen.digitValue / 1000 != 0 || StageScreen.digitValue / 100 != 0) {
											Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digitValue % 1000 / 100, 76, 95, 0, 0, 0, 24);
										}
										if (StageScreen.digitValue / 100 != 0 || StageScreen.digitValue / 10 != 0) {
											Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digitValue % 100 / 10, 81, 95, 0, 0, 0, 24);
										}
										Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digitValue % 10, 86, 95, 0, 0, 0, 24);
									}
									break;
								}
								case 1: {
									// Mode 1 shows HH:MM with the colon at x 64.
									Game.frames[116].setPalette(0);
									Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digits[0], 42, 95, 0, 0, 0, 24);
									Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digits[1], 52, 95, 0, 0, 0, 24);
									Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digits[2], 72, 95, 0, 0, 0, 24);
									Game.frames[116].drawFrameAligned(Game.graphics, 2 + StageScreen.digits[3], 82, 95, 0, 0, 0, 24);
									Game.frames[116].drawString(Game.graphics, ":", 64, 95, 3);
									break;
								}
								default: {
									break;
								}
							}
							break;
						}
						case 3: {
							switch (StageScreen.pieceGroupType) {
								case 0: {
									// Layout 0: each piece has picture frame i + 2 and a marker.
									// The cursor dips one pixel while confirm is held.
									Game.frames[81].drawFrame(Game.graphics, 1, 51, 58, 0);
									for (int i = 0; i < StageScreen.actorCount; ++i) {
										Game.frames[81].drawFrame(Game.graphics, i + 2, StageScreen.actors[i].worldX - 10 - 10, StageScreen.actors[i].worldY, 0);
										Game.frames[74].drawFrame(Game.graphics, 43, StageScreen.actors[i].worldX, StageScreen.actors[i].worldY, 0);
										if (i == StageScreen.activeIndex) {
											StageScreen.actors[i].sprite.draw();
										}
										if (i == StageScreen.selectIndex) {
											if (Game.getHeldKey() != 11 && Game.getHeldKey() != 5) {
												Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.actors[i].worldX - 4, StageScreen.actors[i].worldY + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0) - 3, 0);
											}
											else {
												Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.actors[i].worldX - 4, StageScreen.actors[i].worldY + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0) - 3 + 1, 0);
											}
										}
									}
									break;
								}
								case 1: {
									// Layout 1 is drawn only for level 24. The chosen piece uses
									// palette 1 and a highlighted label.
									if (StageScreen.levelIndex == 24) {
										for (int i = 0; i < StageScreen.actorCount; ++i) {
											if (i == StageScreen.activeIndex) {
												Game.frames[81].setPalette(1);
											}
											else {
												Game.frames[81].setPalette(0);
											}
											Game.frames[81].drawFrame(Game.graphics, 0, StageScreen.actors[i].worldX + 40, StageScreen.actors[i].worldY, 0);
											Game.frames[81].drawFrame(Game.graphics, 1, StageScreen.actors[i].worldX + 31, StageScreen.actors[i].worldY + 26, 0);
											if (i == StageScreen.activeIndex) {
												StageScreen.actors[i].sprite.draw();
											}
											if (StageScreen.activeIndex == i) {
												Game.drawString(118, 2, Game.getText(i + 4740), StageScreen.actors[i].worldX + 80 - 23, StageScreen.actors[i].worldY + 15 + 20, 3);
											}
											else {
												Game.drawString(118, 0, Game.getText(i + 4740), StageScreen.actors[i].worldX + 80 - 23, StageScreen.actors[i].worldY + 15 + 20, 3);
											}
											if (i == StageScreen.selectIndex) {
												if (Game.getHeldKey() != 11 && Game.getHeldKey() != 5) {
													Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.actors[i].worldX + 54, StageScreen.actors[i].worldY - 5 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0), 0);
												}
												else {
													Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.actors[i].worldX + 54, StageScreen.actors[i].worldY - 5 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0) - -2, 0);
												}
											}
										}
									}
									break;
								}
								case 2: {
									int firstLabel;
									// Layout 2 labels start at a level-specific text entry, one
									// entry per piece.
									if (StageScreen.levelIndex == 38) {
										firstLabel = 4732;
									}
									else if (StageScreen.levelIndex != 10) {
										if (StageScreen.levelIndex == 21) {
											firstLabel = 4743;
										}
										else if (StageScreen.levelIndex == 43) {
											firstLabel = 4753;
										}
										else if (StageScreen.levelIndex == 46) {
											firstLabel = 4746;
										}
										else if (StageScreen.levelIndex == 47) {
											firstLabel = 4750;
										}
										else {
											firstLabel = 4736;
										}
									}
									else {
										firstLabel = 4736;
									}
									for (int i = 0; i < StageScreen.actorCount; ++i) {
										// A piece is highlighted when it is chosen, or when the
										// pointer is over it with no overlay open.
										if (StageScreen.activeIndex != i && (!Actor.isPointerInRect(StageScreen.actors[i].worldX - 15, StageScreen.actors[i].worldY, 93, 20) || StageScreen.subPhase != 0)) {
											Game.frames[74].drawFrame(Game.graphics, 87, StageScreen.actors[i].worldX, StageScreen.actors[i].worldY, 0);
											Game.drawString(118, 0, Game.getText(firstLabel + i), StageScreen.actors[i].worldX + 21, StageScreen.actors[i].worldY + 15, 3);
										}
										else {
											Game.frames[74].drawFrame(Game.graphics, 88, StageScreen.actors[i].worldX, StageScreen.actors[i].worldY, 0);
											Game.drawString(118, 2, Game.getText(firstLabel + i), StageScreen.actors[i].worldX + 21, StageScreen.actors[i].worldY + 15, 3);
										}
									}
									if (Game.getHeldKey() != 11 && Game.getHeldKey() != 5) {
										Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.actors[StageScreen.selectIndex].worldX + 20, StageScreen.actors[StageScreen.selectIndex].worldY - 3 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0), 0);
										break;
									}
									Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.actors[StageScreen.selectIndex].worldX + 20, StageScreen.actors[StageScreen.selectIndex].worldY - 3 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0) - -2, 0);
									break;
								}
								default: {
									break;
								}
							}
							break;
						}
						case 4: {
							// Type 4: the fixed bases go into the buffer on a full redraw, while
							// the containers, amounts and cursor are drawn over the copy on every
							// frame.
							if (StageScreen.needRedraw) {
								Game.frames[80].drawFrame(Game.graphics, 136, GameData.jugPositions[0][0], 98, 0);
								Game.frames[80].drawFrame(Game.graphics, 136, GameData.jugPositions[1][0], 98, 0);
								Game.frames[80].drawFrame(Game.graphics, 136, GameData.jugPositions[2][0], 98, 0);
							}
							(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
							if (StageScreen.pouringJug != -1) {
								StageScreen.actors[StageScreen.pouringJug].sprite.draw();
								if (StageScreen.actors[StageScreen.pouringJug].sprite.isFinished()) {
									StageScreen.pouringJug = -1;
								}
							}
							// The pouring container is drawn by its sprite; the others use
							// drawAnimFrame with the size's animation and the amount as frame.
							if (StageScreen.pouringJug != 0) {
								StageScreen.actors[0].sprite.frames.drawAnimFrame(Game.graphics, StageScreen.jugSizes[0] - 1, StageScreen.jugAmounts[0], GameData.jugPositions[0][0], GameData.jugPositions[0][1], 0);
								Game.drawString(118, 0, "" + StageScreen.jugAmounts[0], GameData.jugPositions[0][0], GameData.jugPositions[0][1] + 5 + ((StageScreen.jugSizes[0] < 8) ? 3 : 0), 17);
							}
							if (StageScreen.pouringJug != 1) {
								StageScreen.actors[1].sprite.frames.drawAnimFrame(Game.graphics, StageScreen.jugSizes[1] - 1, StageScreen.jugAmounts[1], GameData.jugPositions[1][0], GameData.jugPositions[1][1], 0);
								Game.drawString(118, 0, "" + StageScreen.jugAmounts[1], GameData.jugPositions[1][0], GameData.jugPositions[1][1] + 5 + ((StageScreen.jugSizes[1] < 5) ? 3 : 0), 17);
							}
							if (StageScreen.pouringJug != 2) {
								StageScreen.actors[2].sprite.frames.drawAnimFrame(Game.graphics, StageScreen.jugSizes[2] - 1, StageScreen.jugAmounts[2], GameData.jugPositions[2][0], GameData.jugPositions[2][1], 0);
								Game.drawString(118, 0, "" + StageScreen.jugAmounts[2], GameData.jugPositions[2][0], GameData.jugPositions[2][1] + 5 + ((StageScreen.jugSizes[2] < 3) ? 3 : 0), 17);
							}
							if (StageScreen.needRedraw) {
								// Size labels such as 8L are drawn to the back buffer on a full
								// redraw.
								Game.drawString(Game.backGraphics, 118, 0, StageScreen.jugSizes[0] + "L", GameData.jugPositions[0][0], 118, 17);
								Game.drawString(Game.backGraphics, 118, 0, StageScreen.jugSizes[1] + "L", GameData.jugPositions[1][0], 118, 17);
								Game.drawString(Game.backGraphics, 118, 0, StageScreen.jugSizes[2] + "L", GameData.jugPositions[2][0], 118, 17);
							}
							drawMoveCounter(StageScreen.moveCount, 140, 65, 29);
							final int key;
							// The cursor under the chosen container bobs between 10 and 12 pixels
							// below y 118, and rests at 126 while confirm is held.
							if ((key = Game.getHeldKey()) != 11 && key != 5) {
								Game.frames[31].drawFrame(Game.graphics, 24, GameData.jugPositions[StageScreen.jugCursor][0], 118 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 12 : 10), 0);
							}
							else {
								Game.frames[31].drawFrame(Game.graphics, 24, GameData.jugPositions[StageScreen.jugCursor][0], 126, 0);
							}
							StageScreen.needRedraw = false;
							break;
						}
						case 9: {
							drawRiver();
							break;
						}
						case 17: {
							drawGroupRiver();
							break;
						}
						case 18: {
							drawSlide();
							break;
						}
						default: {
							break;
						}
					}
					if (StageScreen.drawBackground) {
						drawHintIcon();
					}
					// Footer tips rotate every five seconds.
					if (System.currentTimeMillis() - StageScreen.lastBlinkTime < 5000L) {
						final int palette = Game.frames[117].getPalette();
						Game.frames[117].setPalette(0);
						Game.drawBoxedString(117, Game.frames[117].getPalette(), Game.getText(457 + StageScreen.tipIndex), 64, 139, 1, 85, 7);
						Game.frames[117].setPalette(palette);
					}
					else {
						// Number of tips: 2, or 3 with the extra tip, or 5 for type 8.
						if (StageScreen.extraTip) {
							StageScreen.tipCount = 3;
						}
						else {
							StageScreen.tipCount = 2;
						}
						if (StageScreen.levelType == 8) {
							StageScreen.tipCount = 5;
						}
						// The tip index cycles modulo tipCount. With the five-tip limit of type
						// 8, tip 3 is skipped and replaced by 4.
						if ((StageScreen.tipIndex = (StageScreen.tipIndex + 1 + StageScreen.tipCount) % StageScreen.tipCount) == 3 && StageScreen.tipCount == 5) {
							StageScreen.tipIndex = 4;
						}
						StageScreen.lastBlinkTime = System.currentTimeMillis();
					}
					// Every 20 ticks the instruction area is redrawn in the back buffer.
					// Multi-line text shows one line at a time, in turn.
					if (StageScreen.animTick % 20 == 0) {
						Game.frames[117].setPalette(0);
						if (StageScreen.frameCount == 1) {
							Game.frames[74].drawFrame(Game.backGraphics, 72 + StageScreen.tileOffset, 0, 4, 0);
							Game.frames[117].drawWrappedText(Game.backGraphics, StageScreen.instructionText, Game.frames[117].wrapText(StageScreen.instructionText, 126, 0), 64, StageScreen.textY, 0, 999, 3);
						}
						else {
							Game.frames[74].drawFrame(Game.backGraphics, 72 + StageScreen.tileOffset, 0, 4, 0);
							Game.frames[117].drawWrappedText(Game.backGraphics, StageScreen.instructionText, Game.frames[117].wrapText(StageScreen.instructionText, 126, 0), 64, StageScreen.textY, StageScreen.frameIndex, 1, 3);
							if (++StageScreen.frameIndex >= StageScreen.frameCount) {
								StageScreen.frameIndex = 0;
							}
						}
					}
					// The submit icon shows only when an answer is ready and column 6 of
					// eventTable is 0.
					if (StageScreen.subPhase == 0 && StageScreen.drawFooter && GameData.eventTable[StageScreen.levelIndex][6] == 0 && StageScreen.pendingAction) {
						Game.frames[74].drawFrame(Game.graphics, 15, 4, 137, 0);
						if (StageScreen.showPortal && StageScreen.bonusSprite != null) {
							StageScreen.bonusSprite.draw();
						}
					}
					// Soft keys are drawn here only after returning from the loading screen.
					if (StageScreen.levelEnded) {
						drawSoftKeys();
					}
				}
				if (StageScreen.subPhase != 0) {
					drawMenu();
					(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
					return;
				}
				if (StageScreen.pendingRedraw && StageScreen.footerSprite != null) {
					StageScreen.pendingRedraw = false;
					return;
				}
				break;
			}
			case 8: {
				drawResult();
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Ends the level. On retry it restarts at the intro and keeps the resources. Otherwise it
	 * frees the level's images and puzzle objects, stores the hint level and the outcome in
	 * levelFlags, stores helpSeen, and chooses the next play state.
	 */
	public static void finishLevel() {
		Game.setSoftKeys(-1, -1, false);
		StageScreen.panelY = 85;
		StageScreen.panelTarget = 85;
		if (StageScreen.retryPending) {
			// Retry path: clears the answer, rewinds the result dialogs and requests the intro,
			// returning before anything is freed.
			StageScreen.pendingPhase = 3;
			StageScreen.frameCounter = 0;
			StageScreen.resultTicks = 0;
			StageScreen.digitValue = 0;
			StageScreen.digits = new int[4];
			StageScreen.digitCount = 0;
			StageScreen.retryPending = false;
			StageScreen.dialogActors[0].sprite.setAnimation(0, 1);
			StageScreen.dialogActors[0].sprite.setPosition(64, 51);
			StageScreen.dialogActors[1].sprite.setAnimation(1, 1);
			StageScreen.dialogActors[1].sprite.setPosition(64, 51);
			return;
		}
		// The clip is reset before the cached image and graphics are released.
		if (StageScreen.bufferGraphics != null) {
			StageScreen.bufferGraphics.setClip(0, 0, StageScreen.bufferImage.getWidth(), StageScreen.bufferImage.getHeight());
		}
		Sprite.freeImage(0);
		Sprite.freeGraphics(0);
		StageScreen.bufferGraphics = null;
		StageScreen.savedGraphics = null;
		StageScreen.bufferImage = null;
		StageScreen.resultTicks = 0;
		StageScreen.fadeSteps = 25;
		StageScreen.introSprite = null;
		StageScreen.cursorSprite = null;
		StageScreen.headerSprite = null;
		StageScreen.footerSprite = null;
		StageScreen.arrowSprite = null;
		StageScreen.scrollSprite = null;
		StageScreen.timerSprite = null;
		Game.clearKeys();
		Game.frames[111] = null;
		Game.frames[72] = null;
		Game.frames[116].clearCache();
		Game.frames[116].resetSpacing();
		Game.frames[117].clearCache();
		// Each type drops its pieces and the frames it loaded in step 21.
		switch (StageScreen.levelType) {
			case 1: {
				StageScreen.selectedIndex = 0;
				Game.frames[76] = null;
				if (StageScreen.knobSprite != null) {
					StageScreen.knobSprite = null;
				}
				break;
			}
			case 3: {
				for (int i = 0; i < StageScreen.actorCount; ++i) {
					StageScreen.actors[i] = null;
				}
				Game.frames[81] = null;
				Game.frames[88] = null;
				break;
			}
			case 4: {
				for (int i = 0; i < 3; ++i) {
					StageScreen.actors[i] = null;
				}
				StageScreen.tickCount = 0;
				Game.frames[80] = null;
				break;
			}
			case 9: {
				StageScreen.itemCursor = -1;
				StageScreen.carriedItem = -1;
				StageScreen.carrierX = StageScreen.carrierStartX;
				StageScreen.moving = false;
				StageScreen.carrierAtStart = true;
				StageScreen.locked = false;
				StageScreen.finishedPuzzle = false;
				StageScreen.tickCount = 0;
				StageScreen.unsafeFrames = 0;
				for (int i = 0; i < 5; ++i) {
					StageScreen.riverActors[i] = null;
				}
				for (int i = 0; i < StageScreen.itemsGone.length; ++i) {
					StageScreen.itemsGone[i] = 0;
				}
				for (int i = 0; i < StageScreen.itemsAcross.length; ++i) {
					StageScreen.itemsAcross[i] = 0;
				}
				Game.frames[88].dispose();
				for (int i = 0; i < 3; ++i) {
					StageScreen.warnMarks[i] = 0;
				}
				Game.frames[88] = null;
				break;
			}
			case 17: {
				StageScreen.cursorCell = -1;
				StageScreen.seatA = -1;
				StageScreen.seatB = -1;
				StageScreen.boxCarrierX = 160;
				StageScreen.moving = false;
				StageScreen.carrierAtStart = true;
				StageScreen.locked = false;
				StageScreen.finishedPuzzle = false;
				StageScreen.tickCount = 0;
				StageScreen.unsafeFrames = 0;
				for (int i = 0; i < 5; ++i) {
					StageScreen.riverActors[i] = null;
				}
				for (int i = 0; i < StageScreen.groupsGone.length; ++i) {
					StageScreen.groupsGone[i] = 0;
				}
				for (int i = 0; i < StageScreen.groupsAcross.length; ++i) {
					StageScreen.groupsAcross[i] = 0;
				}
				Game.frames[88].dispose();
				for (int i = 0; i < 3; ++i) {
					StageScreen.warnMarks[i] = 0;
				}
				Game.frames[88] = null;
				break;
			}
			case 18: {
				for (int i = 0; i < StageScreen.slotCount; ++i) {
					StageScreen.actors[i] = null;
				}
				Game.frames[84].dispose();
				Game.frames[84] = null;
				StageScreen.tickCount = 0;
				break;
			}
			default: {
				break;
			}
		}
		// In quick play that is not finished, the game switches to state 4 with nextState 6 and
		// activeTable set to colorTable.
		if (Game.quickPlay && !Game.quickPlayDone) {
			Game.activeTable = Game.colorTable;
			Game.nextState = 6;
			Game.setState(4);
		}
		Game.invalidate();
		// Clear the two low bits, then store the current hint level there.
		StageScreen.levelFlags[StageScreen.levelIndex] = StageScreen.levelFlags[StageScreen.levelIndex] - (StageScreen.levelFlags[StageScreen.levelIndex] &= 3);
		// With flags 6 and hintLevel 3: 6 - 2 = 4, then 4 | 3 = 7. The cleared and failed bits
		// survive.
		StageScreen.levelFlags[StageScreen.levelIndex] |= StageScreen.hintLevel;
		// Saved per level type, so the help page is skipped on later levels of the same type.
		StageScreen.helpSeenByType[StageScreen.levelType] = (StageScreen.helpSeen ? 1 : 0);
		if (StageScreen.quitRequested) {
			StageScreen.quitRequested = false;
		}
		if (StageScreen.lastWon) {
			// The cleared bit is set once, so levelsCleared counts only first clears.
			if ((StageScreen.levelFlags[StageScreen.levelIndex] & 0x4) == 0x0) {
				StageScreen.levelFlags[StageScreen.levelIndex] |= 4;
				++StageScreen.levelsCleared;
			}
			final int index = StageScreen.levelIndex;
			// These six levels give 5 coins and set autoFire on every win.
			if (index == 14 || index == 23 || index == 26 || index == 37 || index == 24 || index == 32) {
				StageScreen.coins += 5;
				Game.autoFire = true;
			}
			if (!Game.quickPlay) {
				// A first win outside quick play sets levelDone value 4 and cheatMode. Later wins
				// either just redraw when autoFire is set, or open play state 103 with an overlay
				// from a parent of type 105, and otherwise state 101.
				if ((StageScreen.levelDone[StageScreen.levelIndex] & 0x4) == 0x0) {
					StageScreen.levelDone[StageScreen.levelIndex] |= 4;
					Game.cheatMode = true;
					Game.invalidate();
				}
				else if (Game.autoFire) {
					Game.invalidate();
				}
				else {
					if (StageScreen.parentActor != null && StageScreen.parentActor.type == 105) {
						Game.setPlayState(103);
						Overlay.open(StageScreen.parentActor.params[7], StageScreen.parentActor.params[8], StageScreen.parentActor.params[16]);
						Overlay.source = StageScreen.parentActor;
					}
					if (Game.playState != 103) {
						Game.setPlayState(101);
					}
				}
			}
		}
		else {
			// A failure or quit sets the failed bit, and a return actor of type 105 gets flag
			// 0x100.
			Game.setPlayState(101);
			StageScreen.levelFlags[StageScreen.levelIndex] |= 8;
			if (StageScreen.returnActor != null && StageScreen.returnActor.type == 105) {
				StageScreen.returnActor.flags |= 0x100;
			}
		}
		Game.cheatCounter = 0;
	}

	static int getLevelFlags(final int index) {
		return StageScreen.levelFlags[index];
	}

	/**
	 * True when the index appears in noHintLevels. Such levels have no hints and restart without
	 * asking after a failure.
	 */
	private static boolean isSpecialLevel(final int index) {
		// Linear search through noHintLevels.
		for (int i = 0; i < GameData.noHintLevels.length; ++i) {
			if (index == GameData.noHintLevels[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a two-digit move count with its label, spreads the digits apart briefly after each
	 * move, and shows the out-of-moves notice.
	 */
	private static void drawMoveCounter(int count, final int unused, final int x, final int y) {
		// The label box goes to the back buffer only on a full redraw.
		if (StageScreen.needRedraw) {
			Game.frames[74].drawFrame(Game.backGraphics, 30, x, y, 0);
			Game.drawString(Game.backGraphics, 117, 0, Game.getText(140), x + 25 - 7, y + 9 - 1, 3);
		}
		// After a move, slideX goes 140, 180, is held at 200 and turns back to 160, 120, then 80,
		// which snaps to 100 and stops the animation.
		if (StageScreen.slideActive) {
			if (count > 99) {
				StageScreen.outOfMoves = true;
				StageScreen.slideActive = false;
			}
			else {
				if ((StageScreen.slideX += StageScreen.slideStep) < 100) {
					StageScreen.slideX = 100;
					StageScreen.slideStep = 40;
					StageScreen.slideActive = false;
				}
				if (StageScreen.slideX > 200) {
					StageScreen.slideX = 200;
					StageScreen.slideStep = -40;
				}
			}
		}
		int digitX;
		// Types 9, 17 and 19 place the digits slightly differently.
		if (StageScreen.levelType != 19 && StageScreen.levelType != 17 && StageScreen.levelType != 9) {
			digitX = x + 25 - 5;
		}
		else {
			digitX = x + 25 + 4 - 10;
		}
		final int digitY = y + ((StageScreen.levelType != 19 && StageScreen.levelType != 17 && StageScreen.levelType != 9) ? 19 : 20);
		final int palette = Game.frames[118].getPalette();
		Game.frames[118].setPalette(2);
		if (count > 99) {
			count = 99;
		}
		// Tens and ones move apart by 2*slideX/100 pixels each: 2 at rest and 4 at the peak.
		// Counts above 99 show as 99.
		if (count > 9 && count <= 99) {
			Game.frames[118].drawFrame(Game.graphics, 2 + count / 10, digitX - 2 * StageScreen.slideX / 100 - 3, digitY, 0);
			final int shift = 2 * StageScreen.slideX / 100;
			digitX += shift;
		}
		Game.frames[118].drawFrame(Game.graphics, 2 + count % 10, digitX - 2, digitY, 0);
		Game.frames[118].setPalette(palette);
		// Drawn on every frame while the flag is set; the reset key clears it.
		if (StageScreen.outOfMoves) {
			Game.drawBoxedString(118, 0, Game.getText(202), 64, 53, 1, 85, 7);
		}
	}

	// Formats a number with a space between groups of three digits; the sign is dropped.
	private static String formatNumber(final int value) {
		// Builds the string from the right: 1234567 gives 1 234 567, and 0 gives 0 because the
		// loop runs at least once.
		final String separator = " ";
		String result = "";
		int rest = value;
		if (value <= 0) {
			rest = -value;
		}
		int digitsInGroup = 0;
		do {
			if (digitsInGroup == 3) {
				result = separator + result;
				digitsInGroup = 0;
			}
			result = "" + rest % 10 + result;
			++digitsInGroup;
		} while ((rest /= 10) > 0);
		return result;
	}

	/**
	 * Logic for the quit confirmation (subPhase 1) and for hint pages 2..4. Directions toggle
	 * quitYesSelected, which means "yes, quit".
	 */
	private static void updateMenu() {
		// On entry, the quit dialog creates its yes and no sprites, while the hint pages load
		// frames[75] if needed and reset scrolling.
		if (Game.enterState) {
			Game.invalidate();
			if (StageScreen.subPhase != 1) {
				Game.setSoftKeys(2, -3, false);
			}
			switch (StageScreen.subPhase) {
				case 1: {
					StageScreen.transitioning = false;
					if (Game.yesSprite == null) {
						Game.yesSprite = new Sprite(Game.frames[0], 0, 0);
					}
					if (Game.noSprite == null) {
						Game.noSprite = new Sprite(Game.frames[0], 0, 0);
					}
					break;
				}
				case 2:
				case 3:
				case 4: {
					if (Game.frames[75] == null) {
						Game.openResource("/7");
						Game.frames[75] = Game.loadSprite(75, 1, true, false);
						Game.closeResource();
					}
					StageScreen.pendingRedraw = false;
					resetScroll();
					break;
				}
				default: {
					break;
				}
			}
			Game.enterState = false;
		}
		final int pressed = Game.findJustReleasedKey();
		if (Game.menuTouched) {
			Game.menuTouchSprite.update(Game.frameDelta);
		}
		// Input waits until the intro animation has finished.
		if (!StageScreen.transitioning) {
			if (StageScreen.subPhase == 2 || StageScreen.subPhase == 3 || StageScreen.subPhase == 4) {
				if (StageScreen.buttonShown && StageScreen.headerSprite != null) {
					StageScreen.headerSprite.update(Game.frameDelta);
				}
				updateHints();
				return;
			}
			// Either direction toggles the selected answer.
			if (Game.leftPressed() || Game.rightPressed()) {
				StageScreen.quitYesSelected = !StageScreen.quitYesSelected;
			}
			// No closes the dialog and forces a full redraw of the screen beneath.
			if (!StageScreen.quitYesSelected && (pressed == 11 || pressed == 5 || pressed == 18)) {
				StageScreen.subPhase = 0;
				StageScreen.hintPage = 0;
				Game.noTouched = false;
				Game.noSprite = null;
				Game.pointerTarget = null;
				Game.enterState = true;
				StageScreen.needRedraw = true;
			}
			// Yes ends the level through finishLevel, which records a failure unless lastWon is
			// set.
			if (StageScreen.quitYesSelected && (pressed == 11 || pressed == 5 || pressed == 18)) {
				StageScreen.quitRequested = true;
				Game.yesTouched = false;
				Game.yesSprite = null;
				finishLevel();
				Game.pointerTarget = null;
				Game.enterState = true;
				StageScreen.subPhase = 0;
				Game.resumeSound();
				StageScreen.needRedraw = true;
			}
		}
	}

	/**
	 * Draws the overlay for subPhase 1 to 4 over a full-screen fill. On the entry frame only the
	 * fill is drawn, unless forceDraw requests the page.
	 */
	private static void drawMenu() {
		Game.setDrawColor(-1728053248);
		Game.fillRectWithColor(Game.graphics, 0, 0, 128, 146);
		if (Game.enterState && !StageScreen.forceDraw) {
			return;
		}
		if (StageScreen.forceDraw) {
			StageScreen.forceDraw = false;
		}
		int textId = -1;
		int boxId = -1;
		if (StageScreen.subPhase == 0) {
			Game.frames[0].drawFrame(Game.graphics, 16, 110, 146, 0);
		}
		if (Game.menuTouchSprite != null && Game.menuTouched) {
			Game.menuTouchSprite.draw();
		}
		// While transitioning, the intro animation replaces the dialog until it ends.
		if (StageScreen.transitioning) {
			StageScreen.introSprite.update(Game.frameDelta);
			StageScreen.introSprite.draw();
			if (StageScreen.introSprite.isFinished()) {
				StageScreen.transitioning = false;
			}
			return;
		}
		switch (StageScreen.subPhase) {
			case 1: {
				textId = 141;
				boxId = 142;
				StageScreen.scrollOffset = 0;
				break;
			}
			case 2:
			case 3:
			case 4: {
				// The first frame after hints open draws only the fill and clears buttonShown.
				if (StageScreen.buttonShown && StageScreen.headerSprite != null) {
					StageScreen.buttonShown = false;
					return;
				}
				Game.graphics = Game.backGraphics;
				Game.setDrawColor(-1728053248);
				Game.fillRectWithColor(Game.graphics, 0, 0, 128, 146);
				Game.frames[75].drawFrame(Game.graphics, 20, 0, 26, 0);
				// Arrows appear only when hints are bought: left after page 2, right before page 4
				// and not on a locked page.
				if (!StageScreen.hintLocked || StageScreen.hintLocked && StageScreen.coins == 0) {
					if (StageScreen.hintLevel > 0 && StageScreen.hintPage > 2) {
						if (Game.leftTouched && Game.leftTouchSprite != null) {
							Game.leftTouchSprite.draw();
						}
						else {
							Game.leftArrow.draw();
						}
					}
					if (StageScreen.hintLevel > 0 && StageScreen.hintPage < 4 && !StageScreen.hintLocked) {
						if (Game.rightTouched && Game.rightTouchSprite != null) {
							Game.rightTouchSprite.draw();
						}
						else {
							Game.rightArrow.draw();
						}
					}
				}
				// Locked page: with coins it offers to buy the hint; without coins it shows a
				// notice.
				if (StageScreen.hintLocked) {
					Game.frames[116].setLineSpacing(-2);
					if (StageScreen.coins > 0) {
						Game.drawString(118, 0, Game.getText(51), 64, 11, 3);
						Game.textBuffer = Game.getText(144);
						Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 128, 0);
						Game.frames[116].setPalette(0);
						Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 35, 0, 999, 17);
						Game.textBuffer = Game.getText(145);
						Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 128, 0);
						Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 56, 0, 999, 17);
						if (!StageScreen.buyNoSelected) {
							Game.frames[0].drawFrame(Game.graphics, ((System.currentTimeMillis() & 0x200L) != 0x0L) ? 151 : 150, 27, 86, 0);
						}
						else {
							Game.frames[0].drawFrame(Game.graphics, 150, 27, 86, 0);
						}
						if (Game.yesTouched && Game.yesSprite != null) {
							Game.yesSprite.draw();
						}
						if (StageScreen.buyNoSelected) {
							Game.frames[0].drawFrame(Game.graphics, ((System.currentTimeMillis() & 0x200L) != 0x0L) ? 153 : 152, 77, 86, 0);
						}
						else {
							Game.frames[0].drawFrame(Game.graphics, 152, 77, 86, 0);
						}
						Game.drawString(118, 0, Game.getText(0), 125, 148, 40);
						if (Game.noTouched && Game.noSprite != null) {
							Game.noSprite.draw();
						}
					}
					else {
						Game.drawString(118, 0, Game.getText(51), 64, 11, 3);
						Game.textBuffer = Game.getText(146);
						Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 128, 0);
						Game.frames[116].setPalette(0);
						Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 73, 0, 999, 3);
						Game.frames[74].drawFrame(Game.graphics, 11, 4, 137, 0);
					}
					Game.frames[116].setLineSpacing(-2);
					return;
				}
				// An unlocked page shows title 131 + page - 2 and text entry 4101 + levelIndex*12
				// + page - 2.
				if (StageScreen.hintLevel > 0 && StageScreen.subPhase != 0) {
					Game.drawString(118, 0, Game.getText(131 + (StageScreen.subPhase - 2)), 64, 11, 3);
					Game.textBuffer = Game.getText(4101 + StageScreen.levelIndex * 12 + (StageScreen.subPhase - 2));
					Game.frames[116].setPalette(0);
					Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 128, 0);
					Game.frames[116].setLineSpacing(-2);
					Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 80, 0, 999, 3);
					Game.frames[116].setLineSpacing(-2);
				}
				Game.frames[74].drawFrame(Game.graphics, 11, 4, 137, 0);
				return;
			}
			default: {
				break;
			}
		}
		if (boxId != -1) {
			Game.frames[0].drawFrame(Game.graphics, 142, 64, 73, 0);
		}
		if (textId != -1) {
			Game.textBuffer = Game.getText(141);
			Game.frames[117].setPalette(1);
			Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 120, 0);
			Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 57, 0, 999, 3);
		}
		// Quit dialog: the selected answer blinks between two frames every 512 ms.
		if (StageScreen.subPhase == 1) {
			if (StageScreen.quitYesSelected) {
				Game.frames[0].drawFrame(Game.graphics, ((System.currentTimeMillis() & 0x200L) != 0x0L) ? 151 : 150, 29, 72, 0);
			}
			else {
				Game.frames[0].drawFrame(Game.graphics, 150, 29, 72, 0);
			}
			if (Game.yesTouched && Game.yesSprite != null) {
				Game.yesSprite.draw();
			}
			if (!StageScreen.quitYesSelected) {
				Game.frames[0].drawFrame(Game.graphics, ((System.currentTimeMillis() & 0x200L) != 0x0L) ? 153 : 152, 73, 72, 0);
			}
			else {
				Game.frames[0].drawFrame(Game.graphics, 152, 73, 72, 0);
			}
			Game.drawString(118, 0, Game.getText(0), 125, 143, 40);
			if (Game.noTouched && Game.noSprite != null) {
				Game.noSprite.draw();
			}
		}
	}

	/**
	 * The header is drawn only on a full redraw: timeLimit as two digits and the coin count.
	 */
	private static void drawHeader() {
		if (StageScreen.needRedraw && Game.frames[74] != null) {
			Game.frames[74].drawFrame(Game.graphics, 95, 0, 1, 0);
			final StringBuffer buffer = new StringBuffer(Game.getText(122));
			buffer.append(" ");
			// 7 shows as 07, and 123 as 23.
			buffer.append((StageScreen.timeLimit < 10) ? 0 : (StageScreen.timeLimit / 10 % 10));
			buffer.append((StageScreen.timeLimit < 10) ? StageScreen.timeLimit : (StageScreen.timeLimit % 10));
			Game.drawString(118, 0, buffer.toString(), 30, 4, 17);
			Game.frames[74].drawFrame(Game.graphics, 17, 73, 1, 0);
			Game.frames[0].drawFrame(Game.graphics, 108, 83, 1, 0);
			Game.drawString(118, 2, "x " + StageScreen.coins, 118, 4, 24);
		}
	}

	private static void drawSoftKeys() {
		// Soft key art is drawn into the back buffer once per DIRTY_SOFT_KEYS request.
		if ((StageScreen.dirtyFlags & StageScreen.DIRTY_SOFT_KEYS) != 0x0) {
			final Graphics graphics = Game.graphics;
			Game.graphics = Game.backGraphics;
			if (Game.rightSoftLabel == -3) {
				Game.frames[0].drawFrame(Game.graphics, 16, 110, 146, 0);
				if (Game.menuTouchSprite != null && Game.menuTouched) {
					Game.menuTouchSprite.draw();
				}
			}
			if (Game.leftSoftLabel != 2 && Game.leftSoftLabel == 4) {
				Game.frames[74].drawFrame(Game.graphics, 13, 4, 137, 0);
			}
			StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SOFT_KEYS;
			Game.graphics = graphics;
		}
	}

	/**
	 * Draws the hint level badge into the buffer. hintLevel 0..3 pick frames 26..29.
	 */
	private static void drawHintIcon() {
		int frame = 26;
		if (StageScreen.needRedraw || (StageScreen.dirtyFlags & StageScreen.DIRTY_HINT_BADGE) != 0x0) {
			final Graphics graphics = Game.graphics;
			Game.graphics = Game.backGraphics;
			Game.frames[74].drawFrame(Game.graphics, 24, 1, 24, 0);
			if (StageScreen.hintLevel == 0) {
				frame = 26;
			}
			else if (StageScreen.hintLevel == 1) {
				frame = 27;
			}
			else if (StageScreen.hintLevel == 2) {
				frame = 28;
			}
			else if (StageScreen.hintLevel == 3) {
				frame = 29;
			}
			Game.frames[74].drawFrame(Game.graphics, frame, 1, 24, 0);
			StageScreen.dirtyFlags &= ~StageScreen.DIRTY_HINT_BADGE;
			Game.graphics = graphics;
		}
	}

	/**
	 * Resets the text scroll and the soft keys and requests a repaint.
	 */
	private static void resetScroll() {
		StageScreen.scrollOffset = 0;
		Game.setSoftKeys(-1, -3, false);
		Game.invalidate();
	}

	/**
	 * Logic for hint pages. hintPage 2..4 is the page, and page p needs hintLevel of at least
	 * p - 1. Key 19 returns to the phase saved in transitionPhase.
	 */
	private static void updateHints() {
		// Entering a page resets scrolling once.
		if (Game.enterState) {
			resetScroll();
			Game.enterState = false;
		}
		if (Game.leftArrow != null) {
			Game.leftArrow.setPosition(3, 8);
			Game.leftArrow.update(Game.frameDelta);
		}
		if (Game.rightArrow != null) {
			Game.rightArrow.setPosition(121, 8);
			Game.rightArrow.update(Game.frameDelta);
		}
		final int pressed = Game.findJustReleasedKey();
		if (Game.backTouched) {
			Game.backSprite.update(Game.frameDelta);
		}
		if (Game.leftTouched && Game.leftTouchSprite != null) {
			Game.leftTouchSprite.update(Game.frameDelta);
		}
		if (Game.rightTouched && Game.rightTouchSprite != null) {
			Game.rightTouchSprite.update(Game.frameDelta);
		}
		if (StageScreen.hintLocked) {
			// The next hint is locked: buy it with a coin or browse back.
			if ((pressed == 11 || pressed == 5 || pressed == 18) && StageScreen.coins > 0 && !StageScreen.buyNoSelected) {
				// Buying raises hintLevel, capped at 3, spends one coin and opens the page.
				if (StageScreen.coins > 0) {
					if (++StageScreen.hintLevel > 3) {
						StageScreen.hintLevel = 3;
					}
					--StageScreen.coins;
				}
				StageScreen.hintLocked = false;
				Game.yesTouched = false;
				Game.yesSprite = null;
				StageScreen.subPhase = StageScreen.hintPage;
				Game.enterState = true;
			}
			else if ((pressed == 10 || pressed == 3) && StageScreen.coins == 0) {
				StageScreen.hintLocked = false;
				if (StageScreen.hintLevel > -1 && StageScreen.hintPage > 2) {
					--StageScreen.hintPage;
				}
				if (StageScreen.hintLevel < StageScreen.hintPage + 1 - 2) {
					StageScreen.hintLocked = true;
				}
				else {
					StageScreen.subPhase = StageScreen.hintPage;
				}
				Game.leftTouched = false;
				Game.leftTouchSprite = null;
				Game.enterState = true;
				Game.pointerTarget = null;
				StageScreen.forceDraw = true;
			}
			else if ((pressed == 12 || pressed == 4) && StageScreen.coins == 0 && StageScreen.hintPage < 4) {
				StageScreen.hintLocked = false;
				if (StageScreen.hintLevel > 0 && StageScreen.hintPage <= 4) {
					++StageScreen.hintPage;
				}
				if (StageScreen.hintLevel < StageScreen.hintPage + 1 - 2) {
					StageScreen.hintLocked = true;
				}
				else {
					StageScreen.subPhase = StageScreen.hintPage;
				}
				Game.rightTouched = false;
				Game.rightTouchSprite = null;
				Game.enterState = true;
				Game.pointerTarget = null;
				StageScreen.forceDraw = true;
			}
			else if (pressed == 19 && StageScreen.coins == 0 || (pressed == 11 || pressed == 5 || pressed == 18) && StageScreen.coins > 0 && StageScreen.buyNoSelected) {
				StageScreen.hintLocked = false;
				Game.enterState = true;
				Game.pointerTarget = null;
				--StageScreen.hintPage;
				Game.noTouched = false;
				Game.noSprite = null;
				if (StageScreen.hintLevel == 0) {
					StageScreen.phase = StageScreen.transitionPhase;
					StageScreen.needRedraw = true;
					StageScreen.subPhase = 0;
					StageScreen.pendingRedraw = true;
					StageScreen.cursorSprite.setAnimation(4, -1);
				}
				Game.resumeSound();
			}
			// Direction keys also toggle the buy choice.
			if (pressed == 10 || pressed == 3 || pressed == 12 || pressed == 4) {
				StageScreen.buyNoSelected = !StageScreen.buyNoSelected;
			}
			// With coins left, the unlocked browsing below is skipped for this frame.
			if (StageScreen.coins > 0) {
				return;
			}
		}
		else if ((pressed == 10 || pressed == 3) && StageScreen.hintPage > 2) {
			if (StageScreen.hintLevel > -1 && StageScreen.hintPage > 2) {
				--StageScreen.hintPage;
			}
			if (StageScreen.hintLevel < StageScreen.hintPage + 1 - 2) {
				StageScreen.hintLocked = true;
			}
			else {
				StageScreen.subPhase = StageScreen.hintPage;
			}
			Game.leftTouched = false;
			Game.leftTouchSprite = null;
			Game.enterState = true;
			Game.pointerTarget = null;
			StageScreen.forceDraw = true;
		}
		else if ((pressed == 12 || pressed == 4) && StageScreen.hintPage < 4) {
			if (StageScreen.hintLevel > 0 && StageScreen.hintPage <= 4) {
				++StageScreen.hintPage;
			}
			if (StageScreen.hintLevel < StageScreen.hintPage + 1 - 2) {
				StageScreen.hintLocked = true;
			}
			else {
				StageScreen.subPhase = StageScreen.hintPage;
			}
			Game.rightTouched = false;
			Game.rightTouchSprite = null;
			Game.enterState = true;
			Game.pointerTarget = null;
			StageScreen.forceDraw = true;
			StageScreen.buyNoSelected = true;
		}
		// Back from an unlocked page returns to the phase saved in transitionPhase with a full
		// redraw.
		if (pressed == 19 && !StageScreen.hintLocked) {
			StageScreen.phase = StageScreen.transitionPhase;
			StageScreen.needRedraw = true;
			StageScreen.subPhase = 0;
			StageScreen.pendingRedraw = true;
			StageScreen.cursorSprite.setAnimation(4, -1);
			Game.backTouched = false;
			Game.backSprite = null;
			Game.pointerTarget = null;
			Game.enterState = true;
		}
	}

	/**
	 * Draws phase 8 in three states: the result page with the score, the retry question, or the
	 * explanation page.
	 */
	private static void drawResult() {
		// The result background is drawn into the buffer once.
		if (StageScreen.needRedraw) {
			StageScreen.needRedraw = false;
			StageScreen.savedGraphics = Game.graphics;
			Game.graphics = StageScreen.bufferGraphics;
			Game.frames[71].drawFrame(Game.graphics, 0, 0, 0, 0);
			Game.graphics = StageScreen.savedGraphics;
		}
		if (StageScreen.bufferImage != null) {
			Game.graphics.drawImage(StageScreen.bufferImage, 0, 0, 0);
		}
		if (!StageScreen.waitingInput) {
			if ((StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0) {
				final Graphics graphics = Game.graphics;
				Game.graphics = Game.backGraphics;
				// A win shows the award gained and the total score; a failure shows only its
				// dialog.
				if (StageScreen.lastWon) {
					StageScreen.buttonActors[0].sprite.draw();
					StageScreen.dialogActors[0].sprite.draw();
					final int palette = Game.frames[118].getPalette();
					final int labelPalette = Game.frames[118].getPalette();
					Game.frames[118].setPalette(1);
					Game.frames[118].drawString(Game.graphics, Game.getText(204), 12, 88, 6);
					Game.frames[118].drawString(Game.graphics, Game.getText(205), 12, 98, 6);
					Game.frames[118].setPalette(labelPalette);
					Game.frames[118].drawString(Game.graphics, "" + StageScreen.lastGain, 101, 88, 10);
					Game.frames[118].drawString(Game.graphics, "" + formatNumber(StageScreen.totalScore), 101, 98, 10);
					Game.frames[118].setPalette(palette);
				}
				else {
					StageScreen.buttonActors[1].sprite.draw();
					StageScreen.dialogActors[1].sprite.draw();
				}
				Game.frames[74].drawFrame(Game.graphics, 109, 4, 137, 0);
				if (StageScreen.showOverlay && StageScreen.overlaySprite != null) {
					StageScreen.overlaySprite.draw();
				}
				StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SCREEN;
				Game.graphics = graphics;
			}
			// A prompt blinks every 512 ms in both outcomes.
			if ((System.currentTimeMillis() & 0x200L) != 0x0L && (StageScreen.lastWon || !StageScreen.lastWon)) {
				Game.drawString(117, 2, Game.getText(38), 64, 144, 33);
			}
		}
		else if (StageScreen.retryPrompt) {
			// Retry question: the selected answer blinks by frame count, three frames on and three
			// off.
			Game.frames[0].drawFrame(Game.graphics, 142, 64, 73, 0);
			Game.textBuffer = Game.getText(99);
			Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, Game.getCanvasWidth() / 2, 0);
			Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 56, 0, 999, 3);
			if (StageScreen.retryYesSelected) {
				Game.frames[0].drawFrame(Game.graphics, (Game.frameCount % 6 < 3) ? 151 : 150, 29, 72, 0);
			}
			else {
				Game.frames[0].drawFrame(Game.graphics, 150, 29, 72, 0);
			}
			if (!StageScreen.retryYesSelected) {
				Game.frames[0].drawFrame(Game.graphics, (Game.frameCount % 6 < 3) ? 153 : 152, 73, 72, 0);
			}
			else {
				Game.frames[0].drawFrame(Game.graphics, 152, 73, 72, 0);
			}
			if (Game.noTouched && Game.noSprite != null) {
				Game.noSprite.draw();
			}
			Game.drawString(118, 0, Game.getText(0), 125, 143, 40);
		}
		else {
			if ((StageScreen.dirtyFlags & StageScreen.DIRTY_SCREEN) != 0x0) {
				final Graphics graphics = Game.graphics;
				Game.graphics = Game.backGraphics;
				if (Game.frames[0] != null) {
					Game.frames[0].drawFrame(Game.graphics, 143, 64, 73, 0);
				}
				int titleText;
				// A win uses the level's text entries +8 and +9; a failure uses +10 and +11.
				if (StageScreen.lastWon) {
					titleText = 4104 + StageScreen.levelIndex * 12;
					Game.textBuffer = Game.getText(4105 + StageScreen.levelIndex * 12);
				}
				else {
					titleText = 4106 + StageScreen.levelIndex * 12;
					Game.textBuffer = Game.getText(4107 + StageScreen.levelIndex * 12);
				}
				Game.frames[118].drawString(Game.graphics, Game.getText(titleText), 64, 3, 17);
				final int top = 3 + Game.frames[118].getFontHeight() + Game.frames[118].getLineSpacing();
				if (StageScreen.lastWon) {
					int imageId = -1;
					int leftFrame = -1;
					int rightFrame = -1;
					// Only levels 0 and 48 add pictures here.
					switch (StageScreen.levelIndex) {
						case 0: {
							imageId = 111;
							leftFrame = 1;
							rightFrame = 2;
							break;
						}
						case 48: {
							imageId = 111;
							leftFrame = 13;
							break;
						}
						default: {
							break;
						}
					}
					Game.lineBreaks = Game.frames[118].wrapText(Game.textBuffer, 128, 0);
					if (imageId != -1 && leftFrame != -1) {
						int scale = 100;
						if (Game.frames[imageId] != null) {
							if (StageScreen.levelIndex == 20) {
								scale = 100;
							}
							int imageY = top - scale * 0 / 100 + 85;
							int rightX = 0;
							int leftX;
							if (rightFrame == -1) {
								leftX = 64 - scale * 0 / 100 - scale * 0 / 100;
							}
							else {
								leftX = 32 - scale * 0 / 100 - scale * 0 / 100;
								rightX = 96 - scale * 0 / 100 - scale * 0 / 100;
							}
							if (StageScreen.levelIndex == 7) {
								scale = 50;
								leftX += 62;
								imageY += 15;
							}
							if (StageScreen.levelIndex == 45) {
								scale = 80;
								leftX += 14;
								rightX += 14;
								imageY += 15;
							}
							if (StageScreen.levelIndex == 44) {
								scale = 80;
							}
							if (StageScreen.levelIndex == 29) {
								scale = 80;
							}
							if (StageScreen.levelIndex == 52) {
								scale = 80;
								imageY += 15;
							}
							if (leftFrame != -1) {
								if (scale == 100) {
									Game.frames[imageId].drawFrame(Game.graphics, leftFrame, leftX, imageY, 0);
								}
								else {
									Game.frames[imageId].drawFrame(Game.graphics, leftFrame, leftX, imageY, 0);
								}
							}
							if (rightFrame != -1) {
								if (scale == 100) {
									Game.frames[imageId].drawFrame(Game.graphics, rightFrame, rightX, imageY, 0);
								}
								else {
									Game.frames[imageId].drawFrame(Game.graphics, rightFrame, rightX, imageY, 0);
								}
							}
						}
					}
					Game.frames[118].setPalette(0);
					int textOffset = 0;
					switch (StageScreen.levelIndex) {
						case 0: {
							textOffset = 0;
							break;
						}
						case 16: {
							textOffset = 22;
							break;
						}
						case 18: {
							textOffset = 24;
							break;
						}
						case 19: {
							textOffset = 20;
							break;
						}
						case 23:
						case 34: {
							textOffset = 30;
							break;
						}
						case 36: {
							textOffset = 38;
							break;
						}
						case 38: {
							textOffset = 15;
							break;
						}
						case 48: {
							textOffset = 0;
							break;
						}
						case 50: {
							textOffset = 22;
							break;
						}
						default: {
							break;
						}
					}
					if (StageScreen.levelType == 4) {
						textOffset = 15;
					}
					Game.frames[118].setPalette(2);
					Game.frames[118].setLineSpacing(0);
					// Without a picture, the text is centred at y 73 with one pixel less line
					// spacing.
					if (leftFrame == -1 && rightFrame == -1) {
						final int spacing = Game.frames[118].getLineSpacing();
						Game.frames[118].setLineSpacing(spacing - 1);
						Game.frames[118].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 73, 0, 999, 3);
						Game.frames[118].setLineSpacing(spacing);
					}
					else {
						Game.frames[118].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, textOffset + 55, 0, 999, 3);
					}
				}
				else {
					Game.lineBreaks = Game.frames[118].wrapText(Game.textBuffer, 85, 0);
					Game.frames[118].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 73, 0, 999, 3);
				}
				StageScreen.dirtyFlags &= ~StageScreen.DIRTY_SCREEN;
				Game.graphics = graphics;
			}
			// The prompt appears after 4 ticks.
			if ((System.currentTimeMillis() & 0x200L) != 0x0L && StageScreen.resultTicks > 4) {
				Game.drawString(117, 2, Game.getText(38), 64, 150, 33);
			}
		}
		// The menu soft key is drawn outside the retry question.
		if (Game.rightSoftLabel == -3 && !StageScreen.retryPrompt) {
			Game.frames[0].drawFrame(Game.graphics, 16, 110, 146, 0);
			if (Game.menuTouchSprite != null && Game.menuTouched) {
				Game.menuTouchSprite.draw();
			}
		}
	}

	private static void resetSelection() {
		StageScreen.activeIndex = -1;
		StageScreen.pendingAction = false;
		StageScreen.selectIndex = 0;
	}

	/**
	 * Refills the first container, empties the others, lowers all of them to y 88, and clears the
	 * move count and the current choices.
	 */
	private static void resetPour() {
		StageScreen.jugAmounts[0] = GameData.jugCapacities[StageScreen.jugSet][0];
		StageScreen.jugAmounts[1] = 0;
		StageScreen.jugAmounts[2] = 0;
		StageScreen.pickedJug = -1;
		StageScreen.moveCount = 0;
		if (StageScreen.dragFrom != -1) {
			GameData.jugPositions[StageScreen.dragFrom][1] = 88;
			StageScreen.dragFrom = -1;
		}
		for (int i = 0; i < 3; ++i) {
			GameData.jugPositions[i][1] = 88;
		}
		StageScreen.pendingAction = false;
	}

	/**
	 * Returns type 9 to its starting state with all items on the start bank and no warnings.
	 */
	private static void resetRiver() {
		StageScreen.outOfMoves = false;
		StageScreen.itemCursor = 0;
		StageScreen.itemLoaded = false;
		StageScreen.carriedItem = -1;
		StageScreen.carrierX = StageScreen.carrierStartX;
		StageScreen.moving = false;
		StageScreen.carrierAtStart = true;
		StageScreen.finishedPuzzle = false;
		StageScreen.locked = false;
		StageScreen.pendingAction = false;
		StageScreen.carrierTrips = 0;
		for (int i = 0; i < StageScreen.itemsGone.length; ++i) {
			StageScreen.itemsGone[i] = 0;
		}
		for (int i = 0; i < StageScreen.itemsAcross.length; ++i) {
			StageScreen.itemsAcross[i] = 0;
		}
		for (int i = 0; i < 3; ++i) {
			StageScreen.warnMarks[i] = 0;
		}
	}

	/**
	 * Draws the type 9 river: the background into the buffer on a full redraw, then the carrier,
	 * the side icon, items on both banks with their warnings, the counter and the cargo.
	 */
	private static void drawRiver() {
		if (StageScreen.needRedraw) {
			Game.frames[88].drawFrame(Game.graphics, 14, StageScreen.riverX, StageScreen.riverY, 0);
		}
		(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
		// While locked, the carrier is shown by animated sprite 2 at the far bank.
		if (!StageScreen.locked) {
			Game.frames[88].drawFrame(Game.graphics, 3, StageScreen.carrierX, StageScreen.carrierY, 0);
		}
		else {
			StageScreen.riverActors[2].sprite.setPosition(StageScreen.carrierFarX, StageScreen.carrierFarY);
			StageScreen.riverActors[2].sprite.draw();
		}
		// Side icon 85 while the carrier is across and 83 otherwise; it is hidden after a failure.
		int icon = 83;
		if (!StageScreen.finishedPuzzle) {
			if (StageScreen.carriedItem != -1 && StageScreen.carrierAtStart) {
				icon = 83;
			}
			else if (!StageScreen.carrierAtStart) {
				icon = 85;
			}
			Game.frames[74].drawFrame(Game.graphics, icon, StageScreen.sideIconX, StageScreen.sideIconY, 0);
		}
		for (int i = 0; i < 3; ++i) {
			Game.setColor(0);
			if (StageScreen.itemsGone[i] == 0) {
				// Mark 3 is set only on items 1 and 2, using sprites 0 and 1, and mark 8 only on
				// items 0 and 1, using sprites 3 and 4. Otherwise the code draws frame i plus the
				// mark, so mark 5 on item 1 gives frame 6.
				if (StageScreen.warnMarks[i] != 0 && StageScreen.warnMarks[i] != 5) {
					if (StageScreen.warnMarks[i] == 3) {
						StageScreen.riverActors[i - 1].sprite.setPosition(StageScreen.startBankX, StageScreen.bankTopY + i * StageScreen.rowSpacing);
						StageScreen.riverActors[i - 1].sprite.draw();
					}
					else if (StageScreen.warnMarks[i] == 8) {
						StageScreen.riverActors[i + 3].sprite.setPosition(StageScreen.startBankX, StageScreen.bankTopY + i * StageScreen.rowSpacing);
						StageScreen.riverActors[i + 3].sprite.draw();
					}
				}
				else {
					Game.frames[88].drawFrame(Game.graphics, i + 0 + StageScreen.warnMarks[i], StageScreen.startBankX, StageScreen.bankTopY + i * StageScreen.rowSpacing, 0);
				}
				if (i == StageScreen.itemCursor && !StageScreen.finishedPuzzle) {
					Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.startBankX + 10, StageScreen.bankTopY + i * StageScreen.rowSpacing + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0), 0);
				}
			}
			if (StageScreen.itemsAcross[i] != 0) {
				if (StageScreen.warnMarks[i] != 0 && StageScreen.warnMarks[i] != 5) {
					if (StageScreen.warnMarks[i] == 3) {
						StageScreen.riverActors[i - 1].sprite.setPosition(StageScreen.farBankX, StageScreen.bankTopY + i * StageScreen.rowSpacing);
						StageScreen.riverActors[i - 1].sprite.draw();
					}
					else if (StageScreen.warnMarks[i] == 8) {
						StageScreen.riverActors[i + 3].sprite.setPosition(StageScreen.farBankX, StageScreen.bankTopY + i * StageScreen.rowSpacing);
						StageScreen.riverActors[i + 3].sprite.draw();
					}
				}
				else {
					Game.frames[88].drawFrame(Game.graphics, i + 0 + StageScreen.warnMarks[i], StageScreen.farBankX, StageScreen.bankTopY + i * StageScreen.rowSpacing, 0);
				}
				if (i == StageScreen.itemCursor && !StageScreen.finishedPuzzle) {
					Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.farBankX + 10, StageScreen.bankTopY + i * StageScreen.rowSpacing + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0), 0);
				}
			}
		}
		drawMoveCounter(StageScreen.carrierTrips, 140, 73, 27);
		// The cargo rides at cargoDx, cargoDy on the carrier, 10 pixels higher for items other
		// than 0.
		if (StageScreen.carriedItem != -1) {
			Game.frames[88].drawFrame(Game.graphics, 0 + StageScreen.carriedItem, StageScreen.carrierX + StageScreen.cargoDx, StageScreen.carrierY + StageScreen.cargoDy + ((StageScreen.carriedItem == 0) ? 0 : -10), 0);
		}
		// Text 201 marks a failed crossing.
		if (StageScreen.finishedPuzzle) {
			Game.frames[118].drawString(Game.graphics, Game.getText(201), StageScreen.failTextX, StageScreen.failTextY, 3);
		}
		StageScreen.needRedraw = false;
	}

	/**
	 * Puts every slot back to its starting value and position, finds the gap again, and clears the
	 * move count and the choices.
	 */
	private static void resetSlide() {
		for (int i = 0; i < StageScreen.slotCount; ++i) {
			StageScreen.actors[i].worldX = StageScreen.slotStartX + StageScreen.slotSpacing * i;
			StageScreen.actors[i].worldY = 86;
			StageScreen.actors[i].slot = i;
			StageScreen.actors[i].type = GameData.slideStarts[StageScreen.levelPattern][i];
			if (StageScreen.actors[i].type == 0) {
				StageScreen.emptySlot = i;
			}
			StageScreen.actors[i].mode = 0;
			if (StageScreen.actors[i].type != 0) {
				StageScreen.actors[i].sprite.setAnimation(0, -1);
				StageScreen.actors[i].sprite.setPosition(StageScreen.actors[i].worldX, StageScreen.actors[i].worldY);
			}
		}
		StageScreen.pickedActor = -1;
		StageScreen.cursorSlot = 0;
		StageScreen.moveDelta = 0;
		StageScreen.pendingAction = false;
		StageScreen.slideMoves = 0;
	}

	/**
	 * Draws type 18: the goal pattern goes into the buffer on a full redraw, with frame 30 for the
	 * gap and frame 29 in palette value - 1 for the others; then the pieces, the cursor and the
	 * counter.
	 */
	private static void drawSlide() {
		if (StageScreen.needRedraw) {
			for (int i = 0; i < StageScreen.slotCount; ++i) {
				if (GameData.slideGoals[StageScreen.levelPattern][i] == 0) {
					StageScreen.actors[i].sprite.frames.setPalette(0);
					StageScreen.actors[i].sprite.frames.drawFrame(Game.graphics, 30, StageScreen.actors[i].worldX, StageScreen.actors[i].worldY + 7, 0);
				}
				else {
					if (GameData.slideGoals[StageScreen.levelPattern][i] == 1) {
						StageScreen.actors[i].sprite.frames.setPalette(0);
					}
					else if (GameData.slideGoals[StageScreen.levelPattern][i] == 2) {
						StageScreen.actors[i].sprite.frames.setPalette(1);
					}
					else if (GameData.slideGoals[StageScreen.levelPattern][i] == 3) {
						StageScreen.actors[i].sprite.frames.setPalette(2);
					}
					else if (GameData.slideGoals[StageScreen.levelPattern][i] == 4) {
						StageScreen.actors[i].sprite.frames.setPalette(3);
					}
					else if (GameData.slideGoals[StageScreen.levelPattern][i] == 5) {
						StageScreen.actors[i].sprite.frames.setPalette(4);
					}
					else if (GameData.slideGoals[StageScreen.levelPattern][i] == 6) {
						StageScreen.actors[i].sprite.frames.setPalette(5);
					}
					StageScreen.actors[i].sprite.frames.drawFrame(Game.graphics, 29, StageScreen.actors[i].worldX - 2, StageScreen.actors[i].worldY + 7, 0);
				}
			}
		}
		(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
		// Each piece uses palette type - 1.
		for (int i = 0; i < StageScreen.slotCount; ++i) {
			if (StageScreen.actors[i].type == 1) {
				StageScreen.actors[i].sprite.frames.setPalette(0);
			}
			else if (StageScreen.actors[i].type == 2) {
				StageScreen.actors[i].sprite.frames.setPalette(1);
			}
			else if (StageScreen.actors[i].type == 3) {
				StageScreen.actors[i].sprite.frames.setPalette(2);
			}
			else if (StageScreen.actors[i].type == 4) {
				StageScreen.actors[i].sprite.frames.setPalette(3);
			}
			else if (StageScreen.actors[i].type == 5) {
				StageScreen.actors[i].sprite.frames.setPalette(4);
			}
			else if (StageScreen.actors[i].type == 6) {
				StageScreen.actors[i].sprite.frames.setPalette(5);
			}
			if (StageScreen.actors[i].type != 0) {
				StageScreen.actors[i].sprite.draw();
			}
			if (i == StageScreen.cursorSlot) {
				if (Game.getHeldKey() != 11 && Game.getHeldKey() != 5) {
					Game.frames[31].drawFrame(Game.graphics, 24, StageScreen.actors[i].worldX, StageScreen.actors[i].worldY + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 18 : 16), 0);
				}
				else {
					Game.frames[31].drawFrame(Game.graphics, 24, StageScreen.actors[i].worldX, StageScreen.actors[i].worldY + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 18 : 16) + -2, 0);
				}
			}
		}
		// A sliding piece takes its palette from slidingValue because its slot holds 0 during the
		// move.
		if (StageScreen.pickedActor != -1) {
			if (StageScreen.slidingValue == 1) {
				StageScreen.actors[StageScreen.pickedActor].sprite.frames.setPalette(0);
			}
			else if (StageScreen.slidingValue == 2) {
				StageScreen.actors[StageScreen.pickedActor].sprite.frames.setPalette(1);
			}
			else if (StageScreen.slidingValue == 3) {
				StageScreen.actors[StageScreen.pickedActor].sprite.frames.setPalette(2);
			}
			else if (StageScreen.slidingValue == 4) {
				StageScreen.actors[StageScreen.pickedActor].sprite.frames.setPalette(3);
			}
			else if (StageScreen.slidingValue == 5) {
				StageScreen.actors[StageScreen.pickedActor].sprite.frames.setPalette(4);
			}
			else if (StageScreen.slidingValue == 6) {
				StageScreen.actors[StageScreen.pickedActor].sprite.frames.setPalette(5);
			}
			StageScreen.actors[StageScreen.pickedActor].sprite.draw();
		}
		drawMoveCounter(StageScreen.slideMoves, 140, 73, 27);
		StageScreen.needRedraw = false;
	}

	/**
	 * Returns type 17 to its starting state with every cell on the start side and the box empty.
	 */
	private static void resetGroupRiver() {
		StageScreen.outOfMoves = false;
		StageScreen.cursorCell = 0;
		StageScreen.pendingAction = false;
		StageScreen.seatA = -1;
		StageScreen.seatB = -1;
		StageScreen.boxCarrierX = 40;
		StageScreen.boxTrips = 0;
		StageScreen.moving = false;
		StageScreen.carrierAtStart = true;
		StageScreen.finishedPuzzle = false;
		StageScreen.locked = false;
		for (int i = 0; i < StageScreen.groupsGone.length; ++i) {
			StageScreen.groupsGone[i] = 0;
		}
		for (int i = 0; i < StageScreen.groupsAcross.length; ++i) {
			StageScreen.groupsAcross[i] = 0;
		}
		for (int i = 0; i < 3; ++i) {
			StageScreen.warnMarks[i] = 0;
		}
	}

	/**
	 * Draws the type 17 puzzle. The two columns of three cells per side come from groupsGone and
	 * groupsAcross, as cell = column*3 + row.
	 */
	private static void drawGroupRiver() {
		if (StageScreen.needRedraw) {
			Game.frames[88].drawFrame(Game.graphics, 14, StageScreen.riverX, StageScreen.riverY, 0);
		}
		(Game.graphics = StageScreen.savedGraphics).drawImage(StageScreen.bufferImage, 0, 0, 0);
		// The box is drawn at its current x on every frame.
		Game.frames[88].drawFrame(Game.graphics, 13, StageScreen.boxCarrierX, StageScreen.boxCarrierY, 0);
		int icon = 83;
		if (!StageScreen.finishedPuzzle) {
			if (StageScreen.seatA == -1 && StageScreen.seatB == -1 || !StageScreen.carrierAtStart) {
				if (!StageScreen.carrierAtStart) {
					icon = 85;
				}
			}
			else {
				icon = 83;
			}
			Game.frames[74].drawFrame(Game.graphics, icon, StageScreen.sideIconX, StageScreen.sideIconY, 0);
		}
		// Column i is the group and row j the member, so the cell index is i*3 + j; columns are
		// shifted up by i pixels.
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 3; ++j) {
				Game.setColor(0);
				if (StageScreen.groupsGone[i * 3 + j] == 0) {
					// Warnings are drawn only on the unsafe side. With warnMarks[1] = 3 and
					// warnMarks[0] = 8, group 1 uses sprite 0 and group 0 sprite 3.
					if (StageScreen.warnMarks[i] != 0 && StageScreen.startUnsafe) {
						if (StageScreen.warnMarks[i] == 3 && StageScreen.startUnsafe) {
							StageScreen.riverActors[i - 1].sprite.setPosition(StageScreen.leftGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i);
							StageScreen.riverActors[i - 1].sprite.draw();
						}
						else if (StageScreen.warnMarks[i] == 5) {
							Game.frames[88].drawFrame(Game.graphics, i + 0 + StageScreen.warnMarks[i], StageScreen.leftGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i, 0);
						}
						else if (StageScreen.warnMarks[i] == 8 && StageScreen.startUnsafe) {
							StageScreen.riverActors[i + 3].sprite.setPosition(StageScreen.leftGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i);
							StageScreen.riverActors[i + 3].sprite.draw();
						}
					}
					else {
						Game.frames[88].drawFrame(Game.graphics, i + 0, StageScreen.leftGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i, 0);
					}
					if (i * 3 + j == StageScreen.cursorCell && !StageScreen.finishedPuzzle) {
						Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.leftGridX + i * StageScreen.cellSize + 10, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i + 19 - 22 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0), 0);
					}
				}
				if (StageScreen.groupsAcross[i * 3 + j] != 0) {
					if (StageScreen.warnMarks[i] != 0 && StageScreen.farUnsafe) {
						if (StageScreen.warnMarks[i] == 3 && StageScreen.farUnsafe) {
							StageScreen.riverActors[i - 1].sprite.setPosition(StageScreen.rightGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i);
							StageScreen.riverActors[i - 1].sprite.draw();
						}
						else if (StageScreen.warnMarks[i] == 5 && StageScreen.farUnsafe) {
							Game.frames[88].drawFrame(Game.graphics, i + 0 + StageScreen.warnMarks[i], StageScreen.rightGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i, 0);
						}
						else if (StageScreen.warnMarks[i] == 8 && StageScreen.farUnsafe) {
							StageScreen.riverActors[i + 3].sprite.setPosition(StageScreen.rightGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i);
							StageScreen.riverActors[i + 3].sprite.draw();
						}
					}
					else {
						Game.frames[88].drawFrame(Game.graphics, i + 0, StageScreen.rightGridX + 3 + i * StageScreen.cellSize, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i, 0);
					}
					if (i * 3 + j == StageScreen.cursorCell && !StageScreen.finishedPuzzle) {
						Game.frames[31].drawFrame(Game.graphics, 23, StageScreen.rightGridX + i * StageScreen.cellSize + 10, StageScreen.gridTopY + j * (StageScreen.cellSize + 8) + -i + 19 - 22 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 2 : 0), 0);
					}
				}
			}
		}
		drawMoveCounter(StageScreen.boxTrips, 140, 73, 27);
		// Seated passengers are drawn on the box with their group's frame, seat / 3.
		if (StageScreen.seatA != -1) {
			Game.frames[88].drawFrame(Game.graphics, 0 + StageScreen.seatA / 3, StageScreen.boxCarrierX, StageScreen.boxCarrierY - 4, 0);
		}
		if (StageScreen.seatB != -1) {
			Game.frames[88].drawFrame(Game.graphics, 0 + StageScreen.seatB / 3, StageScreen.boxCarrierX + 6, StageScreen.boxCarrierY + 5, 0);
		}
		if (StageScreen.finishedPuzzle) {
			Game.frames[118].drawString(Game.graphics, Game.getText(201), StageScreen.failTextX, StageScreen.failTextY, 3);
		}
		StageScreen.needRedraw = false;
	}
}
