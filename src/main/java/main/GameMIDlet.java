/*
 * Creates the game canvas and shows it full screen as soon as the MIDlet is built. On pause it
 * resets and releases input, hides the canvas and stops music. destroyApp stops the canvas before
 * notifying destruction.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Input;

public class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    public GameMIDlet() {
        this.canvas = new GameCanvas(this);
        this.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    /**
     * Left empty because the constructor has already made the canvas current.
     */
    public void startApp () { }

    public void pauseApp () {
        // Input and game are only paused while the screen (state.screenId) is other than 0, 1 or 3.
        if (this.canvas != null && this.canvas.state.screenId != 3 && this.canvas.state.screenId != 0 && this.canvas.state.screenId != 1) {
            Input.reset();
            Input.release();
            this.canvas.hidden = true;
            this.canvas.state.musicPlayer.stop();
        }
    }

    public void destroyApp (boolean unconditional) {
        if (this.canvas != null)
            this.canvas.stop();
        this.notifyDestroyed();
    }
}
