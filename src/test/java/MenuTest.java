import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The main menu (0): exit, the About page, the web link, the info page. */
public class MenuTest extends GameTest {
    /** The sound answer is written only by the exit, so the next launch neither asks nor turns it on. */
    @Test
    public void exitWritesTheSettingsAndEndsTheMidlet() throws Exception {
        launch();
        tick(2);
        press(FIRE);
        press(RSK);
        press('5');
        assertTrue(tickUntil(0, 200));
        select(58);
        assertEquals(7, screen.screenState);
        assertTrue(shown(), shown().contains("Do you want to exit the game?"));
        // The harness stops the loop thread; the base canvas ends the MIDlet only while it has one.
        Field thread = BaseCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        thread.set(screen, new Thread());
        // Held only: the ended MIDlet's event thread takes no more calls.
        hold(LSK);
        tick(1);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(screen.midlet));
        relaunch();
        tick(2);
        press(FIRE);
        assertEquals(-1, screen.screenState);
        assertEquals(1, screen.soundOff);
    }

    @Test
    public void upOnTheFirstItemWrapsToExitAndBackReturnsToTheMenu() throws Exception {
        launch();
        toMainMenu();
        press(UP);
        press(LSK);
        assertEquals(7, screen.screenState);
        press(RSK);
        assertEquals(0, screen.screenState);
        assertTrue(shown(), shown().contains("New game"));
    }

    /** From the pause menu, back on the exit prompt returns to the pause menu. */
    @Test
    public void exitPromptFromPauseGoesBackToPause() throws Exception {
        startPlay();
        press(RSK);
        select(74);
        assertEquals(57, screen.screenState);
        press(RSK);
        assertEquals(7, screen.screenState);
        press(RSK);
        assertEquals(51, screen.screenState);
        assertTrue(shown(), shown().startsWith("Resume\n"));
    }

    /** About shows the MIDlet version; text that fits does not scroll; back returns. */
    @Test
    public void aboutPageShowsTheVersion() throws Exception {
        launch();
        toMainMenu();
        select(56);
        assertEquals(5, screen.screenState);
        String s = shown();
        assertTrue(s, s.contains("About") && s.contains("v1.0.0") && s.contains("Thank you for playing!"));
        press(DOWN);
        assertTrue(shown(), shown().contains("Version"));
        press(RSK);
        assertEquals(0, screen.screenState);
        assertTrue(shown(), shown().contains("New game"));
    }

    /** The JAD's URL_SUPPORT names Support-URL. */
    @Test
    public void webLinkAsksThePhoneToOpenTheUrl() throws Exception {
        launch();
        toMainMenu();
        select(54);
        assertEquals("http://localhost/support", platformRequest);
        assertEquals(0, screen.screenState);
    }

    /**
     * Item 625 is listed when the settings record holds a name. No screen sets one, so the record is
     * written with the game's own writer, as an earlier run would have left it.
     */
    @Test
    public void infoPageShowsAndGoesBack() throws Exception {
        launch();
        onEventThread(new Runnable() {
            public void run() {
                screen.itemName = "ANNA";
                screen.transferData((byte) 1);
            }
        });
        relaunch();
        toMainMenu();
        assertTrue(shown(), shown().startsWith("Info\n"));
        press(LSK);
        assertEquals(123, screen.screenState);
        String s = shown();
        assertTrue(s, s.contains("Info") && s.contains("Your progress is kept") && s.contains("Back"));
        press(RSK);
        assertEquals(0, screen.screenState);
    }
}
