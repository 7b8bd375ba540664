import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for the maker's online portal library, which can't be had. It has only the
 * members the game calls. It answers online and portal present, so both portal menu entries
 * (72 and 75) show and open state 21; there it paints a plain screen, and the back key (platform
 * code 26) ends it.
 */
final class Platform {
	private static int width;
	private static int height;

	static void attach(MIDlet midlet, Canvas canvas, int w, int h) {
		width = w;
		height = h;
	}

	static boolean isOnline() {
		return true;
	}

	static boolean hasPortal() {
		return true;
	}

	static void openPortal() {
	}

	static void start(String title, int mode) {
	}

	static boolean handleKey(int key) {
		return key == 26;
	}

	static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, width, height);
	}

	static void setVisible(boolean visible) {
	}
}
