import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    /**
     * One 4x2 module, one frame holding it at the anchor, one animation, and two palettes of
     * four 32-bit colours: transparent, red, green, blue; then transparent, blue, red, green.
     */
    private static final int[] HEAD = {
        0, 0, 0, 0, 0, 1, 1, 0,
        4, 2,
        1, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 1, 0, 0, 0, 0, 0, 4, 2,
        1, 0, 0, 4, 0, 0, 0,
        1, 0, 1, 0, 0, 0,
        0x88, 0x88, 2, 4,
        0, 0, 0, 0, 0, 0, 0xff, 0xff, 0, 0xff, 0, 0xff, 0xff, 0, 0, 0xff,
        0, 0, 0, 0, 0xff, 0, 0, 0xff, 0, 0, 0xff, 0xff, 0, 0xff, 0, 0xff
    };
    // the module's colour indices, row by row
    private static final int[] MODULE = { 1, 1, 2, 3, 0, 3, 2, 1 };
    // MicroEmulator's drawRGB writes a transparent pixel without blending, and an Image keeps no
    // alpha, so colour 0 reads back black
    private static final int[] COLORS = { 0xff000000, 0xffff0000, 0xff00ff00, 0xff0000ff };
    /**
     * After the two encoding values the block is MODULE itself, one index per byte.
     */
    private static final int[] RAW = { 0x02, 0x56, 1, 1, 2, 3, 0, 3, 2, 1 };

    private static Image image;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
        image = Image.createImage(240, 400);
        // Both graphics fields point at the test image, so draws land where pixel reads.
        GameCanvas.graphics = GameCanvas.screenGraphics = image.getGraphics();
    }

    private static SpriteSheet sheet(int[] pixels) {
        return sheet(HEAD, pixels);
    }

    /**
     * A sheet of the given head with the given encoding and pixel block.
     */
    private static SpriteSheet sheet(int[] head, int[] pixels) {
        // Two bytes more than head and pixels, for the block's length.
        byte[] data = new byte[head.length + pixels.length + 2];
        for(int i = 0; i < head.length; ++i) {
            data[i] = (byte)head[i];
        }
        // The first two values, the encoding, are copied as they are.
        data[head.length] = (byte)pixels[0];
        data[head.length + 1] = (byte)pixels[1];
        // Only the length's low byte is written and the high one stays 0, so a pixel block must
        // stay under 256 bytes.
        data[head.length + 2] = (byte)(pixels.length - 2);
        for(int i = 2; i < pixels.length; ++i) {
            data[head.length + 2 + i] = (byte)pixels[i];
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.parse(data, 0, 0, 0);
        return sheet;
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /**
     * Draws the frame at 10,10 on a cleared white patch.
     */
    private static void drawOnClearedPatch(SpriteSheet sheet, int flip) {
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(0, 0, 40, 40);
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 10, flip);
    }

    /**
     * Draws the frame on a cleared patch and checks it against a module of two rows in the given
     * colours.
     */
    private static void assertDrawn(SpriteSheet sheet, int[] module, int[] colors, int flip) {
        drawOnClearedPatch(sheet, flip);
        int width = module.length / 2;
        for(int i = 0; i < module.length; ++i) {
            // Mirrored, column c lands at x 9 - c, left of the anchor, so a width of 4 covers x 6
            // to 9.
            int x = flip == 1 ? 9 - i % width : 10 + i % width;
            assertEquals(colors[module[i]], pixel(x, 10 + i / width));
        }
    }

    @Test
    public void aFrameIsDrawnInTheChosenPaletteAndMirroredByTheHorizontalFlip() {
        SpriteSheet sheet = sheet(RAW);
        assertDrawn(sheet, MODULE, COLORS, 0);
        sheet.selectPalette(1);
        int[] second = { 0xff000000, 0xff0000ff, 0xffff0000, 0xff00ff00 };
        assertDrawn(sheet, MODULE, second, 0);
        // decoded indices take the mirrored path: the frame lies left of the anchor, reversed
        sheet.selectPalette(0);
        sheet.decodeRange(0, -1);
        assertDrawn(sheet, MODULE, COLORS, 1);
        // palette 0 alone is cached as ARGB, so palette 1 is still drawn from the indices
        sheet.cacheArgb(0, 0, -1);
        sheet.selectPalette(1);
        assertDrawn(sheet, MODULE, second, 0);
        // a cached frame of odd width keeps its middle column when mirrored
        int[] head = HEAD.clone();
        head[8] = head[26] = 3;
        SpriteSheet odd = sheet(head, new int[] { 0x02, 0x56, 1, 2, 3, 3, 2, 1 });
        odd.decodeRange(0, -1);
        odd.cacheArgb(0, 0, -1);
        // Cleared so that no earlier frame's pixels can fill a missing middle column.
        Arrays.fill(GameCanvas.pixelBuffer, 0);
        // At width 3 mirrored, columns 0, 1 and 2 land at x 9, 8 and 7.
        assertDrawn(odd, new int[] { 1, 2, 3, 3, 2, 1 }, COLORS, 1);
    }

    @Test
    public void aSheetOf256ColoursIsDrawnScaledAndRemappedThroughItsSecondPaletteSet() {
        // one palette of 256 colours, colour c blue c, then a second set: a remap table of 256
        // entries that turns index c into 255 - c
        int[] head = Arrays.copyOf(HEAD, 46 + 1024 + 2 + 1024);
        Arrays.fill(head, 43, head.length, 0);
        head[5] = 0x41;
        head[43] = 2;
        head[44] = 1;
        head[1070] = 1;
        for(int c = 0; c < 256; ++c) {
            // Colour c has blue byte c first and alpha last, and is opaque except for colour 0;
            // index 200 draws as 0xff0000c8.
            head[46 + 4 * c] = c;
            head[49 + 4 * c] = c == 0 ? 0 : 0xff;
            head[1072 + 4 * c] = 255 - c;
        }
        SpriteSheet sheet = sheet(head, new int[] { 0x02, 0x56, 200, 1, 130, 3, 0, 3, 2, 1 });
        sheet.decodeRange(0, -1);
        sheet.setScale(2048, 2048);
        // half size: source columns 0 and 2 of the first row
        drawOnClearedPatch(sheet, 0);
        // Indices 200 and 130 give blue 0xc8 and 0x82.
        assertEquals(0xff0000c8, pixel(10, 10));
        assertEquals(0xff000082, pixel(11, 10));
        sheet.remapPalette();
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 10, 0);
        // Remapped, 255 - 200 = 55 is 0x37 and 255 - 130 = 125 is 0x7d.
        assertEquals(0xff000037, pixel(10, 10));
        assertEquals(0xff00007d, pixel(11, 10));
    }

    @Test
    public void everyPixelEncodingGivesTheSameFrameDecodedOrNot() {
        int[][] encodings = {
            RAW,
            // runs: a byte above 127 repeats the next index
            { 0xf1, 0x27, 0x82, 1, 2, 3, 0, 3, 2, 1 },
            // index in the low two bits, run length less one above them
            { 0xf0, 0x64, 5, 2, 3, 0, 3, 2, 1 },
            // 4-bit and 2-bit indices, high bits first
            { 0x00, 0x16, 0x11, 0x23, 0x03, 0x21 },
            { 0x00, 0x04, 0x5b, 0x39 }
        };
        for(int i = 0; i < encodings.length; ++i) {
            SpriteSheet sheet = sheet(encodings[i]);
            // Each encoding is checked both from its packed form and after decoding.
            assertDrawn(sheet, MODULE, COLORS, 0);
            sheet.decodeRange(0, -1);
            assertDrawn(sheet, MODULE, COLORS, 0);
        }
        // One byte of 1-bit indices, high bit first: 0xb2 is 10110010, the module below.
        SpriteSheet bits = sheet(new int[] { 0x00, 0x02, 0xb2 });
        int[] module = { 1, 0, 1, 1, 0, 0, 1, 0 };
        assertDrawn(bits, module, COLORS, 0);
        bits.decodeRange(0, -1);
        assertDrawn(bits, module, COLORS, 0);
    }

    @Test
    public void aScaledFrameOfADecodedSheetIsResampled() {
        SpriteSheet sheet = sheet(RAW);
        sheet.decodeRange(0, -1);
        sheet.setScale(2048, 2048);
        drawOnClearedPatch(sheet, 0);
        // half size: source columns 0 and 2 of the first row
        assertEquals(0xffff0000, pixel(10, 10));
        assertEquals(0xff00ff00, pixel(11, 10));
        // Half size leaves a 2 by 1 frame, so the pixel beside it and the row below stay white.
        assertEquals(0xffffffff, pixel(12, 10));
        assertEquals(0xffffffff, pixel(10, 11));
        // at scale 0 a blank placeholder stands in for the frame
        sheet.setScale(0, 0);
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 10, 0);
        assertEquals(0xffffffff, pixel(10, 10));
        // building the composite turns palette 0 opaque for a moment; the frame still gets the
        // alpha that was set
        sheet.setAlpha(128);
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 10, 0);
        sheet.cacheArgb(0, 0, -1);
        // Alpha sits in the top byte, and >>> reads it unsigned.
        assertEquals(128, sheet.argbCache[0][0][0] >>> 24);
    }
}
