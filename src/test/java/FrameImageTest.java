import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Loads FrameImages from bytes in their documented format and draws them onto an Image. */
public class FrameImageTest {

    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLUE = 0xFF4080C0;
    private static final int RED = 0xFFC04020;

    /** MicroEmulator's lcdui needs a device before Image works (as org.microemu.app.Headless sets up). */
    @BeforeClass
    public static void setUpDevice() {
        // A one-element array lets the context return the display, which can only be made after
        // the context exists.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return FrameImageTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
    }

    /**
     * Writes little-endian shorts, as FrameImage.load and Sprite's tile maps read them; a colour is
     * given as two shorts (low, high).
     */
    static byte[] bytes(int... shorts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int s : shorts) {
            // Low byte first; a negative value such as -2 writes 0xFE, 0xFF.
            out.write(s & 0xFF);
            out.write((s >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private static int darker(int colour) {
        // Halves each channel and keeps alpha opaque: BLUE 0xFF4080C0 becomes 0xFF204060. The
        // tests expect it on a frame's edge pixels.
        return 0xFF000000 | ((colour >> 1) & 0x7F7F7F);
    }

    private static Image blank() {
        // White, so any pixel a draw misses still reads WHITE.
        Image image = Image.createImage(40, 40);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 40, 40);
        return image;
    }

    @Test
    public void drawsFramesWithAnchorFlipAndPalette() {
        FrameImage data = new FrameImage();
        data.load(bytes(7, 7, // 4 bytes before the offset
                2,                          // frames
                1, -2, -1, 5, 6, 1,         // frame 0: module x -2, y -1, 5x6, colour 1
                0,                          // frame 1: no module
                2, 2,                       // 2 palettes of 2 colours
                0, 0, BLUE & 0xFFFF, BLUE >>> 16,
                0, 0, RED & 0xFFFF, RED >>> 16,
                1, 2, 1, 100, 0, 200), 4);  // 1 animation: frame 1 for 100 ms, frame 0 for 200 ms
        assertArrayEquals(new int[] {1, 0}, data.animFrames[0]);
        assertArrayEquals(new int[] {100, 200}, data.animTimes[0]);

        Image image = blank();
        Graphics g = image.getGraphics();
        data.drawFrame(g, 0, 10, 10, 0);                // covers x 8..12, y 9..14
        assertEquals(darker(BLUE), pixel(image, 8, 9));
        assertEquals(BLUE, pixel(image, 10, 11));
        assertEquals(darker(BLUE), pixel(image, 12, 14));
        assertEquals(WHITE, pixel(image, 13, 11));
        assertEquals(WHITE, pixel(image, 10, 8));

        data.setPalette(1);
        data.drawAnimFrame(g, 0, 1, 30, 30, 3);       // both flips: x 27..31, y 25..30
        // Flipping mirrors the offsets: x starts at 30 + 2 - 5 = 27 and y at 30 + 1 - 6 = 25.
        assertEquals(RED, pixel(image, 28, 26));
        assertEquals(darker(RED), pixel(image, 27, 25));
        assertEquals(darker(RED), pixel(image, 31, 30));
        assertEquals(WHITE, pixel(image, 32, 28));
        assertEquals(WHITE, pixel(image, 28, 31));
        assertEquals(1, data.getPalette());

        // Bounding box right-aligned at x 20, top at y 30.
        data.drawFrameAligned(g, 0, 20, 30, 0, 0, 0, Graphics.TOP | Graphics.RIGHT);
        assertEquals(darker(RED), pixel(image, 15, 30));
        assertEquals(darker(RED), pixel(image, 19, 35));
        assertEquals(WHITE, pixel(image, 20, 32));

        // Transform 2 reverses each 3-wide row.
        assertArrayEquals(new int[] {3, 2, 1, 6, 5, 4}, FrameImage.applyTransform(new int[] {1, 2, 3, 4, 5, 6}, 3, 2, 2));
        // Transform 5 turns the rows 1 2 3 / 4 5 6 a quarter clockwise into 4 1 / 5 2 / 6 3.
        assertArrayEquals(new int[] {4, 1, 5, 2, 6, 3}, FrameImage.applyTransform(new int[] {1, 2, 3, 4, 5, 6}, 2, 3, 5));
    }

    @Test
    public void wrapsAndDrawsText() {
        FrameImage font = new FrameImage();
        font.load(bytes(2,
                1, 0, 0, 3, 5, 0,           // frame 0: glyph 'A', 3x5
                1, 0, 0, 4, 5, 0,           // frame 1: glyph 'B', 4x5
                1, 1, BLUE & 0xFFFF, BLUE >>> 16,
                0), 0);
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['A'] = 0;
        map['B'] = 1;
        font.setCharMap(map);
        assertEquals(5, font.getFontHeight());

        // A is 3 wide, B 4, a space 2 (half the font height): "AA B" is exactly 12.
        String text = "AA B\nBBB AB";
        short[] layout = font.wrapText(text, 12, 0);
        // wrapText's result is also kept in lastLayout.
        assertEquals(FrameImage.lastLayout, layout);
        short[] expected = {3, 5, 12, 9, 12, 11, 7};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("layout[" + i + "]", expected[i], layout[i]);
        }

        Image image = blank();
        Graphics g = image.getGraphics();
        font.setLineSpacing(1);
        font.drawWrappedText(g, text, layout, 20, 2, 1, 2, Graphics.TOP | Graphics.HCENTER);
        // Line 1 "BBB" is centred: x 14..25 at y 2..6; line 2 "AB": x 17..23 at y 8..12.
        assertEquals(darker(BLUE), pixel(image, 14, 2));
        assertEquals(BLUE, pixel(image, 15, 3));
        assertEquals(WHITE, pixel(image, 13, 3));
        assertEquals(darker(BLUE), pixel(image, 17, 8));
        assertEquals(darker(BLUE), pixel(image, 23, 12));
        assertEquals(WHITE, pixel(image, 24, 10));
        assertEquals(WHITE, pixel(image, 20, 14));

        // Only the first 4 characters from line 1 on: line 2 stays empty.
        image = blank();
        g = image.getGraphics();
        font.drawWrappedText(g, text, layout, 20, 2, 1, 2, Graphics.TOP | Graphics.HCENTER, 4);
        assertEquals(BLUE, pixel(image, 15, 3));
        assertEquals(WHITE, pixel(image, 18, 10));

        // One line placed by its bottom-right corner, drawn bold: x 23..30, y 25..29.
        font.setStyle(1);
        font.drawString(g, "AB", 30, 30, Graphics.BOTTOM | Graphics.RIGHT);
        assertEquals(darker(BLUE), pixel(image, 23, 25));
        assertEquals(darker(BLUE), pixel(image, 30, 29));
        assertEquals(WHITE, pixel(image, 22, 27));

        font.measureText("AB\nA");
        // The widest line, AB, is 3 + 4 = 7. The height is 5 + 1 + 5 = 11, with the line spacing 1
        // set above.
        assertEquals(7, FrameImage.lastTextWidth());
        assertEquals(11, FrameImage.measuredTextHeight());
    }
}
