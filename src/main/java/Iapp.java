/*
 * Runs the game as a MIDlet: the first startApp builds and shows the one GameCanvas, later
 * startApp calls hand back to it, and quit ends the MIDlet when the game thread asks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game screen and shows it; a later one is a resume
 * after pauseApp and lets the screen pick up where it was.
 */
public class Iapp extends MIDlet {

    /**
     * Tracks by the number that playSound passes: 0 the match music, 1 the start and end jingle,
     * 2 the menu music.
     */
    String[] soundSource = {"/match.mid", "/jingle.mid", "/menu.mid"};
    GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(this.canvas);
        } else {
            // A resume keeps the same canvas and its state; MatchTest shows a resume mid-match
            // landing on the stop screen, and MenuTest one on the menu replaying its music.
            this.canvas.handleStateEnter();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game thread once the exit prompt is confirmed.
     */
    void quit() {
        // destroyApp does nothing here, so notifyDestroyed alone ends the MIDlet.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
