import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements GameData, Runnable
{
	public static int viewWidth;
	public static int viewHeight;
	public static int viewMode;
	private static int frameCount;
	public static Sprite hudSprite;
	private static Sprite buttonSprite;
	public static Sprite currentScreen;
	public static Sprite backgroundSprite;
	private static String[] textTable;
	private static int[] levelList;
	public static int[] activeTable;
	public static int fadeStep2;
	public static int playerSex;
	private static short[] valueTable;
	private static byte[] dataBuffer;
	private static int[] slotData;
	private static int[] heightTable;
	private static int[] auxTable;
	private static int[] extraTable;
	private static int[] collisionTable;
	public static boolean hasSaveData2;
	private static boolean modeFlagA;
	private static byte[] resourceData;
	private static boolean dialogOpen;
	static int dialogType;
	static boolean dialogActive;
	static boolean cheatMode;
	static boolean autoFire;
	public static int actorCount;
	public static Actor[] actors;
	private static int actorIdBase;
	private static byte[][] chunkTable;
	public static int loadProgress;
	public static int phase;
	private static int layer;
	public static int animState;
	public static boolean hasSave;
	private static byte[][][] animFrames;
	private static short[] scriptIds;
	private static short[] scriptTimers;
	private static byte[] scriptFlags;
	public static boolean cheatEnabled;
	private static boolean pendingTrigger;
	public static boolean inputLocked;
	private static boolean animating;
	private static int effectParam;
	private static int gridX;
	private static int gridCount;
	public static int animFrame;
	public static int animTick2;
	public static int cameraState;
	public static int cursorPosX;
	public static int cursorPosY;
	private static boolean cameraFrozen;
	public static boolean cursorHidden;
	public static boolean hasMessage;
	private static boolean flagV;
	public static FrameImage[] sprites2;
	public static Actor currentFont;
	public static Actor savedTarget;
	public static String currentLabel;
	public static short[] textWidths;
	static int frameDelta;

	private static void updateGameState()
	{
	    // The handler dispatches on loadProgress. States 102, 103, 106 and 105 have their own
	    // handling, and every other state runs the script and actor update.
	    if (Game.loadProgress == 102)
	    {
	        if (Game.hasMessage)
	            Game.currentScreen.advance(Game.frameDelta);
	        if (!Game.cheatMode && !Game.autoFire)
	        {
	            StageScreen.updateState();
	        }
	        else
	        {
	            if (findJustReleasedKey() == 11 || findJustReleasedKey() == 5)
	            {
	                if (StageScreen.parentActor != null && StageScreen.parentActor.type == 105)
	                {
	                    Game.setState2(103);
	                    Overlay.open(StageScreen.parentActor.params[7], StageScreen.parentActor.params[8], StageScreen.parentActor.params[16]);
	                    Overlay.focusActor = StageScreen.parentActor;
	                    cheatMode = false;
	                }
	                // setState2(103) above changes loadProgress to 103, which skips the fall-back
	                // to state 101.
	                if (Game.loadProgress != 103)
	                {
	                    Game.setState2(101);
	                    cheatMode = false;
	                }
	                autoFire = false;
	            }
	        }
	    }
	    else if (Game.loadProgress == 103)
	    {
	        int key;
	        if ((key = findJustReleasedKey()) == 19)
	        {
	            // Overlay entries take three ints each. Entry kinds 101 and 102 do not start a
	            // busy run.
	            if (Overlay.entries[Overlay.cursorIndex * 3] != 101 && Overlay.entries[Overlay.cursorIndex * 3] != 102)
	                Overlay.busy = true;
	        }
	        if (!Game.hasMessage)
	            Overlay.step();
	        // Busy steps run to completion within one frame.
	        while (Overlay.busy)
	            Overlay.step();
	    }
	    else if (Game.loadProgress == 106)
	    {
	        if (findJustReleasedKey() == 11 || findJustReleasedKey() == 5)
	        {
	            Game.flagV = true;
	            Actor.removeAll();
	            Game.clearActors();
	            Game.clearCinematics();
	            Game.currentFont = null;
	            Sprite.clearSlot(0);
	            Sprite.clearSlot(1);
	            Sprite.clearSlot(2);
	            Sprite.clearSlot(3);
	            Game.sprites2[119].dispose();
	            Game.sprites2[119] = null;
	            queueAllSprites();
	            Game.processAllSprites();
	            int i = 0;
	            // Sprites listed in chunkTable[3] are released after the full reload.
	            while (i < Game.chunkTable[3].length)
	            {
	                if (Game.sprites2[Game.chunkTable[3][i]] != null)
	                {
	                    Game.sprites2[Game.chunkTable[3][i]].dispose();
	                    Game.sprites2[Game.chunkTable[3][i]] = null;
	                }
	                i++;
	            }
	            Game.setState(19);
	        }
	    }
	    else if (Game.loadProgress == 105)
	    {
	        Game.processPendingState();
	        int key;
	        // Requiring frameCount above 6 keeps the skip key from acting on the first frames of
	        // this state.
	        if (((key = findJustReleasedKey()) == 11 || key == 5) && Game.frameCount > 6)
	        {
	            Game.setState2(101);
	            Game.sprites2[1] = null;
	            Actor.moved = 0;
	            stopCommands();
	            // playerSex 0 and 1 stay as they are, 2 to 4 drop by one, and 5 and up drop by
	            // two. So playerSex 5 sends command 5.
	            int level = Game.playerSex;
	            if (Game.playerSex >= 5)
	                level -= 2;
	            else if (Game.playerSex >= 2)
	                level--;
	            sendCommandWithRepeat(level + 2, false);
	        }
	    }
	    else
	    {
	        Game.processPendingState();
	        // While a transition is pending, nothing else in the frame runs.
	        if (Game.animState == 202)
	            return;
	        if (Game.hasMessage)
	            Game.currentScreen.advance(Game.frameDelta);
	        if (Game.cheatEnabled && !Overlay.locked)
	        {
	            int activeCount = 0;
	            for (int scriptIndex = 0; scriptIndex < Game.scriptIds.length; scriptIndex++)
	            {
	                if (Game.scriptTimers[scriptIndex] < 0)
	                    continue;
	                if ((Game.scriptFlags[scriptIndex] & 2) == 0)
	                    activeCount++;
	                int finished = 1;
	                byte[][] entries = Game.animFrames[scriptIndex];
	                // tick is the value before the increment, so the first pass after startScript
	                // sees tick 0.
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
	                        // Flag 0x200 is set on every pass while a script drives the actor and
	                        // is cleared for kind 2 entries when the script finishes. Flag 4 is
	                        // cleared on the first tick.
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
	                    // Each keyframe is a 2-byte tick, then a command count byte, then commands
	                    // made of one opcode byte followed by its operands.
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
	                        // Every opcode must step pos over all its operand bytes even when its
	                        // keyframe is not due, or later commands are read from the wrong
	                        // offset. An opcode with no case here consumes no operands.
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
	                                // The first keyframe at or after the current tick that carries
	                                // a position becomes the target, and scanning stops after that
	                                // keyframe.
	                                if (keyTick >= tick)
	                                {
	                                    targetX = pointX;
	                                    targetY = pointY;
	                                    if (op == 12)
	                                    {
	                                        // Opcode 12 positions are shifted by 64 and 73 before
	                                        // use.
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
	                                // Frame commands use the entry's actor, so they need an entry
	                                // of kind 2 or 3.
	                                if (keyTick == tick && frame != actor.sprite.getFrame())
	                                    actor.sprite.setFrame(frame, -1);
	                                break;
	                            }
	                            case 23:
	                            case 43:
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
	                                }
	                                break;
	                            }
	                            case 37:
	                            {
	                                short command = readShort(entry, pos);
	                                if (keyTick == tick)
	                                    Game.sendCommand(command);
	                                pos += 2;
	                                break;
	                            }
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
	                                    Game.setState2(103);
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
	                                    Game.playerSex = level;
	                                    Game.pendingTrigger = true;
	                                }
	                                break;
	                            }
	                            case 103:
	                            {
	                                int command = entry[pos++] & 0xff;
	                                if (keyTick == tick)
	                                    Game.sendCommand(command);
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
	                                    Game.effectParam = param;
	                                    Game.animating = true;
	                                    Game.dialogType = 0;
	                                }
	                                break;
	                            }
	                            default:
	                                break;
	                            }
	                        }
	                        if (hasTarget == 0)
	                            continue;
	                        // A target due this very tick still leaves the script unfinished if
	                        // another keyframe follows. The cursor moves there when that keyframe
	                        // is one tick away.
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
	                            // The step is the remaining distance over the frames left, this
	                            // one included, so the target is reached exactly on targetTick.
	                            // From 0 to 100 with targetTick 9 at tick 5, the step is 100 / 5 =
	                            // 20.
	                            int stepX = (targetX - Game.animFrame) / (targetTick - tick + 1);
	                            int stepY = (targetY - Game.animTick2) / (targetTick - tick + 1);
	                            Game.animFrame += stepX;
	                            Game.animTick2 += stepY;
	                            // The camera position stays within 0..gridX and 0..gridCount.
	                            Game.animFrame = clamp(Game.animFrame, 0, Game.gridX);
	                            Game.animTick2 = clamp(Game.animTick2, 0, Game.gridCount);
	                        }
	                    }
	                    else if (actor != null && targetTick >= 0)
	                    {
	                        // Actor positions are fixed point with 8 fraction bits, while script
	                        // points are whole units.
	                        int fixedX = targetX << 8;
	                        int fixedY = targetY << 8;
	                        actor.worldX += (fixedX - actor.worldX) / (targetTick - tick + 1);
	                        actor.worldY += (fixedY - actor.worldY) / (targetTick - tick + 1);
	                        if (actor == Game.currentFont)
	                        {
	                            Actor.direction = Actor.directionFromIndex(Game.currentFont.sprite.getFrame());
	                            // This keeps a five-slot trail of the player, newest at index 0.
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
	                    // A timer of -2 marks the script idle. triggerScript only restarts scripts
	                    // whose timer is negative.
	                    if (Game.scriptTimers[scriptIndex] >= 0)
	                    {
	                        Game.inputLocked = false;
	                        Game.animating = false;
	                        byte[][] scriptEntries = Game.animFrames[scriptIndex];
	                        Game.scriptTimers[scriptIndex] = -2;
	                        // Flag 4 records that the script completed, flag 1 that it is running,
	                        // and flag 2 that it loops.
	                        Game.scriptFlags[scriptIndex] |= 4;
	                        Game.scriptFlags[scriptIndex] &= ~1;
	                        Game.cheatEnabled = false;
	                        if (Game.pendingTrigger)
	                        {
	                            Game.pendingTrigger = false;
	                            // A level choice made by opcode 102 takes effect only once the
	                            // script has ended.
	                            Game.setState2(101);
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
	                                // Actors held by kind 2 entries must still be findable here,
	                                // since the lookup result is used directly.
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

	        Overlay.refresh();
	        updateCamera();

	        // Actors update only while no script runs, the camera is free and the overlay is
	        // unlocked.
	        if (!Game.cheatEnabled && Game.cameraState == 0 && !Overlay.locked)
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
	    Actor.removeAll();
	    int pos = 0;
	    while (pos < variableData.length)
	    {
	        int type;
	        // Each record is a count byte followed by that many signed 16-bit little-endian
	        // values, the first being the type. Bytes 2, 54, 0, 5, 0 give vars {54, 5}. The count
	        // byte is read signed.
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
	            // Type 54 reads vars[5], so its records need at least six values.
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
	            if (type == 53 && actor.sprite.getFrame() == 36)
	            {
	                actor.setFlag(4096);
	                actor.setFlag(4);
	                actor.stepTimer = 0;
	            }
	            break;
	        }
	        Game.actors[Game.actorCount++] = actor;
	        // While dialogOpen is set, saved state overrides the scene defaults. collisionTable
	        // holds five-int records: instance id, flags, x, y, and frame or mode.
	        if (Game.dialogOpen)
	        {
	            Actor a = actor;
	            if (a.layerIndex == 1 || a.layerIndex == 2 || a.type == 54 && (a.sprite.getFrame() == 45 || a.sprite.getFrame() == 46) || a.type == 96 && (a.sprite.getFrame() == 8 || a.sprite.getFrame() == 10 || a.sprite.getFrame() == 11) || a.type == 110)
	            {
	                for (int fi = 0; fi < Game.collisionTable.length; fi += 5)
	                    if (Game.collisionTable[fi] == a.instanceId)
	                    {
	                        // A stored flags value of 32768 means the actor had been removed.
	                        if (Game.collisionTable[fi + 1] == 32768)
	                        {
	                            removeActor(a);
	                            break;
	                        }
	                        a.flags = Game.collisionTable[fi + 1];
	                        a.worldX = Game.collisionTable[fi + 2];
	                        a.worldY = Game.collisionTable[fi + 3];
	                        if (a.sprite != null)
	                        {
	                            // Types 55 and 56 store their frame offset by 4. Values below 4
	                            // are used as they are.
	                            if ((a.type == 55) && (Game.collisionTable[fi + 4] >= 4))
	                                a.sprite.setFrame(Game.collisionTable[fi + 4] - 4, -1);
	                            else if (a.type == 56 && Game.collisionTable[fi + 4] >= 4)
	                                a.sprite.setFrame(Game.collisionTable[fi + 4] - 4, -1);
	                            else if (a.type == 53 && (Game.collisionTable[fi + 4] == 31 || Game.collisionTable[fi + 4] == 32 || Game.collisionTable[fi + 4] == 11))
	                                a.sprite.setFrame(Game.collisionTable[fi + 4], 1);
	                            else
	                                a.sprite.setFrame(Game.collisionTable[fi + 4], -1);
	                        }
	                        else if (a.type == 106)
	                            a.mode = Game.collisionTable[fi + 4];
	                        break;
	                    }
	            }
	        }
	    }
	    // Actors restored or removed above may be out of id order, and the id lookup needs them
	    // sorted.
	    sortActorsById(0);
	    if (Game.dialogOpen)
	    {
	        Actor.resortLayer(1);
	        readSaveData(false, true, false);
	        return;
	    }
	    Actor.savedDirection = 0;
	    Game.hasSaveData2 = true;
	    int i = Game.actorCount;
	    // Save entries are added from the highest index down.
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
	    // actorIdBase makes actorIdBase + actorCount one past the highest id. With ids 5 to 9 and
	    // five actors the base is 5, and createActor hands out 10. This needs at least one actor,
	    // since it reads actors[actorCount - 1].
	    Game.actorIdBase = Game.actors[Game.actorCount - 1].instanceId - Game.actorCount + 1;
	}

	public static Actor findActorById(int actorId)
	{
	    if (actorId <= 0) return null;
	    // Ids are sorted ascending and distinct, so an id can sit no later than index actorId and,
	    // given actorIdBase, no earlier than actorId - actorIdBase - 1. The binary search runs
	    // only inside that window.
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
	        // Once the midpoint stops moving, the window cannot shrink further, so the search
	        // gives up and returns null.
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
	        if (--i <= 0)
	            break;
	        if (Game.actors[i] == a)
	        {
	            Game.actorCount--;
	            // The last actor fills the hole, which breaks the id order, so the sort reruns
	            // from the slot before it.
	            Game.actors[i] = Game.actors[Game.actorCount];
	            Game.actors[Game.actorCount] = null;
	            sortActorsById(i - 1);
	            break;
	        }
	    }
	    while (true);
	    // A removal entry is recorded even when the actor was not found in the array.
	    addSaveEntry(a, true);
	    if (a.layerIndex > 0)
	        a.unlink();
	}

	public static Actor createActor(int type, int id, int worldX, int worldY)
	{
	    Actor a = new Actor();
	    // This id is one past the highest only while sortActorsById has run since the array last
	    // changed.
	    a.instanceId = Game.actorIdBase + Game.actorCount;
	    Game.actors[Game.actorCount++] = a;
	    a.type = type;

	    if (id != -1)
	        a.sprite = new Sprite(Game.sprites2[id], fromFixed(worldX), fromFixed(worldY));
	    a.setFlag(1024);
	    a.worldX = worldX;
	    a.worldY = worldY;
	    // Types 300 and 301 go to layers 3 and 4, and all others go to layer 1.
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
	    // This clears a fixed 1000 slots, so actors must hold at least that many. actorCount is
	    // not changed here.
	    for (int i = 0; i < 1000; i++)
	        Game.actors[i] = null;
	}

	private static void resetGameState()
	{
	    Game.loadProgress = 105;
	    Game.phase = -1;
	    Game.layer = 0;
	    Game.cameraState = 0;
	    Game.playerSex = 0;
	    Game.animFrame = 0;
	    Game.animTick2 = 0;
	    // Coins reset to 5 unless a skip was requested.
	    if (!StageScreen.skipRequested)
	        StageScreen.coins = 5;

	    Game.savedTarget = null;
	    resetSlots();
	    for (int i = 0; i < StageScreen.levelProgress.length; i++)
	        StageScreen.levelProgress[i] = 0;
	    for (int i = 0; i < StageScreen.levelFlags.length; i++)
	    {
	        StageScreen.levelFlags[i] = 0;
	        StageScreen.levelDone[i] = 0;
	    }
	    for (int i = 0; i < StageScreen.levelStars.length; i++)
	        StageScreen.levelStars[i] = 0;

	    StageScreen.levelsCleared = 0;
	    StageScreen.levelsVisited = 0;
	    StageScreen.totalScore = 0;
	    Game.hasSave = false;
	    Actor.triggered = false;
	    Actor.markerIndex = -1;
	    Game.cheatMode = false;
	    heightTable[0] = 0;
	}

	public static void setState2(int state)
	{
	    // phase keeps the state being left, and layer keeps the one requested.
	    Game.phase = Game.loadProgress;
	    Game.layer = state;
	    if (Game.layer != 102)
	    {
	        if (Game.layer == 103)
	        {
	            Game.loadProgress = Game.layer;
	            Game.currentFont.mode = 0;
	            Game.currentFont.setVelocity(Actor.direction, 0);
	        }
	        else
	        if (Game.layer == 106)
	        {
	            Game.loadProgress = Game.layer;
	            if (Game.sprites2[0] == null)
	            {
	                // Sprite bank 0 is loaded from resource "/7" only when it is not already
	                // present.
	                openResource("/" + 7);
	                Game.sprites2[0] = loadSprite(0, 1, true, false);
	                closeResource();
	            }
	            int i = 454;
	            Game.currentLabel = Game.getString2(i);
	            Game.textWidths = Game.sprites2[117].loadWidths(Game.currentLabel, 118, 0);
	            readSaveData(false, true, false);
	            Game.modeFlagA = true;
	            Game.hasSaveData2 = false;
	            writeSaveData(false);
	        }
	        else
	        if (Game.layer != 105 && (Game.layer != 101 || Game.phase != 102) && (Game.phase != 102 && Game.phase != 103 && Game.phase != 107 && Game.phase != 105))
	        {
	            Game.animState = 202;
	            Game.dialogType = 0;
	            // Leaving state 101 this way makes processPendingState tear the level down.
	            if (Game.phase == 101)
	                Game.hasSave = true;
	        }
	        else Game.loadProgress = Game.layer;
	    }
	    else
	        Game.loadProgress = Game.layer;
	}

	private static boolean processPendingState()
	{
	    if (Game.animState == 202)
	    {
	        // A value above 6 sends the game to state 106 and is capped at 6.
	        if (Game.playerSex > 6)
	        {
	            setState2(106);
	            Game.playerSex = 6;
	        }
	        else if (Game.hasSave)
	        {
	            clearActors();
	            clearCinematics();
	            Sprite.clearSlot(0);
	            Sprite.clearSlot(1);
	            Sprite.clearSlot(2);
	            Sprite.clearSlot(3);
	            sprites2[119].dispose();
	            sprites2[119] = null;
	            queueAllSprites();
	            processAllSprites();
	            Game.animFrame = 0;
	            Game.animTick2 = 0;
	            Game.activeTable = Game.levelList;
	            Game.fadeStep2 = 18;
	            setState2(105);
	            Game.hasSave = false;
	            // The teardown ends in state 105 with the camera at the origin.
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
	    // Every path returns true.
	    return true;
	}

	private static void startScript(int index)
	{
	    byte[][] entries = animFrames[index];
	    // A timer of 0 marks the script running, and the next update pass sees tick 0.
	    scriptTimers[index] = 0;
	    scriptFlags[index] |= 1;
	    cheatEnabled = true;
	    cameraState = 1;
	    currentFont.mode = 0;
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
	            // Entries bound to an actor keep its id at offset 2, so their first keyframe
	            // starts at 6.
	            offset = 6;
	            break;
	        }

	        case 3:
	        {
	            short spriteId = readShort(entry, 2);
	            if ((scriptFlags[index] & 0x02) == 0)
	            {
	                if (spriteId >= sprites2.length || sprites2[spriteId] == null)
	                    new StringBuffer().append("Error, can not find sprite id: ").append(spriteId);
	                writeShort(entry, 2, (short) ((Actor) null).instanceId);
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
	        // Only the first script with this id is considered, and it starts only when idle. The
	        // method returns null on every path.
	        if (j >= 0 && scriptTimers[l] < 0)
	            startScript(l);
	        return null;
	    }
	    return null;
	}

}
