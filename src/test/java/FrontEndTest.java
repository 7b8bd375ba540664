/*
 * JUnit tests that drive the game's menus through GameHarness with the phone's keys and check the
 * game's static state after each step. Each test boots a MIDlet with toMenu, presses buttons,
 * waits for a screen id or a frame count, and reads Game fields by name. The last test boots twice
 * on one record store, so that a save written in the first boot is seen by the next. close runs
 * after every test so each one starts a fresh boot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end (main menu, options, help, about, pause, portal, exit, sound) played with the keys. */
public class FrontEndTest {

    /**
     * Set by toMenu; it stays null if the boot fails before returning, which is why close checks
     * it.
     */
    private GameHarness game;

    @After
    public void close() throws Exception {
        // Ends the MIDlet and waits for its context to go, so the next test's boot does not find
        // it still current.
        if (game != null) {
            game.close();
        }
    }

    /** Boots (sound on or off) to the main menu; again = on the records the last boot left. */
    private void toMenu(boolean soundOn, boolean again) throws Exception {
        // rebootToTitle keeps the record store of the previous boot; toTitle starts from an empty
        // one.
        game = again ? GameHarness.rebootToTitle(soundOn) : GameHarness.toTitle(soundOn);
        game.press("5");
        game.waitScreen(6, 5000);
    }

    private void toMenu(boolean soundOn) throws Exception {
        toMenu(soundOn, false);
    }

