package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town's quest board, shop and blacksmith, reached by talking to their NPCs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopsTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;
    static GameState s;

    @BeforeClass
    public static void start() {
        Play.toMainMenu();
        Play.key(FIRE); // new game
        Play.waitFor(8000, 19);
        s = Play.state;
        // Town 6 at story progress 7 (quest 0 open): the way there is the town's and fight's test.
        s.lastKey = 6;
        s.energy = 7;
        s.loadPhase = 5;
        s.changeState((byte) 6);
        assertEquals(7, Play.waitFor(15000, 7));
    }

    static Object field(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(s);
    }

    static Actor item(int type, boolean identified) {
        Actor a = new Actor();
        a.moveMode = (byte) type;
        a.identified = identified;
        return a;
    }

    /** Walks from the town's door to the NPC standing at x, up to it, and talks until the screen opens. */
    static void talkTo(int x, int screen) {
        Play.sleep(800);
        Hero2 h = s.player.hero;
        int dir = x < h.posX ? LEFT : RIGHT;
        Play.canvas.keyPressed(dir);
        for (int i = 0; i < 100 && Math.abs(h.posX - x) > 12; i++)
            Play.sleep(20);
        Play.canvas.keyReleased(dir);
        Play.canvas.keyPressed(UP);
        for (int i = 0; i < 150 && !s.cityMap.hasHit; i++)
            Play.sleep(20);
        Play.canvas.keyReleased(UP);
        for (int i = 0; i < 12 && s.screenId == 7; i++)
            Play.key(FIRE);
        assertEquals(screen, s.screenId);
    }

    static void keys(int... codes) {
        for (int c : codes)
            Play.key(c);
    }

    /** Waits for the popup message (which holds input) to go. */
    static void idle() {
        for (int i = 0; i < 30 && s.messageActive; i++)
            Play.sleep(100);
    }

    static void back(int screen) {
        idle();
        Play.key(SOFT_RIGHT);
        assertEquals(screen, Play.waitFor(3000, screen));
    }

    /** One fight of chapter 0 (the town gate's), where the hero's FIRE fells a monster of the given sprite. */
    static void killIn0(int sprite) {
        // The gate into the fight and back to town is the fight's and town's test.
        s.chapter = 0;
        s.wave = 0;
        s.loadPhase = 4;
        s.changeState((byte) 6);
        assertEquals(8, Play.waitFor(15000, 8));
        Play.sleep(1500);
        int before = s.questProgress[3];
        for (int k = 0; k < 30 && s.questProgress[3] == before; k++) {
            for (int i = 0; i < s.player.monsters.length; i++) {
                Hero m = s.player.monsters[i];
                if (m != null && m.spriteId == sprite && m.health > 0) {
                    m.health = 1; // weakened, so one blow fells it
                    s.player.hero.setPosition(m.posX + 40, 0, m.baseY);
                    s.player.hero.mirrored = true;
                }
            }
            Play.key(FIRE);
        }
        s.lastKey = 6;
        s.loadPhase = 5;
        s.changeState((byte) 6);
        assertEquals(7, Play.waitFor(15000, 7));
    }

    @Test
    public void t1QuestAcceptProgressRewardAbandon() throws Exception {
        byte[][] board = (byte[][]) field("enemyTable");
        byte[] goal = ((byte[][][][]) field("imageMap"))[0][0][0]; // quest 0 of town 6: kills
        talkTo(108, 23);
        Play.key(FIRE); // detail
        assertEquals(24, s.screenId);
        keys(FIRE, FIRE); // accept
        assertEquals(7, Play.waitFor(2000, 7));
        assertEquals(2, board[0][0]);
        assertTrue(s.questActive);
        for (int n = 1; n <= goal[3]; n++) {
            killIn0(goal[1]);
            assertEquals(n, s.questProgress[3]);
        }
        assertTrue(s.questDone); // goal met
        int exp = s.player.hero.energy[1];
        talkTo(108, 23);
        Play.key(FIRE); // turn in
        assertEquals(3, board[0][0]);
        assertFalse(s.questActive);
        assertEquals(exp + s.questAwards[0][0][0][0], s.player.hero.energy[1]);
        assertEquals(s.questAwards[0][0][0][2], ((Actor) s.entries.get(s.entries.size - 1)).moveMode);
        back(7);
        // quest 1: accept, then abandon it in the quest log (hero icon bar, icon 3)
        s.energy = 10; // story progress that opens quest 1
        talkTo(108, 23);
        keys(FIRE, FIRE, FIRE);
        assertEquals(7, Play.waitFor(2000, 7));
        assertEquals(2, board[0][1]);
        idle();
        if (!s.player.hero.flipped)
            Play.key(SOFT_RIGHT);
        Play.tap(316 + 50 * 3, 34);
        assertEquals(14, Play.waitFor(2000, 14));
        keys(RIGHT, FIRE, FIRE); // yes, abandon
        assertFalse(s.questActive);
        assertEquals(1, board[0][1]);
        back(7);
    }

    @Test
    public void t2aShopBuySellWithQuantity() {
        s.actorCount = 1000;
        s.entries.clear();
        talkTo(228, 25);
        Actor peach = (Actor) s.cityMap.objects.get(1);
        keys(DOWN, FIRE); // how many?
        keys(RIGHT, RIGHT, FIRE); // buy 3
        assertEquals(1000 - 3 * peach.price, s.actorCount);
        Actor bought = (Actor) s.entries.get(0);
        assertEquals(peach.moveMode, bought.moveMode);
        assertEquals(3, bought.speedX);
        idle();
        Play.key(RIGHT); // the bag's column
        keys(FIRE, RIGHT, FIRE); // sell 2 at half price
        assertEquals(1000 - 3 * peach.price + 2 * peach.price / 2, s.actorCount);
        assertEquals(1, bought.speedX);
        back(7);
    }

    @Test
    public void t2bGameShopDoublesPrices() {
        s.actorCount = 1000;
        s.entries.clear();
        // The game shop opens from offer screen 37 with the licence bit set (BillingTest's path).
        s.screenStack.push(s.screenId);
        s.changeState((byte) 40);
        Actor peach = (Actor) s.cityMap.objects.get(1);
        keys(DOWN, FIRE, LEFT); // below 1 wraps to 99
        assertEquals(98, s.extraUnits);
        Play.key(FIRE); // 99 at double price is more than the purse: refused
        assertEquals(1000, s.actorCount);
        assertEquals(0, s.entries.size);
        idle(); // the popup's end puts the quantity back to 1
        keys(RIGHT, FIRE); // buy 2
        assertEquals(1000 - 2 * 2 * peach.price, s.actorCount);
        assertEquals(2, ((Actor) s.entries.get(0)).speedX);
        back(7);
    }

    @Test
    public void t3BlacksmithIdentifyDismantleForgeArtifact() throws Exception {
        s.actorCount = 1000;
        s.entries.clear();
        Actor weapon = item(2, false);
        weapon.quality = 2;
        weapon.element = 1;
        s.entries.add(weapon);
        s.addToInventory(item(55, true), 4); // recipe 0's materials
        s.addToInventory(item(56, true), 2);
        talkTo(348, 27);
        Play.key(FIRE); // identify
        assertEquals(26, s.screenId);
        keys(FIRE, FIRE); // yes, for 100
        assertTrue(weapon.identified);
        assertEquals(900, s.actorCount);
        back(27);
        keys(DOWN, FIRE); // dismantle
        assertEquals(28, s.screenId);
        keys(FIRE, FIRE); // yes
        assertEquals(31, s.screenId);
        byte[] got = s.priceList.clone(), counts = s.rewardList.clone();
        for (int i = 0; i < 100 && s.dismantleStage != 2; i++)
            Play.sleep(50); // the breaking animation
        Play.key(FIRE);
        assertEquals(28, s.screenId);
        assertTrue(((Actor) s.entries.get(0)).moveMode >= 55); // the weapon is gone
        for (int i = 0; i < got.length; i++)
            assertTrue(got[i] == 100 || s.getEntryValue(got[i]) >= counts[i]);
        back(27);
        keys(DOWN, FIRE); // forge
        assertEquals(29, s.screenId);
        keys(FIRE, FIRE); // recipe 0, make it
        assertEquals(34, s.screenId); // item obtained
        assertEquals(0, s.currentEntry.moveMode);
        assertEquals(3, s.currentEntry.quality); // a kind's first forge is grade 3
        assertEquals(800, s.actorCount);
        assertEquals(s.currentEntry, s.entries.get(s.entries.size - 1));
        Play.key(FIRE);
        back(27);
        // the artifact needs row 0's five notes at 3 (the red set collected) and its materials
        byte[] notes = (byte[]) field("buttonStates");
        for (int i = 0; i < 5; i++)
            notes[i] = 3;
        s.actorCount = 5000;
        s.addToInventory(item(59, true), 18);
        s.addToInventory(item(60, true), 10);
        s.addToInventory(item(61, true), 5);
        keys(DOWN, FIRE); // artifact forge
        assertEquals(30, s.screenId);
        keys(FIRE, FIRE); // row 0's red weapon, make it
        assertEquals(34, s.screenId);
        assertEquals(5, s.currentEntry.moveMode);
        assertEquals(5, s.currentEntry.quality);
        assertEquals(0, s.actorCount);
        assertEquals(0, s.getEntryValue((byte) 61));
    }
}
