/*
 * Starts the game: the first startApp builds the GameCanvas, hands GameCanvas the MIDlet, shows
 * the canvas and runs it on a new thread; later calls, such as after a pause, only show the same
 * canvas again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBRC3 extends MIDlet {
    static GameCanvas canvas = null;
    private static Display display;

    @Override // javax.microedition.midlet.MIDlet
    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (canvas == null) {
            canvas = new GameCanvas();
            GameCanvas.midlet = this;
            display.setCurrent(canvas);
            new Thread(canvas).start();
            return;
        }
        display.setCurrent(canvas);
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void pauseApp() {
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
