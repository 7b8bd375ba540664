/*
 * Holds up to 25 sound clips as byte arrays with MIME types in static slots and plays one at a
 * time through a single MIDP Player. loadSound fills a slot through Game, and playSound releases
 * any current player before building a new one from a slot's bytes. allocate must run first, since
 * loadSound and unloadSound index the arrays without a null check.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer {

    private static byte[][] sounds = null;
    private static Player player = null;
    private static int pendingId = -1;
    private static String[] mimeTypes = null;
    /**
     * Starts at -2 and becomes -1 after release, so neither matches a real slot in playSound's
     * already-playing check.
     */
    private static int currentIndex = -2;

    static void allocate(int capacity) {
        mimeTypes = new String[25];
        sounds = new byte[25][];
    }

    static boolean isPlaying() {
        try {
            if (player == null) {
                return false;
            }
            // Only a player that is actually running (Player.STARTED)
            // counts as playing.
            if (player.getState() != Player.STARTED) {
                return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void loadSound(int index) {
        if (index < 0) return;
        // getString is called after readBytes, so the MIME type comes from whatever
        // Game.lastEntryType holds after that read.
        sounds[index] = Game.readBytes(index);
        mimeTypes[index] = Game.getString(Game.lastEntryType);
    }

    static boolean hasSound(int index) {
        if (index < 0) return false;
        if (sounds != null && index < sounds.length && sounds[index] != null) {
            return true;
        }
        return false;
    }

    static void unloadSound(int index) {
        if (index >= 0 && index < sounds.length) {
            mimeTypes[index] = null;
            sounds[index] = null;
        }
    }

    static void playSound(int ignored, int index, boolean repeat) {
        if (index >= 0) {
            try {
                if (sounds == null || sounds[index] == null || mimeTypes[index].compareTo("") == 0) return;
                // Asking again for the sound that is still running leaves it playing instead of
                // restarting it.
                if (player != null && currentIndex == index && player.getState() == Player.STARTED) return;
                release();
                pendingId = -1;
                player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), mimeTypes[index]);
                if (player != null) {
                    player.setLoopCount(repeat ? 100 : 1);
                    player.start();
                }
                currentIndex = index;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static final void stop() {
        release();
    }

    private static void release() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            // pendingId is only ever -1 in this class, so the player is closed and dropped and the
            // next playSound creates a fresh one.
            if (pendingId == -1) {
                player.close();
                player = null;
            }
            currentIndex = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
