/*
 * These menu tests run in name order in one JVM. Test a must meet the splash before anything else
 * boots the game, and test z sorts last because it stops the game loop. The save helpers write or
 * delete record store "r" while the loop is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The screens before a level: splash, logos, main menu and the pages behind it.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Writes the given level as the stored save, just as the game's own save path does.
     */
    private static void saveLevel(final int level) {
        Play.between(new Runnable() {
            public void run() {
                GameScreen.savedLevel = level;
                GameScreen.saveProgress();
            }
        });
    }

    /**
     * Removes the whole "r" store, after which hasNoSaveGame reports true.
     */
    private static void deleteSave() {
        Play.between(new Runnable() {
            public void run() {
                GameScreen.deleteRms("r");
            }
        });
    }

    @Test
    public void a_startShowsTheSplashThenTheLogosThenTheMainMenu() {
        // The splash must still be showing 10 frames after it appears, because only a key moves it
        // on to the logos.
        Play.awaitScene(-2, 50);
        Play.frames(10);
        assertEquals("the splash waits for a key", -2, GameScreen.scene);
        Play.press(Play.FIRE);
        assertEquals(0, GameScreen.scene);
        assertNotNull(GameScreen.logoImage);
        Play.awaitScene(1, 150);
    }

    @Test
    public void b_mainMenuSelectionWrapsBothWays() {
        Play.mainMenu();
        // The menu has six items, 0 to 5. LEFT from 0 wraps to 5, and RIGHT from 5 wraps back to
        // 0.
        Play.select(0);
        Play.press(Play.LEFT);
        assertEquals(5, Play.selection());
        Play.press(Play.RIGHT);
        assertEquals(0, Play.selection());
        Play.press(Play.RIGHT);
        assertEquals(1, Play.selection());
    }

    @Test
    public void c_newGameAsksBeforeDeletingASave() {
        Play.mainMenu();
        deleteSave();
        Play.select(0);
        Play.press(Play.FIRE);
        assertEquals("without a save the game starts at once", 4, GameScreen.scene);
        assertEquals(0, GameScreen.level);

        Play.mainMenu();
        // No select follows, so FIRE depends on the selection still being item 0 after mainMenu
        // re-entered the menu.
        saveLevel(2);
        Play.press(Play.FIRE);
        assertTrue(GameScreen.menuConfirmNewGame);
        Play.press(Play.RIGHT_SOFT);
        assertFalse(GameScreen.menuConfirmNewGame);
        assertEquals(1, GameScreen.scene);
        assertFalse("back keeps the save", GameScreen.hasNoSaveGame());

        // The first FIRE asks again and the second confirms. Level 0 then loads with the save
        // gone.
        Play.press(Play.FIRE);
        Play.press(Play.FIRE);
        assertEquals(4, GameScreen.scene);
        assertEquals(0, GameScreen.level);
        assertTrue("confirm deletes the save", GameScreen.hasNoSaveGame());
    }

    @Test
    public void d_continueLoadsTheSavedLevelOrSaysThereIsNone() {
        Play.mainMenu();
        deleteSave();
        Play.select(1);
        Play.press(Play.FIRE);
        assertTrue(GameScreen.menuSaveGameNoRecord);
        assertEquals(1, GameScreen.scene);
        // LEFT only closes the notice. If it were taken as navigation, the selection would leave
        // item 1.
        Play.press(Play.LEFT);
        assertFalse("a key closes the notice", GameScreen.menuSaveGameNoRecord);
        assertEquals("the notice took the key", 1, Play.selection());

        // The selection stays on continue, so FIRE now reads the stored level 3 and loads it.
        saveLevel(3);
        Play.press(Play.FIRE);
        assertEquals(4, GameScreen.scene);
        assertEquals(3, GameScreen.level);
        Play.awaitScene(5, 200);
        assertEquals(3, GameScreen.level);
    }

    /**
     * Holding DOWN for 6 frames must make bgScrollY negative. Three frames of UP need only raise
     * it again, not bring it back to 0.
     */
    private static void scrollsAndGoesBack(int item, int scene, String[] text) {
        Play.mainMenu();
        Play.select(item);
        Play.press(Play.FIRE);
        assertEquals(scene, GameScreen.scene);
        assertTrue(text[0].length() > 40);
        Play.hold(Play.DOWN, 6);
        int scrolled = GameScreen.bgScrollY;
        assertTrue("down scrolls the text up", scrolled < 0);
        Play.hold(Play.UP, 3);
        assertTrue("up scrolls it back", GameScreen.bgScrollY > scrolled);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, GameScreen.scene);
    }

    @Test
    public void e_helpShowsItsTextScrollsAndGoesBack() {
        // Help is menu item 3 and opens scene 2.
        scrollsAndGoesBack(3, 2, GameScreen.helpText);
    }

    @Test
    public void f_aboutShowsItsTextScrollsAndGoesBack() {
        // About is menu item 4 and opens scene 3.
        scrollsAndGoesBack(4, 3, GameScreen.aboutText);
    }

    @Test
    public void g_moreGamesShowsItsPageUntilBack() {
        Play.mainMenu();
        Play.select(2);
        Play.press(Play.FIRE);
        assertEquals(30, GameScreen.scene);
        // Neither FIRE nor the left soft key leaves page 30; only the right soft key returns to
        // the menu.
        Play.press(Play.FIRE);
        Play.press(Play.LEFT_SOFT);
        assertEquals(30, GameScreen.scene);
        Play.press(Play.RIGHT_SOFT);
        assertEquals(1, GameScreen.scene);
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() {
        Play.mainMenu();
        Play.select(5);
        Play.press(Play.FIRE);
        assertEquals(16, GameScreen.scene);
        Play.press(Play.RIGHT_SOFT);
        assertEquals("back returns to the menu", 1, GameScreen.scene);
        assertTrue(GameScreen.running);
        // The selection is still on item 5, so FIRE reopens the exit prompt.
        Play.press(Play.FIRE);
        assertEquals(16, GameScreen.scene);
        // The key is only pressed down, because press would wait for frames that never come once
        // the loop has ended.
        Play.down(Play.LEFT_SOFT);
        // Polls for up to 100 × 20 ms, about two seconds, for the loop flag to drop.
        for (int wait = 0; wait < 100 && GameScreen.running; wait++) {
            Play.sleep(20);
        }
        assertFalse("confirm ends the game loop", GameScreen.running);
    }
}
