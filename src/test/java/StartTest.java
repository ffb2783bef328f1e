import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet headless through MicroEmulator, as the phone runs it. The emulator loads the
 * MIDlet's classes with its own class loader, so they are reached by reflection.
 */
public class StartTest {
    /**
     * A raw Class, loaded through the emulator's class loader.
     */
    private Class game;

    private Object get(String name) throws Exception {
        Field field = this.game.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void startLoadsThePacksAndShowsTheMenuAndExitEndsTheMIDlet() throws Exception {
        Headless.main(new String[] { "--resizableDevice", "240", "400", "GloftBRC3" });
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet.getClass().getClassLoader();
        this.game = loader.loadClass("GameCanvas");
        // The MIDlet starts on the emulator's own thread; this waits up to 10 seconds, 100 times
        // 100 ms, for the menu.
        for(int i = 0; i < 100 && !Integer.valueOf(1).equals(this.get("currentScreen")); ++i) {
            Thread.sleep(100);
        }
        assertEquals(1, this.get("currentScreen"));
        Object[] sprites = (Object[])this.get("sprites");
        Class sheet = loader.loadClass("SpriteSheet");
        Field palettes = sheet.getDeclaredField("paletteCount");
        palettes.setAccessible(true);
        // the pixel data comes last in a sheet, so its presence shows the whole entry was parsed
        Field pixels = sheet.getDeclaredField("packedPixels");
        pixels.setAccessible(true);
        // These are the counts MakePacks writes: 55 sheets, each with 8 palettes and 6 pixel
        // bytes.
        for(int i = 0; i < 55; ++i) {
            assertEquals(8, palettes.getInt(sprites[i]));
            assertEquals(6, ((byte[])pixels.get(sprites[i])).length);
        }
        Method sin = loader.loadClass("FixedPointUtil").getDeclaredMethod("sinFixed", int.class);
        sin.setAccessible(true);
        // 128 << 12 is a quarter of the 512-step turn, so the sine is 4096.
        assertEquals(4096, sin.invoke(null, 128 << 12));
        // Exit, the row below the eight rounds
        Field canvas = midlet.getClass().getDeclaredField("canvas");
        canvas.setAccessible(true);
        Method press = this.game.getDeclaredMethod("pointerPressed", int.class, int.class);
        press.setAccessible(true);
        // The middle of row 8 is 30 + 288 + 17 = 335.
        press.invoke(canvas.get(null), 120, 30 + 8 * 36 + 17);
        assertEquals(0, this.get("currentScreen"));
        // Exit ends this MIDlet, so the emulator no longer reports it as current.
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
