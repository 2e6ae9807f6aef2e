package main;

import org.junit.Test;

public class TownTest {
    static void p(String s) {
        GameState st = Play.state;
        Hero2 h = st.player.hero;
        System.out.println(s + ": t=" + System.currentTimeMillis() % 100000 + " screen " + st.lives + " city " + st.lastKey + " hero " + h.posX + "," + h.baseY + " state " + h.state + " prog " + st.energy + " script " + ScriptRunner.scriptActive + " locked " + Play.canvas.locked + " cam " + st.screen.cameraX + "," + st.screen.cameraY + " ch " + st.cursorIndex + "/" + st.density);
    }
    @Test
    public void probe() {
        Play.toMainMenu();
        Play.key(-5);
        Play.waitFor(8000, 19);
        p("story");
        for (int i = 0; i < 60 && Play.state.lives == 19; i++) Play.tap(320, 180);
        p("after story");
        Play.waitFor(10000, 8);
        p("fight");
        Play.sleep(1000);
        p("fight");
        for (int i = 0; i < 5; i++) { Play.key(-5); p("fire"); }
        Play.canvas.keyPressed(-4);
        for (int i = 0; i < 60 && Play.state.lives == 8; i++) { Play.sleep(500); p("right"); }
        Play.canvas.keyReleased(-4);
        for (int i = 0; i < 5; i++) { Play.key(-5); p("fire"); }
        Play.waitFor(10000, 7);
        p("town?");
    }
}
