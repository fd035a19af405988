import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ActionConstants.sineTable as GameScreen reads it: cosScaled/sinScaled (screen y down) and angleTo. */
public class TablesTest {
    @Test
    public void cosAndSinFollowTheTableInEveryQuadrant() {
        for (int a = -360; a <= 720; a++) {
            double r = Math.toRadians(a);
            assertEquals("cos " + a, 10000 * Math.cos(r), GameScreen.cosScaled(10000, a), 1);
            assertEquals("sin " + a, -10000 * Math.sin(r), GameScreen.sinScaled(10000, a), 1);
        }
    }

    /** angleTo(from, to) is the direction from `to` towards `from`; near 90 and 270 it snaps, so those are left out. */
    @Test
    public void angleToInvertsCosAndSin() {
        for (int a = 0; a < 360; a += 90) {
            assertEquals(a, GameScreen.angleTo(GameScreen.cosScaled(200, a), GameScreen.sinScaled(200, a), 0, 0, 1));
        }
        for (int a = 0; a < 360; a++) {
            if (Math.abs(a - 90) > 7 && Math.abs(a - 270) > 7) {
                int b = GameScreen.angleTo(GameScreen.cosScaled(200, a), GameScreen.sinScaled(200, a), 0, 0, 1);
                int d = Math.abs(b - a) % 360;
                assertTrue(a + " gave " + b, Math.min(d, 360 - d) <= 2);
            }
        }
    }
}
