import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas driven by a single state machine. screenId is the current state, and all fields are
 * static, so there is only ever one game state.
 */
public final class Game extends Canvas implements GameData, Runnable {
    private static int previousState;
    public static int fadeLevel;
    public static int screenId;
    public static int menuSelection;
    private static int frameCount;
    public static int elapsedTime;
    private static AnimatedSprite topArrow;
    private static AnimatedSprite bottomArrow;
    public static AnimatedSprite hudSpriteA;
    private static AnimatedSprite activeScene;
    public static AnimatedSprite arrowSprite;
    public static AnimatedSprite backgroundSprite;
    public static AnimatedSprite frameSprite;
    public static AnimatedSprite currentScreen;
    public static AnimatedSprite buttonSprite;
    public static AnimatedSprite frameSprite2;
    public static AnimatedSprite leftArrow;
    public static AnimatedSprite rightArrow;
    public static int leftSoftKey;
    public static int rightSoftKey;
    private static int[] startupTable;
    private static int[] mainTable;
    private static int[] levelList;
    private static int[] levelScores;
    public static final int[] colorTable;
    public static int[] activeTable;
    public static int nextState;
    public static int loadStep;
    private static int scriptLength;
    private static boolean sceneReady;
    private static boolean loadingDone;
    private static boolean hasPartial;
    private static int partIndex;
    private static int partCount;
    public static int playerSex;
    private static byte[] spriteFlags;
    private static short[] spriteOffsets;
    private static byte[] slotFlags;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    private static int[] savedSelections;
    private static int[] entryFlags;
    private static int[] menuItems;
    private static int cursorIndex;
    private static int scrollOffset;
    private static int savedCursorIndex;
    private static int savedScrollOffset;
    private static int transitionType;
    static boolean needsRedraw;
    private static boolean dialogVisible;
    private static boolean dialogAnswered;
    private static int dialogId;
    private static String pageText;
    private static int dialogChoice;
    private static int[] auxValues;
    public static boolean saveExists;
    public static boolean isDemo;
    private static boolean hasProgress;
    private static byte[] saveData;
    private static boolean continueRequested;
    private static boolean soundEnabled;
    private static int currentMusic;
    public static int connectStatus;
    private static boolean resumeMusic;
    static int fadeAlpha;
    static boolean captionVisible;
    static int captionTextId;
    static boolean demoMode;
    static boolean levelInfoVisible;
    static boolean noticeVisible;
    public static Actor[] actors;
    private static byte[][] chunkTable;
    public static int gameMode;
    private static int pendingGameMode;
    public static int animState;
    public static boolean inputLocked;
    private static boolean fadingIn;
    private static int fadeFrames;
    public static int previewOffsetX;
    public static int previewOffsetY;
    private static int[] keySequenceA;
    private static int[] keySequenceB;
    private static int[] keySequenceC;
    private static int sequenceAIndex;
    private static int sequenceBIndex;
    public static int sequenceCIndex;
    public static boolean unlockAll;
    public static boolean cheatEntered;
    public static boolean fromCheatMenu;
    public static boolean cursorHidden;
    public static boolean arrowAnimating;
    public static boolean overlayVisible;
    public static boolean leftArrowActive;
    public static boolean rightArrowActive;
    private static boolean optionsReset;
    public static boolean resumed;
    private static int loadAnimTick;
    private static int loadBarWidth;
    private static int pendingSound;
    private static int installTick;
    private static int selectedLevel;
    private static boolean editingTens;
    public static int levelsVisited;
    public static int levelsCleared;
    private static boolean eraseAnimating;
    private static int upperOffset;
    private static int lowerOffset;
    private static AnimatedSprite eraseAnimation;
    private static boolean backgroundDrawn;
    private static int pageIndex;
    private static int savedCharSpacing;
    private static int pageCount;
    private static int firstPageText;
    private static int lastPageText;
    private static int returnCursor;
    private static int languageId;
    private static boolean canvasShown;
    private static boolean isWaiting;
    private static Image[] iconImages;
    public static Sprite[] sprites;
    public static Actor mainActor;
    public static Actor introActor;
    public static String currentLabel;
    private static int fadeStep;
    private static int fadeDirection;
    public static short[] textLayout;
    public static boolean screenDirty;
    private static boolean platformMenuActive;
    private static boolean platformAltMode;
    static Image backBuffer;
    static Graphics backGraphics;
    public static Graphics currentGraphics = null;
    private static boolean forceRedraw;
    static int frameDelta;
    private static String charset = "UTF-8";

