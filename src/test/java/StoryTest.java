import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The way through the chapters: exits, death, story and info pages, chapter select. */
public class StoryTest extends GameTest {
    /** Holds key until the screen leaves play (at most max ticks). */
    void walkUntilLeavingPlay(int key, int max) throws Exception {
        hold(key);
        for (int i = 0; i < max && screen.screenState == 50; i++) {
            tick(1);
        }
        release(key);
    }

    /** Chapter 1's exit (250, 215) leads to 117, then chapter 2; chapter 2's exit (280, 100) to the ending (100), then the main menu. */
    @Test
    public void exitsLeadToChapter2ThenToTheEnding() throws Exception {
        startPlay();
        // Along the top to the gap in the wall (x 240-311), then down onto the exit.
        walk(RIGHT, 76);
        walkUntilLeavingPlay(DOWN, 80);
        assertEquals(117, screen.screenState);
        tick(1);
        assertTrue(shown(), shown().contains("Chapter complete!"));
        press(LSK);
        assertEquals(49, screen.screenState);
        assertTrue(shown(), shown().contains("Chapter 2"));
        assertTrue(tickUntil(50, 300));
        assertEquals(2, screen.mode);
        // Below the end of the wall at x 160 (feet from y 160), then right.
        walk(DOWN, 39);
        walkUntilLeavingPlay(RIGHT, 90);
        assertEquals(100, screen.screenState);
        tick(1);
        assertTrue(shown(), shown().contains("Congratulations!"));
        press(LSK);
        assertEquals(0, screen.screenState);
        assertTrue(shown(), shown().contains("New game"));
    }

    /** Health 10 in front of unit 0: its next hit kills the player. */
    void dieByAUnit() throws Exception {
        walk(RIGHT, 20);
        walk(DOWN, 10);
        screen.gameState.health = 10;
        for (int i = 0; i < 200 && screen.screenState == 50; i++) {
            tick(1);
        }
    }

    /** Death leads to 70; LSK retries the chapter from its start; RSK writes the autosave and shows the main menu. */
    @Test
    public void deathOffersARetryAndBackSavesAndLeaves() throws Exception {
        startPlay();
        dieByAUnit();
        assertEquals(70, screen.screenState);
        assertEquals(0, screen.gameState.health);
        assertTrue(shown(), shown().contains("You have been defeated. Try again?"));
        press(LSK);
        assertTrue(tickUntil(50, 300));
        assertEquals(0, screen.playerState);
        assertTrue(screen.gameState.health > 0);
        assertEquals(24, screen.playerX >> 8);
        dieByAUnit();
        assertEquals(70, screen.screenState);
        assertNull(BaseCanvas.readRecord(3));
        press(RSK);
        assertEquals(0, screen.screenState);
        assertNotNull(BaseCanvas.readRecord(3));
        assertTrue(shown(), shown().contains("New game"));
    }

    /** Walks onto the command at (x, y): its page (state) shows text; key returns to play. */
    void visit(int x, int y, int state, String text, int key) throws Exception {
        walkOnto(x, y);
        assertEquals(state, screen.screenState);
        assertTrue(shown(), shown().contains(text));
        press(key);
        assertEquals(50, screen.screenState);
    }

    /** The intro (92) shows the chapter's goal and gives way to play; the pages of the level commands show and return to play. */
    @Test
    public void storyAndInfoPagesShowAndReturnToPlay() throws Exception {
        launch();
        toMainMenu();
        select(52);
        assertTrue(tickUntil(92, 100));
        assertTrue(shown(), shown().contains("Goal\nFind the exit to finish this chapter.\n"));
        assertTrue(tickUntil(50, 200));
        walkOnto(160, 150);
        assertEquals(112, screen.screenState);
        assertTrue(shown(), shown().startsWith("Upgrades\nHere you can buy upgrades with\n"));
        press(LSK);
        assertEquals(74, screen.screenState);
        press(RSK);
        visit(80, 150, 119, "Message\nPress Continue to return to the\ngame.\nContinue\n", LSK);
        visit(40, 150, 102, "Skip", RSK);
        visit(200, 200, 104, "Skip", RSK);
        visit(160, 200, 118, "Press Continue to return to the\ngame.\n", LSK);
        // The trader's story (page 0) leads to the cut scene 94; Skip lands in play at the skip point.
        walkOnto(40, 200);
        assertEquals(112, screen.screenState);
        press(LSK);
        assertEquals(94, screen.screenState);
        press(RSK);
        tick(20);
        assertEquals(50, screen.screenState);
    }

    /** Chapter 1's picker (45) lists its one item and reloads chapter 1; the chapter select (107) lists both chapters and loads the one chosen. */
    @Test
    public void chapterSelectLoadsTheChosenChapter() throws Exception {
        startPlay();
        walkOnto(12, 200);
        assertEquals(45, screen.screenState);
        assertTrue(shown(), shown().startsWith("Chapter 1\nSelect\n"));
        press(LSK);
        assertEquals(49, screen.screenState);
        assertTrue(shown(), shown().contains("Chapter 1"));
        assertTrue(tickUntil(50, 300));
        assertEquals(1, screen.mode);
        walkOnto(120, 200);
        assertEquals(107, screen.screenState);
        assertTrue(shown(), shown().startsWith("Chapter 1\nChapter 2\n"));
        press(DOWN);
        press(LSK);
        assertEquals(49, screen.screenState);
        assertTrue(shown(), shown().contains("Chapter 2"));
        assertTrue(tickUntil(50, 300));
        assertEquals(2, screen.mode);
    }
}
