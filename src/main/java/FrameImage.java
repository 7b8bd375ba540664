import javax.microedition.lcdui.Graphics;

/**
 * Sprite data: frames made of flat coloured modules, palettes and animations, loaded from bytes.
 * The same class is the bitmap font: a char map sends each character to a glyph frame.
 *
 * Byte format read by load(data, offset). Every value is a little-endian signed short (2 bytes),
 * except the colours, which are little-endian ints (4 bytes, 0xAARRGGBB):
 *
 *   frameCount
 *   per frame:      moduleCount, then per module: x, y, width, height, colour
 *                   x and y are relative to the point the frame is drawn at (its anchor);
 *                   colour is an index into the current palette.
 *   paletteCount, coloursPerPalette
 *   per palette:    coloursPerPalette colours (ints)
 *   animationCount
 *   per animation:  stepCount, then per step: frame, duration in ms
 *
 * A module is drawn as a filled rectangle in its colour with a 1 pixel border in the darker colour
 * (each channel halved). Flags of the draw calls: bit 0 flips horizontally and bit 1 vertically
 * around the anchor; other bits are ignored.
 *
 * Font use: glyph frames have their modules at x, y >= 0 (the anchor is the top-left corner of
 * the character cell). The char map gives map[c] = glyph frame of character c, or a negative value
 * for none; characters without a glyph (and the space) draw nothing and advance by the space
 * width. The font height is the lowest module bottom of all frames. A glyph advances by its right
 * edge plus the character spacing.
 *
 * Parts are palettes: bit n is set once part n is built (setPart) and cleared when it is released
 * (releasePart). Every palette of the data can be selected, built or not.
 */
final class FrameImage {

    /** The wrap buffer: [lineCount, end0, width0, end1, width1, ...]. wrapText returns it. */
    public static short[] lastLayout = new short[1000];

    /** Width and height of the text measured last by measureText. */
    private static int measuredWidth;
    private static int measuredHeight;

    /** Frame id of each step of each animation. */
    int[][] animFrames;
    /** Duration in ms of each step of each animation. */
    int[][] animTimes;

    /** Per frame: x, y, width, height, colour of each module, five shorts a module. */
    private short[][] modules;
    private int[][] palettes;
    private int palette;
    private int parts;

    /** Right edge of every frame, worked out on first use. */
    private int[] advances;

    private short[] charMap;
    private int fontHeight;
    private int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private int style;

    private static int readShort(byte[] data, int at) {
        // The low byte is masked and the high byte keeps its sign, so the bytes 0xFE 0xFF give -2.
        return (short) ((data[at] & 0xFF) | (data[at + 1] << 8));
    }

    public void load(byte[] data, int offset) {
        int at = offset;
        modules = new short[readShort(data, at)][];
        at += 2;
        for (int f = 0; f < modules.length; f++) {
            modules[f] = new short[readShort(data, at) * 5];
            at += 2;
            for (int i = 0; i < modules[f].length; i++) {
                modules[f][i] = (short) readShort(data, at);
                at += 2;
            }
            for (int i = 0; i < modules[f].length; i += 5) {
                // Taken over every frame, not only glyphs, and fontHeight is only ever raised
                // here.
                fontHeight = Math.max(fontHeight, modules[f][i + 1] + modules[f][i + 3]);
            }
        }
        // Both sizes are read before at moves on, so all palettes have the same length.
        palettes = new int[readShort(data, at)][readShort(data, at + 2)];
        at += 4;
        for (int p = 0; p < palettes.length; p++) {
            for (int i = 0; i < palettes[p].length; i++) {
                // The low half is masked so its sign does not spill into the high half.
                palettes[p][i] = (readShort(data, at) & 0xFFFF) | (readShort(data, at + 2) << 16);
                at += 4;
            }
        }
        animFrames = new int[readShort(data, at)][];
        animTimes = new int[animFrames.length][];
        at += 2;
        for (int a = 0; a < animFrames.length; a++) {
            animFrames[a] = new int[readShort(data, at)];
            animTimes[a] = new int[animFrames[a].length];
            at += 2;
            for (int s = 0; s < animFrames[a].length; s++) {
                animFrames[a][s] = readShort(data, at);
                animTimes[a][s] = readShort(data, at + 2);
                at += 4;
            }
        }
        // A font 12 pixels high gets a space width of 6.
        spaceWidth = fontHeight >> 1;
    }

