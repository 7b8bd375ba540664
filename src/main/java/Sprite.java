import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation instance: plays the animations of a FrameImage and draws its current frame onto
 * Game.graphics at its screen position.
 *
 * The static part is the tile-layer module. Layers 0..3 each hold a map of cells; a drawn layer
 * paints every cell as frame `cell` of its tile set (frames anchored at the tile's top-left
 * corner) into its buffer bufferImages[layer][0], which paintBackground copies to the screen. A
 * layer that is not drawn (the collision layer 3) only answers tileAt and setTile.
 *
 * Tile-map byte format (the arrays given to configure, as readBytes returns them):
 *   size:      width, height in tiles, each a little-endian unsigned short (4 bytes)
 *   cells:     width * height cells, row by row from the top-left; each cell is cellBits / 8
 *              bytes, little-endian unsigned. A drawn layer's cell is a frame of its tile set;
 *              the collision layer's cell is 0 for free ground, any other value blocks (100 is
 *              written by the game under a box).
 *   cellFlags: null, or one byte per cell in the same order: the FrameImage draw flags of the
 *              cell (bit 0 flips horizontally, bit 1 vertically).
 * Animation step durations must be at least 1 ms.
 */
final class Sprite {

    /** The data this instance draws from. */
    FrameImage frames;
    /** Bit 0 hides the instance. */
    int spriteFlags;
    /** Draw flags of the FrameImage: 1 flips horizontally. */
    int mirror;

    private int x;
    private int y;
    private int animation;
    private int step;
    /** Ms spent in the current step. */
    private int time;
    /** Plays left, -1 for ever. */
    private int loops = 1;
    private boolean finished;

    static Image[][] bufferImages;
    static Graphics[][] bufferGraphics;
    /** The row of the buffers that Game gives an image: the row of layer 0. */
    static int bufferIndex;

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;

    private static int[][] cells = new int[4][];
    private static byte[][] cellFlags = new byte[4][];
    private static FrameImage[] tilesets = new FrameImage[4];
    private static boolean[] drawn = new boolean[4];
    private static int[] widths = new int[4];
    private static int[] heights = new int[4];
    private static int[] speedX = new int[4];
    private static int[] speedY = new int[4];
    private static int[] scrollX = new int[4];
    private static int[] scrollY = new int[4];
    /** Tile at the buffer's top-left corner. */
    private static int[] originX = new int[4];
    private static int[] originY = new int[4];
    private static boolean[] dirty = new boolean[4];

