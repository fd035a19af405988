import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Chapter 1 as BaseCanvas.loadResource hands level1.txt to GameScreen's hooks, and the map the game then plays on. */
public class LevelLoadTest extends GameTest {
    int tileset;
    Map<Character, Integer> legend = new HashMap<Character, Integer>();
    List<String> map = new ArrayList<String>();

    @Before
    public void newGame() throws Exception {
        boolean inMap = false;
        for (String l : Files.readAllLines(new File("src/main/packs/level1.txt").toPath())) {
            String[] a = l.split(" ");
            if (inMap) {
                inMap = !l.equals("end");
                if (inMap) {
                    map.add(l);
                }
            } else if (a[0].equals("tileset")) {
                tileset = Integer.parseInt(a[1]);
            } else if (a[0].equals("legend")) {
                for (int i = 1; i < a.length; i += 2) {
                    legend.put(a[i].charAt(0), Integer.parseInt(a[i + 1]));
                }
            } else {
                inMap = a[0].equals("map");
            }
        }
        startPlay();
    }

    int tileAt(int x, int y) {
        return legend.get(map.get(y >> 3).charAt(x >> 3));
    }

    /** The 8 x 8 cells give getTile at every pixel; tiles above 8 are walls; outside the map is -1 and no wall. */
    @Test
    public void tilesAndWallsAreTheMapsCells() {
        for (int y = 0; y < map.size() * 8; y += 7) {
            for (int x = 0; x < map.get(0).length() * 8; x += 7) {
                assertEquals(x + "," + y, tileAt(x, y), screen.getTile(x, y));
                assertEquals(x + "," + y, tileAt(x, y) > 8, screen.level.isWall(x, y));
            }
        }
        int[][] outside = {{-1, 0}, {0, -1}, {map.get(0).length() * 8, 0}, {0, map.size() * 8}};
        for (int[] p : outside) {
            assertEquals(-1, screen.getTile(p[0], p[1]));
            assertFalse(screen.level.isWall(p[0], p[1]));
        }
    }

    /** Once the view has scrolled, each screen pixel shows the map's tile under it, taken from the tileset. */
    @Test
    public void viewShowsTheMapAtTheCameraPosition() throws Exception {
        hold(RIGHT);
        tick(60);
        release(RIGHT);
        tick(1);
        int cx = screen.tileMap.x, cy = screen.tileMap.y;
        assertTrue(cx > 0);
        Image tiles = ImageLoader.loadImage(tileset);
        int perRow = tiles.getWidth() / 8;
        BufferedImage shown = (BufferedImage) TextGraphics.IMAGE.getImage();
        int[] expected = new int[1];
        // Rows 100 and 116 and column 204 of the screen have nothing drawn over the map.
        int[][] points = new int[208 * 3][];
        for (int i = 0; i < 208; i++) {
            points[i * 3] = new int[] {i, 100};
            points[i * 3 + 1] = new int[] {i, 116};
            points[i * 3 + 2] = new int[] {204, i};
        }
        for (int[] p : points) {
            int x = p[0] + cx, y = p[1] + cy, t = tileAt(x, y);
            tiles.getRGB(expected, 0, 1, t % perRow * 8 + (x & 7), t / perRow * 8 + (y & 7), 1, 1);
            assertEquals(p[0] + "," + p[1], expected[0] & 0xffffff, shown.getRGB(p[0], p[1]) & 0xffffff);
        }
    }

    /** The objects of level1.txt, in file order, with their extra fields read in step up to the last one; findUnit by id. */
    @Test
    public void objectsAreThoseTheLevelHolds() {
        assertEquals(24, screen.playerX >> 8);
        assertEquals(24, screen.playerY >> 8);
        assertEquals(250, screen.exitX);
        assertEquals(215, screen.exitY);
        assertEquals(300, screen.level.itemX);
        assertEquals(200, screen.level.itemY);
        // 237: markers row, x, y, four fields
        assertArrayEquals(new short[] {1, 24, 16, 0, 0, 0, 0}, screen.level.groups[1]);
        // units 265, 157, 250: type, x, y, hp (column 5), id (column 17)
        short[][] units = {{0, 150, 60, 100, 1}, {1, 200, 40, 150, 2}, {7, 230, 150, 150, 3}};
        for (int i = 0; i < units.length; i++) {
            short[] u = screen.level.units[i];
            assertArrayEquals(units[i], new short[] {u[0], u[2], u[3], u[5], u[17]});
        }
        assertEquals(null, screen.level.units[3]);
        assertEquals(1, screen.level.findUnit(2));
        assertEquals(2, screen.level.findUnit(3));
        assertEquals(-1, screen.level.findUnit(4));
        // pickups 85 (value 40) ... 115 (7 + 0, 30): x, y, band, frame, value
        short[] coins = screen.cells[0], ammo = screen.cells[5];
        assertArrayEquals(new short[] {64, 30, 30, 6, 40}, new short[] {coins[0], coins[1], coins[4], coins[5], coins[9]});
        assertArrayEquals(new short[] {84, 60, 7, 3, 30}, new short[] {ammo[0], ammo[1], ammo[4], ammo[5], ammo[9]});
        assertEquals(11, screen.cellCount);
        assertArrayEquals(new short[] {272, 16}, screen.blockListA);
        // commands 238 ... 235: two fields, x, y, kind
        assertArrayEquals(new int[] {0, 2, 200, 150, 0}, screen.levelCommands[0]);
        assertArrayEquals(new int[] {107, 0, 120, 200, 3}, screen.levelCommands[7]);
    }

    /** New game again after quitting: chapter 1's hooks fill fresh tables, so its first command is in row 0 again. */
    @Test
    public void aSecondLoadFillsTheTablesAfresh() throws Exception {
        press(RSK);
        select(73);
        press(RSK);
        select(52);
        if (screen.screenState == 93) {
            press(LSK);
        }
        assertTrue(tickUntil(50, 200));
        assertArrayEquals(new int[] {0, 2, 200, 150, 0}, screen.levelCommands[0]);
    }

    /** A step whose feet would enter the wall column 0 is taken back: the player stops at x 6, not 3. */
    @Test
    public void stepIntoAWallIsUndone() throws Exception {
        hold(LEFT);
        tick(12);
        assertEquals(6, screen.playerX >> 8);
        assertEquals(24, screen.playerY >> 8);
    }
}
