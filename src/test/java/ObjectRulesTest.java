/*
 * Rules of objects checked on level 0 directly, without keys. There is no method order, so each
 * test begins with Play.freshLevel. Every check that changes health, frameStep or position puts
 * the value back at its end, so the next test starts from the spawn state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * GameObject's rules that the jobs rest on, run on level 0 between frames while the game loop is
 * held.
 */
@RunWith(EmulatorRunner.class)
public class ObjectRulesTest {

    @Test
    public void damageIsRefusedWhileInvulnerableOrDead() {
        Play.freshLevel();
        // Entry 1's enemy is brought into view from 80 px away. It starts with 30 hit points.
        final GameObject enemy = Play.approach(1, 80);
        Play.between(new Runnable() {
            public void run() {
                PlayerSprite player = GameScreen.player;
                // While invulnTimer is above 0, damage is refused and health stays at 30.
                enemy.invulnTimer = 5;
                assertFalse(enemy.takeDamage(player, 10));
                assertEquals(30, enemy.stats[0]);
                enemy.invulnTimer = 0;
                // An accepted hit of 10 takes 30 to 20 and sets the flag bits checked next.
                assertTrue(enemy.takeDamage(player, 10));
                assertEquals(20, enemy.stats[0]);
                assertTrue(enemy.checkFlag(0x40100000));
                // At 0 health, damage is refused rather than driving the value below 0.
                enemy.stats[0] = 0;
                assertFalse(enemy.takeDamage(player, 10));
                assertEquals(0, enemy.stats[0]);

                // The player follows the same two refusals: an invulnerable player stays at 100,
                // and a player at 0 stays at 0.
                player.invulnTimer = 3;
                assertFalse(player.takeDamage(enemy, 10));
                assertEquals(100, player.stats[0]);
                player.invulnTimer = 0;
                player.stats[0] = 0;
                assertFalse(player.takeDamage(enemy, 10));
                assertEquals(0, player.stats[0]);
                player.stats[0] = 100;
                enemy.stats[0] = 30;
            }
        });
    }

    @Test
    public void aShotOfThePlayersHurtsTheEnemyItMeetsAndIsGone() {
        Play.freshLevel();
        final GameObject enemy = Play.approach(1, 80);
        final GameObject[] shot = new GameObject[1];
        Play.between(new Runnable() {
            public void run() {
                // A type-2 effect is spawned 16 px above the enemy's position. Its stats[9] is
                // zeroed before any frame runs.
                shot[0] = GameObject.spawnEffect(2, 0, enemy.posX, enemy.posY - (16 << 8), false);
                shot[0].stats[9] = 0;
            }
        });
        Play.frames(2);
        // One shot takes 5, so 30 falls to 25 within two frames.
        assertEquals(25, enemy.stats[0]);
        // Uses the same living check as Play.find: the shot must no longer be a living type-2
        // object.
        assertFalse(shot[0].checkFlag(0x80000008) && shot[0].type == 2);
    }

    @Test
    public void actionsRaiseFinishedThenLoopOrHold() {
        Play.freshLevel();
        Play.between(new Runnable() {
            public void run() {
                PlayerSprite player = GameScreen.player;
                assertTrue(player.setAnim(AnimTable.TRANS_START[0][0]));
                // An out-of-range action id 200 is refused and leaves the current animation in
                // place.
                assertFalse(player.setAnim(200));
                assertEquals(AnimTable.TRANS_START[0][0], player.anim);
                int ticks = 0;
                // Counts advanceFrame calls until the finished flag rises. The assertion puts this
                // at 16, two steps of eight, after which a looping action is back on frame 0.
                while (!player.checkFlag(0x44000000)) {
                    player.advanceFrame();
                    ticks++;
                }
                assertEquals("two steps of eight frames", 16, ticks);
                assertEquals("a loop starts over", 0, player.frame);

                // TRANS_START[7][0] is a holding action. Twenty ticks raise the flag, and the
                // frame stays on its last step, 1.
                player.setAnim(AnimTable.TRANS_START[7][0]);
                assertFalse(player.checkFlag(0x44000000));
                for (int tick = 0; tick < 20; tick++) {
                    player.advanceFrame();
                }
                assertTrue(player.checkFlag(0x44000000));
                assertEquals("a held action stays on its last step", 1, player.frame);

                player.setAnim(AnimTable.TRANS_START[0][0]);
                // With frameStep at -1 the frame stays at 0 over 20 ticks and the flag never
                // rises. The step is set back to 1 afterwards.
                player.frameStep = -1;
                for (int tick = 0; tick < 20; tick++) {
                    player.advanceFrame();
                }
                assertEquals(0, player.frame);
                assertFalse(player.checkFlag(0x44000000));
                player.frameStep = 1;
            }
        });
    }

    @Test
    public void objectsLandOnTheFloorAndStopAtWalls() {
        Play.freshLevel();
        Play.between(new Runnable() {
            public void run() {
                PlayerSprite player = GameScreen.player;
                // The player is dropped from y 100 at zero speed. Forty postUpdate ticks must
                // leave the feet on row 159 with speedY cleared.
                player.setAnim(AnimTable.TRANS_START[6][0]);
                player.posY = 100 << 8;
                player.speedY = 0;
                for (int tick = 0; tick < 40; tick++) {
                    player.postUpdate();
                }
                assertEquals("feet rest on the floor's top row", 159 << 8, player.posY);
                assertEquals(0, player.speedY);
                // onGround is a shared static. It is checked only after advanceFrame.
                player.advanceFrame();
                assertTrue(GameObject.onGround);

                player.setAnim(AnimTable.TRANS_START[0][0]);
                // Starting at x 140 facing right at 3 px per tick, ten ticks would pass 154. The
                // wall stops the body there and zeroes velX.
                player.posX = 140 << 8;
                player.setDir(1);
                player.velX = 3 << 8;
                for (int tick = 0; tick < 10; tick++) {
                    player.postUpdate();
                }
                assertEquals("the body's right edge meets the wall", 154 << 8, player.posX);
                assertEquals(0, player.velX);
                player.advanceFrame();
                assertTrue(GameObject.wallContact);
                // The player is put back at the level's start x of 40.
                player.posX = 40 << 8;
            }
        });
    }
}
