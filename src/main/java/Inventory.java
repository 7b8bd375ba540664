/**
 * Counters shown on the pause panel (Overlay.drawPause).
 */
final class Inventory {
	/**
	 * Static ints, so they all start at zero until assigned.
	 */
	static int lives;
	static int items;
	static int gold;
	static int gems;
}
