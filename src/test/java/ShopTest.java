import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upgrade shop (74, coins, entered by the info page 112) and the item shop (73, points: the gems taken in play). */
public class ShopTest extends GameTest {
    @Test
    public void shopsListPricesRefuseTooLittleMoneyAndApplyAPurchase() throws Exception {
        startPlay();
        walkOnto(160, 150);
        press(LSK);
        assertEquals(74, screen.screenState);
        assertTrue(shown(), shown().startsWith("Upgrades\nC:0\nHealth potion\nEnergy potion\n"));
        press(LSK);
        assertEquals(89, screen.screenState);
        assertTrue(shown(), shown().startsWith("Health potion\nC:0\n0/9\nCost100\n"));
        press(LSK);
        assertTrue(shown(), shown().contains("Not enough coins!"));
        assertEquals(0, screen.healthPotions);
        screen.coins = 150;
        press(LSK);
        assertEquals(1, screen.healthPotions);
        assertEquals(50, screen.coins);
        assertTrue(shown(), shown().startsWith("Health potion\nC:50\n1/9\n"));
        press(RSK);
        assertEquals(74, screen.screenState);
        press(RSK);
        assertEquals(50, screen.screenState);

        walkOnto(120, 150);
        assertEquals(73, screen.screenState);
        assertTrue(shown(), shown().startsWith("Trader\nHealth upgrade\nPts:0\nEnergy upgrade\n"));
        press(LSK);
        assertEquals(88, screen.screenState);
        assertTrue(shown(), shown().startsWith("Health upgrade\nPrice:100\n"));
        press(LSK);
        assertTrue(shown(), shown().contains("Not enough points!"));
    }

    /** Shop 73's points are the gems taken in play; with three (110), Buy takes the price and the item applies. */
    @Test
    public void gemsTakenInPlayBuyFromTheItemShop() throws Exception {
        startPlay();
        walkOnto(140, 30);
        walkOnto(180, 30);
        walkOnto(256, 140);
        walkOnto(120, 150);
        assertEquals(73, screen.screenState);
        assertTrue(shown(), shown().startsWith("Trader\nHealth upgrade\nPts:110\n"));
        press(LSK);
        press(LSK);
        assertEquals(97, screen.screenState);
        assertEquals(150, screen.maxHealth);
        assertEquals(10, screen.score);
        assertTrue(shown(), shown().contains("Your maximum health is now 150."));
        press(LSK);
        assertEquals(50, screen.screenState);
    }

    /** Back (RSK) from a shop lands in play, not in the pause menu, while the key is still down; walking works at once. */
    @Test
    public void backFromAShopLandsInPlay() throws Exception {
        startPlay();
        walkOnto(160, 150);
        press(LSK);
        assertEquals(74, screen.screenState);
        hold(RSK);
        tick(1);
        assertEquals(50, screen.screenState);
        Thread.sleep(150);
        tick(2);
        assertEquals(50, screen.screenState);
        int x = screen.playerX;
        walk(RIGHT, 2);
        release(RSK);
        assertTrue(screen.playerX > x);
        press(RSK);
        assertEquals(51, screen.screenState);
    }
}
