import java.io.IOException;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Sets the phone up once per test JVM, starts the game as GameCanvas.run does, and steps it a
 * frame at a time: an update, then a draw into an off-screen Image.
 */
final class Phone {
    static GameCanvas canvas;
    static Image screen;

    static void start() throws IOException {
        // The emulator can start only once per JVM, so later calls return here.
        if(canvas != null) {
            return;
        }
        // A 240 by 400 device, the size the tests' tap coordinates assume.
        Headless.main(new String[] { "--resizableDevice", "240", "400" });
        screen = Image.createImage(240, 400);
        canvas = new GameCanvas();
        GameCanvas.start();
    }

    static void step(int frames) {
        for(int i = 0; i < frames; ++i) {
            // Every frame is 40 ms of game time, so a run does not depend on how fast the test
            // goes.
            GameCanvas.frameDelta = 40;
            GameCanvas.update();
            GameCanvas.draw(screen.getGraphics());
        }
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
    }
}
