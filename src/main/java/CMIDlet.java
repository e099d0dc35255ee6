import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the phone creates this MIDlet, and startApp shows the one GameScreen.
 */
public final class CMIDlet extends MIDlet {
    public static CMIDlet instance;
    private GameScreen screen;

    public CMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause, so the screen is created only once.
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        GameScreen.running = false;
    }
}
