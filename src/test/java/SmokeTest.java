import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(EmulatorRunner.class)
public class SmokeTest {
    static void p(String what) {
        PlayerSprite pl = GameScreen.player;
        System.out.println("## " + what + ": player " + (pl.posX >> 8) + "," + (pl.posY >> 8) + " st " + pl.state + " anim " + pl.anim + " hp " + pl.stats[0] + " speedY " + pl.speedY + " velX " + pl.velX + " cam " + GameScreen.cameraX + "," + GameScreen.cameraY + " scene " + GameScreen.scene);
    }
    static void enemies() {
        for (int i = GameScreen.activeHead; i >= 0; i = GameScreen.nextLink[i]) {
            GameObject o = GameScreen.objects[i];
            System.out.println("   obj slot " + i + " type " + o.type + " at " + (o.posX >> 8) + "," + (o.posY >> 8) + " st " + o.state + " anim " + o.anim + " hp " + o.stats[0] + " dir " + o.dir());
        }
    }
    @Test
    public void explore() {
        Play.newGame();
        p("start");
        Play.hold(Play.RIGHT, 10);
        p("walked");
        Play.press(Play.RIGHT); Play.down(Play.RIGHT); Play.frames(2);
        p("double tap");
        Play.frames(6); Play.up(Play.RIGHT); Play.frames(40);
        p("after dash");
        Play.press(Play.UP);
        for (int i = 0; i < 8; i++) { Play.frames(2); p("jump"); }
        Play.frames(30);
        p("landed");
        Play.hold(Play.RIGHT, 25);
        p("at wall?");
        Play.press(Play.UP); Play.frames(2); Play.down(Play.RIGHT); Play.frames(20); Play.up(Play.RIGHT); Play.frames(20);
        p("over wall?");
        Play.hold(Play.RIGHT, 24);
        p("near ladder");
        Play.hold(Play.UP, 3);
        for (int i = 0; i < 6; i++) { Play.frames(2); p("ladder"); }
        Play.hold(Play.UP, 40);
        p("climbed");
        Play.frames(10);
        p("top");
        Play.hold(Play.DOWN, 3);
        for (int i = 0; i < 6; i++) { Play.frames(2); p("down ladder"); }
        Play.hold(Play.DOWN, 50);
        p("bottom");
        Play.frames(10);
        p("bottom2");
        Play.hold(Play.RIGHT, 20);
        p("walk to enemy");
        enemies();
        Play.hold(Play.RIGHT, 6);
        p("close");
        enemies();
        for (int k = 0; k < 12; k++) { Play.press(Play.FIRE); Play.frames(3); p("fire"); enemies(); }
        Play.frames(30); enemies();
        Play.between(new Runnable() { public void run() { GameScreen.player.posX = 420 << 8; GameScreen.player.stats[0] = 50; } });
        Play.frames(5); p("teleported"); Play.hold(Play.RIGHT, 10); p("pickup?");
        Play.between(new Runnable() { public void run() { GameScreen.player.posX = 715 << 8; } });
        Play.frames(3); Play.hold(Play.RIGHT, 5); p("exit"); Play.frames(5); p("exit2");
        Play.awaitScene(5, 200); p("level " + GameScreen.level + " saved " + GameScreen.savedLevel);
        Play.between(new Runnable() { public void run() { GameScreen.player.stats[0] = 5; } });
        for (int k = 0; k < 40; k++) { Play.frames(5); p("die?"); if (GameScreen.scene != 5) break; }
        Play.press(Play.FIRE); Play.frames(5); p("continued");
    }
}
