import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The puzzle screen (StageScreen) as the game runs it, started from level select (main
 * menu, cheat 2 8 7 8 3 3, item 122) and played with the phone's keys: SELECT confirms, SOFT1
 * starts / submits / leaves, '*' opens the hints, '#' the quit dialog, SOFT2 pauses.
 */
public class PuzzleTest {

    private GameHarness game;

    @After
    public void close() throws Exception {
        if (game != null) {
            game.close();
        }
    }

    private Object ss(String field) throws Exception {
        return game.get("StageScreen", field);
    }

    private int num(String field) throws Exception {
        return ((Integer) ss(field)).intValue();
    }

    private boolean is(String field) throws Exception {
        return ((Boolean) ss(field)).booleanValue();
    }

    private void waitFor(final String field, final int value) throws Exception {
        GameHarness.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return num(field) == value;
            }
        });
    }

    private void waitFor(final String field) throws Exception {
        GameHarness.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return is(field);
            }
        });
    }

    /** Moves the cursor of the menu shown to the item and selects it. */
    private void choose(int item) throws Exception {
        // Up to eight rows down, then back up, 16 presses at most; SELECT is pressed even if the
        // item was not found.
        for (int i = 0; i < 16; i++) {
            if (game.selectedItem() == item) {
                break;
            }
            game.press(i < 8 ? "DOWN" : "UP");
        }
        game.press("SELECT");
    }

    /** Level select to the level (index), through its loading to its description (phase 4). */
    private void start(int level, int[] levelFlags) throws Exception {
        game = GameHarness.toTitle(false);
        game.press("5");
        game.waitScreen(6, 5000);
        game.press("2", "8", "7", "8", "3", "3");
        choose(122);
        game.waitScreen(11, 5000);
        if (levelFlags != null) {
            // Copied before a level is picked, so level select and the hint level read them; later
            // entries are left as they were.
            System.arraycopy(levelFlags, 0, (int[]) ss("levelFlags"), 0, levelFlags.length);
        }
        // Tens go up in the first column and units after RIGHT: level 18 is one UP, RIGHT, eight
        // UP.
        for (int i = 0; i < level / 10; i++) {
            game.press("UP");
        }
        game.press("RIGHT");
        for (int i = 0; i < level % 10; i++) {
            game.press("UP");
        }
        game.press("SELECT");
        loaded();
        assertEquals(level, num("levelIndex"));
    }

    private void start(int level) throws Exception {
        start(level, null);
    }

    /** Waits out the loading steps of phase 2 and confirms into the description. */
    private void loaded() throws Exception {
        GameHarness.waitUntil(20000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // SELECT is only pressed once phase 2 has run more than 25 loading steps on screen
                // 18.
                return game.screen() == 18 && num("phase") == 2 && num("stepCount") > 25;
            }
        });
        game.press("SELECT");
        waitFor("phase", 4);
    }

    /** From the description to the puzzle, through the help page the first time a type has one. */
    private void play(boolean help) throws Exception {
        game.press("SOFT1");
        if (help) {
            waitFor("phase", 5);
            game.press("SELECT");
        }
        waitFor("phase", 6);
    }

    /** Waits for the result page and its first frame, which judges the answer. */
    private void result() throws Exception {
        waitFor("phase", 8);
        // Two frames, so the judging frame has run before lastWon is read.
        game.frames(2);
    }

    /** Submits (types 1 and 3) and waits for the result page. */
    private void submit() throws Exception {
        game.press("SOFT1");
        result();
    }

    /** The result page to its text page, then on: finishLevel (or the retry question). */
    private void finish() throws Exception {
        game.press("SOFT1");
        game.press("SELECT");
    }

    private J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals(name)) {
                return (J2SEButton) o;
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Starts a crossing (RIGHT or LEFT) and presses DOWN while the carrier is still under way. */
    private void crossPressingDown(String direction) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        input.buttonPressed(button(direction), '\0');
        // DOWN goes in only after the carrier is moving, so the press lands mid-crossing.
        waitFor("moving");
        input.buttonPressed(button("DOWN"), '\0');
        game.frames(2);
        input.buttonReleased(button("DOWN"), '\0');
        input.buttonReleased(button(direction), '\0');
        // Fifteen frames give the crossing time to end.
        game.frames(15);
    }

    @Test
    public void numberPadTakesATime() throws Exception {
        start(18);
        play(false);
        // 08:58 on the pad: cell 9 is 0, cell 7 is 8, cell 4 is 5.
        game.press("DOWN", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "SELECT", "LEFT", "LEFT", "SELECT");
        game.press("UP", "RIGHT", "RIGHT", "SELECT", "DOWN", "LEFT", "LEFT", "SELECT");
        assertArrayEquals(new int[] {0, 8, 5, 8}, (int[]) ss("digits"));
        submit();
        assertTrue(is("lastWon"));
        assertEquals(100, num("totalScore"));
        finish();
        waitFor("levelsCleared", 1);
        // 4 is the cleared bit of the level's flags.
        assertEquals(4, ((int[]) ss("levelFlags"))[18]);
    }

    @Test
    public void aWrongNumberLosesAndTheRetryIsWorthLess() throws Exception {
        start(14);
        play(false);
        // SELECT with nothing entered submits a wrong number.
        game.press("SELECT");
        submit();
        assertFalse(is("lastWon"));
        assertEquals(0, num("totalScore"));
        game.press("SELECT");
        assertTrue(is("retryPrompt"));
        assertEquals(1, ((int[]) ss("failCounts"))[14]);
        game.press("SELECT");
        loaded();
        play(false);
        game.press("RIGHT", "RIGHT", "RIGHT", "DOWN", "SELECT");
        assertEquals(9, num("digitValue"));
        submit();
        assertTrue(is("lastWon"));
        // A first win scores 100; the same level won after a fail scores 80.
        assertEquals(80, num("totalScore"));
        finish();
        // Level 14 gives 5 coins on every win.
        waitFor("coins", 10);
        assertEquals(1, num("levelsCleared"));
    }

    @Test
    public void choiceTakesTheRightOption() throws Exception {
        start(38);
        play(false);
        game.press("RIGHT", "SELECT");
        assertEquals(1, num("activeIndex"));
        submit();
        assertTrue(is("lastWon"));
    }

    @Test
    public void waterJugsMeasureTwoAndTwo() throws Exception {
        start(1);
        play(true);
        // 4, 3 and 1 litres, the first full: 4-3-1 pours to 1 3 0, 1 2 1, 2 2 0.
        int[][] after = {{1, 3, 0}, {1, 2, 1}, {2, 2, 0}};
        String[][] moves = {{"SELECT", "RIGHT", "SELECT"}, {"SELECT", "RIGHT", "SELECT"}, {"SELECT", "LEFT", "LEFT", "SELECT"}};
        for (int i = 0; i < 3; i++) {
            game.press(moves[i]);
            // Forty frames let each pour finish before the amounts are read.
            game.frames(40);
            assertArrayEquals(after[i], (int[]) ss("jugAmounts"));
        }
        // The last pour ends the puzzle on its own; there is no submit.
        result();
        assertTrue(is("lastWon"));
        assertEquals(3, num("moveCount"));
    }

    @Test
    public void riverWithAOneSeatCarrier() throws Exception {
        start(26);
        play(true);
        // Item 1 goes with neither 0 nor 2: over 1, back, over 0, back with 1, over 2, back, over 1.
        String[][] moves = {{"DOWN", "SELECT", "RIGHT"}, {"LEFT"}, {"SELECT", "RIGHT"}, {"DOWN", "SELECT", "LEFT"},
            {"DOWN", "SELECT", "RIGHT"}, {"LEFT"}};
        for (String[] m : moves) {
            game.press(m);
            game.frames(15);
        }
        game.press("SELECT");
        // Up/down while the last item is carried over must not loop for ever.
        crossPressingDown("RIGHT");
        assertArrayEquals(new int[] {1, 1, 1}, (int[]) ss("itemsAcross"));
        waitFor("locked");
        // Sending the carrier back during the wait for the result must not throw on its arrival.
        game.press("LEFT");
        game.frames(10);
        // The carrier stays on the far side; the LEFT press does not move it.
        assertFalse(is("carrierAtStart"));
        result();
        assertTrue(is("lastWon"));
        // Six crossings in moves plus the last one make 7.
        assertEquals(7, num("carrierTrips"));
    }

    @Test
    public void twoGroupsWithATwoSeatBox() throws Exception {
        start(32);
        play(false);
        // One over alone and back: on the far side the last one boards alone, and up/down then must
        // not loop for ever.
        game.press("SELECT", "RIGHT");
        game.frames(15);
        game.press("SELECT");
        // -1 when no one is left to pick on that side.
        assertEquals(-1, num("cursorCell"));
        game.press("DOWN", "LEFT");
        game.frames(15);
        // Group 0..2 may never outnumber group 3..5 where some of 3..5 are.
        String[][] moves = {{"SELECT", "SELECT", "RIGHT"}, {"SELECT", "LEFT"}, {"SELECT", "SELECT", "RIGHT"}, {"SELECT", "LEFT"},
            {"DOWN", "SELECT", "DOWN", "SELECT", "RIGHT"}, {"SELECT", "DOWN", "SELECT", "LEFT"},
            {"DOWN", "DOWN", "SELECT", "DOWN", "DOWN", "SELECT", "RIGHT"}, {"SELECT", "LEFT"}, {"SELECT", "SELECT", "RIGHT"},
            {"SELECT", "LEFT"}, {"SELECT", "SELECT", "RIGHT"}};
        for (String[] m : moves) {
            game.press(m);
            game.frames(15);
            assertFalse(is("finishedPuzzle"));
        }
        assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1}, (int[]) ss("groupsAcross"));
        result();
        assertTrue(is("lastWon"));
        // The first crossing and its return plus eleven moves make 13.
        assertEquals(13, num("boxTrips"));
    }

    @Test
    public void slidingPiecesSwapSides() throws Exception {
        start(5);
        play(true);
        // 1 1 _ 2 2 to 2 2 _ 1 1: slots moved into the gap 1 3 4 2 0 1 3 2.
        String[] keys = {"RIGHT", "SELECT", "RIGHT", "RIGHT", "SELECT", "RIGHT", "SELECT", "LEFT", "LEFT", "SELECT", "LEFT",
            "LEFT", "SELECT", "RIGHT", "SELECT", "RIGHT", "RIGHT", "SELECT", "LEFT", "SELECT"};
        for (String k : keys) {
            game.press(k);
            if (k.equals("SELECT")) {
                game.frames(8);
            }
        }
        result();
        assertTrue(is("lastWon"));
        // One move per SELECT: eight.
        assertEquals(8, num("slideMoves"));
    }

    @Test
    public void hintsCostACoinAndQuittingMarksTheLevel() throws Exception {
        // 65 entries cover levels 0 to 64; 13 is 4 + 8 + 1.
        int[] flags = new int[65];
        // Cleared (4), failed (8) and one hint bought: the hint level is 1, not 5.
        flags[14] = 13;
        start(14, flags);
        assertEquals(1, num("hintLevel"));
        game.press("ASTERISK");
        // 2 is the hint view; buying moves it to 3, and SOFT1 back to 0.
        assertEquals(2, num("subPhase"));
        assertFalse(is("hintLocked"));
        // The second hint is locked: yes buys it for a coin.
        game.press("RIGHT");
        assertTrue(is("hintLocked"));
        game.press("RIGHT", "SELECT");
        assertEquals(2, num("hintLevel"));
        assertEquals(4, num("coins"));
        assertEquals(3, num("subPhase"));
        game.press("SOFT1");
        waitFor("subPhase", 0);
        // Quit: '#', yes.
        game.press("POUND", "RIGHT", "SELECT");
        GameHarness.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 4 + 8 + 2: cleared and failed are kept and the 1 is now 2, the hint level
                // bought.
                return ((int[]) ss("levelFlags"))[14] == 4 + 8 + 2;
            }
        });
    }

    /** The rows of the screen where the instruction line of the puzzle is drawn. */
    private int[] instructionLine() throws Exception {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        // An 88 by 12 block at (20, 17), one row of 88 per scan line: 1056 pixels.
        return screen.getRGB(20, 17, 88, 12, null, 0, 88);
    }

    @Test
    public void theInstructionLineSurvivesPauseAndHelp() throws Exception {
        start(14);
        play(false);
        game.press("SOFT2");
        // 96 resumes play from the pause menu; 45 frames let the line be drawn.
        choose(96);
        game.frames(45);
        int[] before = instructionLine();
        // Pause, options, help (it wraps its own text), back, back, resume.
        game.press("SOFT2");
        // 78 is options and 79 help (screen 20); two SOFT1 lead back to the pause screen.
        choose(78);
        choose(79);
        game.waitScreen(20, 5000);
        game.press("SOFT1");
        game.press("SOFT1");
        game.waitScreen(15, 5000);
        choose(96);
        game.waitScreen(18, 5000);
        game.frames(45);
        assertArrayEquals(before, instructionLine());
    }
}
