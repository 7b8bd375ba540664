import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas
  implements GameData, Runnable
{
  public static int currentState;
  public static int screenId;
  private static int frameCount;
  private static Sprite activeScreen;
  private static Sprite highlightSprite;
  public static Sprite dPad;
  private static Sprite activeScene;
  public static Sprite buttonSprite;
  public static Sprite actorSprite;
  private static int[] levelScores;
  public static int fadeStep2;
  public static int playerSex;
  private static short[] cinematicSpeeds;
  private static int[] cellValues;
  private static int[] cellFlagsA;
  private static int[] cellFlagsB;
  private static int[] heightTable;
  private static int[] menuTextIds;
  private static int[] menuEntries;
  private static int cursorIndex;
  private static int listOffset;
  private static int menuSize;
  private static int visibleRows;
  static boolean needsRedraw;
  private static int dialogKind;
  private static int dialogState;
  private static String currentText;
  private static int messageParam;
  private static boolean messageFlag;
  private static int dialogTime;
  private static int[] collisionTable;
  public static boolean hasSaveData2;
  public static boolean isDemo;
  private static boolean modeFlagA;
  private static int saveHeaderSize;
  private static int headerSize;
  private static byte[] rawData;
  private static int saveDataLength;
  private static int dialogX;
  private static int dialogY;
  private static boolean hasSaveData;
  private static int hp;
  private static int maxHp;
  static boolean autoFire;
  private static int layer;
  public static boolean showingPopup;
  private static int levelIndex;
  private static int levelBase;
  private static int levelLimit;
  private static boolean canContinue;
  private static Image[] iconImages;
  public static FrameImage[] sprites2;
  public static Actor currentFont;
  public static String currentLabel;
  public static short[] textWidths;
  public static boolean audioPlaying;
  private static boolean gameWon;
  static Image backBuffer;
  static Graphics backGraphics;
  public static Graphics currentGraphics = null;
  private static Display display;
  static int frameDelta;

  /**
   * Shows visibleRows of menuSize entries starting at listOffset, wrapping with modulo, so
   * menuSize must not be 0. The low 28 bits of an entry are a string id. Bit 31 changes icon and
   * text palette, bit 30 highlights and adds a blinking marker, and bit 29 highlights the text.
   */
  private static void drawMainScreen(int index) {
        int listLen = menuSize;
        int visibleLen = visibleRows;
        int rowCount = listLen;
        // Rows are 17 px apart and the block moves up 7 px per visible row. With 4 rows the first
        // sits at y 55 and the last at 106.
        int baseY = 83 - Math.min(listLen, visibleLen) * 7;
        int textX = 61;
        int iconDy = 21;
        int textDy = 31;
	
        // Screens 10 to 17 place text 10 px and icons 0 px below the row top, instead of 31 and
        // 21.
        if (Game.screenId >= 10 && Game.screenId <= 17) {
            textX = 64;
            iconDy = 0;
            textDy = 10;
        }
	
        int listY = baseY;
	
        // Unselected rows are drawn into backBuffer only when needsRedraw is set. Every frame
        // blits that image and draws the selected row and markers over it, so set needsRedraw
        // whenever entries, offset or flags change.
        if (Game.needsRedraw) {
            Graphics savedGraphics = Game.currentGraphics;
            Game.currentGraphics = backGraphics;
            int row = 0;
            int rowY = baseY;
	    
            while (true) {
                int lenA = menuSize;
                int visA = visibleRows;
                int lenB = lenA;
		
                if (row >= Math.min(lenA, visA)) {
                    break;
                }
		
                int slot;
                if((slot = (listOffset + row) % menuSize) >= 0 ){
		    
                    String label;	
                    if(menuTextIds != null) {
                        int code;
                        label =  Game.getString2(code = (menuEntries[slot] & 0xFFFFFFF));
                    } 
		    else { 
                        StringBuffer buffer = new StringBuffer();
                        int zero = 0;
                        label = buffer.append(Game.getString2(0)).append(" ").append(slot + 1).toString();
                    }
		    
                    String text = label;
                    Game.sprites2[118].setText(text.toUpperCase());
                    Game.sprites2[114].setPalette(0);
		    
                    if ((menuEntries[slot] & 0x80000000) == -2147483648) {
                        Game.sprites2[114].setPalette(1);
                    }
		    
                    Game.sprites2[114].drawFrame(Game.currentGraphics, 0, textX, rowY + iconDy, 0);
                    Game.sprites2[118].setPalette(0);
		    
                    if ((menuEntries[slot] & 0x80000000) == -2147483648) {
                        Game.sprites2[118].setPalette(4);
                    }
		    
                    if ((menuEntries[slot] & 0x20000000) == 536870912) {
                        Game.sprites2[118].setPalette(2);
                    }
		    
                    StringBuffer buffer;
                    String suffix;
                    // Only entries exactly equal to 95 or 29, with no flag bits, get a suffix. 95
                    // gets the top score as a percentage; 29 gets string 34 or 35 depending on
                    // hasSaveData.
                    if (menuEntries[slot] == 95) {
                        int score = getTopScore();
                        buffer = new StringBuffer().append(text).append(" ").append(score);
                        suffix = "%";
                        text = buffer.append(suffix).toString();
                    } 
		    else if (menuEntries[slot] == 29) {
                        buffer = new StringBuffer().append(text).append(": ");
                        if (Game.hasSaveData) {
                            int textId = 34;
                            suffix = Game.getString2(34);
                        } 
			else {
                            int textId = 35;
                            suffix = Game.getString2(35);
                        }
                        text = buffer.append(suffix).toString();
                    }
                    Game.sprites2[118].drawString(Game.currentGraphics, text, 64, rowY + textDy, 3);
                }
                rowY += 17;
                row++;
            }
	    
            Game.currentGraphics = savedGraphics;
            Game.needsRedraw = false;
        }
	
        Game.currentGraphics.drawImage(backBuffer, 0, 0, 0);
        Game.sprites2[114].drawFrame(Game.currentGraphics, 1, textX, listY + Game.cursorIndex * 17 + iconDy, 0);
	
        int selectedSlot = (Game.listOffset + Game.cursorIndex) % menuSize;
        String selLabel;
        if(menuTextIds != null) {
            int selCode;
            selLabel =  Game.getString2(selCode = (menuEntries[selectedSlot] & 0xFFFFFFF));
        } 
	else {
            StringBuffer buffer = new StringBuffer();
            int selZero = 0;
            selLabel = buffer.append(Game.getString2(0)).append(" ").append(selectedSlot + 1).toString();
        }
	
        String selText = selLabel;
        StringBuffer selBuffer;
        String selSuffix;
        if (menuEntries[selectedSlot] == 95) {
            int selScore = getTopScore();
            selBuffer = new StringBuffer().append(selText).append(" ").append(selScore);
            selSuffix = "%";
            selText = selBuffer.append(selSuffix).toString();
        } 
	else if (menuEntries[selectedSlot] == 29) {
            selBuffer = new StringBuffer().append(selText).append(": ");
            if (Game.hasSaveData) {
                int selId = 34;
                selSuffix = Game.getString2(34);
            } 
	    else {
                int selId = 35;
                selSuffix = Game.getString2(35);
            }
            selText = selBuffer.append(selSuffix).toString();
        }
	
        Game.sprites2[118].setPalette(0);
        if ((menuEntries[selectedSlot] & 0x40000000) == 1073741824 || (menuEntries[selectedSlot] & 0x20000000) == 536870912) {
            Game.sprites2[118].setPalette(2);
        }
	
        Game.sprites2[118].drawString(Game.currentGraphics, selText, 64, listY + Game.cursorIndex * 17 + textDy, 3);
        int lenC = menuSize;
        int visC = visibleRows;
        int lenD = lenC;
        int hoverY = 83 - Math.min(lenC, visC) * 7;
        int row2 = 0;
	
        // blinking marker next to entries flagged with 0x40000000
        while (true) {
            int lenE = menuSize;
            int visE = visibleRows;
            int lenF = lenE;
	    
            if (row2 >= Math.min(lenE, visE)) {
                break;
            }
	    
            int hoverSlot = (Game.listOffset + row2) % menuSize;
            // Blinks on a ten-frame cycle, visible for frames 0 to 4, and stays hidden once
            // gameWon is set.
            if ((menuEntries[hoverSlot] & 0x40000000) == 1073741824 && !Game.gameWon && Game.frameCount % 10 < 5) {
                Image image = Game.iconImages[1];
                int spriteFlags = 24;
                int iconTop = hoverY + 25;
                int iconX = 127;
                drawImageSafe(Game.currentGraphics, image, 127, iconTop, 24);
            }
	    
            hoverY += 17;
            row2++;
        }
	
        // Scroll arrows appear only when the list overflows. The up arrow shows while listOffset >
        // 0, the down arrow until listOffset reaches menuSize - visibleRows. Right after keys 8/1
        // or 14/2, screens 6 and 10 draw a fixed pressed frame instead of the animation.
        int pressed = Game.findJustReleasedKey();
        if (menuSize > visibleRows) {
            if (Game.listOffset > 0) {
                if (pressed != 8 && pressed != 1) {
                    Game.activeScreen.animate();
                } 
		else if (Game.screenId == 6) {
		    Game.sprites2[114].drawFrame(Game.currentGraphics, 3, 64, 75, 0);
                } 
		else if (Game.screenId == 10) {
		    Game.sprites2[114].drawFrame(Game.currentGraphics, 3, 64, 38, 0);
                }
            }
	    
            if (Game.listOffset < menuSize - visibleRows) {
                if (pressed != 14 && pressed != 2) {
                    Game.highlightSprite.animate();
                } 
		else if (Game.screenId == 6) {
		    Game.sprites2[114].drawFrame(Game.currentGraphics, 5, 64, 139, 0);
                } 
		else if (Game.screenId == 10) {
		    Game.sprites2[114].drawFrame(Game.currentGraphics, 5, 64, 126, 0);
                }
            }
        }
	
        // A finished popup clears both showingPopup and activeScene.
        if (Game.showingPopup && Game.activeScene != null) {
            Game.activeScene.update(Game.frameDelta);
            if (Game.activeScene.isFinished()) {
                Game.showingPopup = false;
                Game.activeScene = null;
            }
        }
    }

    /**
     * Scans positions from the last entry back. It takes the value of the first entry whose level
     * has flag bit 4 set; positions[i][0] is 1-based, hence the - 1.
     */
    private static int getTopScore()
    {
        int topScore = 0;

        int count = GameData.positions.length;

        for (int i = count - 1; i >= 0; i--) {
            if ((StageScreen.getLevelFlags(GameData.positions[i][0] - 1) & 4) != 0) {
                topScore = GameData.positions[i][1];
                break;
            }
        }

        // The menu never shows 0% or 100%: 0 becomes 1 and 100 becomes 99.
        if (topScore == 0)
            return 1;
        if (topScore == 100) {
            return 99;
        }
        return topScore;
    }

    /**
     * Free text uses dialogKind 0 and dialogState -1. dialogTime stamps the start.
     */
    private static void showMessage(String message) {
        dialogKind = 0;
        dialogState = -1;
        currentText = message;
        sprites2[116].setText(currentText);
        dialogTime = FrameImage.timeNow();
        audioPlaying = true;
    }

    private static void showNumberedMessage(int msgId,int level,boolean flag) {
        canContinue = false;
        dialogKind = 1;
        messageFlag = flag;
        dialogState = msgId;
        int textId = msgId;
        currentText = getString2(msgId);
        messageParam = level;
        sprites2[116].setText(currentText);
        dialogTime = FrameImage.timeNow();
        audioPlaying = true;
    }

    public static final String getText(int index)
    {
        return getString2(index);
    }

    private static void resetSaveData()
    {
        hasSaveData2 = false;
        isDemo = false;
        modeFlagA = false;

        // The record is 8 header bytes, then saveHeaderSize bytes of slot data, then headerSize *
        // 2 bytes of tail.
        rawData = new byte[8 + saveHeaderSize + (headerSize << 1)];

        resetGameState();
        writeSaveData(false);
    }

    public static void writeSaveData(boolean flushNow)
    {
        // header flags live in bytes 3..6, player data starts at byte 8
        writeByte(rawData, 4, gameWon ? 1 : 0);
        writeByte(rawData, 3, modeFlagA ? 1 : 0);
        writeByte(rawData, 5, hasSaveData2 ? 1 : 0);
        writeByte(rawData, 6, isDemo ? 1 : 0);

        // From byte 8 the order is playerSex, hasSaveData, a zero byte, keyStateNext at 11 to 14,
        // and markerIndex at 15. After that come one byte per levelProgress entry and four bytes
        // per int.
        int offset = 8;

        rawData[(offset++)] = (byte)playerSex;
        rawData[(offset++)] = (byte)(hasSaveData ? 1 : 0);
        rawData[(offset++)] = 0;
        writeInt(rawData, 11, StageScreen.keyStateNext);
        offset += 4;
        rawData[(offset++)] = (byte)Actor.markerIndex;

        for (int i = 0; i < StageScreen.levelProgress.length; i++) {
            rawData[(offset++)] = (byte)StageScreen.levelProgress[i];
        }

        for (int i = 0; i < StageScreen.levelStars.length; i++) {
            writeInt(rawData, offset, StageScreen.levelStars[i]);
            offset += 4;
        }
        for (int i = 0; i < Actor.historyX.length; i++) {
            writeInt(rawData, offset, Actor.historyX[i]);
            offset += 4;
        }
        for (int i = 0; i < Actor.historyY.length; i++) {
            writeInt(rawData, offset, Actor.historyY[i]);
            offset += 4;
        }
        for (int i = 0; i < Actor.historyDirection.length; i++) {
            writeInt(rawData, offset, Actor.historyDirection[i]);
            offset += 4;
        }
        writeInt(rawData, offset, Actor.savedDirection);
        offset += 4;
        writeInt(rawData, offset, saveDataLength);
        offset += 4;

        for (int i = 0; i < collisionTable.length; i++) {
            writeInt(rawData, offset, collisionTable[i]);
            offset += 4;
        }

        // Counters are stored as single bytes and coins as a 16-bit short, so larger values wrap.
        // This 4-byte group is what readSaveData skips on layer 107.
        rawData[(offset++)] = (byte)StageScreen.levelsCleared;
        rawData[(offset++)] = (byte)StageScreen.levelsVisited;
        writeShort(rawData, offset, (short)StageScreen.coins);
        offset += 2;

        for (int i = 0; i < StageScreen.levelFlags.length; i++) {
            writeInt(rawData, offset, StageScreen.levelFlags[i]);
            offset += 4;
        }
        writeRecord("AroundTheWorld", rawData, 0, rawData.length);
    }

    /**
     * Reads fields in exactly the order writeSaveData writes them, so both must change together.
     * Bytes 3 to 6 are always restored. The slot section is read only when withSlots is set;
     * otherwise the read jumps to 8 + saveHeaderSize, so saveHeaderSize must equal the byte length
     * of that section.
     */
    private static void readSaveData(boolean loadDefault,boolean withSlots, boolean checkOnly)
    {
        if (loadDefault) {
            rawData = readRecord("AroundTheWorld");
        }
        // A missing record, or one shorter than the 8-byte header, is replaced by a freshly reset
        // save instead of being parsed.
        if ((rawData == null) || (rawData.length < 8)) {
            resetSaveData();
            return;
        }

        int offset = 0;

        gameWon = rawData[4] == 1;
        modeFlagA = rawData[3] == 1;
        hasSaveData2 = rawData[5] == 1;
        isDemo = rawData[6] == 1;

        if (withSlots) {
            offset = 8;
            playerSex = rawData[offset++];
            // Bytes 9 and 10 are written as hasSaveData and a zero byte, but they are stepped over
            // here.
            offset++;
            offset++;

            // Offset 11 is fixed because it follows the single bytes at 8, 9 and 10. offset is
            // advanced by hand to stay in step.
            StageScreen.keyStateNext = readInt(rawData, 11);
            offset += 4;

            Actor.markerIndex = rawData[offset++];
            for (int i = 0; i < StageScreen.levelProgress.length; i++) {
                StageScreen.levelProgress[i] = rawData[(offset++)];
            }
            for (int i = 0; i < StageScreen.levelStars.length; i++) {
                StageScreen.levelStars[i] = readInt(rawData, offset);
                offset += 4;
            }
            for (int i = 0; i < Actor.historyX.length; i++) {
                Actor.historyX[i] = readInt(rawData, offset);
                offset += 4;
            }
            for (int i = 0; i < Actor.historyY.length; i++) {
                Actor.historyY[i] = readInt(rawData, offset);
                offset += 4;
            }
            for (int i = 0; i < Actor.historyDirection.length; i++) {
                Actor.historyDirection[i] = readInt(rawData, offset);
                offset += 4;
            }
            Actor.savedDirection = readInt(rawData, offset);
            offset += 4;
            saveDataLength = readInt(rawData, offset);
            offset += 4;

            for (int i = 0; i < collisionTable.length; i++) {
                collisionTable[i] = readInt(rawData, offset);
                offset += 4;
            }
        }
        if (!withSlots) {
            offset = 8 + saveHeaderSize;
        }
        // On layer 107 the four bytes of levelsCleared, levelsVisited and coins (1 + 1 + 2) are
        // skipped. The in-memory values are kept and the level flags still line up.
        if (layer == 107) {
            offset += 4;
        }
        else
        {
            StageScreen.levelsCleared = rawData[(offset++)];
            StageScreen.levelsVisited = rawData[(offset++)];
            StageScreen.coins = readShort(rawData, offset);
            offset += 2;
        }

        for (int i = 0; i < StageScreen.levelFlags.length; i++) {
            StageScreen.levelFlags[i] = readInt(rawData, offset);
            offset += 4;
        }
    }
    private static void clearSaveData() {
        rawData = null;
        resetSaveData();
    }

    private static void resetSlots()
    {
        // -1 marks unused ints, and a saveDataLength of 0 means addSaveEntry finds no records.
        for (int i = 0; i < collisionTable.length; i++) {
            collisionTable[i] = -1;
        }
        saveDataLength = 0;
    }

    /**
     * Records an actor in collisionTable as five ints: instanceId, flags (32768 when flag is set),
     * worldX, worldY, and then the sprite frame, or mode for type 106 without a sprite. An actor
     * already recorded is overwritten in its slot. A new one is appended and saveDataLength grows
     * by 5.
     */
    static void addSaveEntry(Actor entry, boolean flag)
    {
        // Only these actors are recorded: layer 1 (except type 91 when flag is false), layer 2,
        // type 54 on frame 45 or 46, type 96 on frame 8, 10 or 11, and type 110.
        if ((((entry.layerIndex != 1) || ((entry.type == 91) && (!flag))) && (entry.layerIndex != 2) && ((entry.type != 54) || ((entry.sprite.getFrame() != 45) && (entry.sprite.getFrame() != 46))) && ((entry.type != 96) || ((entry.sprite.getFrame() != 8) && (entry.sprite.getFrame() != 10) && (entry.sprite.getFrame() != 11))) && (entry.type != 110)))
        {
                return;
        }
        int slot = -1;
        // Searches only the used records. saveDataLength counts ints, hence the step of 5.
        for (int i = 0; i < saveDataLength; i += 5) {
            if (collisionTable[i] == entry.instanceId) {
                slot = i;
                break;
            }
        }
        // Appending needs collisionTable to have room for five more ints.
        if (slot == -1) {
            slot = saveDataLength;
            saveDataLength += 5;
        }
        collisionTable[(slot)] = entry.instanceId;
        if (flag)
            collisionTable[(slot + 1)] = 32768;
        else {
            collisionTable[(slot + 1)] = entry.flags;
        }
        collisionTable[(slot + 2)] = entry.worldX;
        collisionTable[(slot + 3)] = entry.worldY;

        // With no sprite and a type other than 106, the fifth int keeps what the slot held before,
        // which is -1 after resetSlots.
        if (entry.sprite != null)
            collisionTable[(slot + 4)] = entry.sprite.getFrame();
        else if (entry.type == 106)
            collisionTable[(slot + 4)] = entry.mode;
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

    /**
     * Stores little-endian, so 0x12345678 becomes 78 56 34 12 from offset onwards. Returns the
     * offset just past the last byte.
     */
    private static int writeInt(byte[] buffer, int offset, int value)
    {
        buffer[(offset++)] = (byte)value;
        buffer[(offset++)] = (byte)(value >>> 8);
        buffer[(offset++)] = (byte)(value >>> 16);
        buffer[(offset++)] = (byte)(value >>> 24);
        return offset;
    }

    /**
     * Reads low byte first, as writeShort writes it. The result is signed: FF 7F reads as 32767
     * and FF FF as -1.
     */
    static short readShort(byte[] buffer, int offset) {
        return (short)((buffer[(offset++)] & 0xFF) | (buffer[(offset)] & 0xFF) << 8);
    }

    /**
     * Mirrors writeInt. The & 0xFF masks stop sign extension; without them a stored byte 0xFF
     * would add -1 and corrupt the higher bytes.
     */
    private static int readInt(byte[] buffer, int offset)
    {
        return (buffer[(offset++)] & 0xFF) | (buffer[(offset++)] & 0xFF) << 8 | (buffer[(offset++)] & 0xFF) << 16 | (buffer[(offset)] & 0xFF) << 24;
    }

  public static void drawLabel(int id,int imgIndex,String text,int x,int y,int flags)
  {
    sprites2[id].setPalette(imgIndex);
    sprites2[id].drawString(currentGraphics, text, x, y, flags);
  }

  public static void drawLabelOn(Graphics graphics,int id,int imgIndex,String text,int x,int y,int flags)
  {
    sprites2[id].setPalette(0);
    sprites2[id].drawString(graphics, text, x, y, flags);
  }

  /**
   * Falls back to a gradient over the whole 128 x 146 screen when sprites2[115] is not loaded.
   */
  private static void drawLoadingScreen()
  {
    if (sprites2[115] != null) {
      if (needsRedraw) {
        sprites2[115].drawFrame(backGraphics, 0, 64, 73, 0);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);
      }
    }
    else {
      fillGradient(0, 0, 128, 146, -16777216, -1, 16);
    }
  }

  /**
   * Text wider than 85 px bounces inside an 85 px clip starting at x 22. It moves left until 10 px
   * past its overflow, then right until dialogX exceeds 5. A width of 125 gives an overflow of 40,
   * so it turns at -51 and 6. Narrower text is centred at x 64.
   */
  public static void drawScrollingLabel(int id,int imgIndex,String text,int x,int y,int flags1,int flags2,int flags3)
  {
    sprites2[id].setText(text);
    int elapsedTime = FrameImage.lastTextWidth();
    if (elapsedTime > 85) {
      elapsedTime -= 85;
      if (dialogY == 0)
        dialogX -= 1;
      if (dialogY == 1)
        dialogX += 1;
      if (-dialogX > elapsedTime + 10 && dialogY == 0)
        dialogY = 1;
      if (dialogX > 5 && dialogY == 1)
        dialogY = 0;
      setClipRect(22, y - 4, 85, 11);
      drawLabel(id, imgIndex, text, 22 + dialogX, y, 0);
      setClipRect(0, 0, 128, 146);
    }
    else {
      drawLabel(id, imgIndex, text, 64, y, 1);
    }
  }

  /**
   * The two ids just past levelLimit map to strings 148 and 149. level counts from 1.
   */
  private static void drawLevelScreen()
  {
    int levelNo = levelBase + levelIndex;
    int level = levelIndex + 1;
    int drawLine = 999;
    if (levelNo == levelLimit + 1)
      levelNo = 148;
    else if (levelNo == levelLimit + 2) {
      levelNo = 149;
    }
    currentText = getString2(levelNo);
    // Levels 9, 12 and 14 get string 466 inserted through formatMessage.
    if ((level == 12) || (level == 14) || (level == 9))
       currentText = formatMessage(currentText, getString2(466));
    int pad = 0;
    if ((level >= 9) && (level <= 12)) {
      pad = 10;
    }
    else if (level > 12)
      pad = 10;
    textWidths = sprites2[117].wrapText(currentText, 128 - pad, 0);

    sprites2[117].setPalette(0);
    if (level > 12)
      sprites2[117].drawWrappedText(currentGraphics, currentText, textWidths, 64, 45, 0, drawLine, 3);
    else {
      sprites2[117].drawWrappedText(currentGraphics, currentText, textWidths, 64, 75, 0, drawLine, 3);
    }

    if (level == 9) {
      sprites2[0].drawFrame(currentGraphics, 31, 72, 33, 0);
    }
    if (level == 10) {
      sprites2[74].drawFrame(currentGraphics, 25, 42, 18, 0);
      sprites2[74].drawFrame(currentGraphics, 26, 42, 18, 0);
    }
    if (level == -1) {
      sprites2[74].drawFrame(currentGraphics, 18, 64, 48, 0);
    }
    if (level == -1) {
      sprites2[74].drawFrame(currentGraphics, 20, 64, 48, 0);
    }
    if (level == 12) {
      sprites2[74].drawFrame(currentGraphics, 81, 56, 33, 0);
    }
    // Levels above 12 use frames 20 onward of sprites2[76], one per level.
    if (level > 12)
      sprites2[76].drawFrame(currentGraphics, 20 + (level - 13), 71, 134, 0);
  }

  /**
   * hp holds the last command started; maxHp holds 0 for the looping command, or -1. Nothing
   * happens unless hasSaveData is set, or while command 0 is recorded and still playing.
   */
  public static void sendCommand(int command) {
      if (!hasSaveData) {
	  return;
      }
      if (Game.maxHp == 0 && isCommandBusy()) {
	  return;
      }
      Sprite.reset(0);
      int zero = 0;
      int pending = command;
      int four = 0;

      if (hasSaveData && pending != -1) {
	  try {
	      // While the current command is 2 to 4 and still playing, the new one is dropped.
	      if (Game.hp < 2 || Game.hp > 4 || !isCommandBusy()) {
		  Game.hp = pending;
		  if (pending == 0 || (Game.hp >= 5 && Game.hp <= -1)) {
		      Game.maxHp = pending;
                } else {
		    Game.maxHp = -1;
                }
		  SoundPlayer.playSound(0, pending, false);
            }
        }
            catch (Exception e1) {
		System.out.println("5");
		e1.printStackTrace();
	    }
        }
      if (command != 0) {
	  maxHp = -1;
      }
    }

    /**
     * -1 means no command. Commands other than 0, 5 and 6 clear maxHp; with repeat, maxHp records
     * the looped command.
     */
    public static void sendCommandWithRepeat(int command,boolean repeat) {
	if (!hasSaveData) {
	    return;
        }

	if (command == -1) {
	    return;
	}

	if (command != 0 && command != 5 && command != 6) {
	  Game.maxHp = -1;
	}

	if (repeat) {
	  Game.maxHp = command;
	}
      
      SoundPlayer.playSound(0, command, repeat);
    }

    public static void stopCommands() {
        SoundPlayer.stop();
	// A recorded command 0 stays recorded after stopping.
	if (maxHp != 0) {
	    maxHp = -1;
	}
    }

    private static boolean isCommandBusy() {
        if (!hasSaveData)
            return false;

        return SoundPlayer.isPlaying();
    }

    /**
     * Replaces every "$$" pair with replacement. A lone '$', including a trailing one, is copied
     * as is. Example: "A$$B$" with "7" gives "A7B$". Input without any '$' is returned unchanged.
     */
    private static String replaceDollars(String source,String replacement) {
        String result = "";
        int dollar;
        if ((dollar = source.indexOf('$')) < 0) {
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
     * currentGraphics.
     */
    private static void drawPopupTitle(int titleId, int spare)
    {
        Graphics savedGraphics = currentGraphics;
        currentGraphics = backGraphics;
        sprites2[0].drawFrame(currentGraphics, 162, -16, 0, 0);
        FrameImage titleSprite = sprites2[118];
        Graphics graphicsArg = currentGraphics;
        int titleIndex = titleId;
        titleSprite.drawString(graphicsArg, getString2(titleId), 64, 16, 17);
        currentGraphics = savedGraphics;
    }

    private static void drawSaveScreen(Graphics previous) {
        if (needsRedraw) {
            Graphics savedGraphics = currentGraphics;
            currentGraphics = previous;

            if (playerSex == 0) {
                int msgId = 451;
                String msg = getString2(451);
                sprites2[118].setPalette(0);
                sprites2[118].setStyle(0);
                sprites2[118].drawWrappedText(currentGraphics, msg, sprites2[118].wrapText(msg, 118, 0), 64, 6, 0, 2, 17);

                sprites2[2].drawFrame(currentGraphics, 0, 64, 26, 0);
            }

            sprites2[117].setPalette(0);
            sprites2[117].setStyle(1);
            textWidths = sprites2[117].wrapText(currentLabel, 118, 0);
            sprites2[117].drawWrappedText(currentGraphics, currentLabel, textWidths, 64, 84, 0, 1000, 3);

            currentGraphics = savedGraphics;
            needsRedraw = false;
        }
    }    
}
