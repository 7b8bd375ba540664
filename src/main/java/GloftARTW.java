/*
 * MIDlet entry point: the platform's startApp, pauseApp and destroyApp calls create one Game with
 * its thread on first start, then resume, pause or ask it to exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftARTW extends MIDlet {

    public static GloftARTW instance;

    public static Game game;

    public GloftARTW() { instance = this; }

    @Override
    public final void startApp() {
        // startApp also runs after each pause, so the Game is built only once and later calls just
        // resume it.
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.startThread();
        }
        game.resumeGame();
    }

    @Override
    public final void pauseApp() {
        Game.pauseGame();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            Game.requestExit();
        }
    }

}
