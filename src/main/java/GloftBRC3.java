import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Only the first startApp creates the canvas and starts its thread. Later calls after a pause just
 * show the same canvas again, so no second game thread runs.
 */
public final class GloftBRC3 extends MIDlet {
    static GameCanvas mm = null;
    private static Display d;

    @Override // javax.microedition.midlet.MIDlet
    public final void startApp() {
        if (d == null) {
            d = Display.getDisplay(this);
        }
        if (mm == null) {
            mm = new GameCanvas();
            GameCanvas.midlet = this;
            d.setCurrent(mm);
            new Thread(mm).start();
            return;
        }
        d.setCurrent(mm);
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void pauseApp() {
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
