import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ParseSaveCode. Layout: 8 hex digits (30 flag bits: slots 4-7, 17 upgrades, bit 29 bonus), 10 item digits,
 * health and energy potions, score, coins, energy, health (3 digits each), 4 letters A-D.
 */
public class SaveCodeTest extends GameTest {
    // Flags 0x22000001: slot 4, upgrade 0 (max health 150) and the bonus bit.
    static final String CODE = "22000001 1232450000 34 250 120 140 075 ABCD";

    int parse(final String code) throws Exception {
        final int[] result = new int[1];
        onEventThread(new Runnable() {
            public void run() {
                result[0] = screen.parseSaveCode(code);
            }
        });
        return result[0];
    }

    @Test
    public void validCodeSetsProgress() throws Exception {
        launch();
        assertEquals(0, parse(CODE));
        assertTrue(screen.gameState.unlocked[4] && screen.gameState.unlocked[0] && screen.gameState.upgrades[0]);
        assertEquals(150, screen.maxHealth);
        assertEquals(4, screen.gameState.bonusLevel);
        assertEquals(12, screen.gameState.itemCounts[4]);
        assertEquals(300, screen.gameState.itemCounts[8]);
        assertEquals(3, screen.healthPotions);
        assertEquals(4, screen.energyPotions);
        assertEquals(250, screen.score);
        assertEquals(120, screen.coins);
        assertEquals(140, screen.energy);
        assertEquals(75, screen.gameState.health);
    }

    @Test
    public void codeOfTheWrongLengthIsRejected() throws Exception {
        launch();
        assertEquals(1, parse(CODE.substring(1)));
    }

    @Test
    public void flagBlockThatIsNotHexIsRejected() throws Exception {
        launch();
        assertEquals(1, parse("2200000G" + CODE.substring(8)));
    }

    @Test
    public void valueOverItsLimitIsRejected() throws Exception {
        launch();
        // Coins at most 500.
        assertEquals(1, parse(CODE.replace(" 120 ", " 501 ")));
    }
}
