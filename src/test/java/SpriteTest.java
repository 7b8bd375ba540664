import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Plays animations and reads a collision layer the way the game calls Sprite. */
public class SpriteTest {

    /** Three empty frames; animation 0 shows 0, 1, 2 for 100, 50, 100 ms, animation 1 shows 2. */
    private static FrameImage data() {
        FrameImage data = new FrameImage();
        data.load(FrameImageTest.bytes(3, 0, 0, 0,
                0, 0,
                2, 3, 0, 100, 1, 50, 2, 100,
                1, 2, 30), 0);
        return data;
    }

    @Test
    public void playsOnceToTheEndAndKeepsTheLastFrame() {
        Sprite timer = new Sprite(data(), 4, 137);
        timer.setAnimation(0, 1);
        int updates = 0;
        while (!timer.isFinished()) {
            assertEquals(0, timer.getAnimation());
            // 40 ms per call against 250 ms in all.
            timer.update(40);
            updates++;
        }
        // 250 ms of steps at 40 ms a frame.
        assertEquals(7, updates);
        assertEquals(2, timer.getFrameIndex());
        // Time after the end does not move a one-shot animation off its last frame.
        timer.update(1000);
        assertEquals(2, timer.getFrameIndex());
        // A finished animation starts again when it is set again.
        timer.setAnimation(0, 1);
        assertFalse(timer.isFinished());
        assertEquals(0, timer.getFrameIndex());
    }

    @Test
    public void loopsForEverAndRestartsOnRequest() {
        Sprite sprite = new Sprite(data(), 0, 0);
        sprite.setAnimation(0, -1);
        // 120 ms is past frame 0's 100 ms and inside frame 1's 50 ms.
        sprite.update(120);
        assertEquals(1, sprite.getFrameIndex());
        // Setting the animation that is playing keeps it running; restart starts it over.
        sprite.setAnimation(0, -1);
        assertEquals(1, sprite.getFrameIndex());
        // A loop count of -1 never finishes, however long the update.
        sprite.update(10000);
        assertFalse(sprite.isFinished());
        // The third argument restarts the animation already playing.
        sprite.setAnimation(0, 1, true);
        assertEquals(0, sprite.getFrameIndex());
        sprite.setAnimation(1, -1);
        assertEquals(1, sprite.getAnimation());
        // Switching to another animation jumps at once to its first frame, 2.
        assertEquals(2, sprite.getFrameIndex());
    }

    @Test
    public void readsAndWritesTheCollisionLayer() {
        Sprite.setBounds(128, 134, 12, 12);
        // 3 x 2 tiles, 16-bit cells: 0 1 0 / 0 0 1.
        Sprite.configure(3, FrameImageTest.bytes(3, 2), FrameImageTest.bytes(0, 1, 0, 0, 0, 1), null, new FrameImage(), false, 16, 1, 1);
        assertEquals(3, Sprite.layerWidth(3));
        assertEquals(2, Sprite.layerHeight(3));
        // Three 12-pixel tiles across give 36; two down give 24.
        assertEquals(36, Sprite.layerPixelWidth(3));
        assertEquals(24, Sprite.layerPixelHeight(3));
        assertEquals(1, Sprite.tileAt(3, 1, 0));
        assertEquals(1, Sprite.tileAt(3, 2, 1));
        assertEquals(0, Sprite.tileAt(3, 0, 1));
        // setTile takes pixels: (5, 19) lies in tile (0, 1).
        Sprite.setTile(3, 5, 19, 100, -1);
        assertEquals(100, Sprite.tileAt(3, 0, 1));
        // Only the hit tile changes; its neighbour stays 0.
        assertEquals(0, Sprite.tileAt(3, 1, 1));
    }
}
