import java.awt.Graphics2D;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts GameMIDlet in a headless MicroEmulator (record store in memory) and drives GameScreen tick by tick on the
 * emulator's event thread: each tick runs the loop's body (updateGame, then paint) with a Graphics that keeps the
 * text drawn on the last painted frame.
 */
public abstract class GameTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    GameScreen screen;
    Display display;
    Common emulator;
    String platformRequest;
    TextGraphics g;

    void launch() throws Exception {
        launch(null);
    }

    /** Starts the MIDlet; records carries the record store over from an earlier launch. */
    void launch(RecordStoreManager records) throws Exception {
        screen = null;
        // A MIDlet still running from an earlier launch is closed now, on its own record store; left running, the new
        // emulator would close it and it would save its settings into the new store.
        MIDletContext earlier = MIDletBridge.getMIDletContext();
        if (earlier != null) {
            try {
                earlier.getMIDletAccess().destroyApp(true);
            } catch (Throwable t) {
            }
            MIDletBridge.destroyMIDletContext(earlier);
        }
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return GameTest.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequest = url;
                return true;
            }
        };
        emulator = new Common(context);
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "GameMIDlet", "--propertiesjad", new File("src/main/jad/game.jad").getAbsolutePath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
        for (int i = 0; i < 200 && screen == null; i++) {
            Thread.sleep(20);
            Displayable d = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (d instanceof GameScreen) {
                screen = (GameScreen) d;
            }
        }
        display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        g = new TextGraphics();
        // The test runs the loop itself, one tick at a time.
        Field thread = BaseCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        thread.set(screen, null);
        Thread.sleep(100);
    }

    /** Runs r on the emulator's event thread, where the game's paint runs too. */
    void onEventThread(final Runnable r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not run the call");
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    void tick(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            onEventThread(new Runnable() {
                public void run() {
                    screen.tickCount++;
                    screen.updateGame();
                    g.lines.clear();
                    screen.paint(g);
                }
            });
        }
    }

    void hold(final int keyCode) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                screen.keyPressed(keyCode);
            }
        });
    }

    void release(final int keyCode) throws Exception {
        onEventThread(new Runnable() {
            public void run() {
                screen.keyReleased(keyCode);
            }
        });
    }

    /** A press: down for one tick, then up for one. */
    void press(int keyCode) throws Exception {
        hold(keyCode);
        tick(1);
        release(keyCode);
        tick(1);
    }

    /**
     * Ticks until state is on screen (at most max ticks); false if it never got there. A state other than play (50) is
     * set up by the paint after the change, so that paint is waited for too.
     */
    boolean tickUntil(int state, int max) throws Exception {
        for (int i = 0; i < max && (screen.screenState != state || state != 50 && screen.prevScreenState != state); i++) {
            tick(1);
        }
        return screen.screenState == state;
    }

    /** From launch to the main menu as a player gets there: language (FIRE), sound prompt if asked (LSK), '5', splash. */
    void toMainMenu() throws Exception {
        tick(2);
        press(FIRE);
        if (screen.screenState == -2) {
            press(LSK);
        }
        press('5');
        tickUntil(0, 200);
    }

    /** Moves the menu cursor down to item (a text id, or a slot index 0-2) and confirms it with LSK. */
    void select(int item) throws Exception {
        for (int i = 0; i < 12 && screen.menuCursor != item; i++) {
            press(DOWN);
        }
        if (screen.menuCursor != item) {
            throw new AssertionError("no item " + item + " in state " + screen.screenState + ":\n" + shown());
        }
        press(LSK);
    }

    /** Starts the MIDlet again over this launch's record store, as a player restarting the game. */
    void relaunch() throws Exception {
        launch(emulator.getRecordStoreManager());
    }

    /** From launch to play (50) in a new game: New game, loading (49) and the level intro (92). */
    void startPlay() throws Exception {
        launch();
        toMainMenu();
        select(52);
        if (!tickUntil(50, 200)) {
            throw new AssertionError("no play, state " + screen.screenState);
        }
    }

    /** Holds an arrow or keypad key for ticks ticks, then lets it go. */
    void walk(int keyCode, int ticks) throws Exception {
        hold(keyCode);
        tick(ticks);
        release(keyCode);
        tick(1);
    }

    /** Stands the player just above the level command square at (x, y) and takes one step down onto it. */
    void walkOnto(int x, int y) throws Exception {
        screen.playerX = x - 4 << 8;
        screen.playerY = y - 33 << 8;
        walk(DOWN, 1);
    }

    /** The text of the last painted frame, one line per y position, top to bottom. */
    String shown() {
        StringBuilder b = new StringBuilder();
        for (StringBuilder line : g.lines.values()) {
            b.append(line).append('\n');
        }
        return b.toString();
    }

    /** Draws into a 208 x 208 image and keeps the characters drawn, by line. */
    static class TextGraphics extends J2SEDisplayGraphics {
        static final J2SEMutableImage IMAGE = new J2SEMutableImage(208, 208);
        TreeMap<Integer, StringBuilder> lines = new TreeMap<Integer, StringBuilder>();

        TextGraphics() {
            super((Graphics2D) IMAGE.getImage().getGraphics(), IMAGE);
        }

        public void drawChar(char c, int x, int y, int anchor) {
            super.drawChar(c, x, y, anchor);
            StringBuilder line = lines.get(y);
            if (line == null) {
                lines.put(y, line = new StringBuilder());
            }
            line.append(c);
        }
    }
}
