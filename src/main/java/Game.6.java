import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// ゲーム本体 Canvas
public final class Game extends Canvas implements GameData, Runnable
{
    //********************************************************
    //クラス変数
    //********************************************************
    private static int previousScreen;
    public static int gameMode;
    public static int screen;
    public static int nextScreen;
    private static boolean inputLocked;
    private static boolean firstFrame;
    private static int frameCounter;
    public static int tickCount;
    private static Sprite cursorSprite;
    public static Sprite arrowSprite;
    public static Sprite effectSprite;
    public static Sprite overlaySprite;
    public static Sprite backgroundSprite;
    public static int loadStep;
    private static String[] stageNames;
    private static int[] stageMenu;
    private static int[] pauseMenu;
    public static final int[] keyTable;
    public static int[] activeMenu;
    public static int pendingScreen;
    public static int textTop;
    public static int selectedStage;
    private static short[] frameTable;
    private static byte[] levelData;
    private static int[] optionItems;
    private static int[] savedCursor;
    private static int[] menuItems;
    private static int cursor;
    private static int menuStart;
    private static int menuOffset;
    private static int fadeTimer;
    static boolean redraw;
    private static int resumeMode;
    private static byte[] textBuffer;
    private static boolean soundOn;
    private static int currentTrack;
    private static boolean resumeMusic;
    static boolean savePending;
    static boolean inGame;
    static boolean vibrationOn;
    static boolean soundPaused;
    private static int trackResourceMask;
    public static int gameState;
    private static byte[][][] cinematics;
    private static short[] cinematicIds;
    private static short[] cinematicLengths;
    private static short[] cinematicFrames;
    private static byte[] cinematicStates;
    public static boolean cinematicsLoaded;
    private static int maxCameraX;
    private static int maxCameraY;
    private static boolean snapCamera;
    public static int cameraX;
    public static int cameraY;
    public static int focusX;
    public static int focusY;
    public static int cameraStepX;
    public static int cameraStepY;
    public static int cameraMode;
    public static int cameraHomeX;
    public static int cameraHomeY;
    private static int cameraDelay;
    private static boolean cameraLocked;
    private static int[] tileBuffer;
    public static boolean arrowVisible;
    private static boolean fromEnding;
    static Message activeMessage;
    private static boolean backgroundDrawn;
    private static boolean showingBonus;
    private static int textScroll;
    private static int savedLineSpacing;
    private static boolean canScrollUp;
    private static boolean canScrollDown;
    private static int optionsEntry;
    public static SpriteSet[] spriteSets;
    public static Actor focusActor;
    public static String infoText;
    private static int pageCount;
    private static int page;
    public static short[] infoLines;
    public static boolean fullRedraw;
    private static boolean bonusStarted;
    static Image backBuffer;
    static Graphics backGraphics;
    private static int screenHeight;
    private static long keyRepeatTime;

    //カレントグラフィックス
    public static Graphics graphics = null;
    static boolean suspended;
    private static int threadState;
    private static long resumeTime;
    private static boolean forceRepaint;
    private static int canvasWidth = 128;
    private static int canvasHeight = 149;
    private static Display display;
    private static boolean paintPending;
    private static MIDlet midlet;
    private long lastFrameTime;
    static int frameDelta;
    private static long frameTime;

