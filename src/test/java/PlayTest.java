import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play (50) in chapter 1: moving, attacks, health and energy, pickups, messages. */
public class PlayTest extends GameTest {
    int x() {
        return screen.playerX >> 8;
    }

    int y() {
        return screen.playerY >> 8;
    }

    /** 3 px a tick; the wall across row 14 (y 112) stops the feet (the lower part of the 24 x 32 box); the view (camera x, y) follows. */
    @Test
    public void playerWalksIsStoppedByTheWallAndTheViewFollows() throws Exception {
        startPlay();
        assertEquals(0, screen.cameraX);
        // Keypad 6 walks as the arrow does.
        walk('6', 20);
        assertEquals(84, x());
        assertTrue(screen.cameraX > 0);
        walk(DOWN, 30);
        assertEquals(84, x());
        assertEquals(112 - 32 - 2, y());
        assertTrue(screen.cameraY > 0);
    }

    /** Walking left into the level's slide strip slides the player on without a key until it lands against a wall. */
    @Test
    public void slideStripCarriesThePlayerUntilItLands() throws Exception {
        startPlay();
        screen.playerX = 288 << 8;
        screen.playerY = 39 << 8;
        walk(LEFT, 1);
        assertTrue(screen.isSliding);
        tick(10);
        assertTrue(x() < 250);
        tick(30);
        assertFalse(screen.isSliding);
        int landedX = x();
        tick(5);
        assertEquals(landedX, x());
    }

    /** A unit that reaches the player hits it for 10 and it flashes; FIRE strikes the zone in front, 25 a hit, until the unit dies. */
    @Test
    public void unitsHurtThePlayerAndAttacksKillThem() throws Exception {
        startPlay();
        walk(DOWN, 10);
        // Facing right at (84, 54); unit 0 comes from (150, 60).
        walk(RIGHT, 20);
        for (int i = 0; i < 100 && screen.gameState.health == 100; i++) {
            tick(1);
        }
        assertEquals(90, screen.gameState.health);
        assertTrue(screen.gameState.invulnerable);
        tick(3);
        assertFalse(screen.gameState.invulnerable);
        short[] unit = screen.level.units[0];
        press(FIRE);
        assertEquals(75, unit[5]);
        for (int i = 0; i < 3; i++) {
            tick(10);
            press(FIRE);
        }
        assertEquals(0, unit[5]);
        assertEquals(0, unit[4]);
    }

    /** Each gadget use costs 10 energy; below 26 the energy hint shows, at 0 the energy potion refills it; below 21 health the health hint shows and * drinks a health potion. */
    @Test
    public void energyPotionIsUsedWhenEnergyRunsOutAndHintsShow() throws Exception {
        startPlay();
        // Over the coins and both potions, then facing left, away from the units.
        walk(RIGHT, 30);
        walk(LEFT, 1);
        assertEquals(1, screen.energyPotions);
        assertEquals(1, screen.healthPotions);
        press('7');
        tick(15);
        press(LSK);
        assertEquals(0, screen.gameState.currentSlot);
        hold(FIRE);
        for (int i = 0; i < 100 && screen.energy >= 26; i++) {
            tick(1);
        }
        assertEquals(20, screen.energy);
        assertEquals(105, screen.gameState.noticeId);
        assertTrue(shown(), shown().contains("Your energy is low."));
        for (int i = 0; i < 50 && screen.energyPotions > 0; i++) {
            tick(1);
        }
        release(FIRE);
        assertEquals(0, screen.energyPotions);
        assertEquals(100, screen.energy);
        screen.gameState.health = 25;
        for (int i = 0; i < 300 && screen.gameState.noticeId != 94; i++) {
            tick(1);
        }
        assertEquals(15, screen.gameState.health);
        assertEquals(94, screen.gameState.noticeId);
        tick(1);
        assertTrue(shown(), shown().contains("Your health is low."));
        press('*');
        assertEquals(65, screen.gameState.health);
        assertEquals(0, screen.healthPotions);
    }

    /** Coins add their value and the HUD counter slides in, counts up to the total and hides; ammo fills the gun's reserve. */
    @Test
    public void pickupsAddCoinsAndAmmoAndTheCounterCountsUp() throws Exception {
        startPlay();
        hold(RIGHT);
        for (int i = 0; i < 20 && screen.coins == 0; i++) {
            tick(1);
        }
        release(RIGHT);
        assertEquals(40, screen.coins);
        assertEquals(0, screen.gameState.displayedCount);
        for (int i = 0; i < 80 && screen.gameState.displayedCount < 40; i++) {
            tick(1);
            assertTrue(screen.gameState.displayedCount >= 0);
        }
        tick(1);
        assertTrue(shown(), ("\n" + shown()).contains("\n40\n"));
        tick(20);
        assertEquals(-1, screen.gameState.displayedCount);
        walk(DOWN, 12);
        walk(RIGHT, 10);
        assertTrue(screen.gameState.unlocked[4]);
        assertEquals(30, screen.gameState.itemCounts[4]);
    }

    /** Walking over a gem takes it, counts it as found and adds its value to the points; the chapter's end shows found/total. */
    @Test
    public void gemIsTakenAndCountedAsFound() throws Exception {
        startPlay();
        walk(RIGHT, 40);
        assertEquals(40, screen.score);
        assertEquals(1, screen.gemsFound);
        assertEquals(-1, screen.cells[8][0]);
        screen.playerX = 250 << 8;
        screen.playerY = 180 << 8;
        walk(DOWN, 5);
        assertTrue(tickUntil(117, 20));
        assertTrue(shown(), shown().contains("Found:1/3"));
    }

    /** A coin pickup at the 500 cap adds nothing and shows the HUD message, which goes after 10 frames. */
    @Test
    public void coinsStopAtTheCapWithAMessage() throws Exception {
        startPlay();
        screen.coins = 500;
        hold(RIGHT);
        for (int i = 0; i < 20 && screen.gameState.messageTimer == 0; i++) {
            tick(1);
        }
        release(RIGHT);
        assertEquals(500, screen.coins);
        assertEquals(601, screen.gameState.messageId);
        assertTrue(shown(), shown().contains("Cannot carry more:\nCoins\n"));
        tick(10);
        assertFalse(shown(), shown().contains("Cannot carry more:"));
    }

    /** The level's dialog command shows its box, which closes by itself. */
    @Test
    public void dialogShowsAndGoes() throws Exception {
        startPlay();
        walkOnto(200, 150);
        assertTrue(screen.finished);
        assertTrue(shown(), shown().contains("Message\nEnemies are close. Be ready.\n"));
        for (int i = 0; i < 200 && screen.finished; i++) {
            tick(1);
        }
        tick(1);
        assertFalse(shown(), shown().contains("Enemies are close."));
    }
}
