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
            // sceneFrame counts up as a paint starts; a little more lets that frame's update end,
            // so whatever the test does next lands in the pause before the following frame.
            sleep(10);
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

    /** Starts a new game from the main menu's first item and waits for the level to run. */
    public static void newGame() {
        mainMenu();
        select(0);
        press(FIRE);
        if (GameScreen.menuConfirmNewGame) {
            press(FIRE);
        }
        awaitScene(5, 200);
        frames(12);
    }

    /** The main menu: booted from the splash, or entered again from wherever the last test left. */
    public static void mainMenu() {
        if (GameScreen.scene == -2) {
            boot();
            return;
        }
        between(new Runnable() {
            public void run() {
                GameScreen.menuConfirmNewGame = false;
                GameScreen.menuSaveGameNoRecord = false;
                GameScreen.changeScene(1);
            }
        });
        frames(2);
    }

    /**
     * Level 0 just started: a new game the first time, then the level restarted from its
     * snapshot the way the continue screen does it.
     */
    public static void freshLevel() {
        if (GameScreen.scene != 5) {
            newGame();
            return;
        }
        between(new Runnable() {
            public void run() {
                GameScreen.restoreState();
                GameScreen.startScene();
                GameScreen.resetKeys();
            }
        });
        frames(3);
    }

    /** The first living object of a type in the pool, or null. */
    public static GameObject find(int type) {
        for (int index = GameScreen.activeHead; index >= 0; index = GameScreen.nextLink[index]) {
            if (GameScreen.objects[index].type == type && GameScreen.objects[index].checkFlag(0x80000008)) {
                return GameScreen.objects[index];
            }
        }
        return null;
    }

    /** Puts the player on the floor at map pixel x, facing the given way. */
    public static void teleport(final int x, final int direction) {
        between(new Runnable() {
            public void run() {
                GameScreen.player.posX = x << 8;
                GameScreen.player.setDir(direction);
            }
        });
        frames(2);
    }

    /** A private static of GameScreen, read the way a debugger would. */
    public static Object hidden(String name) {
        try {
            java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /** The main menu's selection. */
    public static int selection() {
        return ((byte[]) hidden("mainMenuState"))[0];
    }

    /** Moves the main menu's selection right until it reaches the item. */
    public static void select(int item) {
        for (int index = 0; index < 6 && selection() != item; index++) {
            press(RIGHT);
        }
    }

    /**
     * Brings scene entry {@code entry} into view: the player is put {@code gap} pixels left of
     * where the entry stands, facing it, and the object that spawns is returned.
     */
    public static GameObject approach(int entry, int gap) {
        teleport(GameScreen.objectData[GameScreen.objectOffsets[entry] + 3] - gap, 1);
        // The camera eases over, and the entry spawns once its rectangle is in view.
        for (int wait = 0; wait < 60 && GameScreen.objectHandles[entry] < 0; wait++) {
            frames(1);
        }
        return GameScreen.objects[GameScreen.objectHandles[entry]];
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
