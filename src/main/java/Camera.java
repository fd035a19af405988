/*
 * Keeps a tile map as row-major cells plus a view rectangle placed in world pixels, and draws only
 * the tiles the view covers, then a list of decal sprites shifted by the same view offset. setMap
 * must run before setTile, getCell or draw, since it allocates the cells, and configure must run
 * before addSprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The tile map and the view over it.
public class Camera {
    int viewW;
    int viewH;
    int cols;
    int rows;
    short[] cells;
    Image tiles;
    int tileW;
    int tileH;
    int x;
    int y;
    Sprite[] decals;
    int[] decalPos;
    int decalCount;

    static Camera create(int viewW, int viewH) {
        Camera c = new Camera();
        c.viewW = viewW;
        c.viewH = viewH;
        return c;
    }

    void setMap(int cols, int rows, Image tiles, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.tiles = tiles;
        this.tileW = tileW;
        this.tileH = tileH;
        // One short per tile at index row * cols + col; with cols 20, column 3 of row 2 is cell
        // 43.
        cells = new short[cols * rows];
    }

    // n = how many decals addSprite can take; 0 frees them. The flag is unused.
    void configure(int n, boolean flag) {
        decals = new Sprite[n];
        // Three ints per decal: x, y and transform, all in world pixels.
        decalPos = new int[n * 3];
        decalCount = 0;
    }

    void setTile(int tile, int col, int row) {
        cells[row * cols + col] = (short) tile;
    }

    int getCell(int col, int row) {
        return cells[row * cols + col];
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void addSprite(Sprite s, int x, int y, int transform) {
        decals[decalCount] = s;
        decalPos[decalCount * 3] = x;
        decalPos[decalCount * 3 + 1] = y;
        decalPos[decalCount++ * 3 + 2] = transform;
    }

    // Tile id = low 12 bits of the cell, read row-major from the tileset.
    void draw(Graphics g) {
        int perRow = tiles.getWidth() / tileW;
        // Starts at the row under the view's top edge and stops at the map's last row or past the
        // bottom edge; y 40, tileH 16, viewH 64 gives rows 2 to 6.
        for (int r = y / tileH; r < rows && r * tileH < y + viewH; r++) {
            for (int c = x / tileW; c < cols && c * tileW < x + viewW; c++) {
                int t = cells[r * cols + c] & 0xfff;
                // Tile 5 on a sheet with perRow 4 is read from column 1, row 1, at (tileW, tileH).
                g.drawRegion(tiles, t % perRow * tileW, t / perRow * tileH, tileW, tileH, 0,
                        c * tileW - x, r * tileH - y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < decalCount; i++) {
            decals[i].draw(g, decalPos[i * 3] - x, decalPos[i * 3 + 1] - y, decalPos[i * 3 + 2]);
        }
    }
}
