package main;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One short test a job, through the MIDlet as MicroEmulator starts it; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() {
        Play.start();
    }

    @Test
    public void job01StartReachesTheMainMenu() {
        assertEquals(2, Play.waitFor(20000, 2));
        Play.key(SOFT_RIGHT);
        assertEquals(4, Play.waitFor(5000, 4));
        Play.key(FIRE);
        assertEquals(5, Play.waitFor(5000, 5));
    }
}
