package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The fight of a new game, its scripts, and the rules a fight rests on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void start() {
        Play.toMainMenu();
    }

    /** A key held down for a while, then let go. */
    static void hold(int code, long millis) {
        Play.canvas.keyPressed(code);
        Play.sleep(millis);
        Play.canvas.keyReleased(code);
        Play.sleep(100);
    }

    /** Walks the hero toward (x, y) with the arrow keys, until it is within reach or time is up. */
    static boolean walkTo(int x, int y, int reach, long millis) {
        long end = System.currentTimeMillis() + millis;
        Hero2 hero = Play.state.player.hero;
        while (System.currentTimeMillis() < end && Play.state.screenId == 8) {
            int dx = x - hero.posX, dy = y - hero.baseY;
            if (Math.abs(dy) > 8)
                hold(dy < 0 ? UP : DOWN, Math.max(50, Math.min(400, Math.abs(dy) * 4)));
            else if (Math.abs(dx) > reach)
                hold(dx < 0 ? LEFT : RIGHT, Math.max(50, Math.min(400, Math.abs(dx) * 2)));
            else
                return true;
        }
        return false;
    }

    /** One step of a fight by keys: walk up to the monster, face it and strike. */
    static void strike(Hero target) {
        Hero2 hero = Play.state.player.hero;
        if (walkTo(target.posX, target.baseY, 45, 2000)) {
            if (target.posX < hero.posX != hero.mirrored)
                hold(target.posX < hero.posX ? LEFT : RIGHT, 40);
            Play.key(FIRE);
        }
    }

    /**
     * Waits until a dead monster's death sequence is over: it has left the stage's draw list (seen
     * three times running, as the game thread re-sorts the list meanwhile).
     */
    static void waitGone(Hero monster) {
        unnamed.ObjectList list = Play.state.player.actorList;
        for (int t = 0, gone = 0; t < 100 && gone < 3; t++) {
            boolean on = false;
            for (int i = 0; i < list.size; i++)
                on |= list.get(i) == monster;
            gone = on ? 0 : gone + 1;
            Play.sleep(100);
        }
    }

    /** The first monster still standing, or null. */
    static Hero liveMonster() {
        Hero[] monsters = Play.state.player.monsters;
        for (int i = 0; i < monsters.length; i++)
            if (monsters[i].health > 0)
                return monsters[i];
        return null;
    }

    @Test
    public void fight1OpensWithDialogueThatAKeyAdvances() {
        Play.key(FIRE);
        assertEquals(19, Play.waitFor(8000, 19));
        for (int i = 0; i < 200 && Play.state.screenId == 19; i++)
            Play.key(FIRE);
        assertEquals(8, Play.waitFor(15000, 8));
        // The new game's fight is chapter 13, wave 9; its first script shows a line of dialogue.
        assertEquals(13, Play.state.chapter);
        assertEquals(9, Play.state.wave);
        Play.sleep(500);
        ScriptRunner runner = Play.state.scriptRunner;
        assertTrue(runner.running);
        assertTrue(Play.canvas.locked);
        for (int i = 0; i < 4 && Play.canvas.locked; i++)
            Play.key(FIRE);
        assertFalse("the key closed the text", Play.canvas.locked);
        Play.sleep(200);
        assertFalse(runner.running);
        assertEquals("the opening script is marked done", 1, runner.doneMask[13][9] & 1);
    }

    @Test
    public void fight2WonLootedAndLeftForTown() {
        GameState state = Play.state;
        assertEquals(8, state.screenId);
        Hero first = liveMonster();
        int hp = first.health;
        int gold = state.actorCount;
        Hero[] monsters = state.player.monsters;
        boolean[] looted = new boolean[monsters.length];
        long end = System.currentTimeMillis() + 60000;
        Hero target;
        while ((target = liveMonster()) != null && System.currentTimeMillis() < end) {
            strike(target);
            // A monster drops a coin where it dies, once its death sequence is over; walking over
            // the coin banks it.
            for (int i = 0; i < monsters.length; i++) {
                if (monsters[i].health == 0 && !looted[i]) {
                    looted[i] = true;
                    waitGone(monsters[i]);
                    walkTo(monsters[i].posX, monsters[i].baseY, 10, 4000);
                    Play.sleep(300);
                }
            }
        }
        assertTrue("the first monster lost health", first.health < hp);
        assertEquals("every monster of the wave died", null, liveMonster());
        assertTrue("loot picked up", state.actorCount > gold);
        // The stage's last area starts the closing script: a line of dialogue, then the town.
        walkTo(1200, 250, 10, 20000);
        assertTrue(state.scriptRunner.running);
        for (int i = 0; i < 20 && state.screenId == 8; i++)
            Play.key(FIRE);
        assertEquals(7, Play.waitFor(15000, 7));
        assertEquals(6, state.lastKey);
        assertEquals(4, state.energy);
    }

    @Test
    public void fight3KillGivesExpForALevelAndSoulsForATier() {
        GameState state = Play.state;
        assertEquals(7, state.screenId);
        // From the town the east gate leads to chapter 0 (TownTest walks there); set the same
        // fight up directly.
        state.chapter = 0;
        state.wave = 0;
        state.loadPhase = 4;
        state.changeState((byte) 6);
        assertEquals(8, Play.waitFor(15000, 8));
        Play.sleep(500);
        for (int i = 0; i < 20 && state.scriptRunner.running; i++)
            Play.key(FIRE);
        Hero2 hero = state.player.hero;
        int level = hero.energy[0], tier = hero.tier;
        // One exp short of the next level and five souls short of the next tier (the status
        // screen shows souls against EventTable.upgradeCost(tier + 1)).
        hero.energy[1] = EventTable.expForLevel(level) - 1;
        hero.energy[4] = EventTable.upgradeCost(tier + 1) - 5;
        Hero target = liveMonster();
        long end = System.currentTimeMillis() + 30000;
        while (target.health > 0 && System.currentTimeMillis() < end)
            strike(target);
        assertEquals(0, target.health);
        waitGone(target);
        int[][] notices = state.player.notices;
        int exp = -1;
        for (int i = 0; i < notices.length; i++)
            if (notices[i][0] != 0 && notices[i][5] == 0)
                exp = i;
        assertTrue("the exp won shows over the hero", exp >= 0 && notices[exp][1] > 0);
        assertEquals("a level up", level + 1, hero.energy[0]);
        for (int i = 0; i < 50 && state.player.tierUpPhase != 0; i++)
            Play.sleep(100);
        assertEquals("a tier up", tier + 1, hero.tier);
        // (A coin picked up meanwhile may take the freed slot.)
        for (int i = 0; i < 30 && notices[exp][0] != 0 && notices[exp][5] == 0; i++)
            Play.sleep(100);
        assertTrue("the exp notice went away and freed its slot", notices[exp][0] == 0 || notices[exp][5] != 0);
        assertTrue("the tier took its whole cost", hero.energy[4] <= (target.tierExpReward >> 1) * state.player.monsters.length);
    }

    @Test
    public void fight3bFullBagRefusesABagItemAndTakesItOffTheStage() throws Exception {
        GameState state = Play.state;
        assertEquals(8, state.screenId);
        unnamed.ObjectList bag = state.entries;
        Object[] held = new Object[bag.size];
        for (int i = 0; i < held.length; i++)
            held[i] = bag.get(i);
        while (bag.freeSlots() > 0) {
            Actor gear = new Actor();
            gear.moveMode = 2;
            bag.add(gear);
        }
        // A landed item of category 6 (kinds 52-54), which the full bag lets through to the
        // inventory, at the hero's feet.
        java.lang.reflect.Field f = GameState.class.getDeclaredField("activeCards");
        f.setAccessible(true);
        Actor[] cards = (Actor[]) f.get(state);
        Hero2 hero = state.player.hero;
        Actor item = new Actor();
        item.moveMode = 52;
        item.identified = true;
        item.lifetime = 120;
        item.posX = (short) hero.posX;
        item.baseY = (short) hero.baseY;
        item.inUse = item.landed = true;
        for (int n = 0; n < cards.length; n++) {
            if (!cards[n].inUse) {
                cards[n] = item;
                break;
            }
        }
        state.player.actorList.add(item);
        for (int i = 0; i < 50 && !state.promptOpen; i++)
            Play.sleep(100);
        assertTrue("the bag-full prompt", state.promptOpen);
        assertFalse(item.inUse);
        for (int i = 0; i < state.player.actorList.size; i++)
            assertTrue("the refused item left the stage", state.player.actorList.get(i) != item);
        Play.key(-7);
        bag.clear();
        for (Object o : held)
            bag.add(o);
    }

    @Test
    public void fight4NextWaveBossShootsTheHeroFromAfar() {
        GameState state = Play.state;
        assertEquals(8, state.screenId);
        // The stage's east edge leads to wave 1, where the boss (sprite 5) shoots.
        walkTo(1250, 250, 10, 20000);
        hold(RIGHT, 800);
        assertEquals(1, state.wave);
        assertEquals(8, Play.waitFor(10000, 8));
        Hero boss = null;
        for (Hero monster : state.player.monsters) {
            if (monster.spriteId == 5)
                boss = monster;
            else
                monster.health = 0;
        }
        for (int i = 0; i < 20 && state.scriptRunner.running; i++)
            Play.key(FIRE); // the wave's line of text
        // The hero stands still with the boss 120 px off at his depth: it keeps its distance and
        // fires until a shot lands.
        Hero2 hero = state.player.hero;
        boss.setPosition(hero.posX + 120, 0, hero.baseY);
        int hp = hero.energy[2];
        boolean shotLanded = false;
        for (int t = 0; t < 1500 && !shotLanded; t++) {
            Play.sleep(40);
            if (hero.energy[2] < hp) {
                for (Fighter shot : boss.renderer.actors)
                    shotLanded |= shot.isDead && !shot.isActive;
                assertTrue("hit from 100 px or more", Math.abs(boss.posX - hero.posX) >= 100);
                hp = hero.energy[2];
            }
        }
        assertTrue("a shot took health from the hero", shotLanded);
        // Spent shots come off the effect list too, so a shot from a slot used again is listed
        // once. Each slot's steps: busy, free, busy again.
        Fighter[] shots = boss.renderer.actors;
        int[] steps = new int[shots.length];
        for (int t = 0, again = 0; t < 300 && again < 3; t++) {
            Play.sleep(40);
            for (int i = 0; i < shots.length; i++) {
                if (shots[i].isDead == (steps[i] % 2 == 0))
                    steps[i]++;
                again = Math.max(again, steps[i]);
            }
        }
        unnamed.ObjectList effects = state.menu.effectList;
        for (int i = 0; i < effects.size; i++)
            for (int j = i + 1; j < effects.size; j++)
                assertTrue("an effect listed twice", effects.get(i) != effects.get(j));
    }

    @Test
    public void fight5DeathOffersTheRevive() {
        GameState state = Play.state;
        assertEquals(8, state.screenId);
        assertTrue(liveMonster() != null);
        // The hero stands still at one point of health until a monster strikes.
        state.player.hero.energy[2] = 1;
        assertEquals(35, Play.waitFor(30000, 35));
        assertEquals(0, state.player.hero.energy[2]);
        assertEquals("billing point 2, the revive", 2, state.lastDirection);
    }
}
