import javax.microedition.lcdui.Display;

/**
 * Drives the running game as a player would: raw key codes to the screen, then waits for frames.
 */
public final class Play {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameScreen screen() {
        return (GameScreen) Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** Waits until the game has painted the given number of frames. */
    public static void frames(int count) {
        for (int index = 0; index < count; index++) {
            int frame = GameScreen.sceneFrame;
            int scene = GameScreen.scene;
            long end = System.currentTimeMillis() + 2000;
            while (GameScreen.sceneFrame == frame && GameScreen.scene == scene) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("no frame painted");
                }
                sleep(5);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            throw new AssertionError(exception);
        }
    }

    public static void down(int key) {
        screen().keyPressed(key);
    }

    public static void up(int key) {
        screen().keyReleased(key);
    }

    /** Presses and lets go of a key, then gives the game two frames to answer. */
    public static void press(int key) {
        down(key);
        frames(1);
        up(key);
        frames(2);
    }

    /** Holds a key for the given number of frames. */
    public static void hold(int key, int count) {
        down(key);
        frames(count);
        up(key);
        frames(1);
    }

    /** Waits up to the given number of frames for a scene. */
    public static void awaitScene(int scene, int count) {
        for (int index = 0; index < count && GameScreen.scene != scene; index++) {
            frames(1);
        }
        if (GameScreen.scene != scene) {
            throw new AssertionError("scene " + GameScreen.scene + ", expected " + scene);
        }
    }

    /** From the splash: a key, the logos, the main menu. */
    public static void boot() {
        awaitScene(-2, 50);
        press(FIRE);
        awaitScene(1, 150);
    }

    /** Boots, starts a new game on the main menu's first item and waits for the level to run. */
    public static void newGame() {
        boot();
        press(FIRE);
        awaitScene(5, 200);
        frames(12);
    }

    /** Runs an action between frames, while the game loop is held. */
    public static void between(Runnable action) {
        GameScreen.paused = true;
        sleep(150);
        try {
            action.run();
        } finally {
            GameScreen.paused = false;
        }
    }
}
