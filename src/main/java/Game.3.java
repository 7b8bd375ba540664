import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameData, Runnable {
   public static int fadeLevel;
   public static int screenId;
   public static int menuSelection;
   public static int elapsedTime;
   private static Sprite activeScreen;
   private static Sprite highlightSprite;
   public static Sprite hudSpriteA;
   public static Sprite hudSpriteB;
   private static Sprite activeScene;
   public static Sprite arrowSprite;
   public static Sprite currentScreen;
   public static Sprite buttonSprite;
   public static Sprite frameSprite2;
   public static Sprite gameOverScreen;
   public static Sprite aboutScreen;
   public static int colorIndex;
   public static int bottomMessage;
   private static boolean hasPendingMessage;
   private static int[] paletteIndices;
   private static String[] labels;
   private static int[] levelList;
   public static final int[] colorTable;
   public static int[] activeTable;
   public static int fadeStep2;
   public static int menuScrollTimer;
   private static int scriptLength;
   private static boolean hidden;
   private static boolean hasPartial;
   private static int partIndex;
   private static int partCount;
   public static int playerSex;
   private static byte[] keyTable;
   private static short[] cinematicSpeeds;
   private static byte[] byteTable;
   private static int[] cellFlagsA;
   private static int[] heightTable;
   private static int[] entryFlags;
   private static int[] cellFlags;
   private static int cursorIndex;
   private static int listOffset;
   private static int listLength;
   private static int listVisibleCount;
   private static int pendingAction;
   static boolean needsRedraw;
   private static boolean isLoading;
   private static int dialogState;
   private static int cameraMode;
   private static byte[] rawData;
   private static boolean dialogOpen;
   static boolean dialogActive;
   static boolean cheatMode;
   static boolean autoFire;
   private static byte[][] chunkTable;
   private static byte[] chunkTypes;
   public static int loadProgress;
   public static boolean hasSave;
   public static boolean inputLocked;
   private static boolean animating;
   private static int gridH;
   private static int gridX;
   private static int gridY;
   private static int gridCount;
   private static boolean cameraReset;
   public static int cameraState;
   public static int cursorPosX;
   public static int cursorPosY;
   private static boolean cameraFrozen;
   static EmptyHolder activeDialog;
   private static int fadeTarget;
   private static int languageId;
   private static Image[] iconImages;
   public static FrameImage[] sprites2;
   public static Actor currentFont;
   public static Actor gameMenu;
   private static Actor dialogFrame;
   private static int fadeStep;
   private static int fadeDirection;
   public static boolean audioPlaying;
   public static Graphics currentGraphics = null;
   private static int pendingSelection;
   static Game instance;
   private static int[] animationTable;

   public static void setMessages(int topMessage, int bottomMessageId, boolean pending) {
      colorIndex = topMessage;
      bottomMessage = bottomMessageId;
      // Sets StageScreen's message dirty bit along with the ids.
      StageScreen.dirtyFlags |= StageScreen.messageDirtyBit;
      hasPendingMessage = pending;
   }

   private static void drawMessages() {
      if (sprites2 != null && sprites2[118] != null) {
         sprites2[118].setFrame(0);
         // The values -1, -2 and -3 mean no message. The top message is also hidden when
         // loadProgress is 102 on screen 18.
         if (colorIndex != -1 && colorIndex != -2 && colorIndex != -3 && (loadProgress != 102 || screenId != 18)) {
            sprites2[118].drawText(currentGraphics, getString2(colorIndex), 3, 148, 36);
         }

         if (bottomMessage != -1 && bottomMessage != -2 && bottomMessage != -3) {
            sprites2[118].drawText(currentGraphics, getString2(bottomMessage), 125, 148, 40);
         }

      }
   }

   /**
    * Clears only the top message and the pending flag; bottomMessage stays.
    */
   static void clearMessages() {
      colorIndex = -1;
      hasPendingMessage = false;
   }

   private static void runScriptStep() {
      // Any exception ends the step quietly, and the script still moves on to the next command.
      try {
         int command = activeTable[menuScrollTimer];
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
               sprites2[119].dispose();
               sprites2[119] = null;
               break;
            case 22:
               Actor.removeAll();
               clearActors();
               clearCinematics();
               currentFont = null;
               Overlay.overlayActor.sprite = null;
               Overlay.overlayVisible = false;
               Overlay.overlayIndex = -1;
               Overlay.overlayTarget = -1;
               break;
            case 24:
               if (sprites2[115] == null) {
                  openResource("/4");
                  sprites2[115] = loadSprite(2, 1, true, false);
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
               // Sprites are made once and reused by later runs, but their offsets are set again
               // on every run.
               if (activeScreen == null) {
                  activeScreen = new Sprite(sprites2[114], 0, 0);
               }

               if (highlightSprite == null) {
                  highlightSprite = new Sprite(sprites2[114], 0, 0);
               }

               highlightSprite.setOffset(1, -1);
               activeScreen.setOffset(0, -1);
               if (buttonSprite == null) {
                  buttonSprite = new Sprite(sprites2[114], 0, 0);
               }

               if (frameSprite2 == null) {
                  frameSprite2 = new Sprite(sprites2[114], 0, 0);
               }

               if (gameOverScreen == null) {
                  gameOverScreen = new Sprite(sprites2[114], 0, 0);
               }

               if (aboutScreen == null) {
                  aboutScreen = new Sprite(sprites2[114], 0, 0);
               }

               if (hudSpriteA == null) {
                  hudSpriteA = new Sprite(sprites2[114], 0, 0);
               }

               if (hudSpriteB == null) {
                  hudSpriteB = new Sprite(sprites2[114], 0, 0);
               }

               hudSpriteB.setOffset(5, -1);
               hudSpriteA.setOffset(4, -1);
               if (activeScene == null) {
                  activeScene = new Sprite(sprites2[114], 0, 0);
               }

               if (arrowSprite == null) {
                  arrowSprite = new Sprite(sprites2[114], 0, 0);
               }

               if (currentScreen == null) {
                  currentScreen = new Sprite(sprites2[0], 0, 0);
               }
               break;
            case 36:
               fadeStep2 = 5;
               break;
            case 37:
               openResource("/1");
               readObject(0);
               animationTable = (int[])readObject(1);
               closeResource();
               break;
            case 39:
               loadStringTable("/0");
               SoundPlayer.allocate(25);

               // Every sound not yet loaded gets a load request for the later sound-request step.
               for(int sound = 0; sound < 25; ++sound) {
                  if (!SoundPlayer.hasSound(sound)) {
                     byteTable[sound] = 1;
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
               sprites2[115] = null;

               for(int offset = 0; offset < 3; ++offset) {
                  setSpriteState(offset + 3, 1, 0, 24);
               }

               setSpriteState(2, 1, 0, -25);

               for(int offset = 0; offset < 4; ++offset) {
                  // With indices 41 to 44 only index 44 can match a rule; it is skipped when
                  // playerSex is 0, 1 or 3.
                  if ((offset + 41 != 48 || playerSex != 0 && playerSex != 1 && playerSex != 2 && playerSex != 3) && (offset + 41 != 45 || playerSex != 0 && playerSex != 1) && (offset + 41 != 44 || playerSex != 0 && playerSex != 1 && playerSex != 3) && (offset + 41 != 50 || playerSex != 0)) {
                     setSpriteState(offset + 41, 1, 0, 24);
                  }
               }

               for(int chunk = 0; chunk < chunkTable[playerSex].length; ++chunk) {
                  setSpriteState(chunkTable[playerSex][chunk], 1, 0, 24);
               }

               setSpriteState(0, 1, 0, 88);
               setSpriteState(71, 1, 0, -25);
               setSpriteState(31, 1, 0, 24);
               setSpriteState(30, 1, 0, 24);
               setSpriteState(34, 1, 0, 24);
               setSpriteState(69, 1, 0, 24);
               setSpriteState(33, 1, 0, 24);
               if (sprites2[74] == null) {
                  setSpriteState(74, 1, 0, -25);
               }

               setSpriteState(75, 1, 0, -25);
               setSpriteState(109, 1, 0, 24);
               break;
            case 41:
               Sprite.setBounds(128, 134, 12, 12);
               sprites2[121] = loadSprite(0, 1, false, false);
               int partMask = 1;
               // playerSex 2 and 4 use part mask 2 and frame 1 instead of mask 1.
               if (playerSex == 2 || playerSex == 4) {
                  partMask = 2;
               }

               sprites2[119] = loadSprite(chunkTypes[playerSex], partMask, true, false);
               if (playerSex == 2 || playerSex == 4) {
                  sprites2[119].setFrame(1);
               }

               createImages();
               break;
            case 42:
               if (dialogOpen) {
                  loadProgress = 101;
               } else {
                  sendCommand(105);
               }

               if (loadProgress == 105) {
                  resetSlots();
                  stopCommands();
                  sendCommandWithRepeat(-1, true);
               } else {
                  stopCommands();
                  int slot = playerSex;
                  // playerSex 0 and 1 keep their value, 2 to 4 drop by one and 5 and up drop by
                  // two. For playerSex 5 the slot is 3 and fadeTarget is 5.
                  if (playerSex >= 5) {
                     slot -= 2;
                  } else if (playerSex >= 2) {
                     --slot;
                  }

                  fadeTarget = slot + 2;
               }

               openResource(labels[playerSex]);
               byte[] sceneData = readBytes(0);
               byte[] cinematicData = readBytes(1);
               Sprite.configure(0, readBytes(2), readBytes(3), readBytes(4), sprites2[119], 0, 16, 1, 1, true);
               Sprite.configure(3, readBytes(5), readBytes(6), null, sprites2[121], false, 16, 1, 1);
               Actor.initPathing();
               closeResource();
               gridH = 0;
               gridX = Sprite.getAnchorX(3) - 128;
               gridY = 0;
               gridCount = Sprite.getAnchorY(3) - 146;
               if (!dialogOpen) {
                  Actor.markerIndex = -1;
               }

               Overlay.overlayLocked = false;
               loadSceneData(sceneData);
               loadCinematics(cinematicData);
               Actor.focusEntity = null;
               Overlay.reset();
               hasSave = false;
               if (gameMenu == null) {
                  gameMenu = new Actor();
               }

               if (dialogFrame == null) {
                  dialogFrame = new Actor();
               }

               gameMenu.sprite = new Sprite(sprites2[31], 120, 120);
               gameMenu.sprite.setOffset(3, 1);
               gameMenu.setFlag(4);
               dialogFrame.sprite = new Sprite(sprites2[0], 120, 120);
               dialogFrame.sprite.setOffset(9, 1);
               dialogFrame.setFlag(4);
               Overlay.overlayMain.sprite = new Sprite(sprites2[2], 120, 120);
               Overlay.overlayAlt.sprite = new Sprite(sprites2[0], 120, 120);
               Overlay.overlayAlt.sprite.setOffset(32, -1);
               cameraFrozen = false;
               animating = false;
               dialogOpen = false;
               inputLocked = false;
               // cameraState is 2 only for this one update and is then put back to 0.
               if (currentFont != null) {
                  cameraState = 2;
                  cameraReset = true;
                  updateCamera();
                  cameraState = 0;
               }
               break;
            case 141:
               // The resource is opened only on the first call of this step and closed once no
               // sound request is left.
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

      // While a step reports more work through hasPartial, the same command runs again on the next
      // call and only partIndex grows. The script moves on once the step finishes.
      if (!hidden) {
         if (hasPartial) {
            ++partIndex;
         } else {
            ++menuScrollTimer;
            partIndex = 0;
            Overlay.overlayState = 2;
            if (menuScrollTimer >= scriptLength) {
               hidden = true;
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

      // Stops once no higher bit is set. For parts 5 it sets parts 0 and 2.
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

      // A load returns false and ends the batch, so each call loads at most one sprite. Unloads go
      // on to the next request in the same call.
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

      // processSprite must clear this entry's bits 1 and 2, because the search restarts at the
      // same index. An entry left pending would be found again forever.
      while(next != -1) {
         processSprite(next);
         next = findNextSprite(next);
      }

   }

   // Request bits: 1 = load, 2 = unload parts, 4 = keep; 8/16/32 are load options.
   private static boolean processSprite(int index) {
      boolean handled = false;
      if ((keyTable[index] & 1) != 0) {
         if (sprites2[index] == null) {
            boolean loadParts = (keyTable[index] & 8) != 0;
            boolean build = (keyTable[index] & 16) != 0;
            boolean extra = (keyTable[index] & 32) != 0;
            sprites2[index] = loadSpriteFull(index, cinematicSpeeds[index], loadParts, build, extra);
            // Clears the request bits 1, 2 and 4 but keeps the option bits from 8 up.
            keyTable[index] = (byte)(keyTable[index] & -8);
         } else {
            keyTable[index] = (byte)(keyTable[index] & -8);
         }
      } else if ((keyTable[index] & 2) != 0) {
         // A mask of all 16 bits disposes the whole sprite. Any other mask releases only the
         // layers that are both loaded and requested.
         if ((cinematicSpeeds[index] & '\uffff') == '\uffff') {
            sprites2[index].dispose();
            sprites2[index] = null;
            keyTable[index] = 0;
         } else {
            int loadedMask = getSpriteMask(index);

            for(int layer = 0; layer < 16; ++layer) {
               if ((loadedMask & cinematicSpeeds[index] & 1 << layer) != 0) {
                  sprites2[index].setLayer(layer, -1);
               }
            }

            keyTable[index] = (byte)(keyTable[index] & -3);
         }

         cinematicSpeeds[index] = 0;
         handled = true;
      } else if ((keyTable[index] & 4) != 0) {
         handled = true;
      }

      return handled;
   }

   private static void queueAllSprites() {
      for(int index = 0; index < 112; ++index) {
         // Index 1 and entries holding bit 4 or 64 stay loaded; every other loaded sprite gets a
         // full unload request.
         if (index != 1 && (keyTable[index] & 68) == 0) {
            setSpriteState(index, 65535, 1, 0);
         }
      }

   }

   private static void setSpriteState(int index, int mask, int mode, int flags) {
      if (mode == 0) {
         // A load is skipped when the sprite is already loaded with every requested part and
         // already holds every requested option bit.
         boolean missingParts = (mask & ~getSpriteMask(index)) != 0;
         boolean missingFlags = (flags & ~(keyTable[index] & -8)) != 0;
         if (sprites2[index] != null && !missingParts && !missingFlags) {
            return;
         }
      } else if (mode == 1) {
         // An unload request cancels a pending load. Nothing is queued when the sprite is not
         // loaded.
         if ((keyTable[index] & 1) != 0) {
            keyTable[index] = 0;
         }

         if (sprites2[index] == null) {
            return;
         }
      }

      // Mode 0 gives request bit 1 (load) and mode 1 gives bit 2 (unload); flags supply the option
      // bits. Flags 24 are 8|16. Flags -25 set every bit but 8 and 16, so they include 64. Flags
      // 88 also hold bit 64, which survives loading, so queueAllSprites passes those entries over.
      keyTable[index] = (byte)(1 << mode | flags);
      // Stored as a short, so only the low 16 bits of the part mask are kept. A mask of 65535
      // means all parts.
      cinematicSpeeds[index] = (short)mask;
   }

   /**
    * Finds load or unload requests only; entries with just bit 4 are never returned.
    */
   private static int findNextSprite(int start) {
      for(int index = start; index < 123; ++index) {
         if ((keyTable[index] & 3) != 0) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Counts load requests only.
    */
   private static int countPendingSprites() {
      int count = 0;

      for(int index = 0; index < 123; ++index) {
         if ((keyTable[index] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Bit n is set when the loaded sprite has part n; an unloaded sprite gives 0.
    */
   private static int getSpriteMask(int index) {
      if (sprites2[index] == null) {
         return 0;
      } else {
         int mask = 0;

         for(int bit = 0; bit < 16; ++bit) {
            if (sprites2[index].hasBit(bit)) {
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
      if (byteTable[index] == 0) {
         handled = true;
      } else if ((byteTable[index] & 5) != 0) {
         if (SoundPlayer.hasSound(index)) {
            return true;
         }

         try {
            SoundPlayer.loadSound(index);
            byteTable[index] = (byte)(byteTable[index] & -2);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // A load returns false to end the batch, so one sound loads per call. If loading throws,
         // bit 1 stays set and the next call tries again.
         handled = false;
      } else if ((byteTable[index] & 10) != 0) {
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
         if (byteTable[index] != 0) {
            return index;
         }
      }

      return -1;
   }

   private static int countPendingSounds() {
      int count = 0;

      for(int index = 0; index < 25; ++index) {
         if ((byteTable[index] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   private static void setList(int selection, int[] entries, int visibleCount) {
      needsRedraw = true;
      entryFlags = entries;
      listLength = entries.length;

      for(int index = 0; index < listLength; ++index) {
         cellFlags[index] = entries[index];
      }

      listVisibleCount = visibleCount;
      listOffset = 0;
      // A negative selection starts at the top; otherwise heightTable maps the selection to the
      // cursor row.
      cursorIndex = selection < 0 ? 0 : heightTable[selection];
      if (cursorIndex > listLength) {
         cursorIndex = 0;
      }

      // Scrolls so the cursor row shows: with 4 visible rows and cursor 6, listOffset becomes 3.
      if (cursorIndex > listVisibleCount - 1) {
         listOffset = cursorIndex - (listVisibleCount - 1);
      }

   }

   private static void removeListItem(int item, boolean remove) {
      boolean shifting = false;

      for(int index = 0; index < listLength; ++index) {
         if (cellFlags[index] == item) {
            // The sign bit marks the matched entry. With remove set, entries from the match on
            // shift down one, reading one slot past listLength, so cellFlags must be longer than
            // listLength.
            cellFlags[index] |= Integer.MIN_VALUE;
            if (remove) {
               shifting = true;
            }
         }

         if (shifting) {
            cellFlags[index] = cellFlags[index + 1];
         }
      }

      if (shifting) {
         --listLength;
         if (cursorIndex > listLength) {
            cursorIndex = 0;
         }

         if (cursorIndex > listVisibleCount - 1) {
            listOffset = cursorIndex - (listVisibleCount - 1);
         }
      }

   }

   private static void replaceListItem(int item, int replacement) {
      for(int index = 0; index < listLength; ++index) {
         // Only the first match is replaced.
         if (cellFlags[index] == item) {
            cellFlags[index] = replacement;
            break;
         }
      }

   }

   private static void moveListCursor() {
      if (isUpRepeat()) {
         // Up does not wrap from the first item of the list.
         if (listOffset == 0 && cursorIndex == 0) {
            return;
         }

         if (cursorIndex - 1 < 0 && listOffset > 0) {
            --listOffset;
            needsRedraw = true;
         } else {
            // Adding listLength keeps the remainder non-negative: cursor 0 in a list of 5 moves to
            // 4.
            cursorIndex = (cursorIndex - 1 + listLength) % listLength;
         }

         // Keeps the cursor inside the visible rows by scrolling the view instead.
         while(cursorIndex >= listVisibleCount) {
            ++listOffset;
            needsRedraw = true;
            --cursorIndex;
         }

         audioPlaying = true;
      }

      if (isDownRepeat()) {
         if (listOffset + listVisibleCount == listLength && cursorIndex == listVisibleCount - 1) {
            return;
         }

         cursorIndex = (cursorIndex + 1 + listLength) % listLength;

         while(cursorIndex >= listVisibleCount) {
            ++listOffset;
            needsRedraw = true;
            --cursorIndex;
         }

         // Past the last full page, the view and cursor go back to the top.
         if (listLength - listVisibleCount >= 0 && listOffset > listLength - listVisibleCount) {
            listOffset = 0;
            needsRedraw = true;
            cursorIndex = 0;
         }

         audioPlaying = true;
      }

   }

   private static boolean handleMenuAction(boolean immediate) {
      // A pending action forces fadeStep below zero so it runs in this call.
      if (pendingAction != 0) {
         fadeStep = -1;
      }

      if (fadeStep < 0) {
         if (screenId != 15) {
            audioPlaying = true;
         }

         fadeDirection = 0;
         fadeStep = 0;
         if (pendingAction == 4) {
            setState(fadeStep2);
         } else if (pendingAction == 1) {
            setState(4);
         } else if (pendingAction == 2) {
            isLoading = true;
            needsRedraw = true;
            fadeStep = 1;
         } else if (pendingAction == 3) {
            if (screenId == 15) {
               if (dialogState == 98 && cameraMode == 0) {
                  if (loadProgress == 102) {
                     StageScreen.endLevel();
                  }

                  if (cheatMode) {
                     cheatMode = false;
                  }

                  if (autoFire) {
                     autoFire = false;
                  }

                  activeTable = colorTable;
                  fadeStep2 = 6;
                  setState(4);
               } else if (dialogState == 39 && cameraMode == 0) {
                  pendingSelection = -1;
               }
            } else if (screenId == 10 && dialogState == 89 && cameraMode == 1) {
               resetLevelState();
            }

            isLoading = false;
            needsRedraw = true;
            if (sprites2[0] != null) {
               sprites2[0].drawFrame(currentGraphics, 143, 64, 73, 0);
            }

            fadeStep = 1;
         }

         // Clearing pendingAction makes each action run once. True means this call took the action
         // branch.
         pendingAction = 0;
         return true;
      } else {
         return false;
      }
   }
}