    Sprite(FrameImage frames, int x, int y) {
        this.frames = frames;
        this.x = x;
        this.y = y;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Keeps an animation that is already playing and only takes the new loops. */
    void setAnimation(int anim, int loops) {
        setAnimation(anim, loops, false);
    }

    void setAnimation(int anim, int loops, boolean restart) {
        this.loops = loops;
        // The new loop count applies even when the animation keeps playing; a finished animation
        // always restarts from step 0.
        if (restart || anim != animation || finished) {
            animation = anim;
            step = 0;
            time = 0;
            finished = false;
        }
    }

    int getAnimation() {
        return animation;
    }

    /** The frame shown now. */
    int getFrameIndex() {
        return frames.animFrames[animation][step];
    }

    void setFrame(int step) {
        this.step = step;
        // The step is not range-checked; one past the animation's length fails in getFrameIndex
        // and update.
        time = 0;
    }

    boolean isFinished() {
        return finished;
    }

    /** A finished animation keeps its last step. */
    void update(int delta) {
        if (finished) {
            return;
        }
        int[] times = frames.animTimes[animation];
        time += delta;
        // Uses up whole steps while the delta outlasts them, so a long frame can skip steps. For
        // example, times {100, 200} with time 0 and delta 250 leave step 1 with time 150. A 0 ms
        // step never ends this loop.
        while (time >= times[step]) {
            time -= times[step];
            if (++step == times.length) {
                // Only a positive count runs out; -1 and also 0 repeat for ever. A finished
                // animation stays on its last step.
                if (loops > 0 && --loops == 0) {
                    step = times.length - 1;
                    finished = true;
                    return;
                }
                step = 0;
            }
        }
    }

    void draw() {
        if ((spriteFlags & 1) == 0) {
            frames.drawFrame(Game.graphics, getFrameIndex(), x, y, mirror);
        }
    }

    void animate() {
        update(Game.frameDelta);
        draw();
    }

    private static int readShort(byte[] data, int at) {
        // Little-endian unsigned: bytes 0x10, 0x01 give 272.
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    static void configure(int layer, byte[] size, byte[] cells, byte[] cellFlags, FrameImage tileset,
            boolean drawn, int cellBits, int speedX, int speedY) {
        // cellBits 8 gives 1 byte per cell and 16 gives 2; cells must hold at least width * height
        // * bytes bytes.
        int bytes = cellBits >> 3;
        widths[layer] = readShort(size, 0);
        heights[layer] = readShort(size, 2);
        int[] map = new int[widths[layer] * heights[layer]];
        for (int i = 0; i < map.length; i++) {
            for (int b = 0; b < bytes; b++) {
                // Byte b fills bits 8b..8b+7. With 4 bytes a high top byte makes the cell
                // negative.
                map[i] |= (cells[i * bytes + b] & 0xFF) << (b << 3);
            }
        }
        Sprite.cells[layer] = map;
        Sprite.cellFlags[layer] = cellFlags;
        tilesets[layer] = tileset;
        Sprite.drawn[layer] = drawn;
        Sprite.speedX[layer] = speedX;
        Sprite.speedY[layer] = speedY;
        // Scroll and origin are kept; dirty makes the next updateLayer redraw from the new map.
        dirty[layer] = true;
    }

    static void clearSlot(int layer) {
        // Sizes and dirty stay, so tileAt on a cleared layer throws NullPointerException.
        cells[layer] = null;
        cellFlags[layer] = null;
        tilesets[layer] = null;
        drawn[layer] = false;
    }

    static void setBounds(int viewWidth, int viewHeight, int tileWidth, int tileHeight) {
        Sprite.viewWidth = viewWidth;
        Sprite.viewHeight = viewHeight;
        Sprite.tileWidth = tileWidth;
        Sprite.tileHeight = tileHeight;
    }

    /** Width of the layer in pixels. */
    static int layerPixelWidth(int layer) {
        return widths[layer] * tileWidth;
    }

    /** Height of the layer in pixels. */
    static int layerPixelHeight(int layer) {
        return heights[layer] * tileHeight;
    }

    static int layerWidth(int layer) {
        return widths[layer];
    }

    static int layerHeight(int layer) {
        return heights[layer];
    }

    static int tileAt(int layer, int tileX, int tileY) {
        return cells[layer][tileY * widths[layer] + tileX];
    }

    /** x and y are in pixels; every caller passes -1 as extra, which leaves the cell flags. */
    static void setTile(int layer, int x, int y, int value, int extra) {
        // Pixels become a tile by integer division: with 12-pixel tiles, x 125 falls in column 10.
        cells[layer][y / tileHeight * widths[layer] + x / tileWidth] = value;
    }

    /** Draws a frame into the layer's buffer at world pixels; flags are sprite flags. */
    static void drawFrame(int layer, FrameImage data, int frame, int x, int y, int flags) {
        if ((flags & 1) == 0) {
            // The buffer's pixel 0,0 is world pixel originX * tileWidth, originY * tileHeight. The
            // frame is drawn unflipped and lasts until the layer is redrawn.
            data.drawFrame(bufferGraphics[layer][0], frame, x - originX[layer] * tileWidth,
                    y - originY[layer] * tileHeight, 0);
        }
    }

    static void setLayerScroll(int layer, int x, int y) {
        // Speed multiplies the given position; speed 0 pins the layer.
        scrollX[layer] = x * speedX[layer];
        scrollY[layer] = y * speedY[layer];
    }

    /** Redraws the buffer of a drawn layer once its top-left tile has moved or it was reset. */
    static void updateLayer(int layer) {
        if (!drawn[layer]) {
            return;
        }
        int left = scrollX[layer] / tileWidth;
        int top = scrollY[layer] / tileHeight;
        // Scrolling within a tile only moves the copy in paintBackground. The buffer is redrawn
        // only when the whole-tile origin changes or the layer was reset.
        if (!dirty[layer] && left == originX[layer] && top == originY[layer]) {
            return;
        }
        originX[layer] = left;
        originY[layer] = top;
        dirty[layer] = false;
        Graphics g = bufferGraphics[layer][0];
        Image buffer = bufferImages[layer][0];
        // Filled black first, so buffer area past the map's right or bottom edge stays black.
        g.setColor(0);
        g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        // Draws only the whole tiles that fit the buffer, from the origin tile, and never past the
        // map's edge.
        for (int ty = top; ty < top + buffer.getHeight() / tileHeight && ty < heights[layer]; ty++) {
            for (int tx = left; tx < left + buffer.getWidth() / tileWidth && tx < widths[layer]; tx++) {
                int i = ty * widths[layer] + tx;
                tilesets[layer].drawFrame(g, cells[layer][i], (tx - left) * tileWidth, (ty - top) * tileHeight,
                        cellFlags[layer] == null ? 0 : cellFlags[layer][i]);
            }
        }
    }

    static void resetLayer(int layer) {
        dirty[layer] = true;
    }

    /** Copies the view of the layer's buffer to x, y of g. */
    static void paintBackground(Graphics g, int x, int y, int layer) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect narrows the caller's clip to the view; the old clip is put back after the copy.
        g.clipRect(x, y, viewWidth, viewHeight);
        // Sub-tile offset: with 12-pixel tiles and scrollX 30 the origin is tile 2, so the buffer
        // goes to x + 24 - 30 = x - 6.
        g.drawImage(bufferImages[layer][0], x + originX[layer] * tileWidth - scrollX[layer],
                y + originY[layer] * tileHeight - scrollY[layer], Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Lends the buffer of a layer; freeImage / freeGraphics give it back. */
    static Image getCachedImage(int layer) {
        return bufferImages[layer][0];
    }

    static Graphics getCachedGraphics(int layer) {
        return bufferGraphics[layer][0];
    }

    /** The borrower has drawn over the buffer, so the layer is drawn again. */
    static void freeImage(int layer) {
        resetLayer(layer);
    }

    static void freeGraphics(int layer) {
        resetLayer(layer);
    }

    /** The buffers are kept (Game uses the image as its back buffer) and every layer is drawn again. */
    static void releaseImages() {
        for (int layer = 0; layer < 4; layer++) {
            resetLayer(layer);
        }
    }
}
