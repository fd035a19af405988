import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** BaseCanvas as GameScreen uses it: key mapping, press/hold/repeat, the record round trip, text lookup and width. */
public class InputTest extends GameTest {
    /** Each phone key gives exactly one game code, the one GameScreen tests; on the title screen only '5' acts. */
    @Test
    public void eachKeyGivesOneGameCode() throws Exception {
        launch();
        tick(2);
        press(FIRE);
        press(LSK);
        int[][] keys = {{UP, 1}, {DOWN, 6}, {LEFT, 2}, {RIGHT, 5}, {FIRE, 8}, {'#', 3}, {'*', 10}, {LSK, 27}, {RSK, 29},
                {'0', 16}, {'1', 17}, {'2', 18}, {'3', 19}, {'4', 20}, {'6', 22}, {'7', 23}, {'8', 24}, {'9', 25}};
        for (int[] key : keys) {
            hold(key[0]);
            tick(1);
            assertEquals("key " + key[0], 1 << key[1], screen.readKey());
            release(key[0]);
            tick(1);
        }
        assertEquals(-1, screen.screenState);
        press('5');
        assertEquals(-4, screen.screenState);
    }

    /** A key let go before the tick still counts once; a held key acts once, then every repeat delay (110 ms), until let go. */
    @Test
    public void heldKeyRepeatsAfterTheDelay() throws Exception {
        launch();
        toMainMenu();
        int item = screen.menuCursor;
        hold(DOWN);
        release(DOWN);
        tick(1);
        assertEquals(item + 1, screen.menuCursor);
        hold(DOWN);
        tick(1);
        assertEquals(item + 2, screen.menuCursor);
        Thread.sleep(150);
        tick(1);
        assertEquals(item + 3, screen.menuCursor);
        release(DOWN);
        Thread.sleep(150);
        tick(2);
        assertEquals(item + 3, screen.menuCursor);
    }

    /** The settings GameScreen writes to record 9 come back whole at the next launch; only the bytes written are stored. */
    @Test
    public void settingsComeBackAtTheNextLaunch() throws Exception {
        launch();
        toMainMenu();
        final String[] labels = {"TO     ", " ", "A      "};
        final byte[] keys = {6, 1, 2, 5, 18, 24, 20, 22, 21, 23, 25, 17, 10, 3, 16, 19};
        screen.labels = labels.clone();
        screen.actionKeys = keys.clone();
        screen.subStep = 1;
        screen.gameInProgress = true;
        onEventThread(() -> screen.transferData((byte) 1));
        assertEquals(9 + 3 + 9 + 16 + 4 + 3, BaseCanvas.readRecord(9).length);
        relaunch();
        assertArrayEquals(labels, screen.labels);
        assertArrayEquals(keys, screen.actionKeys);
        assertTrue(screen.gameInProgress);
        assertEquals(1, screen.subStep);
        assertEquals(0, screen.soundOff);
        assertEquals(1, screen.soundAsked);
        assertEquals(" ", screen.itemName);
    }

    /**
     * Text is placed by its width: centred on x 104, the soft-key labels from x 5 and up to x 203, wrapped lines within
     * their box. From the loading screen on, getText reads the level's table, which holds the menu texts as well.
     */
    @Test
    public void textIsLookedUpAndPlacedByItsWidth() throws Exception {
        launch();
        toMainMenu();
        Placed placed = new Placed();
        g = placed;
        select(53);
        int[] title = placed.span("Load game");
        assertEquals(208, title[0] + title[1], 1);
        assertArrayEquals(new int[] {5, 203}, placed.span("SelectBack"));
        press(RSK);
        select(52);
        String[] hint = {"Tip: press the right soft key during", "play to pause."};
        for (String line : hint) {
            int[] span = placed.span(line);
            assertTrue(line, span[1] - span[0] <= 168);
            assertEquals(line, 208, span[0] + span[1], 1);
        }
        assertTrue(tickUntil(50, 200));
        assertEquals("Use the arrow keys or 2, 4, 6 and 8 to move.", screen.getText(93));
        assertEquals("Resume", screen.getText(69));
    }

    /** Keeps, per line of the last frame, the x where its first char starts and where its last char ends. */
    class Placed extends TextGraphics {
        TreeMap<Integer, int[]> spans = new TreeMap<Integer, int[]>();

        public void drawChar(char c, int x, int y, int anchor) {
            if (lines.get(y) == null) {
                spans.put(y, new int[] {x, x});
            }
            super.drawChar(c, x, y, anchor);
            int[] span = spans.get(y);
            span[0] = Math.min(span[0], x);
            span[1] = Math.max(span[1], x + screen.charWidth(c));
        }

        int[] span(String text) {
            for (Map.Entry<Integer, StringBuilder> line : lines.entrySet()) {
                if (line.getValue().toString().equals(text)) {
                    return spans.get(line.getKey());
                }
            }
            throw new AssertionError("no line " + text + " in\n" + shown());
        }
    }
}
