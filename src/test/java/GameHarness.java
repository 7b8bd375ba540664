import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots the real MIDlet in this JVM without a window, joined the way MicroEmulator's
 * org.microemu.app.Headless joins it: a Common with a no-UI display, the stand-in phone
 * (stubs/device/device.xml), the MIDlet's descriptor (stubs/GloftARTW.jad) and an in-memory record
 * store. The game classes are loaded by the host's MIDlet class loader (which rewrites
 * getResourceAsStream and friends), so a fresh boot gets fresh statics and Game is read through
 * reflection on that loader. Keys go through the host's input method as the phone's buttons (by
 * their device.xml names: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9, ASTERISK, POUND). The
 * record store survives close(), so a second boot reads what the first saved.
 */
final class GameHarness {

    /**
     * Static so it outlives one harness: boot() clears it, reboot() hands it to the next MIDlet.
     */
    private static RecordStoreManager records;

    final MIDlet midlet;
    final Class<?> game;
    private final J2SEInputMethod input;

    private GameHarness(MIDlet midlet, J2SEInputMethod input) throws Exception {
        this.midlet = midlet;
        this.input = input;
        // Game must come from the MIDlet's own loader; the test's loader would give another class
        // with other statics.
        game = midlet.getClass().getClassLoader().loadClass("Game");
    }

    /** Boots with an empty record store. */
    static GameHarness boot() throws Exception {
        // A null store makes reboot() keep the new, empty one made by initParams.
        records = null;
        return reboot();
    }

    /** Boots again on the record store the previous boot left. */
    static GameHarness reboot() throws Exception {
        // Set before any AWT class loads, so no window or display is needed.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources resolve through the running MIDlet's class, so its loader finds them
                // under stubs.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Returning false means no platform request is carried out and the MIDlet need not
            // exit first.
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--classpath");
        // The trailing slash makes the URL class path entry a directory, not a jar.
        args.add("file:" + new java.io.File("stubs").getAbsolutePath() + "/");
        args.add("--propertiesjad");
        args.add("stubs/GloftARTW.jad");
        args.add("--device");
        args.add("device/device.xml");
        args.add("GloftARTW");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The first boot keeps the in-memory store from --rms memory; later boots put it back, so
        // saved records are read.
        if (records == null) {
            records = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(records);
        }
        // After close() the old MIDlet can still be current, so the wait is for a different
        // instance of GloftARTW.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        common.initMIDlet(true);
        final MIDlet[] m = new MIDlet[1];
        waitUntil(10000, new Callable<Boolean>() {
            public Boolean call() {
                m[0] = MIDletBridge.getCurrentMIDlet();
                return m[0] != null && m[0] != before && m[0].getClass().getName().equals("GloftARTW");
            }
        });
        return new GameHarness(m[0], (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod());
    }

    /** Presses and releases a phone button (device.xml name), a frame apart. */
    void press(String button) throws Exception {
        J2SEButton b = button(button);
        // The key is held two frames so the game loop sees it down at least once, and three more
        // after release keep the next press separate.
        input.buttonPressed(b, '\0');
        frames(2);
        input.buttonReleased(b, '\0');
        frames(3);
    }

    /** Presses the buttons one after another. */
    void press(String... buttons) throws Exception {
        for (String b : buttons) {
            press(b);
        }
    }

    private J2SEButton button(String name) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton b = (J2SEButton) o;
            if (b.getName().equals(name)) {
                return b;
            }
        }
        // An unknown name throws rather than pressing nothing.
        throw new IllegalArgumentException("no button " + name);
    }

    /** A static field of the named game class. */
    Object get(String className, String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        // Only static fields can be read; there is no instance to pass.
        return f.get(null);
    }

    Object get(String field) throws Exception {
        return get("Game", field);
    }

    /** Calls a static method of Game. */
    Object call(String method, Object... args) throws Exception {
        // The first method with that name and argument count is taken; overloads of equal arity
        // are not told apart.
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    int screen() throws Exception {
        return ((Integer) get("screenId")).intValue();
    }

    /** The id of the menu item under the cursor, or -1 when the cursor is on no row. */
    int selectedItem() throws Exception {
        int row = ((Integer) get("cursorIndex")).intValue() + ((Integer) get("scrollOffset")).intValue();
        // The row is cursor plus scroll; the same 28-bit mask as the menu list applies.
        return row < 0 ? -1 : ((int[]) get("menuItems"))[row] & 0x0FFFFFFF;
    }

    /** Waits for the game loop to count n more frames (or to have ended). */
    void frames(int n) throws Exception {
        final int start = ((Integer) get("frameCount")).intValue();
        final int target = n;
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int now = ((Integer) get("frameCount")).intValue();
                // A counter that went backwards or a null keyBuffer means the loop stopped, which
                // also ends the wait instead of timing out.
                return now - start >= target || now < start || get("keyBuffer") == null;
            }
        });
    }

    /** Waits until the screen is the given one and has run its first frame. */
    void waitScreen(final int id, long timeoutMs) throws Exception {
        waitUntil(timeoutMs, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == id;
            }
        });
        // One more frame, so the new screen has been drawn and read its input once.
        frames(1);
    }

    /** Boots and answers the sound prompt (yes = sound on), then waits for the title (screen 5). */
    static GameHarness toTitle(boolean soundOn) throws Exception {
        return answerSoundPrompt(boot(), soundOn);
    }

    /** The same on the record store the previous boot left. */
    static GameHarness rebootToTitle(boolean soundOn) throws Exception {
        return answerSoundPrompt(reboot(), soundOn);
    }

    private static GameHarness answerSoundPrompt(final GameHarness h, boolean soundOn) throws Exception {
        // Screen 3 is the sound prompt; keys only count once its dialog shows.
        h.waitScreen(3, 10000);
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Boolean) h.get("dialogShowing")).booleanValue();
            }
        });
        if (!soundOn) {
            // RIGHT moves the answer to no; SELECT alone takes yes.
            h.press("RIGHT");
        }
        h.press("SELECT");
        h.waitScreen(5, 20000);
        return h;
    }

    static void waitUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before the deadline, so a condition already true passes at
        // once; polling is every 10 ms.
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            Thread.sleep(10);
        }
    }

    /** Ends the MIDlet as its exit does (the run loop ends and calls notifyDestroyed) and waits for that. */
    void close() throws Exception {
        // requestExit goes through reflection because Game lives in the MIDlet's loader.
        call("requestExit");
        waitUntil(5000, new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
    }
}
