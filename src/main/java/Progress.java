/**
 * Game progress over the puzzle levels.
 */
final class Progress {
	/**
	 * True when every used level (eventTable rows whose type is not -1) has its cleared bit 4 set.
	 */
	static boolean isComplete() {
		// Row i of eventTable and levelFlags[i] describe the same level; an empty table counts as
		// complete.
		for (int i = 0; i < GameData.eventTable.length; i++) {
			if (GameData.eventTable[i][0] != -1 && (StageScreen.levelFlags[i] & 4) == 0) {
				return false;
			}
		}
		return true;
	}
}
