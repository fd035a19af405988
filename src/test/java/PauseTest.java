import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class PauseTest extends GameTest {
    /** RSK, or the phone hiding the game, pauses play (51); Resume (69) returns to play (50). */
    @Test
    public void pauseAndResume() throws Exception {
        startPlay();
        press(RSK);
        assertEquals(51, screen.screenState);
        assertEquals("Resume\nSave game\nLoad game\nOptions\nMain menu\nExit game\nSelect\n", shown());
        select(69);
        tick(5);
        assertEquals(50, screen.screenState);
        final Canvas call = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        onEventThread(() -> display.setCurrent(call));
        // The phone hides the game (a call, say) and shows it again; the emulator does both on its own time.
        for (int i = 0; i < 100 && screen.screenState != 51; i++) {
            Thread.sleep(10);
        }
        assertEquals(51, screen.screenState);
        onEventThread(() -> display.setCurrent(screen));
        for (int i = 0; i < 100 && !screen.isShown(); i++) {
            Thread.sleep(10);
        }
        tick(1);
        assertEquals(51, screen.screenState);
        select(69);
        tick(5);
        assertEquals(50, screen.screenState);
    }

    /**
     * Main menu (73) asks to save first (57): LSK leads to the slot list; RSK writes the autosave and shows the
     * main menu. Once that has ended, Back from Save game's slot list leads to the pause menu again.
     */
    @Test
    public void quitToTheMainMenu() throws Exception {
        startPlay();
        press(RSK);
        select(73);
        assertEquals(57, screen.screenState);
        assertTrue(shown(), shown().contains("before you quit?"));
        press(LSK);
        assertEquals(53, screen.screenState);
        assertTrue(shown(), shown().startsWith("Save game\nEmpty\n"));
        press(RSK);
        assertEquals(57, screen.screenState);
        // Saving first has written the autosave already; drop it to see the other answer write it.
        BaseCanvas.deleteRecord(3);
        assertNull(BaseCanvas.readRecord(3));
        press(RSK);
        assertEquals(0, screen.screenState);
        assertNotNull(BaseCanvas.readRecord(3));
        assertTrue(shown(), shown().contains("New game\nLoad game\n"));
        select(51);
        assertTrue(tickUntil(50, 200));
        press(RSK);
        select(70);
        assertEquals(53, screen.screenState);
        press(RSK);
        assertEquals(51, screen.screenState);
    }
}
