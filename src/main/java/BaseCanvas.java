import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable {
    public static byte[] loadedData;

    public MIDlet midlet;
    public int frameDelay;
    public int tickCount;
    public byte[] readBuffer;
    public int readPos;
    public byte[] writeBuffer;
    public int writePos;

    private volatile Thread thread;
    private int held;
    private int latched;
    private int pressed;
    private int consumed;
    private int repeatDelay;
    private long repeatAt;
    private Sprite[] font;
    private String[] texts;
    private Hashtable groups = new Hashtable();
    private int[] slotGroup = new int[256];
    private int[] slotAnim = new int[256];
    private int[] slotStart = new int[256];
    private byte[] levelData;
    private int bitPos;

    public BaseCanvas(MIDlet m) {
        midlet = m;
        setFullScreenMode(true);
    }

    public abstract void onHideEvent(int e);

    public abstract void updateGame();

    public abstract void setTileset(int imageId, int tileW, int tileH);

    public abstract void initMap(int mapW, int mapH);

    public abstract void setMapTile(int tile, int x, int y);

    public abstract void handleOpcode(int objectId, int count);

    public abstract void dispatch(int objectId, int x, int y);

    public void start() {
        onLifecycleEvent(0);
        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        while (thread != null) {
            long t = System.currentTimeMillis();
            tickCount++;
            updateGame();
            repaint();
            serviceRepaints();
            t = frameDelay - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(t > 1 ? t : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    public void onLifecycleEvent(int e) {
        // thread is cleared first, so a second event 3 (the game's exit, then destroyApp) does nothing.
        if (e == 3 && thread != null) {
            thread = null;
            midlet.notifyDestroyed();
        }
    }

    protected void showNotify() {
        onLifecycleEvent(1);
    }

    protected void hideNotify() {
        onHideEvent(1);
    }

    // Game key code: '#' 3, '*' 10, '0'-'9' 16-25 (keyCode - 32), soft keys 27 and 29, otherwise the
    // game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8); 0 for any other key.
    private int code(int keyCode) {
        if (keyCode == 35 || keyCode == 42 || keyCode >= 48 && keyCode <= 57) {
            return keyCode - 32;
        }
        if (keyCode == -6) {
            return 27;
        }
        if (keyCode == -7) {
            return 29;
        }
        int a = getGameAction(keyCode);
        return a < 9 ? a : 0;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bit = 1 << code(keyCode);
        if ((held & bit) == 0) {
            held |= bit;
            latched |= bit;
            consumed &= ~bit;
            repeatAt = System.currentTimeMillis() + repeatDelay;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        held &= ~(1 << code(keyCode));
    }

    public synchronized void updateInput() {
        long now = System.currentTimeMillis();
        pressed = latched;
        latched = 0;
        if (held != 0 && now >= repeatAt) {
            pressed |= held;
            repeatAt = now + repeatDelay;
        }
    }

    // A press that a screen has read with isKeyPressed no longer counts as held, until the key is let go:
    // the key that closed a screen does not act again in the play it returns to.
    public boolean isKeyHeld(int code) {
        return (((held | pressed) & ~consumed) >> code & 1) != 0;
    }

    public boolean isKeyPressed(int code) {
        consumed |= pressed & 1 << code;
        return (pressed >> code & 1) != 0;
    }

    public boolean isAnyKeyHeld() {
        return (held | pressed) != 0;
    }

    public int readKey() {
        return pressed;
    }

    public void flushKeys() {
        pressed = 0;
    }

    public void setRepeatDelay(int ms) {
        repeatDelay = ms;
    }

    public void setFont(Sprite[] f) {
        font = f;
    }

    private Sprite glyph(char c) {
        return font != null && c >= 32 && c - 32 < font.length ? font[c - 32] : null;
    }

    public int charWidth(char c) {
        Sprite s = glyph(c);
        return s != null ? s.width : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charWidth(c);
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    public void resetText() {
        // No text state is kept between calls.
    }

    // Chars without a glyph (accented letters, or every char when the set is empty) use the small system font in white.
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        int color = g.getColor();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            Sprite glyph = glyph(c);
            if (glyph != null) {
                glyph.draw(g, x, y, 0);
            } else {
                g.setColor(0xffffff);
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth(c);
        }
        g.setColor(color);
    }

    public void drawText(Graphics g, StringBuffer s, int x, int y, int anchor) {
        drawText(g, s.toString(), x, y, anchor);
    }

    public void loadTexts(int id) {
        try {
            DataInputStream in = GameScreen.openPackStream(id);
            String[] t = new String[in.readUnsignedShort()];
            for (int i = 0; i < t.length; i++) {
                byte[] b = new byte[in.readUnsignedShort()];
                in.readFully(b);
                t[i] = new String(b, 0, b.length, "UTF-8");
            }
            texts = t;
        } catch (Exception e) {
        }
    }

    public String getText(int id) {
        return texts != null && id < texts.length ? texts[id] : "";
    }

    public void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // The loop repaints after every tick. The game asks for a repaint from inside paint too, so a
    // repaint here would repaint without end and count paint-timed messages down at once.
    public void repaintScreen() {
    }

    public void setPhase(int group) {
        loadFrames(group, false);
    }

    // Entry `group` holds 16-bit values: the frame count, then per frame the part count, the parts
    // (module, dx, dy, transform) and the box (count, values); then the animation count, and per
    // animation the step count and the steps (frame, ticks). The animations are read only when anims
    // is set.
    public void loadFrames(int group, boolean anims) {
        try {
            DataInputStream in = GameScreen.openPackStream(group);
            short[][][] g = new short[3][][];
            g[0] = new short[in.readShort()][];
            g[1] = new short[g[0].length][];
            for (int f = 0; f < g[0].length; f++) {
                g[0][f] = readShorts(in, in.readShort() * 4);
                g[1][f] = readShorts(in, in.readShort());
            }
            if (anims) {
                g[2] = new short[in.readShort()][];
                for (int a = 0; a < g[2].length; a++) {
                    g[2][a] = readShorts(in, in.readShort() * 2);
                }
            }
            groups.put(new Integer(group), g);
        } catch (Exception e) {
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = in.readShort();
        }
        return s;
    }

    // k = 0: parts (module, dx, dy, transform)*; k = 1: box values. null when the group or frame is missing.
    private short[] frameData(int group, int frame, int k) {
        short[][][] g = (short[][][]) groups.get(new Integer(group));
        return g == null || frame < 0 || frame >= g[0].length ? null : g[k][frame];
    }

    // Flip transforms only: bit 1 mirrors x, bit 0 flips y.
    private static int place(int d, int size, int flip) {
        return flip != 0 ? -d - size : d;
    }

    public void drawFrame(Graphics g, Sprite[] set, int group, int frame, int x, int y, int transform) {
        short[] p = frameData(group, frame, 0);
        for (int i = 0; p != null && i < p.length; i += 4) {
            Sprite s = set[p[i]];
            s.draw(g, x + place(p[i + 1], s.width, transform & 2), y + place(p[i + 2], s.height, transform & 1),
                    p[i + 3] ^ transform);
        }
    }

    public void drawSlot(Graphics g, Sprite[] set, int slot, int x, int y, int transform) {
        drawFrame(g, set, slotGroup[slot], slotFrame(slot), x, y, transform);
    }

    public void setAnimation(int slot, int group, int anim) {
        slotGroup[slot] = group;
        slotAnim[slot] = anim;
        slotStart[slot] = tickCount;
    }

    private short[] sequence(int slot) {
        short[][][] g = (short[][][]) groups.get(new Integer(slotGroup[slot]));
        int a = slotAnim[slot];
        return g == null || g[2] == null || a >= g[2].length ? null : g[2][a];
    }

    private static int duration(short[] s) {
        int d = 0;
        for (int i = 1; i < s.length; i += 2) {
            d += s[i];
        }
        return d;
    }

    // Sequences loop; a slot whose group has no such animation shows frame `anim`.
    private int slotFrame(int slot) {
        short[] s = sequence(slot);
        if (s == null) {
            return slotAnim[slot];
        }
        int t = (tickCount - slotStart[slot]) % duration(s);
        int i = 0;
        while ((t -= s[i + 1]) >= 0) {
            i += 2;
        }
        return s[i];
    }

    // True once the slot's sequence has played through.
    public boolean isAnimationDone(int slot, int now) {
        short[] s = sequence(slot);
        return s == null || now - slotStart[slot] >= duration(s);
    }

    public void getFrameBounds(Sprite[] set, int group, int frame, int transform, int[] out) {
        short[] p = frameData(group, frame, 0);
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
        for (int i = 0; p != null && i < p.length; i += 4) {
            Sprite s = set[p[i]];
            int x = place(p[i + 1], s.width, transform & 2);
            int y = place(p[i + 2], s.height, transform & 1);
            if (i == 0 || x < x0) x0 = x;
            if (i == 0 || y < y0) y0 = y;
            if (i == 0 || x + s.width > x1) x1 = x + s.width;
            if (i == 0 || y + s.height > y1) y1 = y + s.height;
        }
        out[0] = x0;
        out[1] = y0;
        out[2] = x1 - x0;
        out[3] = y1 - y0;
    }

    public void getFrameBounds(Sprite[] set, int slot, int x, int y, int transform, int[] out) {
        getFrameBounds(set, slotGroup[slot], slotFrame(slot), transform, out);
        out[0] += x;
        out[1] += y;
    }

    // The box values are copied as stored; the one caller passes transform 0.
    public void getFrameRect(short[] out, int group, int frame, int transform) {
        short[] b = frameData(group, frame, 1);
        if (b != null) {
            System.arraycopy(b, 0, out, 0, b.length);
        }
    }

    public static byte[] readRecord(int n) {
        try {
            RecordStore rs = RecordStore.openRecordStore("r" + n, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public void saveRecord(int n, byte[] data) {
        int len = data == writeBuffer ? writePos : data.length;
        try {
            RecordStore rs = RecordStore.openRecordStore("r" + n, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(int n) {
        try {
            RecordStore.deleteRecordStore("r" + n);
        } catch (Exception e) {
        }
    }

    public byte readByte() {
        return readBuffer[readPos++];
    }

    public short readShort() {
        return (short) (readByte() << 8 | readByte() & 255);
    }

    public int readInt() {
        return readShort() << 16 | readShort() & 0xffff;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    // u16 length + UTF-8 bytes (the same bytes as writeUTF for these strings).
    public String readString() {
        int len = readShort() & 0xffff;
        readPos += len;
        try {
            return new String(readBuffer, readPos - len, len, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    public void writeByte(int v) {
        writeBuffer[writePos++] = (byte) v;
    }

    public void writeShort(int v) {
        writeByte(v >> 8);
        writeByte(v);
    }

    public void writeInt(int v) {
        writeShort(v >> 16);
        writeShort(v);
    }

    public void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public void writeString(String s) {
        try {
            byte[] b = s.getBytes("UTF-8");
            writeShort(b.length);
            System.arraycopy(b, 0, writeBuffer, writePos, b.length);
            writePos += b.length;
        } catch (Exception e) {
        }
    }

    // A level entry is 16-bit values: tileset image id, tile width and height; map width and height;
    // the cells row by row; the object-type count, then (type, count) pairs; then every object as id,
    // x, y and the fields its dispatch reads. The hooks are called in that order.
    public void loadResource(int id) {
        try {
            DataInputStream in = GameScreen.openPackStream(id);
            levelData = new byte[GameScreen.entrySizes[id & 1023]];
            in.readFully(levelData);
        } catch (Exception e) {
            return;
        }
        bitPos = 0;
        setTileset(readBits(16), readBits(16), readBits(16));
        int w = readBits(16);
        int h = readBits(16);
        initMap(w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                setMapTile(readBits(16), x, y);
            }
        }
        int objects = 0;
        for (int n = readBits(16); n > 0; n--) {
            int type = readBits(16);
            int count = readBits(16);
            handleOpcode(type, count);
            objects += count;
        }
        while (objects-- > 0) {
            dispatch(readBits(16), readBits(16), readBits(16));
        }
        levelData = null;
    }

    public int readBits(int n) {
        int v = 0;
        for (; n > 0; n--, bitPos++) {
            v = v << 1 | levelData[bitPos >> 3] >> (7 - (bitPos & 7)) & 1;
        }
        return v;
    }
}
