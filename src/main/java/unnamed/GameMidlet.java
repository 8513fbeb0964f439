/*
 * Creates the game once and shows it, and shows the same instance again on later starts; shutdown
 * stops all sound.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private GameState game;

    protected void startApp() {
        if (game == null) {
            game = new GameState(this);
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stopAll();
    }

    // Called by the game when the player leaves it
    public void exit() {
        // Runs the platform shutdown cleanup, then notifyDestroyed.
        destroyApp(true);
        notifyDestroyed();
    }
}
