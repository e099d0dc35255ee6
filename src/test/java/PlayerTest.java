/*
 * Level 0 played through key presses, with state read from GameScreen's statics. There is no
 * method order, so each test starts with Play.freshLevel. Pool and scene entries are reached
 * through Play.approach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Level 0 played by keys: moving, fighting, being shot at, healing.
 */
@RunWith(EmulatorRunner.class)
public class PlayerTest {
    /**
     * The player's feet y on level 0's floor, row 159 shifted left 8, which is 40704.
     */
    private static final int FLOOR = 159 << 8;

    private static PlayerSprite player() {
        return GameScreen.player;
    }

    @Test
    public void movingRunsDashesJumpsAndClimbs() {
        Play.freshLevel();
        int start = player().posX;
        // While RIGHT is held the state is 1. Six frames after release it is 0, and the position
        // then holds for five more frames.
        Play.down(Play.RIGHT);
        Play.frames(8);
        assertEquals(1, player().state);
        Play.up(Play.RIGHT);
        Play.frames(6);
        assertEquals("letting go stops the run", 0, player().state);
        int stopped = player().posX;
        assertTrue(stopped > start);
        Play.frames(5);
        assertEquals(stopped, player().posX);

        // press ends with a release and two frames. Pressing again straight after counts as a
        // double tap, which gives state 2 at 5 px per tick.
        Play.press(Play.RIGHT);
        Play.down(Play.RIGHT);
        Play.frames(2);
        assertEquals("a double tap dashes", 2, player().state);
        assertEquals(5 << 8, player().velX);
        Play.up(Play.RIGHT);
        Play.frames(40);

        // A jump must rise more than 16 px within four frames and be back on the floor in state 0
        // within forty.
        Play.press(Play.UP);
        assertEquals(5, player().state);
        Play.frames(4);
        assertTrue("the jump rises", player().posY < FLOOR - (16 << 8));
        Play.frames(40);
        assertEquals("and lands", FLOOR, player().posY);
        assertEquals(0, player().state);

        // At map x 264, holding UP climbs (state 28) more than 32 px within 30 frames. The loop
        // then waits up to 60 more frames for the climb to end.
        Play.teleport(264, 1);
        Play.down(Play.UP);
        Play.frames(30);
        assertEquals(28, player().state);
        assertTrue("up climbs", player().posY < FLOOR - (32 << 8));
        for (int wait = 0; wait < 60 && player().state == 28; wait++) {
            Play.frames(1);
        }
        Play.up(Play.UP);
        assertEquals(0, player().state);
        // Getting off at the top leaves the feet on row 63.
        assertEquals("the ladder's top is stood on", 63 << 8, player().posY);
        Play.hold(Play.DOWN, 60);
        assertEquals("down climbs back to the floor", FLOOR, player().posY);
        assertTrue("and off the ladder", player().state != 28);
    }

    @Test
    public void crouchingRollsClearOfHitsAndAHitWhileStrikingReturnsToTheCrouch() {
        Play.freshLevel();
        // Eight frames of DOWN crouch the player (state 4) with that state's first action.
        Play.hold(Play.DOWN, 8);
        assertEquals("down crouches", 4, player().state);
        assertEquals(AnimTable.TRANS_START[4][0], player().anim);

        // A double tap while crouched switches to the crouch's second action. Damage is then
        // refused with health still 100.
        Play.press(Play.RIGHT);
        Play.down(Play.RIGHT);
        Play.frames(2);
        Play.up(Play.RIGHT);
        Play.between(new Runnable() {
            public void run() {
                assertEquals("a double tap rolls", AnimTable.TRANS_START[4][1], player().anim);
                assertFalse("a roll is not hit", player().takeDamage(player(), 10));
                assertEquals(100, player().stats[0]);
            }
        });
        Play.frames(12);

        // Fire with no enemy near strikes from the crouch (state 38). A hit accepted during the
        // strike gives state 10, which returns to the crouch within 20 frames.
        Play.press(Play.FIRE);
        assertEquals("fire with no enemy near strikes from the crouch", 38, player().state);
        Play.between(new Runnable() {
            public void run() {
                assertTrue(player().takeDamage(player(), 10));
            }
        });
        Play.frames(2);
        assertEquals(10, player().state);
        Play.frames(20);
        assertEquals("the flinch ends in the crouch", 4, player().state);
        Play.press(Play.UP);
        assertEquals("up stands", 0, player().state);
    }

