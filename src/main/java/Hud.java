/**
 * State of the animated HUD element of the info screen and the HUD flags set when the canvas is
 * shown again. Mode 2 keeps the music from restarting on show; Overlay sets mode 4 for dialogs.
 */
final class Hud {
	static boolean visible;
	/**
	 * Static reference, so it is null until assigned.
	 */
	static Sprite sprite;
	static int mode;
	static boolean paused;
	static boolean dirty;
	static boolean redraw;
}
