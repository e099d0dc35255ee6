/*
 * Rules of GameScreen checked by direct calls: the key queue and double taps, the camera clamp and
 * tile masks, the object pool's two linked lists, and the save record. Each test first reaches a
 * known scene, then runs its calls inside Play.between while the loop is held. Changed statics
 * such as map size and camera are put back, so later frames keep working.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameScreen's rules that the jobs rest on, run between frames while the game loop is held.
 */
@RunWith(EmulatorRunner.class)
public class ScreenRulesTest {

    @Test
    public void keyQueueHoldsFiveStatesAndADoubleTapNeedsTwoQuickPresses() {
        Play.mainMenu();
        Play.between(new Runnable() {
            public void run() {
                GameScreen.resetKeys();
                // The queue takes five states, and a sixth is refused. Polling returns them first
                // in, first out.
                for (int keys = 1; keys <= 5; keys++) {
                    assertTrue(GameScreen.queueKeys(keys));
                }
                assertFalse("a full queue drops the state", GameScreen.queueKeys(6));
                for (int keys = 1; keys <= 5; keys++) {
                    assertEquals(keys, GameScreen.pollKeys());
                }
                // With the queue empty, pollKeys falls back to keysDown.
                GameScreen.keysDown = 16;
                assertEquals("an empty queue gives the held keys", 16, GameScreen.pollKeys());

                GameScreen.resetKeys();
                // Press, release, press on three updates in a row is a double tap. A further
                // release and press start the count over.
                tap(8);
                GameScreen.updateKeys();
                GameScreen.keysDown = 8;
                GameScreen.updateKeys();
                assertTrue(GameScreen.isKeyDoubleTapped(8));
                tap(0);
                tap(8);
                assertFalse("a third press starts again", GameScreen.isKeyDoubleTapped(8));

                GameScreen.resetKeys();
                // Four release updates between the presses make the second press too slow for a
                // double tap.
                tap(8);
                for (int frame = 0; frame < 4; frame++) {
                    tap(0);
                }
                tap(8);
                assertFalse("a slow second press is no double tap", GameScreen.isKeyDoubleTapped(8));
                // A press of a different key, 4, does not count toward key 8's double tap.
                tap(4);
                assertFalse("another key is no double tap", GameScreen.isKeyDoubleTapped(8));
                // The queue and tap state are cleared again, so the resumed loop sees no keys from
                // this test.
                GameScreen.resetKeys();
            }
        });
    }

    /**
     * One update with the given keys held. keysDown is then cleared, so the next update sees a
     * release unless the test sets keys again.
     */
    private static void tap(int keys) {
        GameScreen.keysDown = keys;
        GameScreen.updateKeys();
        GameScreen.keysDown = 0;
    }

    @Test
    public void cameraStaysOnTheMapAndTileMasksCoverTheirCells() {
        Play.freshLevel();
        Play.between(new Runnable() {
            public void run() {
                // A target far past the map clamps the camera to the map size minus 129 and minus
                // 161. A negative target clamps to 0.
                GameScreen.setCameraTarget(5000, 5000);
                GameScreen.updateCamera(false);
                assertEquals(GameScreen.mapWidthPx - 129, GameScreen.cameraX);
                assertEquals(GameScreen.mapHeightPx - 161, GameScreen.cameraY);
                GameScreen.setCameraTarget(-50, 0);
                GameScreen.updateCamera(false);
                assertEquals(0, GameScreen.cameraX);
                assertEquals(0, GameScreen.cameraY);
                // The view rectangle is the 128 × 160 screen.
                assertEquals(128, GameScreen.cameraRect[2]);
                assertEquals(160, GameScreen.cameraRect[3]);

                int width = GameScreen.mapWidthPx;
                int height = GameScreen.mapHeightPx;
                // buildTileMask is checked on set map sizes. The results asserted are 6 for a 1024
                // × 256 map, 8 in the clamped case, and 2 for a 256 × 512 map.
                GameScreen.mapWidthPx = 1024;
                GameScreen.mapHeightPx = 256;
                assertEquals(6L, GameScreen.buildTileMask(new short[] {300, 0, 700, 100}));
                assertEquals("edges past the map are clamped", 8L, GameScreen.buildTileMask(new short[] {-20, -20, 1500, 900}) & 8L);
                GameScreen.mapWidthPx = 256;
                GameScreen.mapHeightPx = 512;
                assertEquals("rows come from the map's height", 2L, GameScreen.buildTileMask(new short[] {0, 300, 100, 400}));
                // The real map size is restored and the camera re-aimed at the player before the
                // loop resumes.
                GameScreen.mapWidthPx = width;
                GameScreen.mapHeightPx = height;
                GameScreen.setCameraTarget(GameScreen.player.posX >> 8, GameScreen.player.posY >> 8);
                GameScreen.updateCamera(false);
            }
        });
    }

    @Test
    public void thePoolMovesSlotsBetweenItsListsAndKeepsThePlayer() {
        Play.freshLevel();
        Play.between(new Runnable() {
            public void run() {
                int active = count(GameScreen.activeHead);
                int free = count(GameScreen.freeHead);
                // The active and free lists together hold all 80 slots.
                assertEquals(80, active + free);
                // A new effect is linked at the head of the active list, with no previous link.
                GameObject effect = GameObject.spawnEffect(4, 3, 100 << 8, 100 << 8, true);
                assertSame(effect, GameScreen.objects[GameScreen.activeHead]);
                assertEquals(-1, GameScreen.prevLink[GameScreen.activeHead]);
                assertEquals(active + 1, count(GameScreen.activeHead));
                int slot = effect.listIndex;
                // Freeing returns the object and makes its slot the free head. Both counts go back
                // to where they were.
                assertSame(effect, GameScreen.freeObject(slot));
                assertEquals(slot, GameScreen.freeHead);
                assertEquals(active, count(GameScreen.activeHead));
                assertEquals(free, count(GameScreen.freeHead));
                // Freeing the player's slot returns null and leaves the active list unchanged.
                assertNull("the player is never freed", GameScreen.freeObject(GameScreen.player.listIndex));
                assertEquals(active, count(GameScreen.activeHead));
            }
        });
    }

    /**
     * Follows nextLink from a head until a negative index ends the list.
     */
    private static int count(int head) {
        int count = 0;
        for (int index = head; index >= 0; index = GameScreen.nextLink[index]) {
            count++;
        }
        return count;
    }

    @Test
    public void theSaveSlotKeepsOneRecordThatReadsBack() {
        Play.mainMenu();
        Play.between(new Runnable() {
            public void run() {
                GameScreen.deleteRms("r");
                assertTrue(GameScreen.hasNoSaveGame());
                GameScreen.savedLevel = 2;
                // Two saves in a row must leave a single record, and reading it back gives the
                // later value, 3.
                GameScreen.saveProgress();
                GameScreen.savedLevel = 3;
                GameScreen.saveProgress();
                GameScreen.savedLevel = 0;
                GameScreen.loadProgress();
                assertEquals(3, GameScreen.savedLevel);
                assertFalse(GameScreen.hasNoSaveGame());
                try {
                    // false means the store is opened only if it exists, and is not created here.
                    RecordStore store = RecordStore.openRecordStore("r", false);
                    assertEquals(1, store.getNumRecords());
                    store.closeRecordStore();
                } catch (Exception exception) {
                    throw new AssertionError(exception);
                }
                // With the store deleted, loading falls back to level 0.
                GameScreen.deleteRms("r");
                GameScreen.loadProgress();
                assertEquals("no record reads as level 0", 0, GameScreen.savedLevel);
            }
        });
    }
}
