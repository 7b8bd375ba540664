/**
 * Runs scripted dialog sequences: speaker portraits, text boxes, choices and the pause screen.
 */
public final class Overlay {
	/**
	 * Portrait actors for the two speakers. open() gives each a fresh Sprite, startEntry() assigns
	 * its frames per entry, and close() drops the sprites again.
	 */
	private static Actor leftActor = new Actor();
	private static Actor rightActor = new Actor();
	/**
	 * Plays the animation of a 103 entry, chosen by entryFrames. It also takes frames[68] when a
	 * 102 entry starts.
	 */
	static Actor effectActor = new Actor();
	/**
	 * Advance prompt. Its position in 8.8 fixed point is set per entry type in both startEntry()
	 * and draw().
	 */
	static Actor arrowActor = new Actor();
	/**
	 * A cue animation paired with a follow-up other than -1 plays once. update() then switches to
	 * the follow-up, looping, when the first finishes, and resets the follow-up to -1.
	 */
	private static int leftAnim;
	private static int leftNextAnim;
	private static int rightAnim;
	private static int rightNextAnim;
	/**
	 * Phase 0 lasts one update() tick and draws nothing. In phase 1 the dialog runs. Phase 2 makes
	 * the next update() call close().
	 */
	static int phase;
	/**
	 * Checked by update() on the tick after a fade starts. Only fadingActor, the last actor told
	 * to fade, is examined.
	 */
	private static boolean waitingFade;
	private static Actor fadingActor;
	/**
	 * Acts like an advance key press in update(). Several entry types clear it, in startEntry()
	 * and on every update() tick.
	 */
	static boolean advanceRequested;
	/**
	 * Holds the id of the dialog that the header scan stopped on. If nothing matched, that is the
	 * last dialog scanned.
	 */
	private static int dialogId;
	private static byte[] data;
	/**
	 * Three shorts per entry. The first is a left portrait code, or a layout code of 100 or more.
	 * The second is the right portrait code, or for 106 a header text id. The third is the body
	 * text id.
	 */
	static short[] entries;
	/**
	 * A value of 1 means the left portrait speaks. Any other value means the right one does.
	 */
	private static byte[] speakerSide;
	private static byte[] resetBob;
	/**
	 * For 101 entries it picks the icon frame, and a value of 2 also plays effect 22. For 103
	 * entries it is the effect animation.
	 */
	private static byte[] entryFrames;
	private static byte[] entryParam;
	private static byte[] entryExtra;
	private static short[] entryValue;
	static int index;
	private static int count;
	private static int ownerId;
	/**
	 * Passed to every drawWrappedText call. startEntry() sets it to 1000, draw() adds 5 per drawn
	 * frame, and update() can raise it to the current page's span.
	 */
	private static int charLimit;
	static int targetId;
	/**
	 * Line count for the portrait text box. draw() raises it by one per frame until it reaches 3.
	 */
	private static int visibleLines;
	/**
	 * Actor whose params drive the follow-ups in close(). open() resets it to null.
	 */
	static Actor source;
	/**
	 * Set once a speaker with portrait code 2, 3, 4, 20 or 30 starts an entry. Until then,
	 * startEntry() keeps checking these codes.
	 */
	private static boolean introPlayed;
	/**
	 * Time accumulated from Game.frameDelta since the entry or fade began. It is compared with
	 * each cue's start time.
	 */
	static int elapsed;
	/**
	 * A negative boxX selects the portrait layout. Otherwise the text box is drawn at (boxX,
	 * boxY).
	 */
	private static int boxX;
	private static int boxY;
	/**
	 * Five shorts per cue, in the order given by open()'s comment, stored per entry.
	 */
	private static short[][] cues;
	/**
	 * Next cue to apply. A tick applies at most one cue, so cues sharing a start time fire on
	 * successive ticks.
	 */
	private static int cueIndex;
	/**
	 * Vertical offset added to the box. It is negated on every drawn frame and forced to 0 once
	 * bobTimer passes 1000.
	 */
	private static int bob;
	private static int bobTimer;
	// Maps a portrait id to its sprite slot.
	private static byte[] spriteIndex = {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19,
			6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
	/**
	 * Snapshot of the layout, text and page, taken when pausing in play state 103. draw() restores
	 * it once the pause ends.
	 */
	static short[] savedLines = null;
	static String savedText = null;
	static int savedLine = 0;
	static boolean paused;
	static boolean accepted;
	/**
	 * When set while paused, draw() loads it into Game.lineBreaks and Game.textBuffer.
	 */
	static short[] pendingLines = null;
	static String pendingText = null;
	static Actor pauseArrow = new Actor();
	/**
	 * For 108 entries, 1 or 2, where 1 means accepted. A type 106 source reads 2, 3 or 4 in
	 * close(). Set to 0 when a 107 entry starts, and to -1 by close().
	 */
	static int choice;
	/**
	 * Set to 1 while a 108 choice runs. close() then activates the owner only if the choice was
	 * accepted, and resets this to -1.
	 */
	static int choiceMode;
	static int scrollStep;
	static byte mode;
	private static int marginX;
	private static int marginY;
	/**
	 * Ticks spent in a 112 entry. It ends the entry and sets how many dots drawLoading() shows.
	 */
	private static int waitTicks;

	static {
		byte[] emptyFlags = {0, 0, 0, 0, 0};
		byte[] xRange = {48, 90};
		byte[] yRange = {30, 60};
		// Starting values for the mode, the margins and the 112 tick counter.
		mode = 0;
		marginX = 70;
		marginY = 54;
		waitTicks = 0;
	}

	/**
	 * Reads the whole dialog resource into data. It must run before open(), which parses that
	 * buffer.
	 */
	static void load() {
		Game.openResource("/DIALOG");
		data = Game.readBytes(0);
		Game.closeResource();
	}

	static void open(int id, int owner, int target) {
		// A negative id opens nothing and returns to the play state in Game.phase.
		if (id < 0) {
			Game.setPlayState(Game.phase);
			return;
		}
		// Dialog 4203 never keeps a target, so close() skips its target handling.
		if (id == 4203) {
			target = -1;
		}
		Actor next;
		// Before the dialog starts, each type 91 actor in mode 1 on layer 1 goes to mode 4, is
		// aimed at its home point and plays animation 4. next is read first, so the loop walks on
		// from the saved link.
		for (Actor actor = Actor.layerHeads[1]; actor != null; actor = next) {
			next = actor.next;
			if (actor.type == 91 && actor.mode == 1) {
				actor.mode = 4;
				actor.targetX = actor.homeX;
				actor.targetY = actor.homeY;
				actor.sprite.setAnimation(4, -1);
			}
		}
		Hud.mode = 4;
		Game.setSoftKeys(-1, -2, false);
		int wanted = id;
		// Header: dialog count, then one offset per dialog.
		int dialogCount = (data[0] << 8) + (data[1] & 0xff);
		// Each stored offset is masked to 16 bits so offsets above 32767 stay positive. The scan
		// stops at the first matching id. With no match, pos keeps the last dialog's offset and
		// that dialog is parsed; pos stays -1 only when dialogCount is 0.
		int pos = -1;
		for (int n = 0; n < dialogCount; n++) {
			int slot = 2 + (n << 1);
			pos = (data[slot] << 8) + (data[slot + 1] & 0xff) & 0xffff;
			if ((dialogId = (data[pos] << 8) + (data[pos + 1] & 0xff)) == wanted) {
				break;
			}
		}
		if (pos != -1) {
			// The record holds the id, boxX, boxY and the entry count, then each entry. An entry
			// has three shorts, three bytes, its cues at 10 bytes each, three bytes and one short.
			// Example: an entry with two cues takes 6 + 3 + 20 + 5 = 34 bytes.
			pos += 2;
			// The high byte is sign-extended, so boxX can be negative, which selects the portrait
			// layout in draw().
			boxX = (data[pos] << 8) + (data[pos + 1] & 0xff);
			pos += 2;
			boxY = (data[pos] << 8) + (data[pos + 1] & 0xff);
			pos += 2;
			count = (data[pos] << 8) + (data[pos + 1] & 0xff);
			pos += 2;
			// The per-entry arrays are rebuilt for each dialog. close() later nulls only entries,
			// speakerSide and resetBob.
			entries = new short[count * 3];
			speakerSide = new byte[count];
			resetBob = new byte[count];
			entryFrames = new byte[count];
			entryParam = new byte[count];
			entryExtra = new byte[count];
			entryValue = new short[count];
			cues = new short[count][];
			for (int n = 0; n < count; n++) {
				int leftPortrait = (data[pos] << 8) + (data[pos + 1] & 0xff);
				pos += 2;
				entries[n * 3] = (short) leftPortrait;
				int rightPortrait = (data[pos] << 8) + (data[pos + 1] & 0xff);
				pos += 2;
				entries[n * 3 + 1] = (short) rightPortrait;
				int textId = (data[pos] << 8) + (data[pos + 1] & 0xff);
				pos += 2;
				entries[n * 3 + 2] = (short) textId;
				speakerSide[n] = data[pos++];
				resetBob[n] = data[pos++];
				byte cueCount = data[pos++];
				// Each cue: start time, left anim, left follow-up, right anim, right follow-up.
				cues[n] = new short[cueCount * 5];
				for (int c = 0; c < cueCount; c++) {
					int start = (data[pos] << 8) + (data[pos + 1] & 0xff);
					pos += 2;
					cues[n][c * 5] = (short) start;
					int left = (data[pos] << 8) + (data[pos + 1] & 0xff);
					pos += 2;
					cues[n][c * 5 + 1] = (short) left;
					int leftNext = (data[pos] << 8) + (data[pos + 1] & 0xff);
					pos += 2;
					cues[n][c * 5 + 2] = (short) leftNext;
					int right = (data[pos] << 8) + (data[pos + 1] & 0xff);
					pos += 2;
					cues[n][c * 5 + 3] = (short) right;
					int rightNext = (data[pos] << 8) + (data[pos + 1] & 0xff);
					pos += 2;
					cues[n][c * 5 + 4] = (short) rightNext;
				}
				entryFrames[n] = data[pos++];
				entryParam[n] = data[pos++];
				entryExtra[n] = data[pos++];
				int value = (data[pos] << 8) + (data[pos + 1] & 0xff);
				pos += 2;
				entryValue[n] = (short) value;
			}
		}
		// Both portraits get new sprites here. startEntry() swaps in the frames for each entry.
		leftActor.sprite = new Sprite(Game.frames[3], 120, 120);
		rightActor.sprite = new Sprite(Game.frames[3], 120, 120);
		index = 0;
		ownerId = owner;
		targetId = target;
		if (Game.chapterIndex == 0 && targetId == 221) {
			Game.playEffect(15);
		}
		Game.clearKeys();
		introPlayed = false;
		startEntry();
		// A first entry with a portrait code, or a code not listed here, starts in phase 0. So the
		// first update() tick only moves to phase 1, and draw() skips that tick. The listed codes,
		// or Game.phase 102, start in phase 1 directly.
		if (entries[index * 3] != 100 && entries[index * 3] != 102 && entries[index * 3] != 101 && entries[index * 3] != 103
				&& entries[index * 3] != 104 && entries[index * 3] != 105 && entries[index * 3] != 109 && entries[index * 3] != 111
				&& entries[index * 3] != 110 && entries[index * 3] != 112 && entries[index * 3] != 113 && Game.phase != 102) {
			phase = 0;
		} else {
			phase = 1;
		}
		Game.inputDelay = 0;
		source = null;
		Game.invalidate();
	}

	static void draw() {
		// A copy stored when pausing from state 103 is put back only once no state change is
		// pending and the pause is over. The StringBuffer round trip gives textBuffer its own
		// String.
		if (savedLines != null && Game.nextState == -1 && !paused) {
			// Only FrameImage.lastLayout.length shorts are copied, so savedLines (1000 long) and
			// Game.lineBreaks must each hold at least that many.
			System.arraycopy(savedLines, 0, Game.lineBreaks, 0, FrameImage.lastLayout.length);
			Game.textBuffer = new StringBuffer(savedText).toString();
			Game.dialogLine = savedLine;
			savedLines = null;
			savedText = null;
		}
		// Pending text is applied only while paused, which is the opposite of the saved copy
		// above.
		if (pendingLines != null && paused) {
			System.arraycopy(pendingLines, 0, Game.lineBreaks, 0, FrameImage.lastLayout.length);
			Game.textBuffer = new StringBuffer(pendingText).toString();
			pendingLines = null;
			pendingText = null;
		}
		// Nothing is drawn in phases 0 and 2.
		if (phase != 0 && phase != 2) {
			// After 1000 ms of frame time the bob offset drops to 0. Until then every drawn frame flips
			// its sign, making the box bounce until the timer runs out.
			if (bobTimer > 1000) {
				bob = 0;
			} else {
				bobTimer += Game.frameDelta;
			}
			// While paused the box is hidden, but bobTimer keeps running.
			if (paused) {
				return;
			}
			int shift = 0;
			// With the portrait layout, both portraits sit at (20, 77) from the camera origin in
			// 8.8 fixed point, so only the speaker's side is updated. Example: cameraOriginX 10
			// gives worldX (20 + 10) << 8 = 7680.
			if (entries[index * 3] < 100) {
				Game.frames[0].drawFrame(Game.graphics, 125, 64, 144 + bob, 32);
				if (boxX < 0) {
					if (!isHidden(index, 0) && entries[index * 3] != -1 && speakerSide[index] == 1) {
						leftActor.worldX = 20 + Game.cameraOriginX << 8;
						leftActor.worldY = 77 + Game.cameraOriginY << 8;
						leftActor.update();
					}
					if (!isHidden(index, 1) && entries[index * 3 + 1] != -1 && speakerSide[index] != 1) {
						rightActor.worldX = 20 + Game.cameraOriginX << 8;
						rightActor.worldY = 77 + Game.cameraOriginY << 8;
						rightActor.update();
					}
				}
			}
			bob = -bob;
			Game.frames[116].setPalette(0);
			Game.frames[117].resetPalette();
			// Layout is chosen by the entry's first code. shift is added to the arrow's y further
			// down; for 100 it moves the arrow 41 pixels down.
			if (entries[index * 3] == 100) {
				shift = 41;
				Game.frames[116].setLineSpacing(3);
				Game.frames[0].drawFrame(Game.graphics, 129, 64, 114, 0);
				Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 14, 114, Game.dialogLine, 3, 6, charLimit);
			} else if (entries[index * 3] == 106) {
				shift -= 2;
				Game.frames[0].drawFrame(Game.graphics, 132, 64, shift + 36, 0);
				Game.drawString(118, 0, Game.getText(entries[index * 3 + 1]), 64, shift + 46, 3);
				Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 14, shift + 69, Game.dialogLine, 3, 6, charLimit);
			} else if (entries[index * 3] != 107) {
				// Two-button choice. The selected button blinks, three frames on and three off
				// from frameCount % 6. An unselected button shows its highlight frame while the
				// pointer is over it.
				if (entries[index * 3] == 108) {
					Game.frames[0].drawFrame(Game.graphics, 142, 64, 73, 0);
					if (choice == 1) {
						Game.frames[0].drawFrame(Game.graphics, Game.frameCount % 6 < 3 ? 151 : 150, 28, 73, 0);
					} else if (Actor.isPointerInRect(28, 73, 180, 90)) {
						Game.frames[0].drawFrame(Game.graphics, 151, 28, 73, 0);
					} else {
						Game.frames[0].drawFrame(Game.graphics, 150, 28, 73, 0);
					}
					if (choice == 2) {
						Game.frames[0].drawFrame(Game.graphics, Game.frameCount % 6 < 3 ? 153 : 152, 72, 74, 0);
					} else if (Actor.isPointerInRect(72, 74, 180, 90)) {
						Game.frames[0].drawFrame(Game.graphics, 153, 72, 74, 0);
					} else {
						Game.frames[0].drawFrame(Game.graphics, 152, 72, 74, 0);
					}
					Game.drawString(118, 0, Game.getText(0), 125, 143, 40);
					Game.choiceVisible = true;
					Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 64, 60, Game.dialogLine, 3, 3, charLimit);
				} else if (entries[index * 3] == 102) {
					Game.frames[74].drawFrame(Game.graphics, 8, 64, 73, 0);
					Game.frames[117].setPalette(0);
					// 102 entries are rewrapped on every frame at width 128 and show 14 lines per
					// page, matching the 14-line step in update().
					Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 128, 0);
					Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 1, 73 + bob + 2, Game.dialogLine, 14, 6, charLimit);
					Game.frames[118].setLineSpacing(5);
					// Blinking prompt.
					if ((System.currentTimeMillis() & 0x200L) != 0L) {
						Game.drawString(118, 2, Game.getText(38), 64, 141, 33);
					}
				} else if (entries[index * 3] == 112) {
					drawLoading();
				} else if (entries[index * 3] == 101) {
					shift = 20;
					Game.frames[0].drawFrame(Game.graphics, 126, 62, 73 + bob + 20, 0);
					// entryFrames[index] picks the icon: a value of 1 draws frame 4. A value of 0 would
					// draw frame 3.
					Game.frames[2].drawFrame(Game.graphics, 4 + entryFrames[index] - 1, 18, 90, 0);
					Game.frames[117].setPalette(0);
					Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 31, 96, Game.dialogLine, 3, 6, charLimit);
				} else if (entries[index * 3] == 103) {
					Game.frames[0].drawFrame(Game.graphics, 129, 64, 73 + bob, 0);
					effectActor.update();
				} else {
					Game.frames[0].drawFrame(Game.graphics, 198, 64, 146, 0);
					if (boxX < 0) {
						if (speakerSide[index] == 1) {
							Game.drawString(118, 3, Game.getText(entries[index * 3] + 207), 10, 96, 20);
						} else {
							Game.drawString(118, 3, Game.getText(entries[index * 3 + 1] + 207), 9, 96, 20);
						}
						Game.frames[116].setLineSpacing(1);
						Game.frames[116].setPalette(0);
						Game.frames[116].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, 10, 105 + bob, Game.dialogLine, visibleLines, 20, charLimit);
					} else {
						Game.frames[2].drawFrame(Game.graphics, 129, boxX, boxY, 0);
						Game.frames[117].drawWrappedText(Game.graphics, Game.textBuffer, Game.lineBreaks, boxX - 100, boxY, Game.dialogLine, 3, 6, charLimit);
					}
				}
			}
			Game.frames[117].resetPalette();
			charLimit += 5;
			if (visibleLines < 3) {
				visibleLines++;
			}
			// The arrow is drawn for codes 100, 106 and 101 and for codes not listed in either
			// test, portrait codes included.
			if (entries[index * 3] != 102 && entries[index * 3] != 104 && entries[index * 3] != 105 && entries[index * 3] != 109
					&& entries[index * 3] != 110 && entries[index * 3] != 111 && entries[index * 3] != 112 && entries[index * 3] != 113) {
				if (entries[index * 3] == 103 || entries[index * 3] == 108 || entries[index * 3] == 104 || entries[index * 3] == 105
						|| entries[index * 3] == 109 || entries[index * 3] == 107) {
					return;
				}
				if (entries[index * 3] == 100) {
					// The offsets are pixel positions shifted left by 8: 29184 is 114 << 8 and
					// 20736 is 81 << 8.
					arrowActor.worldX = 29184 + (Game.cameraOriginX << 8);
					arrowActor.worldY = 20736 + (Game.cameraOriginY << 8);
				} else if (entries[index * 3] == 106) {
					arrowActor.worldX = 29184 + (Game.cameraOriginX << 8);
					arrowActor.worldY = 19968 + (Game.cameraOriginY << 8);
				} else if (entries[index * 3] == 101) {
					arrowActor.worldX = 29440 + (Game.cameraOriginX << 8);
					arrowActor.worldY = 19456 + (Game.cameraOriginY << 8);
				} else {
					arrowActor.worldX = 16384 + (Game.cameraOriginX << 8);
					arrowActor.worldY = 33024 + (Game.cameraOriginY << 8);
				}
				arrowActor.worldY += shift << 8;
				// The arrow is drawn 12 pixels (3072 = 12 << 8) higher, then moved back, so the
				// stored position does not drift from frame to frame.
				arrowActor.worldY = arrowActor.worldY - 3072;
				arrowActor.update();
				arrowActor.worldY = arrowActor.worldY + 3072;
			}
			return;
		}
	}

	/**
	 * Each entry starts here: its text is loaded and wrapped for its layout, the arrow and
	 * portraits are placed, changed portraits fade in, and a cue starting at time 0 applies at
	 * once. The entry's sound is picked last.
	 */
	private static void startEntry() {
		// Set when a 101 entry plays effect 22, so the sound step at the end is skipped.
		int playedEffect = 0;
		Game.textBuffer = Game.getText(entries[index * 3 + 2]);
		Game.frames[116].setPalette(0);
		charLimit = 1000;
		// Wrap width depends on the layout: 118 for 100, 107 and 108, 115 for 106, 90 for 101, 128
		// using frames[117] for 102, and 108 otherwise. A 112 entry is not rewrapped.
		if (entries[index * 3] == 100) {
			Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 118, 0);
			arrowActor.worldX = 29184 + (Game.cameraOriginX << 8);
			arrowActor.worldY = 20736 + (Game.cameraOriginY << 8);
		} else if (entries[index * 3] == 108) {
			Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 118, 0);
			advanceRequested = false;
		} else if (entries[index * 3] == 107) {
			choice = 0;
			Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 118, 0);
			advanceRequested = false;
		} else if (entries[index * 3] == 106) {
			Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 115, 0);
			arrowActor.worldX = 29184 + (Game.cameraOriginX << 8);
			arrowActor.worldY = 19968 + (Game.cameraOriginY << 8);
		} else if (entries[index * 3] == 101) {
			Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 90, 0);
			arrowActor.sprite.frames = Game.frames[0];
			arrowActor.sprite.setAnimation(32, -1);
			arrowActor.worldX = 29440 + (Game.cameraOriginX << 8);
			arrowActor.worldY = 19456 + (Game.cameraOriginY << 8);
			if (entryFrames[index] == 2) {
				Game.playEffect(22);
				playedEffect = 1;
			}
		} else if (entries[index * 3] == 103) {
			effectActor.sprite.frames = Game.frames[2];
			effectActor.sprite.setAnimation(entryFrames[index], 1);
			effectActor.worldX = 16247 + (Game.cameraOriginX << 8);
			effectActor.worldY = 14950 + (Game.cameraOriginY << 8);
			advanceRequested = false;
		} else if (entries[index * 3] == 102) {
			scrollStep = 0;
			effectActor.sprite.frames = Game.frames[68];
			arrowActor.sprite.frames = Game.frames[68];
			Game.lineBreaks = Game.frames[117].wrapText(Game.textBuffer, 128, 0);
			advanceRequested = false;
			Game.clearKeys();
		} else if (entries[index * 3] == 112) {
			waitTicks = 0;
		} else {
			visibleLines = 3;
			Game.lineBreaks = Game.frames[116].wrapText(Game.textBuffer, 108, 0);
			arrowActor.sprite.frames = Game.frames[0];
			arrowActor.sprite.setAnimation(32, -1);
			arrowActor.worldX = 16384 + (Game.cameraOriginX << 8);
			arrowActor.worldY = 33024 + (Game.cameraOriginY << 8);
		}
		Game.dialogLine = 0;
		Game.dialogShown = true;
		leftActor.reset(false);
		leftActor.worldX = 20 + Game.cameraOriginX << 8;
		leftActor.worldY = 77 + Game.cameraOriginY << 8;
		int hasLeft = 0;
		// A left portrait is loaded only for a code under 100 whose sprite slot isHidden()
		// accepts. The right side loads its frames on demand if they are missing.
		if (!isHidden(index, 0) && entries[index * 3] != -1 && entries[index * 3] < 100) {
			hasLeft = 1;
			// Example: portrait code 0 maps to sprite slot 3 and code 2 to slot 5.
			byte sprite = spriteIndex[entries[index * 3]];
			leftActor.sprite.frames = Game.frames[sprite];
			leftActor.sprite.setAnimation(0, -1);
		}
		rightActor.reset(false);
		rightActor.worldX = leftActor.worldX;
		rightActor.worldY = 77 + Game.cameraOriginY << 8;
		// Its x copies the left actor's x, and draw() shows just the one on the speaker's side.
		if (!isHidden(index, 1) && entries[index * 3 + 1] != -1) {
			byte sprite = spriteIndex[entries[index * 3 + 1]];
			if (Game.frames[sprite] == null) {
				Game.frames[sprite] = Game.loadSprite(sprite, 1, true, false);
			}
			rightActor.sprite.frames = Game.frames[sprite];
			rightActor.sprite.setAnimation(0, -1);
		}
		// Fade portraits in when they first appear or the speaker changes.
		if (index == 0) {
			waitingFade = true;
			fadingActor = leftActor;
			leftActor.fade(2, false);
			rightActor.fade(2, false);
		} else if (entries[index * 3] < 100) {
			if (entries[index * 3] != entries[(index - 1) * 3]) {
				waitingFade = true;
				fadingActor = leftActor;
				leftActor.fade(2, false);
			}
			if (entries[index * 3 + 1] != entries[(index - 1) * 3 + 1]) {
				waitingFade = true;
				fadingActor = rightActor;
				rightActor.fade(2, false);
			}
		}
		if (resetBob[index] == 1) {
			bob = 0;
			bobTimer = 0;
		}
		elapsed = 0;
		cueIndex = 0;
		// Here elapsed is 0, so only a first cue with start 0 fires now. In update() a cue fires
		// once elapsed is strictly greater than its start. Example: a start of 250 fires on the
		// first tick where elapsed exceeds 250.
		if (cueIndex >= 0 && cueIndex <= cues[index].length / 5 - 1) {
			short start = cues[index][cueIndex * 5];
			leftAnim = cues[index][cueIndex * 5 + 1];
			leftNextAnim = cues[index][cueIndex * 5 + 2];
			rightAnim = cues[index][cueIndex * 5 + 3];
			rightNextAnim = cues[index][cueIndex * 5 + 4];
			if (elapsed >= start) {
				if (leftAnim > -1) {
					if (leftNextAnim == -1) {
						leftActor.sprite.setAnimation(leftAnim, -1);
					} else {
						leftActor.sprite.setAnimation(leftAnim, 1);
					}
				}
				if (rightAnim > -1) {
					if (rightNextAnim == -1) {
						rightActor.sprite.setAnimation(rightAnim, -1);
					} else {
						rightActor.sprite.setAnimation(rightAnim, 1);
					}
				}
				cueIndex++;
			}
		}
		if (playedEffect != 0) {
			return;
		}
		// For portrait entries before introPlayed is set, finding codes 2, 3, 4, 20 or 30 on the
		// speaking side sets introPlayed and skips the sound. Otherwise only entry 0 stops sound
		// with -1. A first entry that is not a portrait plays sound 14.
		if (entries[index * 3] != -1 && entries[index * 3] < 100 && !introPlayed) {
			if (entries[index * 3] == 2 && speakerSide[index] == 1 || entries[index * 3 + 1] == 2 && speakerSide[index] != 1) {
				introPlayed = true;
				return;
			}
			if (entries[index * 3] == 3 && speakerSide[index] == 1 || entries[index * 3 + 1] == 3 && speakerSide[index] != 1) {
				introPlayed = true;
				return;
			}
			if (entries[index * 3] == 4 && speakerSide[index] == 1 || entries[index * 3 + 1] == 4 && speakerSide[index] != 1) {
				introPlayed = true;
				return;
			}
			if (entries[index * 3] == 30 && speakerSide[index] == 1 || entries[index * 3 + 1] == 30 && speakerSide[index] != 1) {
				introPlayed = true;
				return;
			}
			if (entries[index * 3] == 20 && speakerSide[index] == 1 || entries[index * 3 + 1] == 20 && speakerSide[index] != 1) {
				introPlayed = true;
				return;
			}
			if (index == 0) {
				Game.playSound(-1, false);
				return;
			}
		} else if (index == 0) {
			Game.playSound(14, false);
		}
	}

	/**
	 * Returns how many characters the current page of up to three lines spans. It uses the
	 * cumulative end offsets at Game.lineBreaks[line*2+1], and Game.lineBreaks[0] holds the line count.
	 * Example: on page line 3 of 5 lines, the span runs from line 2's end to line 4's end.
	 */
	private static int visibleChars() {
		// The page covers lines dialogLine to dialogLine + 2, clamped to the last line.
		int last = Game.dialogLine - 1 + 3;
		if (Game.dialogLine - 1 + 3 >= Game.lineBreaks[0]) {
			last = Game.lineBreaks[0] - 1;
		}
		// The start is the end offset of the line before the page, or 0 on the first page.
		short start = Game.dialogLine > 0 ? Game.lineBreaks[(Game.dialogLine - 1 << 1) + 1] : (short) 0;
		short end = Game.lineBreaks[(last << 1) + 1];
		return end - start;
	}

	/**
	 * The pause panel shows labels, the chapter title and four inventory counters, and is drawn
	 * only while paused. The pause arrow's sprite is created on first use.
	 */
	static void drawPause() {
		if (pauseArrow.sprite == null) {
			pauseArrow.sprite = new Sprite(Game.frames[0], 10, 10);
		}
		if (paused) {
			Game.frames[0].drawFrame(Game.graphics, 67, 64, 73, 0);
			Game.drawString(118, 0, "x", 26, 56, 20);
			Game.frames[118].setLineSpacing(0);
			Game.drawString(118, 0, Game.getText(351), 9, 82, 6);
			Game.drawString(118, 0, Game.getText(100), 9, 34, 6);
			Game.drawString(118, 0, Game.getText(102), 69, 34, 6);
			Game.drawString(118, 0, Game.getText(103), 69, 59, 6);
			// The title text id is 352 plus the current chapter.
			String title = Game.getText(352 + Actor.chapter);
			Game.frames[117].setPalette(2);
			Game.frames[117].setLineSpacing(1);
			Game.frames[117].drawWrappedText(Game.graphics, title, Game.frames[117].wrapText(title, 118, 0), 64, 91, 0, 1000, 17);
			drawNumber(Inventory.lives, 60, 66, 10);
			drawNumber(Inventory.items, 122, 62, 8);
			drawNumber(Inventory.gold, 60, 40, 10);
			drawNumber(Inventory.gems, 122, 40, 10);
			Game.frames[74].drawFrame(Game.graphics, 11, 4, 137, 0);
			pauseArrow.sprite.setAnimation(32, -1);
			pauseArrow.worldX = Game.cameraOriginX + 335 << 8;
			pauseArrow.worldY = Game.cameraOriginY + 220 << 8;
			pauseArrow.update();
		}
	}

	private static void drawNumber(int value, int x, int y, int anchor) {
		// Numbers use palette 1 and the font goes back to palette 0 afterwards.
		Game.frames[118].setPalette(1);
		Game.frames[118].drawString(Game.graphics, new StringBuffer().append("").append(value).toString(), x, y, anchor);
		Game.frames[118].setPalette(0);
	}

	/**
	 * Returns true when the input was consumed. While animState is 202 and playState is 101, every
	 * input is consumed.
	 */
	static boolean handleInput() {
		if (Game.animState == 202 && Game.playState == 101) {
			return true;
		}
		int key;
		if ((key = Game.findJustReleasedKey()) == 19) {
			// Entering the pause during play state 103 snapshots the layout, text and page line.
			// draw() puts them back once the pause ends.
			if ((paused = !paused) && Game.playState == 103) {
				savedLines = new short[1000];
				System.arraycopy(Game.lineBreaks, 0, savedLines, 0, FrameImage.lastLayout.length);
				savedText = new String(Game.textBuffer);
				savedLine = Game.dialogLine;
			}
			Game.clearKeys();
			return true;
		}
		// Checked before the second rectangle, so this area wins where the two overlap, and the
		// input is left to the caller.
		if (paused && Actor.isPointerInRect(0, 0, 50, 40)) {
			return false;
		}
		if (paused && Actor.isPointerInRect(52, 37, 302, 187)) {
			paused = false;
			Game.clearKeys();
			return true;
		}
		return false;
	}

	static void update() {
		// Read once per tick. The choice and advance logic further down use this key.
		int key = Game.findJustReleasedKey();
		if (phase == 0) {
			phase = 1;
			return;
		}
		if (phase == 2) {
			close();
			return;
		}
		// Checked only on the tick after waitingFade is set, because it is cleared here. If
		// fadingActor's fadeTime is negative by then, the dialog moves on or ends. Either way
		// elapsed and cueIndex restart.
		if (waitingFade) {
			waitingFade = false;
			if (fadingActor.fadeTime < 0) {
				// At the last entry, a type 102 or 104 owner closes the dialog at once. Phase 2
				// makes the next update() close it.
				if (index >= count - 1) {
					Actor owner;
					if (ownerId >= 0 && (owner = Game.findActorById(ownerId)) != null && (owner.type == 102 || owner.type == 104)) {
						close();
					}
					phase = 2;
					return;
				}
				index++;
				startEntry();
			}
			elapsed = 0;
			cueIndex = 0;
			return;
		}
		elapsed += Game.frameDelta;
		if (cueIndex >= 0 && cueIndex <= cues[index].length / 5 - 1) {
			short start = cues[index][cueIndex * 5];
			leftAnim = cues[index][cueIndex * 5 + 1];
			leftNextAnim = cues[index][cueIndex * 5 + 2];
			rightAnim = cues[index][cueIndex * 5 + 3];
			rightNextAnim = cues[index][cueIndex * 5 + 4];
			if (elapsed > start) {
				if (leftAnim > -1) {
					if (leftNextAnim == -1) {
						leftActor.sprite.setAnimation(leftAnim, -1);
					} else {
						leftActor.sprite.setAnimation(leftAnim, 1);
					}
				}
				if (rightAnim > -1) {
					if (rightNextAnim == -1) {
						rightActor.sprite.setAnimation(rightAnim, -1);
					} else {
						rightActor.sprite.setAnimation(rightAnim, 1);
					}
				}
				cueIndex++;
			}
		}
		// A follow-up replaces a one-shot animation only after it has finished playing.
		if (leftNextAnim != -1 && leftActor.sprite.isFinished()) {
			leftActor.sprite.setAnimation(leftNextAnim, -1);
			leftNextAnim = -1;
		}
		if (rightNextAnim != -1 && rightActor.sprite.isFinished()) {
			rightActor.sprite.setAnimation(rightNextAnim, -1);
			rightNextAnim = -1;
		}
		if (entries[index * 3] == 102) {
			int pressed;
			// A 102 entry gets past this point only on a tick where findJustReleasedKey() returns
			// a positive key.
			if (Game.findJustReleasedKey() > 0) {
				elapsed = 0;
				pressed = 1;
			} else {
				pressed = 0;
			}
			if (pressed == 0) {
				return;
			}
		} else if (entries[index * 3] == 112) {
			advanceRequested = false;
			// On the first tick of a 112 entry, sound is silenced, active sounds are replayed with
			// false, and gems and gold are saved. After 30 ticks the dialog
			// closes.
			if (waitTicks == 0) {
				waitTicks++;
				Game.silenced = true;
				int n = Game.activeSoundCount;
				while (--n >= 0) {
					Game.playSound(Game.activeSounds[n], false);
				}
				Game.savedGems = Inventory.gems;
				Game.savedGold = Inventory.gold;
			}
			// The first tick increments waitTicks twice. So it reaches 30 on the 29th tick.
			if (++waitTicks >= 30) {
				waitTicks = 0;
				phase = 2;
			}
			return;
		}
		int done = 0;
		// Effect 21 plays on every tick while frame 2 is shown. The entry counts as done once the
		// animation finishes.
		if (entries[index * 3] == 103) {
			advanceRequested = false;
			if (effectActor.sprite.getFrameIndex() == 2) {
				Game.playEffect(21);
			}
			if (effectActor.sprite.isFinished()) {
				done = 1;
			}
		}
		if (entries[index * 3] == 107) {
			done = 1;
		}
		if (entries[index * 3] == 108) {
			choiceMode = 1;
			advanceRequested = false;
			if (choice < 1 || choice > 2) {
				choice = 2;
			}
			// Keys 10, 3, 12 and 4 toggle the choice, since choice % 2 + 1 turns 1 into 2 and 2
			// into 1. Keys 11, 5 and 18 confirm it and end the dialog through phase 2. accepted
			// tracks choice 1 on every tick.
			if (key != 10 && key != 3 && key != 12 && key != 4) {
				if (key == 11 || key == 5 || key == 18) {
					phase = 2;
					Game.choiceVisible = false;
					phase = 2;
					Game.clearKeys();
					Game.playEffect(10);
				}
			} else {
				choice = choice % 2 + 1;
			}
			accepted = choice == 1;
			return;
		}
		if (advanceRequested || done != 0 || key == 11 || key == 5) {
			// Raising charLimit first makes the whole current page visible.
			if (visibleChars() > charLimit) {
				charLimit = visibleChars();
			}
			// If fewer than three lines are shown and lines remain, the first press only shows all
			// three lines.
			if (visibleLines < 3 && Game.dialogLine < Game.lineBreaks[0]) {
				visibleLines = 3;
				return;
			}
			if (entries[index * 3] == 102) {
				Game.dialogLine += 14;
			} else if (entries[index * 3] == 103) {
				if (!effectActor.sprite.isFinished()) {
					return;
				}
				Game.dialogLine += 3;
			} else {
				Game.dialogLine += 3;
			}
			// Stepping back keeps the last page drawn while portraits fade out. A portrait fades
			// when it changes at the next entry or when this is the last entry. The index == count
			// - 1 test runs first, so entry index + 1 is read only when it exists.
			if (advanceRequested || Game.dialogLine >= Game.lineBreaks[0]) {
				Game.dialogLine -= 3;
				if (entries[index * 3] < 100) {
					waitingFade = false;
					if (index == count - 1 || entries[index * 3] != entries[(index + 1) * 3]) {
						waitingFade = true;
						fadingActor = leftActor;
						leftActor.fade(2, true);
					}
					if (index == count - 1 || entries[index * 3 + 1] != entries[(index + 1) * 3 + 1]) {
						waitingFade = true;
						fadingActor = rightActor;
						rightActor.fade(2, true);
					}
				}
				// With no fade started, the next entry begins at once.
				if (!waitingFade) {
					if (index >= count - 1) {
						Actor owner;
						if (ownerId >= 0 && (owner = Game.findActorById(ownerId)) != null && (owner.type == 102 || owner.type == 104)) {
							close();
						}
						phase = 2;
						return;
					}
					index++;
					startEntry();
					elapsed = 0;
					cueIndex = 0;
				}
			}
		}
	}

	// True when the entry shows no portrait on that side.
	private static boolean isHidden(int entry, int side) {
		// Codes of -1 or 100 and above have no portrait. In the table, every code from 3 to 39
		// maps to a slot between 6 and 29. So only codes 0, 1 and 2 show a portrait.
		if (entries[entry * 3 + side] != -1 && entries[entry * 3 + side] < 100) {
			byte sprite;
			if ((sprite = spriteIndex[entries[entry * 3 + side]]) >= 6 && sprite <= 29) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * With no actor for id, the id goes to Game.triggerScript. Type 102 opens by id, type 104 loads
	 * chapter params[7], and anything else is set waiting.
	 */
	private static void activate(int id) {
		Actor actor;
		if ((actor = Game.findActorById(id)) == null) {
			Game.triggerScript(id);
			return;
		}
		if (actor.type == 102) {
			Actor.enterLevel(id);
			return;
		}
		if (actor.type == 104) {
			// This leaves animState 202 in play state 101, where handleInput() consumes all input.
			Game.chapterIndex = actor.params[7];
			Game.setPlayState(101);
			Game.animState = 202;
			Game.teardownPending = true;
			return;
		}
		actor.setWaiting(true);
	}

	private static void close() {
		advanceRequested = false;
		// Closing dialog 1 sets flag 4096 on the focus entity.
		if (dialogId == 1) {
			Actor.focusEntity.setFlag(4096);
		}
		if (source != null && source.type == 106) {
			// Type 106 sources follow up by choice: 2 resets state and opens params[10], 3
			// advances state and opens params[11], 4 opens params[12]. Any other choice closes
			// below.
			if (choice == 2) {
				// Each follow-up reopens with no owner or target. It returns before the dialog
				// state is cleared, so the dialog stays active.
				source.mode = Actor.selectedIndex;
				open(source.params[10], -1, -1);
				return;
			}
			if (choice == 3) {
				source.mode++;
				open(source.params[11], -1, -1);
				return;
			}
			if (choice == 4) {
				open(source.params[12], -1, -1);
				return;
			}
		}
		// The owner is activated when no choice ran, or when the choice was accepted. A declined
		// choice activates source.params[18] instead, if it is non-negative.
		if (ownerId >= 0 && (choiceMode < 1 || choiceMode == 1 && accepted)) {
			activate(ownerId);
		}
		if (choiceMode == 1 && !accepted && source.params[18] >= 0) {
			activate(source.params[18]);
		}
		// A type 53 target in animation 9, 10 or 11 either takes a type 102 owner's instanceId in
		// params[11] or switches to animation 8. A type 98 target switches to animation 1.
		if (targetId > 0) {
			Actor owner = Game.findActorById(ownerId);
			Actor target;
			if ((target = Game.findActorById(targetId)) != null && target.type == 53) {
				if (target.sprite.getAnimation() == 9 || target.sprite.getAnimation() == 11 || target.sprite.getAnimation() == 10) {
					if (owner != null && owner.type == 102) {
						target.params[11] = owner.instanceId;
					} else {
						target.sprite.setAnimation(8, -1);
					}
				}
			} else if (target != null && target.type == 98) {
				target.sprite.setAnimation(1, -1);
			}
		}
		if (source != null) {
			// A non-negative params[17] sets the chapter, and params[12] equal to 2 switches to
			// play state 107.
			if (source.params[17] >= 0) {
				Actor.chapter = source.params[17];
			}
			if (source.params[12] == 2) {
				Game.setPlayState(107);
			}
		}
		Game.dialogActive = false;
		if (Game.playState == 103) {
			Game.setPlayState(101);
		}
		entries = null;
		speakerSide = null;
		resetBob = null;
		accepted = false;
		choiceMode = -1;
		choice = -1;
		leftActor.sprite = null;
		rightActor.sprite = null;
		Game.playSound(-1, false);
		Game.setSoftKeys(-1, -2, false);
		Game.invalidate();
	}

	private static void drawLoading() {
		StringBuffer buffer = new StringBuffer(Game.textBuffer);
		// One dot is added per even n below waitTicks % 12. Example: waitTicks 5 gives dots at n =
		// 0, 2 and 4, three in all. waitTicks 11 gives six.
		int dots = waitTicks % 12;
		for (int n = 0; n < dots; n++) {
			if (n % 2 == 0) {
				buffer.append(".");
			}
		}
		Game.drawString(118, 0, buffer.toString(), -6, 73, 6);
	}
}
