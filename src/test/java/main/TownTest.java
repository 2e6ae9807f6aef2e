package main;

import org.junit.Test;

public class TownTest {
    static void p(String s) {
        GameState st = Play.state;
        Hero2 h = st.player.hero;
        System.out.println(s + ": screen " + st.lives + " city " + st.lastKey + " hero " + h.posX + "," + h.baseY + " state " + h.state + " hit " + st.battle.hitIndex + " talking " + st.battle.talking + " script " + ScriptRunner.scriptActive + " locked " + Play.canvas.locked + " cam " + st.screen.cameraX + "," + st.screen.cameraY);
    }
    @Test
    public void probe() {
        Play.toMainMenu();
        Play.key(-5);
        Play.waitFor(8000, 19);
        Play.sleep(500);
        GameState s = Play.state;
        s.lastKey = 6; s.energy = 4; s.phase = 5;
        s.changeState((byte) 6);
        Play.waitFor(8000, 7);
        Play.sleep(1500);
        p("town");
        Hero2 h = s.player.hero;
        for (int i = 0; i < 30 && s.lives == 7; i++) { Play.key(-1); if (i % 5 == 0) p("up"); }
        p("after up");
        for (int i = 0; i < 3; i++) { Play.key(-5); p("fire"); }
        for (int i = 0; i < 10; i++) { Play.key(-1); p("up"); }
        for (int i = 0; i < 4; i++) { Play.key(-5); p("talk"); }
        Play.waitFor(3000, 25); p("shop?");
        Play.key(-7); Play.waitFor(3000, 7); p("back");
        for (int i = 0; i < 12 && s.lives == 7; i++) { Play.key(-2); p("down"); }
        Play.waitFor(8000, 7); Play.sleep(1500); p("after door");
        Play.sleep(1000);
    }
}
