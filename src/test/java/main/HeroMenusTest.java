package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The hero menus: soft right shows the icon bar in a fight, a tap on an icon opens status,
 * equipment, bag or quest log; the menus themselves run on the keys.
 */
public class HeroMenusTest {
    static final int RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    /** Taps icon i of the bar drawn at (291, 10): 0 status, 1 equipment, 2 bag, 3 quest log. */
    static void icon(int i) {
        Play.tap(316 + 50 * i, 34);
    }

    /** A message box holds all input until it times out. */
    static void idle() {
        for (int i = 0; i < 60 && Play.state.messageActive; i++)
            Play.sleep(50);
    }

    static void back() {
        Play.key(SOFT_RIGHT);
        assertEquals(8, Play.waitFor(2000, 8));
    }

    /** An item of grade 0, priced as GameState.createCard prices it. */
    static Actor item(int type, int count, boolean identified) {
        Actor a = new Actor();
        a.moveMode = (byte) type;
        a.speedX = (short) count;
        a.identified = identified;
        a.hp = (short) (Play.state.encodeCard(a.moveMode, (byte) 0) * 5 + 6);
        return a;
    }

    @Test
    public void iconBarOpensStatusEquipmentBagAndQuestLog() {
        Play.toMainMenu();
        Play.key(FIRE);
        assertEquals(19, Play.waitFor(8000, 19));
        for (int i = 0; i < 200 && Play.state.screenId != 8; i++)
            Play.key(FIRE);
        assertEquals(8, Play.waitFor(15000, 8));
        GameState s = Play.state;
        Hero2 hero = s.player.hero;
        for (int i = 0; i < 20 && s.scriptRunner.running; i++)
            Play.key(FIRE); // the opening dialogue
        Play.key(SOFT_RIGHT);
        assertTrue("soft right shows the icon bar", hero.flipped);
        icon(0);
        assertEquals("at story progress 0 the menus are shut (message 34)", 34, s.messageId);
        assertEquals(8, s.screenId);
        idle();

        // Set directly (the fight and its exit script, FightTest, reach these): story progress 4,
        // a weapon, three peaches, an identify water and an unidentified belt in the bag, and the
        // hero's belt and helmet of the fire set, so a fire weapon completes it.
        s.energy = 4;
        Actor weapon = item(0, 0, true), peach = item(19, 3, true), water = item(27, 1, true), belt = item(6, 0, false);
        weapon.attack = s.cardStats[0][0];
        weapon.critical = (byte) s.cardStats[0][1];
        weapon.element = ((Actor) hero.equipment.get(1)).element = ((Actor) hero.equipment.get(2)).element = 1;
        s.entries.add(weapon);
        s.entries.add(peach);
        s.entries.add(water);
        s.entries.add(belt);

        icon(0);
        assertEquals("status", 11, Play.waitFor(2000, 11));
        Play.key(RIGHT);
        assertEquals("second status page", 1, s.columnIndex);
        back();

        // Equipment: weapon row, the list, the comparison, equip; the fire set shows screen 18.
        Actor old = (Actor) hero.equipment.get(0);
        int defense = hero.defense;
        icon(1);
        assertEquals("equipment", 12, Play.waitFor(2000, 12));
        Play.key(FIRE);
        assertEquals("weapon list", 16, Play.waitFor(2000, 16));
        Play.key(FIRE);
        assertEquals("comparison", 17, Play.waitFor(2000, 17));
        Play.key(FIRE);
        assertEquals("fire element", 18, Play.waitFor(2000, 18));
        assertSame(weapon, hero.equipment.get(0));
        assertSame("the old weapon goes to the bag", old, s.entries.get(0));
        assertEquals(defense - old.attack + weapon.attack, hero.defense);
        assertEquals(1, hero.comboCount);
        Play.key(FIRE);
        assertEquals(12, Play.waitFor(2000, 12));
        back();

        // Bag: use a peach, sell the other two, identify the belt with the water.
        hero.energy[2] = hero.maxHealth - 100; // hurt in the fight
        icon(2);
        assertEquals("bag", 13, Play.waitFor(2000, 13));
        Play.key(RIGHT);
        Play.key(FIRE);
        Play.key(FIRE);
        assertEquals("a peach heals a fifth", hero.maxHealth, hero.energy[2]);
        assertEquals(2, peach.speedX);
        idle();
        int gold = s.actorCount;
        Play.key(FIRE);
        Play.key(RIGHT);
        Play.key(FIRE);
        assertTrue("sell asks how many", s.sellOpen);
        Play.key(RIGHT);
        Play.key(FIRE);
        assertEquals(gold + 2 * peach.hp, s.actorCount);
        assertEquals(-1, s.findEntrySlot((byte) 19));
        idle();
        Play.key(RIGHT); // the belt, after the water
        Play.key(FIRE);
        Play.key(FIRE);
        Play.key(FIRE);
        assertTrue("identified", belt.identified);
        assertEquals("the water is used up", -1, s.findEntrySlot((byte) 27));
        idle();
        back();

        // Quest log: abandon the accepted quest (set directly: accepting is the quest board's, 23/24).
        s.questActive = true;
        s.questBoard = s.prevCol = s.questIndex = 0;
        s.enemyTable[0][0] = 2;
        s.questGoal = new byte[] {0};
        icon(3);
        assertEquals("quest log", 14, Play.waitFor(2000, 14));
        Play.key(RIGHT);
        Play.key(FIRE);
        assertTrue("asks to abandon", s.abandonOpen);
        Play.key(FIRE);
        assertFalse(s.questActive);
        assertEquals(1, s.enemyTable[0][0]);
        idle();
        back();
    }
}
