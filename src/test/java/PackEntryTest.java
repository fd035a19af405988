import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ImageLoader on the packs the build makes: every image and sprite set entry gives what packs.txt declares. */
public class PackEntryTest extends GameTest {
    @Test
    public void entriesGiveTheDeclaredImagesAndRegions() throws Exception {
        launch();
        for (String line : Files.readAllLines(new File("src/main/packs/packs.txt").toPath())) {
            String[] a = line.trim().split("\\s+");
            if (a[0].startsWith("#")) {
                continue;
            }
            int id = Integer.parseInt(a[0]);
            if (a[1].equals("image")) {
                Image img = ImageLoader.loadImage(id);
                assertEquals(line, Integer.parseInt(a[2]), img.getWidth());
                assertEquals(line, Integer.parseInt(a[3]), img.getHeight());
            } else if (a[1].equals("sprites")) {
                // sprites N W H: N modules of W x H side by side on one sheet; 1029 (the font) is an empty set.
                int n = Integer.parseInt(a[2]), w = Integer.parseInt(a[3]), h = Integer.parseInt(a[4]);
                Sprite[] set = ImageLoader.loadSprites(id);
                assertEquals(line, n, set.length);
                for (int i = 0; i < n; i++) {
                    assertEquals(line, i * w, set[i].sx);
                    assertEquals(line, 0, set[i].sy);
                    assertEquals(line, w, set[i].width);
                    assertEquals(line, h, set[i].height);
                    assertEquals(line, n * w, set[i].image.getWidth());
                }
            }
        }
    }
}
