import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest extends GameTest {
    /** New game shows the loading screen (49), then play (50); once there is progress, the overwrite prompt (93) comes first. */
    @Test
    public void newGameLoadsThenPlays() throws Exception {
        launch();
        toMainMenu();
        select(52);
        assertEquals(49, screen.screenState);
        assertTrue(shown(), shown().startsWith("Loading...\nChapter 1\n"));
        assertTrue(tickUntil(50, 200));
        tick(10);
        assertEquals(50, screen.screenState);
        press(RSK);
        select(73);
        press(RSK);
        select(52);
        assertEquals(93, screen.screenState);
        assertTrue(shown(), shown().contains("overwritten"));
        press(LSK);
        assertEquals(49, screen.screenState);
        assertNull(BaseCanvas.readRecord(3));
        assertTrue(tickUntil(50, 200));
    }

    /** Once an autosave exists the main menu offers Continue, which loads record 3 and resumes play from it. */
    @Test
    public void continueResumesTheAutosave() throws Exception {
        launch();
        toMainMenu();
        assertFalse(shown(), shown().contains("Continue"));
        select(52);
        assertTrue(tickUntil(50, 200));
        screen.gameState.health = 37;
        screen.coins = 123;
        press(RSK);
        select(73);
        press(RSK);
        relaunch();
        toMainMenu();
        assertTrue(shown(), shown().startsWith("Continue\nNew game\n"));
        select(51);
        assertEquals(49, screen.screenState);
        assertTrue(tickUntil(50, 200));
        assertEquals(37, screen.gameState.health);
        assertEquals(123, screen.coins);
    }
}
