import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveLoadTest extends GameTest {
    /** Multi-tap letters, * deleting, LEFT moving the caret; the name is stored with the save and listed in both slot lists; an all-blank name is refused with a message. */
    @Test
    public void saveUnderATypedName() throws Exception {
        startPlay();
        press(RSK);
        select(70);
        select(0);
        assertEquals(77, screen.screenState);
        press(LSK);
        tick(5);
        assertEquals(77, screen.screenState);
        assertTrue(shown(), shown().contains("Please enter a \nname.\n"));
        press('4');
        for (int i = 0; i < 3; i++) {
            press('6');
        }
        press('9');
        press('9');
        press('*');
        tick(20);
        for (int i = 0; i < 3; i++) {
            press(LEFT);
        }
        press('8');
        press(LSK);
        assertEquals(51, screen.screenState);
        select(70);
        assertEquals("Save game\nTO     \nEmpty\nEmpty\nSelectBack\n", shown());
        relaunch();
        toMainMenu();
        select(53);
        assertEquals("Load game\nTO     \nEmpty\nEmpty\nSelectBack\n", shown());
    }

    /** An empty slot says so; a used slot loads its save (with the units' health) and play resumes there, from the pause menu (54) and, after a restart, from the main menu (3). */
    @Test
    public void loadANamedSave() throws Exception {
        startPlay();
        screen.gameState.health = 37;
        screen.coins = 123;
        screen.level.units[0][5] = 60;
        press(RSK);
        select(70);
        select(1);
        press('2');
        press(LSK);
        screen.gameState.health = 90;
        select(71);
        select(0);
        tick(5);
        assertEquals(54, screen.screenState);
        assertTrue(shown(), shown().contains("This slot is empty."));
        select(1);
        assertTrue(tickUntil(50, 200));
        assertEquals(37, screen.gameState.health);
        assertEquals(60, screen.level.units[0][5]);
        relaunch();
        toMainMenu();
        select(53);
        select(1);
        assertTrue(tickUntil(50, 200));
        assertEquals(37, screen.gameState.health);
        assertEquals(123, screen.coins);
    }
}
