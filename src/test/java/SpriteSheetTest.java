import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    /**
     * One 2x1 module of colours 1 and 2, one frame holding it at the anchor, one animation, two
     * palettes of three 32-bit colours, and raw pixel indices.
     */
    private static final int[] SHEET = {
        0, 0, 0, 0, 0, 1, 1, 0,
        2, 1,
        1, 0, 0, 0, 0, 0, 0, 0,
        1, 0, 1, 0, 0, 0, 0, 0, 2, 1,
        1, 0, 0, 4, 0, 0, 0,
        1, 0, 1, 0, 0, 0,
        0x88, 0x88, 2, 3,
        0, 0, 0, 0, 0, 0, 0xff, 0xff, 0, 0xff, 0, 0xff,
        0, 0, 0, 0, 0xff, 0, 0, 0xff, 0xff, 0xff, 0xff, 0xff,
        0x02, 0x56, 2, 0, 1, 2
    };

    private static SpriteSheet sheet;
    private static Image image;

    @BeforeClass
    public static void setUp() throws Exception {
        Phone.start();
        byte[] data = new byte[SHEET.length];
        for(int i = 0; i < data.length; ++i) {
            data[i] = (byte)SHEET[i];
        }
        sheet = new SpriteSheet();
        sheet.parse(data, 0, 0, 0);
        image = Image.createImage(240, 400);
        GameCanvas.graphics = GameCanvas.screenGraphics = image.getGraphics();
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void aFrameIsDrawnInTheChosenPaletteAndMirroredByTheHorizontalFlip() {
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 10, 0);
        assertEquals(0xff0000, pixel(10, 10));
        assertEquals(0x00ff00, pixel(11, 10));
        sheet.selectPalette(1);
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 20, 0);
        assertEquals(0x0000ff, pixel(10, 20));
        assertEquals(0xffffff, pixel(11, 20));
        // decoded indices take the mirrored path: the frame lies left of the anchor, reversed
        sheet.selectPalette(0);
        sheet.decodeRange(0, -1);
        sheet.drawFrame(GameCanvas.graphics, 0, 10, 30, 1);
        assertEquals(0x00ff00, pixel(8, 30));
        assertEquals(0xff0000, pixel(9, 30));
    }
}
