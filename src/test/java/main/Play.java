package main;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet once in MicroEmulator's headless device and drives its canvas as a user would. */
final class Play {
    static GameMIDlet midlet;
    static GameCanvas canvas;
    static GameState state;

    static synchronized void start() {
        if (canvas != null)
            return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "640", "360", "main.GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && canvas == null; i++) {
            canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            sleep(50);
        }
        state = canvas.state;
    }

    /** From the start: logo, loading, music prompt (answered no), title, main menu. */
    static void toMainMenu() {
        start();
        waitFor(20000, 2);
        key(-7);
        waitFor(5000, 4);
        key(-5);
        waitFor(5000, 5);
    }

    /** A key pressed and let go, each seen by the game loop. */
    static void key(int code) {
        canvas.keyPressed(code);
        sleep(200);
        canvas.keyReleased(code);
        sleep(200);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        sleep(200);
        canvas.pointerReleased(x, y);
        sleep(200);
    }

    /** Waits until the screen number is one of the given ones; returns the screen then. */
    static int waitFor(long millis, int... screens) {
        long end = System.currentTimeMillis() + millis;
        do {
            for (int s : screens)
                if (state.screenId == s)
                    return s;
            sleep(40);
        } while (System.currentTimeMillis() < end);
        return state.screenId;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
