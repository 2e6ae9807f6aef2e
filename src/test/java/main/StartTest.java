/*
 * Starts the MIDlet once for the class, then walks it to the main menu. Each step waits for the
 * next screen id within a time limit, then sends the key that moves it on.
 */
package main;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MIDlet as MicroEmulator starts it: logo and music prompt, title, main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * Negative key codes, as the emulator's canvas gets them. Only FIRE and SOFT_RIGHT are sent
     * here.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() {
        Play.start();
    }

    @Test
    public void startReachesTheMainMenu() {
        // The first wait is the longest because it also covers the MIDlet's startup.
        assertEquals(2, Play.waitFor(20000, 2));
        Play.key(SOFT_RIGHT);
        assertEquals(4, Play.waitFor(5000, 4));
        Play.key(FIRE);
        assertEquals(5, Play.waitFor(5000, 5));
    }
}
