package main;

import org.junit.Test;

public class HeroMenusTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void p(String s) { System.out.println("JH " + s + " | screen " + Play.state.lives); }

    @Test
    public void explore() {
        Play.toMainMenu();
        Play.key(FIRE);
        long t = System.currentTimeMillis();
        Play.waitFor(8000, 19);
        for (int i = 0; i < 80 && Play.state.lives != 8; i++) Play.key(FIRE);
        p("fight after " + (System.currentTimeMillis() - t));
        GameState s = Play.state;
        Hero2 h = s.player.hero;
        p("energy " + s.energy + " flipped " + h.flipped + " bag " + s.entries.size + "/" + s.entries.objs.length);
        for (int i = 0; i < 10; i++) {
            p("running " + s.actorView.running + " paused " + s.paused + " stage " + s.player.stageState + " menuActive " + s.menu.active + " msg " + s.context.messageShown + " fading " + s.fading);
            Play.key(SOFT_RIGHT);
            p("flipped " + h.flipped);
        }
    }
}
