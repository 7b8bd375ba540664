import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The adventure (state 18, modes 101-107) played with the keys on the chapters of
 * src/data/9.txt..12.txt (tiles: x, y at pixels 12x..12x+11; the hero stands on tile centres).
 */
public class AdventureTest {

    private GameHarness game;

    @After
    public void close() throws Exception {
        if (game != null) {
            game.close();
        }
    }

    @Test
    public void newGameStartsChapterOneWithItsScriptThenTheHeroWalksUntilAWall() throws Exception {
        newGame();
        // Script 101: the hero is moved to tile 4,2 past commands 35, 36, 38 and 34 (which wakes
        // box 13 and leaves it where it is); its kind 3 track made an actor from sprite 31.
        assertEquals(54, x(hero()));
        assertEquals(30, y(hero()));
        assertEquals(126, x(actor(13)));
        boolean made = false;
        Object[] actors = (Object[]) game.get("actors");
        for (int i = 0; i < ((Integer) game.get("actorCount")).intValue(); i++) {
            made |= i(actors[i], "type") == 0 && field(field(actors[i], "sprite"), "frames") == frame(31);
        }
        assertTrue(made);
        walk("LEFT", 0);
        // Target 0 is never reached, so the walk ends when the hero stops at a wall. 18 is the
        // centre of column 1.
        assertEquals(18, x(hero()));
        walk("DOWN", 999);
        assertEquals(90, y(hero()));
        assertEquals(0, i("cameraOriginX"));
        walk("RIGHT", 999);
        // 270 is the centre of column 22.
        assertEquals(270, x(hero()));
        assertTrue(i("cameraOriginX") > 150);
    }

    @Test
    public void theSignAndThePersonWalkTheHeroOverAndTalkWithPortraitsAndAChoice() throws Exception {
        newGame();
        // Sign 4 in the wall at 5,0: the key from tile 6,3 walks the hero to tile 5,1 on the path.
        walkTo(6, 3);
        game.press("5");
        waitMode(103);
        // 66, 18 is the centre of tile 5, 1.
        assertEquals(66, x(hero()));
        assertEquals(18, y(hero()));
        assertEquals(10, game.get("Overlay", "dialogId"));
        assertSame(frame(3), field(field(game.get("Overlay", "leftActor"), "sprite"), "frames"));
        game.press("5");
        assertEquals(1, game.get("Overlay", "index"));
        assertSame(frame(5), field(field(game.get("Overlay", "rightActor"), "sprite"), "frames"));
        game.press("5");
        waitMode(101);
        // Person 5 at 9,2 (talk trigger 6): from 10,3 the hero walks to 9,3; dialog 20 asks, and
        // yes starts puzzle entrance 7: level 5, a type 18 puzzle.
        walkTo(10, 3);
        game.press("5");
        waitMode(103);
        // 114 is the centre of column 9.
        assertEquals(114, x(hero()));
        assertEquals(20, game.get("Overlay", "dialogId"));
        game.press("5", "5");
        assertEquals(2, game.get("Overlay", "choice"));
        game.press("LEFT");
        assertEquals(1, game.get("Overlay", "choice"));
        game.press("5");
        waitMode(102);
        assertEquals(5, game.get("StageScreen", "levelIndex"));
        assertEquals(18, game.get("StageScreen", "levelType"));
    }

