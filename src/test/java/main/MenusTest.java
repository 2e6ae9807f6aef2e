package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * Menus, settings, pause, save and exit, from the MIDlet's start with the keys; the methods build on
 * each other in name order (music is switched on at the start prompt).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the MIDlet asked of its host (platformRequest, notifyDestroyed), seen through a wrapper. */
    static final List<String> hostCalls = new ArrayList<String>();

    @BeforeClass
    public static void start() {
        Play.start();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed"))
                            hostCalls.add(m.getName() + (args[0] instanceof String ? " " + args[0] : ""));
                        return m.invoke(host, args);
                    }
                }));
        assertEquals(2, Play.waitFor(20000, 2));
        Play.key(SOFT_LEFT); // music on
        assertEquals(4, Play.waitFor(5000, 4));
        Play.key(FIRE);
        assertEquals(5, Play.waitFor(5000, 5));
    }

    /** Moves the main menu cursor to an entry the short way round. */
    static void menuTo(int entry) {
        int n = Play.state.moveTable[Play.state.difficulty2].length;
        int key = (entry - Play.state.mainMenuCursor + n) % n <= n / 2 ? RIGHT : LEFT;
        for (int i = 0; i < n && Play.state.mainMenuCursor != entry; i++)
            Play.key(key);
        assertEquals(entry, Play.state.mainMenuCursor);
    }

    static Object musicPlayer() throws Exception {
        Field f = unnamed.MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(Play.state.musicPlayer);
    }

    @Test
    public void t1MainMenu() {
        // Settings, help and about open over the menu and go back to it with the right soft key.
        int[][] entries = {{1, 20}, {2, 21}, {3, 22}};
        for (int[] e : entries) {
            menuTo(e[0]);
            Play.key(FIRE);
            assertEquals(e[1], Play.waitFor(3000, e[1]));
            Play.key(SOFT_RIGHT);
            assertEquals(5, Play.waitFor(3000, 5));
        }
        // More games asks the host to open the web page and stays on the menu.
        menuTo(5);
        Play.key(FIRE);
        Play.sleep(500);
        assertTrue(hostCalls.toString(), hostCalls.contains("platformRequest http://games.example"));
        assertEquals(5, Play.state.screenId);
    }

    @Test
    public void t2Settings() {
        assertEquals("/datas/0.mid", Play.state.musicPlayer.resourcePath);
        menuTo(1);
        Play.key(FIRE);
        assertEquals(20, Play.waitFor(3000, 20));
        Play.key(RIGHT); // music off: the track is let go
        Play.sleep(300);
        assertEquals(1, Play.state.soundOption);
        assertNull(Play.state.musicPlayer.resourcePath);
        Play.key(RIGHT); // on again: the menu's track comes back
        Play.sleep(300);
        assertEquals(0, Play.state.soundOption);
        assertEquals("/datas/0.mid", Play.state.musicPlayer.resourcePath);
        Play.key(SOFT_RIGHT);
        assertEquals(5, Play.waitFor(3000, 5));
        // A new game: loading lets the menu's track go, the first fight (chapter 13) plays its own.
        menuTo(0);
        Play.key(FIRE);
        assertEquals(6, Play.waitFor(3000, 6));
        assertNull(Play.state.musicPlayer.resourcePath);
        assertEquals(19, Play.waitFor(8000, 19));
        for (int i = 0; i < 40 && Play.state.screenId == 19; i++)
            Play.key(FIRE);
        assertEquals(8, Play.waitFor(10000, 8));
        assertEquals("/datas/" + (Play.state.menu.stateTable[13] + 2) + ".mid", Play.state.musicPlayer.resourcePath);
        for (int i = 0; i < 30 && Play.state.scriptRunner.running; i++)
            Play.key(FIRE); // the fight's opening lines
        assertFalse(Play.state.scriptRunner.running);
    }

    @Test
    public void t3PauseAndResume() throws Exception {
        // In the fight, the host pauses the MIDlet, then covers the canvas (hideNotify): both show
        // the pause screen and hold the game until the right soft key, which starts the music again
        // and does nothing else (in a fight it would open the hero's icon bar).
        String track = Play.state.musicPlayer.resourcePath;
        for (int way = 0; way < 2; way++) {
            Object player = musicPlayer();
            if (way == 0)
                Play.midlet.pauseApp();
            else { // another screen of the host covers the canvas for a while
                Display.getDisplay(Play.midlet).setCurrent(new Form("call"));
                Play.sleep(300);
                Display.getDisplay(Play.midlet).setCurrent(Play.canvas);
                Play.sleep(300);
            }
            assertTrue(Play.canvas.hidden);
            byte tick = Play.state.subState;
            int x = Play.state.player.hero.posX;
            Play.key(RIGHT);
            assertEquals(tick, Play.state.subState);
            assertEquals(x, Play.state.player.hero.posX);
            Play.key(SOFT_RIGHT);
            assertFalse(Play.canvas.hidden);
            assertFalse(Play.state.player.hero.flipped);
            assertEquals(track, Play.state.musicPlayer.resourcePath);
            assertNotNull(musicPlayer());
            assertNotSame(player, musicPlayer());
            Play.sleep(300);
            assertTrue(tick != Play.state.subState);
            assertEquals(8, Play.state.screenId);
        }
    }

    /** Moves the system menu cursor to an entry with the down key. */
    static void systemTo(int entry) {
        for (int i = 0; i < 6 && Play.state.systemMenuCursor != entry; i++)
            Play.key(DOWN);
        assertEquals(entry, Play.state.systemMenuCursor);
    }

    /** Fires on a system menu entry that only shows a message; returns the message and waits it out. */
    static int systemMessage(int entry) {
        systemTo(entry);
        Play.key(FIRE);
        assertTrue(Play.state.messageActive);
        int message = Play.state.messageId;
        for (int i = 0; i < 50 && Play.state.messageActive; i++)
            Play.sleep(100);
        assertFalse(Play.state.messageActive);
        return message;
    }

    /** Soft-right shows the hero's icon bar (if not shown yet); its sixth icon is the system menu. */
    static void openSystemMenu(int from) {
        for (int i = 0; i < 50 && Play.state.messageActive; i++)
            Play.sleep(100); // a message on screen holds the keys
        if (!Play.state.player.hero.flipped)
            Play.key(SOFT_RIGHT);
        assertTrue(Play.state.player.hero.flipped);
        Play.tap(566, 34);
        assertEquals(10, Play.waitFor(3000, 10));
        assertEquals(from, Play.state.screenStack.peek());
    }

    @Test
    public void t4SystemMenu() {
        openSystemMenu(8);
        assertEquals(34, systemMessage(0)); // super shop: "not open" without the licence
        assertEquals(14, systemMessage(1)); // no saving in a fight
        int[][] opens = {{2, 21}, {3, 20}, {4, 42}}; // help, settings, back to title (asked first)
        for (int[] e : opens) {
            systemTo(e[0]);
            Play.key(FIRE);
            assertEquals(e[1], Play.waitFor(3000, e[1]));
            Play.key(SOFT_RIGHT);
            assertEquals(10, Play.waitFor(3000, 10));
        }
        Play.key(SOFT_RIGHT);
        assertEquals(8, Play.waitFor(3000, 8));
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("WKZ2", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void t5SaveAndContinue() throws Exception {
        // Out of the first fight into the town: right to the exit, where a few lines are said.
        Play.canvas.keyPressed(RIGHT);
        for (int i = 0; i < 60 && !Play.state.scriptRunner.running; i++)
            Play.sleep(500);
        Play.canvas.keyReleased(RIGHT);
        for (int i = 0; i < 30 && Play.state.screenId == 8; i++)
            Play.key(FIRE);
        assertEquals(7, Play.waitFor(10000, 7));
        Play.sleep(800); // the town's welcome starts
        for (int i = 0; i < 40 && ScriptRunner.scriptActive; i++)
            Play.key(FIRE);
        // Save from the system menu: "saving", then "game saved"; the store holds the game.
        openSystemMenu(7);
        systemTo(1);
        Play.key(FIRE);
        for (int i = 0; i < 50 && !Play.state.messageActive; i++)
            Play.sleep(100);
        assertEquals(15, Play.state.messageId);
        assertEquals(1, record(1)[0]);
        assertEquals(Play.state.lastKey, record(9)[0]);
        assertEquals(Play.state.actorCount, new DataInputStream(new ByteArrayInputStream(record(7))).readInt());
        // As if a later session had changed the balance: continue must read it from the store.
        RecordStore store = RecordStore.openRecordStore("WKZ2", false);
        store.setRecord(7, new byte[] {0, 0, 0x10, (byte) 0xE1}, 0, 4);
        store.closeRecordStore();
        for (int i = 0; i < 50 && Play.state.messageActive; i++)
            Play.sleep(100);
        // Back to title (asked first), where continue is now offered and selected.
        systemTo(4);
        Play.key(FIRE);
        assertEquals(42, Play.waitFor(3000, 42));
        Play.key(SOFT_LEFT);
        assertEquals(5, Play.waitFor(10000, 5));
        assertEquals(6, Play.state.mainMenuCursor);
        // New game asks before it clears the save; the right soft key keeps it.
        menuTo(0);
        Play.key(FIRE);
        assertTrue(Play.state.newGamePrompt);
        Play.key(SOFT_RIGHT);
        assertFalse(Play.state.newGamePrompt);
        assertEquals(5, Play.state.screenId);
        menuTo(6);
        Play.key(FIRE);
        assertEquals(7, Play.waitFor(10000, 7));
        assertEquals(0x10E1, Play.state.actorCount);
    }

    @Test
    public void t6Exit() {
        // From the town back to the title, whose exit ends the game loop through destroyApp, which
        // tells the host.
        openSystemMenu(7);
        systemTo(4);
        Play.key(FIRE);
        assertEquals(42, Play.waitFor(3000, 42));
        Play.key(SOFT_LEFT);
        assertEquals(5, Play.waitFor(10000, 5));
        menuTo(4);
        Play.key(FIRE);
        Play.sleep(500);
        assertTrue(hostCalls.toString(), hostCalls.contains("notifyDestroyed"));
        byte tick = Play.state.subState;
        Play.sleep(300);
        assertEquals(tick, Play.state.subState);
    }
}