    // Message 0 enters the current state, 1 updates it, 2 paints it, 3 leaves it,
    // 4 and 5 follow the canvas being hidden and shown again.
    private void handleMessage(int messageId) {
        try {
            // Each case is one state and reacts only to the message ids it tests. Any other
            // message falls through doing nothing.
            switch (screenId) {

                case 1:
                    if (messageId == 0) {
                        charset = "UTF-8";
                        // Fixed pool sizes: sprite slots 0 to 122 and 1000 actors. Every sprite
                        // index used by later states must stay below 123.
                        iconImages = new Image[2];
                        sprites = new Sprite[123];
                        actors = new Actor[1000];
                        spriteFlags = new byte[123];
                        spriteOffsets = new short[123];
                        slotFlags = new byte[25];
                        soundEnabled = false;
                        canvasShown = false;
                        // the language is fixed when the game is built
                        String language = "RU";
                        // Both sides of each test are string literals. Java interns literals, so
                        // these identity tests match exactly as equality would. An unknown code
                        // falls back to 0.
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
                                // PL and TR map to 12 and 11, the reverse of their order in this
                                // chain.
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
                        languageId = languageCode;
                    }
                    if (messageId == 1) {
                        setState(2);
                    }
                    if (messageId == 4) {
                        canvasShown = false;
                    }
                    if (messageId == 5) {
                        canvasShown = true;
                    }
                    break;

                case 2:
                    if (messageId == 0) {
                        openResource("/4");
                        sprites[112] = loadSprite(0, 1, true, true);
                        closeResource();
                        screenDirty = true;
                    }
                    if (messageId == 2 && (screenDirty || forceRedraw)) {
                        setColor(0xFF000000);
                        // The logical screen is 128 by 146, and 64,73 is its centre. Most full
                        // screen frames below are drawn at that point.
                        fillRectAt(0, 0, 128, 146);
                        sprites[112].paintFrame(currentGraphics, 0, 64, 73, 0);
                        screenDirty = false;
                    }
                    // The splash stays up until elapsedTime passes 2000. Then the fonts and shared
                    // menu sprites are loaded before moving on.
                    if (messageId == 1 && elapsedTime > 2000) {
                        loadStrings("/" + getLocaleCode(languageId), 0);
                        openResource("/2");
                        sprites[118] = loadSprite(0, 1, true, false);
                        short[] charMap = (short[]) readResourceObject(1);
                        sprites[118].setCharMap(charMap);
                        // Slots 116 and 117 refer to the same font object as 118. Palette or
                        // spacing changes made through one of them are seen by all three.
                        sprites[116] = sprites[118];
                        sprites[117] = sprites[118];
                        closeResource();
                        openResource("/4");
                        sprites[113] = loadSprite(1, 1, true, true);
                        sprites[114] = loadSprite(3, 1, true, false);
                        // Applied once at load time. Every later use of sprites[114] draws with
                        // this mapping.
                        sprites[114].setPaletteMapping(1, 0, 2, -1);
                        closeResource();
                        openResource("/7");
                        // The null checks keep sprites that are already loaded, so the loader
                        // state can load the same slots again without duplicates.
                        if (sprites[1] == null) {
                            sprites[1] = loadSprite(1, 1, false, false);
                        }
                        if (sprites[0] == null) {
                            sprites[0] = loadSprite(0, 1, true, true);
                        }
                        if (sprites[74] == null) {
                            sprites[74] = loadSprite(74, 1, false, false);
                        }
                        if (sprites[71] == null) {
                            sprites[71] = loadSprite(71, 1, false, false);
                        }
                        closeResource();
                        if (backgroundSprite == null) {
                            backgroundSprite = new AnimatedSprite(sprites[0], 0, 0);
                        }
                        if (frameSprite == null) {
                            frameSprite = new AnimatedSprite(sprites[0], 0, 0);
                        }
                        setState(3);
                    }
                    if (messageId == 3) {
                        // Only the splash image is released on leaving. Everything loaded in the
                        // update step stays for the rest of the game.
                        sprites[112] = null;
                    }
                    break;

                case 3:
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        showDialog(28, 0, false);
                        dialogVisible = true;
                        fadeStep = 1;
                        fadeDirection = 0;
                    }
                    if (messageId == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 28) {
                                // Choice 0 of dialog 28 turns sound on, and any other answer turns
                                // it off.
                                if (dialogChoice == 0)
                                {
                                    soundEnabled = true;
                                } else {
                                    soundEnabled = false;
                                }
                            }
                        }
                        // mainTable is the startup load script. It runs in the loader state, which
                        // ends in nextState.
                        activeTable = mainTable;
                        setState(4);
                        readSaveData(true, false, false);
                        levelsCleared = StageScreen.levelsCleared;
                        levelsVisited = StageScreen.levelsVisited;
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
                        loadStep = 0;
                        scriptLength = activeTable.length;
                        hasPartial = false;
                        setFrameYield(1);
                        animState = 200;
                        fadeAlpha = 255;
                        // A zero pending mode leaves the current game mode in place.
                        if (pendingGameMode != 0) {
                            gameMode = pendingGameMode;
                        }
                        openResource("/7");
                        if (sprites[1] == null) {
                            sprites[1] = loadSprite(1, 1, false, false);
                        }
                        if (sprites[2] == null) {
                            sprites[2] = loadSprite(2, 1, false, false);
                        }
                        previewOffsetX = 0;
                        previewOffsetY = 0;
                        closeResource();
                        // Only the level list load wraps an intro label. playerSex 0 uses text
                        // 105, and any other value uses 406 plus playerSex.
                        if (activeTable == levelList) {
                            if (playerSex == 0) {
                                currentLabel = getText(105);
                            } else {
                                currentLabel = getText(406 + playerSex);
                            }
                            textLayout = sprites[117].wrapText(currentLabel, 118, 0);
                            loadStep = 0;
                            Overlay.scrollPos = 0;
                            sprites[115] = null;
                        }
                        savedCursorIndex = 0;
                        savedScrollOffset = 0;
                        stopSound();
                        loadAnimTick = 0;
                        installTick = 0;
                    }
                    if (messageId == 3) {
                        // This undoes the setFrameYield(1) made on entry, so the loader's
                        // per-frame yield does not carry into the next state.
                        setFrameYield(-1);
                        activeTable = null;
                    }
                    if (messageId == 1) {
                        runScriptStep();
                        // The state only switches once the script has finished and the scene is
                        // marked ready. nextState returns to -1 so a later load must name its
                        // target again.
                        if (sceneReady && loadingDone) {
                            setState(nextState);
                            sceneReady = false;
                            nextState = -1;
                        }
                    }
                    if (messageId == 2) {
                        setClipRect(0, 0, 128, 146);
                        if (activeTable == mainTable) {
                            sprites[113].paintFrame(backGraphics, 0, 64, 73, 0);
                        } else if (sprites[1] != null && needsRedraw) {
                            sprites[1].paintFrame(backGraphics, 1, 64, 73, 0);
                            sprites[1].paintFrame(backGraphics, 0, 64, 73, 0);
                        }
                        // When a script step reports parts, the bar moves by part within the span
                        // of the current step instead of jumping a whole step at a time.
                        if (hasPartial && partCount > 0) {
                            int stepEnd;
                            int nextStep = loadStep + 2 < scriptLength ? loadStep + 2 : scriptLength;
                            int stepStart = 96 * (loadStep + 1) / scriptLength;
                            // Worked example: scriptLength 10, loadStep 3 and partCount 4 give
                            // stepStart 38 and stepEnd 48, so each part adds (48 - 38) / 4 = 2 and
                            // partIndex 1 gives 38 + 4 = 42.
                            int partWidth = (nextStep * 96 / scriptLength - stepStart) / partCount;
                            loadBarWidth = 96 * (loadStep + 1) / scriptLength + partWidth * (partIndex + 1);
                            // A partial bar never passes the point where the next whole step would
                            // put it, so it cannot run ahead of the step count.
                            if (loadBarWidth > (stepEnd = nextStep * 96 / scriptLength)) {
                                loadBarWidth = stepEnd;
                            }
                        } else {
                            // Without parts, the width is the share of finished steps out of 96.
                            // For example, step 4 of 10 gives 96 * 5 / 10 = 48.
                            loadBarWidth = 96 * (loadStep + 1) / scriptLength;
                        }
                        // The blink counter only advances while the bar is between 67 and 90 wide,
                        // so the blink frames only cycle in that stretch.
                        if (loadBarWidth >= 67 && loadBarWidth <= 90) {
                            loadAnimTick++;
                        }
                        // The bar is drawn from x 16 and never grows past 96, so it ends at x 112
                        // on the 128 wide screen.
                        if (loadBarWidth > 96) {
                            loadBarWidth = 96;
                        }
                        if (activeTable == levelList) {
                            drawSaveScreen(backGraphics);
                            needsRedraw = false;
                        }
                        if (!loadingDone) {
                            // Early in a load into play, or for any other target, the finished
                            // back buffer is copied. From 30 pixels on, the save screen is painted
                            // straight to the display, and needsRedraw makes the back buffer catch
                            // up next frame.
                            if (nextState != 18 || loadBarWidth < 30) {
                                currentGraphics.drawImage(backBuffer, 0, 0, 0);
                            } else {
                                needsRedraw = true;
                                drawSaveScreen(currentGraphics);
                            }
                        }
                        if (!loadingDone) {
                            if (activeTable != mainTable) {
                                drawLabel(117, 2, getText(36), 64, 133, 17);
                            }
                            int blinkStep;
                            // The frame index is one frame per 9 pixels of bar plus a blink offset
                            // of 0 to 3 that changes every 10 ticks. A full bar of 96 gives 10
                            // plus the offset.
                            int frame = loadBarWidth / 9 + ((blinkStep = loadAnimTick / 10 % 4) > 3 ? 3 : blinkStep);
                            if (loadAnimTick < 0) {
                                frame -= blinkStep;
                            }
                            // When loading into play, a timed bar is drawn instead of the frame
                            // strip. It is driven by installTick against Constants.loadDuration
                            // and held at 92 until the real bar reaches frame 10.
                            if (nextState == 18) {
                                int barWidth;
                                // Example: with loadDuration 100 and installTick 50, this gives 96
                                // * 50 / 100 = 48 pixels.
                                if ((barWidth = installTick * 96 / Constants.loadDuration) > 92) {
                                    barWidth = 92;
                                }
                                if (frame == 10) {
                                    barWidth = loadBarWidth;
                                }
                                sprites[1].paintFrame(currentGraphics, 9, 16, 139, 0);
                                setColor(0xFFF66514);
                                fillRectAt(18, 141, barWidth, 2);
                                installTick++;
                                // This leaves the whole switch, so the frame strip below is not
                                // painted on this path.
                                break;
                            }
                            if (sprites[1] != null) {
                                if (activeTable != mainTable) {
                                    sprites[1].paintFrame(currentGraphics, frame + 9, 16, 139, 0);
                                } else if (frame < 10) {
                                    sprites[1].paintFrame(currentGraphics, frame + 9, 16, 89, 0);
                                } else {
                                    sprites[1].paintFrame(currentGraphics, 19, 16, 89, 0);
                                }
                            }
                            // On the level list at frame 13, the full bar frame is revealed
                            // through a clip that grows with loadBarWidth. The normal clip is
                            // restored right after.
                            if (frame == 13 && activeTable == levelList) {
                                setClipRect(17, 0, loadBarWidth - 12, 146);
                                sprites[1].paintFrame(currentGraphics, 19, 16, 139, 0);
                                setClipRect(0, 0, 128, 146);
                            }
                        }
                    }
                    break;