    // メインキャンバス
    static Game instance;
    private static byte[] keyStates;
    private static byte[] previousKeyStates;
    private static Hashtable keyMap;
    private static Hashtable gameActionMap;
    private static int keyCount = 24;
    private static Random random;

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
        // The count is the first byte, sign-extended, so values from 128 to 255 give a negative
        // size and this allocation throws. Each cinematic then holds a 2-byte id, a 1-byte track
        // count and two bytes that are skipped.
        cinematics = new byte[cinematicCount = (short) data[0]][][];
        cinematicIds = new short[cinematicCount];
        cinematicLengths = new short[cinematicCount];
        new StringBuffer().append("number_of_cinematics = ").append(cinematicCount);
        for (int cinematic = 0; cinematic < cinematicCount; cinematic++)
        {
            short lastFrame = 0;
            short id = readShort(data, offset);
            offset += 2;
            cinematicIds[cinematic] = id;
            byte trackCount = data[offset++];
            offset += 2;
            cinematics[cinematic] = new byte[trackCount][];
            new StringBuffer().append("number_of_tracks = ").append(trackCount);
            for (int track = 0; track < trackCount; track++)
            {
                // Each track is copied whole, from its type byte to the end of its last command.
                int trackStart = offset;
                byte trackType = data[offset++];
                // The byte after the track type is skipped for every type.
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
                            // Type 3 records its resource number as a bit in trackResourceMask.
                            // Bits add up over every load and are not cleared here.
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
                    // The cinematic length is the highest key frame number over all its tracks,
                    // not a sum.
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
                            // Argument sizes per command code. A case that ends in break gets two
                            // more bytes after the switch, and a case that continues does not.
                            // Totals: 11, 12, 21, 31 and 41 take 4 bytes; 36 falls through to 8;
                            // 35 and 39 take 6; 34 and 38 take 4; 37 takes 2; 23, 24, 43, 44 and
                            // 101 take 4; 32 and 102 take 2; 22, 42 and 103 to 105 take 1; unknown
                            // codes take none. One wrong size shifts every later read in the data.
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
                            // Deliberate fall-through: 36 collects the 2-byte skips of 35/39 and
                            // 34/38 as well.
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
                        // Only cases that break reach this, and it adds their last two argument
                        // bytes.
                        offset += 2;
                    }
                }
                int trackLength = offset - trackStart;
                // Each copied track is followed by two zero bytes.
                cinematics[cinematic][track] = new byte[trackLength + 2];
                System.arraycopy(data, trackStart, cinematics[cinematic][track], 0, trackLength);
            }
            cinematicLengths[cinematic] = lastFrame;
        }
        cinematicFrames = new short[cinematicCount];
        for (int cinematic = 0; cinematic < cinematicFrames.length; cinematic++)
        {
            // Every cinematic starts at frame -1, and its state byte starts at 0.
            cinematicFrames[cinematic] = -1;
        }
        cinematicStates = new byte[cinematicCount];
    }

    private static void unloadCinematics()
    {
        cinematics = null;
        cinematicIds = null;
        cinematicLengths = null;
        cinematicStates = null;
        cinematicsLoaded = false;
    }

    //********************************************************
    //カメラ制御
    //********************************************************

    private static void updateCamera()
    {
        // Runs once per frame. Mode 0 follows focusActor at 6 pixels per axis per frame, and mode
        // 1 jumps onto it. Mode 3 travels toward focusX/Y and then hands over to mode 2, which
        // returns to cameraHomeX/Y and then falls back to mode 0. Every early return skips the
        // clamp, the layer scroll and Actor.updateAll for that frame.
        switch (cameraMode)
        {
            case 0:
                {
                    // 注目キャラへ一定速度で追従
                    setCameraFocus(focusActor.x, focusActor.y);
                    int distanceX = focusX - cameraX;
                    int distanceY = focusY - cameraY;
                    // Inside 5 pixels the step is 0, so the camera settles instead of stepping
                    // back and forth. Example: with the target 9 pixels right, it moves 6, and the
                    // remaining 3 pixels give a step of 0.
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
                    cameraX += cameraStepX;
                    cameraY += cameraStepY;
                    break;
                }
            case 1:
                // While cameraLocked is set, mode 1 keeps the last position.
                if (!cameraLocked)
                {
                    setCameraFocus(focusActor.x, focusActor.y);
                    cameraStepX = focusX - cameraX;
                    cameraStepY = focusY - cameraY;
                    cameraX += cameraStepX;
                    cameraY += cameraStepY;
                }
                break;
            case 2:
                {
                    // 元の位置へ戻る
                    if (snapCamera)
                    {
                        setCameraFocus(focusActor.x, focusActor.y);
                        cameraStepX = 0;
                        cameraStepY = focusY - cameraY;
                        cameraX = focusX;
                        cameraY = focusY;
                        snapCamera = false;
                        cameraMode = 0;
                        break;
                    }
                    // The camera waits until the player's action 11 has finished, then switches
                    // the player to action 9.
                    if (Actor.player.animation.getAction() == 11)
                    {
                        if (!Actor.player.animation.isFinished())
                        {
                            return;
                        }
                        Actor.player.animation.setAction(9, -1);
                    }
                    // cameraDelay, which mode 3 sets to 6, holds the camera still for that many
                    // frames.
                    if (cameraDelay > 0)
                    {
                        cameraDelay--;
                        return;
                    }
                    // An axis counts as home when it is within 5 pixels or its step is 0. The last
                    // step is not shortened, so the camera stops near home, not exactly on it.
                    int arrivedX = Math.abs(cameraX - cameraHomeX) >= 6 && cameraStepX != 0 ? 0 : 1;
                    int arrivedY = Math.abs(cameraY - cameraHomeY) >= 6 && cameraStepY != 0 ? 0 : 1;
                    if (arrivedX != 0 && arrivedY != 0)
                    {
                        cameraMode = 0;
                        return;
                    }
                    if (arrivedX == 0)
                    {
                        cameraX += cameraStepX;
                    }
                    if (arrivedY == 0)
                    {
                        cameraY += cameraStepY;
                    }
                    break;
                }
            case 3:
                {
                    // 注目位置まで移動し、到着したら折り返す
                    int arrivedX = Math.abs(focusX - cameraX) >= 12 && cameraStepX != 0 ? 0 : 1;
                    // Mode 3 uses a 12 pixel margin. On arrival the player plays action 11 once
                    // and sound 18 plays. Both steps are then reversed, so mode 2 goes back along
                    // the same path at the same speed after a 6-frame wait.
                    int arrivedY = Math.abs(focusY - cameraY) >= 12 && cameraStepY != 0 ? 0 : 1;
                    if (arrivedX != 0 && arrivedY != 0)
                    {
                        Actor.player.animation.setAction(11, 1);
                        playSound(18);
                        cameraDelay = 6;
                        cameraStepX = -cameraStepX;
                        cameraStepY = -cameraStepY;
                        cameraMode = 2;
                        return;
                    }
                    if (arrivedX == 0)
                    {
                        cameraX += cameraStepX;
                    }
                    if (arrivedY == 0)
                    {
                        cameraY += cameraStepY;
                    }
                    break;
                }
            default:
                break;
        }
        // The camera never leaves 0..maxCameraX/Y. A clamp here can leave cameraStepX/Y larger
        // than the distance actually moved.
        cameraX = clamp(cameraX, 0, maxCameraX);
        cameraY = clamp(cameraY, 0, maxCameraY);
        // Layers 0 and 3 scroll together with the camera.
        Sprite.setLayerScroll(0, cameraX, cameraY);
        Sprite.setLayerScroll(3, cameraX, cameraY);
        Sprite.updateLayer(0);
        Sprite.updateLayer(1);
        Actor.updateAll(true);
    }

    //注目位置を画面中央基準のカメラ座標に変換する
    static void setCameraFocus(int x, int y)
    {
        // Subtracting 64 and 73, half of the 128 by 146 view, centres the point on screen.
        // Example: a point converting to 200,100 gives 136,27 before clamping.
        focusX = toPixels(x);
        focusY = toPixels(y);
        focusX -= 64;
        focusY -= 73;
        focusX = clamp(focusX, 0, maxCameraX);
        focusY = clamp(focusY, 0, maxCameraY);
    }

    private static int clamp(int value, int min, int max)
    {
        return Math.min(Math.max(value, min), max);
    }

    public static void clearMessage()
    {
        // On screen 20 the cursor is kept when the message closes.
        if (screen != 20)
        {
            cursor = 0;
        }
        activeMessage = null;
    }

    //********************************************************
    //画面処理 (phase 0:初期化 1:更新 2:描画 3:終了)
    //********************************************************

    //ステージ選択画面
    private static void stageSelectScreen(int phase)
    {
        if (phase == 0)
        {
            cursor = 0;
            setSoftKeys(2, 0, false);
            pageCount = 1;
            page = 0;
            fullRedraw = true;
            redraw = true;
            textBuffer = null;
            prepareMenu();
        }
        if (phase == 3)
        {
            // The options screen saves its cursor in this same slot.
            savedCursor[2] = cursor;
        }
        if (phase == 1)
        {
            int key;
            if ((key = getKeyPressed()) == 8 || key == 1)
            {
                // Wraps both ways. With 3 stages, up from 0 gives (0-1+3)%3 = 2. stageNames must
                // not be empty, or the modulo throws.
                cursor = (cursor - 1 + stageNames.length) % stageNames.length;
                redraw = true;
            }
            if (key == 14 || key == 2)
            {
                cursor = (cursor + 1) % stageNames.length;
                redraw = true;
            }
            // Keys 18, 11 and 5 pick a stage, and a negative cursor never selects.
            if (key != 18 && key != 11 && key != 5 || cursor < 0)
            {
                if (key == 19)
                {
                    fadeTimer = 4;
                    pendingScreen = 6;
                }
            }
            else
            {
                // The menu and cinematics are released and the camera returns to 0,0 before the
                // screen changes.
                selectedStage = cursor;
                gameState = 101;
                closeMenu();
                unloadCinematics();
                cameraX = 0;
                cameraY = 0;
                activeMenu = stageMenu;
                pendingScreen = 18;
                setScreen(4);
            }
            handleMenuAction(true);
        }
        if (phase == 2)
        {
            drawBackground();
            // The list is drawn only when redraw is set, while the background is drawn every
            // frame.
            if (redraw)
            {
                repaintArea(0, 0, 128, 146);
                spriteSets[118].drawString(graphics, getText(78), 64, 30, 17);
                // Centres the 15 pixel rows near y=83. Example: 3 stages give top 62 and rows at
                // 62, 77 and 92.
                int top = 83 - stageNames.length * 7;
                spriteSets[118].setPalette(0);
                for (int index = 0; index < stageNames.length; index++)
                {
                    if (index == cursor)
                    {
                        // 16711680 is 0xFF0000, a red bar behind the current row.
                        graphics.setColor(16711680);
                        graphics.fillRect(24, top + index * 15, 80, 20);
                    }
                    spriteSets[118].drawString(graphics, new StringBuffer().append(getText(46)).append(index + 1).toString().toUpperCase(), 64, top + index * 15, 17);
                }
                fullRedraw = false;
                redraw = false;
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
            clearMessage();
            // Loaded only if absent, with the resource opened and closed around the load.
            if (spriteSets[74] == null)
            {
                openResource("/7");
                spriteSets[74] = loadSpriteSet(74, 1, false, false);
                closeResource();
            }
            // The version comes from the MIDlet-Version application property.
            infoText = formatMessage(infoText = getText(104), midlet.getAppProperty("MIDlet-Version"));
            infoLines = spriteSets[117].wrapText(infoText, 128, 0);
            // Spacing is set to 0 while this screen is shown and restored from savedLineSpacing in
            // phase 3.
            savedLineSpacing = spriteSets[117].getLineSpacing();
            spriteSets[117].setLineSpacing(0);
            textTop = 30;
            textScroll = 0;
            canScrollUp = false;
            canScrollDown = true;
            redraw = true;
        }
        if (phase == 3)
        {
            fromEnding = false;
            // Leaving drops spriteSets[1], the image loaded for the bonus text.
            spriteSets[1] = null;
            spriteSets[117].setLineSpacing(savedLineSpacing);
        }
        if (phase == 1)
        {
            if (showingBonus)
            {
                if (getKeyPressed() == 11 || getKeyPressed() == 5)
                {
                    setScreen(21);
                    resetGame(false, true, false);
                    bonusStarted = true;
                    startGame(false);
                    clearMessage();
                    fromEnding = false;
                    showingBonus = false;
                }
            }
            else
            {
                int key = getKeyPressed();
                if (Hud.visible)
                {
                    Hud.sprite.animate(frameDelta);
                }
                if (arrowVisible)
                {
                    arrowSprite.animate(frameDelta);
                }
                // The back key is ignored when the screen was reached from the ending. It returns
                // to screen 10 if that was the previous screen, and otherwise to screen 6.
                if (!fromEnding && key == 19)
                {
                    arrowVisible = false;
                    arrowSprite = null;
                    playSound(11);
                    if (previousScreen == 10)
                    {
                        setScreen(10);
                    }
                    else
                    {
                        setScreen(6);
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
                            infoText = getText(450);
                            infoLines = spriteSets[118].wrapText(infoText, 128, 0);
                            if (spriteSets[1] == null)
                            {
                                openResource("/7");
                                spriteSets[1] = loadSpriteSet(1, 1, false, false);
                                closeResource();
                            }
                        }
                        else
                        {
                            fromEnding = false;
                            setScreen(6);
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
                        // Scrolls in 14 pixel steps and never goes below 0.
                        if (textScroll - 14 >= 0)
                        {
                            textScroll -= 14;
                            redraw = true;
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
                    // infoLines[0] bounds textScroll. Example: with 40, the scroll goes 0, 14, 28,
                    // and then 28+14 reaches 40, so canScrollDown clears and scrolling stops at
                    // 28.
                    if (textScroll + 14 < infoLines[0])
                    {
                        textScroll += 14;
                        redraw = true;
                    }
                    if (textScroll + 14 >= infoLines[0])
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
                        infoText = getText(450);
                        infoLines = spriteSets[118].wrapText(infoText, 118, 0);
                        if (spriteSets[1] == null)
                        {
                            openResource("/7");
                            spriteSets[1] = loadSpriteSet(1, 1, false, false);
                            closeResource();
                        }
                    }
                    else
                    {
                        setScreen(6);
                    }
                }
            }
        }
        if (phase == 2)
        {
            if (!showingBonus && nextScreen != 21)
            {
                // The text is rendered into the back buffer only when redraw is set. Each frame
                // copies that buffer, and the blinking arrows are drawn on top without rendering
                // the text again.
                if (redraw)
                {
                    // 裏画面に描いてから転送する
                    Graphics saved = graphics;
                    graphics = backGraphics;
                    if (spriteSets[0] != null)
                    {
                        spriteSets[0].drawFrame(graphics, 143, 64, 73, 0);
                    }
                    spriteSets[118].drawString(graphics, getText(81), 64, 7, 3);
                    spriteSets[117].setPalette(0);
                    spriteSets[117].drawText(graphics, infoText, infoLines, 64, 79, textScroll, 14, 3);
                    drawWindow(graphics, 0, 0, 128, 146);
                    graphics = saved;
                    redraw = false;
                }
                graphics.drawImage(backBuffer, 0, 0, 0);
                if (canScrollUp)
                {
                    // Bit 0x200 of the clock flips every 512 ms, so the arrows bob by 2 pixels.
                    spriteSets[114].drawFrame(graphics, 2, 64, 15 - ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                }
                if (canScrollDown)
                {
                    spriteSets[114].drawFrame(graphics, 4, 64, 138 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                }
            }
            else
            {
                if (spriteSets[0] != null)
                {
                    spriteSets[0].drawFrame(graphics, 143, 64, 73, 0);
                }
                if (spriteSets[1] != null)
                {
                    spriteSets[1].drawFrame(graphics, 1, 64, 73, 0);
                }
                // Spacing 4 applies only to this call and is put back straight after.
                int lineSpacing = spriteSets[118].getLineSpacing();
                spriteSets[118].setLineSpacing(4);
                spriteSets[118].drawText(graphics, infoText, infoLines, 64, 73, 0, 999, 3);
                spriteSets[118].setLineSpacing(lineSpacing);
                // The prompt blinks with the same 512 ms period.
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
            buildMenu(2, optionItems, 4);
            enableMenuItem(86, true);
            enableMenuItem(81, true);
            // An entry value of 2 starts on the second item. optionsEntry becomes 1 after every
            // entry.
            if (optionsEntry != 2)
            {
                cursor = 0;
            }
            else
            {
                cursor = 1;
            }
            optionsEntry = 1;
            setSoftKeys(2, 0, false);
            menuOffset = menuStart;
            if (arrowSprite == null)
            {
                arrowSprite = new Sprite(spriteSets[114], 0, 0);
            }
            pageCount = 1;
            page = 0;
            fullRedraw = true;
            backgroundDrawn = false;
        }
        if (phase == 3)
        {
            savedCursor[2] = cursor;
        }
        if (phase == 1)
        {
            updateMenuCursor();
            int key = getKeyPressed();
            if (arrowVisible)
            {
                arrowSprite.animate(frameDelta);
            }
            if (cursor >= 0 && (key == 18 || key == 11 || key == 5))
            {
                // Only the low 28 bits of a menu item are compared with the text id.
                if ((menuItems[cursor] & 0xfffffff) == 29)
                {
                    // サウンド切り替え
                    soundOn = !soundOn;
                    // The confirm sound plays only when sound is being switched on.
                    if (soundOn)
                    {
                        playSound(10);
                    }
                    else
                    {
                        stopSound();
                    }
                    redraw = true;
                }
                else if ((menuItems[cursor] & 0xfffffff) == 79)
                {
                    fadeTimer = 4;
                    pendingScreen = 20;
                    playSound(10);
                }
            }
            else if (key == 19)
            {
                // Back releases arrowSprite, and phase 0 creates a new one on the next entry.
                arrowVisible = false;
                arrowSprite = null;
                fadeTimer = 4;
                pendingScreen = 15;
                playSound(11);
            }
            handleMenuAction(true);
        }
        // Redraws only when fullRedraw or forceRepaint is set.
        if (phase == 2 && (fullRedraw || forceRepaint))
        {
            // The background goes into the back buffer once per entry, because phase 0 resets
            // backgroundDrawn.
            if (!backgroundDrawn)
            {
                Graphics saved = graphics;
                graphics = backGraphics;
                if (spriteSets[0] != null)
                {
                    spriteSets[0].drawFrame(graphics, 143, 64, 73, 0);
                    drawHeader(78, 0);
                }
                graphics = saved;
                backgroundDrawn = true;
            }
            drawMenu(83);
            repaintArea(0, 0, 128, 146);
        }
    }

    //********************************************************
    //コンストラクタ
    //********************************************************
    Game(Object midletRef, Object displayRef)
    {
        super();
        instance = this;
        // -1 means no thread has been started yet, which startThread checks.
        threadState = -1;
        paintPending = true;

        midlet = (MIDlet) midletRef;

        display = (Display) displayRef;

        enterFullScreen();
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
        // Codes 21 and 22 map to 19 and 18, the back and select codes the screens test.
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
        screen = 1;
        previousScreen = -1;
        nextScreen = -1;
        inputLocked = false;
        firstFrame = true;
        frameCounter = 0;
        tickCount = 0;
        createBackBuffer();
        // The height is read after enterFullScreen.
        screenHeight = (short) getHeight();
    }

    //********************************************************
    //キー入力系メソッド (押しっぱなし時は一定間隔でリピート)
    //********************************************************

    public static boolean isLeftRepeated()
    {
        // Fires on the first call after more than 100 ms of no repeat, then holds off for 200 ms,
        // then fires on every call while calls come at most 100 ms apart. Example: a fire at 1000
        // sets 1200. A call at 1050 gives -150 and returns false, and a call at 1210 gives 10 and
        // returns true. keyRepeatTime is shared by all four directions, so a repeat on one also
        // delays the others.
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
     * Same timing as isLeftRepeated, for key codes 12 and 4.
     */
    public static boolean isRightRepeated()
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
     * Same timing as isLeftRepeated, for key codes 8 and 1.
     */
    public static boolean isUpRepeated()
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
     * Same timing as isLeftRepeated, for key codes 14 and 2.
     */
    public static boolean isDownRepeated()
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
        // resumeMusic is set only if sound was playing with a track selected.
        if (isPlaying())
        {
            stopSound();
            if (currentTrack >= 0)
            {
                resumeMusic = true;
            }
        }
        pauseGame();
        sendEvent(5);
    }

    public final void showNotify()
    {
        // Sound is stopped first, so music restarts only through playMusic below. resumeMusic is
        // set whenever a track is selected, even if nothing was playing.
        stopSound();
        if (currentTrack >= 0)
        {
            resumeMusic = true;
        }
        resumeGame();
        sendEvent(4);
        // Music is not restarted on screens 15, 4 and 21, in Hud mode 2 or in gameState 105.
        if (resumeMusic && screen != 15 && screen != 4 && screen != 21 && Hud.mode != 2 && gameState != 105)
        {
            playMusic(currentTrack, true);
        }
        // resumeMode is 0 only on screen 3.
        if (screen == 3)
        {
            resumeMode = 0;
        }
        else
        {
            resumeMode = 1;
        }
        if (inGame)
        {
            Level.state = 2;
        }
        // The HUD is unpaused and flagged for a full redraw.
        Hud.paused = false;
        Hud.dirty = true;
        Hud.redraw = true;
    }

    //裏画面用バッファの生成
    public static void createBackBuffer()
    {
        // Only the slot at Sprite.bufferIndex in each of the 5 rows gets an image, 144x156, larger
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
            // backBuffer is that same sprite buffer image, so drawing through backGraphics draws
            // into the buffer that sprites use.
            backGraphics = (backBuffer = Sprite.bufferImages[Sprite.bufferIndex][0]).getGraphics();
        }
    }

    //********************************************************
    //Thread 制御系
    //********************************************************
    protected final void startThread()
    {
        // 起動済みの場合は再度起動しない
        if (threadState >= 0)
        {
            return;
        }

        // 画面サイズの設定
        canvasWidth = 128;
        canvasHeight = 149;

        // Both key state arrays hold keyCount (24) entries.
        keyStates = new byte[keyCount];
        previousKeyStates = new byte[keyCount];

        long currentTimeMillis = System.currentTimeMillis();
        if (random == null)
        {
            random = new Random(currentTimeMillis);
        }
        else
        {
            random.setSeed(currentTimeMillis);
        }

        // threadState is set before the thread starts, so a second call returns at once.
        threadState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame()
    {
        // Images are released once, however often this is called.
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
            resumeTime = currentTimeMillis = System.currentTimeMillis();
            // Both frame timestamps restart at now, so the suspended time is not counted as frame
            // time.
            frameTime = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            suspended = false;

            enterFullScreen();

            forceRepaint = true;
            // A repaint is requested only if none is pending. forceRepaint makes the options
            // screen redraw on its next draw phase.
            if (!paintPending)
            {
                repaint();
            }
            resumeSound();
        }
    }
}
