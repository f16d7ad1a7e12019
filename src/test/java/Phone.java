import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts X in MicroEmulator without a window, behind the real trial check, and drives its canvas
 * as a player would: device key codes into keyPressed / keyReleased, handled by the game's loop.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    static X start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "X"});
        X x = (X) MIDletBridge.getCurrentMIDlet();
        x.canvas.frameDelay = 20;
        return x;
    }

    static X startAtMenu() throws Exception {
        X x = start();
        toMenu(x.canvas);
        return x;
    }

    // Device key code of a MIDP game action (Canvas.UP, Canvas.FIRE, ...)
    static int action(GameScene c, int gameAction) {
        return c.getKeyCode(gameAction);
    }

    // Press and release within one tick, so a held key never repeats
    static void tap(GameScene c, int keyCode) throws Exception {
        c.keyPressed(keyCode);
        c.keyReleased(keyCode);
        waitFor("key handled", () -> c.pressedKey == -1 && c.releasedKey == -1);
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    // The screen id is set before the screen is entered; drawScreen is -1 until it is built
    static void waitScreen(GameScene c, int screen) throws Exception {
        waitFor("screen " + screen, () -> c.screen == screen && (Integer) get(c, "drawScreen") != -1);
    }

    // From a fresh start to the main menu, each wait cut short by a key
    static void toMenu(GameScene c) throws Exception {
        for (int screen : new int[] {1, 2, 10}) {
            waitScreen(c, screen);
            tap(c, action(c, Canvas.FIRE));
        }
        waitScreen(c, 11);
    }

    // Moves the main menu selection to item index and opens it
    static void open(GameScene c, int index) throws Exception {
        while (c.selectedIndex != index) {
            tap(c, action(c, c.selectedIndex < index ? Canvas.DOWN : Canvas.UP));
        }
        tap(c, action(c, Canvas.FIRE));
    }

    // Stops the loop so that a test can set up or step the game itself
    static void hold(GameScene c) throws Exception {
        c.pause();
        Thread.sleep(10 * c.frameDelay);
    }

    // One pass of the loop with no key: the tick, then the screen's update
    static void step(GameScene c) {
        c.tick++;
        c.update();
    }

    // Refills and new boards draw 0, 1, 2, ... modulo the colour count
    static void countingRandom(GameScene c) throws Exception {
        set(c, "random", new Random() {
            private int next;

            public int nextInt() {
                return next++;
            }
        });
    }

    // A board no row shift can match: rows alternate two colours, the pairs differ row to row
    static byte[][] stuckBoard(int cols, int rows) {
        byte[][] tiles = new byte[cols][rows];
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                tiles[x][y] = (byte) (2 * (y % 3) + x % 2);
            }
        }
        return tiles;
    }

    // The stuck board, except that shifting row 3 left lines up colour 4 in column 0, rows 3 to 5
    static byte[][] oneMoveBoard(int cols, int rows) {
        byte[][] tiles = stuckBoard(cols, rows);
        tiles[0][4] = 4;
        tiles[1][3] = 4;
        return tiles;
    }

    static void setBoard(GameScene c, byte[][] tiles) {
        c.tiles = tiles;
        c.cellStates = new byte[c.cols][c.rows];
        c.cellMarked = new boolean[c.cols][c.rows];
        for (int x = 0; x < c.cols; x++) {
            c.cellMarked[x][c.selectedRow] = true;
        }
    }

    static byte[][] copy(byte[][] tiles) {
        byte[][] copy = new byte[tiles.length][];
        for (int x = 0; x < tiles.length; x++) {
            copy[x] = tiles[x].clone();
        }
        return copy;
    }

    static int record(GameScene c, int id, int offset) {
        byte[][] data = new byte[1][];
        c.readRecords(data, id - 1);
        return MainCanvas.readInt(data[0], offset);
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Field field(Object o, String name) throws Exception {
        for (Class<?> k = o.getClass(); ; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (k.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
