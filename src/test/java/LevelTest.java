/*
 * These level tests run in name order inside one emulator JVM, so each test starts from whatever
 * scene the one before left. Play.freshLevel either starts a new game or restores level 0's
 * snapshot. Keys reach the game through Play. Game statics are changed only inside Play.between,
 * while the loop is held, so a frame never sees a half-made change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * A level's way in and out: loading, exits and the save slot, the win, knock-out and continue,
 * the pause menu, and the phone hiding the game.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /**
     * Walks from 24 px left of scene entry 4 and holds RIGHT until the scene changes. The key is
     * then released so it is not still down when the next scene starts.
     */
    private static void walkIntoTheExit() {
        Play.approach(4, 24);
        Play.down(Play.RIGHT);
        // The level is read before the exit is reached. From level 0 this waits up to 40 frames
        // for scene 4, the loading scene that test a watches; from level 4 on it waits for scene
        // 100.
        Play.awaitScene(GameScreen.level >= 4 ? 100 : 4, 40);
        Play.up(Play.RIGHT);
    }

    @Test
    public void a_loadingReachesFullAndTheLevelRuns() {
        // Boot only works because this test sorts first and the emulator is still on the splash.
        // FIRE on the main menu's starting selection then opens loading.
        Play.boot();
        Play.press(Play.FIRE);
        assertEquals(4, GameScreen.scene);
        int percent = 0;
        // loadingPercent is sampled once per frame for as long as the scene stays 4.
        while (GameScreen.scene == 4) {
            int now = ((Integer) Play.hidden("loadingPercent")).intValue();
            assertTrue("the bar never goes back", now >= percent);
            percent = now;
            Play.frames(1);
        }
        assertEquals(100, ((Integer) Play.hidden("loadingPercent")).intValue());
        assertEquals(5, GameScreen.scene);
        assertEquals(48, GameScreen.mapColumns);
        // Positions are map pixels shifted left by 8, so the start column 40 reads as 10240.
        assertEquals(40 << 8, GameScreen.player.posX);
        assertEquals(100, GameScreen.player.stats[0]);
    }

    @Test
    public void b_anExitLoadsTheNextLevelAndWritesTheSaveSlot() {
        Play.freshLevel();
        walkIntoTheExit();
        assertEquals(1, GameScreen.level);
        Play.awaitScene(5, 200);
        Play.between(new Runnable() {
            public void run() {
                // The slot value is first set to -1, so the 1 read back can only come from the
                // stored record.
                GameScreen.savedLevel = -1;
                GameScreen.loadProgress();
            }
        });
        assertEquals(1, GameScreen.savedLevel);
    }

    @Test
    public void c_theLastExitShowsTheWinScreen() {
        Play.freshLevel();
        Play.between(new Runnable() {
            public void run() {
                // The jump to level 4 runs while the loop is held, and the test then waits for its
                // loading to finish.
                GameScreen.loadLevel(4);
            }
        });
        Play.awaitScene(5, 200);
        walkIntoTheExit();
        assertEquals(100, GameScreen.scene);
        Play.awaitScene(1, 60);
    }

    @Test
    public void d_aKnockOutShowsTheContinueScreenWhoseConfirmRestartsTheLevel() {
        Play.freshLevel();
        Play.approach(3, 70);
        // Health is dropped to 5 after the player is placed 70 px from entry 3, so the next hit
        // from that entry knocks the player out.
        Play.between(new Runnable() {
            public void run() {
                GameScreen.player.stats[0] = 5;
            }
        });
        Play.awaitScene(9, 300);
        assertEquals(11, GameScreen.player.state);
        // FIRE on the continue screen must put back the start state: camera 0, health 100 and x
        // 40.
        Play.press(Play.FIRE);
        assertEquals(5, GameScreen.scene);
        assertEquals("the camera starts on the player", 0, GameScreen.cameraX);
        assertEquals(100, GameScreen.player.stats[0]);
        assertEquals(40 << 8, GameScreen.player.posX);
    }

    @Test
    public void e_pauseMenuContinuesShowsHelpAndLeavesThroughItsPrompt() {
        Play.freshLevel();
        Play.press(Play.LEFT_SOFT);
        assertEquals(7, GameScreen.scene);
        Play.press(Play.FIRE);
        assertEquals("continue", 5, GameScreen.scene);

        Play.press(Play.LEFT_SOFT);
        // From the first item, two DOWNs reach help. After help's back, one UP from the kept
        // selection reaches the item that opens prompt 99.
        Play.press(Play.DOWN);
        Play.press(Play.DOWN);
        Play.press(Play.FIRE);
        assertEquals("help", 2, GameScreen.scene);
        Play.press(Play.RIGHT_SOFT);
        assertEquals("help goes back to the pause menu", 7, GameScreen.scene);

        Play.press(Play.UP);
        Play.press(Play.FIRE);
        assertEquals(99, GameScreen.scene);
        Play.press(Play.RIGHT_SOFT);
        assertEquals("the prompt's back keeps the game", 7, GameScreen.scene);
        // The first FIRE reopens the prompt from the kept selection, and the second confirms it.
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals("its confirm leaves for the main menu", 1, GameScreen.scene);
    }

    @Test
    public void f_hidingPausesAndTheRightSoftKeyResumes() {
        Play.freshLevel();
        Play.screen().hideNotify();
        assertTrue(GameScreen.paused);
        // The frame counter is taken right after hiding. It must not move across 600 ms and a key
        // press.
        int frame = GameScreen.sceneFrame;
        Play.sleep(300);
        Play.screen().keyPressed(Play.LEFT);
        Play.sleep(300);
        assertEquals("nothing runs while paused", frame, GameScreen.sceneFrame);
        assertTrue(GameScreen.paused);
        // press waits for a painted frame and fails after two seconds if the loop stays paused, so
        // this press also proves that the loop restarted.
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertTrue(GameScreen.sceneFrame > frame);
        assertEquals(5, GameScreen.scene);
    }
}
