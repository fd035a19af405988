/*
 * Launches the game, lets two ticks pass, and checks that screen state -3 shows all five language
 * names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends GameTest {
    @Test
    public void launchShowsTheFiveLanguageNames() throws Exception {
        launch();
        tick(2);
        assertEquals(-3, screen.screenState);
        String s = shown();
        for (String name : new String[] {"ENGLISH", "FRENCH", "ITALIAN", "GERMAN", "SPANISH"}) {
            // The whole shown text is the failure message, so a missing name reports what was
            // actually drawn.
            assertTrue(s, s.contains(name));
        }
    }
}
