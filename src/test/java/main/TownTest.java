package main;

import org.junit.Test;

public class TownTest {
    @Test
    public void probe() {
        Play.toMainMenu();
        Play.key(-5);
        Play.waitFor(8000, 19);
        Play.sleep(500);
        Play.state.phase = 2;
        Play.state.changeState((byte) 6);
        System.out.println("after fire " + Play.waitFor(8000, 7) + " phase " + Play.state.phase);
        GameState s = Play.state;
        Hero2 h = s.player.hero;
        System.out.println("hero " + h.posX + "," + h.baseY + " city " + s.lastKey + " map " + s.abilityTable + "x" + s.level + " tile " + s.battle.tileSize);
        for (int i = 0; i < 6; i++) { Play.key(-4); }
        System.out.println("hero " + h.posX + "," + h.baseY + " screen " + s.lives);
        for (int i = 0; i < 6; i++) { Play.key(-2); }
        System.out.println("hero " + h.posX + "," + h.baseY + " screen " + s.lives);
        Play.sleep(1000);
    }
}