    @Test
    public void fightingLowersAnEnemysHitPointsAndAKillIsForGood() {
        Play.freshLevel();
        // The enemy of entry 1 is brought into view. The player is then set 18 px to its left, and
        // the enemy is turned left to face the player.
        final GameObject enemy = Play.approach(1, 40);
        Play.between(new Runnable() {
            public void run() {
                player().posX = enemy.posX - (18 << 8);
                enemy.setDir(-1);
            }
        });
        Play.press(Play.FIRE);
        assertEquals("fire beside an enemy attacks", 8, player().state);
        int opening = player().anim;
        for (int wait = 0; wait < 10 && enemy.stats[0] == 30; wait++) {
            Play.frames(1);
        }
        // The first attack takes the enemy from 30 to 5.
        assertEquals(5, enemy.stats[0]);
        Play.press(Play.FIRE);
        for (int wait = 0; wait < 10 && player().anim == opening; wait++) {
            Play.frames(1);
        }
        // Chaining moves to the next of three actions from TRANS_START[8][2], wrapping around. For
        // example, an opening of base + 2 gives (2 + 1) % 3 = 0, so base + 0.
        assertEquals("a landed hit with fire again chains", AnimTable.TRANS_START[8][2] + (opening - AnimTable.TRANS_START[8][2] + 1) % 3,
                player().anim);
        // A handle of -1 shows the enemy has left the pool. Waits up to 60 frames for that.
        for (int wait = 0; wait < 60 && GameScreen.objectHandles[1] >= 0; wait++) {
            Play.frames(1);
        }
        assertTrue(enemy.stats[0] <= 0);
        assertEquals("the dead enemy leaves the pool", -1, GameScreen.objectHandles[1]);
        // Going back to x 40 and then to 360 takes entry 1 out of view and back in. It must not
        // spawn again.
        Play.teleport(40, 1);
        Play.frames(10);
        Play.teleport(360, 1);
        Play.frames(10);
        assertEquals("and does not come back into view", -1, GameScreen.objectHandles[1]);
    }

    @Test
    public void enemiesShootAndStrikeThePlayer() {
        Play.freshLevel();
        // The player stands 70 px left of entry 3. The loop waits up to 200 frames for the first
        // loss of health.
        final GameObject guard = Play.approach(3, 70);
        for (int wait = 0; wait < 200 && player().stats[0] == 100; wait++) {
            Play.frames(1);
        }
        assertEquals("a shot takes 5", 95, player().stats[0]);
        // Any shot still alive must be left of the guard.
        assertTrue(Play.find(2) == null || Play.find(2).posX < guard.posX);

        // Moved 16 px left of the guard, the player waits for the guard's state 4. The next loss
        // of health must be 10 and make the player flinch (state 10).
        Play.teleport((guard.posX >> 8) - 16, 1);
        for (int wait = 0; wait < 200 && guard.state != 4; wait++) {
            Play.frames(1);
        }
        int before = player().stats[0];
        for (int wait = 0; wait < 30 && player().stats[0] == before; wait++) {
            Play.frames(1);
        }
        assertEquals("a strike takes 10", before - 10, player().stats[0]);
        assertEquals("and the player flinches", 10, player().state);
    }

    @Test
    public void thePickupHealsAndIsGone() {
        Play.freshLevel();
        Play.between(new Runnable() {
            public void run() {
                // Health starts at 50. Walking ten frames right from 20 px before entry 2 must
                // raise it to 70 and leave no living type-3 object.
                player().stats[0] = 50;
            }
        });
        Play.approach(2, 20);
        Play.hold(Play.RIGHT, 10);
        assertEquals(70, player().stats[0]);
        assertNull(Play.find(3));
    }
}
