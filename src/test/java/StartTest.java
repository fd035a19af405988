import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import org.junit.Test;

/** The language screen (-3), the first-run sound prompt (-2), the title (-1) and the splash (-4). */
public class StartTest extends GameTest {
    @Test(timeout = 60000)
    public void namesAndTextFollowTheLanguage() throws Exception {
        launch();
        tick(2);
        press(DOWN);
        String s = shown();
        assertTrue(s, s.contains("ANGLAIS") && s.contains("FRANÇAIS") && s.contains("Sélection"));
        assertFalse(s, s.contains("ENGLISH"));
        press(FIRE);
        assertEquals(-2, screen.screenState);
        s = shown();
        assertTrue(s, s.contains("Activer le son?") && s.contains("Oui") && s.contains("Non"));
        // The text reader steps over a four-byte character instead of spinning on it.
        Method decode = GameScreen.class.getDeclaredMethod("decodeUtf8", byte[].class, int.class, int.class);
        decode.setAccessible(true);
        byte[] text = {(byte) 0xC3, (byte) 0xA9, (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'a'};
        assertEquals("\u00e9a", decode.invoke(null, text, 0, text.length));
    }

    @Test
    public void upOnTheFirstLanguageWrapsToTheLast() throws Exception {
        launch();
        tick(2);
        press(UP);
        assertTrue(shown(), shown().contains("ESPAÑOL") && shown().contains("Seleccionar"));
        press(FIRE);
        assertTrue(shown(), shown().contains("¿Activar el sonido?"));
    }

    /** No turns the sound off; the answer outlives the MIDlet and the prompt is not asked again. */
    @Test
    public void soundAnswerIsKeptAndNotAskedAgain() throws Exception {
        launch();
        tick(2);
        press(FIRE);
        assertTrue(shown(), shown().contains("Turn on the sound?"));
        press(RSK);
        assertEquals(-1, screen.screenState);
        // The relaunch closes the MIDlet first, as the phone does.
        relaunch();
        tick(2);
        press(FIRE);
        assertEquals(-1, screen.screenState);
        press('5');
        assertTrue(tickUntil(0, 200));
        select(55);
        assertTrue(shown(), shown().contains("Sound: Off"));
    }

    @Test
    public void keypad5ShowsTheSplashBarThenTheMainMenu() throws Exception {
        launch();
        tick(2);
        press(FIRE);
        press(LSK);
        assertTrue(shown(), shown().contains("Press 5"));
        press('5');
        assertEquals(-4, screen.screenState);
        // The red progress bar starts at x 85 under the 60-pixel logo.
        assertEquals(0xff0000, ((BufferedImage) TextGraphics.IMAGE.getImage()).getRGB(85, 118) & 0xffffff);
        boolean ready = false;
        for (int i = 0; i < 200 && screen.screenState != 0; i++) {
            tick(1);
            ready |= shown().contains("Get ready!");
        }
        assertTrue(ready);
        tick(1);
        assertEquals(0, screen.screenState);
        assertTrue(shown(), shown().contains("New game"));
    }

    @Test
    public void titleWaitsForKeypad5() throws Exception {
        launch();
        tick(2);
        press(FIRE);
        press(LSK);
        press(FIRE);
        press(LSK);
        tick(5);
        assertEquals(-1, screen.screenState);
    }
}
