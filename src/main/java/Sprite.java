/*
 * Draws one fixed rectangle of an image, set by its source corner and size, with its top-left at
 * the given screen point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public int width;
    public int height;
    Image image;
    int sx;
    int sy;

    /**
     * The region values are stored as given, unchecked against the image size.
     */
    Sprite(Image image, int sx, int sy, int w, int h) {
        this.image = image;
        this.sx = sx;
        this.sy = sy;
        width = w;
        height = h;
    }

    // transform takes the MIDP TRANS_* values (0 none, 1 vertical flip, 2 mirror, 3 rot180, ...)
    public void draw(Graphics g, int x, int y, int transform) {
        g.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