    /**
     * Builds part (palette) part for the frames firstFrame..lastFrame (-1 = the last), from the
     * palette copyFrom (-1 = its own colours). Flat placeholder frames need no pre-rendering, so
     * only the part bit is kept.
     */
    public void setPart(int part, int firstFrame, int lastFrame, int copyFrom) {
        // int shifts use only the low 5 bits of the count, so part 32 sets the same bit as part 0.
        parts |= 1 << part;
    }

    /** Ends the building of parts. Flat placeholder frames keep nothing to drop. */
    public void build() {
    }

    public boolean hasPart(int part) {
        return (parts & 1 << part) != 0;
    }

    /** Releases part (palette) part; callers pass -1 as the second argument. */
    public void releasePart(int part, int copyFrom) {
        parts &= ~(1 << part);
    }

    public void dispose() {
        modules = null;
        palettes = null;
        animFrames = null;
        animTimes = null;
        advances = null;
        charMap = null;
    }

    /** Drops the cached glyph widths; they are worked out again on the next use. */
    public void clearCache() {
        advances = null;
    }

    /**
     * Returns a width x height copy of rgb transformed by a javax.microedition.lcdui.game.Sprite
     * transform: bit 2 swaps the axes (rgb is then height x width), then bit 1 mirrors the source
     * horizontally and bit 0 vertically.
     */
    public static int[] applyTransform(int[] rgb, int width, int height, int transform) {
        boolean swap = (transform & 4) != 0;
        int sourceWidth = swap ? height : width;
        int sourceHeight = swap ? width : height;
        int[] result = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sx = swap ? y : x;
                int sy = swap ? x : y;
                if ((transform & 2) != 0) {
                    // With bit 2 set, the axes are swapped before mirroring, so bit 1 mirrors what
                    // becomes the destination's vertical axis.
                    sx = sourceWidth - 1 - sx;
                }
                if ((transform & 1) != 0) {
                    sy = sourceHeight - 1 - sy;
                }
                result[y * width + x] = rgb[sy * sourceWidth + sx];
            }
        }
        return result;
    }

    /** Draws module m (its index in the frame) with its position taken from the anchor x,y. */
    private void drawModule(Graphics g, int frame, int m, int x, int y, int flags) {
        short[] list = modules[frame];
        int i = m * 5;
        int w = list[i + 2];
        int h = list[i + 3];
        // The module is mirrored about the anchor. x = 2, w = 4 spans anchor-6 to anchor-2.
        int left = (flags & 1) != 0 ? x - list[i] - w : x + list[i];
        int top = (flags & 2) != 0 ? y - list[i + 1] - h : y + list[i + 1];
        int colour = palettes[palette][list[i + 4]];
        // The caller's colour is restored afterwards, so drawing a frame leaves the Graphics state
        // as it was.
        int saved = g.getColor();
        g.setColor(colour);
        g.fillRect(left, top, w, h);
        // Each channel is halved. The mask drops the bits shifted across channel boundaries and
        // the alpha: 0xFF8040 gives 0x7F4020.
        g.setColor((colour >> 1) & 0x7F7F7F);
        // drawRect covers w+1 by h+1 pixels, so w-1 keeps the border inside the filled area.
        g.drawRect(left, top, w - 1, h - 1);
        g.setColor(saved);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        for (int m = 0; m < modules[frame].length / 5; m++) {
            drawModule(g, frame, m, x, y, flags);
        }
    }

    public void paintModule(Graphics g, int frame, int module, int x, int y, int flags) {
        drawModule(g, frame, module, x, y, flags);
    }

    /** Draws frame step of animation anim. */
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawFrame(g, animFrames[anim][step], x, y, flags);
    }

    /**
     * Draws the frame with its bounding box placed at x+offsetX, y+offsetY by a Graphics anchor
     * (for example TOP|RIGHT for right-aligned digits).
     */
    public void drawFrameAligned(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY, int anchor) {
        short[] list = modules[frame];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < list.length; i += 5) {
            minX = Math.min(minX, list[i]);
            minY = Math.min(minY, list[i + 1]);
            maxX = Math.max(maxX, list[i] + list[i + 2]);
            maxY = Math.max(maxY, list[i + 1] + list[i + 3]);
        }
        int left = alignX(x + offsetX, maxX - minX, anchor);
        int top = alignY(y + offsetY, maxY - minY, anchor);
        // A flipped frame's modules extend back from the anchor, so the anchor moves to the far
        // edge to keep the box at left and top.
        drawFrame(g, frame, (flags & 1) != 0 ? left + maxX : left - minX, (flags & 2) != 0 ? top + maxY : top - minY, flags);
    }

    public void setPalette(int palette) {
        this.palette = palette;
    }

    public int getPalette() {
        return palette;
    }

    public void resetPalette() {
        palette = 0;
    }

    // ---- Text ----

    public void setCharMap(short[] map) {
        charMap = map;
    }

    public void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    /** Line spacing back to 0 and the space width back to half the font height. */
    public void resetSpacing() {
        lineSpacing = 0;
        spaceWidth = fontHeight >> 1;
    }

    public void setCharSpacing(int spacing) {
        charSpacing = spacing;
    }

    public int getCharSpacing() {
        return charSpacing;
    }

    public void resetCharSpacing() {
        charSpacing = 0;
    }

    public void setSpaceWidth(int width) {
        spaceWidth = width;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    /** 0 = plain; 1 = bold: every glyph is drawn a second time one pixel to the right. */
    public void setStyle(int style) {
        this.style = style;
    }

    private static int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (width >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    private static int alignY(int y, int height, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        return y;
    }

    private int glyph(char c) {
        // Characters past the end of the map have no glyph.
        return c < charMap.length ? charMap[c] : -1;
    }

    private int charWidth(char c) {
        if (c == '\n') {
            return 0;
        }
        int frame = glyph(c);
        if (frame < 0) {
            return spaceWidth;
        }
        // Worked out for every frame, not only glyphs. A frame whose modules all end left of its
        // anchor advances 0.
        if (advances == null) {
            advances = new int[modules.length];
            for (int f = 0; f < modules.length; f++) {
                for (int i = 0; i < modules[f].length; i += 5) {
                    advances[f] = Math.max(advances[f], modules[f][i] + modules[f][i + 2]);
                }
            }
        }
        return advances[frame];
    }

    /** Width in pixels of the characters from..to-1, with the character spacing between them. */
    private int textWidth(String s, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += charWidth(s.charAt(i)) + charSpacing;
        }
        // The spacing after the last character is removed: widths 5 and 6 with spacing 1 give 12.
        return to > from ? width - charSpacing : 0;
    }

    /** Draws the characters from..to-1 with the top-left corner of the first at x,y. */
    private void drawChars(Graphics g, String s, int from, int to, int x, int y) {
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            int frame = glyph(c);
            if (frame >= 0) {
                drawFrame(g, frame, x, y, 0);
                // Bold adds no width; the advance stays the same.
                if (style == 1) {
                    drawFrame(g, frame, x + 1, y, 0);
                }
            }
            // Characters with no glyph still advance by the space width.
            x += charWidth(c) + charSpacing;
        }
    }

    /** Draws one line of text placed by a Graphics anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int length = s.length();
        drawChars(g, s, 0, length, alignX(x, textWidth(s, 0, length), anchor), alignY(y, fontHeight, anchor));
    }

    /**
     * Measures a text whose lines are split at '\n' only; lastTextWidth() gives the widest line
     * and measuredTextHeight() the height of all lines with the line spacing between them.
     */
    public void measureText(String text) {
        int lines = 1;
        int start = 0;
        measuredWidth = 0;
        // i == length acts as the end of the last line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                measuredWidth = Math.max(measuredWidth, textWidth(text, start, i));
                if (i < text.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        // Three lines with a font height of 10 and a spacing of 2 give 3 * 12 - 2 = 34.
        measuredHeight = lines * (fontHeight + lineSpacing) - lineSpacing;
    }

    public static int lastTextWidth() {
        return measuredWidth;
    }

    /** The height of the text measured last by measureText. */
    public static int measuredTextHeight() {
        return measuredHeight;
    }

    /**
     * Wraps text at spaces and '\n' so that no line is wider than maxWidth (a single word wider
     * than that keeps its own line). Returns lastLayout: [lineCount, end0, width0, ...], where end
     * is the offset just after the line's last character (its ending space or '\n' included) and
     * width excludes that ending.
     */
    public short[] wrapText(String text, int maxWidth, int unused) {
        int count = 0;
        int start = 0;
        int space = -1;
        int length = text.length();
        for (int i = 0; i <= length; i++) {
            // A '\n' appended at the end flushes the last line.
            char c = i < length ? text.charAt(i) : '\n';
            if (c == ' ') {
                space = i;
            } else if (c != '\n') {
                // A line is broken only at a space already seen on it. The current character is
                // included in the check, and the word that overflows moves to the next line.
                if (space >= 0 && textWidth(text, start, i + 1) > maxWidth) {
                    // lastLayout holds 1000 shorts, so at most 499 lines fit.
                    lastLayout[count * 2 + 1] = (short) (space + 1);
                    lastLayout[count * 2 + 2] = (short) textWidth(text, start, space);
                    count++;
                    start = space + 1;
                    space = -1;
                }
            } else if (i < length || start < length || count == 0) {
                // The min keeps the end of the appended line within the text.
                lastLayout[count * 2 + 1] = (short) Math.min(i + 1, length);
                lastLayout[count * 2 + 2] = (short) textWidth(text, start, i);
                count++;
                start = i + 1;
                space = -1;
            }
        }
        lastLayout[0] = (short) count;
        return lastLayout;
    }

    public void drawWrappedText(Graphics g, String s, short[] layout, int x, int y, int firstLine, int lineCount, int anchor) {
        drawWrappedText(g, s, layout, x, y, firstLine, lineCount, anchor, s.length());
    }

    /**
     * Draws lines firstLine..firstLine+lineCount-1 of a wrapText layout. HCENTER and RIGHT place
     * each line; VCENTER and BOTTOM place the whole block. Only the first charLimit characters
     * from the start of firstLine are drawn.
     */
    public void drawWrappedText(Graphics g, String s, short[] layout, int x, int y, int firstLine, int lineCount, int anchor, int charLimit) {
        int last = Math.min(firstLine + lineCount, layout[0]);
        int pitch = fontHeight + lineSpacing;
        // Block height is the lines' pitch minus the spacing after the last line.
        int top = alignY(y, (last - firstLine) * pitch - lineSpacing, anchor);
        // A line starts where the one before it ended.
        int start = firstLine > 0 ? layout[firstLine * 2 - 1] : 0;
        for (int line = firstLine; line < last; line++) {
            int end = layout[line * 2 + 1];
            drawChars(g, s, start, Math.min(end, start + charLimit), alignX(x, layout[line * 2 + 2], anchor), top);
            // Once charLimit runs out, start + charLimit is no longer past start, so the lines
            // after it draw nothing.
            charLimit -= end - start;
            start = end;
            top += pitch;
        }
    }
}