    @Test
    public void guardsChestAndBoxDoWhatTheirTypesDo() throws Exception {
        newGame();
        Object guard = actor(11);
        // Guard 11 at 20,16 is off the screen: a marker (type 301) on the screen's edge points to it.
        assertEquals(301, i(field(guard, "linkedEntity"), "type"));
        // The box at 10,12 blocks its tile in the collision layer.
        java.lang.reflect.Method tileAt = game.midlet.getClass().getClassLoader().loadClass("Sprite")
                .getDeclaredMethod("tileAt", int.class, int.class, int.class);
        tileAt.setAccessible(true);
        // Collision layer 3, tile x 10, y 12.
        assertEquals(100, tileAt.invoke(null, 3, 10, 12));
        // Chest 10 at 21,2: the key near it gives a coin; it goes, and trigger 17 opens dialog 40.
        int coins = ((Integer) game.get("StageScreen", "coins")).intValue();
        walkTo(21, 3);
        game.frames(15);
        game.press("5");
        waitMode(103);
        assertEquals(coins + 1, game.get("StageScreen", "coins"));
        assertNull(actor(10));
        assertEquals(40, game.get("Overlay", "dialogId"));
        game.press("5");
        waitMode(101);
        // Near guard 11 its caption shows; on its column the hero is pushed onto its tile.
        walkTo(20, 12);
        // 186 is the centre of row 15, one row above the guard.
        walk("DOWN", 186);
        assertEquals(Boolean.TRUE, game.get("dialogActive"));
        assertEquals(251, game.get("captionTextId"));
        GameHarness.waitUntil(3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 198 is the centre of row 16, the guard's row. The 246 below is column 20.
                return y(hero()) == 198;
            }
        });
        assertEquals(246, x(hero()));
        assertNull(field(guard, "linkedEntity"));
    }

    @Test
    public void savePointWritesTheRecordAndContinueRestoresIt() throws Exception {
        newGame();
        walkTo(2, 5);
        game.frames(3);
        byte[] record = (byte[]) game.call("readRecord", "AroundTheWorld");
        assertEquals(1, record[5]);
        assertEquals(0, record[8]);
        // The hero's entry (id, flags, x, y, animation) was taken where it stepped in.
        int[] entries = (int[]) game.get("savedActors");
        int at = 0;
        // Entries are 5 ints each, and id 1 is the hero's. The y at offset 3 has 8 fractional bits
        // like worldY.
        while (entries[at] != 1) {
            at += 5;
        }
        int savedY = entries[at + 3] >> 8;
        walkTo(8, 6);
        game.close();
        game = GameHarness.rebootToTitle(true);
        game.press("5");
        game.waitScreen(6, 5000);
        game.press("SELECT");
        game.waitScreen(18, 20000);
        waitMode(101);
        assertEquals(0, game.get("chapterIndex"));
        assertEquals(30, x(hero()));
        assertEquals(savedY, y(hero()));
        assertEquals(30, ((int[]) game.get("Actor", "historyX"))[0] >> 8);
        assertNull(actor(3));
        assertNull(actor(14));
        assertEquals(1, game.get("Actor", "markerIndex"));
        // The chapter's music (sound 2) plays.
        assertEquals(2, game.get("SoundPlayer", "currentIndex"));
        // New game over this save asks (dialog 424); yes starts chapter 1 afresh.
        game.close();
        game = GameHarness.rebootToTitle(false);
        game.press("5");
        game.waitScreen(6, 5000);
        game.press("DOWN", "SELECT");
        assertEquals(424, game.get("dialogState"));
        game.press("LEFT", "SELECT");
        game.waitScreen(18, 20000);
        assertEquals(105, game.get("playState"));
        assertNotNull(actor(3));
    }

    @Test
    public void winningTheWalkInPuzzleWalksTheHeroOutAndWakesAGuardTheCameraPansTo() throws Exception {
        newGame();
        game.frames(1);
        setCheats();
        walkTo(14, 3);
        walk("UP", 0);
        waitMode(102);
        assertEquals(14, game.get("StageScreen", "levelIndex"));
        winPuzzle();
        // Won: the parent (105 in the wall) says dialog 30, whose owner is script 100.
        waitMode(103);
        assertEquals(30, game.get("Overlay", "dialogId"));
        game.press("5");
        GameHarness.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("cameraState") == 3;
            }
        });
        // 174, 54 is the centre of tile 14, 4.
        assertEquals(174, x(hero()));
        assertEquals(54, y(hero()));
        assertSame(actor(12), game.get("Actor", "focusEntity"));
        GameHarness.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("cameraState") == 0;
            }
        });
        assertEquals(9, ((Integer) call(field(actor(12), "sprite"), "getAnimation")).intValue());
    }

    @Test
    public void theWayOutLoadsTheNextChapterAndTheLastEndsInTheCredits() throws Exception {
        newGame();
        leaveChapter();
        assertEquals(1, game.get("chapterIndex"));
        assertEquals(105, game.get("playState"));
        game.frames(8);
        game.press("5");
        waitPlay();
        // Its box (type 64) draws from sprite 50, which the loader now loads.
        assertNotNull(field(field(actor(13), "sprite"), "frames"));
        // From chapter 1 on the partner follows the hero.
        walk("DOWN", 90);
        // The hero is at 90 (row 7) and the partner one row behind at 78 (row 6).
        assertEquals(78, y(actor(2)));
        game.close();
        // Chapter select (cheats) starts chapter 4; its way out leads to the ending and credits.
        game = GameHarness.toTitle(false);
        game.press("5");
        game.waitScreen(6, 5000);
        game.press("2", "8", "7", "8", "3", "3");
        // Presses DOWN until the menu item 97 is selected.
        while (game.selectedItem() != 97) {
            game.press("DOWN");
        }
        game.press("SELECT");
        game.waitScreen(8, 5000);
        game.press("DOWN", "DOWN", "DOWN", "SELECT");
        game.waitScreen(18, 20000);
        assertEquals(3, game.get("chapterIndex"));
        game.frames(8);
        game.press("5");
        waitPlay();
        leaveChapter();
        assertEquals(106, game.get("playState"));
        game.frames(3);
        game.press("5");
        game.waitScreen(19, 5000);
    }

    @Test
    public void levelSelectStartsTheNamedPuzzleAndReturnsToTheMenu() throws Exception {
        game = GameHarness.toTitle(false);
        game.press("5");
        game.waitScreen(6, 5000);
        game.press("2", "8", "7", "8", "3", "3");
        while (game.selectedItem() != 122) {
            game.press("DOWN");
        }
        game.press("SELECT");
        game.waitScreen(11, 5000);
        game.press("LEFT", "UP", "SELECT");
        game.waitScreen(18, 20000);
        assertEquals(102, game.get("playState"));
        assertEquals(2, ((int[]) game.get("textSlots"))[2]);
        assertEquals(1, game.get("StageScreen", "levelIndex"));
        assertEquals(4, game.get("StageScreen", "levelType"));
        winPuzzle();
        game.waitScreen(6, 20000);
    }

    // ---- helpers ----

    private void newGame() throws Exception {
        game = GameHarness.toTitle(false);
        game.press("5");
        game.waitScreen(6, 5000);
        game.press("SELECT");
        game.waitScreen(18, 20000);
        assertEquals(105, game.get("playState"));
        assertEquals(0, game.get("chapterIndex"));
        game.frames(8);
        game.press("5");
        waitPlay();
    }

    /** Waits for mode 101 with no script running. */
    private void waitPlay() throws Exception {
        GameHarness.waitUntil(15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("playState") == 101 && !((Boolean) game.get("scriptRunning")).booleanValue();
            }
        });
        game.frames(2);
    }

    private void waitMode(final int mode) throws Exception {
        GameHarness.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return i("playState") == mode;
            }
        });
    }

    /** The way out at tile 23,17: script 102 walks the hero through, says dialog 60, changes chapter. */
    private void leaveChapter() throws Exception {
        walkTo(20, 3);
        walkTo(22, 17);
        walk("RIGHT", 999);
        GameHarness.waitUntil(30000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Dialogs on the way (mode 103) are advanced with key 5. The wait ends when the
                // next chapter loads (screen 4) or the ending starts (106).
                if (i("playState") == 103) {
                    game.press("5");
                }
                return game.screen() == 4 || i("playState") == 106;
            }
        });
        // The ending (106) has no chapter load to wait for.
        if (i("playState") != 106) {
            game.waitScreen(18, 20000);
        }
    }

    private void setCheats() throws Exception {
        // cheatEntered is static, so null is passed as the object.
        Field f = game.game.getDeclaredField("cheatEntered");
        f.setAccessible(true);
        f.set(null, Boolean.TRUE);
    }

    /** Through the puzzle's pages to play, then the cheat win (key 9 six times), then on. */
    private void winPuzzle() throws Exception {
        setCheats();
        // At most 12 presses, alternating 5 and SOFT1, until phase 6 is reached.
        for (int n = 0; n < 12 && ((Integer) game.get("StageScreen", "phase")).intValue() != 6; n++) {
            game.press(n % 2 == 0 ? "5" : "SOFT1");
            game.frames(6);
        }
        game.press("9", "9", "9", "9", "9", "9");
        GameHarness.waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Key 5 moves past what the puzzle shows after the win, until play leaves the
                // puzzle or screen 18.
                if (i("playState") == 102 && game.screen() == 18) {
                    game.press("5");
                }
                return i("playState") != 102 || game.screen() != 18;
            }
        });
    }

    /** Holds a direction until the hero's coordinate on that axis reaches target or stops moving. */
    private void walk(String button, int target) throws Exception {
        J2SEButton b = button(button);
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        boolean horizontal = button.equals("LEFT") || button.equals("RIGHT");
        boolean back = button.equals("LEFT") || button.equals("UP");
        // Pressed through the input method, so the key stays held across frames until it is
        // released.
        input.buttonPressed(b, '\0');
        try {
            int last = Integer.MIN_VALUE;
            // Ends at the target, after 6 frames with no movement (a wall), or after 400 frames.
            for (int same = 0, n = 0; n < 400 && same < 6; n++) {
                game.frames(1);
                int v = horizontal ? x(hero()) : y(hero());
                // Moving left or up makes the coordinate fall, so the target is reached from
                // above.
                if (back ? v <= target : v >= target) {
                    break;
                }
                same = v == last ? same + 1 : 0;
                last = v;
            }
        } finally {
            input.buttonReleased(b, '\0');
        }
        game.frames(3);
    }

    /** To the centre of tile tx, ty: along x, then along y. */
    private void walkTo(int tx, int ty) throws Exception {
        // Tile centre: tile 4 gives pixel 54.
        int x = tx * 12 + 6;
        int y = ty * 12 + 6;
        // X first, then y: the path along that L must be open.
        if (x(hero()) != x) {
            walk(x(hero()) > x ? "LEFT" : "RIGHT", x);
        }
        if (y(hero()) != y) {
            walk(y(hero()) > y ? "UP" : "DOWN", y);
        }
    }

    private static J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getName().equals(name)) {
                return (J2SEButton) o;
            }
        }
        throw new IllegalArgumentException(name);
    }

    private Object hero() throws Exception {
        return game.get("playerActor");
    }

    private Object actor(int id) throws Exception {
        return game.call("findActorById", id);
    }

    private Object frame(int slot) throws Exception {
        return ((Object[]) game.get("frames"))[slot];
    }

    private int i(String gameField) throws Exception {
        return ((Integer) game.get(gameField)).intValue();
    }

    private static int x(Object actor) throws Exception {
        // worldX has 8 fractional bits: 13824 >> 8 = 54.
        return i(actor, "worldX") >> 8;
    }

    private static int y(Object actor) throws Exception {
        return i(actor, "worldY") >> 8;
    }

    private static int i(Object o, String name) throws Exception {
        return ((Integer) field(o, name)).intValue();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields of the object's own class, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static Object call(Object o, String method) throws Exception {
        // Only a no-argument method declared on the object's own class.
        java.lang.reflect.Method m = o.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(o);
    }
}
