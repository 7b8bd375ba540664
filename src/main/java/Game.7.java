import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements GameData, Runnable{
    private static int currentLevel;
    public static int fadeLevel;
    public static int screenId;
    public static int menuSelection;
    private static boolean keysLocked;
    private static boolean keyHeld;
    private static int frameCount;
    public static int elapsedTime;
    public static Sprite hudSpriteA;
    private static Sprite activeScene;
    public static Sprite backgroundSprite;
    public static Sprite frameSprite;
    public static Sprite currentScreen;
    public static Sprite buttonSprite;
    public static Sprite frameSprite2;
    public static Sprite gameOverScreen;
    public static int colorIndex;
    public static int bottomMessage;
    private static boolean hasPendingMessage;
    private static int[] paletteIndices;
    private static int[] mainTable;
    public static int[] colorTable;
    public static int menuScrollTimer;
    private static byte[] keyTable;
    private static short[] cinematicSpeeds;
    private static byte[] byteTable;
    private static int[] cellValues;
    private static int[] cellFlagsB;
    private static int cursorIndex;
    private static int cursorW;
    private static int cursorH;
    private static int pendingAction;
    static boolean needsRedraw;
    private static boolean isLoading;
    private static boolean hasInput;
    private static int dialogKind;
    private static int dialogState;
    private static String currentText;
    private static int cameraMode;
    private static boolean canContinue;
    private static int dialogTime;
    public static boolean hasSaveData2;
    public static boolean isDemo;
    private static byte[] rawData;
    public static Actor[] actors;
    private static byte[][] chunkTable;
    public static int loadProgress;
    public static boolean hasSave;
    private static byte[][][] animFrames;
    private static int[] animTimes;
    public static boolean autoAdvance;
    public static boolean leftPressed;
    public static boolean pauseAllowed;
    public static boolean enabled;
    static EmptyHolder activeDialog;
    public static boolean fullscreen;
    private static boolean fading;
    private static boolean bossDefeated;
    private static Image[] iconImages;
    public static FrameImage[] sprites2;
    public static short[] textWidths;
    public static boolean audioPlaying;
    static Image backBuffer;
    static Graphics backGraphics;
    private static int screenHeight;
    private static long startTime;
    public static Graphics currentGraphics = null;
    private static Graphics clipGraphics = null;
    private static Graphics paintTarget = null;
    static boolean debugShown;
    private static int pendingSelection;
    private static long lastTime;
    private static boolean forceRedraw;
    public final void sizeChanged(int w, int h) {
    canvasWidth = w;
        canvasHeight = h;
    }
    
    private static int canvasWidth = 128;
    private static int canvasHeight = 149;
    private static Display display;
    private static boolean displayReady;
    private static MIDlet midlet;
    
    private static int fontHeight = 66;
    private long lastFrameTime;
    private static int noValue = -1;
    static int frameDelta;
    private static long frameTime;
    private static int fpsAccum;
    static int animTick;
    private static byte[] keyBuffer;
    private static byte[] keyStateNext;
    private static int lastKey = -9999;
    private static int loadedCount;
    private static Hashtable cacheMap;
    private static Hashtable bitmapCache;
    private static int bufferSize = 24;
    private static int scaleBase = 256;
    static int intersectX;
    static int intersectY;
    private static int[] animationTable;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int readOffset;
    private static byte[] readBuffer;
    private static int readCount;
    private static int readPos;
    private static short lastShort;
    private static int[] blockOffsets;
    private static short blockCount;
    private static short[] blockStarts;
    private static int bufferLength;
    static int errorCount;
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
        pendingSelection = -1;
    }
    
    public final void run() {
        try {
            showCanvas();
            displayReady = false;
            // The loop runs until requestExit or any exception sets pendingSelection to -1.
            // Buffers are then dropped and the MIDlet is destroyed.
            while (pendingSelection >= 0) {
                if (!debugShown) {
                    repaint();
                    serviceRepaints();
                    // Screen switch: the old id is kept in currentLevel and fadeLevel, the queued
                    // menuSelection becomes current, and keyHeld makes the new screen's init event
                    // run within this same iteration.
                    if (keysLocked) {
                        dispatchEvent(3);
                        keysLocked = false;
                        keyHeld = true;
                        fadeLevel = currentLevel = screenId;
                        screenId = menuSelection;
                        menuSelection = -1;
                    }
                    if (keyHeld) {
                        keyHeld = false;
                        frameCount = 0;
                        elapsedTime = 0;
                        dispatchEvent(0);
                    }
                    // While the dialog is up, input is handled here instead of by
                    // dispatchEvent(1). The menu cursor is restored after updateMenu.
                    if (isLoading) {
                        if (!bossDefeated) {
                            int released = findJustReleasedKey();
                            if (dialogKind == 1 && (released == 10 || released == 3 || released == 12 || released == 4)) {
                                cameraMode = (cameraMode + 1) % 2;
                                audioPlaying = true;
                                needsRedraw = true;
                            }
                            int savedCursor = cursorIndex;
                            if (released == 18 || released == 5 || released == 11) {
                                if (dialogState != 28) {
                                    changeScreen(10);
                                }
                                switch (screenId) {
                                    case 10:
                                        setupMenu(2, cellFlagsB, 4);
                                        if (!hasSaveData2) {
                                            addMenuItem(86, false);
                                        } else {
                                            cursorW = 2;
                                            cursorH = 0;
                                        }
                                        setSoftKeys(2, 0, false);
                                        break;
                                    case 15:
                                        fading = false;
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
                                pendingAction = 3;
                                hasInput = true;
                            }
                            if (currentText.endsWith(textFor(92))) {
                                setupMenu(0, cellValues, 3);
                                if (!hasSaveData2) {
                                    addMenuItem(95, true);
                                }
                                addMenuItem(70, true);
                                if (!autoAdvance) {
                                    addMenuItem(122, true);
                                    addMenuItem(97, true);
                                }
                                if (Settings.firstToggle()) {
                                    addMenuItemFlags(72, 1610612808);
                                } else {
                                    addMenuItem(72, true);
                                }
                                if (!Settings.secondToggle()) {
                                    addMenuItem(75, true);
                                } else {
                                    addMenuItemFlags(75, 536870987);
                                }
                                pendingAction = 3;
                                hasInput = true;
                            }
                            if (dialogKind == 1 && canContinue && released == 19) {
                                hasInput = true;
                                pendingAction = 3;
                                changeScreen(11);
                                cameraMode = 2;
                                fading = false;
                            }
                            updateMenu(true);
                            cursorIndex = savedCursor;
                        }
                        // If handling closed the dialog, the key state is wiped so the closing key
                        // does not also reach the underlying screen.
                        if (!isLoading) {
                            clearKeyState();
                            dispatchEvent(1);
                        }
                    } else {
                        dispatchEvent(1);
                    }
                    frameCount++;
                    elapsedTime += frameDelta;
                    forceRedraw = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Keeping lastFrameTime at or before now means the measured work time is never
                    // negative.
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    // A non-negative value overrides the frame pacing
                    if (noValue >= 0) {
                        if (noValue == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(noValue);
                        }
                    } else {
                        // Paces frames to 66 ms. A frame that took 20 ms sleeps 46 ms, and an
                        // overrun still sleeps 1 ms.
                        Thread.sleep(Math.max(1L, fontHeight - (currentTimeMillis - lastFrameTime)));
                    }
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While debugShown is set the loop idles without painting.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }
            }
        } catch (Exception e) {
            pendingSelection = -1;
        }
        keyBuffer = null;
        keyStateNext = null;
        strings = null;
        System.gc();
        midlet.notifyDestroyed();
    }
    
    public final void paint(Graphics graphics) {
        paintTarget = graphics;
        // The displayReady guard keeps a second paint call from running frame logic twice. run
        // clears it before each repaint.
        if (!debugShown && !displayReady) {
            displayReady = true;
            // Snapshot the key states for this frame and age the pending ones
            for (int i = 0; i < bufferSize; i++) {
                keyBuffer[i] = keyStateNext[i];
                if (keyStateNext[i] != 0) {
                    if (keyStateNext[i] < 0) {
                        keyStateNext[i] = 0;
                    } else if (keyStateNext[i] < 126) {
                        keyStateNext[i]++;
                        // Keys from index 18 up are one-shot. After the first frame they are
                        // flipped negative, so pressing key 19 gives 1 in this frame and -2 in the
                        // next, where findJustReleasedKey reports it even though it is still held.
                        if (i >= 18) {
                            keyStateNext[i] = (byte) -keyStateNext[i];
                        }
                    }
                }
            }
            // While loadedCount is positive all input is discarded every frame. It counts down by
            // elapsed milliseconds, and Integer.MAX_VALUE holds the block until the value is
            // changed elsewhere.
            if (loadedCount > 0) {
                if (loadedCount != Integer.MAX_VALUE) {
                    loadedCount -= frameDelta;
                }
                clearKeyState();
            }
            // Frame delta is clamped to 0..1000 ms, so a clock step backwards or a long stall
            // cannot produce a negative or huge time step.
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
                clipGraphics = graphics;
                currentGraphics = graphics;
                if (findJustReleasedKey() > 0) {
                    startTime = 0L;
                }
                if (isLoading) {
                    if (audioPlaying || forceRedraw) {
                        dispatchEvent(2);
                        audioPlaying = false;
                        needsRedraw = true;
                    }
                    // Example: with dialogTime 20 and kind 1, boxHeight is 96, textY is 51 and
                    // bottomY is 83, centred on y = 73.
                    int boxHeight = dialogTime + 32;
                    if (sprites2[1] == null) {
                        openResource("/7");
                        sprites2[1] = loadFrameImage(1, 1, false, false);
                        closeResource();
                    }
                    if (dialogKind == 0) {
                        markedIndex = -1;
                        fillPanel(currentGraphics, 15, 73 - (boxHeight >> 1), 98, boxHeight);
                        currentGraphics.setColor(-1);
                        drawPanelBorder(currentGraphics, 15, 73 - (boxHeight >> 1), 98, boxHeight);
                        sprites2[118].drawString(currentGraphics, currentText, 64, 78, 3);
                    } else if (dialogKind == 1) {
                        int bottomY;
                        // The static dialog is rendered into backBuffer only when needsRedraw is
                        // set, then blitted each frame. The else branch must keep the same
                        // geometry formulas.
                        if (needsRedraw) {
                            Graphics savedGraphics = currentGraphics;
                            currentGraphics = backGraphics;
                            if (sprites2[0] != null) {
                                sprites2[0].drawFrame(currentGraphics, 143, 64, 73, 0);
                            }
                            boxHeight += 44;
                            if (sprites2[1] != null) {
                                sprites2[1].drawFrame(currentGraphics, 1, 64, 73, 0);
                            }
                            sprites2[114].drawFrame(currentGraphics, 14, 64, 73 - (boxHeight >> 1) - 10, 0);
                            int textY = 73 - (boxHeight >> 1) + 16 + (dialogTime >> 1);
                            textWidths = sprites2[118].wrapText(currentText, 118, 0);
                            sprites2[118].setSpacing(4);
                            sprites2[118].drawWrappedText(currentGraphics, currentText, textWidths, 64, textY, 0, 999, 3);
                            sprites2[118].resetSpacing();
                            bottomY = textY + ((dialogTime >> 1) + 7 + 15);
                            currentGraphics = savedGraphics;
                            needsRedraw = false;
                        } else {
                            boxHeight += 44;
                            int textY = 73 - (boxHeight >> 1) + 16 + (dialogTime >> 1);
                            bottomY = textY + ((dialogTime >> 1) + 7 + 15);
                        }
                        currentGraphics.drawImage(backBuffer, 0, 0, 0);
                        int leftFrame;
                        if (cameraMode == 0) {
                            // Blinks the active side by swapping frames every 3 ticks.
                            leftFrame = animTick % 6 < 3 ? 151 : 150;
                        } else {
                            leftFrame = 150;
                        }
                        sprites2[0].drawFrame(currentGraphics, leftFrame, 35, 73, 0);
                        if (leftPressed && backgroundSprite != null) {
                            backgroundSprite.animate();
                        }
                        int rightFrame;
                        if (cameraMode == 1) {
                            rightFrame = animTick % 6 < 3 ? 153 : 152;
                        } else {
                            rightFrame = 152;
                        }
                        sprites2[0].drawFrame(currentGraphics, rightFrame, 69, 73, 0);
                        if (pauseAllowed && frameSprite != null) {
                            frameSprite.animate();
                        }
                        sprites2[114].drawFrame(currentGraphics, 15, 64, bottomY + (boxHeight >> 1) - 10, 0);
                    }
                    int savedLeft = colorIndex;
                    int savedRight = bottomMessage;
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
                    // Soft keys are swapped only for this draw and restored, so the underlying
                    // screen's labels survive.
                    setSoftKeys(savedLeft, savedRight, savedFlag);
                } else {
                    dispatchEvent(2);
                    drawSoftKeys();
                }
                // Blank the area below the 146 pixel high play field
                if ((screenHeight = (short) getHeight()) - 146 > 0) {
                    currentGraphics.setColor(0);
                    setClipArea(currentGraphics, 0, 146, 128, screenHeight - 146);
                    fillArea(currentGraphics, 0, 146, 128, screenHeight - 146);
                    setClipArea(currentGraphics, 0, 0, 128, 146);
                }
            } catch (Exception e) {
                pendingSelection = -1;
            }
            displayReady = false;
            paintTarget = null;
        }
    }
    
    private static void setFrameYield(int time) {noValue = time;}
    protected final void keyPressed(int i){
        // Only one key is tracked as held: pressing a different code first releases the previous
        // one. -9999 means no key is held.
        if (lastKey != i){
            if (lastKey != -9999) keyReleased(lastKey);
        }
        lastKey = i;

        byte key = getKeyMapping(i);
        if (keyStateNext == null) return;
        // Platform auto-repeat does not restart the count while the key is held. A release that
        // has not been consumed yet is overwritten, so the new press starts again at 1.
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
        // Negating keeps the held length and marks the key released, so the next snapshot reports
        // it once.
        if (keyStateNext[key] > 0) keyStateNext[key] = (byte)(-keyStateNext[key]);
    }
    private static void putKeyMapping(boolean z, int key, int value) {
        Integer keyInteger = new Integer(key);
        Integer previousValue;
        if ((previousValue = (Integer) cacheMap.get(keyInteger)) != null) cacheMap.remove(keyInteger);
        cacheMap.put(keyInteger, new Integer(value));
    }
    
    private static byte getKeyMapping(int i) {
        // Negative key codes share the slot of their positive value. Codes found in neither table,
        // or any code while cacheMap is null, map to slot 0.
        if (i < 0) i = -i;
        Integer k = new Integer(i);
        if (cacheMap == null) return 0;
        Integer v;
        if ((v = (Integer) cacheMap.get(k)) != null) return v.byteValue();
        if ((v = (Integer) bitmapCache.get(k)) != null) return v.byteValue();
        return 0;
    }
    
    public static void clearKeyState() {
        if (keyBuffer == null || keyStateNext == null) return;
        for (int i = 0; i < bufferSize; i++) keyBuffer[i] = keyStateNext[i] = 0;
    }
    
    public static boolean isKeyDown(int id) {return keyBuffer[id] > 0 ? true : false;}
    
    public static int findJustPressedKey() {
        // Matches only the first frame of a press (count 1). Held keys are not reported again.
        for (int i = bufferSize; --i >= 0;) if (keyBuffer[i] == 1) return i;
        return -1;
    }
    
    public static int findJustReleasedKey() {
        // Scans from the top, so when several keys are released in the same frame the highest
        // index wins. Returns -1 when there is none.
        for (int i = bufferSize; --i >= 0;) if (keyBuffer[i] < 0) return i;
        return -1;
    }
    static final int toFixed(int x) {return x << 8;}
    /**
     * Rounds to nearest by adding half of 256 before shifting. For example, 384 (1.5) becomes 2
     * and -384 becomes -1.
     */
    static final int fromFixed(int x) {return x + (scaleBase >> 1) >> 8;}
    /**
     * XOR of two values is non-negative exactly when their sign bits match. Zero counts as
     * positive.
     */
    private static boolean sameSign(long a, long b) {return (a ^ b) >= 0 ? true : false;}
    // Table lookup; the magnitude of the argument selects the index shift and the result scale
    static int fastLookup(int x) {
        if (x >= 1 << 16) if (x >= 1 << 24) if (x >= 1 << 28) if (x >= 1 << 30)
                return animationTable[x >> 24] << 8; 
            else
                return animationTable[x >> 22] << 7; else if (x >= 1 << 26)
                return animationTable[x >> 20] << 6; else
                return animationTable[x >> 18] << 5; else if (x >= 1 << 20)
                if (x >= 1 << 22) return animationTable[x >> 16] << 4; else
                    return animationTable[x >> 14] << 3; else if (x >= 1 << 18)
                return animationTable[x >> 12] << 2; else
                return animationTable[x >> 10] << 1; else
            if (x >= 1 << 8) if (x >= 1 << 12) if (x >= 1 << 14)
                return animationTable[x >> 8]; else
                return animationTable[x >> 6] >> 1;  else if (x >= 1 << 10)
                return animationTable[x >> 4] >> 2; else
                return animationTable[x >> 2] >> 3; else if (x >= 0)
                return animationTable[x] >> 4;
            else
                return 0;
    }
    
    /**
     * Returns 0 when the segments do not meet, -1 when they are collinear with overlapping extents
     * (denominator 0), and 1 with the rounded crossing point in intersectX/intersectY. Products
     * are taken in long so coordinate differences up to the int range cannot overflow.
     */
    static int segmentIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long x21 = x2 - x1, x43 = x3 - x4, t;
        int xmin, xmax;
        if (x21 < 0) {
            xmin = x2;
            xmax = x1;
        } else {
            xmin = x1;
            xmax = x2;
        }
        // Cheap bounding-box rejection before any multiplication. Note that x43 and y43 are
        // defined as x3 - x4 and y3 - y4.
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
        // prod1/prod2 is the position along the first segment and must lie in 0..1. The
        // comparisons avoid a division, so the test works for either sign of prod2.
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
        // A zero denominator only gets here when prod1 and prod3 are both 0, meaning collinear
        // segments.
        if (denom == 0) return -1;
        t = prod1 * x21;
        // Adds half the denominator with the dividend's sign, so the division rounds to nearest.
        // Example: (0,0)-(10,0) against (5,-5)-(5,5) gives prod1 = 50 and denom = 100, so t = (500
        // + 50) / 100 = 5, giving (5,0).
        if (sameSign(t, denom)) t = (t + (denom >> 1)) / denom; else t = (t + (-denom >> 1)) / denom;
        intersectX = (int)(x1 + t);
        t = prod1 * y21;
        if (sameSign(t, denom)) t = (t + (denom >> 1)) / denom; else t = (t + (-denom >> 1)) / denom;
        intersectY = (int)(y1 + t);
        return 1;
    }
    static final int absValue(int absvalue) {return Math.abs(absvalue);}
    private static void loadBlockTable() {
        // The table holds one more offset than there are entries, so entry i's length is
        // offsets[i+1] - offsets[i]. With blockStarts {0, 40}, block 0 reads 41 offsets. The last
        // block runs up to lastShort.
        if (bufferLength == blockCount - 1) blockOffsets = new int[lastShort - blockStarts[bufferLength] + 1];
        else blockOffsets = new int[blockStarts[bufferLength + 1] - blockStarts[bufferLength] + 1];
        for (int i2 = 0; i2 < blockOffsets.length; i2++) {
            int i3 = readByte() & 0xFF;
            int i4 = readByte() & 0xFF;
            int i5 = readByte() & 0xFF;
            int i6 = readByte() & 0xFF;
            // Offsets are 4-byte little-endian values.
            blockOffsets[i2] = i3 | (i4 << 8) | (i5 << 16) | (i6 << 24);
        }
    }
    /**
     * File header: a little-endian short (lastShort), the block count, then one start index per
     * block, followed by block 0's offset table.
     */
    static final void openResource(String name) {
        readOffset = 1;
        String filename = name;
        // Reopening the current resource is a no-op, but readOffset is still forced to 1 (read
        // from the jar).
        if (resourceName != null && filename != null && filename.compareTo(resourceName) == 0) return;
        closeResource();
        resourceName = name;
        readBuffer = null;
        readCount = 0;
        resourceStream = openStream(resourceName);
        lastShort = (short) readShort();
        blockCount = (short) readShort();
        blockStarts = new short[blockCount];
        for (int i2 = 0; i2 < blockStarts.length; i2++) blockStarts[i2] = (short) readShort();
        bufferLength = 0;
        loadBlockTable();
    }
    private static InputStream openStream(String name) {
        InputStream inputStream = null;
        // Mode 3 streams from readBuffer starting at readCount. Mode 1 loads a class-path
        // resource. Any other mode yields null.
        if (readOffset == 3) inputStream = new ByteArrayInputStream(readBuffer, readCount, readBuffer.length - readCount);
        else if (readOffset == 1) inputStream = "".getClass().getResourceAsStream(name);
        return inputStream;
    }
    static final void closeResource() {
        closeStream();
        if (readOffset == 3) readBuffer = null;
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
     * Finds the block containing entry n (the last block whose start is at most n), switching
     * files when the block changes. Block 0 is the base name and block k is "name.k".
     */
    private static int seekTo(int n) {
        int n2 = blockCount - 1;
        while (n2 >= 0 && blockStarts[n2] > n) --n2;
        if (bufferLength != n2) {
            bufferLength = n2;
            closeResource();
            // resourceName is cleared so openResource does not take its same-name early return,
            // and the header is read again.
            if (bufferLength == 0) {
                String resname = resourceName;
                resourceName = null;
                openResource(resname);
            }else{
                resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(bufferLength).toString());
                loadBlockTable();
            }
        } else if (resourceStream == null) {
            if (bufferLength == 0) {
                String resname = resourceName;
                resourceName = null;
                openResource(resname);
            } else resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(bufferLength).toString());
        }
        int index = n - blockStarts[bufferLength];
        int bufferOffset = blockOffsets[index];
        int dataLength = blockOffsets[index + 1] - blockOffsets[index];
        int bufferStart = bufferOffset;
        // Offsets are absolute file positions. A forward seek skips from the current position,
        // while a backward seek reopens the file and skips from its start.
        if (readPos != bufferStart) {
            if (readPos > bufferStart) {
                closeStream();
                if (bufferLength == 0) resourceStream = openStream(resourceName);
                else resourceStream = openStream(new StringBuffer().append(resourceName).append(".").append(bufferLength).toString());
            } else bufferStart -= readPos;
            skipBytes(bufferStart);
        }
        lastFlagged = false;
        // The first byte of a non-empty entry is stored in errorCount and is not counted in the
        // returned length. An empty entry leaves errorCount unchanged and returns 0.
        if (dataLength > 0) {
            errorCount = readByte() & 0xFF;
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
        if (readOffset == 3) {
            readPos += numBytes;
            try {
                for (; numBytes > 0; numBytes -= (int)resourceStream.skip(numBytes))
                    ;
            } catch (Exception e) {}
            return;
        }
        if (skipBuffer == null) skipBuffer = new byte[256];
        // Outside mode 3, skipping is done by reading into a 256-byte scratch buffer.
        while (numBytes > 256) {
            readFully(skipBuffer, 0, 256);
            numBytes -= 256;
        }
        if (numBytes > 0) readFully(skipBuffer, 0, numBytes);
    }
    
    private static int readByte() {
        int n = 0;
        try {
            // A failed read returns 0, and the end of stream returns -1. readPos advances either
            // way, keeping position bookkeeping in step with seekTo.
            n = resourceStream.read();
        } catch (Exception ex) {}
        ++readPos;
        return n;
    }
    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShort() {return (readByte() & 0xFF) | ((readByte() & 0xFF) << 8);}
    private static int readFully(byte[] array, int offset, int length) {
        int n = 0;
        int n2 = length;
        try {
            while (n2 > 0) {
                int read = resourceStream.read(array, n, n2);
                n2 -= read;
                n += read;
            }
        } catch (Exception ex) {}
        // readPos advances by the requested length, not by the bytes actually read.
        readPos += length;
        return length;
    }
    
    private static Object readObject(int offset) {
        seekTo(offset);
        // readPos is advanced by bytesRead, which is zeroed here. It stays consistent only if the
        // reader updates bytesRead.
        bytesRead = 0;
        Object result = (Object) readObjectFrom(resourceStream);
        readPos += bytesRead;
        return result;
    }
    private static void loadStringTable(String resourcepath) {
        // Loaded only once. The data stream is swapped out and restored so the open resource's
        // stream survives.
        if (strings != null) return;
        InputStream activeStream = resourceStream;
        resourceStream = openStream(resourcepath);
        // Each count and length is one byte read as unsigned, so there can be at most 255 strings
        // of at most 255 bytes each.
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
        // An out-of-range index or a decode failure yields an empty string.
        if (index >= strings.length) return "";
        try {
            return new String(strings[index], "UTF-8");
        } catch (Exception e) {}
        return "";
    }
    static final int getCanvasWidth() {return canvasWidth;}
    static final int getCanvasHeight() {return canvasHeight;}
    static final void setColor(int rgbValue) {currentGraphics.setColor(rgbValue);}
    
}
