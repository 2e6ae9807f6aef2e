package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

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
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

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

    /** Moves the main menu cursor to an entry with the right key. */
    static void menuTo(int entry) {
        for (int i = 0; i < 8 && Play.state.sceneTimer != entry; i++)
            Play.key(RIGHT);
        assertEquals(entry, Play.state.sceneTimer);
    }

    static Object musicPlayer() throws Exception {
        Field f = unnamed.MidiPlayer.class.getDeclaredField("player");
        f.setAccessible(true);
        return f.get(Play.state.frameTimer);
    }

    @Test
    public void t1Job02MainMenu() {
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
        assertEquals(5, Play.state.lives);
    }

    @Test
    public void t2Job14Settings() {
        assertEquals("/datas/0.mid", Play.state.frameTimer.resourcePath);
        menuTo(1);
        Play.key(FIRE);
        assertEquals(20, Play.waitFor(3000, 20));
        Play.key(RIGHT); // music off: the track is let go
        Play.sleep(300);
        assertEquals(1, Play.state.soundOption);
        assertNull(Play.state.frameTimer.resourcePath);
        Play.key(RIGHT); // on again: the menu's track comes back
        Play.sleep(300);
        assertEquals(0, Play.state.soundOption);
        assertEquals("/datas/0.mid", Play.state.frameTimer.resourcePath);
        Play.key(SOFT_RIGHT);
        assertEquals(5, Play.waitFor(3000, 5));
    }

    @Test
    public void t3Job15PauseAndResume() throws Exception {
        // The host pauses the MIDlet, then covers the canvas (hideNotify): both show the pause screen and hold the
        // game until the right soft key, which starts the music again.
        for (int way = 0; way < 2; way++) {
            Object player = musicPlayer();
            byte cursor = Play.state.sceneTimer;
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
            Play.key(RIGHT);
            assertEquals(tick, Play.state.subState);
            assertEquals(cursor, Play.state.sceneTimer);
            Play.key(SOFT_RIGHT);
            assertFalse(Play.canvas.hidden);
            assertEquals("/datas/0.mid", Play.state.frameTimer.resourcePath);
            assertNotNull(musicPlayer());
            assertNotSame(player, musicPlayer());
            Play.sleep(300);
            assertTrue(tick != Play.state.subState);
            assertEquals(5, Play.state.lives);
        }
    }

    @Test
    public void t6Job17Exit() {
        // Exit ends the game loop through destroyApp, which tells the host.
        menuTo(4);
        Play.key(FIRE);
        Play.sleep(500);
        assertTrue(hostCalls.toString(), hostCalls.contains("notifyDestroyed"));
        byte tick = Play.state.subState;
        Play.sleep(300);
        assertEquals(tick, Play.state.subState);
    }
}
