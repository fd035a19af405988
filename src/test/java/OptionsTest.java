import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The options, from the main menu (4) and from the pause menu (55): sound, auto aim, erase saves,
 * language, the text pages.
 */
public class OptionsTest extends GameTest {
    void toOptions() throws Exception {
        toMainMenu();
        select(55);
        assertEquals(4, screen.screenState);
    }

    void toPauseOptions() throws Exception {
        toMainMenu();
        select(52);
        assertTrue(tickUntil(50, 200));
        press(RSK);
        select(72);
        assertEquals(55, screen.screenState);
    }

    /** Starts the game again without closing it first, as after a power loss: only what was saved is kept. */
    void relaunchAfterPowerLoss() throws Exception {
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        relaunch();
    }

    /** Launches over a store with slot 0 named ANNA; its slot record is a stand-in, checked for presence only. */
    void launchWithSave() throws Exception {
        launch();
        onEventThread(new Runnable() {
            public void run() {
                screen.labels[0] = "ANNA";
                screen.transferData((byte) 1);
                screen.saveRecord(0, new byte[] {1});
            }
        });
        relaunch();
    }

    /** The music is not checked: the test JVM has no audio line, so no player ever starts. */
    @Test
    public void soundToggleFlipsAndIsKept() throws Exception {
        launch();
        toOptions();
        assertTrue(shown(), shown().contains("Sound: On"));
        press(LSK);
        assertTrue(shown(), shown().contains("Sound: Off"));
        relaunchAfterPowerLoss();
        toOptions();
        assertTrue(shown(), shown().contains("Sound: Off"));
    }

    @Test
    public void autoAimToggleFlipsAndIsKept() throws Exception {
        launch();
        toOptions();
        select(676);
        assertTrue(shown(), shown().contains("Auto aim: Off"));
        relaunchAfterPowerLoss();
        toOptions();
        assertTrue(shown(), shown().contains("Auto aim: Off"));
    }

    /**
     * In play: facing right at (84, 60) with the gun, unit 0 at (150, 30) stands above the straight shot, inside
     * the wide sight cone and outside the narrow one. With auto aim on the shot flies at it (25 off its 100); off, it
     * goes straight and misses.
     */
    @Test
    public void autoAimShotHitsAUnitInTheConeOnlyWhenOn() throws Exception {
        launch();
        toPauseOptions();
        press(RSK);
        select(69);
        walk(DOWN, 12);
        walk(RIGHT, 20);
        press('9');
        tick(15);
        press(DOWN);
        press(LSK);
        assertEquals(4, screen.gameState.currentSlot);
        short[] unit = screen.level.units[0];
        // The other two units out of play, so that unit 0 is the only one that may be aimed at.
        screen.level.units[1][4] = 32;
        screen.level.units[2][4] = 32;
        unit[2] = 150;
        unit[3] = 30;
        press(FIRE);
        tick(10);
        assertEquals(75, unit[5]);
        press(RSK);
        select(72);
        select(62);
        assertTrue(shown(), shown().contains("Auto aim: Off"));
        press(RSK);
        select(69);
        unit[2] = 150;
        unit[3] = 30;
        press(FIRE);
        tick(10);
        assertEquals(10, screen.gameState.loadedAmount);
        assertEquals(75, unit[5]);
    }

    /** From the main menu's options. */
    @Test
    public void eraseSavesEmptiesTheSlots() throws Exception {
        launchWithSave();
        toOptions();
        assertEquals("ANNA", screen.labels[0]);
        select(678);
        assertEquals(9, screen.screenState);
        assertTrue(shown(), shown().contains("Erase all saved games?"));
        press(LSK);
        assertEquals(3, screen.screenState);
        String s = shown();
        assertEquals(s, 3, s.split("Empty", -1).length - 1);
        assertFalse(s, s.contains("ANNA"));
        assertNull(BaseCanvas.readRecord(0));
    }

    @Test
    public void eraseSavesBackKeepsTheSlots() throws Exception {
        launchWithSave();
        toOptions();
        select(678);
        press(RSK);
        assertEquals(4, screen.screenState);
        assertEquals("ANNA", screen.labels[0]);
        assertNotNull(BaseCanvas.readRecord(0));
    }

    /** In play: a game saved under a name, then erased from the pause options (59 -> 54). */
    @Test
    public void eraseFromPauseEmptiesASavedSlot() throws Exception {
        launch();
        toPauseOptions();
        press(RSK);
        select(70);
        select(0);
        assertEquals(77, screen.screenState);
        press('2');
        press(LSK);
        assertEquals(51, screen.screenState);
        select(72);
        select(64);
        assertEquals(59, screen.screenState);
        press(LSK);
        assertEquals(54, screen.screenState);
        String s = shown();
        assertEquals(s, 3, s.split("Empty", -1).length - 1);
        assertNull(BaseCanvas.readRecord(0));
    }

    @Test
    public void languageChangeSwitchesAllText() throws Exception {
        launch();
        toOptions();
        select(680);
        assertEquals(127, screen.screenState);
        assertTrue(shown(), shown().contains("ENGLISH") && shown().contains("Back"));
        press(DOWN);
        assertTrue(shown(), shown().contains("ANGLAIS") && shown().contains("Retour"));
        press(LSK);
        assertEquals(4, screen.screenState);
        assertTrue(shown(), shown().contains("Son: Oui") && shown().contains("Langue"));
        press(RSK);
        assertTrue(shown(), shown().contains("Nouvelle partie"));
    }

    @Test
    public void languageBackKeepsTheLanguage() throws Exception {
        launch();
        toOptions();
        select(680);
        press(DOWN);
        press(RSK);
        assertEquals(4, screen.screenState);
        assertTrue(shown(), shown().contains("Sound: On"));
    }

    /** The pages opened from the options go back to the options. */
    @Test
    public void controlsAndTipsPagesGoBackToTheOptions() throws Exception {
        launch();
        toOptions();
        select(677);
        assertEquals(8, screen.screenState);
        assertTrue(shown(), shown().contains("Controls") && shown().contains("Left soft key: confirm."));
        press(RSK);
        assertEquals(4, screen.screenState);
        select(679);
        assertEquals(10, screen.screenState);
        assertTrue(shown(), shown().contains("Tips") && shown().contains("energy potion"));
        press(RSK);
        assertEquals(4, screen.screenState);
    }

    /** In play: the same pages from the pause options go back there. */
    @Test
    public void pagesFromThePauseOptionsGoBackThere() throws Exception {
        launch();
        toPauseOptions();
        select(63);
        assertEquals(86, screen.screenState);
        assertTrue(shown(), shown().contains("Left soft key: confirm."));
        press(RSK);
        assertEquals(55, screen.screenState);
        select(65);
        assertEquals(80, screen.screenState);
        assertTrue(shown(), shown().contains("energy potion"));
        press(RSK);
        assertEquals(55, screen.screenState);
    }
}
