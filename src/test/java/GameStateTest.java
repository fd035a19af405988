import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** GameState's rules, on the live game of a new game in play. */
public class GameStateTest extends GameTest {
    /** The -1 start values guard unit 0: with no protected unit yet, unit 0 takes a hit like any other unit. */
    @Test
    public void unitZeroIsNotProtectedAtTheStart() throws Exception {
        startPlay();
        short health = screen.level.units[0][5];
        onEventThread(() -> screen.hitEnemy(0, 3));
        assertTrue(screen.level.units[0][5] < health);
    }

    /** addMessage keeps each id once, in the first free place, ten at most; removeMessage closes the gap. */
    @Test
    public void messageListKeepsEachIdOnce() throws Exception {
        startPlay();
        GameState state = screen.gameState;
        state.addMessage(231);
        state.addMessage(233);
        state.addMessage(231);
        state.addMessage(236);
        state.removeMessage(228);
        state.removeMessage(231);
        assertArrayEquals(new int[] {233, 236, -1, -1, -1, -1, -1, -1, -1, -1}, state.savedIds);
        for (int id = 1; id <= 9; id++) {
            state.addMessage(id);
        }
        assertArrayEquals(new int[] {233, 236, 1, 2, 3, 4, 5, 6, 7, 8}, state.savedIds);
    }

    /** applyUpgrade fills a reserve to its cap, the loaded clip counted in; potions count up; items 2-6 apply nothing. */
    @Test
    public void upgradeFillsTheReserveToItsCap() throws Exception {
        startPlay();
        GameState state = screen.gameState;
        state.slotIndex = 4;
        state.loadedAmount = 12;
        state.itemCounts[4] = 5;
        assertTrue(state.applyUpgrade(7, (short) -2));
        assertEquals(48, state.itemCounts[4] + state.loadedAmount);
        assertTrue(state.applyUpgrade(10, (short) -2));
        assertEquals(360, state.itemCounts[7]);
        int potions = screen.healthPotions;
        assertTrue(state.applyUpgrade(0, (short) -2));
        assertEquals(potions + 1, screen.healthPotions);
        short[] counts = state.itemCounts.clone();
        assertFalse(state.applyUpgrade(3, (short) -2));
        assertArrayEquals(counts, state.itemCounts);
    }

    /** A save written by transferState(1, n) and read back by transferState(0, n) is the same state, in both chapters' layouts. */
    @Test
    public void saveReadsBackToTheSameState() throws Exception {
        startPlay();
        GameState state = screen.gameState;
        for (int mode = 1; mode <= 2; mode++) {
            screen.mode = mode;
            state.health = 37;
            screen.maxHealth = 150;
            screen.coins = 123;
            screen.energyPotions = 2;
            state.itemCounts[4] = 20;
            state.unlocked[5] = true;
            state.upgrades[3] = true;
            state.addMessage(233);
            screen.queueMessage(1, 5);
            onEventThread(() -> screen.transferState((byte) 1, 2));
            byte[] saved = BaseCanvas.readRecord(2);
            state.health = 90;
            screen.maxHealth = 100;
            screen.coins = 5;
            screen.energyPotions = 0;
            state.itemCounts[4] = 0;
            state.unlocked[5] = false;
            state.upgrades[3] = false;
            state.removeMessage(233);
            onEventThread(() -> screen.transferState((byte) 0, 2));
            assertEquals(37, state.health);
            assertEquals(123, screen.coins);
            onEventThread(() -> screen.transferState((byte) 1, 1));
            assertArrayEquals("mode " + mode, saved, BaseCanvas.readRecord(1));
        }
    }
}