            case 5: {
                if (messageId == 0) {
                    setSoftKeys(-1, -1, false);
                    fadeStep = 1;
                    fadeDirection = 0;
                    if (sprites[113] == null) {
                        openResource("/4");
                        sprites[113] = loadSprite(1, 1, true, false);
                        closeResource();
                    }
                    playSound(0, true);
                }
                if (messageId == 1) {
                    int key;
                    // Keys 5 and 11 are both accepted as confirm here, the same pair used
                    // elsewhere for select.
                    if ((key = findJustReleasedKey()) == 5 || key == 11) {
                        setState(6);
                    }
                }
                if (messageId == 2) {
                    sprites[113].paintFrame(currentGraphics, 0, 64, 73, 0);
                    // currentTimeMillis bit 0x200 flips every 512 ms, so the prompt shows for half
                    // of each 1024 ms cycle.
                    if ((System.currentTimeMillis() & 0x200) != 0) {
                        drawLabel(118, 1, getText(38), 64, 73, 1);
                    }
                }
                break;
            }

                case 6:
                    if (messageId == 0) {
                        // -1 means nothing is selected, and the select code tests for it. The
                        // saved cursor and scroll are restored at the end of this block.
                        cursorIndex = -1;
                        sprites[113] = null;
                        readSaveData(false, false, false);
                        if (cheatEntered) {
                            unlockAll = true;
                        }
                        if (sprites[115] == null) {
                            openResource("/4");
                            sprites[115] = loadSprite(2, 1, true, false);
                            closeResource();
                        }
                        // The full main menu is built first, then entries are removed by item id
                        // according to save, unlock and platform availability.
                        setMenu(0, mainMenuItems, 3);
                        if (!saveExists) {
                            removeMenuItem(95, true);
                        }
                        removeMenuItem(70, true);
                        if (!unlockAll) {
                            removeMenuItem(122, true);
                            removeMenuItem(97, true);
                        }
                        boolean online;
                        if (online = Platform.isOnline()) {
                            // The low bits of the new value are still 72, so only the flag bits in
                            // the top nibble change. The same holds for 75 with 0x2000004B.
                            replaceMenuItem(72, 0x60000048);
                        } else {
                            removeMenuItem(72, true);
                        }
                        if (!Platform.hasPortal()) {
                            removeMenuItem(75, true);
                        } else {
                            replaceMenuItem(75, 0x2000004B);
                        }
                        setSoftKeys(-1, 0, false);
                        fadeStep = 1;
                        fadeDirection = 0;
                        screenDirty = true;
                        playSound(0, true);
                        Overlay.savedLayout = null;
                        Overlay.savedText = null;
                        Overlay.altLayout = null;
                        Overlay.altText = null;
                        cursorIndex = savedCursorIndex;
                        scrollOffset = savedScrollOffset;
                    }
                    if (messageId == 3) {
                        // The scroll offset is kept in slot 0 so the main menu can be rebuilt at
                        // the same place when it is entered again.
                        savedSelections[0] = scrollOffset;
                    }
                    if (messageId == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeDirection = 0;
                            fadeStep = 1;
                            // Choice 0 is the confirming answer. Dialog 39 quits, and dialog 424
                            // drops the existing save and starts a new game through the loader.
                            if (dialogId == 39 && dialogChoice == 0) {
                                exitGame();
                                break;
                            } else if (dialogId == 424 && dialogChoice == 0) {
                                saveExists = false;
                                hasProgress = false;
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
                                // Each sequence advances on a matching key and restarts on any
                                // other key. -1 means no key was released, so it keeps the
                                // progress.
                                if ((key = findJustReleasedKey()) == keySequenceA[sequenceAIndex]) {
                                    if (++sequenceAIndex == keySequenceA.length) {
                                        sequenceAIndex = 0;
                                        unlockAll = !unlockAll;
                                        transitionType = 2;
                                        showMessage(getText(92));
                                        cheatEntered = true;
                                        unlockAll = true;
                                        // Completing sequence A skips the checks for B and C on
                                        // this frame.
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
                            int selectKey = findJustReleasedKey();
                            if (cursorIndex >= 0
                                    && (selectKey == 18 || selectKey == 11 || selectKey == 5)) {
                                // The top four bits of a menu entry are flags. Masking with
                                // 0x0FFFFFFF leaves the item id that the actions compare against.
                                // The row is cursorIndex plus scrollOffset.
                                if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 64) {
                                    // New game asks for confirmation only when a save exists.
                                    // Otherwise the save is cleared and written at once, and the
                                    // loader heads for play.
                                    if (saveExists) {
                                        transitionType = 2;
                                        savedSelections[0] = scrollOffset;
                                        showDialog(424, 1, true);
                                    } else {
                                        transitionType = 1;
                                        nextState = 18;
                                        activeTable = levelList;
                                        unlockAll = false;
                                        resetGameState();
                                        saveExists = false;
                                        hasProgress = false;
                                        writeSaveData(false);
                                    }
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 95) {
                                    // Continue resets the state and then loads it back from the
                                    // save. continueRequested marks this path for the code that
                                    // reads it.
                                    transitionType = 1;
                                    nextState = 18;
                                    activeTable = levelList;
                                    unlockAll = false;
                                    resetGameState();
                                    continueRequested = true;
                                    readSaveData(false, true, false);
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 122) {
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
                                    // platformMenuActive set in between so that flag is stored.
                                    transitionType = 4;
                                    nextState = 21;
                                    stopSound();
                                    readSaveData(false, true, false);
                                    platformMenuActive = true;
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
                                    transitionType = 4;
                                    nextState = 10;
                                    canvasShown = false;
                                    savedSelections[2] = 0;
                                }
                                else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 83) {
                                    transitionType = 2;
                                    savedSelections[0] = scrollOffset;
                                    showDialog(39, 1, true);
                                }
                                // The cursor and scroll are stored after any choice, so returning
                                // to the menu restores the chosen row.
                                savedCursorIndex = cursorIndex;
                                savedScrollOffset = scrollOffset;
                            }
                        }
                        handleMenuAction(true);
                    }
                    // Painting is skipped once new-game confirmation has been accepted, while the
                    // loader takes over.
                    if (messageId == 2 && (dialogId != 424 || dialogChoice != 0)) {
                        // Outside the platform menu, the main menu is marked dirty on every paint,
                        // so it is fully redrawn each frame.
                        if (!platformMenuActive) {
                            screenDirty = true;
                        }
                        if (!screenDirty && !forceRedraw) {
                            return;
                        }
                        drawMenuBackground();
                        if (!dialogVisible) {
                            drawMenu(83);
                            if (frameCount % 10 < 5 && !platformMenuActive
                                    && Platform.isOnline()
                                    && scrollOffset < (saveExists ? 3 : 2)) {
                                setClipRect(0, 0, 128, 146);
                            }
                            return;
                        }
                    }
                    break;

