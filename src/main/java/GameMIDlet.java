/*
 * Builds the game screen on the first startApp and starts its loop, then shows it on every start;
 * pause and destroy pass to the screen's hide and exit events.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            screen.start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
        screen.onHideEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        screen.onLifecycleEvent(3);
    }
}
