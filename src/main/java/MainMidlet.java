/*
 * Runs the game as a MIDlet. The first start builds the canvas, starts the game and picks
 * full-screen mode by whether MIDlet-Icon is set. Every start shows that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public static MainMidlet instance = null;

    public static GameCanvas canvas = null;

    public MainMidlet() {
        instance = this;
    }

    public final void startApp() {
        // The canvas is built once, so resuming after pauseApp reuses it.
        if (canvas == null) {
            canvas = new GameCanvas();

            canvas.startGame();

            if (getAppProperty("MIDlet-Icon") != null) {
                canvas.setFullScreenMode(true);
            } else {
                canvas.setFullScreenMode(false);
            }
        }

        Display.getDisplay(instance).setCurrent(canvas);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