                case 8:
                    updateExtrasMenu(messageId);
                    break;

                case 9:
                    if (messageId == 0) {
                        if (sprites[0] == null) {
                            openResource("/7");
                            sprites[0] = loadSprite(0, 1, true, false);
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
                        if (sprites[0] != null) {
                            sprites[0].paintFrame(currentGraphics, 143, 64, 73, 0);
                            drawPopupTitle(70, 0);
                        }
                        sprites[0].paintFrame(currentGraphics, 171, 7, 46, 0);
                        drawLabel(118, 2, getText(66), 27, 56, 3);
                        if (saveExists) {
                            drawLabel(117, 0,
                                    getText(106 + (saveData[8] << 1)), 61, 56, 3);
                            drawLabel(117, 0, getText(68), 107, 52, 3);
                            StringBuffer progressText = new StringBuffer();
                            progressText.append(levelsCleared);
                            progressText.append("/");
                            progressText.append(levelsVisited);
                            // Progress is shown as cleared over visited, for example "3/10".
                            drawLabel(117, 0, progressText.toString(), 107, 57, 3);
                        }
                        screenDirty = false;
                    }
                    break;

                case 10:
                    if (messageId == 0) {
                        setMenu(2, optionsMenuItems, 4);
                        if (!saveExists) {
                            removeMenuItem(86, false);
                        }
                        setSoftKeys(2, 0, false);
                        fadeStep = 1;
                        fadeDirection = 0;
                        if (arrowSprite == null) {
                            arrowSprite = new AnimatedSprite(sprites[114], 0, 0);
                        }
                        screenDirty = true;
                    }
                    if (messageId == 3) {
                        savedSelections[2] = cursorIndex;
                    }
                    if (messageId == 1) {
                        if (eraseAnimating) {
                            eraseAnimation.update(frameDelta);
                            // Confirming after the erase animation runs the enter step again,
                            // which rebuilds the options menu for the erased save.
                            if (findJustReleasedKey() == 11
                                    || findJustReleasedKey() == 5) {
                                handleMessage(0);
                                eraseAnimating = false;
                                eraseAnimation = null;
                                clearKeyState();
                            }
                        } else if (dialogAnswered) {
                            dialogAnswered = false;
                            fadeDirection = 0;
                            fadeStep = 1;
                            if (dialogId == 89 && dialogChoice == 0) {
                                // Choice 0 of dialog 89 wipes the save. It then shows the erase
                                // animation, with the soft keys hidden until it is dismissed.
                                clearSaveData();
                                eraseAnimating = true;
                                eraseAnimation = new AnimatedSprite(sprites[0], 0, 0);
                                eraseAnimation.setAnimation(32, -1);
                                eraseAnimation.setPosition(109, 80);
                                clearScreenState();
                                setSoftKeys(-1, -1, false);
                                screenDirty = true;
                                cursorHidden = false;
                            }
                        } else {
                            moveListCursor();
                            // An entry with the top bit set cannot be selected. The cursor is
                            // pushed one more row in the direction of the held key.
                            if (((menuItems[cursorIndex]) & 0x80000000) == 0x80000000) {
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
                            if (arrowAnimating) {
                                arrowSprite.update(frameDelta);
                            }
                            if (cursorIndex >= 0
                                    && (selectKey == 18 || selectKey == 11 || selectKey == 5)) {
                                if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 86) {
                                    transitionType = 2;
                                    showDialog(89, 1, true);
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 29) {
                                    // This flips the setting and tests the new value. Turning
                                    // sound on starts track 0, and turning it off stops whatever
                                    // is playing.
                                    if (soundEnabled = !soundEnabled) {
                                        playSound(0, true);
                                    } else {
                                        stopSound();
                                    }
                                    needsRedraw = true;
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 79) {
                                    transitionType = 4;
                                    nextState = 20;
                                } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 81) {
                                    transitionType = 4;
                                    nextState = 19;
                                    optionsReset = false;
                                }
                            } else if (selectKey == 19) {
                                arrowAnimating = false;
                                arrowSprite = null;
                                transitionType = 4;
                                nextState = 6;
                            }
                        }
                        handleMenuAction(true);
                    }
                    if (messageId == 2 && (screenDirty || forceRedraw)) {
                        if (eraseAnimating) {
                            sprites[0].paintFrame(currentGraphics, 143, 64, 73, 0);
                            sprites[0].paintFrame(currentGraphics, 194, 64, 73, 0);
                            drawLabel(118, 0, getText(90), 64, 73, 17);
                            sprites[114].paintFrame(currentGraphics, 14, 64, 73
                                    - upperOffset, 0);
                            sprites[114]
                                    .paintFrame(currentGraphics, 15, 64, 73
                                            + lowerOffset, 0);
                            eraseAnimation.paint();
                        } else {
                            if (needsRedraw && sprites[0] != null) {
                                sprites[0].paintFrame(backGraphics, 143, 64, 73, 0);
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
                        // selectedLevel is 1-based. Level text ids start at 287 for index 0, and
                        // the start call receives selectedLevel - 1.
                        selectedLevel = 1;
                        editingTens = true;
                        needsRedraw = true;
                    }
                    if (messageId == 2) {
                        drawMenuBackground();
                        if (needsRedraw) {
                            sprites[118].drawString(currentGraphics,
                                    getText(122), 64, 30, 3);
                            // The triangles mark which digit the up and down keys change: tens at
                            // x 68 or units at x 80.
                            if (editingTens) {
                                fillTriangle(68, 36, 66, 40, 71, 40);
                                fillTriangle(68, 64, 66, 59, 71, 59);
                            } else {
                                fillTriangle(80, 36, 78, 40, 83, 40);
                                fillTriangle(80, 64, 78, 59, 83, 59);
                            }
                            sprites[118].drawString(
                                    currentGraphics, getText(123) + "  "
                                            + selectedLevel / 10 + "   "
                                            + selectedLevel % 10, 64, 48, 3);
                            sprites[118].drawString(currentGraphics,
                                    getText(287 + (selectedLevel - 1)),
                                    64, 97, 3);
                            needsRedraw = false;
                        }
                        setClipRect(0, 0, 128, 146);
                    }
                    if (messageId == 1) {
                        int key;
                        if ((key = findJustReleasedKey()) == 10
                                || key == 3 || key == 12
                                || key == 4) {
                            editingTens = !editingTens;
                            needsRedraw = true;
                        }
                        if (key == 8 || key == 1) {
                            if (editingTens) {
                                if ((selectedLevel - 1) / 10 < (GameData.levels.length - 1) / 10) {
                                    selectedLevel += 10;
                                }
                            } else if (selectedLevel - 1 < GameData.levels.length - 1) {
                                selectedLevel++;
                            }
                            needsRedraw = true;
                        }
                        if (key == 14 || key == 2) {
                            if (editingTens) {
                                if (selectedLevel / 10 > 0) {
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
                            // The chosen level starts at once, and levelScores becomes the load
                            // script that runs before play.
                            StageScreen.startLevel(selectedLevel - 1, null, null);
                            setGameMode(102);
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
                        setMenu(3, pauseMenuItems, 4);
                        setSoftKeys(-1, 0, false);
                        // Returning with returnCursor 1 puts the cursor on the second row. The
                        // flag is cleared so it applies only once.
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
                        // On leaving the pause menu, the cursor is kept and the play screen is
                        // told to redraw fully.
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
                            // If a transition is already pending, a second select is ignored.
                            if (transitionType == 4) {
                                return;
                            }
                            playEffect(10);
                            if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 96) {
                                resumed = true;
                                transitionType = 4;
                                nextState = 18;
                                // Music stopped when the game was paused is started again only if
                                // it was playing then.
                                if (resumeMusic) {
                                    playSound(currentMusic, true);
                                }
                                AnimatedSprite.resetLayer(0);
                                AnimatedSprite.resetLayer(1);
                            } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 78) {
                                transitionType = 4;
                                nextState = 16;
                            } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 61) {
                                transitionType = 2;
                                canvasShown = false;
                                showDialog(98, 1, true);
                            } else if ((menuItems[cursorIndex + scrollOffset] & 0x0FFFFFFF) == 83) {
                                transitionType = 2;
                                canvasShown = false;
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
                        // The pause backdrop is drawn once into the back buffer. currentGraphics
                        // points there only while that is done and is restored at once.
                        if (!backgroundDrawn) {
                            Graphics savedGraphics = currentGraphics;
                            currentGraphics = backGraphics;
                            if (sprites[0] != null) {
                                sprites[0].paintFrame(currentGraphics, 143, 64, 73, 0);
                            }
                            currentGraphics = savedGraphics;
                            backgroundDrawn = true;
                        }
                        if (!dialogVisible) {
                            if (sprites[0] != null) {
                                drawPopupTitle(94, 0);
                            }
                            drawMenu(83);
                            setClipRect(0, 0, 128, 146);
                        }
                    }
                    if (messageId == 4) {
                        canvasShown = false;
                    }
                    if (messageId == 5) {
                        canvasShown = true;
                    }
                    break;
                }

                case 16: {
                    updateLevelMenu(messageId);
                    break;
                }

                case 17:
                    break;

                case 18: {
                    if (messageId == 0) {
                        setSoftKeys(-1, -2, false);
                        clearScreenState();
                        if (currentScreen == null) {
                            currentScreen = new AnimatedSprite(sprites[0], 0, 0);
                        }
                        activeTable = null;
                        clearKeyState();
                    }
                    if (messageId == 1) {
                        int key;
                        // Pause is opened by key 18 or by forceRedraw. It is not opened in demo
                        // mode, while StageScreen.connectStatus is non-zero, or in mode 107.
                        if (((key = findJustReleasedKey()) == 18 && !demoMode
                                || forceRedraw && !demoMode) && StageScreen.connectStatus == 0
                                && gameMode != 107) {
                            // In mode 102, phases 1 to 3 cannot be paused, and this frame also
                            // skips updateGameState.
                            if (gameMode == 102
                                    && (StageScreen.phase == 1
                                            || StageScreen.phase == 2 || StageScreen.phase == 3)) {
                                break;
                            }
                            // Modes 105 and 106 never pause. Returning here also skips
                            // updateGameState for this frame.
                            if (gameMode != 105 && gameMode != 106) {
                                canvasShown = true;
                                isWaiting = false;
                                setState(15);
                                overlayVisible = false;
                                currentScreen = null;
                                clearKeyState();
                                // In mode 103, the wrapped text and label are copied out before
                                // pausing, so Overlay can show the same text on return. The normal
                                // mode also keeps loadStep.
                                if (gameMode == 103 && textLayout != null) {
                                    if (Overlay.altMode) {
                                        Overlay.altLayout = new short[1000];
                                        System.arraycopy(textLayout, 0,
                                                Overlay.altLayout,
                                                0, Sprite.lastLayout.length);
                                        Overlay.altText = new String(
                                                currentLabel);
                                    } else {
                                        Overlay.savedLayout = new short[1000];
                                        System.arraycopy(textLayout, 0,
                                                Overlay.savedLayout,
                                                0, Sprite.lastLayout.length);
                                        Overlay.savedText = new String(
                                                currentLabel);
                                        Overlay.savedStep = loadStep;
                                    }
                                }
                                // Music is stopped on pause. resumeMusic is set only for a real
                                // track, when currentMusic is 0 or more.
                                if (isSoundPlaying()) {
                                    stopSound();
                                    if (currentMusic >= 0) {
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
                        if (gameMode == 102) {
                            if (levelInfoVisible || noticeVisible) {
                                AnimatedSprite.paintBackground(
                                        currentGraphics, 0, 12, 0);
                                Actor.updateLayers(false);
                                Actor.updateLayer(3, false);
                                if (sprites[0] != null) {
                                    sprites[0].paintFrame(currentGraphics, 178, 64, 63, 0);
                                }
                                if (noticeVisible || !levelInfoVisible) {
                                    if (noticeVisible) {
                                        currentLabel = getText(2050);
                                        // The placeholder in text 2050 is filled with "5" before
                                        // the text is wrapped to 116 pixels.
                                        currentLabel = replaceDollars(currentLabel, "5");
                                        textLayout = sprites[117].wrapText(currentLabel, 116, 0);
                                        sprites[117].setPalette(1);
                                        int lineSpacing = sprites[117].getLineSpacing();
                                        sprites[117].setLineSpacing(lineSpacing);
                                        sprites[117].drawWrappedText(currentGraphics, currentLabel, textLayout, 64, 87, 0, 999, 3);
                                        sprites[117].setLineSpacing(lineSpacing);
                                    }
                                } else {
                                    drawLabel(117, 0,
                                            getText(122) + "  " + StageScreen.levelNumber,
                                            64, 79, 17);
                                    drawLabel(117, 1,
                                            getText(287 + StageScreen.levelIndex),
                                            64, 87, 17);
                                    String label = getText(206);
                                    sprites[117].setPalette(0);
                                    sprites[117].drawWrappedText(currentGraphics, label,
                                            sprites[117].wrapText(label, 123, 0), 64, 95, 0, 1000, 17);
                                }
                                // Positions are fixed point with 8 fractional bits. + binds before
                                // <<, so an offset of 0 gives 59 << 8 = 15104.
                                Overlay.cursorActor.worldX = previewOffsetX + 59 << 8;
                                Overlay.cursorActor.worldY = previewOffsetY + 89 << 8;
                                Overlay.cursorActor.update();
                                if (Actor.isBlocked(0, 0, 50, 40)) {
                                    sprites[0].paintFrame(currentGraphics, 17, 110, 146, 0);
                                } else {
                                    sprites[0].paintFrame(currentGraphics, 16, 110, 146, 0);
                                }
                                sprites[0].paintFrame(currentGraphics, 99, 64, 0, 0);
                                if (!inputLocked) {
                                    if (captionVisible) {
                                        drawLabel(117, 0, getText(captionTextId), 24, 5, 20);
                                    }
                                }
                                if (currentScreen != null && overlayVisible) {
                                    currentScreen.paint();
                                }
                            } else {
                                StageScreen.render();
                            }
                        } else if (gameMode == 106) {
                            setColor(0);
                            fillRectAt(0, 0, 128, 146);
                            if (sprites[4] != null && sprites[3] != null) {
                                drawLabel(118, 6, getText(453), 64, 9, 3);
                                sprites[0].paintFrame(currentGraphics, 195, 64, 34, 0);
                                sprites[4].paintModule(currentGraphics, 0, 0, 24, 54, 0);
                                sprites[3].paintModule(currentGraphics, 0, 0, 105, 49, 1);
                                drawLabel(118, 0, getText(449),
                                        118, 138, 40);
                                Sprite font = sprites[117];
                                // Font 117 is shared with slots 116 and 118. Its palette and line
                                // spacing are saved and restored so later text keeps its style.
                                int palette = font.getPalette();
                                int lineSpacing = font.getLineSpacing();
                                font.setPalette(4);
                                font.setLineSpacing(0);
                                font.drawWrappedTextLimited(currentGraphics, currentLabel,
                                        textLayout, 64, 95, 0, 1000, 3, 1000);
                                font.setPalette(palette);
                                font.setLineSpacing(lineSpacing);
                                // The prompt is drawn on frames 6 to 9 of every 10, which makes it
                                // blink.
                                if (frameCount % 10 > 5) {
                                    drawLabel(117, 1, getText(40), 64, 149, 33);
                                }
                            }
                        } else if (gameMode == 105) {
                            if (sprites[1] != null) {
                                sprites[1].paintFrame(currentGraphics, 1, 64, 73, 0);
                                sprites[1].paintFrame(currentGraphics, 0, 64, 73, 0);
                                if (sprites[0] != null) {
                                    sprites[0].paintFrame(currentGraphics, 141, 62, 56, 0);
                                }
                                sprites[1].paintFrame(currentGraphics, 2 + playerSex, 64, 73, 0);
                                int lineSpacing = sprites[118].getLineSpacing();
                                // Each player sex has its own text, two ids apart, starting at
                                // 107. Line spacing 4 applies only to this draw.
                                textLayout = sprites[118].wrapText(getText(107 + 2 * playerSex), 118, 0);
                                sprites[118].setLineSpacing(4);
                                sprites[118].drawWrappedText(currentGraphics, getText(107 + 2 * playerSex),
                                        textLayout, 64, 91, 0, 999, 3);
                                sprites[118].setLineSpacing(lineSpacing);
                            }
                            if (animState != 202 && animState != 200
                                    && (loadStep > textLayout[0] || gameMode == 105)
                                    && (System.currentTimeMillis() & 0x200) != 0) {
                                setClipRect(0, 0, 128, 146);
                                drawLabel(117, 1, getText(40), 64, 141, 3);
                            }
                        } else {
                            AnimatedSprite.paintBackground(currentGraphics, 0, 12, 0);
                            Actor.updateLayers(false);
                            Actor.updateLayer(3, false);
                            if (gameMode == 101) {
                                introActor.update();
                                if (introActor.animation.isFinished()) {
                                    introActor.setFlag(4);
                                }
                            }
                            boolean allowMenu = !inputLocked || gameMode == 103;
                            if (allowMenu) {
                                sprites[0].paintFrame(currentGraphics, 99, 64, 0, 0);
                                if (captionVisible) {
                                    drawLabel(117, 0,
                                            getText(captionTextId), 24, 5, 20);
                                }
                                if (Overlay.altMode) {
                                    sprites[0].paintFrame(currentGraphics, 32, 197, 146, 0);
                                } else if (!demoMode) {
                                    if (Overlay.mode == 1) {
                                        if (gameMode != 103) {
                                            sprites[0].paintFrame(currentGraphics, 198, 64, 146, 0);
                                        }
                                    } else {
                                        sprites[0].paintFrame(currentGraphics, 31, 18, 146, 0);
                                    }
                                }
                            }
                            if (gameMode == 103) {
                                Overlay.drawText();
                            }
                            if (gameMode == 103 || Overlay.altMode) {
                                if (!demoMode) {
                                    sprites[0].paintFrame(currentGraphics, 196, 64, 146, 0);
                                }
                            } else if (!demoMode) {
                                sprites[0].paintFrame(currentGraphics, 93, 64, 146, 0);
                            }
                            if (animState == 202
                                    || animState == 200) {
                                if (animState == 200) {
                                    // A queued sound is played once the bar value passes 90.
                                    // Resetting the width to 0 keeps it from playing again.
                                    if (loadBarWidth > 90) {
                                        playSound(pendingSound, false);
                                        loadBarWidth = 0;
                                    }
                                }
                            }
                            if (gameMode == 101) {
                                Actor.updateLayer(4, false);
                            }
                            Overlay.drawOverlay();
                            if (inputLocked) {
                                if (gameMode == 101) {
                                    if (fadingIn) {
                                        // The fade alpha goes into the top byte of the colour. It
                                        // drops by 255 / fadeFrames per frame, so fadeFrames must
                                        // be positive. Example: 15 frames take it from 255 to 0 in
                                        // steps of 17.
                                        setDrawColor(fadeAlpha << 24);
                                        fillRectWithColor(currentGraphics, 0, 15, 128, 116);
                                        fadeAlpha -= 255 / fadeFrames;
                                        if (fadeAlpha < 0) {
                                            fadeAlpha = 0;
                                        }
                                        if (fadeAlpha == 0) {
                                            fadingIn = false;
                                        }
                                    }
                                    // In the intro, the 15 pixel bands above and below the play
                                    // area are painted black.
                                    setColor(0);
                                    fillRectAt(0, 0, 128, 15);
                                    fillRectAt(0, 131, 128, 15);
                                    sprites[0].paintFrame(currentGraphics, 196, 64, 146, 0);
                                }
                            }
                            if (Actor.isBlocked(0, 0, 50, 40)) {
                                sprites[0].paintFrame(currentGraphics, 17, 110,
                                        146, 0);
                            } else if (!demoMode) {
                                sprites[0].paintFrame(currentGraphics, 16, 110, 146, 0);
                            }
                            if (currentScreen != null) {
                                if (overlayVisible) {
                                    currentScreen.paint();
                                }
                            }
                        }
                    }
                    if (messageId == 4) {
                        canvasShown = false;
                    }
                    // Mode 105 does not mark the canvas shown when the canvas returns.
                    if (messageId == 5) {
                        if (gameMode != 105) {
                            canvasShown = true;
                        }
                    }
                    break;
                }

                case 19:
                    updateOptionsMenu(messageId);
                    break;

                case 20: {
                    if (messageId == 0) {
                        firstPageText = 437;
                        lastPageText = 448;
                        // The pages are texts 437 to 448 plus two more, so 448 - 437 + 1 + 2 = 14.
                        pageCount = lastPageText - firstPageText + 1 + 2;
                        setSoftKeys(2, -1, false);
                        clearScreenState();
                        pageIndex = 0;
                        sprites[117].setLineSpacing(0);
                        savedCharSpacing = sprites[117].getCharSpacing();
                        // The font's character spacing is saved here and put back when the state
                        // is left. Other screens keep their own spacing.
                        sprites[117].resetCharSpacing();
                        if ((sprites[74] == null) || (sprites[76] == null)) {
                            openResource("/7");
                            if (sprites[74] == null) {
                                sprites[74] = loadSprite(74, 1, false, false);
                            }
                            if (sprites[76] == null) {
                                sprites[76] = loadSprite(76, 1, false, false);
                            }
                            closeResource();
                        }
                        needsRedraw = true;
                    }
                    if (messageId == 1) {
                        int key = findJustReleasedKey();
                        if (arrowAnimating) {
                            arrowSprite.update(frameDelta);
                        }
                        if (leftArrowActive && leftArrow != null) {
                            leftArrow.update(frameDelta);
                        }
                        if (rightArrowActive && rightArrow != null) {
                            rightArrow.update(frameDelta);
                        }
                        if (key == 19) {
                            arrowAnimating = false;
                            arrowSprite = null;
                            playEffect(11);
                            // Back goes to the options menu if that is where this state was opened
                            // from, and otherwise to state 16. From 16 the cursor comes back on
                            // row 2.
                            setState(previousState == 10 ? 10 : 16);
                            pageText = null;
                            needsRedraw = true;
                            if (previousState == 16) {
                                returnCursor = 2;
                            }
                        }
                        if (key == 10 || key == 3) {
                            // Page changes wrap both ways. Left from the first page goes to the
                            // last, and right from the last goes to the first.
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
                            // The page is composed into the back buffer only when it changes. It
                            // is blitted every frame, so the arrows can move on top of it.
                            Graphics savedGraphics = currentGraphics;
                            currentGraphics = backGraphics;
                            if (sprites[0] != null) {
                                sprites[0].paintFrame(currentGraphics, 143, 64, 73, 0);
                            }
                            sprites[0].paintFrame(currentGraphics, 162, -16, 0, 0);
                            sprites[118].drawString(
                                    currentGraphics, getText(79), 64, 7, 3);
                            drawPageText();
                            sprites[117].setPalette(1);
                            sprites[117].drawString(
                                    currentGraphics, "" + (pageIndex + 1) + "/" + pageCount,
                                    64, 140, 17);
                            currentGraphics = savedGraphics;
                            needsRedraw = false;
                        }
                        currentGraphics.drawImage(backBuffer, 0, 0, 0);
                        int arrowShift = 0;
                        // The arrows move 2 pixels apart every other 512 ms.
                        if ((System.currentTimeMillis() & 0x200) != 0) {
                            arrowShift += 2;
                        }
                        sprites[114].paintFrame(
                                currentGraphics, 20, 49 - arrowShift, 140, 0);
                        sprites[114].paintFrame(currentGraphics, 18, arrowShift + 76, 140, 0);
                    }
                    if (messageId == 3) {
                        sprites[117].setCharSpacing(savedCharSpacing);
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
                    // Leaving this state always returns to the main menu, with platformAltMode
                    // cleared.
                    if (messageId == 3) {
                        platformAltMode = false;
                        setState(6);
                    }
                    if (messageId == 1) {
                        int key = findJustReleasedKey();
                        int platformKey = 0;
                        // Game keys are translated to the platform key codes. Other keys send 0.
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
                        // When the platform reports it has finished, the platform screen ends and
                        // the main menu returns.
                        if (Platform.handleKey(platformKey)) {
                            platformAltMode = false;
                            setState(6);
                        }
                    }
                    if (messageId == 2) {
                        Platform.paint(currentGraphics);
                    }
                    if (messageId == 4) {
                        Platform.setVisible(false);
                    }
                    if (messageId == 5) {
                        Platform.setVisible(true);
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
}
