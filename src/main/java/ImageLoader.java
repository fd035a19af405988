import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ImageLoader {

    // An image entry is the PNG file itself.
    static Image loadImage(int id) {
        try {
            DataInputStream in = GameScreen.openPackStream(id);
            byte[] png = new byte[GameScreen.entrySizes[id & 1023]];
            in.readFully(png);
            return Image.createImage(png, 0, png.length);
        } catch (IOException e) {
            return null;
        }
    }

    // A sprite set entry is u16 n, n x (u16 sx, sy, w, h), then one PNG sheet to the end of the entry.
    static Sprite[] loadSprites(int id) {
        try {
            DataInputStream in = GameScreen.openPackStream(id);
            int size = GameScreen.entrySizes[id & 1023];
            int n = in.readUnsignedShort();
            int[] r = new int[n * 4];
            for (int i = 0; i < r.length; i++) {
                r[i] = in.readUnsignedShort();
            }
            Sprite[] set = new Sprite[n];
            if (n > 0) {
                byte[] png = new byte[size - 2 - n * 8];
                in.readFully(png);
                Image sheet = Image.createImage(png, 0, png.length);
                for (int i = 0; i < n; i++) {
                    set[i] = new Sprite(sheet, r[i * 4], r[i * 4 + 1], r[i * 4 + 2], r[i * 4 + 3]);
                }
            }
            return set;
        } catch (IOException e) {
            return null;
        }
    }

    // Called after a batch of loads: drops the cached pack.
    static void finishLoading(Image img) {
        GameScreen.readPackHeader(null);
    }
}
