import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The slot wheels 62 (gadgets 0-2, key '7') and 63 (weapons 3-7, key '9') and the gun they equip. */
public class WheelTest extends GameTest {
    /** Opens a wheel; it takes moves once its opening animation has run (15 ticks). */
    void openWheel(int key) throws Exception {
        press(key);
        tick(15);
    }

    /** Walks over the ammo at (84, 60), which brings gun slot 4, and equips it in the weapon wheel; the player stands at (84, 60). */
    void takeTheGun() throws Exception {
        walk(DOWN, 12);
        walk(RIGHT, 20);
        openWheel('9');
        press(DOWN);
        press(LSK);
    }

    /** The wheel lists the owned slots, DOWN cycles them (over the locked ones), LSK closes it with the gun loaded from its reserve; waiting closes it too. */
    @Test
    public void wheelCyclesTheOwnedSlotsAndTheGunReloadsFromItsReserve() throws Exception {
        startPlay();
        walk(DOWN, 12);
        walk(RIGHT, 20);
        assertEquals(3, screen.gameState.currentSlot);
        press('9');
        assertEquals(63, screen.screenState);
        tick(15);
        assertEquals("Weapon 1\nWeapon 2\nSelect\n", shown());
        press(DOWN);
        assertEquals(4, screen.gameState.currentSlot);
        press(DOWN);
        assertEquals(3, screen.gameState.currentSlot);
        press(DOWN);
        press(LSK);
        assertEquals(50, screen.screenState);
        assertEquals(4, screen.gameState.currentSlot);
        assertEquals(12, screen.gameState.loadedAmount);
        assertEquals(18, screen.gameState.itemCounts[4]);
        tick(1);
        assertTrue(shown(), shown().contains("12 / 18\nAmmo 1\n"));
        // A shot goes right, into unit 0 coming from (150, 60).
        press(FIRE);
        tick(3);
        assertEquals(11, screen.gameState.loadedAmount);
        assertEquals(75, screen.level.units[0][5]);
        press('7');
        assertEquals(62, screen.screenState);
        for (int i = 0; i < 400 && screen.screenState == 62; i++) {
            tick(1);
        }
        assertEquals(50, screen.screenState);
        assertEquals(0, screen.gameState.currentSlot);
    }

    /** LSK pressed while the wheel is still opening and held closes it once open, on the slot it shows. */
    @Test
    public void confirmHeldFromTheOpeningClosesTheWheel() throws Exception {
        startPlay();
        press('7');
        hold(LSK);
        tick(20);
        release(LSK);
        assertEquals(50, screen.screenState);
        assertEquals(0, screen.gameState.currentSlot);
    }

    @Test
    public void wheelDoesNotOpenWithoutAnOwnedSlot() throws Exception {
        startPlay();
        for (int i = 0; i < 3; i++) {
            screen.gameState.unlocked[i] = false;
        }
        press('7');
        assertEquals(50, screen.screenState);
        press('9');
        assertEquals(63, screen.screenState);
    }

    @Test
    public void weaponWheelOpenedOnAGadgetCyclesTheWeapons() throws Exception {
        startPlay();
        walk(DOWN, 12);
        walk(RIGHT, 20);
        openWheel('7');
        press(LSK);
        assertEquals(0, screen.gameState.currentSlot);
        openWheel('9');
        press(DOWN);
        assertTrue("slot " + screen.gameState.currentSlot, screen.gameState.currentSlot >= 3);
    }

    /** FIRE on an empty clip reloads it from the reserve. */
    @Test
    public void emptyClipReloadsFromTheReserve() throws Exception {
        startPlay();
        takeTheGun();
        // As after its twelve shots.
        screen.gameState.loadedAmount = 0;
        press(FIRE);
        assertEquals(12, screen.gameState.loadedAmount);
        assertEquals(6, screen.gameState.itemCounts[4]);
    }

    /** A shot up from y 140 reaches the wall across row 14 (y 112-119) on its first 25-px step and is released there. */
    @Test
    public void shotIsReleasedAtAWall() throws Exception {
        startPlay();
        takeTheGun();
        screen.playerX = 10 << 8;
        screen.playerY = 143 << 8;
        walk(UP, 1);
        press(FIRE);
        assertEquals(11, screen.gameState.loadedAmount);
        for (int k = 0; k < 16; k++) {
            assertEquals(0, screen.commandSlots[k][0]);
        }
    }

    @Test
    public void shotDoesNotPassThroughAWall() throws Exception {
        startPlay();
        takeTheGun();
        screen.playerX = 10 << 8;
        screen.playerY = 133 << 8;
        walk(UP, 1);
        hold(FIRE);
        for (int i = 0; i < 6; i++) {
            tick(1);
            release(FIRE);
            for (int k = 0; k < 16; k++) {
                if (screen.commandSlots[k][0] == 7) {
                    assertTrue("shot at y " + (screen.commandSlots[k][3] >> 8), screen.commandSlots[k][3] >> 8 >= 112);
                }
            }
        }
    }
}
