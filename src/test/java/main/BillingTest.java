package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Paid offers, from the MIDlet's start; the methods build on each other in name order. The
 * billing stand-in answers unpaid until the last test sets it paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    static final int DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void start() {
        Play.toMainMenu();
        Play.key(FIRE); // new game: story pages, then the prologue fight
        Play.waitFor(8000, 19);
        for (int i = 0; i < 80 && Play.state.screenId != 8; i++)
            Play.key(FIRE);
        assertEquals(8, Play.state.screenId);
        // The prologue's opening line is closed first, or it stays up (locked) into the town.
        for (int i = 0; i < 20 && !Play.canvas.locked; i++)
            Play.sleep(100);
        for (int i = 0; i < 4 && Play.canvas.locked; i++)
            Play.key(FIRE);
    }

    static int savedInt(int record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WKZ2", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(record))).readInt();
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Soft-right shows the hero's icon bar; taps an icon (4 game shop, 5 system menu). */
    static void icon(int i) {
        Play.key(SOFT_RIGHT);
        assertTrue(Play.state.player.hero.flipped);
        Play.tap(316 + 50 * i, 34);
    }

    @Test
    public void t1ReviveOfferOnDeathUnpaid() {
        GameState s = Play.state;
        short monster = s.player.monsters[0].health;
        // The hero's health running out in a fight is the fight's test; here it is set to 0.
        s.player.hero.energy[2] = 0;
        assertEquals(35, Play.waitFor(5000, 35));
        assertEquals(2, s.lastDirection); // revive on the spot
        assertEquals(0, s.faceState); // the offer
        Play.key(SOFT_LEFT);
        assertEquals(2, s.faceState); // "短信发送失败 / 不产生任何费用"
        assertEquals(0, s.player.hero.energy[2]);
        assertEquals(monster, s.player.monsters[0].health);
        Play.key(SOFT_RIGHT); // unpaid: back to town (the world map) with 1 health
        assertEquals(6, Play.waitFor(3000, 6));
        assertEquals(7, Play.waitFor(8000, 7));
        assertEquals(0, s.lastKey);
        assertEquals(1, s.player.hero.energy[2]);
    }

    @Test
    public void t2LicenceGateHoldsUnpaid() {
        GameState s = Play.state;
        for (int i = 0; i < 20 && ScriptRunner.scriptActive; i++)
            Play.key(FIRE); // the world map's greeting
        // Town 6 at story progress 7: the way there (fights, doors) is the town's and fight's test.
        s.lastKey = 6;
        s.energy = 7;
        s.loadPhase = 5;
        s.changeState((byte) 6);
        assertEquals(7, Play.waitFor(8000, 7));
        Play.sleep(1000);
        // The door down to the world map asks for the licence (point 0) instead of leaving.
        for (int i = 0; i < 12 && s.screenId == 7; i++)
            Play.key(DOWN);
        assertEquals(35, s.screenId);
        assertEquals(0, s.lastDirection);
        Play.key(SOFT_LEFT);
        assertEquals(2, s.faceState);
        Play.key(SOFT_RIGHT); // unpaid: the town reloads, the hero stays in it
        assertEquals(6, Play.waitFor(3000, 6));
        assertEquals(7, Play.waitFor(8000, 7));
        assertEquals(6, s.lastKey);
        assertEquals(0, s.flags & 1);
        Play.sleep(1000);
        // Without the licence the game shop and the super shop answer "未开启" (message 34).
        icon(4);
        assertTrue(s.messageActive);
        assertEquals(34, s.messageId);
        assertEquals(7, s.screenId);
        for (int i = 0; i < 50 && s.messageActive; i++)
            Play.sleep(100);
        Play.tap(566, 34);
        assertEquals(10, Play.waitFor(3000, 10));
        Play.key(FIRE);
        assertTrue(s.messageActive);
        assertEquals(34, s.messageId);
        assertEquals(10, s.screenId);
        for (int i = 0; i < 50 && s.messageActive; i++)
            Play.sleep(100);
        Play.key(SOFT_RIGHT);
        assertEquals(7, Play.waitFor(3000, 7));
        Play.key(SOFT_RIGHT); // icon bar off
    }

    @Test
    public void t3PaidAnswerGrantsTheRewards() throws Exception {
        Field answer = unnamed.Dialogs.class.getDeclaredField("answer");
        answer.setAccessible(true);
        answer.setBoolean(null, true);
        GameState s = Play.state;
        // Paying at the gate sets the licence bit and lets the hero through to the world map.
        for (int i = 0; i < 12 && s.screenId == 7; i++)
            Play.key(DOWN);
        assertEquals(35, s.screenId);
        Play.key(SOFT_LEFT);
        assertEquals(3, s.faceState);
        assertEquals(1, s.flags & 1);
        Play.key(SOFT_LEFT);
        Play.waitFor(3000, 6);
        assertEquals(7, Play.waitFor(8000, 7));
        assertEquals(0, s.lastKey);
        for (int i = 0; i < 50 && (s.messageActive || ScriptRunner.scriptActive); i++)
            if (s.messageActive)
                Play.sleep(100);
            else
                Play.key(FIRE); // the world map's greeting
        // Now the super shop opens; buying ingots (point 3) adds 20000 and saves it.
        icon(5);
        assertEquals(10, Play.waitFor(3000, 10));
        Play.key(FIRE);
        assertEquals(36, Play.waitFor(3000, 36));
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals(35, Play.waitFor(3000, 35));
        assertEquals(3, s.lastDirection);
        int money = s.actorCount;
        Play.key(SOFT_LEFT);
        assertEquals(3, s.faceState);
        assertEquals(money + 20000, s.actorCount);
        assertEquals(money + 20000, savedInt(7));
        Play.key(SOFT_LEFT);
        assertEquals(36, Play.waitFor(3000, 36));
    }
}
