/**
 * State of the level in play; Game sets 2 when the canvas is shown again during play.
 */
final class Level {
	/**
	 * Static and never reset here: one value for the whole program, starting at 0.
	 */
	static int state;
}
