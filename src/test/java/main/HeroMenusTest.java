package main;

import java.lang.reflect.Method;

import org.junit.Test;

public class HeroMenusTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void p(String s) { System.out.println("JH " + s + " | screen " + Play.state.lives); }

    static void icon(int i) {
        Play.state.damageTotal = -(i + 1);
        unnamed.Input.press(327712);
        Play.sleep(200);
        unnamed.Input.release(327712);
        Play.sleep(200);
    }

    static void idle() {
        for (int i = 0; i < 50 && Play.state.comboActive; i++) Play.sleep(50);
    }

    static Actor card(int type, int rare) throws Exception {
        Method m = GameState.class.getDeclaredMethod("createCard", byte.class, int.class);
        m.setAccessible(true);
        Actor a;
        do a = (Actor) m.invoke(Play.state, (byte) type, rare); while (type < 18 && a.animSpeed != 0);
        return a;
    }

    static String hero() {
        Hero2 h = Play.state.player.hero;
        return "hp " + h.energy[2] + "/" + h.maxHealth + " atk " + h.attackPower + " def " + h.defense + " spd " + h.speed + " rng " + h.attackRange + " gold " + Play.state.actorCount;
    }

    static String bag() {
        StringBuffer b = new StringBuffer("bag");
        for (int i = 0; i < Play.state.entries.size; i++) {
            Actor a = (Actor) Play.state.entries.get(i);
            b.append(" [" + a.moveMode + " n" + a.speedX + " id" + a.flipped + " hp" + a.hp + "]");
        }
        return b.toString();
    }

    @Test
    public void explore() throws Exception {
        Play.toMainMenu();
        Play.key(FIRE);
        Play.waitFor(8000, 19);
        for (int i = 0; i < 80 && Play.state.lives != 8; i++) Play.key(FIRE);
        GameState s = Play.state;
        Hero2 h = s.player.hero;
        for (int i = 0; i < 40 && s.actorView.running; i++) Play.key(FIRE);
        p("fight " + hero());
        Play.key(SOFT_RIGHT);
        p("flipped " + h.flipped);
        icon(0);
        p("entry0 at energy 0; msg " + ("combo " + s.comboActive + " msg " + s.angle)); idle();
        s.energy = 4;
        icon(0);
        p("status");
        Play.key(RIGHT);
        p("tab " + s.columnIndex);
        Play.key(SOFT_RIGHT);
        p("back");
        s.entries.add(card(0, 0));
        s.entries.add(card(0, 2));
        s.addToInventory(card(19, 0), 3);
        s.addToInventory(card(27, 0), 1);
        Actor unid = card(6, 0); unid.flipped = false; s.entries.add(unid);
        p(bag());
        icon(1);
        p("equipment gridY " + s.gridY);
        Play.key(FIRE);
        p("list " + s.deckCards.size);
        Play.key(FIRE);
        p("after fire " + ("combo " + s.comboActive + " msg " + s.angle) + " " + hero() + " pending " + h.statsBuffer[3]);
        Play.key(FIRE);
        p("after fire2 " + hero() + " " + bag());
        Play.key(SOFT_RIGHT);
        p("back");
        Play.key(SOFT_RIGHT);
        p("back2");
        icon(2);
        p("bag " + bag());
        Play.key(FIRE);
        p("inspect " + s.inspecting + " cat " + GameState.categoryOf(s.hurtFrame));
        Play.key(SOFT_RIGHT);
        idle();
        p("end");
    }
}