    /** The menu item ids in the order shown. */
    private String items() throws Exception {
        // Only the first listLength entries are live. Masking with 0x0FFFFFFF drops the top four
        // bits of each entry before it is compared with the ids the tests expect.
        int[] all = (int[]) game.get("menuItems");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((Integer) game.get("listLength")).intValue(); i++) {
            s.append(s.length() == 0 ? "" : " ").append(all[i] & 0x0FFFFFFF);
        }
        return s.toString();
    }

    private Player player() throws Exception {
        return (Player) game.get("SoundPlayer", "player");
    }

    @Test
    public void cheatsShowLevelAndChapterSelectAndLevelSelectStaysInRange() throws Exception {
        toMenu(false);
        // Five items with no cheat: 64 72 75 78 83, so DOWN, DOWN, UP leaves the cursor on the
        // second one, 72.
        assertEquals("64 72 75 78 83", items());
        game.press("DOWN", "DOWN", "UP");
        assertEquals(72, game.selectedItem());
        // The cheat keys leave the menu on screen 6 and add items 97 and 122 before 83.
        game.press("2", "8", "7", "8", "3", "3");
        assertEquals(6, game.screen());
        assertEquals("64 72 75 78 97 122 83", items());
        while (game.selectedItem() != 122) {
            game.press("DOWN");
        }
        game.press("SELECT");
        game.waitScreen(11, 2000);
        // Seven UPs on the first digit followed by five on the second must give 65 and no more.
        game.press("UP", "UP", "UP", "UP", "UP", "UP", "UP", "RIGHT", "UP", "UP", "UP", "UP", "UP");
        assertEquals(65, game.get("selectedLevel"));
        // LEFT then seven DOWNs lower the first digit from 6 to 0, which leaves 5.
        game.press("LEFT", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN", "DOWN");
        assertEquals(5, game.get("selectedLevel"));
        game.press("SOFT1");
        game.waitScreen(6, 2000);
        // After these keys the list is back to the five items without the cheat.
        game.press("SOFT1", "1", "2", "3", "1", "5");
        assertEquals(6, game.screen());
        assertEquals("64 72 75 78 83", items());
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        toMenu(false);
        game.press("DOWN", "DOWN", "DOWN", "DOWN");
        assertEquals(83, game.selectedItem());
        game.press("SELECT");
        assertEquals(39, game.get("dialogState"));
        assertEquals(Boolean.TRUE, game.get("dialogShowing"));
        game.press("LEFT", "SELECT");
        // Confirming the exit dialog ends the MIDlet, so the test passes only once its context is
        // gone.
        GameHarness.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletContext(game.midlet) == null;
            }
        });
    }

    @Test
    public void optionsSoundHelpAndAbout() throws Exception {
        toMenu(true);
        assertEquals(Player.STARTED, player().getState());
        // iLoopCount is a private field of the player class, read by reflection to check that the
        // music loops 100 times.
        Field loops = player().getClass().getDeclaredField("iLoopCount");
        loops.setAccessible(true);
        assertEquals(100, loops.getInt(player()));
        game.press("DOWN", "DOWN", "DOWN", "SELECT");
        game.waitScreen(10, 2000);
        // The first SELECT on options turns sound off and drops the player; the second turns it on
        // and starts it again.
        game.press("SELECT");
        assertEquals(Boolean.FALSE, game.get("soundActive"));
        assertNull(player());
        game.press("SELECT");
        assertEquals(Player.STARTED, player().getState());
        game.press("DOWN", "SELECT");
        game.waitScreen(20, 2000);
        game.press("RIGHT", "RIGHT");
        assertEquals(2, game.get("pageIndex"));
        // From page 2, three LEFTs go past page 0 and wrap round to 13.
        game.press("LEFT", "LEFT", "LEFT");
        assertEquals(13, game.get("pageIndex"));
        game.press("SOFT1");
        game.waitScreen(10, 2000);
        game.press("DOWN", "SELECT");
        game.waitScreen(19, 2000);
        assertTrue(String.valueOf(game.get("textBuffer")).endsWith("1.0.0"));
        game.press("SOFT1");
        game.waitScreen(10, 2000);
        game.press("SOFT1");
        game.waitScreen(6, 2000);
    }

    @Test
    public void portalAndBackToTheMenu() throws Exception {
        toMenu(false);
        game.press("DOWN", "SELECT");
        game.waitScreen(21, 2000);
        game.press("SOFT1");
        game.waitScreen(6, 2000);
        game.press("DOWN", "SELECT");
        game.waitScreen(21, 2000);
        assertEquals(Boolean.TRUE, game.get("platformAltMode"));
        game.press("SOFT1");
        game.waitScreen(6, 2000);
    }

    @Test
    public void pauseResumeHideShowAndQuitToMenu() throws Exception {
        toMenu(true);
        game.press("SELECT");
        game.waitScreen(18, 20000);
        // SELECT is pressed repeatedly because the play screen may need more than one press before
        // playState reaches 101.
        GameHarness.waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                game.press("SELECT");
                return game.get("playState").equals(101);
            }
        });
        game.press("SOFT2");
        game.waitScreen(15, 2000);
        assertNull(player());
        game.press("SELECT");
        game.waitScreen(18, 2000);
        assertEquals(Player.STARTED, player().getState());

        Display display = Display.getDisplay(game.midlet);
        Displayable canvas = display.getCurrent();
        // Setting a Form current hides the game canvas, and the game must then become suspended
        // and drop its player.
        display.setCurrent(new Form(""));
        GameHarness.waitUntil(2000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.TRUE.equals(game.get("suspended"));
            }
        });
        assertNull(player());
        display.setCurrent(canvas);
        game.waitScreen(15, 2000);
        // Calls pauseApp and startApp directly, as the platform would; two frames must then run.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        assertEquals(Boolean.TRUE, game.get("suspended"));
        MIDletBridge.getMIDletAccess(game.midlet).startApp();
        game.frames(2);

        game.press("DOWN", "SELECT");
        game.waitScreen(16, 2000);
        assertEquals("29 79", items());
        game.press("SOFT1");
        game.waitScreen(15, 2000);
        game.press("DOWN", "SELECT");
        assertEquals(98, game.get("dialogState"));
        game.press("LEFT", "SELECT");
        game.waitScreen(6, 10000);
        // After quitting, the menu returns with the cursor on 95, which appears only once a game
        // has been started.
        assertEquals(95, game.selectedItem());
    }

    @Test
    public void saveAndItsErasingAreReadAtTheNextBoot() throws Exception {
        toMenu(false);
        game.press("SELECT");
        game.waitScreen(18, 20000);
        game.close();
        toMenu(false, true);
        // The game started in the first boot makes 95 the first item on the next boot.
        assertEquals("95 64 72 75 78 83", items());
        game.press("DOWN", "DOWN", "DOWN", "DOWN", "SELECT");
        game.waitScreen(10, 2000);
        game.press("DOWN", "DOWN", "SELECT");
        // The third option brings up dialog 89, and confirming it erases the save, so the third
        // boot shows the list without 95.
        assertEquals(89, game.get("dialogState"));
        game.press("LEFT", "SELECT");
        game.close();
        toMenu(false, true);
        assertEquals("64 72 75 78 83", items());
    }
}
