package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, the town and field map, and touch; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() {
        Play.toMainMenu();
    }

    /** Holds a key until the condition holds or time is up. */
    static boolean holdUntil(int code, long millis, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Play.canvas.keyPressed(code);
        while (!done.call() && System.currentTimeMillis() < end)
            Play.sleep(20);
        Play.canvas.keyReleased(code);
        Play.sleep(100);
        return done.call();
    }

    /** Presses the key until the canvas has no text box open (a script's line of dialogue). */
    static void closeText() {
        Play.sleep(300);
        for (int i = 0; i < 6 && Play.canvas.locked; i++)
            Play.key(FIRE);
        assertFalse("the text box closed", Play.canvas.locked);
    }

    /**
     * Town 6 with the hero at its south door, as the first fight's closing script leaves it
     * (FightTest.fight2WonLootedAndLeftForTown drives that path by keys): progress 4, the
     * scene change of loadPhase 5.
     */
    static void toTown() {
        closeText(); // the fight's own line of dialogue, if one is open
        GameState s = Play.state;
        s.lastKey = 6;
        s.energy = 4;
        s.scriptRunner.mode = 0;
        s.loadPhase = 5;
        s.changeState((byte) 6);
        assertEquals(7, Play.waitFor(10000, 7));
        Play.sleep(300);
    }

    static int record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("WKZ2", false);
        try {
            byte[] b = store.getRecord(id);
            return b.length == 4 ? new DataInputStream(new ByteArrayInputStream(b)).readInt() : b[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void t1NewGameTellsTheStoryThenOpensTheFirstScene() throws Exception {
        GameState s = Play.state;
        Play.key(FIRE); // main menu option 0, no save yet: no question first
        assertEquals(19, Play.waitFor(8000, 19));
        // The new game is written to the record store while the story loads: 100 coins, town 0,
        // progress 0.
        assertEquals(100, record(7));
        assertEquals(0, record(8));
        assertEquals(0, record(9));
        for (int i = 0; i < 200 && s.screenId == 19; i++)
            Play.key(FIRE);
        assertEquals(8, Play.waitFor(15000, 8));
        assertEquals(13, s.chapter);
        assertEquals(9, s.wave);
        assertNotNull("the scene's script is loaded", s.scriptRunner.exits);
        assertEquals(2, s.player.monsters.length);
        assertTrue(s.player.monsters[0].health > 0);
    }

    @Test
    public void t2WalkTalkShopAndDoorsInTown() throws Exception {
        final GameState s = Play.state;
        final Hero2 hero = s.player.hero;
        toTown();
        closeText(); // the town's entry script greets the hero
        int y = hero.baseY;
        // Up the street into the shopkeeper (npc 1), then the action key talks to him.
        assertTrue(holdUntil(UP, 5000, () -> s.cityMap.hasHit));
        assertTrue(hero.baseY < y);
        assertEquals(1, s.cityMap.hitIndex);
        Play.key(FIRE);
        Play.sleep(300);
        assertTrue("his line shows in the text box", Play.canvas.locked);
        for (int i = 0; i < 4 && s.screenId != 25; i++)
            Play.key(FIRE); // the first press shows the whole line, the next closes it
        assertEquals(25, Play.waitFor(3000, 25));
        // A line that ends with a colour tag after its last words still counts that line.
        Play.canvas.layoutText("欢迎<1>", 620);
        assertEquals(1, Play.canvas.lineCount);
        Play.key(SOFT_RIGHT);
        assertEquals(7, Play.waitFor(3000, 7));
        // Down the street through the south door: the world map (city 0).
        assertTrue(holdUntil(DOWN, 8000, () -> s.screenId != 7));
        assertEquals(7, Play.waitFor(10000, 7));
        assertEquals(0, s.lastKey);
        closeText();
        // The map's spot for chapter 0 (columns 12-13, rows 2-3): the action key there starts the fight.
        assertTrue(holdUntil(RIGHT, 5000, () -> hero.posX / 24 >= 12));
        assertTrue(holdUntil(UP, 8000, () -> hero.baseY / 24 <= 3));
        Play.key(FIRE);
        assertEquals(8, Play.waitFor(10000, 8));
        assertEquals(0, s.chapter);
    }

    @Test
    public void t3TapsAndDragsDoWhatKeysDo() throws Exception {
        final GameState s = Play.state;
        final Hero2 hero = s.player.hero;
        GameCanvas c = Play.canvas;
        // The fight t2 entered: the fight's touch key 0 opens the look-around view, where the
        // virtual pad (press, drag past 64 px) holds an arrow and scrolls the view.
        closeText();
        for (int i = 0; i < 50 && s.paused; i++)
            Play.sleep(100);
        Play.tap(385, 245);
        assertTrue(s.menu.lookingAround);
        int scroll = s.menu.scrollX;
        c.pointerPressed(320, 150);
        Play.sleep(100);
        c.pointerDragged(420, 150);
        Play.sleep(400);
        c.pointerReleased(420, 150);
        assertTrue(s.menu.scrollX < scroll);
        Play.tap(590, 30); // the right soft key closes the view again
        assertFalse(s.menu.lookingAround);
        // Town 6: a tap on the map walks the hero along the path finder's route to the tapped cell
        // (column 17, two rows up: the map is 20 x 16, and the hero stands in the south door, which
        // a step down would take).
        toTown();
        int row = hero.baseY / 24 - 2;
        Play.tap(17 * 24 + 12 - s.screen.cameraX, row * 24 + 12 - s.screen.cameraY);
        for (int i = 0; i < 40 && hero.following; i++)
            Play.sleep(100);
        assertEquals(17 * 24 + 12, hero.posX);
        assertEquals(row * 24 + 18, hero.baseY);
        // The HUD toggle (596, 15) is the right soft key: the action menu. Its third icon opens the
        // bag, where a tap picks the grid cell drawn under it (column 1, row 0: cell 1).
        Play.tap(610, 30);
        assertTrue(hero.flipped);
        Play.tap(416, 34);
        assertEquals(13, Play.waitFor(3000, 13));
        Play.sleep(300);
        Play.tap(254 + 43, 108);
        assertEquals(1, s.cellIndex);
        Play.tap(580, 330);
        assertEquals(7, Play.waitFor(3000, 7));
        // The sixth icon is the system menu, whose fifth entry (tapped twice: select, confirm)
        // goes back to the title.
        Play.sleep(300);
        Play.tap(566, 34);
        assertEquals(10, Play.waitFor(3000, 10));
        Play.tap(320, 274);
        Play.tap(320, 274);
        assertEquals(42, Play.waitFor(3000, 42));
        Play.tap(60, 330); // left soft key: yes
        assertEquals(5, Play.waitFor(10000, 5));
        // Main menu: it opens on "continue" (the world map saved the game on entry in t2), and a
        // tap on the option strip does what FIRE does: the saved game goes on on the world map.
        assertEquals(6, s.mainMenuCursor);
        Play.sleep(300);
        Play.tap(320, 320);
        assertEquals(7, Play.waitFor(10000, 7));
        assertEquals(0, s.lastKey);
        // The world map's line of text: a tap anywhere shows it whole, the next closes it.
        Play.sleep(300);
        assertTrue(c.locked);
        for (int i = 0; i < 4 && c.locked; i++)
            Play.tap(320, 180);
        assertFalse(c.locked);
        // With a quest of this game done, back to the title and a new game (yes to its question):
        // the new save starts with the quest board clear.
        java.lang.reflect.Field board = GameState.class.getDeclaredField("enemyTable");
        board.setAccessible(true);
        ((byte[][]) board.get(s))[0][0] = 3;
        Play.tap(610, 30);
        Play.tap(566, 34);
        Play.tap(320, 274);
        Play.tap(320, 274);
        Play.tap(60, 330);
        assertEquals(5, Play.waitFor(10000, 5));
        MenusTest.menuTo(0);
        Play.key(FIRE);
        Play.key(-6);
        assertEquals(19, Play.waitFor(10000, 19));
        assertEquals(0, record(13));
    }
}
